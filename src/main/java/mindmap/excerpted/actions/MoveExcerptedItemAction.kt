/*
 * Reorders an excerpted item within a mind card's excerpt list as an undoable move. At
 * construction the card defaults to the item's owner, and the item's starting index is looked up
 * in that card. Redo drags the item from that index to the new one, and undo drags it back. Once
 * either direction has run, the target card can no longer change, and the owning window is then
 * redrawn and saved.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import excerpt.ExcerptedItem
import mindmap.MindCard
import valdevio.Action2

/**
 * 拖拽摘录项的操作。
 */
class MoveExcerptedItemAction(
    private val itemToMove: ExcerptedItem,
    private var targetParent: MindCard?,
    newIndex: Int
) : Action2 {
    private var newIndex = 0
    private var oldIndex = 0
    private var moved = false

    init {
        if (this.targetParent == null) {
            setTargetParent(itemToMove.owner)
        }

        this.newIndex = newIndex
        // indexOf gives -1 when the item is not in the card or there is no card, and -1 fails the
        // range check in applyMove, so redo does nothing.
        oldIndex = findIndex()
    }

    override fun redo() {
        if (applyMove()) {
            ParallelUtils.launchDefault { onRedo() }
        }
    }

    override fun undo() {
        if (revertMove()) {
            ParallelUtils.launchDefault { onUndo() }
        }
    }

    override fun freeUndo() {
        // nothing to do
    }

    override fun freeRedo() {
        // nothing to do
    }

    private fun findIndex(): Int {
        val listItems = targetParent?.excerptedItems
        return listItems?.indexOf(itemToMove) ?: -1
    }

    private fun applyMove(): Boolean {
        val targetCard = targetParent ?: return false
        val currentIndex = oldIndex
        // Both indices must lie within the list as it is now; otherwise redo returns false and
        // skips the refresh.
        val ok = currentIndex in targetCard.excerptedItems.indices &&
                newIndex in targetCard.excerptedItems.indices
        if (!ok) {
            return false
        }
        moved = true
        if (currentIndex != newIndex) {
            targetCard.excerptedItems.dragAndDrop(currentIndex, newIndex)
        }
        return true
    }

    fun setTargetParent(targetParent: MindCard?) {
        // 一旦移动过，就不再更换目标卡片
        if (moved) {
            return
        }
        this.targetParent = targetParent
        // Changing the card re-reads the starting index from the new card.
        oldIndex = findIndex()
    }

    private fun revertMove(): Boolean {
        val targetCard = targetParent ?: return false
        val currentIndex = newIndex
        val ok = currentIndex in targetCard.excerptedItems.indices &&
                oldIndex in targetCard.excerptedItems.indices
        if (!ok) {
            return false
        }
        moved = true
        if (currentIndex != oldIndex) {
            targetCard.excerptedItems.dragAndDrop(currentIndex, oldIndex)
        }
        return true
    }

    private fun onRedo() = refreshAndSave()

    private fun onUndo() = refreshAndSave()

    private fun refreshAndSave() {
        val window = targetParent?.board?.owner ?: return
        window.clearDrawer()
        ParallelUtils.launchMain { window.getImageLoader().saveMindMap() }
    }
}
