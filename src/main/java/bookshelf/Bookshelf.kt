package bookshelf

import app.diagnostics.XmlSerializable
import net.britefen.reader.bookshelf.BookshelfManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.concurrent.locks.ReentrantLock

/**
 * The shelf: one root folder, written inside a Bookshelf element. BookshelfXmlFactory holds the
 * lock while it writes.
 */
class Bookshelf : XmlSerializable {
    val lock = ReentrantLock()
    private val rootFolder = BookshelfFolder(this)
    private var manager: BookshelfManager? = null

    fun getRootFolder(): BookshelfFolder = rootFolder

    fun getManager(): BookshelfManager? = manager

    fun setManager(value: BookshelfManager?) {
        manager = value
    }

    /**
     * Adds to the root folder each stored note or book that is not yet on the shelf. True when
     * anything was added.
     */
    fun mergeItems(items: List<BookshelfItem>): Boolean {
        val present = HashSet<String>()
        rootFolder.forEachItem { present.add(it.uuid); true }
        var changed = false
        for (item in items) {
            if (item.uuid !in present && rootFolder.addItem(item)) changed = true
        }
        return changed
    }

    override fun writeToXml(serializer: XmlSerializer, relatedItems: Map<String, String>) {
        serializer.startTag(null, "Bookshelf")
        for ((key, value) in relatedItems) serializer.attribute(null, key, value)
        rootFolder.writeToXml(serializer)
        serializer.endTag(null, "Bookshelf")
    }

    override fun readFromXml(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "Bookshelf") return
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "BookshelfItemInfo") {
                rootFolder.readFromXml(parser)
            } else if (event == XmlPullParser.END_TAG && parser.name == "Bookshelf") {
                break
            }
            event = parser.next()
        }
    }
}
