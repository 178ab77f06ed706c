/*
 * Contract for resetting state and testing whether a point hits a card.
 */
package mindmap

interface Selectable {
    fun onReset()

    fun hitTest(item: MindCard, px: Float, py: Float): Boolean
}
