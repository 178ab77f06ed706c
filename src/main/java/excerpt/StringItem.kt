/*
 * Excerpt whose content is a plain string, written as a StringContent child after the holder's
 * XML, with listeners told of each text change.
 */
package excerpt

import app.diagnostics.UniqueArrayList
import mindmap.MindCard
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class StringItem(
	owner: MindCard? =null,
	string: String =""
):ExcerptedItem(owner) {

	var text:String =string
		set(value){
			// Listeners fire only on a real change, including when readBody loads text.
			if(field!=value) {
				val old=field
				field = value
				for (listener in listeners) {
					listener.onTextChanged(old, value)
				}
			}
		}

	private val listeners: UniqueArrayList<ContentListener> = UniqueArrayList()

	companion object {}

	override fun writeBody(serializer: XmlSerializer) {
		super.writeBody(serializer)
		serializer.startTag(null, "StringContent")
		serializer.text(text)
		serializer.endTag(null, "StringContent")
	}

	override fun readFromXml(parser: XmlPullParser) {
		if (parser.eventType != XmlPullParser.START_TAG)return
		// Takes the id from the opening tag, then passes every child start tag to readBody until
		// isEnd sees the closing tag.
		this.readStart(parser)
		var event=parser.next();
		while (event!=XmlPullParser.END_DOCUMENT){
			when(event){
				XmlPullParser.START_TAG->{
					this.readBody(parser)
				}
				XmlPullParser.END_TAG  ->{
					if(this.isEnd(parser))return
				}
			}
			event=parser.next();
		}
	}

	override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
		this.writeAttributes(serializer, extAttr)
		this.writeBody(serializer);
		this.writeEnd(serializer);
	}

	override fun writeAttributes(serializer:XmlSerializer,extAttr:Map<String, String>){
		super.writeAttributes(serializer,extAttr);
		serializer.attribute(null, "type", "ExcerptedString");
	}


	override fun readBody(parser: XmlPullParser) {
		if (parser.eventType != XmlPullParser.START_TAG) return
		if (parser.name == "StringContent") {
			parser.nextText()?.let {
				this.text = it
			}
		} else {
			super.readBody(parser)
		}
	}

	fun addListener(listener:ContentListener){
		// A newly added listener immediately gets the empty string as the old text and the current
		// text as the new, so it starts in sync. An add that returns false sends nothing.
		if(listeners.add(listener)){
			listener.onTextChanged("",this.text);
		}
	}

	fun removeListener(listener:ContentListener){
		listeners.remove(listener);
	}


}
