/*
 * Shows a floating menu beside the selected mind-map card and turns its item clicks into edit
 * actions queued on the host's reading manager. The selection, menu visibility, drag index and
 * reported menu size are kept in Compose state, so the layout recomposes when any of them changes.
 * selectCard and clearSelection also pass the selection to the host's page control and clear its
 * drawer. The WalkAroundFloating base positions the menu from targetRect, which is recomputed from
 * the card's bounds mapped through the board transform. Click handlers are small function classes
 * that read the selection when clicked, not when composed.
 */
package mindmap.menu

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.floating.WalkAroundFloating
import app.floating.WalkAroundFloating.WorkAroundAlignment
import actions2.DeleteCardAction
import app.rallara.TreeCardInteraction
import mindmap.MindCard
import mindmap.MindMapWindow
import mindmap.actions.AddCardAsBrotherAction
import mindmap.actions.AddCardAsChildAction
import mindmap2.DeleteCardInTreeAction
import mindmap2.DeleteRootAction
import menu.ColumnMenu
import menu.MenuItemDivider
import menu.RippleIconTextMenuItem
import theme.menuBackground
import app.diagnostics.IdGenerator
import androidx.compose.ui.unit.Dp

/**
 * The host may be null and every use of it below is null-safe: without a host the menu can still
 * hold a selection, but it is never shown and pushes nothing to a page control.
 */
class CardSelectedMenu(host:MindMapWindow?):WalkAroundFloating(listOf(WorkAroundAlignment.START_OUT_SIDE_ALIGNMENT_TOP,WorkAroundAlignment.END_OUT_SIDE_ALIGNMENT_TOP,WorkAroundAlignment.START_IN_SIDE_ALIGNMENT_TOP)) {
    private var host:MindMapWindow? = host
    private val dragIndex = mutableStateOf(0)
    private val selectedCard = mutableStateOf<MindCard?>(null)
    /**
     * The random id becomes the Box's layoutId, so each menu instance gets its own id, which
     * getMenuTitle exposes.
     */
    private var menuTitle:String = IdGenerator.randomId()
    /**
     * The overlay is composed inside the same Box as the menu. Its visibility and target rectangle
     * are driven from this class, and it is hidden whenever the selection or the menu visibility
     * changes.
     */
    private val overlay = MainMenu(this)

    /**
     * Holds the size that ColumnMenu reports through onSizeChanged; the anchor and container
     * heights are read from it.
     */
    private val pointerOffset = mutableStateOf(IntSize(0, 0))
    private val menuVisible = mutableStateOf(false)

    @Composable
    fun CardSelectedMenuLayout(){
        // reading the drag index makes this layout recompose when it changes
        getDragIndex()
        Box(Modifier.layoutId(menuTitle)) {
            MainMenu()
            overlay.Content()
        }
    }
    @Composable
    fun MainMenu() {
        // The menu shows only when its own flag is set and the host's tips are visible, so a null
        // host keeps it hidden.
        val visible = this@CardSelectedMenu.isMenuVisible() && (host?.isTipsVisible() == true)
        WalkAroundBox {
            // keeps the last selected card so the menu content stays while the menu hides
            val cacheCard = remember {
                mutableStateOf(selectedCard.value)
            }
            // Only non-null selections overwrite the cache. When the selection becomes null, the
            // items keep rendering for the old card until onVisibleChange copies the null into the
            // cache.
            if(selectedCard.value != null){
                cacheCard.value = selectedCard.value
            }

            ColumnMenu (
                visible = visible,
                maxWidth = Dp.Unspecified,
                backdropSize = 16.dp,
                backdropOffset = 7.dp,
                backdropHeight = 14.dp,
                backgroundColor = MaterialTheme.colors.menuBackground,
                onSizeChanged = ::updatePointerOffset,
                onVisibleChange = SelectedCardUpdater(this@CardSelectedMenu, cacheCard),
                content = {
                    RippleIconTextMenuItem(
                        ImageVector.vectorResource(2131231014),
                        stringResource(2131820625),
                        isFirst = true,
                        onClick = ApplyAndDismissAction(this@CardSelectedMenu)
                    )
                    Column(Modifier.onGloballyPositioned(BoundsReporter(this@CardSelectedMenu))) {
                        // This divider and the item below sit in one Column, so BoundsReporter
                        // measures them together and hands that rectangle to the overlay.
                        MenuItemDivider()
                        RippleIconTextMenuItem(
                            ImageVector.vectorResource(2131231010),
                            stringResource(2131820622),
                            onClick = ToggleEditAction(this@CardSelectedMenu)
                        )
                    }
                    val cardView = cacheCard.value?.style
                    val isTreeCard = cardView is TreeCardInteraction
                    if (isTreeCard) {
                        MenuItemDivider()
                        RippleIconTextMenuItem(
                            ImageVector.vectorResource(2131231008),
                            stringResource(2131820621),
                            onClick = InsertCardAction(this@CardSelectedMenu)
                        )
                        // The sibling item appears only when the tree card reports a next card.
                        // InsertSiblingAction repeats this check at click time, because the
                        // selection may have changed since composition.
                        if ((cardView as TreeCardInteraction).hasNextCard()) {
                            MenuItemDivider()
                            RippleIconTextMenuItem(
                                ImageVector.vectorResource(2131231007),
                                stringResource(2131820620),
                                onClick = InsertSiblingAction(this@CardSelectedMenu)
                            )
                        }
                    }
                    val hasChildren = if (isTreeCard) {
                        (cacheCard.value?.outLinks?.size ?: 0) > 0
                    } else {
                        false
                    }
                    MenuItemDivider()
                    RippleIconTextMenuItem(
                        ImageVector.vectorResource(2131231012),
                        stringResource(2131820623),
                        isLast = !hasChildren,
                        onClick = ShowDetailAction(this@CardSelectedMenu)
                    )
                    if (hasChildren) {
                        // Example: a tree card with two outLinks gives hasChildren true, so the
                        // previous item is not marked last and this one is appended and marked
                        // last instead. A non-tree card never gets this item.
                        MenuItemDivider()
                        RippleIconTextMenuItem(
                            ImageVector.vectorResource(2131231013),
                            stringResource(2131820624),
                            isLast = true,
                            onClick = RemoveCardAction(this@CardSelectedMenu)
                        )
                    }
                }
            )
        }

    }

