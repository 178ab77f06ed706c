/*
 * Makes the received modifier fill all of the available width.
 */
package menu

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

internal object ZeroPaddingModifier : (Modifier) -> Modifier {
	override fun invoke(thenIf: Modifier): Modifier {
		return thenIf.fillMaxWidth()
	}
}
