package app.scheduling

import app.coroutine2.CoroutineScope
import app.coroutine2.DispatcherHolder
import kotlin.coroutines.CoroutineContext

fun launchDefault(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(DispatcherHolder.getDefaultDispatcher(), delay, action)

fun launchIO(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(DispatcherHolder.getUnconfinedDispatcher(), delay, action)

fun launchMain(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(DispatcherHolder.getMainDispatcher(), delay, action)

/**
 * maxCount 0 ends the loop at once, so this waits delay ms on context and runs action a single
 * time.
 */
fun launchOn(context: CoroutineContext, delay: Long, action: suspend CoroutineScope.() -> Unit) =
    CountedTask(context, 0L, maxCount = 0L, startDelay = delay, action = action).apply { start() }

/**
 * @param time Total time limit.
 *
 * @param delay Time span between each check.
 *
 * @param action The check block. Possible values: true - condition fulfilled, false - condition is not fulfilled yet.
 */
fun waitWithTimeout(time: Long, delay: Long = 1L, action: suspend CoroutineScope.() -> Boolean): CountedTask {
    // At most time / delay checks: time 1000 and delay 10 allow 100. A delay of 0 throws
    // ArithmeticException.
    val task = CountedTask(DispatcherHolder.getDefaultDispatcher(), delay, time / delay)
    // Inverted so that the task stops as soon as action reports true.
    task.restart { !action() }
    return task
}
