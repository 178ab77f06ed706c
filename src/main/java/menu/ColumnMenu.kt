/*
 * Draws a menu as a column on an animated backdrop. Visibility drives an alpha and a vertical
 * offset, and one layer applies both, along with a shape-based shadow, before the content is
 * clipped, filled and padded. MenuItem wraps one child of that column in a full-width clickable
 * row with optional dividers, and MenuItemDivider draws the divider line.
 */
package menu

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.diagnostics.applyIf
import app.ui.HorizontalDivider
import theme.menuBackground

/**
 * A column of menu items on a rounded, shadowed backdrop: [backdropSize] is its corner radius,
 * [backdropHeight] and [backdropOffset] its vertical and horizontal padding. An infinite
 * [maxWidth] fills the parent's width; otherwise the menu is as wide as its widest item, up to
 * [maxWidth]. It fades and slides in and out with [visible].
 */
@Composable
fun ColumnMenu(
    visible: Boolean = true,
    maxWidth: Dp = Dp.Infinity,
    backdropSize: Dp = 10.dp,
    backdropHeight: Dp = 0.dp,
    backdropOffset: Dp = 0.dp,
    shadowSize: Dp = 4.dp,
    shadowColor: Color = Color.Black,
    backgroundColor: Color = MaterialTheme.colors.menuBackground,
    animationDuration: Int = 300,
    onSizeChanged: (IntSize) -> Unit = {},
    onVisibleChange: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Both animations start at their target on first composition, so a menu composed visible
    // appears at once and only later changes animate.
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(animationDuration))
    // A hidden menu sits 8dp above its place, so it slides down while fading in and up while
    // fading out.
    val offset by animateDpAsState(if (visible) 0.dp else (-8).dp, tween(animationDuration))
    // Runs on first composition as well as on each change of visible.
    LaunchedEffect(visible) { onVisibleChange() }
    // Once the menu is hidden and fully faded, nothing is composed, so onSizeChanged stops
    // reporting. A menu composed hidden starts at alpha 0 and returns here at once.
    if (!visible && alpha == 0f) return
    val shape = RoundedCornerShape(backdropSize)
    Column(
        Modifier
            .applyIf(maxWidth == Dp.Infinity) { fillMaxWidth() }
            .applyIf(maxWidth != Dp.Infinity) { widthIn(max = maxWidth).width(IntrinsicSize.Max) }
            .graphicsLayer {
                // Alpha and translation go on the layer so the backdrop, shadow and items fade and
                // move as one.
                this.alpha = alpha
                translationY = offset.toPx()
                shadowElevation = shadowSize.toPx()
                ambientShadowColor = shadowColor
                spotShadowColor = shadowColor
                this.shape = shape
                // The layer stays unclipped so its shadow, cast from the shape at shadowSize
                // elevation, is drawn outside the bounds. The later clip trims only the background
                // and content.
                clip = false
            }
            .clip(shape)
            .background(backgroundColor)
            .onSizeChanged(onSizeChanged)
            .padding(horizontal = backdropOffset, vertical = backdropHeight),
        content = content
    )
}

/** One clickable row of a [ColumnMenu], with optional dividers above and below. */
@Composable
fun MenuItem(
    columnScope: ColumnScope,
    showTopDivider: Boolean = false,
    showBottomDivider: Boolean = false,
    onClick: () -> Unit,
    item: @Composable () -> Unit
) {
    // Clickable spans the whole column, so taps on the dividers and on the 10dp padding also
    // trigger onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        if (showTopDivider) MenuItemDivider(columnScope)
        Box(Modifier.padding(vertical = 10.dp)) { item() }
        if (showBottomDivider) MenuItemDivider(columnScope)
    }
}

@Composable
fun MenuItemDivider(columnScope: ColumnScope? = null) {
    HorizontalDivider()
}
