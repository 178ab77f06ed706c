/*
 * Exposes FlowCollector.emit as a plain three-argument function taking a Continuation.
 */
package flow.collect

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

val emitFunction =
    FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
