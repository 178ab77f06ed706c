/*
 * Removes an excerpted item from its owning card as an undoable step, together with its linked
 * shapes when the item's holder is a ShapeToolExcerptSource. The parent and position are captured
 * at construction and re-read on each delete, so undo can put the item back where it was. redo and
 * undo change the model synchronously, then refresh the link action, clear the owner's drawer and
 * save the mind map from background tasks. freeUndo cuts the links between item, holder and card.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import excerpt.ExcerptedItem
import excerpt.ShapeToolExcerptSource
import mindmap.MindCard
import valdevio.Action2

/**
 * Action2 implementation for deleting an excerpted item from a parent card
 */
open class DeleteExcerptedItemAction(
    protected val itemToDelete: ExcerptedItem
) : Action2 {

    @JvmField
    protected var parent: MindCard? = itemToDelete.owner
    /**
     * Zero-based position in the parent's list, or -1 when there is no owner or the item is not in
     * it; with -1, reinsertItem calls the insert without a position and detachFromParent removes
     * nothing.
     */
    private var index: Int = parent?.excerptedItems?.indexOf(itemToDelete)?:-1
    @JvmField
    internal var linkAction: DeleteShapeToolAction? = linkActionForItem()

    override fun freeUndo() {
        // The holder is read before it is cleared so its excerpt back-reference can still be
        // nulled.
        val data = itemToDelete.holder
        linkAction?.freeUndo()
        itemToDelete.isAllowed()
        data?.excerpt = null
        itemToDelete.owner = null
        itemToDelete.holder = null
    }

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

    override fun freeRedo() {
        linkAction?.freeRedo()
    }

    fun getParent(): MindCard? {
        return parent
    }

    fun getItem() = itemToDelete
    internal fun getLinkAction() = linkAction

    private fun linkActionForItem(): DeleteShapeToolAction? {
        val data = itemToDelete.holder
        return if (data is ShapeToolExcerptSource) DeleteShapeToolAction(data)
        else null
    }

    private fun reinsertItem() {
        parent?.let {
            if (index >= 0) {
                it.insertExcerptedItem(itemToDelete, index)
            } else {
                it.insertExcerptedItem(itemToDelete)
            }
        }
    }

    private fun cancelLinkAction() {
        linkAction?.restoreShapes()
    }

    open fun deleteItem(): Boolean {
        attachLinkAction()
        detachFromParent()
        return true
    }

    private fun detachFromParent() {
        // Parent and index are refreshed from the current owner on each delete; if the item is
        // third in the list, index becomes 2 and undo reinserts it at 2.
        itemToDelete.owner?.let {
            val list = it.excerptedItems
            parent = it
            index = list.indexOf(itemToDelete)
            if (index >= 0) list.removeAt(index)
        }
    }

    private fun attachLinkAction() {
        linkAction = linkActionForItem()
        linkAction?.removeShapes()
    }

    open fun undoDelete(): Boolean {
        reinsertItem()
        cancelLinkAction()
        return true
    }

    open fun updateAfterRedo() {
        linkAction?.updateAfterRedo()
        parent?.board?.appearance?.isLayoutReady()
        val owner = parent?.board?.owner
        if (owner != null) {
            owner.clearDrawer()
            ParallelUtils.launchMain { owner.getImageLoader().saveMindMap() }
        }
    }

    open fun updateAfterUndo() {
        linkAction?.updateAfterUndo()
        parent?.board?.appearance?.isLayoutReady()
        val owner = parent?.board?.owner
        if (owner != null) {
            owner.clearDrawer()
            ParallelUtils.launchMain { owner.getImageLoader().saveMindMap() }
        }
    }
}
