/*
 * Abstract, XML-serializable source attached to an excerpted item. The manager, sourceInfo and
 * readingData getters re-resolve on every read through the excerpt's owner, board and board owner,
 * so each is null if any link is missing. Writing goes writeAttributes, then writeBody, then
 * writeEnd; subclasses fill the empty body hooks and supply visiting, recoloring and content
 * checks.
 */
package excerpt

import androidx.compose.ui.graphics.Color
import app.diagnostics.AccessChecker
import app.diagnostics.XmlSerializable
import app.doc.DocSelectedMenu
import app.doc.DocWindow
import net.britefen.reader.reading.ReadingManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

abstract class ExcerptSource(
    var excerpt: ExcerptedItem?
): XmlSerializable, AccessChecker {

    protected val manager: ReadingManager?
        get() = excerpt?.owner?.board?.owner?.getReadingManager()

    protected val sourceInfo: DocSelectedMenu?
        get() = manager?.editorState?.pageController

    internal val readingData: DocWindow?
        get() = manager?.editorState

    /**
     * Opens the ExcerptSource tag and writes each extra attribute; the caller must follow with
     * writeEnd to close it.
     */
    protected open fun writeAttributes(serializer: XmlSerializer, extAttr: Map<String, String>){
        serializer.startTag(null,"ExcerptSource")
        extAttr.forEach { attr-> serializer.attribute(null, attr.key, attr.value) }
    }

    open fun writeEnd(serializer: XmlSerializer){ serializer.endTag(null,"ExcerptSource") }

    open fun readStart(parser: XmlPullParser) {
        // The opening tag is only checked; nothing is read from it
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "ExcerptSource") {
            return
        }
    }

    /**
     * True only at the closing ExcerptSource tag, so a parse loop can stop there.
     */
    open fun isEnd(parser: XmlPullParser): Boolean {
        return parser.eventType == XmlPullParser.END_TAG && parser.name == "ExcerptSource"
    }

    protected open fun writeBody(serializer: XmlSerializer){

    }

    protected open fun readBody(parser: XmlPullParser){

    }

    abstract fun visit(action: (() -> Unit)?): Boolean

    abstract fun updateTheSourcesColor(color: Color)

    abstract fun hasContent(): Boolean

    companion object Factory {
        /**
         * Picks the subclass from the current tag's type attribute; any other or missing value
         * gives null. The TouchNotesExcerptSource value builds a TouchNotesLinkSource.
         */
        fun create(parser: XmlPullParser): ExcerptSource? {
            val attributeValue = parser.getAttributeValue(null,"type")
            val content = if (attributeValue == "ShapeToolExcerptSource")
                ShapeToolExcerptSource()
            else if (attributeValue == "TouchNotesExcerptSource")
                TouchNotesLinkSource()
            else null
            return content
        }
    }
}
