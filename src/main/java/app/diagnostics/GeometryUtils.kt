/*
 * Computes the straight-line distance between two points as a Double, through a static companion
 * helper.
 */
package app.diagnostics

import kotlin.math.hypot

/** 几何工具类 */
class GeometryUtils {

    companion object {

        /** 计算两点之间的距离 */
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double =
            hypot((x1 - x2).toDouble(), (y1 - y2).toDouble())
    }
}
