/*
 * Base class for excerpts kept on a MindCard and paired with an ExcerptSource holder, stored as an
 * ExcerptedItem XML element. Writers call writeAttributes, which opens the tag, then writeBody,
 * then writeEnd, which closes it. Readers get the subclass from parse, then call readStart, then
 * readBody for each child start tag, then isEnd for the closing tag.
 */
package excerpt

import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.XmlSerializable
import app.diagnostics.normalizeHex
import app.doc.DocWindow
import mindmap.MindCard
import net.britefen.reader.reading.ReadingManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

abstract class ExcerptedItem(
	owner: MindCard? =  null,
	uuid: String   = IdGenerator.randomId(),

):XmlSerializable,AccessChecker {

	var owner: MindCard? =owner
	var uuid: String =uuid
		private set
	var holder: ExcerptSource? =null
		set(value){
			// Keeps the link two-way: the old source forgets this excerpt and the new one points
			// at it. Assigning the same source again does nothing.
			if(field!=value){
				field?.excerpt =null
				value?.excerpt    =this
				field       =value
			}
		}

	//阅读管理器
	fun getManager(): ReadingManager?{
		// Walks from the owner to its board and then to the board's owner; any missing link yields
		// null.
		val item=this.owner ?: return null
		val board=item.board ?: return null
		val m=board.owner ?:return null
		return m.getReadingManager()
	}

	internal val sourceInfo: DocWindow?
		get() {
		val m=this.getManager() ?: return null
			return m.editorState
	}

	companion object{
		/**
		 * Returns an empty instance of the subclass named by type, or null for a missing or
		 * unknown type; its content is still to be read.
		 */
		fun parse(parser: XmlPullParser): ExcerptedItem? {
			if (parser.eventType != XmlPullParser.START_TAG) return null
			val typeName = parser.getAttributeValue(null, "type")
			return when (typeName) {
				"ExcerptedString" -> StringItem()
				"ExcerptedImage"  -> ExcerptedImage()
				else -> null
			}
		}
	}

	open fun writeBody(serializer:XmlSerializer){
		holder?.writeToXml(serializer)
	}

	override fun isAllowed(): Boolean {
			return holder?.isAllowed() ?: false
		}

	override fun isRestricted(): Boolean {
			return holder?.isRestricted() ?: false
		}

	open fun writeAttributes(
		serializer:XmlSerializer,
		extAttr:Map<String, String>,
	){
		serializer.startTag(null, "ExcerptedItem")
		serializer.attribute(null, "id", uuid)
		for( entry in extAttr){
			serializer.attribute(null,entry.key,entry.value)
		}
	}

	open fun writeEnd(serializer:XmlSerializer){
		serializer.endTag(null, "ExcerptedItem")
	}

	open fun readStart(parser:XmlPullParser){
		if (parser.eventType != XmlPullParser.START_TAG || parser.name != "ExcerptedItem") return
		val rawId    = parser.getAttributeValue(null, "id")
		// A missing id, or one that normalizeHex turns into null, keeps the generated uuid.
		val tempUuid = rawId?.let { normalizeHex(it) }
		if (tempUuid != null) uuid = tempUuid
	}

	open fun readBody(parser: XmlPullParser){
		if (parser.eventType != XmlPullParser.START_TAG) return
		if (parser.name == "ExcerptSource") {
			// Only an ExcerptSource child is handled here; the source is linked to this item
			// before it reads its own content.
			val rd = ExcerptSource.create(parser)
			rd?.let {
				it.excerpt = this
				it.readFromXml(parser)
				holder = it
			}
		}
	}

	open fun isEnd(parser: XmlPullParser): Boolean {
		return parser.eventType == XmlPullParser.END_TAG
			&& parser.name == "ExcerptedItem"
	}

	open fun matchesPredicate(predicate:(()->Unit)?):Boolean{
		val info=sourceInfo
		val editor=info?.pageListener
		val listener=editor?.listener
		listener?.ignoreItem(this)
		val data=holder
		val matched=data?.visit(predicate) ?: false
		listener?.unignoreItem(this)
		return matched
	}

	open fun removeFromDocument(): Boolean {
		val info=sourceInfo
		val editor=info?.pageListener
		val listener=editor?.listener
		listener?.ignoreItem(this)
		val data=holder
		var removed=true
		// Returns false when there is no holder or it has no content. Otherwise it selects this
		// excerpt in the page controller and returns true.
		if (data?.hasContent() ?: false) {
			sourceInfo?.pageController?.setSelectedExcerpt(this)
		} else {
			removed=false
		}
		listener?.unignoreItem(this)
		return removed
	}
}