    /**
     * The local selection is set first, which disengages the old style, engages the new one and
     * hides the overlay. Only then is the page control updated; the isLayoutReady result is
     * discarded.
     */
    fun selectCard(newCard: MindCard){
        CardSelectedMenu@ this.setSelectedCard(newCard)
        host?.getReadingManager()?.pageControl?.setSelectedCard(newCard)
        host?.getCurrentPage()?.appearance?.isLayoutReady()
        host?.clearDrawer()
    }

    /**
     * Unlike selectCard, this also hides the menu. It updates the page control after the layout
     * check, not before it.
     */
    fun clearSelection(){
        CardSelectedMenu@ this.setSelectedCard(null)
        CardSelectedMenu@ this.setMenuVisible(false)
        host?.getCurrentPage()?.appearance?.isLayoutReady()
        host?.getReadingManager()?.pageControl?.setSelectedCard(null)
        host?.clearDrawer()
    }

    /**
     * Every click action is queued on this helper. When the host or reading manager is missing it
     * is null, and clicks queue nothing.
     */
    fun getEditManager() = host?.getReadingManager()?.resetHelper

    fun getHost():MindMapWindow? = host

    fun getDragIndex(): Int = dragIndex.value

    fun getMenuTitle() = menuTitle

    fun getPointerOffset(): IntSize = pointerOffset.value

    /**
     * Builds the card's corners from its center and size, then maps them into view space. Example:
     * centerX 100 with width 40 gives left 80 and right 120 before mapping. Returns null if the
     * card or its board has no appearance.
     */
    fun getSelectedBounds(): RectF? {
        val appearance = this@CardSelectedMenu.getSelectedCard()?.appearance
        val map = this@CardSelectedMenu.getSelectedCard()?.board?.appearance
        return if (appearance != null && map != null) {
            val rect = FloatArray(4)
            rect[0] = appearance.centerX - appearance.width / 2
            rect[1] = appearance.centerY - appearance.height / 2
            rect[2] = appearance.centerX + appearance.width / 2
            rect[3] = appearance.centerY + appearance.height / 2
            // mapPoints transforms the array in place as two (x, y) pairs: (left, top) and (right,
            // bottom).
            map.mapTransform.mapPoints(rect)
            RectF(rect[0],
                rect[1],
                rect[2],
                rect[3])
        } else{
            null
        }
    }

    fun getSelectedCard(): MindCard? = selectedCard.value

    fun isMenuVisible(): Boolean = menuVisible.value

    /**
     * Styles are disengaged or engaged only when the card actually changes. The overlay is hidden
     * on every call, even when the same card is passed again.
     */
    fun setSelectedCard(value: MindCard?) {
        val previous = selectedCard.value
        if (value != previous) {
            previous?.style?.disengage()
            value?.style?.tryEngage()
            selectedCard.value = value
        }
        overlay.isVisible = false
    }

    /**
     * The overlay is hidden only when visibility really flips; setting the same value leaves it as
     * it is.
     */
    fun setMenuVisible(value: Boolean) {
        if(menuVisible.value != value) overlay.isVisible = false
        menuVisible.value = value
    }

    private fun updatePointerOffset(offset: IntSize){
        CardSelectedMenu@ pointerOffset.value = offset
    }

