/*
 * Converts a MindMap to XML and back. Writing takes the map's lock, emits a Version element and
 * the map's own XML, then flattens every reachable card and link into two container elements. Each
 * container carries a count attribute, and each item carries its position as an index. Reading
 * walks the parser events, builds the map from its MindMap element, and gathers cards keyed by
 * uuid and links keyed by linkId. It then hands both maps to resolveReferences to wire them
 * together. Any exception is logged and turned into false or null.
 */
package mindmap

import android.util.Log
import app.diagnostics.UniqueArrayList
import app.diagnostics.MindMapXmlFactory as XmlFactory
import app.diagnostics.XmlSerializable
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

@Suppress("SpellCheckingInspection")
class MindMapXmlFactory : XmlFactory() {

    companion object Companion

    /**
     * Returns false for non-MindMap data, when the lock is not obtained within 100 ms, or on any
     * exception; true only once endDocument has run.
     */
    override fun writeTo(data: XmlSerializable, serializer: XmlSerializer): Boolean {
        if (data !is MindMap) return false
        try {
            @Suppress("LocalVariableName")
            var result = false
            // A bounded wait keeps a busy map from blocking the caller; on timeout nothing is
            // written and result stays false.
            if (data.lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    serializer.startDocument("utf-8", true)

                    serializer.startTag(null, "Version")
                    serializer.text("1.0.0.0")
                    serializer.endTag(null, "Version")

                    data.writeToXml(serializer)

                    // collect cards and links
                    val cards = UniqueArrayList<MindCard>()
                    val links = UniqueArrayList<MindLink>()
                    // collectAll fills both lists from the map, so cards and links are written as
                    // flat lists.
                    data.collectAll(cards, links)

                    writeCards(serializer, cards)
                    writeLinks(serializer, links)

                    serializer.endDocument()
                    result = true
                } finally {
                    // Unlocking in finally releases the lock even when serialization throws,
                    // before the outer catch logs the error.
                    data.lock.unlock()
                }
            }
            return result
        } catch (e: Exception) {
            Log.i("touch_mind", "MindMapXmlFactory.toXml() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        }

        return false
    }

    // ================================================================================================================

    fun writeCards(serializer: XmlSerializer, cards: UniqueArrayList<MindCard>) {
        serializer.startTag(null, "MindCards")
        serializer.attribute(null, "count", cards.size.toString())
        // One attributes map is reused, and only "index" is overwritten per card; for example, the
        // third card is written with index "2".
        val attributes = mutableMapOf<String, String>()
        for (i in cards.indices) {
            val card = cards[i]
            attributes["index"] = i.toString()
            card.writeToXml(serializer, attributes)
        }
        serializer.endTag(null, "MindCards")
    }

    fun writeLinks(serializer: XmlSerializer, links: UniqueArrayList<MindLink>) {
        serializer.startTag(null, "MindLinks")
        serializer.attribute(null, "count", links.size.toString())
        // Same scheme as writeCards: the count equals the list size, and each link gets its list
        // position as index.
        val attributes = mutableMapOf<String, String>()
        for (i in links.indices) {
            val link  = links[i]
            attributes["index"] = i.toString()
            link.writeToXml(serializer, attributes)
        }
        serializer.endTag(null, "MindLinks")
    }

    // ================================================================================================================

    override fun parseFrom(parser: XmlPullParser): MindMap? {
        try {
            var result: MindMap? = null
            val cards = hashMapOf<String, MindCard>()
            val links = hashMapOf<String, MindLink>()
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Self-closing tags are skipped, so an empty <MindCards/> adds no cards and leaves
                // the map empty.
                if (eventType == XmlPullParser.START_TAG && !parser.isEmptyElementTag) {
                    when (parser.name) {
                        "MindMap" -> {
                            // If several MindMap elements appear, the last one replaces earlier
                            // results.
                            result = MindMap()
                            result.readFromXml(parser)
                        }
                        "MindCards" -> cards.putAll(readCards(parser))
                        "MindLinks" -> links.putAll(readLinks(parser))
                    }
                }
                eventType = parser.next()
            }
            // Returns null when no MindMap element was read or when resolveReferences does not
            // report true.
            if (result?.resolveReferences(cards, links) == true)
                return result
        } catch (e: Exception) {
            Log.i("touch_mind", "MindMapXmlFactory.fromXml(XmlParser) Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        }

        return null
    }

    // ================================================================================================================

    fun readCards(parser: XmlPullParser): HashMap<String, MindCard> {
        // Expects the parser on the MindCards start tag; otherwise it returns an empty map without
        // moving. It stops at the matching end tag, and a repeated uuid keeps the later card.
        val cards = hashMapOf<String, MindCard>()
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "MindCards") {
            var eventType = parser.next()
            // If the document ends before </MindCards>, the cards gathered so far are returned.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == "MindCard") {
                            val card = MindCard()
                            card.readFromXml(parser)
                            cards[card.uuid] = card
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "MindCards")
                            return cards
                    }
                }
                eventType = parser.next()
            }
        }
        return cards
    }

    fun readLinks(parser: XmlPullParser): HashMap<String, MindLink> {
        // Mirrors readCards for the MindLinks element, keying each link by linkId, so a repeated
        // linkId keeps the last link read.
        val links = hashMapOf<String, MindLink>()
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "MindLinks") {
            var eventType = parser.next()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == "MindLink") {
                            val link = MindLink()
                            link.readFromXml(parser)
                            links[link.linkId] = link
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "MindLinks")
                            return links
                    }
                }
                eventType = parser.next()
            }
        }
        return links
    }
}
