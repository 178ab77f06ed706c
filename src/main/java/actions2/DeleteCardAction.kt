/*
 * Deletes a card from its mind map as an undoable action and can put it back where it was. On
 * redo, redoDelete first removes the card's excerpted items. It then records where the card and
 * each of its incoming and outgoing links sit in the other side's list, and detaches each side
 * only after its record is taken. Undo reads those records to reinsert every link at its old
 * index, walking the card's own inLinks and outLinks. After either direction succeeds, a
 * background task updates the window and saves the map.
 */
package actions2

import app.scheduling.ParallelUtils
import mindmap.MindCard
import mindmap.MindLink
import mindmap.MindMap
import mindmap.MindMapWindow
import mindmap.excerpted.actions.DeleteExcerptedItemAction
import valdevio.Action2

open class DeleteCardAction(cardToDelete: MindCard) : Action2 {
    val card: MindCard = cardToDelete

    // Incoming
    private var incomingLinks: MutableMap<MindLink, Relationship> = collectIncomingLinks()
    private var cardIndex: Int = -1                                             // Position of card in board's roots list
    /**
     * One action per excerpted item of the card; rebuilt by each redoDelete, so undo and the free
     * calls act on the set from the latest deletion.
     */
    private var items: List<DeleteExcerptedItemAction>

    // Outgoing
    private var outgoingLinks: MutableMap<MindLink, Relationship> = createDefaultAction()

    init {
        val t_ = parentMap
        // Index of the first source-less link on the board whose target is this card; stays -1
        // with no such link or no board, and then undo adds no root card back.
        cardIndex = t_?.nonSourceLinks?.indexOfFirst { q_ -> q_.targetCard == card } ?: -1
        items = prepareUndo()
    }

    override fun freeRedo() {
        items.forEach { i_ -> i_.freeRedo() }
    }

    override fun freeUndo() {
        items.forEach { i_ -> i_.freeUndo() }

        // Every link in the card's inLinks and outLinks loses its source, target and page, and
        // both lists are emptied, so a later undo would find no links to restore.
        clearIncoming(card)
        clearOutgoing(card)

        card.isAllowed()
    }

    override fun undo() {
        if (undoDelete()) {
            ParallelUtils.launchDefault {
                updateAfterUndo()
            }
        }
    }

    override fun redo() {
        if (redoDelete()) {
            ParallelUtils.launchDefault {
                updateAfterRedo()
            }
        }
    }

    private fun canUndo() {
        items.forEach { i_ -> i_.undoDelete() }
    }

    /**
     * Example: an incoming link L recorded as Relationship(A, 1) gets A as source again and goes
     * to index 1 of A's outLinks, so [X, Y] becomes [X, L, Y]; a null card puts L back into the
     * board's nonSourceLinks at its index instead. A link with no record gets b1 = -1 and stays
     * detached.
     */
    private fun redo2() {
        val t_ = card.board

        // Restore card
        if (cardIndex >= 0) t_?.addRootCard(card, cardIndex)

        // Restore links
        card.inLinks.forEach { q_ ->
            val i_ = incomingLinks[q_]?.card                       // Obtain source card
            val b1 = incomingLinks[q_]?.linkIndex ?: -1            // Obtain source link position

            if (b1 >= 0) {
                // Restore link
                q_.sourceCard = i_
                if (i_ != null) {
                    // Restore to card
                    i_.insertOutLink(q_, b1)
                } else {
                    t_?.nonSourceLinks?.add(b1, q_)
                }
            }
        }
    }

    /**
     * Mirror of redo2 for outgoing links: each recorded link gets its target back and is
     * reinserted into that card's inLinks at the saved index.
     */
    private fun revertAdd() {
        // Restore links
        card.outLinks.forEach { q_ ->
            val i_ = outgoingLinks[q_]?.card                                   // Obtain target card
            val b1 = outgoingLinks[q_]?.linkIndex ?: -1

            if (b1 >= 0) {
                // Restore link
                q_.targetCard = i_
                i_?.insertInLink(q_, b1)
            }
        }
    }

    /**
     * Items go first, then the root position and incoming links, then outgoing links; undoDelete
     * restores them in the opposite order.
     */
    open fun redoDelete(): Boolean {
        prepareItems()
        getReadingState()
        getMaxCount()

        return true
    }

    private fun prepareItems() {
        items = prepareUndo()
        items.indices.reversed().forEach { b_ -> items[b_].deleteItem() }      // Remove excerpted items from map
    }

    private fun prepareUndo(): List<DeleteExcerptedItemAction> {
        return createItems(card)
    }

    open fun undoDelete(): Boolean {
        // Restore card and incoming links
        redo2()
        // Restore target links
        revertAdd()
        // Restore excerpted items
        canUndo()

        return true
    }

