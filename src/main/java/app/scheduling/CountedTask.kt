package app.scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

/**
 * Repeats [condition] with a delay between the runs until it returns false or the maximum count
 * is reached, then executes [action].
 */
open class CountedTask(
    context: CoroutineContext,
    delay: Long,
    maxCount: Long = Long.MAX_VALUE,
    startDelay: Long = 0L,
    action: (suspend CoroutineScope.() -> Unit)? = null,
    condition: (suspend CoroutineScope.() -> Boolean)? = null
): RepeatableTask(context) {
    private var action: (suspend CoroutineScope.() -> Unit)? = action
    private var condition: (suspend CoroutineScope.() -> Boolean)? = condition

    private val delay = AtomicLong(delay)
    private var startDelay = startDelay
    private val maxCount = AtomicLong(maxCount)
    private var runCount = 0L


    /**
     * Setters run again so that negative delays become 0. A non-positive maxCount is ignored by
     * its setter, so a raw 0 from the constructor stays 0.
     */
    init {
        setDelay(delay)
        setMaxCount(maxCount)
        setStartDelay(startDelay)
        setCondition(condition)
        setAction(action)
    }


    fun getDelay() = delay.get()

    fun getMaxCount() = maxCount.get()


    /**
     * @param delay In ms.
     */
    fun setStartDelay(delay: Long) {
        startDelay = delay.coerceAtLeast(0L)
    }

    /**
     * @param delay In ms.
     */
    fun setDelay(delay: Long) {
        this.delay.set(delay.coerceAtLeast(0L))
    }

    /**
     * Non-positive values are ignored and the previous count is kept.
     */
    fun setMaxCount(maxCount: Long) {
        if(maxCount > 0L)
            this.maxCount.set(maxCount)
    }

    /**
     * @param action Executes once upon completing the loop.
     */
    fun setAction(action: (suspend CoroutineScope.() -> Unit)?) {
        // Action and condition can only be replaced while stopped. Calls in any other state have
        // no effect.
        if(getState() == TaskState.STOPPED)
            this.action = action
    }

    /**
     * @param condition Executes in each repeating cycle to allow the task to break while it is performing.
     */
    fun setCondition(condition: (suspend CoroutineScope.() -> Boolean)?) {
        if(getState() == TaskState.STOPPED)
            this.condition = condition
    }


    /**
     * Stops the task if needed and starts it again.
     */
    fun restart(startDelay: Long = -1L, condition: (suspend CoroutineScope.() -> Boolean)? = null) {
        // The default -1 keeps the current start delay, and a null condition keeps the current
        // one.
        if(getState() != TaskState.STOPPED)
            stop()

        if(condition != null)
            setCondition(condition)

        if(startDelay >= 0L)
            setStartDelay(startDelay)

        super.start()
    }


    override suspend fun onStop(scope: CoroutineScope) {
        action?.invoke(scope)
    }

    override suspend fun onStart(scope: CoroutineScope) {
        runCount = 0L
        delay(startDelay)
    }

    override suspend fun onTick(scope: CoroutineScope): Boolean {
        // With maxCount 0 the first tick returns false, so only the start delay and the action
        // run.
        if(runCount >= getMaxCount())
            return false

        var shouldContinue = true

        // While paused the condition is skipped and the count does not grow, but the delay still
        // applies.
        if(isRunning()) {
            shouldContinue = condition?.invoke(scope) ?: true
            runCount++
        }

        // No delay follows the last counted run: maxCount 3 with delay 100 runs at 0, 100 and 200
        // ms after the start delay.
        if(runCount < getMaxCount())
            delay(getDelay())

        return shouldContinue // The loop ends when the max. count has been reached or the condition is false.
    }

}
