/*
 * A shared no-argument callback whose invoke and perform both do nothing.
 */
package menu

internal object EmptyCallback : () -> Unit {
	override fun invoke(): Unit = perform()

	fun perform() {}
}
