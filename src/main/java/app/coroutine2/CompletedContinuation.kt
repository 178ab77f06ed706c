package app.coroutine2

// Completed state of a cancellable continuation, together with the handlers to run on cancellation.
internal data class CompletedContinuation(
    // Completed result
    @JvmField
    val result: Any?,
    // Optional handler to be invoked on cancellation
    @JvmField
    val cancelHandler: CancelHandler? = null,
    // Optional callback to be invoked on cancellation
    @JvmField
    val onCancellation: ((cause: Throwable) -> Unit)? = null,
    // Optional token of an idempotent resume
    @JvmField
    val idempotentResume: Any? = null,
    // Cancellation cause, null when not cancelled
    @JvmField
    val cancelCause: Throwable? = null
) {
    /**
     * Cancelled exactly when a cause is stored.
     */
    val isCancelled get() = cancelCause != null

    /**
     * The cancel handler runs before the onCancellation callback; either may be absent, and each
     * is invoked through cont.
     */
    fun invokeHandlers(cont: CancellableContinuationImpl<*>, cause: Throwable) {
        cancelHandler?.let { cont.callCancelHandler(it, cause) }
        onCancellation?.let { cont.callOnCancellation(it, cause) }
    }
}
