/*
 * Combines up to three steps into one undoable action: placing a card in a mind map, adding an
 * excerpted item to that card, and optionally attaching shape tools. Placement starts as adding
 * the card as a root and can be swapped for brother, child or default variants. This is only
 * possible until the first redo or undo sets busy. Redo and undo run their checks synchronously
 * and the remaining work through ParallelUtils.launchDefault. The first completed redo also pans
 * the map view to the card.
 */
package doc.action

import app.scheduling.ParallelUtils
import actions2.CardAction
import excerpt.ExcerptedItem
import mindmap.MindCard
import mindmap.MindMap
import mindmap.actions.AddAsRootCardAction
import mindmap.excerpted.actions.AddExcerptedItemAction
import mindmap.excerpted.actions.AddShapeToolAction
import valdevio.Action2

/**
 * add a card to map and add the card as an item to excerpt
 */
class ExcerptToMindMapAction(
    newCard: MindCard,
    newItem: ExcerptedItem,
    mapToAdd: MindMap
) : Action2 {

    val card: MindCard = newCard
    private val item: ExcerptedItem = newItem
    var map: MindMap = mapToAdd
        set(value) {
            // Forwarding the map keeps the placement step working on the same map as this action.
            mindMapOp.map = value
            field = value
        }
    private var mindMapOp: CardAction = AddAsRootCardAction(card, mapToAdd)
    private val excerptOp = AddExcerptedItemAction(item, card)
    private var sideAction: AddShapeToolAction? = null
    private var busy = false
    private var autoPanned = false

    override fun freeUndo() {
        mindMapOp.freeUndo()
        excerptOp.freeUndo()
        sideAction?.freeUndo()
    }

    override fun redo() {
        if (canRedo()) {
            ParallelUtils.launchDefault {
                applyRedo()
            }
        }
    }

    override fun undo() {
        if (beginUndo()) {
            ParallelUtils.launchDefault {
                applyUndo()
            }
        }
    }

    /**
     * Releases the steps in the reverse of the order used by freeUndo.
     */
    override fun freeRedo() {
        sideAction?.freeRedo()
        excerptOp.freeRedo()
        mindMapOp.freeRedo()
    }

    fun addBrother(brotherCard: MindCard) {
        if (busy) return
        // Each variant is built from the current step and replaces it, so calls can be chained.
        mindMapOp = mindMapOp.createBrotherAction(brotherCard)
    }

    fun addChild(parentCard: MindCard, maxCount: Int = Int.MAX_VALUE) {
        if (busy) return
        mindMapOp = mindMapOp.createChildAction(parentCard, maxCount)
    }

    fun arrange() {
        if (busy) return
        mindMapOp = mindMapOp.createDefaultAction()
    }

    fun setSideAction(op: AddShapeToolAction?) {
        if (busy) return
        sideAction = op
    }

    private fun autoPanToCard() {
        val mapView = map.appearance
        val cardView = card.appearance
        // Pans only when both views exist, passing whether the map size is currently valid.
        if (mapView != null && cardView != null) ParallelUtils.launchDefault {
            mapView.panToCard(cardView, mapView.isSizeValid())
        }
    }

    /**
     * Steps run in order and stop at the first false one, while busy stays set either way.
     */
    private fun canRedo(): Boolean {
        busy = true
        if (!mindMapOp.prepareUndo()) return false
        if (!excerptOp.doInsert()) return false
        // With no side action, this check counts as passed.
        return sideAction == null || sideAction?.attachShapeTools() == true
    }

    private fun beginUndo(): Boolean {
        busy = true
        sideAction?.applyAdd()
        excerptOp.canUndo()
        mindMapOp.canUndo()
        return true
    }

    private fun applyRedo() {
        mindMapOp.redo2()
        sideAction?.redrawItem()
        // autoPanned limits panning to the first redo, so later redos leave the view alone.
        if (!autoPanned) {
            autoPanToCard()
            autoPanned = true
        }
    }

    private fun applyUndo() {
        // Undoes the side action, then the item, then the placement, which is the reverse of the
        // redo setup.
        sideAction?.undoAdd()
        excerptOp.redoDelete()
        mindMapOp.revertAdd()
    }
}
