/*
 * Declares a Job that can be told a child was cancelled.
 */
package app.coroutine2

import kotlinx.coroutines.Job

/**
 * Child job.
 */
internal interface ChildJob : Job {
    fun childCancelled(cause: Throwable): Boolean
}
