/*
 * Draws a painter with an optional blurred black copy beneath it as a soft drop shadow. Both
 * layers sit at the Box's bottom end and share one size modifier. The shadow is emitted first, so
 * it paints under the main image. shadowAlpha sets the blur and the shift, while the shadow's
 * opacity comes from the theme.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import theme.iconShadowAlpha
import app.diagnostics.applyIf
import kotlin.math.min

@Composable
fun ShadowedIcon(
    icon: Painter,
    shadowAlpha: Dp, // 0：无阴影
    offsetXDp: Dp = 0.dp,
    offsetYDp: Dp = 0.dp,
) {
    Box {
        // 只在给定尺寸大于 0 时限定宽高
        val sizeModifier = Modifier
            .applyIf(offsetXDp > 0.dp) { width(offsetXDp) }
            .applyIf(offsetYDp > 0.dp) { height(offsetYDp) }
        // 阴影（用同 Painter 当蒙版）
        if (shadowAlpha > 0.dp) {
            // Example: shadowAlpha 4.dp gives a 5.6.dp blur and a 2.8.dp shift.
            val blurPx = 1.4f * shadowAlpha // 用模糊做“软阴影”
            val offsetPx = 0.7f * shadowAlpha // 阴影偏移距离

            // 缩放以保持图标与阴影的大小基本一致
            val iconWidth = blurPx + offsetXDp
            val iconHeight = blurPx + offsetYDp
            // With 24.dp sizes, that example gives 24 / 29.6 ≈ 0.81 per axis. An axis without a
            // size uses 0.8, and the smaller factor is kept.
            val scaleX = if (offsetXDp > 0.dp) offsetXDp / iconWidth else 0.8f
            val scaleY = if (offsetYDp > 0.dp) offsetYDp / iconHeight else 0.8f
            val scale = min(scaleX, scaleY)

            // The outer 1 / scale and the inner scale multiply to 1, so the shadow keeps the main
            // image's size, with the blur of blurPx * scale applied between them.
            Icon(
                painter = icon,
                contentDescription = null,
                tint = Color.Black.copy(MaterialTheme.colorScheme.iconShadowAlpha),
                modifier = Modifier
                    .align(Alignment.BottomEnd) // 必须放在主层之前，才能被“垫在底下”
                    .then(sizeModifier)
                    .scale(1 / scale)
                    .blur(radius = blurPx * scale)
                    .scale(scale) // 略微缩放
                    .offset(x = offsetPx, y = offsetPx) // 下方偏移
            )
        }
        // 主图
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .then(sizeModifier)
        )
    }
}
