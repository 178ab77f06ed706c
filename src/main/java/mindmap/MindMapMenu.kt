/*
 * A floating menu for a mind-map window that offers one add-node item beside a selected point.
 * Compose state holds its size, the selected point and visibility, so changing them recomposes the
 * menu. Clicking the item calls showAtPoint, which maps the point through the page card's inverse
 * transform, creates a card there and passes an AddAsRootCardAction to the host's reading manager.
 * The floating base places the menu from the anchor and container sizes and from targetRect, which
 * shrinks to the selected point.
 */
package mindmap

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import app.floating.WalkAroundFloating
import menu.ColumnMenu
import menu.RippleIconTextMenuItem
import mindmap.actions.AddAsRootCardAction
import net.britefen.reader.R
import theme.menuBorderColor

class MindMapMenu(var host: MindMapWindow?) : WalkAroundFloating(
    listOf(
        WalkAroundFloating.WorkAroundAlignment.START_OUT_SIDE_ALIGNMENT_TOP,
        WalkAroundFloating.WorkAroundAlignment.END_OUT_SIDE_ALIGNMENT_TOP,
        WalkAroundFloating.WorkAroundAlignment.TOP_OUT_SIDE_ALIGNMENT_CENTER,
        WalkAroundFloating.WorkAroundAlignment.BOTTOM_OUT_SIDE_ALIGNMENT_CENTER
    )
) {
    /**
     * Holds the menu's last measured width and height; onSizeChanged writes it, and the container
     * and anchor heights read it back.
     */
    private val offsetState = mutableStateOf(DpOffset(0.dp, 0.dp))
    var offset: DpOffset
        get() = offsetState.value
        set(value) {
            offsetState.value = value
        }
    
    /**
     * The point the menu anchors to and where a new card is placed; while it is null the menu
     * stays hidden.
     */
    private val selectedNodeState = mutableStateOf<Offset?>(null)
    var selectedNode: Offset?
        get() = selectedNodeState.value
        set(value) {
            selectedNodeState.value = value
        }

    private val menuVisibleState = mutableStateOf(false)
    var isMenuVisible: Boolean
        get() = menuVisibleState.value
        set(value) {
            menuVisibleState.value = value
        }

    override val context: Context? get() = host?.context

    @Composable
    fun MainMenu() {
        // All three must hold: visible flag set, a point selected, and a host reporting tips
        // visible; a null host counts as false.
        val walkAroundVisible = menuVisibleState.value && selectedNodeState.value != null && (host?.isTipsVisible() ?: false)
        WalkAroundBox {
            ColumnMenu(
                visible = walkAroundVisible,
                maxWidth = Dp.Unspecified,
                backdropSize = 16.dp,
                backdropHeight = 14.dp,
                backdropOffset = 7.dp,
                shadowColor = MaterialTheme.colors.menuBorderColor,
                onSizeChanged = { offset = DpOffset(it.width.dp, it.height.dp) },
                content = {
                    RippleIconTextMenuItem(
                        icon = ImageVector.vectorResource(id = R.drawable.ic_add_black_24dp),
                        text = stringResource(R.string.add_node),
                        enabled = true,
                        onClick = {
                            selectedNodeState.value?.let { point ->
                                if (showAtPoint(point)) {
                                    // The menu closes only after a card was added; if showAtPoint
                                    // returns false it stays open.
                                    menuVisibleState.value = false
                                }
                            }
                        }
                    )
                }
            )
        }
    }

    /**
     * With no host, both widths become NaN.
     */
    override val anchorWidth: Float get() = host?.getPageFloat() ?: Float.NaN

    override val containerWidth: Float get() = host?.getViewWidth() ?: Float.NaN

    override val containerHeight: Float get() = offset.x.value

    override val anchorHeight: Float get() = offset.y.value

    override var targetRect: RectF
        get() {
            // With a point selected, the target is a zero-size rect at that point, stored in the
            // base so later reads without a selection return the last rect.
            selectedNode?.let {
                val x = it.x
                val y = it.y
                super.targetRect = RectF(x, y, x, y)
            }
            return super.targetRect
        }
        set(value) {
            super.targetRect = value
        }

    // Adds a new root card at the given point, mapped into the page's coordinates.
    fun showAtPoint(point: Offset): Boolean {
        // A missing host, page or page appearance returns false and adds nothing.
        val mw = host ?: return false
        val page = mw.getCurrentPage() ?: return false
        val parentCard = page.appearance ?: return false

        val newCard = MindCard(page)
        newCard.resetDefaults(true)

        val m = Matrix()
        parentCard.invertMap(m)
        val pts = floatArrayOf(point.x, point.y)
        // mapPoints rewrites pts in place, so it now holds the mapped x and y for the new card's
        // center.
        m.mapPoints(pts)

        newCard.appearance?.centerX = pts[0]
        newCard.appearance?.centerY = pts[1]

        val action = AddAsRootCardAction(newCard, page)

        // If the reading manager or its resetHelper is null, the action is not recorded, yet true
        // is still returned.
        host?.getReadingManager()?.resetHelper?.addAction(action)
        return true
    }
}
