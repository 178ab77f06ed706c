/*
 * Decides, event by event, whether a touch gesture scrolls this RecyclerView between pages or goes
 * to the manager's view for editing. dispatchTouchEvent handles multi-finger gestures; in fixed,
 * non-continuous page mode it also feeds them to the view. onInterceptTouchEvent does the
 * single-finger work in fixed page mode. It uses the direction bits from canSwitchWithDrag, the
 * page offsets and a buffer of early events to decide when RecyclerView may take the gesture.
 * Swiping is blocked and released through suppressLayout. Mouse scroll events go to the manager.
 */
package com.obtenor.paint.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.core.EditorView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

class PanelRecycleView : RecyclerView {

    /**
     * Time of the last up seen in fixed page mode; a pen-mode finger down within 50 ms of it is
     * taken over by this view.
     */
    private var lastUpTime: Long = 0

    /**
     * Only this constructor sets the manager, the paging slop and non-focusability; with the XML
     * constructors the manager stays null, so every manager branch is skipped until it is
     * assigned.
     */
    constructor(context: Context, manager: PanelManager):super(context) {
        this.manager = manager
        setScrollingTouchSlop(TOUCH_SLOP_PAGING)
        setFocusable(NOT_FOCUSABLE)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var manager:PanelManager? = null

    /**
     * Selects the swipe axis: dy, offsetY and pageScreenBottom when true; dx, offsetX and the
     * horizontal page edges when false.
     */
    var swipeOrientationVertial:Boolean = true

    private fun isCorner(event: MotionEvent): Boolean{
        return manager?.isCorner(event.x, event.y)?: false
    }

    /**
     * Blocking swipes is done by suppressing layout, which also stops RecyclerView scrolling while
     * it is set.
     */
    private fun suppressSwipe(suppress:Boolean){
        suppressLayout(suppress)
    }

    private var direction = 0
    private var downEvent: MotionEvent? = null
    /**
     * Events with no movement along the swipe axis, buffered (up to 10) while the direction of a
     * candidate page drag is still undecided.
     */
    private val motionEvents: MutableList<MotionEvent> = ArrayList()
    private var drag: Boolean = false
    /**
     * Set once a second finger appears and kept until the next down, so the rest of that gesture
     * stays in multi-finger handling even after a finger lifts.
     */
    private var directTouch:Boolean = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        event.actionMasked
        if (event.isDown()) {
            directTouch = false
        }
        // Up releases the suppression first; for a multi-finger gesture the check below suppresses
        // it again before dispatch.
        if (event.isUp()) {
            suppressSwipe(false)
        }
        if (directTouch || event.pointerCount >= 2/*多指触摸*/) {
            directTouch = true
            suppressSwipe(true)
            drag = false

            // On up, super is dispatched between setActionDone and resetActionDone, so that state
            // holds only for this dispatch.
            manager?.apply {
                if (isFixedPageMode && !isContinuousFixedPages) {
                    view?.onTouch(view, event)
                    if (event.isUp()) {
                        setActionDone()
                        val result =  super.dispatchTouchEvent(event)
                        resetActionDone()
                        return result
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_SCROLL) {
            // Mouse wheel scrolling goes to the manager; super handles it only when there is no
            // manager.
            return manager?.onTouch(event)?: super.onGenericMotionEvent(event)
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Copies of the first events of a fixed page mode gesture; it holds at most 12, because adding
     * stops once the size passes 11.
     */
    private val eventList: MutableList<MotionEvent> = ArrayList()

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        manager?.apply {
            // The custom handling applies only to non-stylus input in fixed page mode with a view
            // attached; other input with a view only toggles suppression below.
            if (view != null && isFixedPageMode && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                if (event.isDown()) {
                    if (isMoveAnywhere) {
                        suppressSwipe(true)
                    }
                    eventList.clear()
                }
                if (event.isUp()) {
                    lastUpTime = event.eventTime
                    suppressSwipe(false)
                    eventList.clear()
                }

                val offset = Utils.dpiTopixel(this@PanelRecycleView.context, 20f)
                val pointerCount = event.pointerCount
                if (eventList.size <= 11) {
                    eventList.add(MotionEvent.obtain(event))
                }
                // From the 10th buffered event of a single-finger gesture, with status 4 and
                // neither isMoveAnywhere nor finger pen enabled, the page offsets can hand the
                // gesture back to RecyclerView scrolling.
                if (pointerCount == 1 && !isMoveAnywhere && !isEnableFingerPen && isFixedPageMode && status == 4 && eventList.size >= 10) {
                    if (swipeOrientationVertial) {
                        if (offsetY < -offset || height - pageScreenBottom > offset) {
                            suppressSwipe(false)
                            return super.onInterceptTouchEvent(event)
                        }
                    } else {
                        val pageScreenWidth = toScreenWidth(getFixedPageWidth(currentPage, currentPageIndex))
                        var left = 0.0f
                        var right = 0.0f
                        // A page narrower than the view is centered, so left and right each get
                        // half the spare width: width 1080 and page 880 give 100, and if offset is
                        // 40, a rightward swipe is intercepted once offsetX < -140.
                        if (pageScreenWidth < width) {
                            left = (width - pageScreenWidth) / 2;
                            right = left
                        }
                        // The swipe direction comes from the first and last buffered x values, not
                        // from the current event.
                        val isRight = eventList.last().x > eventList.first().x
                        if ((isRight && offsetX < - (left + offset)) || (!isRight && pageScreenRight - width < offset - right)) {
                            suppressSwipe(false)
                            return super.onInterceptTouchEvent(event)
                        }
                    }
                }

                var pressTopLeft = false
                if (event.isDown() && isPenModeAndFingerTouch(event)) {
                    // A pen-mode finger down within 50 ms of the previous up is intercepted
                    // outright and marked done; for example, an up at 1000 followed by a down at
                    // 1040 qualifies.
                    if ((event.eventTime - lastUpTime) < 50) {
                        suppressSwipe(true)
                        setActionDone()
                        return true
                    }
                    val isCorner = isCorner(event)
                    // A corner press blocks swiping and raises EditorView.delayLimit to 200 above
                    // longPressLimit; any other press restores the plain limit.
                    if (isCorner) { //触摸边界按压时，冻结排版，防止拖动异常
                        EditorView.delayLimit = EditorView.longPressLimit + 200
                        suppressSwipe(true)
                        pressTopLeft = true
                    }else {
                        EditorView.delayLimit = EditorView.longPressLimit
                        suppressSwipe(false)
                    }
                }

                // Layout is suppressed unless the view is in fixed mode without finger pen; in
                // that mode, more than two pointers or continuous pages keep swiping off, and
                // otherwise only a corner press does.
                val fixed = isFixedPageMode && !isEnableFingerPen
                suppressLayout(!fixed)
                if (fixed) { //固定页面模式下为一页一滚动的方式
                    if (pointerCount > 2 || isContinuousFixedPages) {
                        suppressSwipe(true)
                    } else {
                        suppressSwipe(pressTopLeft)
                    }
                }

                // Multi-finger events are never intercepted here; dispatchTouchEvent handles them.
                if (pointerCount >= 2) return false

                val action = event.actionMasked
                if (action == MotionEvent.ACTION_DOWN) {
                    direction = 0
                    downEvent = null
                    drag = false
                    motionEvents.clear()
                }

                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                    return view!!.onTouchEvent(event)
                }

                if (drag) {
                    return super.onInterceptTouchEvent(event)
                }

                if (action == MotionEvent.ACTION_DOWN && downEvent == null) {
                    // canSwitchWithDrag gives bit flags, where 1 allows a drag toward the last
                    // page and 2 toward the first; a nonzero value keeps this down as the
                    // reference for later moves.
                    direction = canSwitchWithDrag(swipeOrientationVertial)
                    if (direction != 0) {
                        downEvent = MotionEvent.obtain(event)
                        return super.onInterceptTouchEvent(event)
                    }
                }

                if (downEvent != null) {
                    //直线在前一小段忽略不计
                    val dy: Float = event.y - downEvent!!.y
                    val dx: Float = event.x - downEvent!!.x
                    if (pointerCount == 1) {
                        if (swipeOrientationVertial) {
                            // Up to 10 events with no movement along the axis leave the decision
                            // open; after that, a delta that is still zero matches neither branch
                            // and the candidate is dropped.
                            if (Utils.isFloatEqual(dy, 0.0f) && motionEvents.size < 10) {
                                motionEvents.add(MotionEvent.obtain(event))
                                return super.onInterceptTouchEvent(event)
                            }
                            // Once drag is set, later events go straight to super at the earlier
                            // check until the next down.
                            if (dy < 0f && direction and 1 != 0) { //向最后一页滑动
                                drag = true
                                return super.onInterceptTouchEvent(event)
                            } else if (dy > 0f && direction and 2 != 0) { //向首页滑动
                                drag = true
                                return super.onInterceptTouchEvent(event)
                            }
                        } else {
                            if (Utils.isFloatEqual(dx, 0.0f) && motionEvents.size < 10) {
                                motionEvents.add(MotionEvent.obtain(event))
                                return super.onInterceptTouchEvent(event)
                            }
                            if (dx < 0f && direction and 1 != 0) { //向最后一页滑动
                                drag = true
                                return super.onInterceptTouchEvent(event)
                            } else if (dx > 0f && direction and 2 != 0) { //向首页滑动
                                drag = true
                                return super.onInterceptTouchEvent(event)
                            }
                        }
                    }
                    // Movement in a direction the bits do not allow abandons the page drag, so the
                    // following events go to the view.
                    downEvent = null
                    motionEvents.clear()
                }
                if (manager?.view != null) {
                    // Whatever is not taken as a page drag is fed to the editing view and not
                    // intercepted; while status is 3, swiping stays suppressed until the up.
                    view!!.onTouchEvent(event)
                    if (!event.isUp() && status == 3) {
                        suppressSwipe(true)
                    }
                }

                return false
            } else if (view != null) {
                // Outside fixed page mode, or for stylus input, swiping is blocked for the whole
                // gesture and released on up.
                suppressSwipe(!event.isUp())
                return super.onInterceptTouchEvent(event)
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val result = super.onTouchEvent(event)
        return result
    }

    companion object{
        private const val DUMP_TOUCH_FLAG = 0x10000
    }
}
