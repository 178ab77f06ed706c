package app.scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

object ParallelUtils {

fun launchDefault(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.Default, delay, action)

fun launchIO(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.IO, delay, action)

fun launchMain(delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
    launchOn(Dispatchers.Main, delay, action)

/**
 * maxCount 0 ends the loop at once, so this waits delay ms on context and runs action a single
 * time.
 */
fun launchOn(context: CoroutineContext, delay: Long = 0L, action: suspend CoroutineScope.() -> Unit) =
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
    val task = CountedTask(Dispatchers.Default, delay, time / delay)
    // Inverted so that the task stops as soon as action reports true.
    task.restart { !action() }
    return task
}
}
