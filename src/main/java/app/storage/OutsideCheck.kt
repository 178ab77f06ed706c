/*
 * Tells whether a touch began outside the tracked area; each TouchPhase constant fixes the answer.
 */
package app.storage

interface OutsideCheck {
    val isOutside: Boolean
}
