/*
 * Sets alpha from a fraction clamped to 0..1 and scaled to 255, so 0.5 gives 128 after rounding;
 * NaN leaves alpha unchanged.
 */
package text

import android.text.TextPaint
import kotlin.math.roundToInt

fun TextPaint.applyAlpha(alpha: Float) {
    if (!alpha.isNaN()) setAlpha((alpha.coerceIn(0f, 1f) * 255).roundToInt())
}
