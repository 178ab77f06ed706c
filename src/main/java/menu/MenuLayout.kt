/*
 * Holds a menu's horizontal padding, vertical padding and margin as Dp values.
 */
package menu

import androidx.compose.ui.unit.Dp

internal data class MenuLayout(
	val horizontalPadding: Dp,
	val verticalPadding: Dp,
	val margin: Dp
)
