/*
 * Collects the default, IO, main and unconfined dispatchers in one object for static lookup.
 */
package app.coroutine2

import app.coroutines.MainDispatcherLoader
import zc.DefaultIoScheduler
import zc.DefaultScheduler

internal object DispatcherHolder {
    @JvmStatic
    val defaultDispatcher: CoroutineDispatcher = DefaultScheduler

    /**
     * A getter, so every read asks MainDispatcherLoader again instead of storing one instance.
     */
    @JvmStatic
    val mainDispatcher: MainCoroutineDispatcher
        get() = MainDispatcherLoader.dispatcher

    @JvmStatic
    val ioDispatcher: CoroutineDispatcher = DefaultIoScheduler

    @JvmField
    val unconfinedDispatcher: CoroutineDispatcher = Unconfined
}
