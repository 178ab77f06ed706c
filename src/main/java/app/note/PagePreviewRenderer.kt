/*
 * Draws one layer, selected by pageId, of a page into a preview bitmap and returns it. A page that
 * is not loaded is loaded for the call and its changes are discarded afterwards. Fixed-page notes
 * clip to the page's on-screen bounds and, in continuous layouts, also draw the previous page's
 * layer. Other notes draw through a uniform scale and limit drawing to the cropped image region.
 * In both paths DocumentSelector and AreaSelector items are left out.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.MaterialList
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.XLog

/**
 * 把页面某一图层的素材渲染成预览位图。
 */
object PagePreviewRenderer {

    @JvmStatic
    fun renderPagePreview(
        panelManager: PanelManager,
        document: Document?,
        noteInfo: NoteInfo,
        page: Page?,
        pageIndex: Int,
        existingCanvas: Canvas?,
        existingBitmap: Bitmap?,
        viewWidth: Int,
        viewHeight: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int,
        matrix: ShapeMatrix?,
        pageId: Int
    ): Bitmap? {
        var result: Bitmap? = null
        var preview: Bitmap? = existingBitmap
        var canvas = existingCanvas
        val reference = ShapeMatrix()
        if (page == null) {
            return null
        }

        // 页面未加载时临时加载，渲染完再释放
        var disposeAfterRender = false
        // disposeAfterRender is set only after a successful load, so only pages loaded here are
        // discarded. A failed load returns null.
        if (!page.isLoaded) {
            try {
                page.loadPage(page.filePath)
                disposeAfterRender = true
            } catch (e: Exception) {
                XLog.error("get page preview", e)
                return null
            }
        }

        var imageRegion = Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight)
        // A passed canvas is drawn into as it is, and the returned bitmap is then existingBitmap
        // exactly as given, which may be null. Without a canvas, existingBitmap is reused unless
        // it is null or recycled.
        if (canvas == null) {
            canvas = Canvas()
            if (preview == null || preview.isRecycled) {
                preview = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            }
            canvas.setBitmap(preview)
        }

        PanelUtils.cleanCanvas(canvas)
        // For example, a 400x300 view with an 800x900 crop gives scaleX 0.5, scaleY 0.333 and
        // scale 0.333.
        val scaleX = viewWidth / cropWidth.toFloat()
        val scaleY = viewHeight / cropHeight.toFloat()
        val scale = if (scaleX < scaleY) scaleX else scaleY

        if (PanelManager.isFixedPageMode(noteInfo)) {
            panelManager.rectToImagePos(imageRegion, reference)
            // Without a given matrix, the fixed page is fitted to the view size.
            if (matrix == null) {
                reference.set(
                    panelManager.getSuitFixedPageMatrix(document, page, pageIndex, viewWidth, viewHeight)
                )
            } else {
                reference.set(matrix)
            }

            // The clip bounds are the page's corners (0,0) and (width,height) mapped to screen
            // coordinates.
            val clipLeft = panelManager.toScreenPosX(0f, reference)
            val clipRight = panelManager.toScreenPosX(panelManager.getFixedPageWidth(document, page, pageIndex), reference)
            val clipTop = panelManager.toScreenPosY(0f, reference)
            val clipBottom = panelManager.toScreenPosY(panelManager.getFixedPageHeight(document, page, pageIndex), reference)

            val previewCropWidth = (viewWidth / scaleX).toInt()
            val previewCropHeight = (viewHeight / scaleY).toInt()
            val cropRect = Rect(0, 0, previewCropWidth, previewCropHeight)

            // Clips to the page's on-screen bounds, so the previous page drawn below cannot spill
            // into the preview. The clip is saved and restored, so a reused canvas keeps no clip.
            canvas.save()
            canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom)
            // Turns on anti-aliasing and bitmap filtering for everything drawn below.
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            panelManager.getCanvas()
            // 连续模式下同时绘制上一页，使跨页素材完整
            if (pageIndex > 0 && panelManager.isContinuous) {
                val prevPage = panelManager.getPage(pageIndex - 1)
                if (prevPage != null) {
                    if (!prevPage.isLoaded) {
                        prevPage.loadPage(prevPage.filePath)
                    }
                    if (prevPage.isLoaded) {
                        // The previous page's matrix is offset by that page's height in screen
                        // units, and the image region is shifted by the same height in image
                        // units.
                        val prevMatrix = ShapeMatrix(reference)
                        val prevHeight = panelManager.getFixedPageHeight(prevPage, 0)
                        prevMatrix.offsetY += panelManager.toScreenPosY(prevHeight, prevMatrix)
                        val prevRect = Rect(imageRegion)
                        prevRect.offset(0, prevHeight.toInt())
                        val prevLayer = prevPage.getLayer(pageId)
                        if (prevLayer != null) {
                            panelManager.drawMaterials(canvas, prevMatrix, prevLayer.materials, prevRect, false, prevPage)
                        }
                    }
                }
            }

            // An index with no layer draws nothing for this page.
            val pageLayer = page.layers.getOrNull(pageId)
            if (pageLayer != null) {
                // Copies the layer into a separate list, so the layer itself is not changed.
                val stagingList = MaterialList<Material>()
                val iterator: Iterator<Material> = pageLayer.materials.iterator()
                while (iterator.hasNext()) {
                    val material = iterator.next()
                    if (material !is DocumentSelector && material !is AreaSelector) {
                        stagingList.add(material)
                    }
                }
                panelManager.drawMaterials(canvas, reference, stagingList, null as Rect?, true, page)
            }
            canvas.restore()
        } else {
            // Without a given matrix, the page's own matrix is used and the crop is converted to
            // image coordinates. With one, its offsetY is replaced by cropTop times scale, for
            // example 200 times 0.5 gives 100, and offsetX is replaced only for a negative
            // cropLeft.
            if (matrix == null) {
                reference.set(page.getMatrixFor(panelManager))
                imageRegion = panelManager.rectToImagePos(imageRegion, reference)
            } else {
                reference.set(matrix)
                reference.offsetY = (cropTop.toFloat() * scale)
                if (cropLeft < 0) {
                    reference.offsetX = (cropLeft.toFloat() * scale)
                }
            }
            val scaleMatrix = Matrix()
            // Both axes use scaleX, so the drawing keeps its aspect ratio.
            scaleMatrix.postScale(scaleX, scaleX)
            canvas.setMatrix(scaleMatrix)
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            panelManager.getCanvas()
            val pageLayer = page.layers.getOrNull(pageId)
            if (pageLayer != null) {
                val stagingList = MaterialList<Material>()
                val iterator: Iterator<Material> = pageLayer.materials.iterator()
                while (iterator.hasNext()) {
                    val material = iterator.next()
                    if (material !is DocumentSelector && material !is AreaSelector) {
                        stagingList.add(material)
                    }
                }
                panelManager.drawMaterials(canvas, reference, stagingList, imageRegion, false, page)
            }
        }

        // Drops the in-memory state of a page that was loaded only for this preview.
        if (disposeAfterRender) {
            page.discardChanges()
        }
        result = preview
        return result
    }
}
