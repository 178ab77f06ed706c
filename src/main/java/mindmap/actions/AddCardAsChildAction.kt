package mindmap.actions

import actions2.RelinkAction
import app.rallara.TreeCardInteraction
import mindmap.MindCard
import mindmap.MindMap

/**
 * Tack the child card as child of the anchor card.
 */
class AddCardAsChildAction : AddAsRootCardAction {
    private val parentCard: MindCard

    /**
     * Tack the child card as child of the parent card.
     * @param parentCard the parent card to create link, which cannot be `null`.
     * @param childCard the child card which cannot be `null`.
     * @param mapToAdd the map to add.
     * @param maxCount the position passed to the relink operation, by default **Int.MAX_VALUE**.
     */
    constructor(
        parentCard: MindCard, childCard: MindCard, mapToAdd: MindMap, maxCount: Int = Int.MAX_VALUE
    ) : super(childCard, mapToAdd, maxCount) {
        this.parentCard = parentCard
        // The parent owns the mark as an outgoing link.
        parentCard.insertOutLink(getMark())
        // This replaces the root operation before any apply, so setOperation accepts it.
        setOperation(RelinkAction(getMark(), parentCard, maxCount, card))
    }

    override fun undo() {
        super.undo()

        // select the parent card.
        map.owner?.getActionBarHelper()?.apply {
            setSelectedCard(parentCard)
            setMenuVisible(true)
        }
    }

    override fun prepareUndo(): Boolean {
        // check if the parent is still valid.
        return if (parentCard.style is TreeCardInteraction) {
            super.prepareUndo()
            true
        } else {
            false
        }
    }
}
