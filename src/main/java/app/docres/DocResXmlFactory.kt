/*
 * Reads and writes the resource index document. parseFrom scans forward for a non-empty
 * DocResources element and lets DocResItemList read it. writeTo locks the list and writes a
 * Version element, then the list's own XML. Both methods catch exceptions, log them and report
 * failure instead of throwing.
 */
package app.docres

import android.util.Log
import app.diagnostics.MindMapXmlFactory
import app.diagnostics.XmlSerializable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.concurrent.TimeUnit

class DocResXmlFactory : MindMapXmlFactory() {
    override fun parseFrom(parser: XmlPullParser): DocResItemList? {
        // foundRoot is set only after readFromXml returns, so an exception while reading the list
        // gives null rather than a partly read list.
        var foundRoot = false
        var docResources: DocResItemList? = null
        try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // An empty DocResources element is skipped, so a file holding only that
                        // gives null, which loadDocRes replaces with a fresh list.
                        if (!parser.isEmptyElementTag) {
                            when (parser.name) {
                                "DocResources" -> {
                                    // When several DocResources elements appear, each one replaces
                                    // the one before, and the last is returned.
                                    docResources = DocResItemList()
                                    docResources.readFromXml(parser)
                                    foundRoot = true
                                }
                            }
                        }
                    }
                }

                eventType = parser.next()
            }
        } catch (ex: Exception) {
            Log.i("touch_mind", "ValdeVioInfoXmlFactory.fromXml(XmlSerializer) Exception: $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        }

        return if (foundRoot)
            docResources
        else
            null
    }

    /**
     * Returns false for data that is not a list, when the lock is not obtained within 100 ms, or
     * when writing throws. The finally block releases the lock only when it was obtained.
     */
    override fun writeTo(data: XmlSerializable, serializer: XmlSerializer): Boolean {
        if (data !is DocResItemList)
            return false

        var isLocked = false
        var isSaved = false

        try {
            // try lock for 100 milliseconds.
            isLocked = data.lock.tryLock(100L, TimeUnit.MILLISECONDS)

            // finish early if failed to lock.
            if (!isLocked)
                return false

            serializer.startDocument("utf-8", true)

            // store version
            serializer.startTag(null, "Version")
            serializer.text("1.0.0.0")
            serializer.endTag(null, "Version")

            data.writeToXml(serializer)

            serializer.endDocument()

            isSaved = true
        } catch (ex: Exception) {
            Log.i("touch_mind", "ValdeVioInfoXmlFactory.toXml(XmlSerializer) Exception: $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        } finally {
            // unlock data.
            if (isLocked)
                data.lock.unlock()
        }

        return isSaved
    }
}
