/*
 * Undoable rename of one card's title. The old title is read when the action is built, and merge
 * can replace newTitle. Redo and undo write the title synchronously, then refresh on the default
 * dispatcher, which clears the host's drawer and posts a map save to the main thread. Undo freezes
 * the action so no later edit merges into it.
 */
package actions2

import app.scheduling.ParallelUtils
import mindmap.MindCard
import mindmap.MindMapWindow
import valdevio.FreezableAction

class CardTitleChangeAction(
    private val card: MindCard,
    var newTitle: String,
    private val mergeWindowMillis: Long = 5000L,
) : FreezableAction {

    /**
     * Read at construction, so the card must still carry the pre-edit title at that point.
     */
    private val oldTitle: String = card.title
    private var lastChangeTime: Long = System.currentTimeMillis()
    private var frozen: Boolean = false

    override fun isFrozen(): Boolean = frozen

    override fun setFrozen(frozen: Boolean) {
        this.frozen = frozen
    }


    override fun freeUndo() {

    }

    // Merges a following title edit of the same card made within the merge window.
    override fun merge(newAction: FreezableAction): Boolean {
        if (isFrozen()) {
            return false
        }
        if (newAction is CardTitleChangeAction) {
            val card = newAction.card
            if (card != this.card) {
                return false
            }
        } else {
            return false
        }
        val now = System.currentTimeMillis()
        // With lastChangeTime 1000 and the default 5000 window, an edit at 6000 merges and one at
        // 6001 does not; each merge moves lastChangeTime forward.
        if (now > lastChangeTime + mergeWindowMillis) {
            return false
        }
        lastChangeTime = now

        this.newTitle = newAction.newTitle
        return true
    }

    override fun redo() {
        if (applyNewTitle()) {
            ParallelUtils.launchDefault { redoChange() }
        }
    }

    override fun undo() {
        if (applyOldTitle()) {
            ParallelUtils.launchDefault { undoChange() }
        }
    }

    override fun freeRedo() {

    }

    private fun getHost(): MindMapWindow? {
        return card.board?.owner
    }


    private fun applyNewTitle(): Boolean {
        card.title = newTitle
        return true
    }

    private fun applyOldTitle(): Boolean {
        // Keeps merge from folding further edits into an undone change.
        frozen = true
        card.title = oldTitle
        return true
    }

    private fun updateAfterChange(): Unit {
        getHost()?.clearDrawer()
        ParallelUtils.launchMain {
            val view = getHost()
            if (view != null) {
                view.getImageLoader()?.saveMindMap()
            }
        }
    }

    private fun redoChange(): Unit {
        updateAfterChange()
    }

    fun undoChange(): Unit {
        updateAfterChange()
    }

    companion object


}
