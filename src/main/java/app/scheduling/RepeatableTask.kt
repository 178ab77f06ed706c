package app.scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/**
 * Runs [onStart], then [onTick] while the job is active and it returns true, then [onStop].
 */
abstract class RepeatableTask(val context: CoroutineContext) {

    private var job: Job? = null
    private val stateValue = AtomicReference(TaskState.STOPPED)


    fun getState(): TaskState = stateValue.get()

    fun isPaused() = getState() == TaskState.PAUSED

    fun isRunning() = getState() == TaskState.RUNNING

    /**
     * Only RUNNING becomes PAUSED. The loop keeps calling onTick while paused.
     */
    open fun pause() {
        stateValue.compareAndSet(TaskState.RUNNING, TaskState.PAUSED)
    }

    open fun resume() {
        stateValue.compareAndSet(TaskState.PAUSED, TaskState.RUNNING)
    }


    /**
     * A running or paused task is stopped first, so only one job is tracked at a time.
     */
    fun start() {
        if(stateValue.get() != TaskState.STOPPED)
            stop()

        stateValue.set(TaskState.RUNNING)

        job = CoroutineScope(context).launch(start = CoroutineStart.LAZY) {
            onStart(this)

            // Checks this coroutine, not the job field, which may not be assigned yet.
            while(isActive) {
                if(!onTick(this))
                    break
            }

            onStop(this)

            // Once onStop returns, the task resets to STOPPED and clears its job, unless a newer run replaced it.
            if(job === coroutineContext[Job])
                stop()
        }
        job?.start()
    }

    open fun stop() {
        job?.cancel()
        stateValue.set(TaskState.STOPPED)
        job = null
    }

    open suspend fun awaitStop() {
        job?.cancelAndJoin()
        stateValue.set(TaskState.STOPPED)
        job = null
    }


    abstract suspend fun onStart(scope: CoroutineScope)

    abstract suspend fun onTick(scope: CoroutineScope): Boolean

    abstract suspend fun onStop(scope: CoroutineScope)

}
