/*
 * Turns touch events on a card into an engaged flag and changes to the board. A tap selects the
 * card and opens the add sheet through the page controller. A finished tap or a touch-up engages
 * the card, detaches its first item and moves the link that targets the card to the end of the
 * board's non-source links. Drag start, release and cancel disengage, and cancel also clears the
 * tapped flag. Each handler returns true when it changed something.
 */
package mindmap

import app.rallara.RallaRaLayout
import app.storage.TouchPointer

/**
 * Touch interaction state of a MindCard.
 */
abstract class TouchState(card: MindCard?) : TapHandler, PressHandler, CancelHandler {

    var card: MindCard? = card

    open var tapped: Boolean = false
    open var pressed: Boolean = false
    var engaged: Boolean = false

    open fun newState(): TouchState {
        return RallaRaLayout()
    }

    open fun newLinkState(): MindLinkState {
        return MindLinkState()
    }

    /**
     * Returns true only when engaged goes from false to true, so a second call while already
     * engaged reports no change.
     */
    fun tryEngage(): Boolean {
        return if (!engaged) {
            engaged = true
            true
        } else {
            false
        }
    }

    fun disengage(): Boolean {
        if (engaged) {
            engaged = false
            return true
        }
        return false
    }

    fun detachFromPage(): Boolean {
        val board = card?.board ?: return false
        val realCard = card?.resolveCard()

        // Moves the non-source link that targets the resolved card up to the last link index.
        val links = board.nonSourceLinks
        val index = links.indexOfFirst { link ->
            link.targetCard == realCard
        }
        if (index >= 0) {
            val lastIndex = links.size - 1
            // With three links and the match at index 0, dragAndDrop(0, 2) runs; a match already
            // at index 2 stays in place but still returns true.
            if (lastIndex > index) {
                board.nonSourceLinks.dragAndDrop(index, lastIndex)
            }
            return true
        }
        return false
    }

    override fun onTap(tapFinger: TouchPointer): Boolean {
        card?.board?.owner?.getReadingManager()?.pageControl?.let { controller ->
            controller.setSelectedCard(card)
            controller.showAddSheet()
            return true
        }
        return false
    }

    override fun onTapFinished(tapTrack: TouchPointer): Boolean {
        var ret = tryEngage()

        if (card?.detachFirstItem() == true) {
            ret = true
        }

        // The reorder result does not affect the returned value.
        detachFromPage()
        return ret
    }

    override fun onDragStart(pressedTrack: TouchPointer): Boolean {
        return disengage()
    }

    override fun onRelease(): Boolean {
        return disengage()
    }

    override fun onCancel(): Boolean {
        var ret = disengage()

        if (tapped) {
            tapped = false
            ret = true
        }

        return ret
    }

    override fun onTouchUp(touch: TouchPointer?): Boolean {
        var ret = tryEngage()

        if (card?.detachFirstItem() == true) {
            ret = true
        }

        detachFromPage()
        return ret
    }

    companion object {
        fun createState(): RallaRaLayout {
            return RallaRaLayout()
        }
    }
}
