package app.diagnostics

import android.content.Context

/** dp 转 px */
fun Float.dpToPx(context: Context): Float = (this * context.resources.displayMetrics.density)

/** px 转 dp */
fun Float.pxToDp(context: Context): Float = (this / context.resources.displayMetrics.density)

/** px 转 dp */
fun Int.pxToDp(context: Context): Float = toFloat().pxToDp(context)

/** sp 转 px */
fun Float.spToPx(context: Context): Float = (this * context.resources.displayMetrics.scaledDensity)
