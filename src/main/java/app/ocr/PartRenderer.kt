package app.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix

/** Draws from a stored high-resolution render of a whole PDF page (a "part" file). */
object PartRenderer {
    /**
     * Draws the region of [partFile] under [target] (screen pixels, inside the page as placed by [matrix]) into
     * [bitmap] at [target]. Returns the size of the stored render, empty when it cannot be read.
     */
    @JvmStatic
    fun renderPart(pm: PanelManager, page: Page?, partFile: String, target: Rect, matrix: ShapeMatrix, bitmap: Bitmap): Rect {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(partFile, bounds)
        if (page == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) return Rect()
        val doc = pm.getCurrentDocument()
        val full = Rect(0, 0, pm.getFixedPageWidth(doc, page).toInt(), pm.getFixedPageHeight(doc, page).toInt())
        pm.rectToScreenPos(full, matrix)
        if (full.isEmpty || target.isEmpty) return Rect(0, 0, bounds.outWidth, bounds.outHeight)
        val sx = bounds.outWidth.toFloat() / full.width()
        val sy = bounds.outHeight.toFloat() / full.height()
        val region = Rect(((target.left - full.left) * sx).toInt(), ((target.top - full.top) * sy).toInt(),
            ((target.right - full.left) * sx).toInt(), ((target.bottom - full.top) * sy).toInt())
        if (!region.intersect(0, 0, bounds.outWidth, bounds.outHeight)) return Rect(0, 0, bounds.outWidth, bounds.outHeight)
        val decoder = BitmapRegionDecoder.newInstance(partFile, false) ?: return Rect()
        try {
            val part = decoder.decodeRegion(region, null) ?: return Rect()
            val dest = Rect(full.left + (region.left / sx).toInt(), full.top + (region.top / sy).toInt(),
                full.left + (region.right / sx).toInt(), full.top + (region.bottom / sy).toInt())
            Canvas(bitmap).drawBitmap(part, null, dest, Paint(Paint.FILTER_BITMAP_FLAG))
            part.recycle()
        } finally {
            decoder.recycle()
        }
        return Rect(0, 0, bounds.outWidth, bounds.outHeight)
    }
}
