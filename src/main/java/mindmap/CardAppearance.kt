package mindmap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import app.diagnostics.XmlSerializable
import app.rallara.RallaRaCard
import app.rallara.RallaRaRoundRectCard
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/**
 * Represents the visual appearance of a MindCard.
 */
abstract class CardAppearance(card: MindCard?) : XmlSerializable {

    /**
     * The setter assigns the new card first, then calls onCardChanged with both the old and new
     * values.
     */
    var card: MindCard? = card
        set(newValue) {
            val old = field
            field = newValue
            onCardChanged(old, newValue)
        }

    /**
     * NaN means unset. getBounds returns the (-1, -1, -1, -1) sentinel until both the center and
     * the size are set.
     */
    var centerX: Float = Float.NaN
    var centerY: Float = Float.NaN
    open var width: Float = Float.NaN
    open var height: Float = Float.NaN

    var selected: Boolean = false
    var locked: Boolean = false

    abstract fun onCardChanged(oldCard: MindCard?, newCard: MindCard?)

    /**
     * Returns the bounds built from the center and the size,
     * or (-1, -1, -1, -1) if any edge is NaN.
     *
     * @return       Bounds of the underneath shape
     */
    fun getBounds(): RectF {
        // Edges are half the size either side of the center. For example, centerX 100 and width 40
        // give left 80 and right 120.
        val left = centerX - width / 2
        val top = centerY - height / 2
        val right = centerX + width / 2
        val bottom = centerY + height / 2

        return if (!left.isNaN() && !top.isNaN() && !right.isNaN() && !bottom.isNaN()) {
            RectF(left, top, right, bottom)
        } else {
            // This zero-size rect at (-1, -1) stands for missing geometry, so no NaN edge ever
            // leaves this method.
            RectF(-1f, -1f, -1f, -1f)
        }
    }

    abstract fun drawSelf(canvas: Canvas, matrix: Matrix): Boolean
    abstract fun drawWithTransform(canvas: Canvas, globalTransform: Matrix, localTransform: Matrix): Boolean
    abstract fun drawHighlight(canvas: Canvas, globalTransform: Matrix): Boolean
    abstract fun createLinkAppearance(): MindLinkAppearance
    abstract fun copy(): CardAppearance

    fun getContext(): Context? {
        return card?.board?.owner?.getReadingManager()?.context
    }

    /**
     * Parses and initializes this object from XML.
     *
     * @param parser          XML parser reading the structured document
     */
    override fun readFromXml(parser: XmlPullParser) {
        // Reading starts only when the parser is on an Appearance start tag. Otherwise the parser
        // is left where it was.
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == TAG_APPEARANCE) {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            TAG_CENTER_X -> {
                                // nextText consumes up to the CenterX end tag. Empty or unparsable
                                // text keeps the current value.
                                parser.nextText()?.toFloatOrNull()?.let { centerX = it }
                            }
                            TAG_CENTER_Y -> {
                                parser.nextText()?.toFloatOrNull()?.let { centerY = it }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Returns with the parser on the Appearance end tag. Unknown child tags
                        // are walked past event by event.
                        if (parser.name == TAG_APPEARANCE) return
                    }
                }
                eventType = parser.next()
            }
        }
    }

    /**
     * Writes/serializes the content of this object into XML.
     *
     * @param serializer      XML serializer for the structured document
     * @param extAttr         Additional attributes
     */
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // Only the center is written; size, selection and lock are not persisted. No enclosing
        // Appearance tag is written here.
        serializer.startTag(null, TAG_CENTER_X)
        serializer.text(centerX.toString())
        serializer.endTag(null, TAG_CENTER_X)

        serializer.startTag(null, TAG_CENTER_Y)
        serializer.text(centerY.toString())
        serializer.endTag(null, TAG_CENTER_Y)
    }

    companion object {
        /** XML tag for card appearance element. */
        private const val TAG_APPEARANCE = "Appearance"
        /** XML tag for center X coordinate. */
        private const val TAG_CENTER_X = "CenterX"
        /** XML tag for center Y coordinate. */
        private const val TAG_CENTER_Y = "CenterY"
        /** Array of supported card type names. */
        val TYPE_NAMES = arrayOf("RallaRaRoundRectCard")

        fun createDefaultCard(): RallaRaRoundRectCard {
            return RallaRaCard.createDefault()
        }

        /**
         * Parses card appearance type from XML parser.
         *
         * @param parser XML parser to read from
         * @return CardAppearance instance or null if type unknown
         */
        fun parseCard(parser: XmlPullParser): CardAppearance? {
            val type = parser.getAttributeValue(null, "type")

            // The type attribute must match a name in TYPE_NAMES exactly. A missing or unknown
            // type yields null.
            return when (type) {
                "RallaRaRoundRectCard" -> RallaRaRoundRectCard()
                else -> null
            }
        }
    }
}
