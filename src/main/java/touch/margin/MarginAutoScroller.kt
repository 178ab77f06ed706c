/*
 * Pans content periodically while a pointer position lies nearer a region edge than its margin.
 * The class is a CountedTask on Dispatchers.Default whose condition calls scrollStep on each tick.
 * scrollStep measures how far the position lies past the inner limits, scales that by steps and a
 * speed factor, and hands dx and dy to onPan. The region, margins, position and limits are shared
 * state, changed by the setters under a ReentrantLock that is only tried for 1 ms, so an update or
 * tick may be skipped. start needs a complete region, complete margins and a callback, and the
 * callback can be replaced only while the task is stopped.
 */
package touch.margin

import android.util.Log
import app.scheduling.CountedTask
import app.scheduling.TaskState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Margins default in a chain: top to left, right to left and bottom to top, so one value sets all
 * four. A NaN posX or posY means the position is unknown, and scrolling on that axis is skipped.
 */
class MarginAutoScroller(
    scope: CoroutineScope,
    private var touchLeft: Float,
    private var touchTop: Float,
    private var touchRight: Float,
    private var touchBottom: Float,
    private var marginLeft: Float,
    private var marginTop: Float = marginLeft,
    private var marginRight: Float = marginLeft,
    private var marginBottom: Float = marginTop,
    posX: Float = Float.NaN,  // Current pointer position
    posY: Float = Float.NaN,  // Current pointer position
    private var onPan: ((Float, Float, Long) -> Unit)? = null,  // Callback function (dx, dy, steps)
) : CountedTask(Dispatchers.Default, 22L) {

    private var posX = posX  // Can be edged out of the margins border
    private var posY = posY  // Can be edged out of the margins border
    /**
     * Caps the distance term on each axis before it is scaled by steps and k, so a larger
     * overshoot past a limit pans no faster than this. setMaxSpeed accepts only positive values.
     */
    private var maxX = Float.MAX_VALUE  // Maximum x speed
    private var maxY = Float.MAX_VALUE  // Maximum y speed
    private var kX = 0.01f  // Speed acceleration value x
    private var kY = 0.01f  // Speed acceleration value y
    /**
     * The inner limits are minX..maxX2 and minY..maxY2. They start at region edge plus margin but
     * are widened to keep the current position just inside, and scrolling happens only while the
     * position lies outside them.
     */
    private var minX = Float.NaN  // Left margin
    private var minY = Float.NaN  // Top margin
    private var maxX2 = Float.NaN  // Maximum x pos
    private var maxY2 = Float.NaN  // Maximum y pos

    /**
     * Guards the region, margins, position and limits in scrollStep, setPosition, setMargins and
     * setTouchRegion; each of these only tries the lock for 1 ms and skips its work if it is not
     * obtained.
     */
    private val mutex = ReentrantLock()

    init {

        // The negated comparison lets NaN coordinates through unchanged. Reversed edges collapse
        // to their midpoint, so left 10 and right 4 both become 7.
        if (!(this.touchLeft > this.touchRight)) {  // Use transited upper left and lower right corners
            this.touchLeft = touchLeft
            this.touchRight = touchRight
        } else { // Just center the horizontal lines
            this.touchLeft = (this.touchLeft + this.touchRight) / 2
            this.touchRight = this.touchLeft
        }

        if (!(this.touchTop > this.touchBottom)) { // Use transited coordinate lines
            this.touchTop = this.touchTop
            this.touchBottom = this.touchBottom
        } else { // Just center the vertical lines
            this.touchTop = (this.touchTop + this.touchBottom) / 2
            this.touchBottom = this.touchTop
        }

        // Normalize margin values

        if (!(this.touchLeft + marginLeft > this.touchRight - marginRight)) {
            this.marginLeft = marginLeft
            this.marginRight = marginRight
        } else { // Just center the horizontal lines
            // When the inner edges would cross, they meet at their midpoint. Region 0..100 with
            // margins 70 and 50 gives edges at 70 and 50 and a midpoint of 60, so marginLeft
            // becomes 60 and marginRight 40.
            this.marginLeft = (this.touchLeft + marginLeft + (this.touchRight - marginRight)) / 2 - this.touchLeft
            this.marginRight = this.touchRight - this.touchLeft - this.marginLeft
        }

        if (!(this.touchTop + marginTop > this.touchBottom - marginBottom)) {
            this.marginTop = marginTop
            this.marginBottom = marginBottom
        } else { // Just center the vertical lines
            this.marginTop = (this.touchTop + marginTop + (this.touchBottom - marginBottom)) / 2 - this.touchTop
            this.marginBottom = this.touchBottom - this.touchTop - this.marginTop
        }

        // Derives the inner limits from the normalized values; with NaN inputs they stay NaN, and
        // no axis scrolls.
        updateLimits()
    }

    private fun computeMinX(): Float = touchLeft + marginLeft

    private fun computeMinY(): Float = touchTop + marginTop

    private fun computeMaxX(): Float = touchRight - marginRight

    private fun computeMaxY(): Float = touchBottom - marginBottom

    /**
     * Returns the distance past the nearer limit, capped at maxX and signed so the content moves
     * back inward, multiplied by steps·kX. Example: minX 75, posX 30, steps 10, kX 0.01 gives 45 ×
     * 0.1 = 4.5. A NaN limit fails both tests and yields 0.
     */
    private fun computeDeltaX(posX: Float, steps: Long): Float {

        var deltaX = 0f
        // Check if panMarginDetect is needed on the left
        if (posX < minX) {
            // Calculate the required movement (limit to maxX)
            deltaX = min(minX - posX, this.maxX)
        } else if (posX > maxX2) {
            // Calculate the required movement (limit to maxX)
            deltaX = max(maxX2 - posX, -this.maxX)
        }
        return deltaX * (steps * kX)
    }

    /**
     * Same as computeDeltaX for the vertical axis, capped at maxY and scaled by kY.
     */
    private fun computeDeltaY(posY: Float, steps: Long): Float {
        var deltaY = 0f
        // Check if panMarginDetect is needed on top
        if (posY < minY) {
            // Calculate the required movement (limit to maxY)
            deltaY = min(minY - posY, this.maxY)
        } else if (posY > maxY2) {
            // Calculate the required movement (limit to maxY)
            deltaY = max(maxY2 - posY, -this.maxY)
        }
        return deltaY * (steps * kY)
    }

    /**
     * Moves each limit back toward its margin edge as the position moves inward, but never
     * outward. With a margin edge of 100, a margin of 100 and minX 45, a pointer at 80 sets minX
     * to min(100, 75) = 75. Moving back out to 30 leaves minX at 75, so an overshoot of 45 drives
     * scrolling.
     */
    private fun clampLimits() {
        val left = posX - marginLeft * 0.05f
        if (minX < left) minX = min(computeMinX(), left)
        val right = posX + marginRight * 0.05f
        if (maxX2 > right) maxX2 = max(computeMaxX(), right)
        val top = posY - marginTop * 0.05f
        if (minY < top) minY = min(computeMinY(), top)
        val bottom = posY + marginBottom * 0.05f
        if (maxY2 > bottom) maxY2 = max(computeMaxY(), bottom)
    }

    /**
     * Runs on each task tick. The lock is only tried, so a tick that collides with an update is
     * skipped instead of blocking.
     */
    private fun scrollStep(steps: Long) {
        var locked = false
        try {
            locked = mutex.tryLock(1, TimeUnit.MILLISECONDS)
            if (locked && onPan != null) {
                // Get the current values
                var deltaX = 0f
                var deltaY = 0f
                if (!posX.isNaN()) // Skip while the position is unknown
                    deltaX = computeDeltaX(posX, steps)
                if (!posY.isNaN())  // Skip while the position is unknown
                    deltaY = computeDeltaY(posY, steps)

                // Deltas below one unit on both axes are dropped, not accumulated, so small speed
                // factors with few steps may never pan.
                if (abs(deltaX) >= 1f || abs(deltaY) >= 1f)
                    onPan?.invoke(deltaX, deltaY, steps)

            }
        } catch (e: Exception) {
            // Any exception, including an interruption of tryLock, is logged and not rethrown.
            Log.i("touch_mind", "PanMargin.panMarginDetectTask Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            // Unlocks only if this call acquired the lock, because unlocking a ReentrantLock that
            // the thread does not hold would throw.
            if (locked)
                mutex.unlock()
        }
    }

    /**
     * Resets the limits to the margin edges, widened by 5% of the margin past a known position, so
     * a pointer already inside a margin does not scroll at once. Edge 100, margin 100 and posX 50
     * give minX = min(100, 45) = 45. It runs without the lock from init and start and under it
     * from the setters, and it always returns true.
     */
    fun updateLimits(): Boolean {
        // Calculate boundaries
        minX = if (posX.isNaN()) computeMinX() else min(computeMinX(),posX - marginLeft*0.05f)
        minY = if (posY.isNaN()) computeMinY() else min(computeMinY(),posY - marginTop*0.05f)
        maxX2 = if (posX.isNaN()) computeMaxX() else max(computeMaxX(),posX + marginRight*0.05f)
        maxY2 = if (posY.isNaN()) computeMaxY() else max(computeMaxY(),posY + marginBottom*0.05f)
        return true
    }

    /**
     * NaN arguments keep the current margin. Margins whose inner edges would cross are rejected.
     * The method also returns false when the lock is busy, and nothing changes in either case.
     */
    fun setMargins(
        marginLeft: Float,
        marginTop: Float = marginLeft,
        marginRight: Float = marginLeft,
        marginBottom: Float = marginTop
    ): Boolean {
        val mLeft = if (marginLeft.isNaN()) this.marginLeft else marginLeft
        val mTop = if (marginTop.isNaN()) this.marginTop else marginTop
        val mRight = if (marginRight.isNaN()) this.marginRight else marginRight
        val mBottom = if (marginBottom.isNaN()) this.marginBottom else marginBottom

        // Invalid margins are suspicious
        if (this.touchLeft + mLeft > this.touchRight - mRight ||
            this.touchTop + mTop > this.touchBottom - mBottom)
            return false

        var locked = false
        try {
            locked = mutex.tryLock(1, TimeUnit.MILLISECONDS)
            if (locked) {
                this.marginLeft = mLeft
                this.marginTop = mTop
                this.marginRight = mRight
                this.marginBottom = mBottom
                updateLimits()
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "PanMargin.setTouchRegion Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            if (locked)
                mutex.unlock()
        }
        return locked
    }

    /**
     * Not guarded by the lock; a value that is non-positive or NaN leaves that cap unchanged.
     */
    fun setMaxSpeed(maxX: Float, maxY: Float) {
        if (!maxX.isNaN() && maxX > 0) this.maxX = maxX
        if (!maxY.isNaN() && maxY > 0) this.maxY = maxY
    }

    /**
     * Stores the position and narrows the limits through clampLimits; the update is dropped if the
     * lock is not obtained within 1 ms. A NaN value is stored as given and stops that axis from
     * scrolling.
     */
    fun setPosition(posX: Float, posY: Float) {
        var locked = false
        try {
            locked = mutex.tryLock(1, TimeUnit.MILLISECONDS)
            if (locked) {
                this.posX = posX
                this.posY = posY
                clampLimits()
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "PanMargin.setPos Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            if (locked)
                mutex.unlock()
        }
    }

    /**
     * The callback is replaced only while the task is stopped, so a running task keeps its current
     * callback.
     */
    fun setCallback(onPan: (Float, Float, steps: Long) -> Unit) {
        if (getState() == TaskState.STOPPED)
            this.onPan = onPan
    }

    /**
     * NaN keeps the current factor; any other value, including zero or a negative one, is taken as
     * given.
     */
    fun setSpeedFactor(kX: Float, kY: Float = kX) {
        if (!kX.isNaN()) this.kX = kX
        if (!kY.isNaN()) this.kY = kY
    }

    /**
     * NaN arguments keep the current edge, and reversed edges are rejected. The result reports
     * only that check, not whether the lock was obtained and the region stored.
     */
    fun setTouchRegion(
        touchLeft: Float,
        touchTop: Float,
        touchRight: Float,
        touchBottom: Float
    ): Boolean {
        val tLeft = if (touchLeft.isNaN()) this.touchLeft else touchLeft
        val tTop = if (touchTop.isNaN()) this.touchTop else touchTop
        val tRight = if (touchRight.isNaN()) this.touchRight else touchRight
        val tBottom = if (touchBottom.isNaN()) this.touchBottom else touchBottom

        if (tLeft > tRight || tTop > tBottom)
            return false // Invalid margins are suspicious

        var locked = false
        try {
            locked = mutex.tryLock(1, TimeUnit.MILLISECONDS)
            if (locked) {
                this.touchLeft = tLeft
                this.touchRight = tRight
                this.touchTop = tTop
                this.touchBottom = tBottom
                updateLimits()
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "PanMargin.setTouchRegion Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            if (locked)
                mutex.unlock()
        }
        return true
    }


    /**
     * Fails while any edge or margin is NaN or while no callback is set, and a NaN position keeps
     * the stored one. The condition given to the task runs scrollStep with getDelay() as the step
     * count and always returns true. The limits are recomputed from the final position just before
     * super.start.
     */
    fun start(
        posX: Float,
        posY: Float,
        onPan: ((Float, Float, Long) -> Unit)?
    ): Boolean {

        if (touchLeft.isNaN() || touchRight.isNaN() ||
            touchTop.isNaN() || touchBottom.isNaN() ||
            marginLeft.isNaN() || marginRight.isNaN() ||
            marginTop.isNaN() || marginBottom.isNaN())
            return false // No valid params - - - - - - - - - - - - - - - - - - - - -

        onPan?.let {
            setCallback(it)
        }

        if (this.onPan == null)
            return false

        setPosition(if (posX.isNaN()) this.posX else posX,
            if (posY.isNaN()) this.posY else posY) // - - - - - - - - - - - - - - -

        setCondition {
            scrollStep(getDelay())
            true
        }

        updateLimits()
        super.start()
        return true
    }

    /**
     * Leaves the region and margins NaN, so start returns false until setTouchRegion and
     * setMargins supply them. Their checks pass on NaN values, because comparisons with NaN are
     * false.
     */
    constructor(scope: CoroutineScope) :
        this(scope, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN)

    companion object
}
