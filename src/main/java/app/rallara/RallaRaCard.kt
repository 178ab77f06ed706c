package app.rallara

import mindmap.CardAppearance
import mindmap.MindCard

/**
 * A card of the horizontal tree: height3 is the height of its subtree, spanX/spanY its offset from the parent's centre.
 */
abstract class RallaRaCard(card: MindCard?) : CardAppearance(card) {
    var height3 = 0F
    var spanX = 0F
    var spanY = 0F

    companion object {
        fun createDefault() = RallaRaRoundRectCard()
    }
}
