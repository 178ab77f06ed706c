/*
 * A shared handler that accepts an IntSize value and ignores it.
 */
package menu

import androidx.compose.ui.unit.IntSize

internal object OffsetTapHandler : (IntSize) -> Unit {
	override fun invoke(offset: IntSize): Unit = onOffset(offset = offset)

	fun onOffset(offset: IntSize) {}
}
