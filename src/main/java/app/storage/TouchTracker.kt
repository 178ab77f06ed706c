/*
 * Tracks pointers across Android MotionEvents by pointer id and passes the whole set to a listener
 * after each event. onTouchEvent creates, moves or lifts TouchPointer entries, calls the listener,
 * then drops pointers in UP or OUT_UP. A pointer lifted during an event is therefore reported in
 * that event's callback and then removed. A new ACTION_DOWN first force-lifts any leftovers,
 * reports them and removes them before adding the new pointers.
 */
package app.storage

import android.view.MotionEvent
import touch.PointerListener

open class TouchTracker {
    private var listener: PointerListener? = null
    /**
     * Insertion-ordered and keyed by MotionEvent pointer id, so iteration follows the order in
     * which ids were first added.
     */
    val pointers = LinkedHashMap<Int, TouchPointer>()
    /**
     * Float.MAX_VALUE until setMaxSize is called, so before then only negative coordinates count
     * as outside.
     */
    private var maxX = Float.MAX_VALUE
    private var maxY = Float.MAX_VALUE

    constructor(listener: PointerListener?) {
        this.listener = listener
    }

    fun removeFinishedPointers() {
        // Removing through the iterator avoids ConcurrentModificationException while scanning the
        // map.
        val iterator = pointers.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            when (entry.value.phase) {
                TouchPhase.UP, TouchPhase.OUT_UP -> iterator.remove()
                else -> {}
            }
        }
    }

    fun setMaxSize(width: Float, height: Float) {
        // Non-positive sizes are ignored and keep the previous bound.
        if (width > 0) maxX = width
        if (height > 0) maxY = height
    }

    fun setListener(listener: PointerListener?) {
        this.listener = listener
    }

    fun expireStalePointers(ev: MotionEvent) {
        val prevTime = ev.eventTime
        removeFinishedPointers()
        // 把脏数据快速过滤掉
        for (entry in pointers) {
            // Lifts each leftover at the event time plus half the gap since its last sample, using
            // truncating Long division; for example, an event at 1000 and a last sample at 800
            // give times 100 and a lift at 1100.
            val times = (prevTime - entry.value.eventTime) / 2
            entry.value.lift(prevTime + times)
        }
    }


    fun addPointer(ev: MotionEvent, pointerIndex: Int) {
        val posX = ev.getX(pointerIndex)
        val posY = ev.getY(pointerIndex)
        val outside = posX < 0 || posX > maxX || posY < 0 || posY > maxY
        val pointerId = ev.getPointerId(pointerIndex)
        val touchMajor = ev.getToolMajor(pointerIndex)
        val touchMinor = ev.getToolMinor(pointerIndex)
        val eventTime = ev.eventTime
        val toolType = ev.toToolType(pointerIndex)

        val pointer = TouchPointer(
            pointerId = pointerId, x = posX, y = posY,
            major = touchMajor, minor = touchMinor, eventTime = eventTime, trackType = toolType, outside = outside
        )
        // Replaces any pointer already stored under this id.
        pointers[pointerId] = pointer
    }

    fun updatePointer(ev: MotionEvent, pointerIndex: Int) {
        val pointerId = ev.getPointerId(pointerIndex)
        val posX = ev.getX(pointerIndex)
        val posY = ev.getY(pointerIndex)
        val touchMajor = ev.getToolMajor(pointerIndex)
        val touchMinor = ev.getToolMinor(pointerIndex)
        val eventTime = ev.eventTime
        val oldPointer = pointers[pointerId]
        if (oldPointer != null) {
            oldPointer.move(posX, posY, touchMajor, touchMinor, eventTime)
        } else {
            // A move for an unknown id starts a new pointer in DOWN or OUT_DOWN rather than being
            // dropped.
            addPointer(ev, pointerIndex)
        }
    }

    open fun onTouchEvent(ev: MotionEvent): Boolean {
        val pointerCount = ev.pointerCount
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 先清理上次残留的点（防止没有 UP 事件的脏数据）
                if (pointers.isNotEmpty()) {
                    // These pointers never got an UP; lifting and reporting them before removal
                    // lets the listener see them end.
                    expireStalePointers(ev)
                    listener?.onPointerEvent(this)
                    removeFinishedPointers()
                }

                for (pointerIndex in 0 until pointerCount) {
                    addPointer(ev, pointerIndex)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL is handled like UP: every pointer in the event is lifted at its reported
                // position.
                for (pointerIndex in 0 until pointerCount) releasePointer(ev, pointerIndex)
            }

            MotionEvent.ACTION_MOVE -> {
                for (pointerIndex in 0 until pointerCount) updatePointer(ev, pointerIndex)
            }

            // Only the pointer at actionIndex is added; the others keep their state until the next
            // MOVE.
            MotionEvent.ACTION_POINTER_DOWN -> addPointer(ev, ev.actionIndex)

            MotionEvent.ACTION_POINTER_UP -> releasePointer(ev, ev.actionIndex)
        }
        listener?.onPointerEvent(this)

        removeFinishedPointers()
        // Always reports the event as handled.
        return true
    }

    fun releasePointer(ev: MotionEvent, pointerIndex: Int) {
        val pointerId = ev.getPointerId(pointerIndex)
        // Ids with no tracked pointer are ignored.
        pointers[pointerId]?.apply {
            up(ev.getX(pointerIndex), ev.getY(pointerIndex), ev.getToolMajor(pointerIndex), ev.getToolMinor(pointerIndex), ev.eventTime)
        }
    }

    companion object {
        fun MotionEvent.toToolType(pointerIndex: Int): ToolType {
            // Any other tool type, such as TOOL_TYPE_UNKNOWN, maps to UNKNOWN.
            return when (getToolType(pointerIndex)) {
                MotionEvent.TOOL_TYPE_FINGER -> ToolType.FINGER
                MotionEvent.TOOL_TYPE_STYLUS -> ToolType.STYLUS
                MotionEvent.TOOL_TYPE_MOUSE -> ToolType.MOUSE
                MotionEvent.TOOL_TYPE_ERASER -> ToolType.ERASER
                else -> ToolType.UNKNOWN
            }
        }
    }
}
