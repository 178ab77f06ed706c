/*
 * A shared no-argument action whose invoke and perform both do nothing.
 */
package menu

internal object NoOpAction : () -> Unit {
	override fun invoke(): Unit = perform()

	fun perform() {}
}
