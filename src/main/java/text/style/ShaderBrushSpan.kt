/*
 * Span that paints text with a ShaderBrush sized through setSize, then applies its alpha to the
 * paint. Until a size is set, the paint's shader is left unchanged and only the alpha is applied.
 */
package text.style

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush
import text.applyAlpha

class ShaderBrushSpan(
    private val shaderBrush: ShaderBrush,
    private val alpha: Float
) : CharacterStyle(), UpdateAppearance {
    private var size: Size? = null

    fun setSize(size: Size?) {
        this.size = size
    }

    override fun updateDrawState(tp: TextPaint?) {
        tp?.run {
            size?.let { size ->
                val localShader = shaderBrush.createShader(size)
                shader = localShader
            }
            applyAlpha(this@ShaderBrushSpan.alpha)
        }
    }
}
