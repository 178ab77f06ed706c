/*
 * Records an undoable rename of a ValdeVioInfo and folds later renames of the same note into it
 * while they arrive close together. redo and undo write either the latest merged title or the
 * title captured at construction, then start a background save through the note's store. Undo also
 * freezes the action, so renames after it are not merged in.
 */
package actions

import app.scheduling.ParallelUtils

import valdevio.FreezableAction
import valdevio.ValdeVioInfo

class ValdeVioTitleChangeAction(
    val noteOfTitle: ValdeVioInfo,  // 对应MindNote的引用
    private var titleToChange: String,
    private val mergeWindowMillis: Long = 5 * 1000L
) : FreezableAction {

    /**
     * Read once at construction, so undo returns to the name from before the first merged rename.
     */
    private val originalTitle: String = noteOfTitle.noteName
    private var lastChangeTime: Long = System.currentTimeMillis()
    private var frozen = false

    override fun merge(newAction: FreezableAction): Boolean {
        if (isFrozen()) return false
        if (newAction !is ValdeVioTitleChangeAction) return false
        if (newAction.noteOfTitle != noteOfTitle) return false

        val now = System.currentTimeMillis()
        // The window slides. With 5000 ms and the last change at 1000, a rename at 5900 merges and
        // moves the mark to 5900, so the next rename may come up to 10900.
        if (now > lastChangeTime + mergeWindowMillis) {
            return false
        }

        lastChangeTime = now
        titleToChange = newAction.titleToChange
        return true
    }

    override fun redo() {
        if(applyNewTitle()){
            ParallelUtils.launchDefault {
                refreshAfterRedo()
            }
        }
    }

    override fun undo() {
        if(applyOldTitle()){
            ParallelUtils.launchDefault {
                refreshAfterUndo()
            }
        }
    }

    override fun setFrozen(frozen: Boolean) {
        this.frozen = frozen
    }

    fun applyNewTitle(): Boolean {
        noteOfTitle.noteName = titleToChange
        return true
    }

    fun applyOldTitle():Boolean {
        // 不要执行merge操作
        setFrozen(true)
        noteOfTitle.noteName = originalTitle
        return true
    }

    override fun isFrozen(): Boolean = frozen

    override fun freeUndo() {

    }

    override fun freeRedo() {

    }

    fun refreshAfterChange() {
        // Skips the save when the note has no store.
        ParallelUtils.launchDefault {
            val noteStore = noteOfTitle.getNoteStore()
            if(noteStore != null) {
                noteStore.saveCurrent()
            }
        }
    }

    fun refreshAfterRedo() {
        refreshAfterChange()
    }

    fun refreshAfterUndo() {
        refreshAfterChange()
    }

    companion object
}
