/*
 * Turns two kinds of input into card moves on a mind map page: Android drag-and-drop events
 * arriving through onDrag, and touch tracker snapshots arriving through onPointerEvent. A system
 * drag of a supported type creates a new card, moves it under the drag point while applyCardDrag
 * looks for a Selectable card to insert into, and on drop records a DropToMindMapAction with the
 * reset helper. Each touch snapshot runs three handlers in turn: handleTouchDown pans and scales
 * the map with moving fingers, handleFastEditEvent2 turns a long press into picking up and
 * dragging a hit card, and handleTouchUp recognises taps that select cards or, on a second tap,
 * call handleTwoFingerGesture. Both paths share pickedCard, readyInsertCard, pickedUpInfo,
 * insertInfo and lastX/lastY; startDragCard and pickUpCard set them and resetDragState clears
 * them, so it must run only after the resulting action has been built.
 */
package mindmap

import app.scheduling.ParallelUtils
import android.content.ClipDescription
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.view.DragEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import actions2.DropToMindMapAction
import actions2.MoveCardAction
import actions2.RelinkAction
import actions2.RelinkAndMoveAction
import com.obtenor.paint.core.PanelManager
import excerpt.ExcerptedItem
import excerpt.MarkColor
import excerpt.StringItem
import excerpt.TouchNotesLinkSource
import mindmap.excerpted.actions.AddExcerptedItemAction
import mindmap.excerpted.actions.AddShapeToolAction
import mindmap.menu.CardSelectedMenu
import net.britefen.reader.reading.ReadingManager
import app.note.LinkSession
import app.scheduling.RepeatableTask
import touch.margin.MarginAutoScroller
import touch.PointerListener
import app.storage.ToolType
import app.storage.TouchPhase
import app.storage.TouchPointer
import app.storage.TouchTracker
import app.rallara.RallaRaLayout2
import app.rallara.TreeCardInteraction
import app.diagnostics.DimensionUtils
import app.diagnostics.GeometryUtils
import app.diagnostics.UniqueArrayList

/**
 * page and penActionType stay mutable so an instance can exist before it has a page; while page is
 * null every derived getter below returns null and most handlers do nothing. penActionType decides
 * whether stylus pointers pan the map (BROWSABLE), whether a stylus drag skips the long-press wait
 * (FAST_EDIT), and what a stylus double tap does in handleTwoFingerGesture.
 */
