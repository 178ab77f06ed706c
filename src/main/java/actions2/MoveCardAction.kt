/*
 * Moves a card's centre to a new position and back, for undo and redo. The constructor records the
 * card's current centre as the old position. redo writes newPosition into the card's appearance
 * and undo writes oldPosition back. Each write sets committed, which freezes newPosition. When a
 * write succeeds, a background task restores the selection, redraws the view and queues a save of
 * the mind map.
 */
package actions2

import app.scheduling.ParallelUtils
import androidx.compose.ui.geometry.Offset
import mindmap.CardContentWindow
import mindmap.MindCard
import mindmap.MindMapWindow
import valdevio.Action2

class MoveCardAction(
    private val card: MindCard,
    private var newPosition: Offset
) : Action2 {
    /**
     * Read once in init. A card with no appearance at construction gives NaN for both coordinates,
     * and undo later writes that NaN back.
     */
    private val oldPosition: Offset
    // Once the action has been applied, the new position can no longer be changed
    private var committed: Boolean = false

    init {
        val currentPosition = card.appearance
        val currentX = currentPosition?.centerX ?: Float.NaN
        val currentY = currentPosition?.centerY ?: Float.NaN
        oldPosition = Offset(currentX, currentY)
    }

    override fun freeUndo() {
    }

    override fun freeRedo() {
    }

    override fun redo() {
        // The refresh runs only when there was an appearance to write into. It is launched with
        // launchDefault, so it may still be running after redo returns.
        if (applyNewPosition()) {
            ParallelUtils.launchDefault {
                refreshAfterRedo()
            }
        }
    }

    override fun undo() {
        if (applyOldPosition()) {
            ParallelUtils.launchDefault {
                refreshAfterUndo()
            }
        }
    }

    fun getDocument(): MindMapWindow? {
        return card.board?.owner
    }

    fun getDocumentView(): CardContentWindow? {
        return getDocument()?.getReadingManager()?.pageControl
    }

    /**
     * Returns false and changes nothing when the card has no appearance; otherwise it always
     * returns true. committed is set before the write, so setNewPosition has no effect from then
     * on. If either coordinate is NaN, both are stored as NaN, so (10, NaN) becomes (NaN, NaN).
     */
    fun applyNewPosition(): Boolean {
        val pos = card.appearance ?: return false
        committed = true
        val nx = if (newPosition.isValid()) newPosition.x else Float.NaN
        val ny = if (newPosition.isValid()) newPosition.y else Float.NaN
        if (!nx.isNaN() && !ny.isNaN()) {
            pos.centerX = nx
            pos.centerY = ny
        } else {
            pos.centerX = Float.NaN
            pos.centerY = Float.NaN
        }
        return true
    }

    /**
     * Silently ignored once applyNewPosition or applyOldPosition has run.
     */
    fun setNewPosition(value: Offset) {
        if (committed) return
        newPosition = value
    }

    /**
     * Same handling as applyNewPosition, applied to the position captured at construction.
     */
    fun applyOldPosition(): Boolean {
        val pos = card.appearance ?: return false
        committed = true
        val ox = if (oldPosition.isValid()) oldPosition.x else Float.NaN
        val oy = if (oldPosition.isValid()) oldPosition.y else Float.NaN
        if (!ox.isNaN() && !oy.isNaN()) {
            pos.centerX = ox
            pos.centerY = oy
        } else {
            pos.centerX = Float.NaN
            pos.centerY = Float.NaN
        }
        return true
    }

    /**
     * The selection is restored before the redraw. The save comes last and is handed to the main
     * thread.
     */
    fun refreshAfterRedo() {
        restoreSelection()
        refreshView()
        updateFile()
    }

    fun refreshAfterUndo() {
        restoreSelection()
        refreshView()
        updateFile()
    }

    /**
     * Skipped without error when the card has no board owner or the owner returns no image loader.
     */
    fun updateFile() {
        ParallelUtils.launchMain {
            val document = getDocument() ?: return@launchMain
            val model = document.getImageLoader() ?: return@launchMain
            model.saveMindMap()
        }
    }

    fun refreshView() {
        card.board?.appearance?.let { appearance ->
            appearance.isLayoutReady()
        }
        getDocument()?.clearDrawer()
    }

    /**
     * Acts only when the action bar's selected card is this card. It then shows the menu again,
     * and re-selects the card in the page control only while that control's add sheet is visible.
     */
    fun restoreSelection() {
        val document = getDocument() ?: return
        val menu = document.getActionBarHelper()
        if (menu.getSelectedCard() != card) {
            return
        }
        menu.setMenuVisible(true)
        val view = getDocumentView()
        if (view != null && view.isAddSheetVisible) {
            view.setSelectedCard(card)
        }
    }
}
