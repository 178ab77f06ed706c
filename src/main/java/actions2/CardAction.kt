/*
 * Base for undoable actions that add a card to a mind map. redo2 selects the card in the host's
 * action bar and, when the add sheet is open, in the reading pane, then posts a map save to the
 * main thread. Undo depends on a DeleteCardAction built by prepareUndo: canUndo asks it, and only
 * then is revertAdd run on the default dispatcher, which clears the selection or the drawer and
 * saves again. Host, action bar and reading pane may each be absent; those steps are then skipped.
 */
package actions2

import app.scheduling.ParallelUtils
import mindmap.CardContentWindow
import mindmap.MindCard
import mindmap.MindMap
import mindmap.MindMapWindow
import mindmap.actions.AddAsRootCardAction
import mindmap.actions.AddCardAsBrotherAction
import mindmap.actions.AddCardAsChildAction
import valdevio.Action2

abstract class CardAction(
    val card: MindCard,
    mapToAdd: MindMap,
    val maxCount: Int = Int.MAX_VALUE,
) : Action2 {

    open var map: MindMap = mapToAdd
    /**
     * Stays null until prepareUndo runs, so before that canUndo is false and undo does nothing.
     */
    private var undoAction: DeleteCardAction? = null

    fun getHost(): MindMapWindow? {
        return map.owner
    }

    open fun prepareUndo(): Boolean {
        if (undoAction == null) {
            undoAction = DeleteCardAction(card)
        }
        return true
    }

    fun createBrotherAction(brotherCard: MindCard): AddCardAsBrotherAction {
        return AddCardAsBrotherAction(brotherCard, card, map)
    }

    fun createChildAction(parentCard: MindCard, index: Int): AddCardAsChildAction {
        return AddCardAsChildAction(parentCard, card, map, index)
    }

    fun createDefaultAction(): AddAsRootCardAction {
        return AddAsRootCardAction(card, map)
    }

    /**
     * False when undoAction is null or its redoDelete does not return true.
     */
    open fun canUndo(): Boolean {
        return undoAction?.redoDelete() == true
    }

    open fun redo2() {
        val host = getHost()
        val tipsController = host?.getActionBarHelper()
        tipsController?.let {
            it.selectCard(card)
            it.setMenuVisible(true)
        }
        val readingState = getReadingState()
        if (readingState != null && readingState.isAddSheetVisible) {
            readingState.setSelectedCard(card)
        }
        ParallelUtils.launchMain {
            host?.getImageLoader()?.let {
                it.saveMindMap()
            }
        }
    }

    private fun getReadingState(): CardContentWindow? {
        return getHost()?.getReadingManager()?.pageControl
    }

    open fun revertAdd() {
        val host = getHost()
        val tipsController = host?.getActionBarHelper()
        tipsController?.let {
            if (it.getSelectedCard() == card) {
                it.clearSelection()
            } else {
                val appearance = map.appearance
                appearance?.isLayoutReady()
                map.owner?.clearDrawer()
            }
        }
        ParallelUtils.launchMain {
            host?.getImageLoader()?.let {
                it.saveMindMap()
            }
        }
    }

    override fun undo() {
        if (canUndo()) {
            ParallelUtils.launchDefault { revertAdd() }
        }
    }

    /**
     * Crossed with freeRedo: each frees the opposite side of the wrapped delete action.
     */
    override fun freeUndo() {
        undoAction?.freeRedo()
    }

    override fun freeRedo() {
        undoAction?.freeUndo()
    }


}
