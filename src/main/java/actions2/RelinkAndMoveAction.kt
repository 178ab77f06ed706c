/*
 * Performs a relink and a card move as one undoable step. redo applies the relink first, then the
 * new position. undo moves the card back first and then restores the link, reversing that order.
 * Both directions refresh through MoveCardAction only.
 */
package actions2

import app.scheduling.ParallelUtils
import valdevio.Action2

class RelinkAndMoveAction(
    private val relinkAction: RelinkAction,
    private val moveAction: MoveCardAction
) : Action2 {
    override fun freeUndo() {
        relinkAction.freeUndo()
        moveAction.freeUndo()
    }

    override fun redo() {
        if (canApply()) {
            ParallelUtils.launchDefault {
                refreshMove()
            }
        }
    }

    override fun undo() {
        if (canUndo()) {
            ParallelUtils.launchDefault {
                revertMove()
            }
        }
    }

    override fun freeRedo() {
        relinkAction.freeRedo()
        moveAction.freeRedo()
    }

    fun canApply(): Boolean {
        // Uses && short-circuiting, so applyNewPosition runs only after applyRelink returns true.
        return relinkAction.applyRelink() && moveAction.applyNewPosition()
    }

    fun canUndo(): Boolean {
        return moveAction.applyOldPosition() && relinkAction.undoRelink()
    }

    fun refreshMove() {
        moveAction.refreshAfterRedo()
    }

    fun revertMove() {
        moveAction.refreshAfterUndo()
    }
}
