/*
 * Supplies a MenuLayout whose two paddings and margin are all Dp.Unspecified.
 */
package menu

import androidx.compose.ui.unit.Dp

private object DefaultMenuLayoutProvider : () -> MenuLayout {
	override fun invoke(): MenuLayout {
		return MenuLayout(
			horizontalPadding = Dp.Unspecified,
			verticalPadding = Dp.Unspecified,
			margin = Dp.Unspecified
		)
	}
}
