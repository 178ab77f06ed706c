package app.rallara

import mindmap.Draggable
import mindmap.MindCard
import mindmap.Selectable
import mindmap.TouchState

abstract class TreeCardInteraction(card: MindCard?) : TouchState(card), Selectable, Draggable {
    var pickedCard: MindCard? = null
        private set
    var pickOffset: Float = Float.NaN
        private set

    fun findVisibleChildIndex(): Int {
        val card = card ?: return -1
        val showHideLayout = card.board
        // Returns the first in-link that is a NodeBase and has a tree-card source or is listed
        // among the board's links without a source, or -1.
        card.inLinks.forEachIndexed { index, inLink ->
            if (inLink.appearance is NodeBase) {
                // the link counts if its source is a tree card or the map holds it among the links without a source
                if (inLink.sourceCard?.appearance is RallaRaCard || showHideLayout?.nonSourceLinks?.contains(inLink) == true)
                    return index
            }
        }
        return -1
    }

    fun hasNextCard(): Boolean {
        return findNextCard() != null
    }

    /**
     * find index of the current card in parent's child list
     * */
    fun findChildIndex(): Int {
        val card = card ?: return -1
        val cardLayout = card.board
        // getOrNull turns the -1 "none" result into null. For a link without a source, the index
        // comes from the board's list.
        return card.inLinks.getOrNull(findVisibleChildIndex())?.let { inLink ->
            inLink.sourceCard?.outLinks?.indexOf(inLink) ?: cardLayout?.nonSourceLinks?.indexOf(inLink) ?: -1
        } ?: -1
    }

    fun findNextCard(): MindCard? {
        val card = card ?: return null
        val index = findVisibleChildIndex()
        // The card returned is the source of the visible in-link, that is, the parent.
        return if (index < 0) null else card.inLinks.getOrNull(index)?.sourceCard
    }

    /**
     * find the slot in this card's child links at which cardToInsert goes,
     * taken from pickOffset or, without one, after the last child
     * @return index in the child link list of this card, or -1 without a card
     * */
    fun indexToInsert(cardToInsert: MindCard): Int {
        val card = card ?: return -1
        val pickedIndex = card.outLinks.indexOfFirst { it.targetCard == cardToInsert }
        // A pickOffset of 1.6 gives slot 2. If the card is already at index 0, the result is 1.
        val slotCount = pickOffset.let { if (it.isNaN()) card.outLinks.count() else (it + 1).toInt() } // split into slots
        // a card already placed before the slot leaves its position first, so the slot moves up by one
        return if (pickedIndex < 0 || pickedIndex >= slotCount) slotCount else slotCount - 1
    }

    override var tapped: Boolean
        get() = super.tapped
        set(value) {
            // Tap state spreads through the whole subtree, because each child's own setter runs.
            // It throws when there is no card.
            card!!.outLinks.forEach { link ->
                if (link.appearance is NodeBase) (link.targetCard?.style as? TreeCardInteraction)?.run {
                    tapped = value
                    link.state?.active = value
                }
            }
            super.tapped = value
        }

    override var pressed: Boolean
        get() = super.pressed
        set(value) {
            // Releasing the press drops any pending pick.
            if (!value) {
                pickOffset = Float.NaN
                pickedCard = null
            }
            super.pressed = value
        }

    /**
     * find the child insertion position (slot) for the current x and y location
     * */
    abstract fun findDropOffset(x: Float, y: Float): Float

    override fun hitTest(pickedUpCard: MindCard, x: Float, y: Float): Boolean {
        val offset = findDropOffset(x, y)
        // A NaN offset means there is no slot; the state is left untouched and false is returned.
        if (!offset.isNaN()) {
            pressed = true
            pickedCard = pickedUpCard
            pickOffset = offset
        }
        return !offset.isNaN()
    }

    override fun onDragMove(x: Float, y: Float) {
        tapped = true
    }

    override fun onDragEnd() {
        tapped = false
    }

    override fun onReset() {
        pressed = false
    }
}
