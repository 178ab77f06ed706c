/*
 * Serializes a ValdeVioInfo to XML and reads it back for the snapshot file manager. Writing emits
 * a Version element and hands the body to the info's writeToXml, all while holding the info's
 * lock. Parsing walks the parser's events and passes each non-empty ValdeVioInfo start tag to a
 * new instance's readFromXml.
 */
package valdevio

import android.util.Log
import app.diagnostics.MindMapXmlFactory
import app.diagnostics.XmlSerializable
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class ValdeVioInfoXmlFactory : MindMapXmlFactory() {
    companion object {}
    /**
     * Returns false for any other data type, when the lock is not acquired within 100
     * milliseconds, or when serializing throws; after a lock timeout nothing is written to the
     * serializer.
     */
    override fun writeTo(data: XmlSerializable, serializer: XmlSerializer): Boolean {
        if (data !is ValdeVioInfo) return false
        var result = false
        var locked = false
        try {
            locked = data.lock.tryLock(100, TimeUnit.MILLISECONDS)
            if (locked) {
                serializer.startDocument("utf-8", true)
                serializer.startTag(null, "Version")
                serializer.text("1.0.0.0")
                serializer.endTag(null, "Version")
                data.writeToXml(serializer)
                serializer.endDocument()
                result = true
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "ValdeVioInfoXmlFactory.toXml(XmlSerializer) Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            // Unlocks only when tryLock succeeded, so a timed-out attempt never releases a lock it
            // does not hold.
            if (locked) data.lock.unlock()
        }
        return result
    }
    /**
     * Scans the whole document, so the last ValdeVioInfo element wins. On an exception it returns
     * whatever was parsed before it.
     */
    override fun parseFrom(parser: XmlPullParser): ValdeVioInfo? {
        var valdeVioInfo: ValdeVioInfo? = null
        try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // An empty ValdeVioInfo element is skipped.
                if (eventType == XmlPullParser.START_TAG && !parser.isEmptyElementTag && parser.name == "ValdeVioInfo") {
                    valdeVioInfo = ValdeVioInfo()
                    valdeVioInfo.readFromXml(parser)
                }
                // The scan resumes from wherever readFromXml left the parser.
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "ValdeVioInfoXmlFactory.fromXml(XmlSerializer) Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return valdeVioInfo
    }
}
