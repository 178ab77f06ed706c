/*
 * Swaps a card's excerpted mark between a new value and the one it had when the action was built.
 * Redo writes the new mark and undo writes the old one; each then schedules a main-thread repaint
 * that clears the drawer of the card's board owner.
 */
package mindmap.actions

import app.scheduling.ParallelUtils
import excerpt.MarkColor
import mindmap.MindCard
import mindmap.MindMapWindow
import valdevio.Action2

/**
 * Update the mark of a excerpted card, with undo & redo support.
 */
class ChangeExcerptedMarkAction(private val cardToChange: MindCard, private val markToChange: MarkColor) :Action2{
    /**
     * Captured once at construction, so undo restores this value even if the mark changed
     * afterwards.
     */
    private val originalMark: MarkColor = cardToChange.excerptedMark;

    override fun redo() {
        if(applyNewMark()){
            ParallelUtils.launchMain {
                refreshOnRedo()
            }
        }
    }

    override fun undo() {
        if(applyOldMark()){
            ParallelUtils.launchMain {
                refreshOnUndo();
            }
        }
    }

    fun getCurrentCard(): MindMapWindow? {
        return cardToChange.board?.owner;
    }

    fun applyNewMark(): Boolean {
        // Equal marks skip the write but still return true, so the repaint runs anyway.
        if (originalMark == markToChange) {
            return true;
        }
        cardToChange.excerptedMark = markToChange
        return true;
    }

    fun applyOldMark(): Boolean {
        if (originalMark == markToChange) {
            return true;
        }
        cardToChange.excerptedMark = originalMark;
        return true;
    }

    fun repaint() {
        // Nothing is repainted when the card has no board or the board has no owner.
        getCurrentCard()?.clearDrawer();
    }

    fun refreshOnRedo() {
        repaint();
    }

    fun refreshOnUndo() {
        repaint();
    }

    override fun freeUndo() {

    }

    override fun freeRedo() {

    }
}
