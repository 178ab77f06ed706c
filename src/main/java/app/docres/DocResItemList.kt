/*
 * Keeps a list of DocResItemInfo entries and reads or writes them as a DocResources XML element
 * that wraps one DocResItemGroup. addItem and removeItem set each item's docResources link to this
 * list while it is a member and clear it on removal. readFromXml sends every parsed item through
 * addItem, so loaded items get that link too. lock is public, but no method here takes it.
 */
package app.docres

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

import net.britefen.reader.docres.DocResManager

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSerializable
import app.diagnostics.forEachChild

class DocResItemList(var manager: DocResManager? = null) : XmlSerializable {

    val items = UniqueArrayList<DocResItemInfo>()

    val lock = ReentrantLock()

    companion object

    fun addItem(newItem: DocResItemInfo): Boolean {
        val current = items.add(newItem)
        // When add returns false, the item's existing docResources link is left untouched.
        if (current)
            newItem.docResources = this
        return current
    }

    fun removeItem(item: DocResItemInfo): Boolean {
        val current = items.remove(item)
        if(current)
            item.docResources = null
        return current
    }

    override fun readFromXml(parser: XmlPullParser) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "DocResources") {
            var eventType = parser.next()
            // Reading stops at the closing DocResources tag or at the end of the document; if the
            // parser is not on a DocResources start tag, nothing is read.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == "DocResItemGroup") {
                            forEachChild(parser, "DocResItemGroup", arrayOf("DocResItemInfo")) {
                                // A new item is created for each call of the block, so parsed
                                // entries never share state.
                                val item = DocResItemInfo()
                                item.readFromXml(parser)
                                addItem(item)
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (parser.name == "DocResources") {
                            return
                        }
                    }
                }
                eventType = parser.next()
            }
        }
    }

    /**
     * 根据uuid查找DocResItemInfo
     *
     * @return DocResItemInfo
     * */
    fun findByUuid(uuid: String): DocResItemInfo? {
        // Returns the first match in list order, or null if no item has this uuid.
        return items.firstOrNull { it.uuid == uuid }
    }

    @Throws(IOException::class)
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        serializer.startTag(null, "DocResources")
        // Extra attributes must be written before the first child start tag, or the serializer
        // cannot attach them to the root.
        for ((key, value) in extAttr)
            serializer.attribute(null, key, value)

        serializer.startTag(null, "DocResItemGroup")
        serializer.attribute(null, "count", items.size.toString())
        items.forEach { it.writeToXml(serializer) }
        serializer.endTag(null, "DocResItemGroup")

        serializer.endTag(null, "DocResources")
    }
}
