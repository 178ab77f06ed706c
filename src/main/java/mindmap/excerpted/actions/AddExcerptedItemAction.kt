/*
 * Inserts an excerpted item into a card as an undoable step, using a DeleteExcerptedItemAction to
 * take it back out. redo inserts synchronously, then clears the board owner's drawer and saves the
 * mind map from a background task. undo deletes through the stored delete action and then runs
 * that action's post-redo refresh.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import excerpt.ExcerptedItem
import mindmap.MindCard
import valdevio.Action2

/**
 * Action2 implementation for adding an excerpted item to a parent card
 */
class AddExcerptedItemAction(
    private val newItem: ExcerptedItem,
    private val cardToAdd: MindCard,
    private val index: Int = Integer.MAX_VALUE
) : Action2 {

    /**
     * Stays null until the first insert and is then kept for later cycles, so an undo before any
     * redo removes nothing and still reports success.
     */
    private var deleteAction: DeleteExcerptedItemAction? = null

    override fun freeUndo() {

    }

    override fun redo() {
        if (doInsert()) {
            ParallelUtils.launchDefault {
                refreshAfterRedo()
            }
        }
    }

    override fun undo() {
       // canUndo performs the removal itself; the refresh is only launched when it returns true.
       if (canUndo()) {
           ParallelUtils.launchDefault {
               redoDelete()
           }
       }
    }

    override fun freeRedo() {
        deleteAction?.freeUndo()
    }

    private fun insertItem() {
        if (index >= 0) {
            cardToAdd.insertExcerptedItem(newItem, index)
        } else {
            cardToAdd.insertExcerptedItem(newItem)
        }
        if (deleteAction==null) deleteAction = DeleteExcerptedItemAction(newItem)
    }

    fun getItem() = newItem

    internal fun doInsert(): Boolean {
        insertItem()
        return true
    }

    internal fun canUndo(): Boolean {
        return if (deleteAction!=null) {
            deleteAction?.deleteItem()?:false
        }else true
    }

    private fun refreshAfterRedo() {
        cardToAdd.board?.appearance?.isLayoutReady()
        val owner = cardToAdd.board?.owner
        if (owner != null) {
            owner.clearDrawer()
            ParallelUtils.launchMain { owner.getImageLoader().saveMindMap() }
        }
    }

    internal fun redoDelete(){
        deleteAction?.updateAfterRedo()
    }
}
