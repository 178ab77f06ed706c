/*
 * Keeps a list of links and optional material ids, built from an intent's JSON extras and sent out
 * again as a broadcast. writeToXml writes the base and type attributes, then the body with a
 * LinkInfos block and a MaterialIds element, then the end. readFromXml hands each start tag to
 * readBody, which restores those two elements and passes other tags to the base class.
 */
package excerpt

import androidx.compose.ui.graphics.Color
import android.content.Intent
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.forEachChild
import app.diagnostics.fromJson2
import app.diagnostics.toJson2
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.material.MaterialIds
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class TouchNotesLinkSource : ExcerptSource {
    companion object {
        /**
         * Returns null only when neither extra parses; an intent with only ids still gives a
         * source, but with no links.
         */
        fun fromIntent(intent: Intent): TouchNotesLinkSource? {
            val item = TouchNotesLinkSource()

            val vStr = intent.getStringExtra("link")
            val link = vStr?.fromJson2<LinkInfo>()
            if (link != null) {
                item.links.add(link)
            }

            val xStr = intent.getStringExtra("ids")
            val ids = xStr?.fromJson2<MaterialIds>()
            if (ids != null) {
                item.materialIds = ids
            }

            if (link == null && ids == null) {
                return null
            }

            return item
        }
    }

    /**
     * Only the first entry is used by createJumpIntent.
     */
    val links = UniqueArrayList<LinkInfo>()
    var materialIds: MaterialIds? = null

    constructor(item: ExcerptedItem? = null) : super(item)

    override fun isAllowed() = true
    override fun isRestricted() = true
    override fun hasContent() = false

    // Writes every link as JSON inside LinkInfos (with its index), then the material ids as JSON.
    override fun writeBody(serializer: XmlSerializer) {
        // The base body goes first, so the parent's elements come before the link data.
        super.writeBody(serializer)

        serializer.apply {
            run {
                val tag = "LinkInfos"
                startTag(null, tag)
                // The count is the full list size, even when a link fails to serialize and its
                // LinkInfo child is skipped.
                attribute(null, "count", links.size.toString())
                for (i in 0 until links.size) {
                    val item = links[i]
                    val v = item.toJson2()
                    if (v != null) {
                        val name = "LinkInfo"
                        startTag(null, name)
                        // The index lets readBody put each link back in its position.
                        attribute(null, "index", i.toString())
                        text(v)
                        endTag(null, name)
                    }
                }
                endTag(null, tag)
            }
            run {
                val item: MaterialIds? = materialIds
                val v: String? = item?.let { item.toJson2() }
                if (v != null) {
                    val name = "MaterialIds"
                    startTag(null, name)
                    text(v)
                    endTag(null, name)
                }
            }
        }
    }

    override fun readFromXml(parser: XmlPullParser) {
        // Must start on this element's start tag; otherwise nothing is read.
        if (parser.eventType != XmlPullParser.START_TAG) return

        readStart(parser)

        // Stops when isEnd accepts an end tag or the document ends, so other end tags do not end
        // the loop.
        var eventType = parser.next()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    readBody(parser)
                }
                XmlPullParser.END_TAG -> {
                    if (isEnd(parser)) break
                }
                else -> {
                }
            }
            eventType = parser.next()
        }
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        writeAttributes(serializer, extAttr)
        writeBody(serializer)
        writeEnd(serializer)
    }

    override fun writeAttributes(serializer: XmlSerializer, extAttr: Map<String, String>) {
        super.writeAttributes(serializer, extAttr)

        run {
            serializer.attribute(null, "type", "TouchNotesExcerptSource")
        }
    }

    override fun readBody(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return

        val tag = parser.name
        if (tag == "LinkInfos") {
            val infos = OrderedInsertList<LinkInfo>()

            // Links with an index are put at that position and others are appended; JSON that does
            // not parse is dropped.
            forEachChild(parser, "LinkInfos", arrayOf("LinkInfo")) { _ ->
                var index: Int? = null
                parser.getAttributeValue(null, "index").also { value -> if (value != null) index = value.toIntOrNull() }
                val json = parser.nextText()
                val o = json?.fromJson2<LinkInfo>()

                if (o != null) {
                    if (index != null) {
                        infos.put(index!!, o)
                    } else {
                        infos.add(o)
                    }
                }
            }

            // Replaces the links rather than merging, so reading twice does not add them twice.
            links.clear()
            links.addAll(infos.toList())
            return
        }
        if (tag == "MaterialIds") {
            val json = parser.nextText()
            val item = json?.fromJson2<MaterialIds>()
            if (item != null) {
                this.materialIds = item
            }
            return
        }

        // Any other tag is read by the base class.
        super.readBody(parser)
    }

    override fun updateTheSourcesColor(color: Color) {}

    override fun visit(finish: (() -> Unit)?): Boolean {
        // Returns false without broadcasting when there is no context or no jump intent.
        val context = panelManager?.context ?: return false
        val intent = createJumpIntent() ?: return false
        context.sendBroadcast(intent)
        if (finish != null) {
            finish()
        }
        // Returns false even after broadcasting and calling finish.
        return false
    }

    fun createJumpIntent(): Intent? {
        val intent = Intent("net.britefen.action.jump_link")
        // With no first link, or one that does not serialize, there is no intent; the ids extra is
        // optional.
        val link = links.getOrNull(0) ?: return null
        val json = link.toJson2() ?: return null
        intent.putExtra("link", json)

        val ids = materialIds?.toJson2()
        if (ids != null) {
            intent.putExtra("ids", ids)
        }
        return intent
    }

    /**
     * Resolved on each access; it is null if the manager, its editor state or the panel manager is
     * null.
     */
    val panelManager: PanelManager?
        get() = manager?.editorState?.getPanelManager()
}
