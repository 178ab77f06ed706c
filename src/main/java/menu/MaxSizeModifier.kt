/*
 * Sets the received modifier's width to the content's maximum intrinsic width, so it is as wide as
 * its widest content.
 */
package menu

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier

internal object MaxSizeModifier : (Modifier) -> Modifier {
	override fun invoke(thenIf: Modifier): Modifier {
		return thenIf.width(intrinsicSize = IntrinsicSize.Max)
	}
}
