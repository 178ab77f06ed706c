/*
 * Lays out a text excerpt with a StaticLayout at the card's width and keeps the drawable's height
 * equal to the layout's height. On each text change it lays the text out again and invalidates the
 * parent card so the new height is taken up.
 */
package app.rallara

import android.graphics.Canvas
import android.text.StaticLayout
import android.text.TextPaint
import excerpt.ContentListener
import excerpt.ExcerptDrawable
import excerpt.StringItem
import kotlin.math.max

/** A text excerpt drawn inside a card, wrapped to the given width. */
class TextCard(
    width: Float,
    private val paint: TextPaint,
    parent: RallaRaRoundRectCard,
    override val excerptedItem: StringItem
) : ExcerptDrawable(parent, excerptedItem), ContentListener {
    private var layout: StaticLayout? = null

    init {
        this.width = width
        layoutText(excerptedItem.text)
    }

    private fun layoutText(text: String) {
        // The layout width is kept at least one pixel; a width of 0.4 truncates to 0 and is laid
        // out at 1.
        layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(width.toInt(), 1)).build().also {
            height = it.height.toFloat()
        }
    }

    override fun onTextChanged(oldText: String, newText: String) {
        layoutText(newText)
        (drawableCard as RallaRaRoundRectCard).invalidateCard()
    }

    override fun draw(canvas: Canvas): Boolean {
        val layout = layout ?: return false
        layout.draw(canvas)
        return true
    }
}
