/*
 * Base of the document records stored as a DocInfo XML element. createFor picks the concrete
 * subclass from the element's type attribute. readFromXml then walks the element's children,
 * handing each start tag to readField until the matching DocInfo end tag. writeToXml emits the
 * start tag, the fields and the end tag through overridable hooks, so subclasses can add their own
 * attributes and fields.
 */
package app.doc

import app.diagnostics.XmlSerializable
import valdevio.ValdeVioInfo
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

abstract class DocInfo(
    var doc: ValdeVioInfo? = null,
    title: String? = null,
    var showInDocTabs: Boolean = false,
    var editable: Boolean = false,
    var isNightMode: Boolean = false,
    var isPdf: Boolean = false
) : XmlSerializable {
    /**
     * A missing title is loaded on demand: ensureLoaded runs only while the field is null, and the
     * field is read again afterwards, so the getter still answers null if loading set nothing.
     */
    var title: String? = title
        get() {
            field?.let {
                return it
            }
            return ensureLoaded().let { field }
        }
    abstract fun getType(): String
    abstract fun getName(): String
    abstract fun getLabel(): String

    companion object {
        const val DEFAULT_TYPE = 8

        /**
         * Expects the parser on a start tag; the exact type value NccDocInfoInTouchNotes gives a
         * NoteDocInfo, and any other or missing type gives a DocResInfo.
         */
        fun createFor(xml: XmlPullParser): DocInfo? {
            if (xml.eventType != XmlPullParser.START_TAG) return null
            return if (xml.getAttributeValue(null, "type") == "NccDocInfoInTouchNotes") NoteDocInfo() else DocResInfo()
        }
    }

    override fun readFromXml(xml: XmlPullParser) {
        if (xml.eventType != XmlPullParser.START_TAG) return
        checkStart(xml)
        // Reaching END_DOCUMENT without a DocInfo end tag also ends the loop, keeping whatever
        // fields were read by then.
        while (true) {
            when (xml.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> readField(xml)
                XmlPullParser.END_TAG -> {
                    if (isDocInfoEnd(xml)) return
                }
            }
        }
        return
    }

    open fun writeDocInfoStart(
        xml: XmlSerializer,
        extAttr: Map<String, String>
    ) {
        xml.startTag(null, "DocInfo")
        xml.attribute(null, "type", getType())
        // Extra attributes come after type and must be written before any child tag, since the
        // serializer accepts attributes only while the start tag is still open.
        extAttr.forEach { (key, value) -> xml.attribute(null, key, value) }
    }

    open fun writeShowInDocTabs(xml: XmlSerializer) {
        xml.startTag(null, "IsShowInDocTabs")
        xml.text("$showInDocTabs")
        xml.endTag(null, "IsShowInDocTabs")
    }

    override fun writeToXml(xml: XmlSerializer, extAttr: Map<String, String>) {
        writeDocInfoStart(xml, extAttr)
        writeShowInDocTabs(xml)
        writeDocInfoEnd(xml)
    }

    open fun writeDocInfoEnd(xml: XmlSerializer) {
        xml.endTag(null, "DocInfo")
    }

    open fun checkStart(xml: XmlPullParser) {
        if (xml.eventType == XmlPullParser.START_TAG) {
            xml.name == "DocInfo"
        }
    }

    open fun readField(xml: XmlPullParser) {
        if (xml.eventType != XmlPullParser.START_TAG) return
        when (xml.name) {
            "IsShowInDocTabs" -> {
                // Only the exact text true or false is accepted; anything else leaves
                // showInDocTabs unchanged.
                xml.nextText()?.toBooleanStrictOrNull()?.also {
                    showInDocTabs = it
                }
            }
        }
    }

    open fun isDocInfoEnd(xml: XmlPullParser) =
        xml.eventType == XmlPullParser.END_TAG && xml.name == "DocInfo"

    /**
     * Called by the [title] getter while the title is still missing.
     */
    abstract fun ensureLoaded(): Boolean
}
