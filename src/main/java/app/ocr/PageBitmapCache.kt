package app.ocr

import android.graphics.Bitmap
import com.obtenor.paint.core.ShapeMatrix

/**
 * A rendered PDF page kept for one document page, matrix and view size; a few are kept, the oldest dropped first.
 */
class PageBitmapCache(path: String?, docIndex: Int?, matrix: ShapeMatrix, width: Int, height: Int) {
    private val key = "$path|$docIndex|${matrix.offsetX},${matrix.offsetY},${matrix.scaleX},${matrix.scaleY}|${width}x$height"

    fun get(): Bitmap? = synchronized(entries) {
        entries[key]?.takeIf { !it.isRecycled }
    }

    /** With [copy], a copy is kept, so the caller may recycle its bitmap. */
    fun put(bitmap: Bitmap, copy: Boolean) {
        val kept = if (copy) bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false) ?: return else bitmap
        synchronized(entries) {
            entries.remove(key)
            entries[key] = kept
            while (entries.size > MAX_ENTRIES) {
                val oldest = entries.keys.first()
                entries.remove(oldest)
            }
        }
    }

    companion object {
        private const val MAX_ENTRIES = 4
        private val entries = LinkedHashMap<String, Bitmap>()
    }
}
