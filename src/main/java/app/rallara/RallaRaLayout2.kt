/*
 * Lays out a mind map as trees that grow left to right, and draws them. isLayoutReady runs two
 * passes. First, computeCardWidths works bottom-up and stores each subtree's vertical extent in
 * height3. Then positionRootCards and layoutSubtree work top-down, placing each card and setting
 * its link end points. Cards whose appearance is not a RallaRaCard are skipped by both passes.
 * Drawing walks every tree depth-first through the companion walk, painting cards before links.
 */
package app.rallara

import android.graphics.Canvas
import android.graphics.Matrix
import mindmap.MindCard
import mindmap.MindLinkAppearance
import mindmap.MindMap
import mindmap.MindMapAppearance
import org.xmlpull.v1.XmlSerializer

class RallaRaLayout2(map: MindMap? = null) : MindMapAppearance(map) {
    /**
     * Horizontal space between a parent's right edge and a non-root child's left edge.
     */
    var cardGap = 50F

    init {
        // baseScale also serves as the left offset of a root card in layoutSubtree, and margin as
        // the minimum vertical padding of each subtree.
        baseScale = 20F
        margin = 25F
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        serializer.attribute(null, "type", "RallaRaMap")
        val attrs = extAttr.entries
        for (e in attrs) serializer.attribute(null, e.key, e.value)
        // The extra attributes are already written above, so super gets an empty map and does not
        // repeat them.
        super.writeToXml(serializer, emptyMap())
    }

    override fun drawBackground(nativeCanvas: Canvas, mapTransform: Matrix): Boolean {
        val mapView = owner ?: return false
        // Each root tree is finished, cards first and then links, before the next root starts.
        mapView.cards.forEach { rootCard ->

            walk(rootCard) { thisCard ->
                thisCard.appearance?.apply { if (drawSelf(nativeCanvas, mapTransform)) considerNearest(this) }
                // Returning true lets walk descend into the children.
                true
            }

            walk(rootCard) { thisCard ->

                MindLinkAppearance.toAppearances(thisCard.outLinks).run {
                    // resetAll runs before drawing, and any link still dirty afterwards is not
                    // drawn.
                    MindLinkAppearance.resetAll(this)
                    this.forEach { link ->
                        if (!link.dirty) link.drawLink(nativeCanvas, this, mapTransform)
                    }
                }

                true
            }
        }
        return true
    }

    /**
     * Three separate passes over all roots stack the layers map-wide: card highlights, then cards
     * drawn with pickupTransform, then link highlights.
     */
    override fun drawPickup(nativeCanvas: Canvas, mapTransform: Matrix, pickupTransform: Matrix): Boolean {
        val mapView = owner ?: return false
        val list = mapView.cards
        list.forEach { rootCard ->
            walk(rootCard) { thisCard ->
                thisCard.appearance?.drawHighlight(nativeCanvas, mapTransform)
                true
            }
        }
        list.forEach { rootCard ->
            walk(rootCard) { thisCard ->
                thisCard.appearance?.drawWithTransform(nativeCanvas, mapTransform, pickupTransform)
                true
            }
        }
        list.forEach { rootCard ->
            walk(rootCard) { thisCard ->
                MindLinkAppearance.toAppearances(thisCard.outLinks).run {
                    MindLinkAppearance.resetAll(this)
                    this.forEach { link ->
                        if (!link.dirty) link.drawLinkHighlight(nativeCanvas, this, pickupTransform)
                    }
                }
                true
            }
        }
        return true
    }

    override fun isLayoutReady(): Boolean {
        val mapView = owner ?: return false
        // When startMindMapLayoutUpdate refuses, layout is skipped but the map still counts as
        // ready.
        if (!startMindMapLayoutUpdate()) return true
        // Sizes must come first because layoutSubtree reads height3.
        computeSubtreeSizes(mapView)
        positionRootCards(width, height, mapView)
        finishMindMapLayoutUpdate()
        return true
    }

    fun computeSubtreeSizes(mapView: MindMap) {
        mapView.cards.forEach { card ->
            computeCardWidths(null, card)
        }
    }

    fun positionRootCards(width: Float, height: Float, mapView: MindMap) {
        val rootCards = mapView.cards
        // Roots without a RallaRaCard count as zero. For example, a view height of 600 with roots
        // of height3 200 and 100 gives a starting spanY of 150.
        val rootHeight = rootCards.fold(0F) { h, card -> h + ((card.appearance as? RallaRaCard)?.height3 ?: 0F) }
        var spanY = (height - rootHeight) / 2
        rootCards.forEach { rootCard ->


            layoutSubtree(null, rootCard, 0F, spanY)
            // The next root starts at this root's subtree bottom. With top 150 and height3 200,
            // centerY is 250, so the next spanY is 350.
            rootCard.appearance.run { if (this is RallaRaCard) spanY = centerY + height3 / 2 } // adjust span for next root
        }
    }

