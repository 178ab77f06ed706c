/*
 * Redraws the screen bitmap in the background whenever the draw semaphore is released, and swaps
 * it in as the visible page bitmap. For document notes it chooses between a page-fixed render and
 * a free render. While a move animation runs, it keeps the page-fixed render only if the view has
 * moved little since the last fixed snapshot or the last draw was fast. The finished bitmap is
 * drawn into backBitmap and swapped with pageBitmap only after renderingBusy clears and only if
 * the current page index is unchanged.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.RectF
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.Utils

class RedrawThread(val panelManager: PanelManager) : Thread() {

    /**
     * Offset and scale at the last page-fixed render; later frames measure their drift against
     * these values.
     */
    private var snapOffsetX: Float = 0f
    private var snapOffsetY: Float = 0f
    private var snapScale: Float = 0f

    var count = 0
    var averageTime = 0f
    private var lastDrawDuration: Long = 0

    private var lastRedrawTime = 0L

    /**
     * Keeps a running mean. The old mean is multiplied by the old count, then count is incremented
     * and the new sample is averaged in. With count 2, a mean of 10 and an elapsed time of 40, the
     * result is (20 + 40) / 3 = 20.
     */
    fun updateAverage(startTime: Long) {
        averageTime = averageTime * count.let { count++; it }
        averageTime =
            (averageTime + (Utils.currentTime() - startTime)) / count
    }

    override fun run() {
        while (!panelManager.isDestroy) {
            try {
                // Waits for one permit, then drains any extra ones, so that many redraw requests
                // made during a draw collapse into a single pass.
                panelManager.drawSemaphore.acquire()
                while (panelManager.drawSemaphore.tryAcquire()) {
                }

                val baseShapeMatrix = ShapeMatrix(panelManager.getShapeMatrix())
                val pageIndex = panelManager.getCurrentPageIndex()
                val ts = Utils.currentTime()
                var matrixPageFixed = false
                val isDocument = panelManager.isDocumentNote
                val isContinuous = panelManager.isContinuousFixedPages

                val isOther =
                    panelManager.disablePageFix || !isDocument

                if (!isOther) {
                    val page = panelManager.getCurrentPage() ?: continue
                    val h = panelManager.getFixedPageHeight(page, 0)
                    val w = panelManager.getFixedPageWidth(page, 0)

                    val fh = panelManager.toScreenWidth(h)
                    val fw = panelManager.toScreenWidth(w)

                    // The threshold is a quarter of the smaller on-screen page side. For an 800 by
                    // 1200 page that is 200, so a drag of 150 by 50 with little zoom keeps the
                    // page-fixed render.
                    matrixPageFixed = if (panelManager.isInMoveAnimation && !panelManager.disablePageFix) {
                        val offW = Math.abs(baseShapeMatrix.offsetX - snapOffsetX)
                        val offH = Math.abs(baseShapeMatrix.offsetY - snapOffsetY)
                        val diffScale = baseShapeMatrix.scaleX - snapScale
                        val threshold = Math.min(fh, fw) / 4

                        lastDrawDuration <= 100 || (offW < threshold && offH < threshold && diffScale < 2.5)
                    } else {
                        //未在拖动中
                        true
                    }
                }

                if (matrixPageFixed) {
                    snapOffsetX = baseShapeMatrix.offsetX
                    snapOffsetY = baseShapeMatrix.offsetY
                    snapScale = baseShapeMatrix.scaleX
                }

                var bitmap: Bitmap? = null
                var duration = 0L
                try {
                    panelManager.drawingFlag.set(true)
                    val matrix = ShapeMatrix(baseShapeMatrix)
                    bitmap = panelManager.rebuildScreenBitmap(
                        pageIndex, matrixPageFixed, matrix,
                        panelManager.backBitmap
                    )

                    panelManager.materialRender.setRefreshed(true)
                    panelManager.emptyFixedBackground.set(false)
                    panelManager.drawingFlag.set(false)

                    duration = Utils.currentTime() - ts
                    // Continuous document pages with page fixing disabled are padded to at least
                    // 30 ms per frame; a 12 ms draw then sleeps another 18 ms.
                    if (panelManager.disablePageFix && isContinuous && isDocument) {
                        if (isOther && duration < 30) {
                            Thread.sleep(30 - duration)
                        }
                    }
                    lastDrawDuration = duration
                    lastRedrawTime = Utils.currentTime()
                } catch (e: InterruptedException) {
                }

                // Cleared before the result is checked, so a skipped or failed draw still lets new
                // redraw requests through.
                panelManager.redrawPending.set(false)
                if (panelManager.isStopReDrawBitmap || bitmap == null) {
                    continue
                }

                val mode = panelManager.status
                if (panelManager.materialRender.isRendering() || panelManager.animating
                    || mode == 3 || mode == 4
                ) {
                    // Wait until renderingBusy is false before touching pageBitmap and backBitmap.
                    while (panelManager.renderingBusy.get()) {
                        Thread.sleep(1)
                        panelManager.isStopReDrawBitmap
                    }

                    // If the page changed during the draw, this bitmap is discarded: the new
                    // matrix is loaded and a refresh is requested instead of a swap.
                    if (pageIndex != panelManager.getCurrentPageIndex()) {
                        baseShapeMatrix.set(panelManager.getShapeMatrix())
                        panelManager.currentMatrix.set(baseShapeMatrix)
                        panelManager.pendingRefresh = true
                    } else {
                        panelManager.bgText = panelManager.getPdfPath2()

                        panelManager.isPageFixed = matrixPageFixed
                        // This is a double-buffer swap. The freshly drawn back buffer becomes the
                        // page bitmap, and the old page bitmap becomes the next draw target.
                        val tmp = panelManager.pageBitmap
                        panelManager.pageBitmap = panelManager.backBitmap
                        panelManager.backBitmap = tmp

                        panelManager.cachedShapeMatrix.set(baseShapeMatrix)
                        panelManager.redrawPending.set(false)
                        panelManager.pendingRefresh = true

                        Utils.sleep(if (duration < 30) 15 else 5)
                    }
                }
            } catch (e: InterruptedException) {
            }
        }
    }

    class PageRegion(val pageIndex: Int, val rect: RectF)
}
