/*
 * Writes XML through a serializer made by the given factory, changing only the character data
 * passed to text(). Both text overloads replace each char in the listed control, surrogate and
 * U+FFFE/U+FFFF ranges with a backslash, "u", uppercase hex and a semicolon, which
 * MindMapXmlParser's pattern reads back. Tags, attributes, CDATA, comments and every other call go
 * through unchanged. As in the parser, the inner serializer may never be created, so isReady() has
 * to be checked before use.
 */
package app.diagnostics

import android.util.Log
import java.io.OutputStream
import java.io.Writer
import java.util.Locale
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

class MindMapXmlSerializer(factory: XmlPullParserFactory): XmlSerializer
{
    private lateinit var serializer: XmlSerializer

    private var ready:Boolean = false

    companion object
    {
        // Replaces characters not allowed in XML text by "\uXXXX;" escapes
        private fun removeInvalidChars(s:String): String
        {
            return Regex("""[\u0000-\u0008\u000B-\u000C\u000E-\u001F\uD800-\uDFFF\uFFFE-\uFFFF]""").replace(s) { matchedTerm ->
                val sb:StringBuilder = StringBuilder()
                for(c:Char in matchedTerm.value.toCharArray())
                {
                    // Locale.ROOT keeps the hex digits uppercase in every locale, which the
                    // parser's [0-9A-F] pattern needs.
                    sb.append(
                        "\\u${Integer.toHexString(
                            c.code
                        ).uppercase(Locale.ROOT)};"
                    )
                }

                sb.toString()
            }
        }
    }

    init
    {
        try
        {
            // newSerializer() may throw. The error is logged and ready stays false.
            serializer = factory.newSerializer()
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

    fun isReady():Boolean
    {
        return ready
    }


    override fun setOutput(os: OutputStream?, encoding: String?)
    {
        serializer.setOutput(os, encoding)
    }

    override fun setOutput(writer: Writer?)
    {
        serializer.setOutput(writer)
    }

    override fun startDocument(encoding: String?, standalone: Boolean?)
    {
        serializer.startDocument(encoding, standalone)
    }

    override fun endDocument()
    {
        serializer.endDocument()
    }

    override fun setPrefix(prefix: String?, namespace: String?)
    {
        serializer.setPrefix(prefix, namespace)
    }

    override fun getPrefix(namespace: String?, generatePrefix: Boolean): String?
    {
        return serializer.getPrefix(namespace, generatePrefix)
    }

    override fun getDepth(): Int
    {
        return serializer.depth
    }

    override fun getNamespace(): String?
    {
        return serializer.namespace
    }

    override fun getName(): String?
    {
        return serializer.name
    }

    override fun startTag(namespace: String?, name: String?): XmlSerializer
    {
        return serializer.startTag(namespace, name)
    }

    override fun attribute(namespace: String?, name: String?, value: String?): XmlSerializer
    {
        // Attribute values are written without this escaping, and the parser likewise does not
        // decode attributes.
        return serializer.attribute(namespace, name, value)
    }

    override fun endTag(namespace: String?, name: String?): XmlSerializer
    {
        return serializer.endTag(namespace, name)
    }

    override fun text(text: String?): XmlSerializer
    {
        var cleanedText:String? = text

        if(cleanedText != null)
        {
            cleanedText = removeInvalidChars(cleanedText)
        }

        // Null text is handed on unchanged.
        return serializer.text(cleanedText)
    }

    override fun text(
        buffer: CharArray?,
        start: Int,
        length: Int): XmlSerializer
    {
        var cleanedText: String? = null

        if(buffer != null)
        {
            // Only the given slice is copied. If start and length fall outside the buffer, the
            // String constructor throws.
            cleanedText = String(buffer, start, length)
        }

        if(cleanedText != null)
        {
            cleanedText = removeInvalidChars(cleanedText)
        }

        // Escaping can lengthen the text, since one char becomes at least four, so the new array
        // is written from offset 0 with its own length. A null buffer reaches the inner serializer
        // as null with length 0.
        return serializer.text((cleanedText?.toCharArray()), 0, (cleanedText?.length ?: 0))
    }

    override fun cdsect(text: String?)
    {
        // CDATA, entity references, comments and the other raw sections are written as given, with
        // no escaping.
        serializer.cdsect(text)
    }

    override fun entityRef(text: String?)
    {
        serializer.entityRef(text)
    }

    override fun processingInstruction(text: String?)
    {
        serializer.processingInstruction(text)
    }

    override fun comment(text: String?)
    {
        serializer.comment(text)
    }

    override fun docdecl(dd: String?)
    {
        serializer.docdecl(dd)
    }

    override fun ignorableWhitespace(text: String?)
    {
        serializer.ignorableWhitespace(text)
    }

    override fun flush()
    {
        serializer.flush()
    }

    override fun setFeature(name: String?, state: Boolean)
    {
        serializer.setFeature(name, state)
    }

    override fun getFeature(name: String?): Boolean
    {
        return serializer.getFeature(name)
    }

    override fun setProperty(name: String?, value: Any?)
    {
        serializer.setProperty(name, value)
    }

    override fun getProperty(name: String?): Any
    {
        return serializer.getProperty(name)
    }

}
