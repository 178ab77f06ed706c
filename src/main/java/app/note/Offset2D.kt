/*
 * Holds a mutable 2D offset and reports whether either component is non-zero according to
 * Utils.isZero.
 */
package app.note

import com.obtenor.paint.utils.Utils

class Offset2D(
    var x: Float = 0.0f,
    var y: Float = 0.0f
) {
    fun isNonZero(): Boolean = !Utils.isZero(x.toDouble()) || !Utils.isZero(y.toDouble())
}
