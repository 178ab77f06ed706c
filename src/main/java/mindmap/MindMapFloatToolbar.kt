/*
 * Shows a draggable, collapsible floating toolbar with two buttons that switch the pen action
 * between FAST_EDIT and BROWSABLE. The chosen mode is kept in Compose state so the buttons'
 * checked marks recompose, and it is also written into the current page's layout. Its context and
 * widths are read from the mind map window and become null or NaN when there is no window.
 */
package mindmap

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

import app.floating.CollapsibleDraggingToolbar

import net.britefen.reader.R

class MindMapFloatToolbar(private var mindMapWindow: MindMapWindow?) : CollapsibleDraggingToolbar() {
    @Composable
    fun MainToolbar() {
        // The collapsed or expanded state follows isTipsVisible; with no window it is treated as
        // false.
        CollapsibleDraggingBox(mindMapWindow?.isTipsVisible() == true) {
            PenActionSelector()
        }
    }

    @Composable
    fun RowScope.PenActionSelector() {
        val selectedAction = getToolMode()
        ToolBarButton(
            icon = ImageVector.vectorResource(R.drawable.pen_24px),
            checked = selectedAction == CardDragInteraction.PenAction2.FAST_EDIT,
            enabled = true,
            onClick = {
                setToolMode(CardDragInteraction.PenAction2.FAST_EDIT)
            }
        )
        // The second button switches to BROWSABLE and is always drawn highlighted, unlike the
        // first.
        ToolBarButton(
            icon = ImageVector.vectorResource(R.drawable.stylus_fineliner_24px),
            checked = selectedAction == CardDragInteraction.PenAction2.BROWSABLE,
            highlighted = true,
            onClick = {
                setToolMode(CardDragInteraction.PenAction2.BROWSABLE)
            }
        )
    }

    /**
     * This is null when there is no window or no current page; setToolMode then changes only the
     * toolbar's own state.
     */
    private val settings
        get() = mindMapWindow?.getCurrentPage()?.layout

    /**
     * Starts as FAST_EDIT and is not read back from the page layout's penActionType.
     */
    private val toolMode = mutableStateOf(CardDragInteraction.PenAction2.FAST_EDIT)
    fun getToolMode(): CardDragInteraction.PenAction2 = toolMode.value
    fun setToolMode(value: CardDragInteraction.PenAction2) {
        // Writes the page layout first, then the state that redraws the buttons.
        settings?.penActionType = value
        toolMode.value = value
    }

    override val context: Context?
        get() = mindMapWindow?.context
    /**
     * Both widths are NaN when there is no window.
     */
    override val anchorWidth: Float
        get() = mindMapWindow?.getPageFloat() ?: Float.NaN
    override val containerWidth: Float
        get() = mindMapWindow?.getViewWidth() ?: Float.NaN

}
