/*
 * Moves each end of a link to a chosen card and list position, and can restore both ends. At
 * construction it records the source card with the link's index in that card's outLinks, and the
 * target card with its index in inLinks. redo detaches and reinserts each end at the target
 * values; undo does the same with the recorded originals. An end whose target card and index equal
 * the originals is left alone in both directions. A link without a source card goes into the
 * page's non-source list, while a link without a target card is only detached.
 */
package actions2

import app.scheduling.ParallelUtils
import mindmap.MindCard
import mindmap.MindLink
import mindmap.MindMapWindow
import valdevio.Action2

class RelinkAction(
    val link: MindLink,
    targetParent: MindCard?,
    targetIndex: Int = Int.MAX_VALUE,
    private var targetSecondParent: MindCard?,
    private var targetSecondIndex: Int = Int.MAX_VALUE
) : Action2 {
    /**
     * These four values are read when the action is built, so it must be created before the link
     * is changed. An index is -1 when the card is null or the link is not in its list.
     */
    private val originalParent: MindCard? = link.sourceCard
    private val originalIndex: Int = originalParent?.outLinks?.indexOf(link) ?: -1
    private val originalSecondParent: MindCard? = link.targetCard
    private val originalSecondIndex: Int = originalSecondParent?.inLinks?.indexOf(link) ?: -1
    /**
     * Changed only through setTarget, and only until applyRelink or undoRelink runs.
     */
    var targetParent: MindCard? = targetParent
        private set
    var targetIndex: Int = targetIndex
        private set
    // Once the action has been applied, the target can no longer be changed
    private var executed: Boolean = false

    override fun freeUndo() {
    }

    override fun freeRedo() {
    }

    override fun redo() {
        if (applyRelink()) {
            ParallelUtils.launchDefault {
                refreshAfterRelink()
            }
        }
    }

    override fun undo() {
        if (undoRelink()) {
            ParallelUtils.launchDefault {
                refreshAfterUnrelink()
            }
        }
    }

    fun getDocument(): MindMapWindow? {
        return link.page?.owner
    }

    /**
     * The link is removed from its current holder before it is inserted, so it is never listed in
     * two places.
     */
    fun relinkPrimary() {
        if (targetParent == originalParent && targetIndex == originalIndex) {
            return
        }
        val previousSource = link.sourceCard
        val page = link.page
        link.sourceCard = null
        if (previousSource != null) {
            previousSource.removeOutLink(link)
        } else {
            page?.removeNonSourceLink(link)
        }
        val parent = targetParent
        // A negative index is turned into Int.MAX_VALUE, the same value as the constructor
        // default. For example, -1 becomes Int.MAX_VALUE.
        val insertIndex = if (targetIndex < 0) Int.MAX_VALUE else targetIndex
        link.sourceCard = parent
        if (parent != null) {
            parent.insertOutLink(link, insertIndex)
        } else {
            page?.addNonSourceLink(link, insertIndex)
        }
    }

    /**
     * Unlike the source end, there is no page-level fallback here. A null targetSecondParent
     * leaves the target end unattached.
     */
    fun relinkSecondary() {
        if (targetSecondParent == originalSecondParent && targetSecondIndex == originalSecondIndex) {
            return
        }
        val previousParent = link.targetCard
        val page = link.page
        link.targetCard = null
        if (previousParent != null) {
            previousParent.removeInLink(link)
        }
        val parent = targetSecondParent
        val insertIndex = if (targetSecondIndex < 0) Int.MAX_VALUE else targetSecondIndex
        link.targetCard = parent
        if (parent != null) {
            parent.insertInLink(link, insertIndex)
        }
    }

    fun applyRelink(): Boolean {
        executed = true
        relinkPrimary()
        relinkSecondary()
        return true
    }

    /**
     * Returns false once either direction has run. A null parent forces the index to
     * Int.MAX_VALUE, because the non-source list has no card order to keep.
     */
    fun setTarget(parent: MindCard?, index: Int): Boolean {
        if (executed) {
            return false
        }
        targetParent = parent
        targetIndex = if (parent == null) Int.MAX_VALUE else index
        return true
    }

    /**
     * Uses the same skip test as relinkPrimary, so an end left untouched by redo is also untouched
     * by undo.
     */
    fun restorePrimary() {
        if (targetParent == originalParent && targetIndex == originalIndex) {
            return
        }
        val previousParent = link.sourceCard
        val page = link.page
        link.sourceCard = null
        if (previousParent != null) {
            previousParent.removeOutLink(link)
        } else {
            page?.removeNonSourceLink(link)
        }
        val parent = originalParent
        val insertIndex = if (originalIndex < 0) Int.MAX_VALUE else originalIndex
        link.sourceCard = parent
        if (parent != null) {
            parent.insertOutLink(link, insertIndex)
        } else {
            page?.addNonSourceLink(link, insertIndex)
        }
    }

    fun restoreSecondary() {
        if (targetSecondParent == originalSecondParent && targetSecondIndex == originalSecondIndex) {
            return
        }
        val previousParent = link.targetCard
        val page = link.page
        link.targetCard = null
        if (previousParent != null) {
            previousParent.removeInLink(link)
        }
        val parent = originalSecondParent
        val insertIndex = if (originalSecondIndex < 0) Int.MAX_VALUE else originalSecondIndex
        link.targetCard = parent
        if (parent != null) {
            parent.insertInLink(link, insertIndex)
        }
    }

    fun undoRelink(): Boolean {
        executed = true
        restorePrimary()
        restoreSecondary()
        return true
    }

    fun refreshAfterRelink() {
        updateAfterRelink()
    }

    /**
     * Shared by both refresh paths. The save is queued with launchDefault, whereas MoveCardAction
     * uses launchMain.
     */
    fun updateAfterRelink() {
        val page = link.page
        page?.appearance?.run {
            isLayoutReady()
        }
        page?.owner?.clearDrawer()
        ParallelUtils.launchDefault {
            val document = getDocument() ?: return@launchDefault
            val model = document.getImageLoader() ?: return@launchDefault
            model.saveMindMap()
        }
    }

    fun refreshAfterUnrelink() {
        updateAfterRelink()
    }
}
