/*
 * Holds a mutable float x, y pair that can be copied, turned into an Android PointF, or printed
 * with two decimals.
 */
package app.note

import android.graphics.PointF

class FloatPoint(var x: Float, var y: Float) {
    fun copy(): FloatPoint {
        return FloatPoint(x, y)
    }

    fun toPointF(): PointF {
        return PointF(this.x, y)
    }

    override fun toString(): String {
        return String.format("(%.2f, %.2f)", this.x, y)
    }

    companion object
}
