/*
 * Runs a suspend lambda with a receiver as a two-step state machine over a completion whose
 * context is not empty.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class InterceptedCoroutine<R, T>(
    completion: Continuation<T>,
    context: CoroutineContext,
    private val block: suspend R.() -> T,
    private val receiver: R
) : ContinuationImpl(completion as Continuation<Any?>, context) {

    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // The label advances before the block runs, so a resume after the block suspends
                // goes to step 1 and returns that result; a later resume reaches the error branch.
                label = 1
                result.throwOnFailure()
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
