/*
 * Link to a material on a page of a document, kept in LinkInfo's fields and stored as a
 * MaterialLink element with DocID, PageID and MaterialId children.
 */
package excerpt

import com.obtenor.paint.gson.LinkInfo
import app.diagnostics.XmlSerializable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class MaterialLink(
	docId: String  = "",
	pageId: String = "",
	materialId:Int =-1,
):LinkInfo(),
	XmlSerializable {

	constructor(linkInfo: LinkInfo):this(linkInfo.noteId,linkInfo.pageId,linkInfo.materialId)

	init {
		this.noteId       = docId
		this.pageId       = pageId
		this.materialId   = materialId
	}

	/**
	 * Alias for the inherited noteId.
	 */
	var docId: String
		get() = super.noteId
		set(value) {
			noteId = value
		}

	companion object {}

	override fun readFromXml(parser: XmlPullParser) {
		// Reads child values until the closing MaterialLink tag. Unknown children are skipped, and
		// a non-numeric MaterialId keeps the old number, which is -1 by default.
		if (parser.eventType != XmlPullParser.START_TAG || parser.name != "MaterialLink") return
		var event: Int = parser.next()

		while (event != XmlPullParser.END_DOCUMENT) {
			when (event) {
				XmlPullParser.START_TAG -> {
					when (parser.name) {
						"DocID"      -> parser.nextText()?.let { this.docId = it }
						"PageID"     -> parser.nextText()?.let { this.pageId = it }
						"MaterialId" -> parser.nextText()?.let {
							it.toIntOrNull()?.let { num ->
								this.materialId = num
							}
						}
					}
				}
				XmlPullParser.END_TAG -> {
					if (parser.name == "MaterialLink") return
				}
			}
			event = parser.next()
		}
	}

	/**
	 * extAttr is not written. Every field is emitted as text, so a default link writes two empty
	 * elements and -1.
	 */
	override fun writeToXml(serializer: XmlSerializer,extAttr: Map<String, String>) {
		serializer.startTag(null, "MaterialLink")

		serializer.startTag(null, "DocID");
		serializer.text(this.docId)
		serializer.endTag(null, "DocID");

		serializer.startTag(null, "PageID");
		serializer.text(this.pageId)
		serializer.endTag(null, "PageID");

		serializer.startTag(null, "MaterialId");
		serializer.text(this.materialId.toString())
		serializer.endTag(null, "MaterialId");

		serializer.endTag(null, "MaterialLink")
	}
}
