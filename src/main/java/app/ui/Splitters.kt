/*
 * Compose dividers drawn as filled boxes: a full-width bar of fixed height, optionally aligned
 * inside a parent Box, and a full-height bar of fixed width. All three default to the theme's
 * divider color and to a thickness read from a dimension resource by numeric id, and callers can
 * override either.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import theme.dividerColor

@Composable
fun BoxScope.HorizontalDivider(
    alignment: Alignment,
    color: Color = MaterialTheme.colorScheme.dividerColor,
    thickness: Dp = dimensionResource(2131165659))
{
    // Needs the BoxScope receiver for align. The bar spans the parent's full width at the given
    // alignment.
    Box(Modifier.align(alignment)
        .fillMaxWidth().height(thickness).background(color))
}

@Composable
fun HorizontalDivider(
    color: Color = MaterialTheme.colorScheme.dividerColor,
    thickness: Dp = dimensionResource(2131165659)
) {
    Box(Modifier.fillMaxWidth().height(thickness).background(color))
}

@Composable
fun VerticalDivider(
    color: Color = MaterialTheme.colorScheme.dividerColor,
    thickness: Dp = dimensionResource(2131165659)
) {
    Box(Modifier.fillMaxHeight().width(thickness).background(color))
}
