/*
 * A file-private handler that takes an IntSize and does nothing with it.
 */
package menu

import androidx.compose.ui.unit.IntSize

private object OffsetDragHandler : (IntSize) -> Unit {
	override fun invoke(offset: IntSize): Unit = onOffset(offset = offset)

	fun onOffset(offset: IntSize) {}
}
