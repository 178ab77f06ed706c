package mindmap.actions

import app.scheduling.ParallelUtils
import actions2.RelinkAction
import app.rallara.TreeCardInteraction
import mindmap.TouchState
import mindmap.MindCard
import mindmap.MindMap

/** This brother card will be inserted after this card. */
class AddCardAsBrotherAction : AddAsRootCardAction {
    val thisCard: MindCard
    constructor(
        thisCard: MindCard,
        nextCard: MindCard,
        mapToAdd: MindMap,
        maxCount: Int = Int.MAX_VALUE
    ) : super(
        nextCard,
        mapToAdd,
        maxCount
    ) {
        this.thisCard = thisCard
        var parent = null as MindCard?
        var index = maxCount
        val style: TouchState? = thisCard.style
        if (style is TreeCardInteraction) {
            // add as next brother
            parent = style.findNextCard()
            // place the new card right after this card
            val child = style.findChildIndex()
            // For example, child index 2 gives position 3.
            if (child >= 0) {
                index = child + 1;
            }
        }
        // This is accepted because nothing has been applied during construction.
        setOperation(RelinkAction(getMark(), parent, index, card))
    }

    override fun redo() {
        if (prepareUndo()) {
           ParallelUtils.launchMain {
               redo2();
           }
        }
    }

    override fun undo() {
        super.undo()

        // The selection and menu are restored on the main thread after the relink is undone.
        ParallelUtils.launchMain {
            // select this card again and show its menu.
            map.owner?.getActionBarHelper()?.apply {
                setSelectedCard(thisCard)
                setMenuVisible(true)
            }
        }
    }

    override fun freeUndo() {
    }

    override fun prepareUndo(): Boolean {
        // Returning false skips super.prepareUndo, so redo neither adds the link nor relinks.
        if (thisCard.style is TreeCardInteraction) {
            super.prepareUndo()
            return true;
        } else {
            // this card is no longer laid out in a tree.
            return false;
        }
    }
}
