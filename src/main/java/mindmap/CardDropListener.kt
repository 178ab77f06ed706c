/*
 * Callback receiving a dropped card with its old and new mark colors.
 */
package mindmap

import excerpt.MarkColor

interface CardDropListener {
    fun onCardDropped(card: MindCard, oldColor: MarkColor, newColor: MarkColor)
}
