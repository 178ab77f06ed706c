/*
 * Declares callbacks for each move of a drag to a point and for the drag's end.
 */
package mindmap

interface Draggable {
    fun onDragMove(x: Float, y: Float)
    fun onDragEnd()
}
