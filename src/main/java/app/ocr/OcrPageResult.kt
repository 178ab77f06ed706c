/*
 * Holds one page's OCR boxes, the size of the bitmap they were read from, and timing; toPdfModel
 * wraps them as a single NoteOcrModel whose rect spans (0,0) to (width,height).
 */
package app.ocr

import android.graphics.Rect
import com.obtenor.ocr.NoteOcrModel
import com.obtenor.ocr.OcrSingleModel
import com.obtenor.ocr.PdfOcrModel
import java.util.Collections

class OcrPageResult {

    var height: Int = 0
    var width: Int = 0

    var limited: Boolean = false
    var results: MutableList<OcrSingleModel> = ArrayList()
    var time: Long = 0

    fun toPdfModel(path: String): PdfOcrModel {
        val rect = Rect(0, 0, width, height)
        val list = Collections.singletonList(NoteOcrModel(path, rect, results, time))
        return PdfOcrModel(path, list)
    }

}
