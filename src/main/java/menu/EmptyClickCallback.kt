/*
 * A file-private no-argument callback that does nothing when it is invoked.
 */
package menu

private object EmptyClickCallback : () -> Unit {
	override fun invoke(): Unit = perform()

	fun perform() {}
}
