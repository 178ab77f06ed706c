/*
 * Reads XML by handing every XmlPullParser call to a parser made by the given factory, changing
 * only the text that comes back. getText, getTextCharacters and nextText run their text through
 * decodeUtfEscapes, so each escape becomes one char again. Names, attributes, events and positions
 * pass through exactly as the inner parser reports them. Construction tries once to create the
 * inner parser, so callers should check isReady() first: if creation failed, the lateinit field
 * stays unset and every delegated call throws UninitializedPropertyAccessException.
 */
package app.diagnostics

import android.util.Log
import java.io.InputStream
import java.io.Reader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class MindMapXmlParser(factory: XmlPullParserFactory): XmlPullParser
{

    // Assigned only in init and never reassigned, so it stays uninitialized for the object's whole
    // life when the factory throws.
    private lateinit var parser: XmlPullParser

    // Becomes true only after newPullParser() has returned.
    private var ready:Boolean = false

    companion object
    {

        // Turns "\uXXXX;" escapes written by MindMapXmlSerializer back into characters
        private fun decodeUtfEscapes(s:String): String
        {
            return Regex("""\\u[0-9A-F]{1,8};""").replace(s) { matchedTerm ->

                var retVal:String = matchedTerm.value

                // retVal starts as the whole match, so if anything below fails, the escape is kept
                // as it was and reading goes on.
                try
                {
                    val code:Int = matchedTerm.value.subSequence(2, matchedTerm.value.length -1).toString().toInt(16)
                    if(code < Char.MIN_VALUE.code || code > Char.MAX_VALUE.code)
                    {
                        throw IllegalArgumentException("Invalid Char code: $code")
                    }
                    retVal = code.toChar().toString()
                }
                catch(ex:Exception)
                {
                    // Failures are only logged, and the match stays unchanged.
                    Log.i("touch_mind",
                        "MindMapXmlParser.decodeUtfEscape() Exception: $ex"
                    )
                    Log.i("touch_mind",
                        ex.stackTraceToString()
                    )
                }

                // The lambda's last value replaces the match in the result string.
                retVal
            }
        }

    }

    // newPullParser() may throw. The exception is logged and swallowed, so the constructor still
    // returns, with ready left false.
    init
    {
        try
        {
            parser = factory.newPullParser()
            ready = true
        }
        catch(ex:Exception)
        {
            Log.i("touch_mind",
                "MindMapXmlSerializer.init Exception: $ex"
            )
            Log.i("touch_mind",
                ex.stackTraceToString()
            )
        }
    }

    // Every other method reads parser directly, so callers need this check before any of them.
    fun isReady():Boolean
    {
        return ready
    }

    override fun defineEntityReplacementText(entityName: String?, replacementText: String?)
    {
        parser.defineEntityReplacementText(entityName, replacementText)
    }

    override fun getAttributeCount(): Int
    {
        return parser.attributeCount
    }

    override fun getAttributeName(index: Int): String
    {
        return parser.getAttributeName(index)
    }

    override fun getAttributeNamespace(index: Int): String
    {
        return parser.getAttributeNamespace(index)
    }

    override fun getAttributePrefix(index: Int): String?
    {
        return parser.getAttributePrefix(index)
    }

    override fun getAttributeType(index: Int): String
    {
        return parser.getAttributeType(index)
    }

    override fun getAttributeValue(index: Int): String
    {
        // Attribute values are returned raw, and escapes inside them are not decoded.
        return parser.getAttributeValue(index)
    }

    override fun getAttributeValue(namespace: String?, name: String?): String?
    {
        return parser.getAttributeValue(namespace, name)
    }

    override fun getColumnNumber(): Int
    {
        return parser.columnNumber
    }

    override fun getDepth(): Int
    {
        return parser.depth
    }

    override fun getEventType(): Int
    {
        return parser.eventType
    }

    override fun getFeature(name: String?): Boolean
    {
        return parser.getFeature(name)
    }

    override fun getInputEncoding(): String?
    {
        return parser.inputEncoding
    }

    override fun getLineNumber(): Int
    {
        return parser.lineNumber
    }

    override fun getName(): String?
    {
        return parser.name
    }

    override fun getNamespace(): String?
    {
        return parser.namespace
    }

    override fun getNamespace(prefix: String?): String?
    {
        return parser.getNamespace(prefix)
    }

    override fun getNamespaceCount(depth: Int): Int
    {
        return parser.getNamespaceCount(depth)
    }

    override fun getNamespacePrefix(pos: Int): String?
    {
        return parser.getNamespacePrefix(pos)
    }

    override fun getNamespaceUri(pos: Int): String?
    {
        return parser.getNamespaceUri(pos)
    }

    override fun getPositionDescription(): String?
    {
        return parser.positionDescription
    }

    override fun getPrefix(): String?
    {
        return parser.prefix
    }

    override fun getProperty(name: String?): Any
    {
        return parser.getProperty(name)
    }

    override fun getText(): String?
    {
        val rawText:String? = parser.text
        // Null text, for events that carry none, passes through. Otherwise each escape is
        // replaced, so the result can be shorter than the raw text.
        return if(rawText != null) decodeUtfEscapes(rawText) else rawText
    }

    override fun getTextCharacters(holderForStartAndLength: IntArray?): CharArray?
    {
        // The inner parser writes the start and length of the text inside its own buffer into the
        // holder.
        var rawTextCharArray = parser.getTextCharacters(holderForStartAndLength)

        if(rawTextCharArray != null && holderForStartAndLength != null)
        {
            rawTextCharArray = decodeUtfEscapes(String(rawTextCharArray, holderForStartAndLength[0], holderForStartAndLength[1])).toCharArray()
            // Both holder entries are reset, so callers that index through the holder read the new
            // array from 0 to its full size.
            holderForStartAndLength[0] = 0
            holderForStartAndLength[1] = rawTextCharArray.size
        }

        // With a null holder the slice is unknown, so the inner parser's buffer is returned
        // undecoded.
        return rawTextCharArray
    }

    override fun isAttributeDefault(index: Int): Boolean
    {
        return parser.isAttributeDefault(index)
    }

    override fun isEmptyElementTag(): Boolean
    {
        return parser.isEmptyElementTag
    }

    override fun isWhitespace(): Boolean
    {
        return parser.isWhitespace
    }

    // Event navigation is delegated unchanged, and decoding happens only when text is read.
    override fun next(): Int
    {
        return parser.next()
    }

    override fun nextTag(): Int
    {
        return parser.nextTag()
    }

    override fun nextText(): String?
    {
        // nextText() reads the content of a text-only element, and that content is decoded the
        // same way as in getText().
        val rawText:String? = parser.nextText()
        return if(rawText != null) decodeUtfEscapes(rawText) else rawText
    }

    override fun nextToken(): Int
    {
        return parser.nextToken()
    }

    override fun require(type: Int, namespace: String?, name: String?)
    {
        parser.require(type, namespace, name)
    }

    override fun setFeature(name: String?, state: Boolean)
    {
        parser.setFeature(name, state)
    }

    override fun setInput(inputStream: InputStream?, inputEncoding: String?)
    {
        parser.setInput(inputStream, inputEncoding)
    }

    override fun setInput(reader: Reader?)
    {
        parser.setInput(reader)
    }

    override fun setProperty(name: String?, value: Any?)
    {
        parser.setProperty(name, value)
    }

}
