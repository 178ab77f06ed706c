/*
 * Writes debug messages, and exception messages with their stack traces, under one fixed log tag.
 */
package app.diagnostics

import android.util.Log

private val TAG: String = "touch_mind"

fun logException(e: Exception, msg: String) {
    logDebug("Exception: " + msg)
    logDebug(e.stackTraceToString())
}

fun logDebug(msg: String) {
    Log.d(TAG, msg)
}
