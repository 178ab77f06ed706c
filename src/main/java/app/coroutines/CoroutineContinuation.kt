/*
 * Wraps a caller's continuation as a scoped coroutine that also acts as a stack frame, so the
 * caller gets the outcome back once the coroutine finishes. Completion resumes through the
 * intercepted continuation and can be cancelled, while direct resumption skips interception. Both
 * paths pass the state through recoverResult along with the caller's continuation.
 */
package app.coroutines

import app.coroutine2.AbstractCoroutine
import app.coroutine2.recoverResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal open class CoroutineContinuation<T>(
    context: CoroutineContext,
    @JvmField val continuation: Continuation<T>
) : AbstractCoroutine<T>(context, true, true), CoroutineStackFrame {

    /**
     * Null when the wrapped continuation is not itself a stack frame, which ends the frame chain
     * here.
     */
    final override val callerFrame: CoroutineStackFrame? get() = continuation as? CoroutineStackFrame

    internal val parentJob get() = parentHandle?.parent

    final override val isScopedCoroutine: Boolean get() = true

    override fun afterCompletion(state: Any?) {
        // Resume through the intercepted continuation so that the result is dispatched
        continuation.intercepted().resumeCancellableWith(recoverResult(state, continuation))
    }

    override fun afterResume(state: Any?) {
        // Resume the continuation directly
        continuation.resumeWith(recoverResult(state, continuation))
    }

}
