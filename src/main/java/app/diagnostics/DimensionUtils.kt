package app.diagnostics

import android.content.Context

object DimensionUtils {

/** dp 转 px */
fun dpToPx(value: Float, context: Context): Float = (value * context.resources.displayMetrics.density)

/** px 转 dp */
fun pxToDp(value: Float, context: Context): Float = (value / context.resources.displayMetrics.density)

/** px 转 dp */
fun pxToDp(value: Int, context: Context): Float = pxToDp(value.toFloat(), context)

/** sp 转 px */
fun spToPx(value: Float, context: Context): Float = (value * context.resources.displayMetrics.scaledDensity)
}
