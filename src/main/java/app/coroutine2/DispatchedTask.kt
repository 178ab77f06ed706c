/*
 * Routes a finished task's result to its continuation: dispatch hands the task to a dispatcher,
 * runs it on the thread's unconfined event loop, or resumes it in place through resume, which
 * unwraps the stored state into a Result.
 */
package app.coroutine2

import kotlin.coroutines.Continuation
import app.coroutines.DispatchedContinuation
import app.coroutines.NO_THREAD_ELEMENTS
import app.coroutines.restoreThreadContext
import app.coroutines.updateThreadContext

/**
 * Example: mode 1 with a resumeMode of 2 is cancellable on both sides, so a DispatchedContinuation
 * delegate goes through its dispatcher; mode 4 always goes to resume.
 */
internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    // mode 4 resumes without dispatching
    val undispatched = mode == 4

    /*
     * Dispatch this task directly when the delegate is dispatched and both modes agree on cancellability.
     */
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        val dispatcher = (delegate as DispatchedContinuation<*>).dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            // The dispatcher declined, so the task runs on this thread's unconfined loop instead
            // of being posted.
            resumeUnconfined(this)
        }
    } else {
        // Passing undispatched as useMode means mode 4 requires the delegate to be a
        // DispatchedContinuation, or the cast in resume throws.
        resume(this, delegate, undispatched)
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> resume(task: DispatchedTask<T>, delegate: Continuation<T>, useMode: Boolean) {
    val state = task.takeState()
    // The exceptional result wins: the state is read as a success value only when this is null.
    val exception = task.getExceptionalResult(state)
    val result: Result<T> =
        if (exception != null) Result.failure(exception) else Result.success(task.getSuccessfulResult(state))
    when {
        useMode -> {
            // Resume in the wrapped continuation's own context with its thread context elements installed
            val dispatchedContinuation = delegate as DispatchedContinuation<T>
            val continuation = dispatchedContinuation.continuation
            val countOrElement = dispatchedContinuation.countOrElement
            val context = continuation.context
            val oldValue = updateThreadContext(context, countOrElement)
            // NO_THREAD_ELEMENTS means nothing was installed, so no undispatched completion is
            // tracked.
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                dispatchedContinuation.continuation.resumeWith(result)
            } finally {
                // The previous thread context is restored unless an undispatched completion exists
                // and clearThreadContext returns false.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        }
        else -> delegate.resumeWith(result)
    }
}

internal fun resumeUnconfined(dispatchedTask: DispatchedTask<*>) {
    val eventLoop = ThreadLocalEventLoop.eventLoop()
    if (eventLoop.isUnconfinedLoopActive()) {
        // When unconfined loop is active -- hand the task over to it
        eventLoop.dispatchUnconfined(dispatchedTask)
    } else {
        // Otherwise, run unconfined loop until all continuations are processed
        eventLoop.incrementUseCount(true)
        // The use count raised above is lowered in finally, so it stays balanced even when resume
        // or draining throws.
        try {
            resume(dispatchedTask, dispatchedTask.delegate, true)
            while (eventLoop.processUnconfinedEvent()) {
                // Do nothing, loop while there are more events
            }
        } catch (e: Throwable) {
            dispatchedTask.handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(true)
        }
    }
}

/**
 * Modes 1 and 2 count as cancellable and only 2 is reusable, so every reusable mode is also
 * cancellable.
 */
internal val Int.isCancellableMode: Boolean get() = this == 1 || this == 2
internal val Int.isReusableMode: Boolean get() = this == 2
