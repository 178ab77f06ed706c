/*
 * A shared handler that ignores every IntSize passed to it.
 */
package menu

import androidx.compose.ui.unit.IntSize

internal object NoOpOffsetHandler : (IntSize) -> Unit {
	override fun invoke(offset: IntSize): Unit = onOffset(offset = offset)

	fun onOffset(offset: IntSize) {}
}
