package app.rallara

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import excerpt.ExcerptDrawable
import excerpt.ExcerptedImage
import excerpt.ExcerptedImageListener

/** An image excerpt drawn inside a card, scaled to the given width. */
class ImageCard(
    width: Float,
    private val paint: Paint,
    parent: RallaRaRoundRectCard,
    override val excerptedItem: ExcerptedImage
) : ExcerptDrawable(parent, excerptedItem), ExcerptedImageListener {

    init {
        this.width = width
        measure(excerptedItem.bitmap)
    }

    /** Without a bitmap the height stays NaN and the card leaves no room for it. */
    private fun measure(bitmap: Bitmap?) {
        height = if (bitmap == null || bitmap.width <= 0) Float.NaN else width * bitmap.height / bitmap.width
    }

    override fun onFileNameChanged(oldValue: String?, newValue: String?) {}

    override fun onContentChanged(oldValue: Bitmap?, newValue: Bitmap?) {
        measure(newValue)
        (drawableCard as RallaRaRoundRectCard).invalidateCard()
    }

    override fun draw(canvas: Canvas): Boolean {
        val bitmap = excerptedItem.bitmap ?: return false
        if (bitmap.isRecycled || height.isNaN()) return false
        canvas.drawBitmap(bitmap, null, RectF(0f, 0f, width, height), paint)
        return true
    }
}
