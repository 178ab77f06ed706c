/*
 * Adds a new card to a mind map as one undoable step built on CardAction, together with its
 * excerpted items, their shape tools, a link set up by a RelinkAction and an optional card move.
 * Redo runs CardAction's prepareUndo, then each item and its shape, then the relink, then the
 * move. Undo runs them backwards and ends with CardAction's canUndo. Each chain stops at the first
 * step that returns false, and only a chain that reaches its end launches the background redraw or
 * removal.
 */
package actions2

import app.scheduling.ParallelUtils
import mindmap.MindCard
import mindmap.MindLink
import mindmap.MindMap
import mindmap.excerpted.actions.AddExcerptedItemAction
import mindmap.excerpted.actions.AddShapeToolAction

class DropToMindMapAction(newCard: MindCard,                              // New added card
                          mapToAdd: MindMap,                              // Map that adds card
                          private val itemsActionsPair: List<Pair<AddExcerptedItemAction, AddShapeToolAction?>>,  // Excerpted items
                          relink: RelinkAction?,                          // Undo relink
                          extra: MoveCardAction?                          // Undo move card
) : CardAction(newCard, mapToAdd) {
    private val extraAction = extra
    private val link = MindLink(mapToAdd)               // Link to add to new card
    private val linkAction = RelinkAction(link,
        relink?.targetParent, // Source card
        if (relink != null) relink.targetIndex else maxCount,   // Target index from relink, else maxCount
        newCard)                                        // Add to new card's outgoing

    /**
     * Runs after linkAction is built; both hold the same link object, so the ends copied or reset
     * here are the ones applyRelink works with.
     */
    init {
        // Assign link's ends
        if (relink != null) {
            // Transfer state from previous link relink action
            relink.link.copyEndsTo(link, true)
        } else {
            link.resetExtension()
        }
    }

    /**
     * Releases in the order link, move, then for each pair shape before item; freeRedo uses the
     * reverse order and also calls CardAction's freeRedo.
     */
    override fun freeUndo() {
        // Free undo actions
        linkAction.freeUndo()
        extraAction?.freeUndo()
        itemsActionsPair.forEach { l_ ->
            l_.also { s_ ->
                val a_ = s_.first
                val b_ = s_.second

                b_?.freeUndo()
                a_.freeUndo()
            }
        }
    }

    override fun redo() {
        if (canRedo()) {
            ParallelUtils.launchDefault {
                redo2()
            }
        }
    }

    override fun undo() {
        if (canUndo2()) {
            ParallelUtils.launchDefault {
                revertAdd()
            }
        }
    }

    override fun freeRedo() {
        itemsActionsPair.forEach { l_ ->
            l_.also { s_ ->
                val a_ = s_.first
                val b_ = s_.second

                a_.freeRedo()
                b_?.freeRedo()
            }
        }
        extraAction?.freeRedo()
        linkAction.freeRedo()

        super.freeRedo()
    }

    /**
     * Runs in the background only after canRedo succeeded; only the first pair's shape tool, if it
     * has one, is redrawn.
     */
    override fun redo2() {
        super.redo2()

        // Redraw first item's shape
        itemsActionsPair.getOrNull(0)?.also { l_ ->
            val b_ = l_.second

            b_?.redrawItem()
        }
    }

    /**
     * Runs in the background after canUndo2 succeeded; only the first pair's shape tool, if any,
     * gets undoAdd.
     */
    override fun revertAdd() {
        super.revertAdd()

        itemsActionsPair.getOrNull(0)?.also { l_ ->
            val b_ = l_.second

            b_?.undoAdd()
        }
    }

    // ******************************************
    // ************** Helpers
    // ******************************************
    private fun canRedo(): Boolean {
        // Inside the inline forEach, return false leaves canRedo itself, so the remaining pairs,
        // the relink and the move are skipped and redo launches nothing.
        return if (super.prepareUndo()) {
            itemsActionsPair.forEach { l_ ->
                l_.also { s_ ->
                    val a_ = s_.first
                    val b_ = s_.second

                    // Restore items
                    if (!a_.doInsert()) {
                        return false
                    }

                    // Restore shapes
                    if (b_ != null) {
                        if (!b_.attachShapeTools()) {
                            return false
                        }
                    }
                }
            }

            // Make relinks
            if (!linkAction.applyRelink()) {
                return false
            }

            if (extraAction != null) {
                if (!extraAction.applyNewPosition()) {
                    return false
                }
            }

            true
        } else false
    }

    /**
     * Steps are undone in reverse: the move, then the link, then items and shapes.
     * super.canUndo runs last.
     */
    private fun canUndo2(): Boolean {
        // Undo card move
        if (extraAction != null) {
            if (!extraAction.applyOldPosition()) {
                return false
            }
        }

        // Undo relink
        if (!linkAction.undoRelink()) {
            return false
        }

        // Undo items and shapes
        itemsActionsPair.forEach { l_ ->
            l_.also { s_ ->
                val a_ = s_.first
                val b_ = s_.second

                // Remove items
                if (!a_.canUndo()) {
                    return false
                }

                // Remove shapes
                if (b_ != null) {
                    if (!b_.applyAdd()) {
                        return false
                    }
                }
            }
        }

        return super.canUndo()
    }
}
