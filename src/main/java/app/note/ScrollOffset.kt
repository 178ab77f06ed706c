/*
 * Holds a scroll offset, a continuous flag and x and y scales, and tests the scales against a 0.01
 * threshold.
 */
package app.note

class ScrollOffset(
    val offsetX: Float,
    val offsetY: Float,
    val isContinuous: Boolean,
    val scaleX: Float,
    val scaleY: Float
) {
    val epsilon: Float = 0.01f

    fun hasScaleX(): Boolean {
        return scaleY > epsilon
    }

    fun hasScaleY(): Boolean {
        return scaleX > epsilon
    }

    fun isScalable(): Boolean {
        return scaleX > epsilon && scaleY > epsilon
    }
}
