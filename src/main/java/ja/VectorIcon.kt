/*
 * Holds a parsed icon's viewport size and its paths; each path is a Path that also carries fill
 * and stroke colours, alpha factors and a stroke width.
 */
package ja

import android.graphics.Color
import android.graphics.Path

/** A vector drawable read into named paths, in viewport units. */
class VectorIcon {
    var width = 0f
    var height = 0f
    val paths: MutableList<VectorPath> = ArrayList()

    class VectorPath(private val name: String?) : Path() {
        var fillColor = Color.TRANSPARENT
        var strokeColor = Color.TRANSPARENT
        var fillAlpha = 1f
        var strokeAlpha = 1f
        var lineWidth = 0f

        fun getStrokeWidth(): Float = lineWidth

        fun getName(): String? = name

        fun getFillColorWithAlpha(): Int = withAlpha(fillColor, fillAlpha)

        fun getStrokeColorWithAlpha(): Int = withAlpha(strokeColor, strokeAlpha)

        // Keeps the RGB bits and scales the colour's own alpha, so 0x80FF0000 with factor 0.5 gets
        // alpha 64 and becomes 0x40FF0000.
        private fun withAlpha(color: Int, alpha: Float): Int =
            (color and 0xFFFFFF) or ((Color.alpha(color) * alpha).toInt() shl 24)
    }
}
