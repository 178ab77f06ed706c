/*
 * Forwards each emitted value to a wrapped collector through withContextUndispatched with the
 * given context; the thread-context state and the emit lambda are built once at construction and
 * reused for every emission.
 */
package flow.collect

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

/**
 * A [FlowCollector] that executes each emission in an undispatched context.
 */
internal class UndispatchedContextCollector<T>(
    collector: FlowCollector<T>, private val context: CoroutineContext
) : FlowCollector<T> {
    private val contextState = threadContextElements(context)
    private val emitRef: suspend (T) -> Unit = { collector.emit(it) }

    override suspend fun emit(value: T) {
        withContextUndispatched(context, value, contextState, emitRef)
    }
}
