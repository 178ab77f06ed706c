/*
 * Input tool kinds that TouchTracker.toToolType maps from MotionEvent, with UNKNOWN for any other.
 */
package app.storage

enum class ToolType {
    UNKNOWN,
    FINGER,
    STYLUS,
    MOUSE,
    ERASER
}