    fun computeCardWidths(parent: MindCard?, card: MindCard) {

        // Sum up the subtree heights of the child cards
        val thisAppearance = card.appearance
        if (thisAppearance !is RallaRaCard) return
        // Reset before summing so that repeated layouts do not accumulate.
        thisAppearance.height3 = 0F
        card.outLinks.forEach { link ->
            val childCard = link.targetCard ?: return@forEach
            if (childCard.appearance !is RallaRaCard) return@forEach

            // Post-order recursion, so the child's height3 is final before it is added.
            computeCardWidths(card, childCard)
            val childAppearance = childCard.appearance as RallaRaCard
            thisAppearance.height3 = thisAppearance.height3 + childAppearance.height3
        }
        // a subtree is never lower than its own card plus the margin
        if (thisAppearance.height3 < thisAppearance.height + margin) thisAppearance.height3 = thisAppearance.height + margin
    }

    fun layoutSubtree(parent: MindCard?, card: MindCard, left: Float, top: Float) {
        val thisAppearance = card.appearance
        if (thisAppearance !is RallaRaCard) return
        // A root card keeps an existing position unless it is NaN, while children are always
        // placed. For example, a root with left 0 and width 80 gets centerX 0 + 40 + 20 = 60.
        if (parent != null || thisAppearance.centerX.isNaN()) thisAppearance.centerX = left + thisAppearance.width / 2 + if (parent == null) baseScale else cardGap
        if (parent != null || thisAppearance.centerY.isNaN()) thisAppearance.centerY = top + thisAppearance.height3 / 2
        if (parent != null && parent.appearance is RallaRaCard) {
            val parentAppearance = parent.appearance as RallaRaCard
            // spanX and spanY hold the offset from the parent's centre, or from the given left and
            // top for a root.
            thisAppearance.spanX = thisAppearance.centerX - parentAppearance.centerX
            thisAppearance.spanY = thisAppearance.centerY - parentAppearance.centerY
        } else {
            thisAppearance.spanX = thisAppearance.centerX - left
            thisAppearance.spanY = thisAppearance.centerY - top
        }
        card.board?.appearance?.includeAppearance(thisAppearance)

        // Total height of the child subtrees
        var topOffset = 0F
        // Sets each link's start at this card's right edge and totals the children's height3 in
        // topOffset.
        card.outLinks.forEach { link ->
            link.appearance?.startX = thisAppearance.centerX + thisAppearance.width / 2 // link start
            link.appearance?.startY = thisAppearance.centerY
            if (link.targetCard?.appearance is RallaRaCard) topOffset += (link.targetCard!!.appearance as RallaRaCard).height3
        }

        // Children start at this card's right edge
        val left = thisAppearance.centerX + thisAppearance.width / 2
        // Topmost position for layout
        var y = thisAppearance.centerY - thisAppearance.height3 / 2
        // When the margin rule made this subtree taller than its children, the children are
        // centred. With height3 100 and children totalling 60, y moves down by 20.
        if (thisAppearance.height3 > topOffset) y += (thisAppearance.height3 - topOffset) / 2
        // Layout subtrees and align cards and links
        card.outLinks.forEach { link ->
            val childCard = link.targetCard ?: return@forEach
            val childAppearance = childCard.appearance ?: return@forEach
            if (childAppearance is RallaRaCard) {
                // Each child gets a slot of its own height3, stacked downward.
                layoutSubtree(card, childCard, left, y)
                y += childAppearance.height3
            }
            // Link ends are set even for a child that is not a RallaRaCard, using whatever
            // position it already holds.
            link.appearance?.endX = childAppearance.centerX - childAppearance.width / 2 // child's left edge
            link.appearance?.endY = childAppearance.centerY
            // The arc sits at the link's horizontal midpoint: a start of 100 and an end of 150
            // give 125.
            if (link.appearance is RallaRaLinkArcBrackets) (link.appearance as RallaRaLinkArcBrackets).arcValue = ((link.appearance as RallaRaLinkArcBrackets).endX + (link.appearance as RallaRaLinkArcBrackets).startX) / 2
        }
    }

    companion object {
        /**
         * Pre-order walk. Once onCardFound returns false, none stops at that child and every level
         * returns false, ending the whole walk. Links without a target are skipped.
         */
        fun walk(thisCard: MindCard, onCardFound: (MindCard) -> Boolean): Boolean {
            return if (!onCardFound(thisCard)) false else thisCard.outLinks.none { link ->
                val childCard = link.targetCard ?: return@none false
                !walk(childCard, onCardFound)
            }
        }
    }
}
