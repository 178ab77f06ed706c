/*
 * Receives either a cleared position or a new x, y position.
 */
package mindmap

interface PositionListener {
    fun onPositionCleared()

    fun onPositionChanged(x: Float, y: Float)
}