    /**
     * Runs as ColumnMenu's onVisibleChange and re-syncs the cache with the live selection, which
     * is the only way the cache can become null again.
     */
    private class SelectedCardUpdater(val card: CardSelectedMenu, private val cacheCard: MutableState<MindCard?>) : () -> Unit {
        override fun invoke() {
            // The cache is refreshed from the current selection, which may set it to null.
            cacheCard.value = card.getSelectedCard()
        }
    }

    /**
     * Only flips the overlay's visibility; it queues no edit action.
     */
    private class ToggleEditAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            card.overlay.isVisible = !card.overlay.isVisible
        }
    }

    /**
     * Queues a DeleteRootAction for a tree card only; for any other card, or no selection, it does
     * nothing.
     */
    private class RemoveCardAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            val currentCard = card.getSelectedCard()
            if (currentCard?.style is TreeCardInteraction) {
                val action = DeleteRootAction(currentCard)
                card.getEditManager()?.addAction(action)
            }
        }
    }

    /**
     * Despite the class name, this queues a deletion: DeleteCardInTreeAction for a tree card,
     * otherwise DeleteCardAction.
     */
    private class ShowDetailAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            val currentCard = card.getSelectedCard()
            val cardView = currentCard?.style
            if (currentCard != null) {
                val action =
                    if (cardView is TreeCardInteraction) DeleteCardInTreeAction(currentCard) else DeleteCardAction(currentCard)
                card.getEditManager()?.addAction(action)
            }
        }
    }

    /**
     * Creates a new card on the same board, copies the selected card's state into it, and queues
     * it as a brother of the selected card.
     */
    private class InsertSiblingAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            val currentCard = card.getSelectedCard()
            val cardView = currentCard?.style
            val map = currentCard?.board
            if (cardView is TreeCardInteraction) {
                if (cardView.hasNextCard() && map != null) {
                    val brother = MindCard(map)
                    currentCard.copyStateTo(brother)
                    val action = AddCardAsBrotherAction(currentCard, brother, map)
                    card.getEditManager()?.addAction(action)
                }
            }
        }
    }

    private class InsertCardAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            val currentCard = card.getSelectedCard()
            val cardView = currentCard?.style
            val map = currentCard?.board
            if (cardView is TreeCardInteraction) {
                if (map != null) {
                    // Same steps as the sibling path, but with no hasNextCard check, and the card
                    // is queued as a child.
                    val child = MindCard(map)
                    currentCard.copyStateTo(child)
                    val action = AddCardAsChildAction(currentCard, child, map)
                    card.getEditManager()?.addAction(action)
                }
            }
        }
    }

    /**
     * Hands the current selection to the page control, opens its add sheet, then hides this menu.
     * It is the only handler that is not private.
     */
    class ApplyAndDismissAction(val card: CardSelectedMenu) : () -> Unit {
        override fun invoke() {
            val mindMapWindow = card.getHost()
            val readingManager = mindMapWindow?.getReadingManager()
            val editor = readingManager?.pageControl
            editor?.setSelectedCard(card.getSelectedCard())
            editor?.showAddSheet()
            card.setMenuVisible(false)
        }
    }

    /**
     * Called whenever the wrapped Column is placed. It converts the Column's position into the
     * host's layout coordinates and stores the result as the overlay's target rectangle.
     */
    private class BoundsReporter(val card: CardSelectedMenu) : (LayoutCoordinates) -> Unit {
        override fun invoke(p1: LayoutCoordinates) {
            reportBounds(p1)
        }

        fun reportBounds(coordinates: LayoutCoordinates) {
            val mindMapWindow = card.getHost()
            val pinLayoutCoordinates = mindMapWindow?.getLayoutCoordinates()
            // If the host has no layout coordinates yet, the overlay keeps its previous rectangle.
            pinLayoutCoordinates?.let { coords ->
                val localOffset = coords.localPositionOf(coordinates, Offset.Zero)
                val rect = RectF(
                    localOffset.x,
                    localOffset.y,
                    localOffset.x + coordinates.size.width,
                    localOffset.y + coordinates.size.height
                )

                card.overlay.targetRect = rect
            }
        }
    }

    override val context: Context? get() = host?.context

    /**
     * Elvis binds looser than division, so a null host yields 0f / 0f, which is NaN.
     */
    override val anchorWidth: Float get() = host?.getPageFloat() ?: 0f / 0f

    override val containerWidth: Float get() = host?.getViewWidth() ?: 0f / 0f

    override val anchorHeight: Float get() = getPointerOffset().height.toFloat()

    override val containerHeight: Float get() = getPointerOffset().width.toFloat()

    /**
     * Each read refreshes the stored rectangle from the selected card's bounds. With no selection,
     * or no appearance, the last stored rectangle is returned unchanged.
     */
    override var targetRect: RectF
        get() {
            val selectedBounds = getSelectedBounds()
            if (selectedBounds != null) {
                super.targetRect = selectedBounds
            }
            return super.targetRect
        }
        set(value) {
            super.targetRect = value
        }
}
