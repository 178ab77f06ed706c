/*
 * Wraps an XmlPull parser factory so that subclasses only supply parseFrom and writeTo. fromXml
 * and toXml set up a UTF-8 parser or serializer around the given stream and hand it to those
 * hooks. The factory is created once per instance. If creating it throws, available stays false
 * and toXml returns false without touching the stream. Any exception while reading or writing is
 * logged and turned into a null or false result, so callers learn of failure only through the
 * return value.
 */
package app.diagnostics

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

abstract class MindMapXmlFactory {
    private lateinit var factory: XmlPullParserFactory
    private var available: Boolean = false

    init {
        try {
            factory = XmlPullParserFactory.newInstance()
            available = true
        } catch (e: Exception) {
            Log.i("touch_mind", "MindMapXmlFactory.init Exception: " + e)
            Log.i("touch_mind", e.stackTraceToString())
        }
    }

    fun fromXml(inStream: InputStream): XmlSerializable? {
        var result: XmlSerializable? = null
        try {
            val parser: MindMapXmlParser = MindMapXmlParser(factory)
            if (parser.isReady()) {
                parser.setInput(inStream, "utf-8");
                result = parseFrom(parser)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "MindMapXmlFactory.fromXml(InputStream) Exception: " + e)
            Log.i("touch_mind", e.stackTraceToString())
        }
        return result
    }

    fun toXml(data: XmlSerializable, outStream: OutputStream): Boolean {
        var result: Boolean = false
        if (!available)
            return false

        try {
            val serializer: MindMapXmlSerializer = MindMapXmlSerializer(factory)
            if (serializer.isReady()) {
                serializer.setOutput(outStream, "utf-8");
                result = writeTo(data, serializer)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "MindMapXmlFactory.toXml(OutputStream) Exception: " + e)
            Log.i("touch_mind", e.stackTraceToString())
        }
        return result
    }

    /**
     * fromXml returns this value unchanged, so returning null here is how a subclass reports a
     * parse failure.
     */
    abstract fun parseFrom(parser: XmlPullParser): XmlSerializable?
    abstract fun writeTo(data: XmlSerializable, serializer: XmlSerializer): Boolean
}
