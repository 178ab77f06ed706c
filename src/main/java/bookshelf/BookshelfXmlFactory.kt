/*
 * Serializes a Bookshelf to XML and parses one back. Writing holds the shelf's lock while it emits
 * a Version element, then hands the body to the shelf's writeToXml. Reading scans the pull
 * parser's events for a Bookshelf start tag and hands the parser to a fresh Bookshelf's
 * readFromXml. Both report failure by returning false or null and logging, never by throwing.
 */
package bookshelf

import android.util.Log
import app.diagnostics.MindMapXmlFactory
import app.diagnostics.XmlSerializable
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/**
 * Bookshelf XML 序列化工厂。
 */
internal class BookshelfXmlFactory : MindMapXmlFactory() {
    override fun writeTo(data: XmlSerializable, serializer: XmlSerializer): Boolean {
        // Any other XmlSerializable is refused with false before the lock is touched.
        if (data !is Bookshelf) {
            return false
        }
        var ok = false
        var locked = false
        try {
            // Waits at most 100 ms for the lock. If it is held longer, nothing is written and
            // false is returned. locked records the outcome so finally unlocks only a lock that
            // was actually acquired.
            locked = data.lock.tryLock(100, TimeUnit.MILLISECONDS)
            if (!locked) return false

            serializer.startDocument("utf-8", true)
            serializer.startTag(null, "Version")
            serializer.text("1.0.0.0")
            serializer.endTag(null, "Version")

            data.writeToXml(serializer)

            serializer.endDocument()
            // ok becomes true only after endDocument, so an exception at any earlier step returns
            // false.
            ok = true
        } catch (e: Exception) {
            Log.i(TAG, "BookshelfXmlFactory.toXml(XmlSerializer) Exception: $e")
            Log.i(TAG, e.stackTraceToString())
        } finally {
            if (locked) {
                data.lock.unlock()
            }
        }
        return ok
    }

    override fun parseFrom(parser: XmlPullParser): Bookshelf? {
        var parsed = false
        var shelf: Bookshelf? = null
        try {
            var type = parser.eventType
            while (type != XmlPullParser.END_DOCUMENT) {
                // Self-closing tags are skipped, so an empty Bookshelf element produces no shelf.
                if (type == XmlPullParser.START_TAG && !parser.isEmptyElementTag) {
                    if (TAG_BOOKSHELF == parser.name) {
                        val parsedShelf = Bookshelf()
                        parsedShelf.readFromXml(parser)
                        shelf = parsedShelf
                        // If several Bookshelf elements appear, each fully parsed one replaces the
                        // previous, so the last wins.
                        parsed = true
                    }
                }
                type = parser.next()
            }
        } catch (e: Exception) {
            Log.i(TAG, "BookshelfXmlFactory.fromXml(XmlSerializer) Exception: $e")
            Log.i(TAG, e.stackTraceToString())
        }
        // An exception stops the scan, but a shelf already parsed before it is still returned.
        return if (parsed) shelf else null
    }

    companion object {
        private const val TAG = "touch_mind"
        private const val TAG_BOOKSHELF = "Bookshelf"
    }
}
