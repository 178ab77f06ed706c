package com.obtenor.paint.drawable

import android.graphics.Rect
import app.note.FloatPoint

/**
 * Sets this rect to the bounds spanned by two points.
 */
fun Rect.setRectFromPoints(
    p0: FloatPoint, p1: FloatPoint
) {
    // Coordinates are ordered and truncated: (10.7, 5) and (2.3, 8) give left 2, top 5, right 10,
    // bottom 8.
    if (p0.x < p1.x) {
        left = p0.x.toInt()
        right = p1.x.toInt()
    } else {
        left = p1.x.toInt()
        right = p0.x.toInt()
    }

    if (p0.y < p1.y) {
        top = p0.y.toInt()
        bottom = p1.y.toInt()
    } else {
        top = p1.y.toInt()
        bottom = p0.y.toInt()
    }
}
