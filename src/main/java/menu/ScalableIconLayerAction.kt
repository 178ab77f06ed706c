/*
 * Configures a graphics layer from two Compose states, which it reads again on every invocation.
 * One state gives the alpha and the other gives a vertical shift in Dp.
 */
package menu

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class ScalableIconLayerAction(
	private val alpha: State<Float>,
	private val offset: State<Dp>
) : (GraphicsLayerScope) -> Unit {
	override fun invoke(graphicsLayer: GraphicsLayerScope): Unit = applyGraphicsLayer(graphicsLayer = graphicsLayer)

	fun applyGraphicsLayer(graphicsLayer: GraphicsLayerScope) {
		graphicsLayer.alpha = alpha.value

		with(graphicsLayer) {
			// toPx uses the layer scope's density, so a 4.dp shift becomes 8 px at density 2.
			translationY = offset.value.toPx()
			shape = RoundedCornerShape(size = 10.dp)
			clip = false
		}
	}
}
