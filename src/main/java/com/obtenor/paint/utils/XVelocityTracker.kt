/*
 * Estimates the velocity along x and y from a stream of motion events, starting over at each down.
 * Until four copies are buffered, velocity comes from the step since the previous event. After
 * that it is measured from the oldest buffered copy, which is then dropped, so the window slides
 * over recent events. Results are pixels per millisecond multiplied by veolictyUnit.
 */
package com.obtenor.paint.utils

import android.view.MotionEvent

class XVelocityTracker {
    private var events: MutableList<MotionEvent> = ArrayList()
    private var lastX = 0f
    private var lastY = 0f
    private var lastTime: Long = 0
    private var hasLast: Boolean = false
    private var vx = 0f
    private var vy = 0f
    var veolictyUnit = 300.0f

    var xVelocity
        get() = vx
        private set(v) {
            vx = v
        }

    var yVelocity
        get() = vy
        private set(v) {
            vy = v
        }

    fun addMovement(event: MotionEvent) {
        // A down clears the history, so the down itself yields no velocity and the next move
        // measures from it.
        if (event.isDown()) {
            hasLast = false
            events.clear()
        }
        if (hasLast) {
            // Example: after a down and three moves, the fifth event measures from the down, then
            // the down is removed, which leaves four copies again.
            if (events.size >= 4) {
                val dt = event.eventTime - events.first().eventTime
                val dx = (event.x - events.first().x) * veolictyUnit
                val dy = (event.y - events.first().y) * veolictyUnit
                // This is pixels per millisecond scaled by veolictyUnit: 10 px over 20 ms with 300
                // gives 150. Equal event times give dt 0, and the previous velocity is kept.
                if (dt > 0) {
                    xVelocity = dx / dt
                    yVelocity = dy / dt
                }
                events.removeFirst()
            } else {
                val dt = event.eventTime - lastTime
                val dx = (event.x - lastX) * veolictyUnit
                val dy = (event.y - lastY) * veolictyUnit
                if (dt > 0) {
                    xVelocity = dx / dt
                    yVelocity = dy / dt
                }
            }
        }

        hasLast = true
        lastX = event.x
        lastY = event.y
        lastTime = event.eventTime

        // A copy is stored because the framework may reuse the event object it passes in.
        events.add(MotionEvent.obtain(event))
    }
}