open class CardDragInteraction(
    var page: MindMap? = null,
    var penActionType: PenAction2 = PenAction2.FAST_EDIT
) : PointerListener,
    View.OnDragListener {
    companion object {
        /**
         * Returns an instance with no page and the FAST_EDIT pen action.
         */
        fun createInteraction(): CardDragInteraction {
            return CardDragInteraction()
        }

        /**
         * isSupportedMimeType accepts a system drag when its description matches any entry; the
         * image entry is a wildcard that ClipDescription.hasMimeType matches against any image
         * subtype.
         */
        @JvmField
        val MIME_TYPES: Array<String> = arrayOf(
            ClipDescription.MIMETYPE_TEXT_PLAIN,
            "image/*",
            "application/touchnotes.linkinfo"
        )
    }

    /**
     * Looked up again on every access through the reading manager, so it is null whenever the
     * page, its owner or the pane state is missing.
     */
    val cardSelectedMenu: CardSelectedMenu?
        get() {
            return readingManager?.paneState?.getActionBarHelper()
        }

    /**
     * Lets each state report its own successor, so callers only write state = state.next() or
     * state = state.cancel().
     */
    interface TouchStateMachine {
        fun cancel(): TouchState

        fun next(): TouchState
    }

    /**
     * Tap machine used by handleTouchUp through pressState: next moves WAITING_DOWN to WAITING_UP
     * and then stays, while cancel always lands on WAITING_DOWN.
     */
    enum class TouchState : TouchStateMachine {
        WAITING_DOWN {
            override fun next(): TouchState {
                return TouchState.WAITING_UP
            }

            override fun cancel(): TouchState {
                return this
            }
        },
        WAITING_UP {
            override fun next(): TouchState {
                return this
            }

            override fun cancel(): TouchState {
                return TouchState.WAITING_DOWN
            }
        }
    }

    interface LongPressStateMachine {
        fun cancel(): LongPressState

        fun next(): LongPressState
    }

    /**
     * Long-press machine used by handleFastEditEvent2 through touchState; next runs WAITING_DOWN,
     * WAITING_LONG_PRESS, WAITING_UP and then stays, and cancel always returns to WAITING_DOWN.
     * handleTouchDown and isLongPressReached compare these constants by declaration order, so
     * reordering them changes behaviour.
     */
    enum class LongPressState : LongPressStateMachine {
        WAITING_DOWN {
            override fun next(): LongPressState {
                return LongPressState.WAITING_LONG_PRESS
            }

            override fun cancel(): LongPressState {
                return this
            }
        },
        WAITING_LONG_PRESS {
            override fun next(): LongPressState {
                return LongPressState.WAITING_UP
            }

            override fun cancel(): LongPressState {
                return LongPressState.WAITING_DOWN
            }
        },
        WAITING_UP {
            override fun next(): LongPressState {
                return this
            }

            override fun cancel(): LongPressState {
                return LongPressState.WAITING_DOWN
            }
        }
    }

    /**
     * PANNING is entered by startPanning and left only through finishPanning, which may bring the
     * card menu back.
     */
    enum class PanState {
        WAITING, PANNING
    }

    /**
     * isShowCardSelectedMenuAfterPan is read only by finishPanning, and only takes effect if the
     * card menu was visible when the pan began.
     */
    data class Options(
        var isShowCardSelectedMenuAfterPan: Boolean = false,
    )

    /**
     * Progress of one system drag: WAITING until a supported ACTION_DRAG_STARTED arrives, STARTED
     * until the drag enters the view, DRAGGING while location events arrive; an exit drops back to
     * STARTED.
     */
    enum class DragState {
        WAITING, STARTED, DRAGGING
    }

    enum class PenAction2 {
        FAST_EDIT, BROWSABLE
    }

    /**
     * Delayed task scheduled by handleFastEditEvent2 that picks up a card once the long-press
     * timeout passes; stopped through clearLongPressJob.
     */
    var longPressJob: RepeatableTask? = null
    /**
     * While true, moveDraggedCard shifts the page's picked-up transform by the pointer delta since
     * lastX/lastY; handleLongPressMove sets it only when exactly one pointer moves.
     */
    var isDragging = false
    /**
     * Card being dragged; hasReadyCard tests only this field, and resetDragState sets it back to
     * null.
     */
    var pickedCard: MindCard? = null
    /**
     * Card whose Selectable style last accepted the dragged card in applyCardDrag; pickUpCard
     * relinks into it instead of just recording a new position.
     */
    var readyInsertCard: MindCard? = null
    var cardOverlay: MarginAutoScroller? = null
    /**
     * Position record built by pickUpCard; its offset stays NaN until updatePickupPosition fills
     * it.
     */
    var pickedUpInfo: MoveCardAction? = null
    /**
     * Relink record built by pickUpCard; null for cards whose style is not a TreeCardInteraction.
     */
    var insertInfo: RelinkAction? = null
    /**
     * Number of taps counted in the current sequence by handleMultiTouch; cancelTouchSequence sets
     * it to zero.
     */
    var tapCount = 0
    /**
     * Items to add to a dropped card, each paired with an optional shape action; filled by
     * handleDropStart or finishDrop and read by pickUpCardAction.
     */
    var dragCardPairs: List<Pair<AddExcerptedItemAction, AddShapeToolAction?>>? = null
    /**
     * Exclusive upper bounds for isInsideBounds, written only through setDownPosition; every
     * comparison with NaN is false, so no pointer passes that check until real values are stored.
     */
    var downX = Float.NaN
    var downY = Float.NaN
    var panState = PanState.WAITING
    /**
     * Card menu visibility saved by startPanning so finishPanning can restore it.
     */
    var wasCardMenuShown = false
    /**
     * State of the long-press machine advanced by handleFastEditEvent2 and reset by cancelDrag.
     */
    var touchState = LongPressState.WAITING_DOWN
    /**
     * Copy of the pointer that began the current long press; cancelDrag resets it, and
     * isLongPressReached requires it to be active.
     */
    var pressPointer = TouchPointer()
    /**
     * Wall-clock time of the press, used for the 30 ms window in which the press copy still
     * follows the pointer.
     */
    var pressTime = System.currentTimeMillis()
    /**
     * Screen position last applied to the dragged card; startDragCard seeds it with the start
     * point so the first move has a zero delta, and resetDragState sets it back to NaN.
     */
    var lastX = Float.NaN
    var lastY = Float.NaN
    /**
     * State of the tap machine in handleTouchUp; resetPress returns it to WAITING_DOWN.
     */
    var pressState = TouchState.WAITING_DOWN
    /**
     * Copy of the pointer that began a possible tap, matched by id, tool, distance and duration in
     * handleTouchUp.
     */
    val downPointer = TouchPointer()
    /**
     * Copy of the last counted tap; handleMultiTouch compares its tool, event time and previous
     * position with the next tap.
     */
    val previousTap = TouchPointer()
    var dragState = DragState.WAITING
    var options = Options()

    val longPressTimeout: Long
        get() {
            return ViewConfiguration.getLongPressTimeout().toLong()
        }
    /**
     * On API 31 and later the multi-press timeout is used instead of the double-tap timeout for
     * the window between two taps.
     */
    val doubleTapTimeout: Long
        get() {
            return if (Build.VERSION.SDK_INT >= 31) {
                ViewConfiguration.getMultiPressTimeout().toLong()
            } else {
                ViewConfiguration.getDoubleTapTimeout().toLong()
            }
        }
    /**
     * Scaled to the display through the context; without a context the distance falls back to 100
     * pixels.
     */
    val doubleTapSlop: Int
        get() {
            return context?.let { ViewConfiguration.get(it).scaledDoubleTapSlop } ?: 100
        }
    /**
     * Scaled slop when a context exists, otherwise the unscaled static value; it bounds how far a
     * press may move in handleFastEditEvent2 before the long press is abandoned.
     */
    val touchSlopPx: Int
        get() {
            val px = ViewConfiguration.getTouchSlop()
            return context?.let { ViewConfiguration.get(it).scaledTouchSlop } ?: px

        }
    /**
     * Computed the same way as touchSlopPx, but used for tap recognition in handleTouchUp and for
     * the pan threshold in handleTouchDown.
     */
    val tapSlopPx: Int
        get() {
            val px = ViewConfiguration.getTouchSlop()
            return context?.let { ViewConfiguration.get(it).scaledTouchSlop } ?: px
        }
    /**
     * Longest press that handleTouchUp still treats as a tap.
     */
    private val tapTimeout: Long
        get() {
            return ViewConfiguration.getTapTimeout().toLong()
        }
    val editorController
        get() = readingManager?.editorState?.pageController

    val mindMapController
        get() = readingManager?.pageControl

    val resetHelper
        get() = readingManager?.resetHelper

    val selectionMenu
        get() = readingManager?.paneState?.getGestureHandler()

    /**
     * Created lazily and cached in cardOverlay once the page owner can supply a coroutine scope;
     * until then it returns null and creation is tried again on the next access.
     */
    val panMarginScroller: MarginAutoScroller?
        get() {
            val scroller = cardOverlay
            if (scroller != null) {
                return scroller
            }
            val scope = page?.owner?.getCoroutineScope()
            if (scope != null) {
                cardOverlay = MarginAutoScroller(scope)
            }
            return cardOverlay
        }

    val context: Context?
        get() {
            return readingManager?.context
        }
    val readingManager: ReadingManager?
        get() {
            return page?.owner?.getReadingManager()
        }

    /**
     * Dispatches on dragState, so a single drag walks WAITING, STARTED and DRAGGING across events.
     * The owner's clearDrawer runs after every event whatever the result; returning false for
     * ACTION_DRAG_STARTED tells Android this view will not receive the rest of that drag.
     */
    override fun onDrag(view: android.view.View, latestDragEvent: DragEvent): Boolean {
        val result = when (dragState) {
            DragState.WAITING -> onDragEnteredState(view, latestDragEvent)
            DragState.STARTED -> onDragStartedState(view, latestDragEvent)
            DragState.DRAGGING -> onDragMoveState(view, latestDragEvent)
        }
        page?.owner?.clearDrawer()
        return result
    }

    private fun isSupportedMimeType(clipDescription: ClipDescription): Boolean {
        return MIME_TYPES.any { mimeType ->
            clipDescription.hasMimeType(mimeType)
        }
    }

    /**
     * Turns the dropped clip into excerpt items. The first clip item with non-empty text becomes a
     * StringItem and ends the scan, so items after it are ignored, while image items seen earlier
     * are kept. For example, an image URI followed by text yields two items, whereas two texts
     * yield only the first. A URI that the owner cannot load is stored as its string form instead.
     */
    private fun extractClipItems(evt: DragEvent): List<ExcerptedItem> {
        val result = ArrayList<ExcerptedItem>()
        // Comparing with false makes a missing clip description accept both text and images.
        val acceptText = evt.clipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) != false
        val acceptImage = evt.clipDescription?.hasMimeType("image/*") != false
        evt.clipDescription?.hasMimeType("application/touchnotes.linkinfo")
        val clipData = evt.clipData
        for (i in 0 until clipData.itemCount) {
            val clipItem = clipData.getItemAt(i)
            if (acceptText) {
                val charText = clipItem.text
                if (charText?.isNotEmpty() == true) {
                    val text = charText.toString()
                    val item = StringItem(string = text)
                    result.add(item)
                    // The link source built from the clip item's intent, if any, is attached to
                    // the item before returning.
                    item.holder = clipItem.intent?.let { TouchNotesLinkSource.fromIntent(it) }
                    return result
                }
            }
            if (acceptImage) {
                val uri: Uri? = clipItem.uri
                if (uri != null) {
                    var item: ExcerptedItem? = page?.owner?.loadImageFromUri(uri)
                    var added = if (item != null) result.add(item) else false
                    if (!added) {
                        // Fall back to the plain URI text when no item can be built from it
                        item = StringItem(string = uri.toString())
                        added = result.add(item)
                    }
                    if (added) {
                        item?.holder = clipItem.intent?.let { TouchNotesLinkSource.fromIntent(it) }
                    }
                }
            }
        }
        return result
    }

    /**
     * Creates the card a system drag will carry. placeNewCard must succeed first, since it
     * attaches the card to the page; the card then takes the most recent mark colour (or the
     * default), and for drags started inside the app (non-null localState) receives the excerpt
     * built by createCardFromDrop. Both menus are hidden and the auto-scroller is started even
     * when the card could not be placed.
     */
    fun handleDropStart(event: DragEvent) {
        val targetPage = page
        val newCard = MindCard(targetPage)
        newCard.resetDefaults()
        if (placeNewCard(newCard)) {
            val readingManager = readingManager
            val recent = readingManager?.getRecentMarkTracker()?.getRecentColors()
            val firstColor = recent?.firstOrNull() ?: MarkColor.default
            newCard.excerptedMark = firstColor
            val localData = event.localState
            if (localData != null) {
                val actionWithStyle = createCardFromDrop(localData, newCard)
                actionWithStyle?.let {
                    val addExcerptedItem = it.first.getItem()
                    newCard.insertExcerptedItem(addExcerptedItem)
                    dragCardPairs = listOf(it)
                }
            }

            // The card stays selected and locked while it travels; finishDrop clears both flags.
            newCard.appearance?.selected = true
            newCard.appearance?.locked = true
            // Inverting the map transform converts the screen drop point into map coordinates, so
            // the card centre lands under the pointer and replaces the position placeNewCard
            // chose.
            val topLeft = Matrix()
            targetPage?.appearance?.invertMap(topLeft)
            val mapped = FloatArray(2)
            mapped[0] = event.x
            mapped[1] = event.y
            topLeft.mapPoints(mapped)
            newCard.appearance?.centerX = mapped[0]
            newCard.appearance?.centerY = mapped[1]
            startDragCard(newCard, event.x, event.y)
        }
        val cardMenu = cardSelectedMenu
        if (cardMenu != null) {
            cardMenu.setMenuVisible(false)
        }
        selectionMenu?.isMenuVisible = false
        showCardSelectionHint(event.x, event.y)
    }

    /**
     * Returns null when there is no editor controller, when localData is neither a LinkSession nor
     * a PanelManager, or when no excerpt comes from the document selection. Otherwise the excerpt
     * becomes the editor's selected excerpt and is paired with the shape action from
     * buildDocSelectionItem, which may itself be null.
     */
    fun createCardFromDrop(
        localData: Any,
        card: MindCard
    ): Pair<AddExcerptedItemAction, AddShapeToolAction?>? {
        val excerptEditor = editorController
        if (excerptEditor == null) {
            return null
        }
        val selectedDocItem = when (localData) {
            is LinkSession -> {
                excerptEditor.buildExcerptFromDocSelection(localData.panelManager)
            }
            is PanelManager -> {
                excerptEditor.buildExcerptFromDocSelection(localData)
            }
            else -> null
        }

        val selectedItemAdd = selectedDocItem?.let { AddExcerptedItemAction(it, card) }
        val result = if (selectedDocItem != null) {
            excerptEditor.setSelectedExcerpt(selectedDocItem)
            excerptEditor.buildDocSelectionItem(card, selectedDocItem)
        } else {
            null
        }
        return if (selectedItemAdd != null) {
            Pair(selectedItemAdd, result)
        } else {
            null
        }
    }

    /**
     * Starts the auto-scroller without a new position; used when the drag leaves the view or more
     * than one finger moves.
     */
    fun beginDragFeedback() {
        panMarginScroller?.start()
    }

    /**
     * Only ACTION_DRAG_ENTERED is expected here; any other event removes the new card through
     * abortDrag and returns to WAITING. On entry the card stays locked only for drags from outside
     * the app, where localState is null.
     */
    private fun onDragStartedState(
        view: android.view.View,
        latestDragEvent: DragEvent?
    ): Boolean {
        val action = latestDragEvent?.action
        when {
            action == null || action != DragEvent.ACTION_DRAG_ENTERED -> {
                abortDrag()
                invalidateDragView()
                dragState = DragState.WAITING
            }

            else -> {
                val localState: Any? = latestDragEvent!!.localState
                pickedCard?.appearance?.locked = localState == null
                dragState = DragState.DRAGGING
            }
        }
        return true
    }

    /**
     * Restores the card menu only when a pan was actually running and both the option and the
     * saved visibility allow it; the state is reset to WAITING either way.
     */
    fun finishPanning() {
        if (panState == PanState.PANNING) {
            val selectionMenu = cardSelectedMenu
            if (selectionMenu != null) {
                val cardMenuEditVisible = options.isShowCardSelectedMenuAfterPan && this.wasCardMenuShown
                selectionMenu.setMenuVisible(cardMenuEditVisible)
            }
        }
        panState = PanState.WAITING
    }

    /**
     * Only a supported ACTION_DRAG_STARTED begins a drag; every other event, or an unsupported
     * type, returns false.
     */
    private fun onDragEnteredState(
        view: android.view.View,
        event: DragEvent?
    ): Boolean {
        val action = event?.action
        if (action != null && action == DragEvent.ACTION_DRAG_STARTED) {
            val desc = event!!.clipDescription
            if (isSupportedMimeType(desc)) {
                handleDropStart(event)
                dragState = DragState.STARTED
                return true
            }
        }
        return false
    }

    /**
     * Routes events while the card follows the drag: a location event moves the card, a drop
     * commits it, an exit locks the card and hands back to STARTED so a re-entry can resume, and
     * anything else, such as the drag ending without a drop, removes the card through abortDrag.
     */
    private fun onDragMoveState(
        view: android.view.View,
        event: DragEvent?
    ): Boolean {
        val action = event?.action
        when {
            action == null -> {
                abortDrag()
                invalidateDragView()
                dragState = DragState.WAITING
            }

            action != DragEvent.ACTION_DRAG_EXITED -> {
                if (action != DragEvent.ACTION_DRAG_LOCATION) {

                    if (action != DragEvent.ACTION_DROP) {
                        abortDrag()
                        invalidateDragView()
                        dragState = DragState.WAITING
                    } else {
                        finishDrop(event!!)
                        dragState = DragState.WAITING
                    }
                } else {
                    handleDragMove(event!!)
                }
            }

            else -> {
                pickedCard?.appearance?.locked = true
                beginDragFeedback()
                dragState = DragState.STARTED
            }
        }
        return true
    }

    /**
     * Ends the current tap sequence so the next tap counts as the first.
     */
    fun cancelTouchSequence() {
        tapCount = 0
        previousTap.reset()
    }

    /**
     * Moves the card and then feeds the same screen point to the auto-scroller.
     */
    fun handleDragMove(event: DragEvent) {
        moveDraggedCard(event.x, event.y)
        moveSelection(event.x, event.y)
    }

    /**
     * The scroller limits are refreshed only while it is running; without a scroller nothing
     * happens.
     */
    fun moveSelection(x: Float, y: Float) {
        val scroller = panMarginScroller ?: return
        scroller.setPosition(x, y)

        if (scroller.isRunning()) {
            scroller.updateLimits()
        }
    }

    /**
     * Moves the card by the screen delta since the last call, e.g. last (100, 200) and now (130,
     * 190) shifts the picked-up transform by (30, -10), then maps the point into map coordinates
     * for applyCardDrag to search for an insert target. lastX/lastY are updated last, so each
     * delta is measured from the previous call.
     */
    fun moveDraggedCard(x: Float, y: Float) {
        if (isDragging) {
            val dx = x - lastX
            val dy = y - lastY
            page?.appearance?.transformPickedUp(dx, dy)
        }

        // 计算当前拖放位置对应的文档坐标
        val matrix = Matrix()
        page?.appearance?.invertMap(matrix)
        val docPos = floatArrayOf(x, y)
        matrix.mapPoints(docPos)
        applyCardDrag(docPos[0], docPos[1])
        setLastPosition(x, y)
    }

    fun setLastPosition(x: Float, y: Float) {
        lastX = x
        lastY = y

    }

    /**
     * Stores the bounds that isInsideBounds checks pointer down positions against.
     */
    fun setDownPosition(x: Float, y: Float) {
        downX = x
        downY = y

    }

    /**
     * Commits a system drop. Drags from outside the app replace dragCardPairs with the clip items.
     * pickUpPendingCard must run before pickUpCardAction so that the insert and position records
     * exist when the action is built, and resetDragState runs afterwards because it clears those
     * records.
     */
    fun finishDrop(event: DragEvent) {
        val card = pickedCard
        if (card != null) {
            val appearance = card.appearance
            appearance?.selected = false
            appearance?.locked = false
            if (event.localState == null) { // 如果是外部拖入
                val items = extractClipItems(event)
                val pairs: List<Pair<AddExcerptedItemAction, AddShapeToolAction?>> =
                    items.map {
                        Pair(
                            AddExcerptedItemAction(it, card),
                            null
                        )
                    }
                dragCardPairs = pairs.toList()
            }
        }
        pickUpPendingCard(event.x, event.y)
        if (card != null) {
            // pickUpCardAction also empties the card's items and removes it from the page, so the
            // card's content survives only in the action handed to the reset helper.
            val action = pickUpCardAction(card)

            if (action != null) {
                val resetHelper = resetHelper
                resetHelper?.addAction(action)
            }
        }
        dragCardPairs = null
        resetDragState()
        invalidateDragView()
    }

    /**
     * The field is cleared before stop, so a second call, including the one the long-press job
     * makes at its own end, finds null and does nothing.
     */
    fun clearLongPressJob() {
        val job = longPressJob
        longPressJob = null
        job?.stop()

    }

    /**
     * Stops the auto-scroller; reading panMarginScroller may create one first if a scope is
     * available.
     */
    fun invalidateDragView() {
        panMarginScroller?.stop()
    }

    /**
     * Runs pickUpCard on the dragged card, if there is one.
     */
    fun pickUpPendingCard(x: Float, y: Float) {
        pickedCard?.let { pickUpCard(it) }
    }

    /**
     * Uses the card's own board, falling back to the interaction's page, and returns null when
     * neither exists; the action captures dragCardPairs (or an empty list) with the current insert
     * and position records.
     */
    fun pickUpCardAction(card: MindCard): DropToMindMapAction? {
        val targetPage = card.board ?: page ?: return null
        val action = DropToMindMapAction(card, targetPage, dragCardPairs ?: emptyList(), insertInfo, pickedUpInfo)
        card.excerptedItems.clear()
        targetPage.removeRootCard(card)
        return action
    }

    /**
     * Builds fresh position and relink records for the card, then either targets readyInsertCard
     * when an insert target was found or records where the card was dropped.
     */
    open fun pickUpCard(pickedUpCard: MindCard) {
        pickedUpInfo = createPickupInfo(pickedUpCard)
        insertInfo = createInsertInfo(pickedUpCard)
        val readyTarget = readyInsertCard
        when {
            readyTarget != null -> notifyInsert(readyTarget, pickedUpCard)
            else -> updateOverlayPickup(pickedUpCard)
        }
    }

    /**
     * Only a card with a relink record can be inserted; otherwise nothing changes.
     */
    open fun notifyInsert(readyInsertCard: MindCard, pickedUpCard: MindCard) {
        val info = insertInfo
        if (info != null) {
            relinkInsert(info, readyInsertCard, pickedUpCard)
        }
    }

    /**
     * Does nothing when no position record exists.
     */
    open fun updateOverlayPickup(pickedUpCard: MindCard) {
        val pickedUpInfo = pickedUpInfo
        if (pickedUpInfo != null) {
            updatePickupPosition(pickedUpInfo, pickedUpCard)
        }
    }

    /**
     * Computes where the picked-up card sits in map space. For example, with an identity map
     * matrix and a pickup matrix translating by (30, -10), a centre at (50, 50) yields (80, 40).
     * Nothing is recorded when the card or the page has no appearance.
     */
    fun updatePickupPosition(info: MoveCardAction, card: MindCard) {
        val appearance = card.appearance ?: return
        val pageAppearance = page?.appearance
        if (pageAppearance != null) {
            val point = floatArrayOf(appearance.centerX, appearance.centerY)
            val mapMatrix = pageAppearance.mapTransform
            val pickupMatrix = pageAppearance.pickupTransform
            // Maps the centre through the pickup matrix the card was dragged with, then back
            // through the inverse of the map matrix: the map point now under the dragged card.
            val inverse = Matrix()
            mapMatrix.invert(inverse)
            inverse.preConcat(pickupMatrix)
            inverse.mapPoints(point)
            info.setNewPosition(Offset(point[0], point[1]))
        }
    }

    /**
     * Only a TreeCardInteraction style can choose the child index for the dragged card; for other
     * styles the relink record keeps the target it was built with.
     */
    fun relinkInsert(info: RelinkAction, readyCard: MindCard, draggedCard: MindCard) {
        val style = readyCard.style
        if (style is TreeCardInteraction) {
            info.setTarget(readyCard, style.indexToInsert(draggedCard))
        }
    }

    /**
     * Hides the selection menu if shown, otherwise shows it at the pointer's screen position.
     */
    fun toggleCardMenu(t: TouchPointer) {
        val menu = selectionMenu ?: return
        if (menu.isMenuVisible) {
            menu.isMenuVisible = false
        } else {
            menu.selectedNode = Offset(t.x, t.y)
            menu.isMenuVisible = true
        }
    }

    /**
     * All three handlers run on every snapshot in this order, because both calls are made before
     * combining their results; the owner's clearDrawer runs only when at least one reports the
     * event as handled.
     */
    override fun onPointerEvent(event: TouchTracker): Boolean {
        val r2 = handleTouchDown(event)
        val r3 = handleFastEditEvent2(event)
        var r4 = r2 || r3
        if (handleTouchUp(event)) {
            r4 = true
        }
        if (r4) {
            page?.owner?.clearDrawer()

        }
        return r4
    }

    /**
     * Returns null unless the style is a TreeCardInteraction. The link is the card's incoming link
     * at the style's visible child index, or a new reset link when that index is out of range
     * (getOrNull covers negative and too-large indices).
     */
    fun createInsertInfo(card: MindCard): RelinkAction? {
        val style = card.style
        if (style !is TreeCardInteraction) {
            return null
        }
        val targetIndex = style.findVisibleChildIndex()
        val moved = (card.inLinks.getOrNull(targetIndex)
            ?: MindLink(card.board).apply {
                resetExtension()
            })
        return RelinkAction(moved, null, targetSecondParent = card, targetIndex = targetIndex)
    }

    /**
     * The NaN offset marks the new position as unknown until updatePickupPosition sets it.
     */
    fun createPickupInfo(card: MindCard): MoveCardAction {
        return MoveCardAction(card, Offset(Float.NaN, Float.NaN))
    }

    /**
     * Arms the auto-scroller over the whole page view and starts it at the given point; each
     * scroll step it reports pans the map by (dx, dy) over the reported time.
     */
    fun showCardSelectionHint(x: Float, y: Float) {
        val scroller = panMarginScroller ?: return
        val appearance = page?.appearance
        if (appearance != null) {
            scroller.setTouchRegion(0f, 0f, appearance.width, appearance.height)
            val baseMargin: Float = context?.let { DimensionUtils.dpToPx(70f, it) } ?: 70f
            // Margins are 70 dp each but capped at half the view size; at a density of 2, 70 dp is
            // 140 px, and a 200 px wide view gives 280 > 200, so the horizontal margin becomes 100
            // px.
            val margin = if (baseMargin * 2f > appearance.width)
                appearance.width / 2f else baseMargin
            val baseTopMargin: Float = context?.let { DimensionUtils.dpToPx(70f, it) } ?: 70f
            val topMargin = if (baseTopMargin * 2f > appearance.height)
                appearance.height / 2.0f else baseTopMargin
            scroller.setMargins(margin, topMargin)
            scroller.setMaxSpeed(appearance.width * 0.2f, appearance.height * 0.2f)
            scroller.setSpeedFactor(.005f)
            scroller.start(x, y) { dx: Float, dy: Float, time: Long ->
                val pageAppearance = page?.appearance
                if (pageAppearance != null) {
                    pageAppearance.transformMap(dx, dy, flingDurationMS = time)
                    page?.owner?.clearDrawer()
                }
            }
        }
    }

    /**
     * Returns a finger or stylus pointer in DOWN phase only when exactly one tracked pointer is
     * not outside; any second active pointer yields null.
     */
    fun findSingleDownPointer(tr: TouchTracker): TouchPointer? {
        val activeDownCount = tr.pointers.count { !it.value.phase.isOutside }
        var pointer: TouchPointer? = null

        if (activeDownCount == 1) {
            tr.pointers.forEach { (_, candidate) ->
                if (candidate.toolType == ToolType.FINGER || candidate.toolType == ToolType.STYLUS) {
                    if (candidate.phase == TouchPhase.DOWN) {
                        pointer = candidate
                    }
                }
            }
        }

        return pointer
    }

    /**
     * Like findPointerById, but also returns null as soon as more than one tracked pointer is
     * active, so adding a second finger ends a tap or a long press.
     */
    fun findPointerMoving(tr: TouchTracker, pointerId: Int): TouchPointer? {
        val candidate = tr.pointers[pointerId]
        val activeDownCount = tr.pointers.count { !it.value.phase.isOutside }

        if (activeDownCount != 1 || candidate == null) {
            return null
        }

        return if ((candidate.toolType == ToolType.FINGER || candidate.toolType == ToolType.STYLUS)
            && (candidate.phase == TouchPhase.MOVING || candidate.phase == TouchPhase.UP)
        ) {
            candidate
        } else {
            null
        }
    }

    /**
     * Returns the pointer with this id only if it is a finger or stylus that is moving or has just
     * lifted.
     */
    fun findPointerById(tr: TouchTracker, pointerId: Int): TouchPointer? {
        val candidate = tr.pointers[pointerId]

        if (candidate == null) {
            return null
        } else if (candidate.toolType == ToolType.FINGER || candidate.toolType == ToolType.STYLUS) {
            if (candidate.phase == TouchPhase.MOVING || candidate.phase == TouchPhase.UP) {
                return candidate
            }
        }

        return null
    }

    /**
     * Both bounds are strict at the top and inclusive at zero, e.g. with downX 500 a pointer that
     * went down at x 500 fails the check.
     */
    fun isInsideBounds(pointer: TouchPointer): Boolean {
        // The pointer's down position must lie inside the area set by setDownPosition
        return pointer.downX >= 0 && pointer.downX < downX &&
                pointer.downY >= 0 && pointer.downY < downY
    }

    /**
     * Includes stylus pointers; the forEachFinger variants below narrow this to fingers.
     */
    fun forEachMovingFinger(tr: TouchTracker, action: (TouchPointer) -> Unit) {
        tr.pointers.forEach { (_, candidate) ->
            if (candidate.toolType == ToolType.FINGER || candidate.toolType == ToolType.STYLUS) {
                if (candidate.phase == TouchPhase.MOVING && isInsideBounds(candidate)) {
                    action(candidate)
                }
            }
        }
    }

    /**
     * Same filter as forEachMovingFinger, for pointers in UP phase.
     */
    fun forEachFingerUp(tr: TouchTracker, action: (TouchPointer) -> Unit) {
        tr.pointers.forEach { (_, candidate) ->
            if (candidate.toolType == ToolType.FINGER || candidate.toolType == ToolType.STYLUS) {
                if (candidate.phase == TouchPhase.UP && isInsideBounds(candidate)) {
                    action(candidate)
                }
            }
        }
    }

    fun forEachFingerMove(tr: TouchTracker, action: (TouchPointer) -> Unit) {
        forEachMovingFinger(tr) {
            if (it.toolType == ToolType.FINGER) {
                action(it)
            }
        }
    }

    fun forEachFingerOnlyUp(tr: TouchTracker, action: (TouchPointer) -> Unit) {
        forEachFingerUp(tr) {
            if (it.toolType == ToolType.FINGER) {
                action(it)
            }
        }
    }

    /**
     * Time from the pointer's down event to its latest event.
     */
    private fun getTapDuration(pointer: TouchPointer): Long {
        return pointer.eventTime - pointer.downTime
    }

    fun hasReadyCard(): Boolean {
        return pickedCard != null
    }

    /**
     * Measured from where the pointer went down, not from its previous position.
     */
    fun distanceOf(pointer: TouchPointer): Double {
        return GeometryUtils.distance(pointer.x, pointer.y, pointer.downX, pointer.downY)
    }

    /**
     * Pans and scales the map from one to five moving pointers (stylus included only in
     * BROWSABLE). It averages the previous positions as the focus, e.g. fingers at (0, 0) and
     * (100, 0) moving by (10, 0) and (30, 0) give focus (50, 0) and dx 20. Scale is the ratio of
     * summed pairwise distances, so the same pair spreading from 100 to 120 apart gives 1.2. With
     * no or too many moving pointers it may start a fling and ends the pan.
     */
    fun handleTouchDown(tr: TouchTracker): Boolean {
        val movingFingers = ArrayList<TouchPointer>()
        if (penActionType == PenAction2.BROWSABLE) {
            forEachMovingFinger(tr) { movingFingers.add(it) }
        } else {
            forEachFingerMove(tr) { movingFingers.add(it) }
        }
        val size = movingFingers.size
        if (size > 0 && size <= 5) {
            var prevXSum = 0f
            var dySum = 0f
            var prevDistanceSum = 0f
            var distanceSum = 0f
            var timeSum = 0L
            var idxBase = 0
            var prevYSum = 0f
            var dxSum = 0f
            while (idxBase < size) {
                val base = movingFingers[idxBase]
                // Sums are only gathered before a long press has picked something up; afterwards
                // the press pointer alone drives the transform below.
                if (touchState < LongPressState.WAITING_UP) {
                    prevXSum += base.prevX
                    prevYSum += base.prevY
                    dxSum += base.x - base.prevX
                    dySum += base.y - base.prevY
                    timeSum += base.eventTime - base.prevTime
                }
                idxBase++
                // Sum the pairwise finger distances before and after the move to derive the scale
                for (idxTarget in idxBase until size) {
                    val target = movingFingers[idxTarget]
                    prevDistanceSum += Math.hypot(
                        (base.prevX - target.prevX).toDouble(),
                        (base.prevY - target.prevY).toDouble()
                    ).toFloat()
                    distanceSum += Math.hypot(
                        (base.x - target.x).toDouble(),
                        (base.y - target.y).toDouble()
                    ).toFloat()
                }
            }
            val pressed = findPointerById(tr, pressPointer.pointerId)
            var scale = Float.NaN
            val focusX: Float
            val focusY: Float
            val dx: Float
            val dy: Float
            val duration: Long
            // After a long press the press pointer's own motion is used instead of the average.
            if (touchState >= LongPressState.WAITING_UP && pressed != null) {
                focusX = pressed.prevX
                focusY = pressed.prevY
                // While a card is being dragged with one pointer, dx and dy are NaN and the
                // picked-up transform is left alone below.
                if (hasReadyCard() && size <= 1) {
                    dx = Float.NaN
                    dy = Float.NaN
                } else {
                    dx = pressed.x - pressed.prevX
                    dy = pressed.y - pressed.prevY
                }
                duration = pressed.eventTime - pressed.prevTime
            } else {
                val count = size.toFloat()
                focusX = prevXSum / count
                focusY = prevYSum / count
                dx = dxSum / count
                dy = dySum / count
                duration = timeSum / size
            }
            if (size >= 2) {
                scale = distanceSum / prevDistanceSum
            }
            val appearance = page?.appearance
            if (appearance != null) {
                appearance.transformMap(dx, dy, scale, focusX, focusY, duration)
                if (!hasReadyCard() || size > 1) {
                    appearance.transformPickedUp(dx, dy, scale, focusX, focusY)
                }
                var moved = 0.0
                for (finger in movingFingers) {
                    moved += distanceOf(finger)
                }
                // Panning starts once the pointers have together travelled the tap slop from their
                // down positions, which hides the menus in startPanning.
                if (moved >= tapSlopPx) {
                    startPanning()
                }
                return true
            }
        } else {
            val upFingers = ArrayList<TouchPointer>()
            if (penActionType == PenAction2.BROWSABLE) {
                forEachFingerUp(tr) { upFingers.add(it) }
            } else {
                forEachFingerOnlyUp(tr) { upFingers.add(it) }
            }
            val upCount = upFingers.size
            // A fling starts only when every tracked pointer is an accepted lifting pointer.
            if (upCount > 0 && upCount == tr.pointers.size) {
                page?.appearance?.startFling()
            }
            finishPanning()
        }
        return false
    }

    /**
     * Recognises a tap: a single down pointer is copied, and the same pointer, still alone, of the
     * same tool, within the tap slop of its down point and younger than tapTimeout, must then
     * lift. Moving within those limits keeps waiting; breaking any of them resets the machine
     * through finishPanAndReset, which returns false.
     */
    fun handleTouchUp(tr: TouchTracker): Boolean {
        when (pressState) {
            TouchState.WAITING_DOWN -> {
                val pointer = findSingleDownPointer(tr)
                if (pointer != null) {
                    pointer.copyTo(downPointer)
                    pressState = pressState.next()
                }
            }

            TouchState.WAITING_UP -> {
                val pointer = findPointerMoving(tr, downPointer.pointerId)
                if (pointer != null && pointer.toolType == downPointer.toolType
                    && distanceOf(pointer) < tapSlopPx && getTapDuration(pointer) < tapTimeout
                ) {
                    // Only the lift completes the tap; handleTapOnCards decides whether it was
                    // consumed.
                    if (pointer.phase == TouchPhase.UP) {
                        val handled = handleTapOnCards(tr, pointer)
                        resetPress()
                        return handled
                    }
                } else {
                    val handled = finishPanAndReset()
                    resetPress()
                    return handled
                }
            }
        }
        return false
    }

    // Counts consecutive taps; a second tap close in time and place is a double tap
    fun handleMultiTouch(tr: TouchTracker, pointer: TouchPointer): Boolean {
        if (tapCount > 0) {
            val interval = pointer.downTime - previousTap.eventTime
            val distance = GeometryUtils.distance(
                pointer.downX, pointer.downY, previousTap.prevX, previousTap.prevY
            )
            if (pointer.toolType != previousTap.toolType || !(distance < doubleTapSlop) || interval >= doubleTapTimeout) {
                cancelTouchSequence()
            }
        }
        tapCount++
        pointer.copyTo(previousTap)
        return if (tapCount == 0 || tapCount == 1) {
            false
        } else if (tapCount == 2) {
            handleTwoFingerGesture(pointer).also {
                cancelTouchSequence()
            }
        } else {
            cancelTouchSequence()
            false
        }
    }

    /**
     * With anything but a single engaged card under the point, a stylus in FAST_EDIT opens the
     * selection menu at the screen point and returns true at once; every other tool, and a stylus
     * in BROWSABLE, calls transformToContent on the page appearance and then hides the selection
     * menu.
     */
    fun handleTwoFingerGesture(first: TouchPointer): Boolean {
        val appearance = page?.appearance ?: return false
        val docMatrix = Matrix()
        page!!.appearance!!.invertMap(docMatrix)
        val mapped = FloatArray(2)
        mapped[0] = first.x
        mapped[1] = first.y
        docMatrix.mapPoints(mapped)
        val matchedCards = UniqueArrayList<MindCard>()
        // Only cards whose style is engaged are collected; returning true keeps the hit iteration
        // going.
        hitCardsAt(mapped[0], mapped[1], cardAction = {
            if (it.style?.engaged == true) {
                matchedCards.add(it)
            }
            true
        })

        // With exactly one engaged card, the tap is consumed only if its style's onTap opens its
        // content window; otherwise false is returned and nothing else happens.
        if (matchedCards.size == 1) {
            val selectable = matchedCards[0].style
            if (selectable == null || !selectable.onTap(first)) {
                return false
            }
        } else {
            when (first.toolType) {
                ToolType.STYLUS -> when (penActionType) {
                    PenAction2.BROWSABLE -> appearance.transformToContent()
                    PenAction2.FAST_EDIT -> {
                        val pressPoint = Offset(first.x, first.y)
                        selectionMenu?.showAtPoint(pressPoint)
                        return true
                    }
                }
                else -> appearance.transformToContent()
            }
            selectionMenu?.isMenuVisible = false
        }
        return true
    }

    /**
     * Sorts cards around a map point into hits and the rest, then feeds hits to cardAction and the
     * rest to hintAction, each in order until its callback returns false. Entries of page.cards
     * are walked from the last index down, with visited lists shared across calls to traverseFrom.
     * Once a card contains the point, every later card is classed as outside, so at most one card
     * ever contains the point; cards without an appearance land in no set.
     */
    fun hitCardsAt(
        x: Float,
        y: Float,
        horizontalTolerance: Float = 0f,
        verticalTolerance: Float = horizontalTolerance,
        cardAction: ((MindCard) -> Boolean)? = null,
        hintAction: ((MindCard) -> Boolean)? = null
    ) {
        val myPage = page ?: return
        val primaryMatches = LinkedHashSet<MindCard>()
        val secondaryMatches = LinkedHashSet<MindCard>()
        val tertiaryMatches = LinkedHashSet<MindCard>()
        // The tolerances are full box sizes, halved here so the box is centred on the point; with
        // the default zero tolerance the box shrinks to the point itself.
        val horizontalExtent = horizontalTolerance / 2
        val verticalExtent = verticalTolerance / 2
        val bounds = RectF(
            x - horizontalExtent,
            y - verticalExtent,
            x + horizontalExtent,
            y + verticalExtent
        )

        val cards = myPage.cards
        val visited = UniqueArrayList<MindCard>()
        val nodes = UniqueArrayList<MindLink>()
        var index = cards.lastIndex
        while (index >= 0) {
            myPage.traverseFrom(cards[index], visited, nodes, {
                it.appearance?.let { card ->
                    val cardBounds = card.getBounds()
                    if (primaryMatches.isEmpty()) {
                        if (cardBounds.contains(x, y)) {
                            primaryMatches.add(it)
                        } else if (primaryMatches.isEmpty()) {
                            if (cardBounds.intersect(bounds)) {
                                secondaryMatches.add(it)
                            } else {
                                tertiaryMatches.add(it)
                            }
                        } else {
                            tertiaryMatches.add(it)
                        }
                    } else {
                        tertiaryMatches.add(it)
                    }
                }
                true
            })
            index--
        }

        // Cards merely intersecting the tolerance box count as hits only when nothing contains the point
        val excluded = tertiaryMatches
        val ordered = primaryMatches
        if (primaryMatches.isNotEmpty()) {
            excluded.addAll(secondaryMatches)
        } else {
            ordered.addAll(secondaryMatches)
        }
        // The sets are reused in place: ordered and excluded are the primary and tertiary sets
        // themselves.
        secondaryMatches.clear()

        if (cardAction != null) {
            for (hitCard in ordered) {
                if (!cardAction(hitCard)) {
                    break
                }
            }
        }
        if (hintAction != null) {
            for (outRangeCard in excluded) {
                if (!hintAction(outRangeCard)) {
                    return
                }
            }
        }
    }

    /**
     * Handles a completed tap at the pointer. Cards outside the hit list get onCancel; a single
     * hit gets onTapFinished, while several hits all get onCancel. Any change in a style's engaged
     * flag counts as a selection change, which hides the selection menu and restarts tap counting;
     * a tap that changes nothing and leaves no card engaged toggles the selection menu instead.
     */
    fun handleTapOnCards(tr: TouchTracker, pointer: TouchPointer): Boolean {
        val appearance = page?.appearance
        var handled = false
        if (appearance != null) {
            val matrix = Matrix()
            appearance.invertMap(matrix)
            val mapped = floatArrayOf(pointer.x, pointer.y)
            matrix.mapPoints(mapped)
            val hitCards = UniqueArrayList<MindCard>()
            val outRangeCards = UniqueArrayList<MindCard>()
            hitCardsAt(mapped[0], mapped[1], cardAction = {
                hitCards.add(it)
                true
            }, hintAction = {
                outRangeCards.add(it)
                true
            })
            var selectionChanged = false
            handled = false
            for (card in outRangeCards) {
                val style = card.style
                val before = style?.engaged
                if (style != null && style.onCancel()) {
                    handled = true
                }
                if (style?.engaged != before) {
                    selectionChanged = true
                }
            }
            val size = hitCards.size
            var selectedCount = 0
            for (card in hitCards) {
                val style = card.style
                val before = style?.engaged
                if (style != null && (if (size == 1) style.onTapFinished(pointer) else style.onCancel())) {
                    handled = true
                }
                val after = style?.engaged
                if (after != before) {
                    selectionChanged = true
                }
                if (after == true) {
                    selectedCount++
                }
            }
            val cardMenu = cardSelectedMenu
            val controller = mindMapController
            // The card menu shows only when exactly one hit card ends up engaged; otherwise
            // selection is cleared and the card menu hidden.
            if (selectedCount == 1) {
                val card = hitCards[0]
                controller?.refreshSelection(card)
                cardMenu?.setSelectedCard(card)
                cardMenu?.setMenuVisible(true)
            } else {
                controller?.refreshSelection(null)
                cardMenu?.setMenuVisible(false)
                cardMenu?.setSelectedCard(null)
            }
            if (selectionChanged) {
                selectionMenu?.isMenuVisible = false
                cancelTouchSequence()
                handled = true
            } else if (selectedCount == 0) {
                toggleCardMenu(pointer)
            }
            // Runs after any cancelTouchSequence above, so a tap that changed the selection always
            // counts as a first tap.
            if (handleMultiTouch(tr, pointer)) {
                handled = true
            }
        }
        return handled
    }

    /**
     * Reports true for every stylus in FAST_EDIT, whatever handleFastEditEvent returns.
     */
    fun handleStylusDragOnFastEdit(tr: TouchTracker, pointer: TouchPointer): Boolean {
        return if (pointer.toolType == ToolType.STYLUS && penActionType == PenAction2.FAST_EDIT) {
            handleFastEditEvent(tr, pointer)
            true
        } else {
            false
        }
    }

    /**
     * Does nothing without a picked card. isDragging is true only with exactly one moving pointer,
     * so with more pointers moveDraggedCard still searches for an insert target but leaves the
     * card transform alone.
     */
    fun handleLongPressMove(tr: TouchTracker, pointer: TouchPointer) {
        if (hasReadyCard()) {
            var movingCount = 0
            forEachMovingFinger(tr) { movingCount++ }
            if (movingCount == 1) {
                moveSelection(pointer.x, pointer.y)
            } else {
                beginDragFeedback()
            }
            isDragging = movingCount == 1
            moveDraggedCard(pointer.x, pointer.y)
        }
    }

    /**
     * Hit-tests at the press point: hit cards get onDragStart and excluded cards onRelease, and
     * the result is true if any of those reported true. Several hits are only engaged through
     * tryEngage after clearing drag state; exactly one hit starts dragging and arms the
     * auto-scroller. When the page has an appearance, the card menu is hidden and panning starts
     * whatever was hit.
     */
    fun handleFastEditEvent(tr: TouchTracker, pointer: TouchPointer): Boolean {
        var editing = false
        if (page?.appearance != null) {
            val appearance = page?.appearance!!
            val matrix = Matrix()
            appearance.invertMap(matrix)
            val mapped = floatArrayOf(pointer.x, pointer.y)
            matrix.mapPoints(mapped)
            val hitCards = UniqueArrayList<MindCard>()
            var selectedCount = 0
            hitCardsAt(mapped[0], mapped[1], cardAction = { card ->
                val style = card.style
                hitCards.add(card)
                if (style != null && style.onDragStart(pointer)) {
                    editing = true
                }
                if (style != null && style.engaged) {
                    selectedCount++
                }
                true
            }, hintAction = { card ->
                val style = card.style
                if (style != null && style.onRelease()) {
                    editing = true
                }
                if (style != null && style.engaged) {
                    selectedCount++
                }
                true
            })
            if (hitCards.size > 1) {
                resetDragState()
                for (card in hitCards) {
                    val style = card.style ?: continue
                    style.tryEngage()
                }
            } else if (hitCards.size == 1) {
                startDragCard(hitCards[0], pointer.x, pointer.y)
                showCardSelectionHint(pointer.x, pointer.y)
            }
            cardSelectedMenu?.setMenuVisible(false)
            startPanning()
        }
        return editing
    }

    /**
     * True only while a press is active and the machine has reached WAITING_UP.
     */
    fun isLongPressReached(): Boolean {
        return pressPointer.isActive && touchState > LongPressState.WAITING_LONG_PRESS
    }

    /**
     * Drives the long press. A single down pointer arms a job for longPressTimeout; moving beyond
     * touchSlopPx or holding past the timeout before the job fires abandons the press unless a
     * stylus in FAST_EDIT starts editing at once. In WAITING_UP the press pointer drags the card
     * until it lifts or disappears, which finishes the drag and resets the machine.
     */
    fun handleFastEditEvent2(tr: TouchTracker): Boolean {
        when (touchState) {
            LongPressState.WAITING_DOWN -> {
                val pointer = findSingleDownPointer(tr)
                if (pointer != null) {
                    pointer.copyTo(pressPointer)
                    pressTime = System.currentTimeMillis()
                    touchState = touchState.next()
                    // The job calls handleFastEditEvent with the press copy and advances to
                    // WAITING_UP, unless that state was already reached; clearDrawer is then
                    // requested, and clearLongPressJob runs in both cases.
                    longPressJob = ParallelUtils.launchMain(longPressTimeout) {
                        if (!isLongPressReached()) {
                            handleFastEditEvent(tr, pressPointer)
                            touchState = touchState.next()
                            page?.owner?.clearDrawer()
                            longPressJob = null
                        }
                        clearLongPressJob()
                    }
                    return true
                }
            }

            LongPressState.WAITING_LONG_PRESS -> {
                val pointer = findPointerMoving(tr, pressPointer.pointerId)
                if (pointer != null && pointer.phase == TouchPhase.MOVING && pointer.toolType == pressPointer.toolType) {
                    // Both the distance and the duration are measured from the pointer's down
                    // event.
                    if (distanceOf(pointer) < touchSlopPx && getTapDuration(pointer) < longPressTimeout) {
                        // Within the first 30 ms the press start still follows the pointer
                        if (System.currentTimeMillis() < pressTime + 30) {
                            pointer.copyTo(pressPointer)
                        }
                    } else {
                        clearLongPressJob()
                        // A stylus in FAST_EDIT picks up immediately and advances to WAITING_UP;
                        // any other pointer abandons the press, leaving the motion to
                        // handleTouchDown's panning.
                        if (handleStylusDragOnFastEdit(tr, pressPointer)) {
                            touchState = touchState.next()
                        } else {
                            cancelDrag()
                        }
                    }
                } else {
                    // Reached when the press pointer is gone, has lifted, changed tool or is no
                    // longer the only active pointer.
                    cancelDrag()
                }
            }

            LongPressState.WAITING_UP -> {
                val pointer = findPointerById(tr, pressPointer.pointerId)
                if (pointer != null && pointer.phase != TouchPhase.UP) {
                    handleLongPressMove(tr, pointer)
                    return true
                }
                // pointer may be null here; finishCardDrag then works with NaN positions.
                finishCardDrag(pointer)
                cancelDrag()
                return true
            }
        }
        return false
    }

    /**
     * Registers this instance as the view's drag listener and starts from WAITING, dropping any
     * half-finished drag.
     */
    fun attachTo(dragTargetView: View) {
        dragTargetView.setOnDragListener(this)
        dragState = DragState.WAITING
    }

    /**
     * Stops the long-press job, forgets the press pointer and returns the long-press machine to
     * WAITING_DOWN; picked-card state is left to resetDragState.
     */
    fun cancelDrag() {
        clearLongPressJob()
        pressPointer.reset()
        touchState = touchState.cancel()
    }

    fun resetPress() {
        pressState = pressState.cancel()
        downPointer.reset()
    }

    /**
     * Undoes handleDropStart: removes the carried card from its board (or the page) and clears the
     * card menu selection if it still points at that card, then drops pending items and drag state
     * and stops the scroller.
     */
    fun abortDrag() {
        val card = pickedCard
        val targetPage = card?.board ?: page
        if (card != null) {
            targetPage?.removeRootCard(card)
            card.isAllowed()
            if (cardSelectedMenu?.getSelectedCard() == card) {
                cardSelectedMenu?.clearSelection()
            }
        }
        dragCardPairs = null
        resetDragState()
        invalidateDragView()
    }

    /**
     * Adds the card as a root of the page, centred horizontally on the visible area in map
     * coordinates; for example, view corners mapping to (0, 0) and (400, 800) give centerX 200.
     * Returns false, adding nothing, without a page or either appearance.
     */
    fun placeNewCard(newCard: MindCard): Boolean {
        val currentPage = page ?: return false
        newCard.selected = false
        val pageAppearance = currentPage.appearance
        val cardAppearance = newCard.appearance
        if (pageAppearance == null || cardAppearance == null) {
            return false
        }
        // The view's corners are mapped through the inverse map transform to find the visible area
        // in map space.
        val pageCorners = floatArrayOf(0f, 0f, pageAppearance.width, pageAppearance.height)
        val pageMatrix = Matrix().apply {
            pageAppearance.invertMap(this)
        }
        pageMatrix.mapPoints(pageCorners)

        val pageWidth = Math.abs(pageCorners[2] - pageCorners[0])
        val pageHeight = Math.abs(pageCorners[3] - pageCorners[1])
        val minMargin = pageAppearance.margin
        cardAppearance.centerX = if (pageWidth > 0f) {
            (pageCorners[0] + pageCorners[2]) / 2
        } else {
            (pageCorners[0] + cardAppearance.width / 2) + minMargin
        }
        cardAppearance.centerY = if (pageHeight > 0f) {
            (pageCorners[1] + pageCorners[3]) / 2
        } else {
            (pageCorners[1] + cardAppearance.height / 2) + minMargin
        } + minMargin + cardAppearance.height
        currentPage.addRootCard(newCard)
        return true
    }

    /**
     * Always returns false, so a broken tap never counts as handled.
     */
    fun finishPanAndReset(): Boolean {
        cancelTouchSequence()
        return false
    }

    /**
     * Gives the previous target's Selectable style a chance to reset before it is forgotten.
     */
    open fun clearReadyInsertCard() {
        val style = readyInsertCard?.style
        if (style is Selectable) {
            style.onReset()
        }
        readyInsertCard = null
    }

    /**
     * Looks for a card that accepts the dragged card at map point (x, y). Returning false from the
     * walk callback after an acceptance is the walk's signal to stop, but the outer loop still
     * visits every root card, so an accepting card under a later root replaces one found earlier.
     * If nothing accepts, the previous target is cleared.
     */
    open fun applyCardDrag(x: Float, y: Float, width: Float = 0f, height: Float = width) {
        var accepted = false
        val currentPage = page ?: return
        val draggedCard = pickedCard ?: return
        for (card in currentPage.cards) {
            RallaRaLayout2.walk(card) { candidate ->
                val style = candidate.style
                var continueTraversal = true
                if (style is Selectable) {
                    val accepts = style.hitTest(draggedCard, x, y)
                    if (accepts) {
                        // The old target is reset only when the target actually changes, so
                        // repeated hits on the same card do not reset it.
                        if (readyInsertCard != candidate) {
                            val previousStyle = readyInsertCard?.style
                            if (previousStyle is Selectable) {
                                previousStyle.onReset()
                            }
                            readyInsertCard = candidate
                        }
                        accepted = true
                    }
                    continueTraversal = !accepts
                }
                continueTraversal
            }
        }
        if (!accepted) {
            clearReadyInsertCard()
        }
    }

    /**
     * Clears the insert target first and ends a Draggable style's drag before forgetting the card
     * and both records; the touch and pan machines are left alone.
     */
    fun resetDragState() {
        clearReadyInsertCard()
        val style = pickedCard?.style
        if (style is Draggable) {
            style.onDragEnd()
        }
        pickedCard = null
        pickedUpInfo = null
        insertInfo = null
        setLastPosition(Float.NaN, Float.NaN)
        isDragging = false
    }

    /**
     * Completes a touch drag: the style receives the lifting pointer (possibly null) and the
     * selection is refreshed, then pickUpPendingCard builds the records that the undo entry below
     * combines, and only after that is drag state cleared, the scroller stopped and the pan
     * finished.
     */
    fun finishCardDrag(tr: TouchPointer?) {
        var prevY = Float.NaN
        val prevX = tr?.prevX ?: Float.NaN
        if (tr != null) {
            prevY = tr.prevY
        }
        val card = pickedCard
        val style = card?.style
        if (style != null) {
            style.onTouchUp(tr)
            mindMapController?.refreshSelection(card)
        }

        pickUpPendingCard(prevX, prevY)
        val info = insertInfo
        val pickUp = pickedUpInfo
        // An undo entry is added only when both infos exist; insertInfo is null for styles that
        // are not TreeCardInteraction.
        if (info != null && pickUp != null) {
            val resetInfo = RelinkAndMoveAction(info, pickUp)
            val resetHelper = resetHelper
            resetHelper?.addAction(resetInfo)
        }
        resetDragState()
        invalidateDragView()
        finishPanning()
    }

    /**
     * Menus are hidden and the card menu's visibility saved only on the first call of a pan; later
     * calls just keep PANNING.
     */
    fun startPanning() {
        if (panState == PanState.WAITING) {
            selectionMenu?.isMenuVisible = false
            val menu = cardSelectedMenu
            if (menu != null) {
                this.wasCardMenuShown = menu.isMenuVisible()
                menu.setMenuVisible(false)
            }
        }
        panState = PanState.PANNING
    }

    /**
     * saveMapToPickup captures the current map transform before any movement, and lastX/lastY
     * start at the start point, so the first moveDraggedCard applies a zero delta and only
     * searches for an insert target. A Draggable style is told the start point first.
     */
    fun startDragCard(card: MindCard, startX: Float, startY: Float): MindCard? {
        pickedCard = card
        (page?.appearance)?.saveMapToPickup()
        isDragging = true
        val style = card.style
        if (style is Draggable) {
            style.onDragMove(startX, startY)
        }
        setLastPosition(startX, startY)
        moveDraggedCard(startX, startY)
        return pickedCard
    }


}
