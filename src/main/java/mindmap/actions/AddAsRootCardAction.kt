package mindmap.actions

import app.scheduling.ParallelUtils
import actions2.CardAction
import actions2.RelinkAction
import mindmap.MindCard
import mindmap.MindLink
import mindmap.MindMap

/**
 * Add a card to the map as root.
 */
open class AddAsRootCardAction : CardAction {
    private val mark: MindLink
    private var operation: RelinkAction
    private var applied = false;

    constructor(
        newCard: MindCard,
        mapToAdd: MindMap,
        maxCount: Int = Int.MAX_VALUE
    ) : super(
        newCard,
        mapToAdd,
        maxCount
    ) {
        mark = MindLink(mapToAdd)
        // mark must be assigned first because createOperation reads it. The null parent relinks
        // the card as a root until a subclass swaps the operation.
        operation = createOperation()
        getMark().resetExtension()
    }

    override fun redo() {
        if (prepareUndo()) {
            ParallelUtils.launchMain {
               redo2();
            }
        }
    }

    override var map: MindMap
        get() = super.map
        set(value) {
            // The mark moves with the action to the new map.
            mark.page = value
            super.map = value
        }

    override fun freeUndo() {
    }

    override fun prepareUndo(): Boolean {
        // From here on setOperation ignores replacements, so the relink that is applied stays the
        // one canUndo reverses.
        applied = true;
        // The link joins the map before the relink runs. canUndo reverses both steps in the
        // opposite order.
        map.addNonSourceLink(mark)
        operation.applyRelink()
        super.prepareUndo()
        return true
    }

    override fun canUndo(): Boolean {
        applied = true
        operation.undoRelink()
        map.removeNonSourceLink(mark)
        return super.canUndo()
    }

    fun createOperation(): RelinkAction {
        return RelinkAction(mark, null, maxCount, card)
    }

    /**
     * @return the mark.
     */
    fun getMark(): MindLink {
        return mark;
    }

    /**
     * Replaces the operation of this action, unless it has already been applied.
     * @param value the operation to set.
     */
    fun setOperation(value: RelinkAction) {
        if(applied){
            // we should not override the previous operation which is already applied.
            return;
        }
        operation = value;
    }
}
