/*
 * Callback told when a card is added or removed; nullable card.
 */
package mindmap

interface MindCardListener {
    fun onCardAdded(card: MindCard?)
    fun onCardRemoved(card: MindCard?)
}
