/*
 * A shared cancel handle whose cancel call does nothing.
 */
package app.lazy.layout

internal object NoopCancellable : Cancellable.Handle {
    override fun cancel() {}
}
