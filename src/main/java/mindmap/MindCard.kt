/*
 * Represents one card of a mind map: a title, an ordered list of excerpted items, an excerpt mark
 * color, appearance and touch-state objects, and ordered lists of outgoing and incoming links. The
 * title and mark setters notify registered listeners with the old and new value. Changes to the
 * item list reach item listeners through a receiver installed at construction. readFromXml
 * rebuilds the card from a "MindCard" element, collecting items and link ids in buffers and
 * replacing the live lists only once parsing stops. writeToXml emits the same element shape with
 * index attributes, so list order survives a round trip.
 */
package mindmap

import android.util.Log
import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.ListReceiver
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSerializable
import app.diagnostics.forEachChild
import app.diagnostics.normalizeHex
import app.doc.DocWindow
import excerpt.ExcerptedItem
import excerpt.MarkColor
import net.britefen.reader.reading.ReadingManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import app.rallara.RallaRaLayout
import app.scheduling.ParallelUtils

/**
 * The card belongs to an optional board, and its uuid defaults to a fresh IdGenerator.randomId()
 * unless given or later read from XML.
 */
open class MindCard(
    var board: MindMap? = null,
    var uuid: String = IdGenerator.randomId() ) : XmlSerializable, AccessChecker {

    /**
     * The setter keeps the back-reference in step: the replaced appearance has its card cleared
     * before the new one is pointed at this card.
     */
    var appearance: CardAppearance? = null
        set(value) {
            field?.card = null
            value?.card = this
            field = value
        }

    /**
     * Same back-reference handling as appearance, applied to the touch state.
     */
    var style: TouchState? = null
        set(value) {
            field?.card = null
            value?.card = this
            field = value
        }

    open var selected = false

    var title: String = ""
        set(value) {
            // Listeners fire only on a real change and after the field is updated, so a listener
            // reading title sees the new value.
            if(field != value) {
                val old = field
                field = value
                titleListeners.forEach { it.onNameChanged(old, value) }
            }
        }

    val excerptedItems = UniqueArrayList<ExcerptedItem>()

    val titleListeners = UniqueArrayList<NameChangeListener>()

    fun addTitleListener(listener: NameChangeListener) {
        // When add reports true, the new listener is called at once with an empty old name and the
        // current title, so it can initialise without waiting for a change.
        if(titleListeners.add(listener)) {
            listener.onNameChanged("", title)
        }
    }

    fun removeTitleListener(listener: NameChangeListener) {
        titleListeners.remove(listener)
    }

    /**
     * The elements passed in are ignored, and every item listener receives the whole
     * excerptedItems list.
     */
    private val excerptedItemsListener = object : ListReceiver<ExcerptedItem> {
        override fun receive(elements: List<ExcerptedItem>) {
            itemListeners.forEach {
                it.onUpdate(excerptedItems)
            }
        }
    }

    /**
     * Appearance and style are copied only where the target has none or replace is true, falling
     * back to defaults when this card lacks them. The excerpt mark is always copied, and through
     * the target's setter this notifies its mark listeners.
     */
    fun copyStateTo(targetCard: MindCard, replace: Boolean = false) {
        if(targetCard.appearance == null || replace) {
            targetCard.appearance = appearance?.copy() ?: CardAppearance.createDefaultCard()
        }

        if(targetCard.style == null || replace) {
            targetCard.style = style?.newState() ?: TouchState.createState()
        }

        targetCard.excerptedMark = excerptedMark
    }

    /**
     * Derives the link's appearance and state from this card's, or uses link defaults when the
     * card has none. Existing values are kept unless replace is true.
     */
    fun copyLinkStateTo(targetLink: MindLink, replace: Boolean = false) {
        if(targetLink.appearance == null || replace) {
            targetLink.appearance = appearance?.createLinkAppearance()
                ?: MindLinkAppearance.createAppearance()
        }

        if(targetLink.state == null || replace) {
            targetLink.state = style?.newLinkState() ?: MindLinkState.createDefault()
        }
    }

    val readingManager: ReadingManager?
        get() = board?.owner?.getReadingManager()

    internal val readingView: DocWindow?
        get() = readingManager?.editorState

    override fun readFromXml(parser: XmlPullParser) {
        // Does nothing unless the parser sits on a MindCard start tag. On return the parser is at
        // the matching end tag, or at the end of the document.
        if(parser.eventType == XmlPullParser.START_TAG &&
            parser.name == "MindCard") {

            // The id attribute is normalised before use. If it is missing, the current uuid is
            // kept.
            parser.getAttributeValue(null, "id"
            )?.let { normalizeHex(it) }?.let {
                uuid = it
            }

            // The touch state is always replaced by a fresh RallaRaLayout, whatever the stored
            // data holds.
            style = RallaRaLayout()

            // Buffers let an explicit index attribute decide placement: an element with index="2"
            // goes through put(2, …), while one without an index is appended with add.
            val itemsBuffer = OrderedInsertList<ExcerptedItem>()
            val outLinksBuffer = OrderedInsertList<MindLink>()
            val inLinksBuffer = OrderedInsertList<MindLink>()
            // Start tags not named in the when below are passed over, and the loop keeps reading
            // until the closing MindCard tag.
            while(true) {
                parser.next()
                if(parser.eventType == XmlPullParser.END_DOCUMENT) {
                    break
                }

                if(parser.eventType == XmlPullParser.END_TAG &&
                    parser.name == "MindCard") {
                    break
                }

                if(parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "Title" -> {
                            // nextText consumes the Title element through its end tag.
                            title = parser.nextText() ?: ""
                        }
                        "ExcerptedMark" -> {
                            // Assigning through the setter notifies mark listeners and posts a
                            // view refresh. If parse returns null, MarkColor.default is used, and
                            // that object then reads the element.
                            excerptedMark = MarkColor.parse(parser) ?:
                                    MarkColor.default
                            excerptedMark.readFromXml(parser)
                        }
                        "ExcerptedItems" -> {
                            forEachChild(parser,
                                "ExcerptedItems",
                                arrayOf("ExcerptedItem")) { child ->

                                val index = parser.getAttributeValue(
                                    null,"index"
                                )?.toIntOrNull()
                                // Items whose parse returns null are skipped. The owner is set
                                // before the item reads its own content.
                                ExcerptedItem.parse(child)?.let { item ->
                                    item.owner = this
                                    item.readFromXml(child)

                                    if(index != null) {
                                        itemsBuffer.put(index, item)
                                    }
                                    else {
                                        itemsBuffer.add(item)
                                    }
                                }
                            }
                        }
                        "Appearance"-> {
                            // If the Appearance element cannot be parsed, appearance stays as it
                            // was, and the default applied after the loop may replace it.
                            CardAppearance.parseCard(parser)?.let { ca ->
                                ca.card = this
                                ca.readFromXml(parser)
                                appearance = ca
                            }
                        }
                        "OutLinks" -> {
                            forEachChild(parser,
                                "OutLinks", arrayOf("OutLink")) { child ->
                                val lIndex = parser.getAttributeValue(
                                    null, "index")?.toIntOrNull()
                                // Only the id text is kept: each link is a new MindLink on this
                                // board carrying that uuid, and no other link state is read here.
                                parser.nextText()?.let { normalizeHex(it) }?.let { id ->
                                    val link = MindLink(
                                        board, uuid = id)
                                    if(lIndex != null) {
                                        outLinksBuffer.put(lIndex, link)
                                    }
                                    else {
                                        outLinksBuffer.add(link)
                                    }
                                }
                            }
                        }
                        "InLinks" -> {
                            forEachChild(parser,
                                "InLinks", arrayOf("InLink")) { child ->
                                val lIndex = parser.getAttributeValue(
                                    null, "index")?.toIntOrNull()
                                parser.nextText()?.let { normalizeHex(it) }?.let { id ->
                                    val link = MindLink(
                                        board, uuid = id)
                                    if(lIndex != null) {
                                        inLinksBuffer.put(lIndex, link)
                                    }
                                    else {
                                        inLinksBuffer.add(link)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A card stored without an Appearance element ends up with the default appearance.
            if(appearance == null) {
                appearance = CardAppearance.createDefaultCard()
                appearance?.card = this
            }

            excerptedItems.clear()
            excerptedItems.addAll(itemsBuffer.toList())

            // The lists are replaced even when their element was absent, so a card without
            // OutLinks or InLinks ends with empty link lists.
            outLinks.clear()
            outLinks.addAll(outLinksBuffer.toList())

            inLinks.clear()
            inLinks.addAll(inLinksBuffer.toList())
        }
    }

    /**
     * Exceptions are logged and rethrown, so the caller learns that the output is incomplete.
     */
    override fun writeToXml(
        serializer: XmlSerializer, extAttr: Map<String, String>) {
        try {
            serializer.startTag(null, "MindCard")
            serializer.attribute(null, "id", uuid)
            extAttr.forEach {
                serializer.attribute(null, it.key, it.value)
            }

            serializer.startTag(null, "Title")
            serializer.text(title)
            serializer.endTag(null, "Title")

            serializer.startTag(null, "ExcerptedMark")
            excerptedMark.writeToXml(serializer, emptyMap())
            serializer.endTag(null, "ExcerptedMark")

            // Appearance is left out when null, and readFromXml then supplies the default.
            appearance?.let { ca ->
                serializer.startTag(null, "Appearance")
                ca.writeToXml(serializer)
                serializer.endTag(null, "Appearance")
            }

            serializer.startTag(null, "ExcerptedItems")
            serializer.attribute(
                null,
                "count",
                excerptedItems.size.toString())

            // One map is reused for every item, and its index entry is overwritten on each pass,
            // so item i is written with index="i".
            val ei = LinkedHashMap<String, String>()
            excerptedItems.forEachIndexed { i, item ->
                ei["index"] = i.toString()
                item.writeToXml(serializer, ei)
            }


            serializer.endTag(null, "ExcerptedItems")

            // out links
            serializer.startTag(null, "OutLinks")
            serializer.attribute(
                null,
                "count",
                outLinks.size.toString())

            outLinks.forEachIndexed { i, link ->
                serializer.startTag(null, "OutLink")
                // The index written equals the list position, which readFromXml passes to put to
                // restore the same order.
                serializer.attribute(null, "index", i.toString())
                serializer.text(link.linkId)
                serializer.endTag(null, "OutLink")
            }

            serializer.endTag(null, "OutLinks")

            // in links
            serializer.startTag(null, "InLinks")
            serializer.attribute(
                null,
                "count",
                inLinks.size.toString())

            inLinks.forEachIndexed { i, link ->
                serializer.startTag(null, "InLink")
                serializer.attribute(null, "index", i.toString())
                serializer.text(link.linkId)
                serializer.endTag(null, "InLink")
            }

            serializer.endTag(null, "InLinks")

            serializer.endTag(null, "MindCard")
        }
        catch (e: Exception) {
            Log.i("touch_mind", "MindCard.appendToXml() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
            throw e
        }
    }

    override fun isAllowed(): Boolean {
        // Item removal is deferred to the main thread, so this returns true before the items are gone.
        ParallelUtils.launchMain { removeItems() }
        return true
    }

    override fun isRestricted(): Boolean {
        // The results of the items' isRestricted calls are ignored. Unlike removeItems, the items'
        // owner fields are left as they are before the list is cleared.
        excerptedItems.forEach {
            it.isRestricted()
        }
        excerptedItems.clear()
        return true
    }

    val itemListeners = UniqueArrayList<MindMapStateListener>()

    /**
     * Initialisers run in declaration order, so this block must follow excerptedItemsListener;
     * placed above it, null would be passed to setListener.
     */
    init {
        excerptedItems.setListener(excerptedItemsListener)
    }

    fun addItemListener(listener: MindMapStateListener) {
        // A newly added listener immediately receives the current item list.
        if(itemListeners.add(listener)) {
            listener.onUpdate(excerptedItems)
        }
    }

    fun removeItemListener(listener: MindMapStateListener) {
        itemListeners.remove(listener)
    }

    var excerptedMark: MarkColor = MarkColor.default
        set(value) {
            val old = field
            // Change is tested by identity, so a distinct but equal MarkColor still notifies
            // listeners and refreshes the view. The refresh is posted to the main thread.
            if(old !== value) {
                field = value
                markListeners.forEach {
                    it.onCardDropped(this, old, value)
                }

                ParallelUtils.launchMain {
                    applyMarkToView()
                }
            }
        }

    fun addMarkListener(listener: CardDropListener) {
        // A newly added listener gets one call moving from MarkColor.default to the current mark.
        if(markListeners.add(listener)) {
            listener.onCardDropped(this,
                MarkColor.default, excerptedMark)
        }
    }

    fun removeMarkListener(listener: CardDropListener) {
        markListeners.remove(listener)
    }

    private val markListeners = UniqueArrayList<CardDropListener>()

    fun applyMarkToView() {
        // Items without a holder are skipped, and the reading view is updated only when one is
        // reachable through the board.
        excerptedItems.forEach {
            it.holder?.updateTheSourcesColor(excerptedMark.colorValue)
        }

        readingView?.setUsingExcerptedMark(excerptedMark)
    }

    val outLinks = UniqueArrayList<MindLink>()
    val inLinks = UniqueArrayList<MindLink>()

    open fun insertOutLink(link: MindLink,
                      index: Int = Int.MAX_VALUE): Boolean {
        // The result of the list's add is not checked; true is returned in every case.
        outLinks.add(index, link)
        return true
    }

    open fun removeOutLink(link: MindLink): Boolean {
        return outLinks.remove(link)
    }

    open fun insertInLink(link: MindLink,
                     index: Int = Int.MAX_VALUE): Boolean {
        inLinks.add(index, link)
        return true
    }

    open fun removeInLink(link: MindLink): Boolean {
        return inLinks.remove(link)
    }

    fun insertExcerptedItem(
        item: ExcerptedItem,
        index: Int = -1): Boolean {
        // A negative index appends, and a larger one is clamped to the size. With 3 items, both -1
        // and 7 become 3.
        var index = if(index < 0) {
            excerptedItems.size
        } else {
            index.coerceAtMost(excerptedItems.size)
        }

        // An item already present is left untouched, including its owner, and false is returned.
        if(!excerptedItems.contains(item)) {
            item.owner = this
            excerptedItems.add(index, item)
            return true
        }

        return false
    }

    fun removeItems(): Boolean {
        // Each item's isAllowed result is ignored. The owner is cleared before the list is
        // emptied.
        excerptedItems.forEach {
            it.isAllowed()
            it.owner = null
        }

        excerptedItems.clear()
        return true
    }

    fun findItemByUuid(uuid: String): ExcerptedItem? {
        // Returns the first item whose uuid matches, or null when none does.
        return excerptedItems.firstOrNull {
            it.uuid == uuid
        }
    }

    open fun createOutLink(copyState: Boolean = false): MindLink {
        // Without copyState the link keeps whatever state its constructor gives. With it,
        // appearance and state come from this card and may be null, unlike copyLinkStateTo, which
        // falls back to defaults.
        val link = MindLink(board, this)
        if(copyState) {
            link.appearance = appearance?.createLinkAppearance()
            link.state = style?.newLinkState()
        }

        return link
    }

    fun detachFirstItem(): Boolean {
        // Returns false for an empty list. Otherwise the result of matchesPredicate with the
        // removal lambda is returned.
        val item = excerptedItems.getOrNull(0) ?: return false
        return item.matchesPredicate {
            item.removeFromDocument()
        }
    }

    fun resolveCard(): MindCard {
        // Falls back to this card when there is no board or findTopCard returns null.
        return board?.findTopCard(this) ?: this
    }

    fun resetDefaults(replace: Boolean = false) {
        if(appearance == null || replace) {
            appearance = CardAppearance.createDefaultCard()
        }

        if(style == null || replace) {
            style = TouchState.createState()
        }

        // The mark is reset regardless of replace. This notifies listeners only if the current
        // mark is not already the default instance.
        excerptedMark = MarkColor.default
    }

    companion object {
        const val DEFAULT_CAPACITY = 8
    }
}
