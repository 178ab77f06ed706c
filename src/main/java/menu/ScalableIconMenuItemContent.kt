/*
 * Draws an optional tinted icon in a menu row and animates the tint whenever the given color
 * changes. When the painter is null, nothing is drawn. Width and height come from small modifier
 * objects that are remembered for each value and applied only under a condition. The icon's
 * measured pixel size is reported to onIconSizeChanged.
 */
package menu

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.diagnostics.applyIf

private class ScalableIconMenuItemContent(
	private val color: Color,
	private val painter: Painter?,
	private val width: Dp,
	private val height: Dp,
	private val onIconSizeChanged: (IntSize) -> Unit
) {
	@Composable
	operator fun invoke(menuItem: RowScope) {
		drawMenuItem(menuItem = menuItem)
	}

	@Composable
	fun drawMenuItem(menuItem: RowScope) {
		// animateColorAsState carries the color across recompositions, so a new color transitions
		// from the previous one instead of jumping to it.
		val fillColor: State<Color> = animateColorAsState(targetValue = color)

		painter?.also { painter: Painter ->
			val tint: Color = fillColor.readSize()

			// Keyed on the value, so the same function object is reused until width or height
			// changes.
			val widthModifier: (Modifier) -> Modifier = remember(width) {
				WidthModifier(value = width)
			}

			val heightModifier: (Modifier) -> Modifier = remember(height) {
				HeightModifier(value = height)
			}

			// Width and height are only applied when they are positive.
			val iconModifier: Modifier = Modifier
				.applyIf(width > 0.dp, widthModifier)
				.applyIf(height > 0.dp, heightModifier)
				.onSizeChanged(onIconSizeChanged)

			// With a null contentDescription the icon has no accessibility label of its own.
			Icon(
				painter = painter,
				contentDescription = null,
				modifier = iconModifier,
				tint = tint
			)
		}
	}

	private fun State<Color>.readSize(): Color {
		return value
	}

	/**
	 * Sets an exact width of the stored value on the modifier it receives.
	 */
	private class WidthModifier(private val value: Dp) : (Modifier) -> Modifier {
		override fun invoke(thenIf: Modifier): Modifier {
			return thenIf.width(width = value)
		}
	}

	private class HeightModifier(private val value: Dp) : (Modifier) -> Modifier {
		override fun invoke(thenIf: Modifier): Modifier {
			return thenIf.height(height = value)
		}
	}
}
