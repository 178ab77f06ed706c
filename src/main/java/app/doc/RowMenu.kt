/*
 * Builds one-row popup menus that fade in and out. RowMenu animates an alpha toward 1 or 0. It
 * keeps composing while fading out and calls onDismiss once it reaches 0. It reports its measured
 * size through onOffset. RippleIconTextRowMenuItem and RowMenuItemDivider are meant to fill its
 * row.
 */
package app.doc

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.ui.VerticalDivider
import theme.disabledIconTint
import theme.text

/**
 * A one-row menu that fades in and out with [visible]; [onOffset] gets its measured size and
 * [onDismiss] runs once it has faded out.
 */
@Composable
fun RowMenu(
    visible: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    cornerRadius: Dp,
    backgroundColor: Color,
    showShadow: Boolean,
    onOffset: (IntOffset) -> Unit,
    onDismiss: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // The listener runs when an animation ends; only an end at 0 dismisses, so a finished fade-in
    // never does. If the menu is first composed with visible false, alpha starts at 0 and no
    // animation runs, so onDismiss is not called.
    val alpha by animateFloatAsState(if (visible) 1f else 0f, finishedListener = { if (it == 0f) onDismiss() })
    // After visible turns false, the row stays while alpha is between 0 and 1 so that the fade-out
    // is seen; after that, nothing is laid out and onOffset gets no further sizes.
    if (!visible && alpha == 0f) return
    val shape = RoundedCornerShape(cornerRadius)
    // onSizeChanged comes before the padding, so the reported width and height include it.
    Row(
        Modifier.height(IntrinsicSize.Min)
            .onSizeChanged { onOffset(IntOffset(it.width, it.height)) }
            .graphicsLayer {
                this.alpha = alpha
                if (showShadow) shadowElevation = 4.dp.toPx()
                // The shape outlines the shadow, and with clip it also cuts the background, which
                // is drawn inside this layer, to the rounded corners.
                this.shape = shape
                clip = true
            }
            .background(backgroundColor)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** A row menu item: an optional icon and a text, with a ripple; [allowEdgePadding] pads its ends. */
@Composable
fun RippleIconTextRowMenuItem(
    icon: ImageVector?,
    text: String,
    allowEdgePadding: Boolean = false,
    enable: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled item tints both its icon and its text with disabledIconTint, and its clicks are
    // off.
    val color = if (enable) MaterialTheme.colors.text else MaterialTheme.colors.disabledIconTint
    Row(
        Modifier.clickable(enabled = enable, onClick = onClick)
            .padding(horizontal = if (allowEdgePadding) 8.dp else 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), color)
        Text(text, color = color, maxLines = 1)
    }
}

/**
 * A separator between row menu items; it only draws VerticalDivider.
 */
@Composable
fun RowMenuItemDivider() {
    VerticalDivider()
}
