/*
 * A StateFlow of Int built on a shared flow that replays one value with an unbounded buffer
 * dropping the oldest; increment adds to the last replayed value while holding the instance lock.
 */
package flow.collect

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.SharedFlowImpl
import kotlinx.coroutines.flow.StateFlow

internal class CounterFlow(i: Int) :
    SharedFlowImpl<Int>(1, Int.MAX_VALUE, BufferOverflow.DROP_OLDEST), StateFlow<Int> {
    init {
        tryEmit(i)
    }

    override val value: Int
        get() = synchronized(this) { lastReplayedLocked.toInt() }

    //synchronized methods:
    fun increment(i: Int): Boolean {
        return synchronized(this) { tryEmit(lastReplayedLocked.toInt() + i) }
    }
}
