package app.rallara

import mindmap.MindCard

/** Touch state of a tree card; a dragged card drops as its child between the children nearest the point. */
class RallaRaLayout(card: MindCard? = null) : TreeCardInteraction(card) {

    /** A card dropped where it lies is not taken in as its own child. */
    override fun hitTest(pickedUpCard: MindCard, x: Float, y: Float) = pickedUpCard != card && super.hitTest(pickedUpCard, x, y)

    override fun findDropOffset(x: Float, y: Float): Float {
        val card = card ?: return Float.NaN
        val appearance = card.appearance as? RallaRaCard ?: return Float.NaN
        val gap = (card.board?.appearance as? RallaRaLayout2)?.cardGap ?: 25f
        val left = appearance.centerX - appearance.width / 2
        val right = appearance.centerX + appearance.width / 2 + gap
        val half = maxOf(appearance.height3, appearance.height) / 2
        if (x < left || x > right || y < appearance.centerY - half || y > appearance.centerY + half) return Float.NaN
        // i + 0.5 lies between child i and child i + 1; -0.5 before the first
        var offset = -0.5f
        card.outLinks.forEachIndexed { i, link ->
            val child = link.targetCard?.appearance ?: return@forEachIndexed
            if (y > child.centerY) offset = i + 0.5f
        }
        return offset
    }
}
