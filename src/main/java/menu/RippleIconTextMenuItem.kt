/*
 * Draws one menu row whose icon and text share a color that animates between the enabled and
 * disabled tints, and whose rounded clip is chosen from the row's place in the list.
 */
package menu

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import theme.disabledIconTint
import theme.primaryText

/** A menu row of an optional icon and a text, with a ripple clipped to the menu's rounded ends. */
@Composable
fun ColumnScope.RippleIconTextMenuItem(
    icon: ImageVector? = null,
    text: String,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit = EmptyCallback,
) {
    val color by animateColorAsState(
        if (enabled) MaterialTheme.colors.primaryText else MaterialTheme.colors.disabledIconTint
    )
    // Only the first row rounds its top corners and only the last its bottom ones, by 10dp,
    // matching ColumnMenu's default radius. A lone row that is both rounds all four corners; a
    // middle row rounds none.
    val top = if (isFirst) 10.dp else 0.dp
    val bottom = if (isLast) 10.dp else 0.dp
    // The clip comes before clickable so the ripple stays inside the rounded shape. A disabled row
    // shows no ripple and ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(top, top, bottom, bottom))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon the text starts right at the 16dp padding; with one it follows a 20dp
        // icon and a 10dp gap.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = color, style = MaterialTheme.typography.body2)
    }
}
