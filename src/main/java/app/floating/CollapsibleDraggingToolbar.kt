package app.floating

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import net.britefen.reader.R
import theme.iconTint
import theme.menuBackground

/**
 * A row of tool buttons floating at the top end of its window. It can be dragged anywhere inside
 * the window and collapsed to its toggle button. Subclasses give the context and the window size
 * (anchorWidth = the window height, containerWidth = its width); the toolbar's own measured size
 * fills the other two.
 */
abstract class CollapsibleDraggingToolbar :
    FloatingHolder(BaseCorner.TOP_END, HolderSide.END) {

    private var boxSize by mutableStateOf(IntSize.Zero)
    private var collapsed by mutableStateOf(false)

    override val containerHeight: Float
        get() = boxSize.width.toFloat()
    override val anchorHeight: Float
        get() = boxSize.height.toFloat()

    /** The toolbar; it shows [content] only while [isExpanded] and not collapsed by the user. */
    @Composable
    fun CollapsibleDraggingBox(isExpanded: Boolean, content: @Composable RowScope.() -> Unit) {
        val shape = RoundedCornerShape(dimensionResource(R.dimen.float_window_shape_round))
        Box(Modifier.fillMaxSize()) {
            Row(
                Modifier.align(Alignment.TopEnd)
                    .offset { cornerOffset.round() }
                    .onSizeChanged { boxSize = it }
                    .shadow(dimensionResource(R.dimen.float_window_elevation), shape)
                    .background(MaterialTheme.colorScheme.menuBackground, shape)
                    .pointerInput(Unit) {
                        detectDragGestures(onDragEnd = { updateOffset() }) { change, drag ->
                            change.consume()
                            offsetBy(drag.x, drag.y)
                        }
                    }
                    .padding(vertical = dimensionResource(R.dimen.float_tool_bar_vertical_padding)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isExpanded && !collapsed) content()
                ToolBarButton(
                    ImageVector.vectorResource(
                        if (collapsed) R.drawable.mind_map_toolbar_expand else R.drawable.mind_map_toolbar_collapse
                    ),
                    false,
                    enabled = !isExpanded || collapsed,
                    highlighted = true,
                    onClick = { collapsed = !collapsed }
                )
            }
        }
    }

    /**
     * One clickable cell of the toolbar. [enabled] marks the first cell and [highlighted] the last
     * one of the row: they get the toolbar's outer padding at their start and end.
     */
    @Composable
    fun ToolbarItemBox(
        enabled: Boolean,
        highlighted: Boolean,
        onClick: () -> Unit,
        content: @Composable BoxScope.() -> Unit
    ) {
        val edge = dimensionResource(R.dimen.float_tool_bar_horizontal_padding)
        Box(
            Modifier.padding(start = if (enabled) edge else 0.dp, end = if (highlighted) edge else 0.dp)
                .clickable(onClick = onClick)
                .padding(dimensionResource(R.dimen.float_tool_bar_margin)),
            contentAlignment = Alignment.Center,
            content = content
        )
    }

    /** A toolbar cell with one icon, tinted in the primary colour while [checked]. */
    @Composable
    fun ToolBarButton(
        icon: ImageVector,
        checked: Boolean,
        enabled: Boolean = false,
        highlighted: Boolean = false,
        onClick: () -> Unit
    ) {
        ToolbarItemBox(enabled, highlighted, onClick) {
            Icon(
                icon, null, Modifier.size(dimensionResource(R.dimen.float_tool_bar_icon_height)),
                if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.iconTint
            )
        }
    }
}
