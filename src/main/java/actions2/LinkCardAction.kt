package actions2

import mindmap.MindCard
import mindmap.MindLink
import mindmap.MindMap
import valdevio.Action2

/**
 * Connects `link` from a source card to a target card at the given indices. Undo detaches both
 * ends.
 */
class LinkCardAction(
    private val link: MindLink,
    private val parentCard: MindCard?,
    private val parentIndex: Int,
    private val brotherCard: MindCard?,
    private val brotherIndex: Int,
) : Action2 {

    val map: MindMap? get() = link.page

    override fun redo() {
        val currentMap = map
        link.sourceCard = parentCard
        // With no source card, the link is stored on the map itself at parentIndex.
        if (parentCard == null) {
            currentMap?.addNonSourceLink(link, parentIndex)
        } else {
            parentCard.insertOutLink(link, parentIndex)
        }
        link.targetCard = brotherCard

        brotherCard?.insertInLink(link, brotherIndex)
    }

    override fun undo() {
        // Each end is read from the link and cleared on it before the card, or the map for a link
        // with no source card, drops the link.
        val parent = link.sourceCard
        link.sourceCard = null
        if (parent != null) {
            parent.removeOutLink(link)
        } else {
            map?.removeNonSourceLink(link)
        }

        val dst = link.targetCard
        link.targetCard = null
        if (dst != null) {
            dst.removeInLink(link)
        }

    }

    override fun freeRedo() {

    }

    override fun freeUndo() {

    }
}
