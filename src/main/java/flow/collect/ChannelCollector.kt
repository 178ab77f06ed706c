package flow.collect

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/** A [FlowCollector] that delegates emissions to a [SendChannel]. */
internal class ChannelCollector<T>(private val channel: SendChannel<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Suspends while the channel is full and throws once it is closed for sending.
        channel.send(value)
    }
}
