/*
 * Same two-step state machine as InterceptedCoroutine, but built on RestrictedContinuationImpl,
 * which has no context of its own; createCoroutineUnintercepted picks it only when the
 * completion's context is EmptyCoroutineContext.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class UninterceptedCoroutine<R, T>(
    completion: Continuation<T>,
    private val block: suspend R.() -> T,
    private val receiver: R
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {

    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                result.throwOnFailure()
                // The block's return value, possibly the suspension marker, goes back to the base
                // class's resume loop.
                return (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                result.throwOnFailure()
                return result.getOrNull()
            }
            else -> error("This coroutine had already completed")
        }
    }
}