    // ******************************************
    // ************** Links
    // ******************************************
    private fun getReadingState() {
        // cardIndex is read before removeRootCard and incomingLinks before any link loses its
        // source; taken later, the indexes would no longer match the lists undo inserts into.
        val t_ = card.board

        // Save incoming links
        incomingLinks = collectIncomingLinks()

        // Save position in board's root list
        cardIndex = t_?.nonSourceLinks?.indexOfFirst { q_ -> q_.targetCard == card } ?: -1

        // Remove card from board if it's root
        if (cardIndex >= 0) {
            t_?.removeRootCard(card)
        }

        // Remove incoming links
        card.inLinks.forEach { v_ -> v_.also { q_ ->
            val i_ = q_.sourceCard

            // Detach link from its source
            q_.sourceCard = null

            // Remove link from source
            i_?.removeOutLink(q_)
        } }
    }

    /**
     * Records outgoing links, then clears each link's target and drops it from that card's
     * inLinks; the card's own outLinks stay for undo to walk.
     */
    private fun getMaxCount() {
        // Save outgoing links state
        outgoingLinks = createDefaultAction()

        // Remove outgoing links
        card.outLinks.forEach { v_ -> v_.also { q_ ->
            val i_ = q_.targetCard

            // Detach link from its target
            q_.targetCard = null

            // Remove link from target
            i_?.removeInLink(q_)
        } }
    }

    private fun clearIncoming(cardToDelete: MindCard) {
        cardToDelete.inLinks.forEach { q_ ->
            q_.sourceCard = null
            q_.targetCard = null
            q_.page = null
        }
        cardToDelete.inLinks.clear()
    }
    private fun clearOutgoing(cardToDelete: MindCard) {
        cardToDelete.outLinks.forEach { q_ ->
            q_.targetCard = null
            q_.sourceCard = null
            q_.page = null
        }
        cardToDelete.outLinks.clear()
    }

    /**
     * Value is the source card and the link's index in its outLinks, or a null card with the index
     * in the board's nonSourceLinks for a link without source; a link found in neither list gets
     * no entry.
     */
    private fun collectIncomingLinks(): MutableMap<MindLink, Relationship> {
        val map = HashMap<MindLink, Relationship>()

        card.inLinks.forEach { q_ ->
            val i_ = q_.sourceCard

            if (i_ == null) {
                val t_ = card.board
                val d0_ = t_?.nonSourceLinks
                val b0 = if (t_ != null && d0_ != null) d0_.indexOf(q_) else -1

                if (b0 >= 0) {
                    map[q_] = Relationship(null, b0)
                }
            } else {
                val b1 = i_.outLinks.indexOf(q_)

                if (b1 >= 0) {
                    map[q_] = Relationship(i_, b1)
                }
            }
        }

        return map
    }
    /**
     * Only links whose target still lists them are recorded; a link with no target gets no entry.
     */
    private fun createDefaultAction(): MutableMap<MindLink, Relationship> {
        val map: MutableMap<MindLink, Relationship> = HashMap()

        card.outLinks.forEach { q_ ->
            val i_ = q_.targetCard

            if (i_ != null) {
                val b1 = i_.inLinks.indexOf(q_)

                if (b1 >= 0) {
                    map[q_] = Relationship(i_, b1)
                }
            }
        }

        return map
    }

    // ******************************************
    // ************** Helpers
    // ******************************************
    internal fun updateAfterUndo() {
        val c0_ = mapView

        c0_?.also { c_ ->
            c_.getActionBarHelper().also { a_ ->
                a_.selectCard(card)
                a_.setMenuVisible(true)
            }
        }

        // Update first item
        val c_ = items.getOrNull(0)
        c_?.linkAction?.updateAfterUndo()

        ParallelUtils.launchDefault {
            c0_?.also { c_ -> c_.getImageLoader()?.saveMindMap() }
        }
    }

    internal fun updateAfterRedo() {
        val c0_ = mapView

        val c_ = items.getOrNull(0)
        c_?.linkAction?.updateAfterRedo()

        c0_?.also { c_ ->
            c_.getActionBarHelper().also { a_ ->
                if (a_.getSelectedCard() == card) {
                    a_.clearSelection()
                } else {
                    parentMap?.appearance?.isLayoutReady()
                    c_.clearDrawer()
                }
            }
        }

        ParallelUtils.launchDefault {
            c0_?.also { c_ -> c_.getImageLoader()?.saveMindMap() }
        }
    }

    // ******************************************
    // ************** Properties
    // ******************************************
    internal val parentMap: MindMap? get() {
        // Read on every access, so both follow the card's current board; mapView is null when the
        // card has no board or the board has no owner.
        return card.board
    }
    private val mapView: MindMapWindow? get() {
        return parentMap?.owner
    }

    companion object {
        private fun createItems(cardToDelete: MindCard): List<DeleteExcerptedItemAction> {
            val list = ArrayList<DeleteExcerptedItemAction>()
            val d0_ = cardToDelete.excerptedItems

            d0_.indices.forEach { b_ -> list.add(
                DeleteExcerptedItemAction(
                    d0_[b_]
                ))
            }

            return list
        }
    }

    // ******************************************
    // ************** Helpers
    // ******************************************
    data class Relationship(val card: MindCard?, val linkIndex: Int) {

    }
}
