/*
 * One cubic wave step: two control points, then the end anchor.
 */
package com.obtenor.paint.drawable

import android.graphics.PointF

data class WigglePoint(
    val bcpOut: PointF,
    val bcpIn: PointF,
    val anchor: PointF
)
