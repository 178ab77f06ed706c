/*
 * Fixed set of highlight colours, each carrying a Compose colour that can be written to and read
 * from XML.
 */
package excerpt

import androidx.compose.ui.graphics.Color
import app.diagnostics.XmlSerializable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

//摘录中可以标互不重复的颜色。
enum class MarkColor(colorValue:Color):
	XmlSerializable {
	Yellow(Color(0xFFFFF388)),
	Red   (Color(0xFFFF8B8B)),
	Green (Color(0xFF98E5C1)),
	Blue  (Color(0xFF9ECDFC)),
	Orange(Color(0xFFFC9864)),
	Magenta(Color(0xFFFCC1D8));//粉色

	companion object{
		val default get() = Orange

		/**
		 * Matches the type attribute against each constant's name or its names aliases. Since
		 * names is empty here, only exact names match; anything else gives null.
		 */
		fun parse(parser: XmlPullParser): MarkColor? {
			val type:String? =parser.getAttributeValue(null,"type")
			if (type!=null) {
				for (value in MarkColor.values()) {
					if(type==value.name){
						return value;
					}
					if(type in value.names){
						return value
					}
				}
			}
			return null
		}
	}

	var colorValue:Color =colorValue
		private set
	open val names: Array<String> = arrayOf()


	/**
	 * Attributes go out before startTag, so they land on the element the caller has already
	 * opened.
	 */
	override fun writeToXml(serializer: XmlSerializer,extAttr: Map<String, String>) {
		serializer.attribute(null, "type", name)
		for ((k, v) in extAttr) {
			serializer.attribute(null, k, v)
		}
		serializer.startTag(null, "MarkColor")
		serializer.text(this.colorValue.value.toString())
		serializer.endTag(null, "MarkColor")
	}

	override fun readFromXml(parser: XmlPullParser) {
		if (parser.eventType!=XmlPullParser.START_TAG){
			return
		}
		if ("ExcerptedMark" != parser.name)return
		var event=parser.eventType
		while (true){
			if(event==XmlPullParser.END_DOCUMENT) break
			when(event){
				XmlPullParser.START_TAG ->{
					if ( parser.name=="MarkColor"){
						// The stored text is the packed ULong colour value written by writeToXml.
						// Unparsable text keeps the current colour, which is shared by every use
						// of this constant.
						parser.nextText()?.let {
							it.toULongOrNull()?.let {
								colorValue=Color(it);
							}
						}
					}
				}
				XmlPullParser.END_TAG   ->{
					if ("ExcerptedMark" == parser.name)return
				}
			}
			event =parser.next();
		}
	}
}
