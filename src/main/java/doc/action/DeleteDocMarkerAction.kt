/*
 * Deletes an excerpted item and, when that item is the only content of an untitled card, also
 * deletes the card itself through a nested card action. Redo and undo change the data
 * synchronously and then run the view updates through ParallelUtils.launchDefault. The nested card
 * action is decided once at construction, so later changes to the card do not change whether it is
 * removed.
 */
package doc.action

import app.scheduling.ParallelUtils
import app.rallara.TreeCardInteraction
import actions2.DeleteCardAction
import excerpt.ExcerptedItem
import mindmap.excerpted.actions.DeleteExcerptedItemAction
import mindmap2.DeleteCardInTreeAction

class DeleteDocMarkerAction(excerptedItemOfMarker: ExcerptedItem) :
    DeleteExcerptedItemAction(excerptedItemOfMarker) {

    /**
     * Runs after the superclass constructor, so parent and itemToDelete are already available to
     * createMarker.
     */
    private val marker = createMarker()

    override fun redo() {
        if (deleteItem()) {
            ParallelUtils.launchDefault {
                updateAfterRedo()
            }
        }
    }

    override fun undo() {
        if (undoDelete()) {
            ParallelUtils.launchDefault {
                updateAfterUndo()
            }
        }
    }

    override fun deleteItem(): Boolean {
        // The item is removed before its card, and undoDelete restores the card first, so each
        // direction is the mirror of the other.
        super.deleteItem()
        marker?.redoDelete()
        return true
    }

    override fun undoDelete(): Boolean {
        marker?.undoDelete()
        super.undoDelete()
        return true
    }

    override fun updateAfterRedo() {
        if (marker != null) {
            // The link update comes before the card update here and after it in updateAfterUndo,
            // again mirroring the order.
            linkAction?.updateAfterRedo()
            marker.updateAfterRedo()
        } else {
            super.updateAfterRedo()
        }
    }

    override fun updateAfterUndo() {
        if (marker != null) {
            marker.updateAfterUndo()
            linkAction?.updateAfterUndo()
        } else {
            super.updateAfterUndo()
        }
    }

    // markerExcerpt是该item的唯一item，并且card是个marker
    private fun createMarker(): DeleteCardAction? {
        // Any failed check returns null, and then only the item is deleted: no parent, a titled
        // card, more or fewer than one item, or a different item.
        val card = parent ?: return null
        if (card.title.isNotEmpty()) return null
        val items = card.excerptedItems
        if (items.size != 1) return null
        if (!items.contains(excerptItem())) return null
        // Cards with a tree style get the tree-aware delete action.
        return if (card.style is TreeCardInteraction) {
            DeleteCardInTreeAction(card)
        } else {
            DeleteCardAction(card)
        }
    }

    private fun excerptItem(): ExcerptedItem = itemToDelete
}
