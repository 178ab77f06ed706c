/*
 * Renders a note page to a bitmap and runs OCR on it. A shared OcrManager sits in the companion
 * object, guarded by locking on the singleton instance. recognize uses the manager the caller
 * passes in, or else loads the shared one; in that second case it clears and destroys that manager
 * after a single run. It returns null when PanelUtils.isChinese is false, when no manager is
 * available, when the bitmap is too large, or when OCR yields null. An exception or
 * OutOfMemoryError leaves the partly filled result to be returned.
 */
package app.ocr

import android.content.Context
import app.note.createPagePreview
import com.obtenor.ocr.OcrManager
import com.obtenor.ocr.OcrSingleModel
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class OcrRecognizer {
    companion object {

        val instance = OcrRecognizer()

        var ocrManager: OcrManager? = null
        var threshold = 0.4f

        /**
         * Keeps the cached manager unless its predictor reports that it is not loaded; in that
         * case, and when nothing is cached, a fresh manager replaces it.
         */
        fun loadManager(context: Context): OcrManager? {
            synchronized(instance) {
                if (ocrManager != null) {
                    val predictor = ocrManager!!.predictor!!
                    if (!predictor.isLoaded) {
                        ocrManager = OcrManager.getOcrManager(context)
                    }
                } else {
                    ocrManager = OcrManager.getOcrManager(context)
                }
            }
            return ocrManager
        }

        fun hasOcrManager(): Boolean {
            return ocrManager != null
        }
        
    }

    fun recognize(manager: PanelManager, noteInfo: NoteInfo, page: Page, ocr: OcrManager?): OcrPageResult? {
        val result = OcrPageResult()
        if (!PanelUtils.isChinese) {
            return null
        }

        // A null ocr argument means this call owns the manager it loads and must release it in the
        // finally block below.
        val ocr2 = if (ocr == null) loadManager(manager.context) else ocr
        if (ocr2 == null) {
            return null
        }

        val shape = PanelManager.MoveShape()
        val index = manager.pageIndexOf(page)
        val top = index >= 0
        var tick = 0L

        try {
            // When the page was not loaded before the preview was made, its changes are discarded
            // afterwards, so rendering does not leave state behind on it.
            var shouldRelease = !page.isLoaded
            val bitmap = manager.createPagePreview(noteInfo, page, shape, !top, 10000)
            if (shouldRelease && page.isLoaded) {
                page.discardChanges()
            }

            if (bitmap == null || bitmap.isRecycled) {
                return result
            }

            // Pixel cap: 5000x4000 = 20,000,000 passes, while 5000x4001 is rejected and the bitmap
            // is recycled.
            if (bitmap.width * bitmap.height > 20000000) {
                bitmap.recycle()
                return null
            }

            result.time = Utils.currentTime()
            // Pages that carry noteInfo2 use their own limited flag; otherwise fixed-page mode of
            // the note decides.
            val limited = if (page.noteInfo2 != null) page.info.limited  else PanelManager.isFixedPageMode(noteInfo)
            result.limited = limited
            result.height = bitmap.height
            result.width = bitmap.width
            tick = Utils.currentTime()

            val r = try {
                ocr2.ocr(bitmap, threshold)
            } finally {
                // The shared field is cleared only if it still holds this same object, so a
                // manager loaded meanwhile by another call is kept; the bitmap is recycled whether
                // OCR succeeds or throws.
                if (ocr == null) {
                    synchronized(instance) {
                        if (ocrManager === ocr2) {
                            ocrManager = null
                        }
                    }
                    ocr2.destory()
                }
                bitmap.recycle()
            }
            if (r == null) {
                return null
            }

            result.time = Utils.currentTime()
            result.results = OcrSingleModel.toOcrResult(0, r)

            // map result points back to page coordinates for pages without a fixed size
            if (!limited) {
                val rect = shape.rect
                // Points are remapped only when the preview was offset or scaled. For example,
                // rect.left = -100 with scale 0.5 maps x = 300 to (300 - 100) / 0.5 = 400.
                if (rect.left < 0 || rect.top < 0 || !Utils.isFloatEqual(1f, shape.scale)) {
                    for (n in 0 until r.size) {
                        val model = r.getOrNull(n)
                        if (model == null) {
                            continue
                        }

                        for (point in model.points) {
                            point.x = ((point.x + rect.left) / shape.scale).toInt()
                            point.y = ((point.y + rect.top) / shape.scale).toInt()
                        }

                    }
                }
            }
        } catch (e: Exception) {

        } catch (err: OutOfMemoryError) {

        }

        // tick is set just before OCR starts, so the logged time covers OCR and the remapping.
        XLog.dbg("ocr spend: ${Utils.currentTime() - tick}")

        return result
    }
}
