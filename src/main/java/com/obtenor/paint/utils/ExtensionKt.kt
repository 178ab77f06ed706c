/*
 * Small helpers for clearing a canvas, switching view visibility, classifying touch events and
 * doing rect geometry. The Rect and RectF helpers built on apply change the receiver in place and
 * return it, so calls can be chained on one object.
 */
package com.obtenor.paint.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * CLEAR mode wipes every pixel to fully transparent instead of blending transparent over what is
 * already drawn.
 */
fun Canvas.clean() {
    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * GONE also frees the view's layout space.
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * Returns false for both GONE and INVISIBLE.
 */
fun View.visible() = visibility == View.VISIBLE

fun MotionEvent.isUp(): Boolean {
    val actionMasked = actionMasked
    // An up, a cancel or action code 212 all count as the end of a gesture.
    return actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == 212
}

fun MotionEvent.isDown(): Boolean {
    return actionMasked == MotionEvent.ACTION_DOWN
}

/**
 * Checks only pointer 0, so the tool type of any other pointer is ignored.
 */
fun MotionEvent.isStylus(): Boolean {
    return getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
}

fun MotionEvent.isFinger(): Boolean {
    return getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
}

/** 判断 index 是否在 list 内 */
fun inList(index: Int, lists: List<*>): Boolean = index in lists.indices

/**
 * The halves use integer division, so an odd size loses one: width 5 around cx 10 gives left 8 and
 * right 12, a width of 4.
 */
fun Rect.setWithCenter(cx: Int, cy: Int, width: Int, height: Int): Rect {
    return apply {
        val halfWidth = width / 2
        val halfHeight = height / 2
        left = cx - halfWidth
        right = cx + halfWidth
        top = cy - halfHeight
        bottom = cy + halfHeight
    }
}

fun RectF.setWithCenter(cx: Float, cy: Float, width: Float, height: Float): RectF {
    return apply {
        val halfWidth = width / 2
        val halfHeight = height / 2
        left = cx - halfWidth
        right = cx + halfWidth
        top = cy - halfHeight
        bottom = cy + halfHeight
    }
}

fun Rect.outset(buff: Int): Rect = apply {
    left -= buff
    right += buff
    top -= buff
    bottom += buff
}

fun RectF.outset(buff: Float): RectF = apply {
    left -= buff
    right += buff
    top -= buff
    bottom += buff
}

fun Rect.toPoints(): List<Point> {
    val lt = Point(left, top)
    val rt = Point(right, top)
    val rb = Point(right, bottom)
    val lb = Point(left, bottom)

    return arrayListOf(lt, rt, rb, lb)
}

fun Rect.toRectF(): RectF = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
/**
 * Truncates each edge toward zero instead of rounding.
 */
fun RectF.toRect(): Rect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

fun Float.isZero(): Boolean = Utils.isFloatEqual(this, 0f)
