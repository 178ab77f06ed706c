/*
 * Walks an XML pull parser from its current event to the end of the document and fills a
 * VectorIcon. The vector tag sets the viewport size, and each path tag adds one VectorPath with
 * its data and colours. Other tags, such as group, are passed over.
 */
package la

import android.content.Context
import android.content.res.XmlResourceParser
import android.graphics.Color
import androidx.core.graphics.PathParser
import ja.VectorIcon
import org.xmlpull.v1.XmlPullParser

/** Reads a <vector> resource: its viewport size and every <path> with name, data and colours. */
object VectorDrawableParser {
    private const val NS = "http://schemas.android.com/apk/res/android"

    @JvmStatic
    fun inflate(icon: VectorIcon, parser: XmlResourceParser, context: Context) {
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "vector" -> {
                        icon.width = parser.getAttributeFloatValue(NS, "viewportWidth", 0f)
                        icon.height = parser.getAttributeFloatValue(NS, "viewportHeight", 0f)
                    }
                    "path" -> {
                        val path = VectorIcon.VectorPath(parser.getAttributeValue(NS, "name"))
                        // Without pathData the path stays empty but is still added to the icon.
                        parser.getAttributeValue(NS, "pathData")?.let { path.addPath(PathParser.createPathFromPathData(it)) }
                        path.fillColor = color(parser, "fillColor", context)
                        path.strokeColor = color(parser, "strokeColor", context)
                        path.fillAlpha = parser.getAttributeFloatValue(NS, "fillAlpha", 1f)
                        path.strokeAlpha = parser.getAttributeFloatValue(NS, "strokeAlpha", 1f)
                        path.lineWidth = parser.getAttributeFloatValue(NS, "strokeWidth", 0f)
                        icon.paths.add(path)
                    }
                }
            }
            event = parser.next()
        }
    }

    private fun color(parser: XmlResourceParser, attr: String, context: Context): Int {
        // A resource reference such as @color/x takes priority and is resolved through the
        // context; a missing attribute gives transparent.
        val res = parser.getAttributeResourceValue(NS, attr, 0)
        if (res != 0) return context.getColor(res)
        val value = parser.getAttributeValue(NS, attr) ?: return Color.TRANSPARENT
        // A literal such as "#FF0000" is parsed to 0xFFFF0000; any other value is read as the
        // integer the compiled resource stores.
        return if (value.startsWith("#")) Color.parseColor(value) else parser.getAttributeIntValue(NS, attr, Color.TRANSPARENT)
    }
}
