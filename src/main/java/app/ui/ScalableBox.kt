/*
 * Composables that shrink their content to 90% of its size while pressed. The first ScalableBox
 * animates the scale from a pressed State it is given. The second builds that State from a
 * remembered interaction source, which its clickable modifier also feeds. ScalableIconButton wraps
 * an icon in the second, while ClickableIcon clicks without any scaling.
 */
package app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.diagnostics.applyIf

/** A box whose content shrinks a little while [pressed]. */
@Composable
fun ScalableBox(
    pressed: State<Boolean>,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // animateFloatAsState eases toward the new target each time pressed changes, rather than
    // jumping to it.
    val scale by animateFloatAsState(if (pressed.value) 0.9f else 1f)
    Box(modifier.scale(scale), content = content)
}

/** A box that shrinks while pressed; with [onClick] it is clickable, without a ripple. */
@Composable
fun ScalableBox(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // remember keeps one interaction source across recompositions, so the pressed state it reports
    // is not lost.
    val interactionSource = remember { MutableInteractionSource() }
    ScalableBox(
        interactionSource.collectIsPressedAsState(),
        modifier.applyIf(onClick != null) {
            // This is the same source that collectIsPressedAsState reads, so its presses drive the
            // scale; the null indication gives no ripple.
            clickable(interactionSource, null) { onClick?.invoke() }
        },
        content
    )
}

@Composable
fun ScalableIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    iconSize: Dp = 24.dp
) {
    ScalableBox(modifier, onClick) {
        Icon(imageVector, null, Modifier.size(iconSize), tint)
    }
}

@Composable
fun ClickableIcon(icon: ImageVector, size: Dp, tint: Color, onClick: () -> Unit) {
    // Unlike ScalableIconButton, this icon keeps clickable's default indication and does not
    // scale.
    Icon(icon, null, Modifier.size(size).clickable(onClick = onClick), tint)
}
