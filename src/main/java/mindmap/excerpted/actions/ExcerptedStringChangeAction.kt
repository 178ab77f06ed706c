/*
 * Records a text edit on a StringItem for undo and redo, and folds rapid successive edits of the
 * same item into one action. The text before the first edit is captured at construction and kept
 * through merges, while each merge replaces the target text. Undo freezes the action, so later
 * edits start a new one. After either direction, the drawer of the owning mind map window is
 * cleared and a save is queued on the main thread.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import excerpt.StringItem
import mindmap.MindMapWindow
import valdevio.FreezableAction

/**
 * [StringItem] 的文本编辑操作。
 */
class ExcerptedStringChangeAction(
    val excerptedItem: StringItem,
    private var textToChange: String,
    private val mergeWindowMillis: Long = 5000L
) : FreezableAction {
    private var frozen = false
    private val originalText = excerptedItem.text
    private var lastChangeTime = System.currentTimeMillis()

    override fun merge(newAction: FreezableAction): Boolean {
        if (isFrozen()) {
            return false
        }
        val op = newAction as? ExcerptedStringChangeAction
        if (op == null ||
            op.excerptedItem != excerptedItem
        ) {
            return false
        }

        // 合并
        val now = System.currentTimeMillis()
        // The window slides because lastChangeTime moves forward on every merge: edits at 0, 4000
        // and 8500 ms all merge, since 8500 is within 4000 + 5000.
        if (now > lastChangeTime + mergeWindowMillis) {
            return false
        }
        lastChangeTime = now
        this.textToChange = op.textToChange
        return true
    }

    override fun freeUndo() {
        // nothing to do
    }

    override fun redo() {
        if (applyNewText()) {
            ParallelUtils.launchDefault { refreshAfterRedo() }
        }
    }

    override fun freeRedo() {
        // nothing to do
    }

    override fun undo() {
        if (revertText()) {
            ParallelUtils.launchDefault { refreshAfterUndo() }
        }
    }

    override fun setFrozen(frozen: Boolean) {
        this.frozen = frozen
    }

    private fun findTextNode(): MindMapWindow? {
        return this.excerptedItem.owner?.board?.owner
    }

    override fun isFrozen(): Boolean {
        return this.frozen
    }

    private fun revertText(): Boolean {
        // Freezing here makes merge refuse, so typing after an undo does not fold into the edit
        // that was undone.
        setFrozen(true)
        excerptedItem.text = originalText
        return true
    }

    private fun applyNewText(): Boolean {
        excerptedItem.text = this.textToChange
        return true
    }

    private fun updateAfterChange() {
        val textNode = findTextNode()
        textNode?.clearDrawer()

        ParallelUtils.launchMain {
            findTextNode()?.getImageLoader()?.saveMindMap()
        }
    }

    private fun refreshAfterRedo() {
        updateAfterChange()
    }

    private fun refreshAfterUndo() {
        updateAfterChange()
    }

    companion object

}
