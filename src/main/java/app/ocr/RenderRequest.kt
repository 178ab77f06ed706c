package app.ocr

import android.graphics.Bitmap
import app.note.Document
import com.obtenor.paint.core.ShapeMatrix

/** One render of a PDF page: the document, its page, the matrix and the target bitmap. */
class RenderRequest {
    @JvmField var document: Document? = null
    @JvmField var docIndex: Int? = null
    @JvmField val matrix = ShapeMatrix()
    @JvmField var bitmap: Bitmap? = null
}
