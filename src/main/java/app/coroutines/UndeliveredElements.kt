package app.coroutines

import app.coroutine2.CoroutineExceptionHelper
import kotlin.coroutines.CoroutineContext

/**
 * The Throwable passed to the returned handler is not used; only the element and context are
 * reported.
 */
internal fun <E> makeHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext
): (Throwable) -> Unit = { reportUndelivered(onUndeliveredElement, element, context) }

/**
 * Calls [onUndeliveredElement] and passes any exception it throws on to the exception handling of [context].
 */
internal fun <E> reportUndelivered(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext
) {
    // Null means the callback finished without throwing, so nothing reaches the context's
    // exception handling.
    callUndeliveredElement(onUndeliveredElement, element)?.run {
        CoroutineExceptionHelper.handleCoroutineException(context, this)
    }
}

/**
 * Calls [onUndeliveredElement]. An exception thrown by it is wrapped in a new [UndeliveredElementException]
 * when [cause] is `null` or was caused by that exception; otherwise it is added to [cause] as suppressed.
 * Returns [cause] if [onUndeliveredElement] didn't throw any exception.
 */
internal fun <E> callUndeliveredElement(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    cause: UndeliveredElementException? = null
): UndeliveredElementException? =
    try {
        onUndeliveredElement(element)
        cause
    } catch (e: Throwable) {
        // If cause already wraps this same exception, a new wrapper is made instead of adding the
        // exception as suppressed to its own wrapper.
        if (cause == null || cause.cause === e)
            UndeliveredElementException("Exception in undelivered element handler for $element", e)
        else cause.apply { addSuppressed(e) }
    }
