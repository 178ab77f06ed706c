/*
 * Adds a minimum-width constraint, using the stored Dp value, to whatever modifier it receives.
 */
package menu

import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

private class PaddingModifier(private val value: Dp) : (Modifier) -> Modifier {
	override fun invoke(thenIf: Modifier): Modifier {
		return thenIf.widthIn(min = value)
	}
}
