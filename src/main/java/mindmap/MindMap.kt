/*
 * Holds a mind map as a graph of cards joined by links, entered through the links in
 * nonSourceLinks, whose targets are the root cards. Building, XML reading and the resolve methods
 * attach cards and links to this map and swap placeholder objects for the real instances found in
 * id maps. traverse and traverseFrom give a depth-first walk that visits each card and link at
 * most once. collectAll, findCard, refreshAll and isRestricted are all built on that walk. The
 * appearance and layout setters keep the back-references of those helpers pointing at this map.
 */
package mindmap

import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSerializable
import app.diagnostics.forEachChild
import app.diagnostics.normalizeHex
import app.rallara.RallaRaLayout2
import app.storage.AppStorage
import java.util.concurrent.locks.ReentrantLock
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class MindMap @JvmOverloads constructor(
    var uuid: String = IdGenerator.randomId(),
    var owner: MindMapWindow? = null
) : XmlSerializable, AccessChecker {

    companion object {
        /**
         * The root card is attached before refreshAll runs, so the refresh walk reaches it and
         * resets it along with the new appearance and layout.
         */
        fun createMindMap(rootName: String): MindMap {
            val newMap = MindMap()
            newMap.name = rootName
            val rootCard = MindCard(newMap)
            rootCard.title = rootName
            newMap.addRootCard(rootCard)
            newMap.refreshAll(true)
            newMap.appearance?.isLayoutReady()
            return newMap
        }
    }

    var name: String = ""
    val nonSourceLinks = UniqueArrayList<MindLink>()
    val lock = ReentrantLock()
    /**
     * Setting a new appearance clears the owner of the one it replaces, so at most one appearance
     * points back at this map through this property.
     */
    var appearance: MindMapAppearance? = null
        set(v) {
            field?.owner = null
            v?.owner = this
            field = v
        }
    var layout: CardDragInteraction? = null
        set(v) {
            // The window's touch listener is switched only when this map is the window's current
            // page, so a map in the background does not take over input.
            if (owner?.getCurrentPage() == this) owner!!.getTouchHandler().setListener(v)
            field?.page = null
            v?.page = this
            field = v
        }
    /**
     * Builds a new list on every access from the non-null targets of nonSourceLinks, in list
     * order. Cards reachable only through out links are not included.
     */
    val cards: List<MindCard> get() = UniqueArrayList<MindCard>(nonSourceLinks.size).apply {
        for (link in nonSourceLinks) link.targetCard?.let { add(it) }
    }

    fun removeRootCard(rootCard: MindCard): Boolean {
        // Only the entry link is detached, from both the list and the card's inLinks. The card's
        // own out links stay as they are.
        val link = nonSourceLinks.firstOrNull { it.targetCard == rootCard } ?: return false
        nonSourceLinks.remove(link)
        rootCard.inLinks.remove(link)
        link.isRestricted()
        return true
    }

    fun addRootCard(rootCard: MindCard, index: Int = Int.MAX_VALUE): Boolean {
        // A card that is already the target of an entry link is refused, so each root card has at
        // most one entry link here.
        if (nonSourceLinks.any { it.targetCard == rootCard }) return false
        val link = MindLink(this)
        link.resetExtension()
        link.targetCard = rootCard
        rootCard.inLinks.add(link)
        nonSourceLinks.add(index, link)
        rootCard.board = this
        return true
    }

    fun removeNonSourceLink(link: MindLink): Boolean {
        return nonSourceLinks.remove(link)
    }

    fun addNonSourceLink(link: MindLink, index: Int = Int.MAX_VALUE): Boolean {
        nonSourceLinks.add(index, link)
        link.page = this
        return true
    }

    fun refreshAll(reset: Boolean) {
        appearance = MindMapAppearance.createDefault()
        layout = CardDragInteraction.createInteraction()
        val cards = UniqueArrayList<MindCard>()
        val links = UniqueArrayList<MindLink>()
        collectAll(cards, links)
        for (mindCard in cards) mindCard.resetDefaults(reset)
        for (mindLink in links) mindLink.resetExtension(reset)
    }

    /**
     * Swaps placeholder objects in the entry links for the instances in the two maps. Then it
     * resolves every card and every link in the maps, so each object ends bound to this map.
     */
    fun resolveReferences(uuidCardMap: HashMap<String, MindCard>, uuidLinkMap: HashMap<String, MindLink>): Boolean {
        for (i in 0 until nonSourceLinks.size) {
            val link = nonSourceLinks[i]
            val target = link.targetCard
            // A link with a target is kept and pointed at the real card. A link without a target
            // is replaced in place by the map's link that has the same linkId.
            if (target != null) {
                val foundCard = uuidCardMap[target.uuid]
                if (foundCard != null) {
                    link.targetCard = foundCard
                    foundCard.inLinks.add(link)
                    foundCard.selected = true
                    link.extended = true
                }
            } else {
                val linkId = link.linkId
                val foundLink = uuidLinkMap[linkId]
                if (foundLink != null) {
                    nonSourceLinks[i] = foundLink
                    foundLink.page = this
                    foundLink.extended = true
                }
            }
        }
        for (entry in uuidCardMap) resolveCard(uuidCardMap, uuidLinkMap, entry.value)
        for (entry in uuidLinkMap) resolveLink(uuidCardMap, uuidLinkMap, entry.value)
        return true
    }

    fun resolveCard(cardMap: HashMap<String, MindCard>, linkMap: HashMap<String, MindLink>, card: MindCard): Boolean {
        card.board = this
        val toRemove1 = hashSetOf<MindLink>()
        // Each out link is swapped for the map instance with the same linkId. Links whose id is
        // absent from the map are collected first and removed after the loop, so indices stay
        // valid while the loop runs.
        for (i in 0 until card.outLinks.size) {
            val link = card.outLinks[i]
            linkMap[link.linkId]?.let { card.outLinks[i] = it } ?: run { toRemove1.add(link) }
        }
        card.outLinks.removeAll(toRemove1)
        // A card with no incoming links becomes a root, unless an entry link already targets it.
        if (card.inLinks.isEmpty()) {
            if (nonSourceLinks.none { it.targetCard == card }) {
                addRootCard(card)
            }
        } else {
            val toRemove2 = hashSetOf<MindLink>()
            for (i in 0 until card.inLinks.size) {
                val l = card.inLinks[i]
                linkMap[l.linkId]?.let {
                    card.inLinks[i] = it
                } ?: run { toRemove2.add(l) }
            }
            card.inLinks.removeAll(toRemove2)
        }
        card.selected = true
        return true
    }

    fun resolveLink(cardMap: HashMap<String, MindCard>, linkMap: HashMap<String, MindLink>, link: MindLink): Boolean {
        link.page = this
        // A source card missing from the map is set to null. A link left without a source is then
        // added to nonSourceLinks, so it becomes an entry point.
        link.sourceCard?.let { sCard ->
            cardMap[sCard.uuid]?.let {
                link.sourceCard = it
            } ?: run { link.sourceCard = null }
        }
        if (link.sourceCard == null) nonSourceLinks.add(link)
        link.targetCard?.let { tCard ->
            cardMap[tCard.uuid]?.let {
                link.targetCard = it
            } ?: run { link.targetCard = null }
        }
        link.extended = true
        return true
    }

    override fun readFromXml(parser: XmlPullParser) {
        // Parsing starts only if the parser is already on the MindMap start tag. The loop ends at
        // the matching end tag or at the end of the document.
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "MindMap") {
            val id = parser.getAttributeValue(null, "id")?.let { normalizeHex(it) }
            if (id != null) {
                uuid = id
            }
            // Appearance and layout get fresh defaults first. An Appearance element replaces the
            // appearance only when createFromXml returns a value.
            appearance = RallaRaLayout2(this)
            layout = CardDragInteraction(this)
            var event: Int
            val cards = OrderedInsertList<MindCard>()
            val links = OrderedInsertList<MindLink>()
            while ((parser.next().also { event = it }) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "MindMapName" -> {
                            parser.nextText()?.let { name = it }
                        }
                        "Appearance" -> {
                            val mmAppearance = MindMapAppearance.createFromXml(parser)
                            if (mmAppearance != null) {
                                mmAppearance.owner = this
                                mmAppearance.readFromXml(parser)
                                appearance = mmAppearance
                            }
                        }
                        "RootCards" -> {
                            forEachChild(parser, "RootCards", arrayOf("RootCard")) {
                                val index = parser.getAttributeValue(null, "index")?.toIntOrNull()
                                val cardId = parser.nextText()?.let { normalizeHex(it) }
                                if (cardId != null) {
                                    // Root cards and entry links are created from their ids alone.
                                    // They remain placeholders until resolveReferences swaps in
                                    // the real objects.
                                    val rootCard = MindCard(this, cardId)
                                    if (index != null) cards.put(index, rootCard) else cards.add(rootCard)
                                }
                            }
                        }
                        "NonSourceLinks" -> {
                            forEachChild(parser, "NonSourceLinks", arrayOf("NonSourceLink")) {
                                val index = parser.getAttributeValue(null, "index")?.toIntOrNull()
                                val linkId = parser.nextText()?.let { normalizeHex(it) }
                                if (linkId != null) {
                                    val mindLink = MindLink(this, uuid = linkId)
                                    if (index != null) links.put(index, mindLink) else links.add(mindLink)
                                }
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.name == "MindMap") {
                    break
                }
            }
            // Root cards are attached first. The list is then cleared and refilled from the parsed
            // NonSourceLink entries, whose order comes from the index attributes.
            for (rootCard in cards.toList()) addRootCard(rootCard)
            nonSourceLinks.clear()
            for (nonSourceLink in links.toList()) addNonSourceLink(nonSourceLink)
        }
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // Writes the map id, any extra attributes, the name, each entry link's linkId with its
        // position and the appearance. Cards are written only as linkIds referenced by these
        // entries.
        serializer.startTag(null, "MindMap")
        serializer.attribute(null, "id", uuid)
        for (entry in extAttr) serializer.attribute(null, entry.key, entry.value)
        serializer.startTag(null, "MindMapName")
        serializer.text(name)
        serializer.endTag(null, "MindMapName")
        serializer.startTag(null, "NonSourceLinks")
        serializer.attribute(null, "count", "${nonSourceLinks.size}")
        for (i in 0 until nonSourceLinks.size) {
            val link = nonSourceLinks[i]
            serializer.startTag(null, "NonSourceLink")
            serializer.attribute(null, "index", "$i")
            val linkId = link.linkId
            serializer.text(linkId)
            serializer.endTag(null, "NonSourceLink")
        }
        serializer.endTag(null, "NonSourceLinks")
        appearance?.let { a ->
            serializer.startTag(null, "Appearance")
            a.writeToXml(serializer)
            serializer.endTag(null, "Appearance")
        }
        serializer.endTag(null, "MindMap")
    }

    override fun isAllowed(): Boolean {
        // Runs isRestricted on the map, which calls it on each reachable card, and then removes
        // this map's uuid from AppStorage. It always returns true.
        isRestricted()
        AppStorage.removeMindMap(uuid)
        return true
    }

    override fun isRestricted(): Boolean {
        val allCards = UniqueArrayList<MindCard>()
        collectAll(allCards, null)
        for (mindCard in allCards) mindCard.isRestricted()
        return true
    }

    /**
     *   MindCard -> MindLink -> MindCard -> MindLink -> MindCard
     *   ~~~~~~~~~ ~~~~~~~~~~
     *   traverseFrom     ~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~
     *   (cards,links)             traverseFrom     ~~~~~~~~~~~~~~~~~~
     *   (cards,links)                      traverseFrom
     *                                      (cards,links)
     */
    fun traverse(cardFilter: ((MindCard) -> Boolean)?, linkFilter: ((MindLink) -> Boolean)?) {
        val cardSearched = UniqueArrayList<MindCard>()
        val linkSearched = UniqueArrayList<MindLink>()
        for (nonSourceLink in nonSourceLinks) {
            // UniqueArrayList acts as the visited set here: a link is handled only when add
            // returns true. A filter that returns false ends the whole walk, whether that happens
            // at this level or deeper.
            if (linkSearched.add(nonSourceLink)) {
                if (linkFilter != null) if (!linkFilter(nonSourceLink)) break
                nonSourceLink.targetCard?.let { c ->
                    if (!traverseFrom(c, cardSearched, linkSearched, cardFilter, linkFilter)) return@traverse
                }
            }
        }
    }

    fun traverseFrom(
        thisCard: MindCard,
        cardSearched: UniqueArrayList<MindCard>,
        linkSearched: UniqueArrayList<MindLink>,
        cardFilter: ((MindCard) -> Boolean)? = null,
        linkFilter: ((MindLink) -> Boolean)? = null
    ): Boolean {
        // Depth-first step. A card is filtered once, then each new out link is filtered and its
        // target walked. In links are only marked and filtered, never followed, so source cards
        // are reached only through out links or other entry links. A false result goes back up
        // through every caller.
        if (cardSearched.add(thisCard)) {
            if (cardFilter != null) if (!cardFilter(thisCard)) return false
            for (l in thisCard.outLinks) {
                if (linkSearched.add(l)) {
                    if (linkFilter != null) if (!linkFilter(l)) return false
                    l.targetCard?.let { t ->
                        if (!traverseFrom(t, cardSearched, linkSearched, cardFilter, linkFilter)) return false
                    }
                }
            }
            for (l in thisCard.inLinks) {
                if (linkSearched.add(l)) {
                    if (linkFilter != null) if (!linkFilter(l)) return false
                }
            }
        }
        return true
    }

    fun collectAll(cards: UniqueArrayList<MindCard>?, links: UniqueArrayList<MindLink>?) {
        // Either list may be null. Both filters always return true, so the walk covers every card
        // and link reachable from the entry links.
        cards?.clear()
        links?.clear()
        traverse({ t -> cards?.add(t); true }, { l -> links?.add(l); true })
    }

    fun findCard(uuid: String): MindCard? {
        var result: MindCard? = null
        // The card filter returns false on the first uuid match, which stops the walk at that
        // card.
        traverse({ t -> if (t.uuid == uuid) { result = t; false } else true }, null)
        return result
    }

    fun findCycle(card: MindCard, cards: UniqueArrayList<MindCard>, links: UniqueArrayList<MindLink>): MindCard? {
        // Walks up through incoming links until it reaches a card with no inLinks or a card whose
        // in link is an entry link. For example, if C has an in link from B and B has one from A,
        // and A has no inLinks, the result is A. If a loop leads back to a visited card, that
        // branch gives null.
        return if (card.inLinks.isEmpty()) card else {
            if (cards.add(card)) {
                for (link in card.inLinks) {
                    if (nonSourceLinks.contains(link)) return card
                    if (links.add(link)) {
                        link.sourceCard?.let { s ->
                            val top = findCycle(s, cards, links)
                            if (top != null) return top
                        }
                    }
                }
            }
            null
        }
    }

    fun findTopCard(card: MindCard): MindCard {
        // When no top is found, for example when every path up runs into a loop, the card itself
        // is returned.
        return findCycle(card, UniqueArrayList(), UniqueArrayList()) ?: card
    }
}
