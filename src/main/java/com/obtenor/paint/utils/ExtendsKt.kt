/*
 * Gives each corner of a RectF either as a float PointF or as an int Point whose coordinates are
 * cut toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
 */
package com.obtenor.paint.utils

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF

fun RectF.leftTopPoint(): Point {
    return Point(this.left.toInt(), this.top.toInt())
}

fun RectF.leftBottomPoint(): Point {
    return Point(this.left.toInt(), this.bottom.toInt())
}

fun RectF.rightTopPoint(): Point {
    return Point(this.right.toInt(), this.top.toInt())
}

fun RectF.rightBottomPoint(): Point {
    return Point(this.right.toInt(), this.bottom.toInt())
}

fun RectF.rightTop(): PointF {
    return PointF(this.right, this.top)
}

fun RectF.rightBottom(): PointF {
    return PointF(this.right, this.bottom)
}

fun RectF.leftTop(): PointF {
    return PointF(this.left, this.top)
}

fun RectF.leftBottom(): PointF {
    return PointF(this.left, this.bottom)
}
