/*
 * Builds a startable continuation from a suspend lambda with a receiver, without dispatcher
 * interception, and separately applies a continuation's interceptor. Compiled lambdas create their
 * own state machine; any other function object is wrapped in one of two hand-written state
 * machines, chosen by the completion's context.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val kCompletion = probeCoroutineCreated(completion)
    val coroutine = when (this) {
        is BaseContinuationImpl -> create(receiver, kCompletion)
        else -> {
            val context = kCompletion.context
            if (context === EmptyCoroutineContext) UninterceptedCoroutine(kCompletion, this, receiver)
            else InterceptedCoroutine(kCompletion, context, this, receiver)
        }
    }
    return coroutine
}

fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this
