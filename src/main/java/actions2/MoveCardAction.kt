package actions2

import app.scheduling.ParallelUtils
import geometry.PackedPoint
import geometry.PackedPointReader
import mindmap.CardContentWindow
import mindmap.MindCard
import mindmap.MindMapWindow
import valdevio.Action2

class MoveCardAction(
    private val card: MindCard,
    private var newPosition: Long
) : Action2 {
    /**
     * Captured once at construction, so undo returns the card to where it stood then. A card with
     * no appearance records NaN for both coordinates.
     */
    private val oldPosition: Long
    // Once the action has been applied, the new position can no longer be changed
    private var committed: Boolean = false

    init {
        val currentPosition = card.appearance
        val currentX = currentPosition?.centerX ?: Float.NaN
        val currentY = currentPosition?.centerY ?: Float.NaN
        oldPosition = PackedPoint.pack(currentX, currentY)
    }

    override fun freeUndo() {
    }

    override fun freeRedo() {
    }

    override fun redo() {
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

    fun applyNewPosition(): Boolean {
        // With no appearance nothing is written and committed stays false, so setNewPosition still
        // works.
        val pos = card.appearance ?: return false
        committed = true
        val nx = if (PackedPoint.isValid(newPosition)) PackedPointReader.unpackX(newPosition) else Float.NaN
        val ny = if (PackedPoint.isValid(newPosition)) PackedPointReader.unpackY(newPosition) else Float.NaN
        // Coordinates are written as a pair: if either is NaN or the packed value is invalid, both
        // become NaN.
        if (!nx.isNaN() && !ny.isNaN()) {
            pos.centerX = nx
            pos.centerY = ny
        } else {
            pos.centerX = Float.NaN
            pos.centerY = Float.NaN
        }
        return true
    }

    fun setNewPosition(value: Long) {
        // Ignored once either apply has run, undo included.
        if (committed) return
        newPosition = value
    }

    fun applyOldPosition(): Boolean {
        val pos = card.appearance ?: return false
        committed = true
        val ox = if (PackedPoint.isValid(oldPosition)) PackedPointReader.unpackX(oldPosition) else Float.NaN
        val oy = if (PackedPoint.isValid(oldPosition)) PackedPointReader.unpackY(oldPosition) else Float.NaN
        if (!ox.isNaN() && !oy.isNaN()) {
            pos.centerX = ox
            pos.centerY = oy
        } else {
            pos.centerX = Float.NaN
            pos.centerY = Float.NaN
        }
        return true
    }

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

    fun updateFile() {
        ParallelUtils.launchMain {
            // Looked up when the delayed task runs; if the card has left its board by then,
            // nothing is saved.
            val document = getDocument() ?: return@launchDelayed
            val model = document.getImageLoader() ?: return@launchDelayed
            model.saveMindMap()
        }
    }

    fun refreshView() {
        card.board?.appearance?.let { appearance ->
            appearance.invalidateLayout()
        }
        getDocument()?.clearDrawer()
    }

    fun restoreSelection() {
        val document = getDocument() ?: return
        val menu = document.getActionBarHelper()
        // Only the card the tips menu already has selected is re-shown.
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
