/*
 * Runs a dedicated worker that repaints the page background off the UI thread each time
 * releaseDraw is signalled. run waits on drawSignal, merges bursts of signals into one pass, and
 * waits out touch input. It then picks either a continuous multi-page pass or a single-page pass.
 * Both passes render into panelManager's second background bitmap while holding that bitmap's
 * lock. A pass starts only while panelManager's stop flag is set and clears it at once; if the
 * flag is raised again mid-pass, the work is abandoned, and the PDF renderer also polls it through
 * drawCallback. If the view has not moved, the result is copied onto the background canvas and the
 * screen is redrawn.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.ocr.PdfRenderer
import app.resids.ColorRes
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.toRect
import java.util.concurrent.Semaphore

class BackgroundDrawThread(val panelManager: PanelManager) : Thread() {

    /**
     * Starts with no permits, so run blocks until the first releaseDraw; each releaseDraw adds
     * exactly one permit.
     */
    val drawSignal = Semaphore(0)
    /**
     * Handed to drawPageRegion so page rendering can be cancelled: isCancelled reports the same
     * stop flag the passes check, and isRendered always answers true.
     */
    val drawCallback: PdfRenderer.PdfPageHandle = object : PdfRenderer.PdfPageHandle() {
        override fun isCancelled(): Boolean {
            return this@BackgroundDrawThread.panelManager.isStopDrawBackground2()
        }

        override fun isRendered(): Boolean {
            return true
        }
    }

    fun releaseDraw() {
        drawSignal.release()
    }

    /**
     * 在线程中执行的逻辑
     */
    override fun run() {
        // Destruction is checked only between passes, so a thread blocked in acquire stays blocked
        // until another permit arrives.
        while (!panelManager.isDestroy()) {
            drawSignal.acquire()
            // Drains every extra permit so that a burst of releaseDraw calls leads to one pass,
            // and keeps sleeping in short steps while a touch is in progress. Example: three
            // releaseDraw calls give one acquire plus two drained permits, then a single pass.
            while (drawSignal.tryAcquire() || panelManager.isTouching()) {
                if (panelManager.isTouching()) {
                    Utils.sleep(20L)
                }
            }
            // The multi-page pass is used only for continuous fixed pages outside single-page
            // view; every other layout goes through drawBackgroundSingle.
            if (panelManager.isContinuousFixedPages()
                && !panelManager.isSinglePageView()
            ) {
                drawBackgroundContinuous()
            } else {
                drawBackgroundSingle()
            }
        }
    }

    /**
     * Draws every visible page of a continuous layout, starting at the current page index, into
     * the second background bitmap, then publishes it if the view still matches.
     */
    private fun drawBackgroundContinuous() {
        if (panelManager.getContext() == null) return
        // The page background color fills the whole bitmap first and outlines non-document pages;
        // NotePathUtils.noColor is the base fill inside document page content.
        val pageBackgroundColor = panelManager.getContext().getResources()
            .getColor(ColorRes.page_background)
        val docBackgroundColor = NotePathUtils.noColor
        // A stroke width of 0 draws a hairline, one pixel wide whatever the canvas scale.
        val canvasClearPaint = Paint()
        canvasClearPaint.setFlags(Paint.ANTI_ALIAS_FLAG)
        canvasClearPaint.setAntiAlias(true)
        canvasClearPaint.setColor(pageBackgroundColor)
        canvasClearPaint.setStyle(Paint.Style.STROKE)
        canvasClearPaint.setStrokeWidth(0f)
        val docBgPaint = Paint()
        docBgPaint.setColor(docBackgroundColor)
        docBgPaint.setStyle(Paint.Style.FILL)
        val currentIsSingleContinuousMode =
            panelManager.isSinglePageView()
        // Light redraw limits the pass to the start page. It is set only in single-page view
        // without auto-centre, with vertical swiping, when the current page's matrix is not near
        // the fitted fixed-page matrix.
        var isLightRedrawMode = false
        val pageInfo = panelManager.getCurrentPage()
        if (pageInfo != null && currentIsSingleContinuousMode && !panelManager.getNoteUserData()
                .isAutoCenter()
        ) {
            val wrapper = panelManager.getDocument(pageInfo)
            val fixedMatrix = panelManager.getSuitFixedPageMatrix(
                wrapper,
                pageInfo, panelManager.getCurrentPageIndex()
            )
            if (panelManager.isSwipeVerticalSetting()) {
                val matrix = pageInfo.getMatrixFor(panelManager)
                if (!fixedMatrix.nearMathEquals(matrix)) {
                    isLightRedrawMode = true
                }
            }
        }
        val backgroundBitmap = panelManager.getBackgroundBitmap2()
        // Both passes write this bitmap only under its lock. The pass runs only when the stop flag
        // is set and clears it at once, so any later raise of the flag means the pass should be
        // abandoned.
        synchronized(backgroundBitmap) {
            if (panelManager.isStopDrawBackground2()) {
                panelManager.documentNoteFlag = true
                Utils.currentTime()
                panelManager.setStopDrawBackground2(false)
                val noteInfo = panelManager.getNoteInfo() ?: return
                // Snapshot of the view matrix at the start: each page's matrix is derived from it,
                // and it is compared with the live matrix afterwards to tell whether the result
                // still fits the screen.
                val matrixBeforeDraw = ShapeMatrix(panelManager.getShapeMatrix())
                val targetCanvas = Canvas()
                val targetBitmap = panelManager.getBackgroundBitmap2()
                // A recycled bitmap cannot be drawn into, so the pass ends here.
                if (targetBitmap.isRecycled()) {
                    return
                }
                targetCanvas.setBitmap(targetBitmap)
                targetCanvas.drawColor(pageBackgroundColor)
                val screenWidth = panelManager.getWidth()
                val screenHeight = panelManager.getHeight()
                // Paired with decrementRenderCount after the page loop.
                PdfRenderer.incrementRenderCount()

                val startPageIndex = panelManager.getCurrentPageIndex()
                val finalPagePaint = canvasClearPaint
                // The callback gets each page, its matrix derived from matrixBeforeDraw, and its
                // index. It returns true only when the stop flag is raised mid-pass; every other
                // path returns false.
                panelManager
                    .iterateContinuousPages(
                        startPageIndex,
                        true,
                        matrixBeforeDraw, true, false
                    ) { pageEntry, childMatrix, pageIdx ->
                        if (panelManager.isStopDrawBackground2()) {
                            return@iterateContinuousPages true
                        }
                        // In light redraw mode every page except the start page is skipped.
                        if (currentIsSingleContinuousMode && isLightRedrawMode) {
                            if (pageIdx != startPageIndex) {
                                return@iterateContinuousPages false
                            }
                        }
                        val clipRect = panelManager.getClipRect(pageEntry, childMatrix)
                        // Each page's clip is saved here and undone either by the restore at the
                        // end of the callback or by the restore before an early return, so clips
                        // do not carry over from one page to the next.
                        targetCanvas.save()
                        // If the page info is not loaded and cannot be read from its default path,
                        // a path is rebuilt from the note's resource directory and the page id,
                        // and loading is tried again. For example, directory "res" and id "p7"
                        // give "res/p7" plus Page.pageFileSuffix. A path equal to the bare suffix
                        // is left alone.
                        if (!pageEntry.isInfoLoaded() && !pageEntry.loadFromDefaultPath()
                            && !pageEntry.getFilePath().equals(Page.pageFileSuffix)
                        ) {
                            val defaultInfoPath = panelManager.getNote().noteInfo.getResWithDir() + "/" + pageEntry.getPageId() + Page.pageFileSuffix
                            pageEntry.setFilePath(defaultInfoPath)
                            pageEntry.loadFromDefaultPath()
                        }
                        // Document pages: the extended area around the page is filled with the
                        // note's document color, then the clip narrows to the page content, which
                        // is filled with the base document color before the page is rendered.
                        if (pageEntry.isDocumentPage()) {
                            val docColor = noteInfo.getDocumentColor()
                            if (childMatrix != null && clipRect != null) {
                                val pageBoundsF = pageEntry.getPageRect()
                                if (pageBoundsF != null) {
                                    val extendedClipRectF = panelManager.getExtendRect(
                                        noteInfo,
                                        pageBoundsF,
                                        childMatrix
                                    )
                                    if (extendedClipRectF != null) {
                                        targetCanvas.clipRect(extendedClipRectF)
                                        targetCanvas.drawColor(docColor)
                                    }
                                }
                            }
                            // Without a separate content rectangle the plain page clip is used;
                            // Canvas clips intersect, so this can only narrow the extended clip.
                            var contentClipRectF =
                                panelManager.getClipRectWithoutExtend(pageEntry, childMatrix)
                            if (contentClipRectF == null) {
                                contentClipRectF = clipRect
                            }
                            if (contentClipRectF != null) {
                                targetCanvas.clipRect(contentClipRectF)
                            }
                            targetCanvas.drawColor(docBackgroundColor)
                            val copyStartTime = Utils.currentTime()
                            val wrapper2 = panelManager.getDocument(pageEntry)

                            // No document wrapper means nothing to render; restore balances the
                            // earlier save.
                            if (wrapper2 == null) {
                                targetCanvas.restore()
                                return@iterateContinuousPages false
                            }
                            var shouldContinue = false
                            // When the last render time exceeds 300, the layers are drawn ahead of
                            // the page render, and shouldContinue keeps them from being drawn a
                            // second time below.
                            if (panelManager.asyncTaskRunner.getLastRenderTime() > 300L) {
                                panelManager.drawLayers(targetCanvas, childMatrix, pageIdx)
                                shouldContinue = true
                            }

                            // Pages that are not loaded or are editable, and any page while the
                            // note file manager is saving or loading, are skipped without
                            // rendering; each skip restores the canvas first.
                            if (!wrapper2.isLoaded || wrapper2.isEditable()) {
                                targetCanvas.restore()
                                return@iterateContinuousPages false
                            }
                            if (panelManager.getNoteFileManager().isSaving() || panelManager.getNoteFileManager().isLoading()) {
                                targetCanvas.restore()
                                return@iterateContinuousPages false
                            }
                            // Renders the page region straight into targetBitmap rather than
                            // through targetCanvas, bounded by the integer form of the clip and
                            // cancellable through drawCallback.
                            val asyncCopied = panelManager.asyncTaskRunner.drawPageRegion(
                                targetBitmap,
                                noteInfo,
                                pageEntry,
                                wrapper2,
                                pageIdx,
                                screenWidth,
                                screenHeight,
                                clipRect?.toRect(),
                                childMatrix,
                                drawCallback
                            )
                            // Layers are drawn after the render only when drawPageRegion returned
                            // false and they were not already drawn above.
                            if (!asyncCopied && !shouldContinue) {
                                panelManager.drawLayers(targetCanvas, childMatrix, pageIdx)
                            }

                            panelManager.autoSaveThread.updateAverage(copyStartTime)
                            targetCanvas.setDrawFilter(panelManager.drawFilter)

                            Utils.currentTime()
                        } else {
                            // Non-document pages: a hairline in the page background color outlines
                            // the clip, then drawing is clipped to it and drawBackgroud paints the
                            // page background.
                            if (clipRect != null) {
                                targetCanvas.drawRect(clipRect, finalPagePaint)

                                targetCanvas.clipRect(clipRect)
                            }
                            panelManager.drawBackgroud(
                                null,
                                noteInfo,
                                targetCanvas,
                                pageEntry,
                                null,
                                childMatrix,
                                false,
                                true
                            )
                        }
                        // Canvas.restore throws when saves and restores are unbalanced; any
                        // exception is swallowed so that one page cannot abort the loop.
                        try {
                            targetCanvas.restore()
                        } catch (e: Exception) {
                        }
                        false
                    }


                PdfRenderer.decrementRenderCount()

                // The bitmap is published only if the pass was not abandoned; otherwise the screen
                // is just redrawn from what it already holds.
                if (!panelManager.isStopDrawBackground2()) {
                    Utils.dpiTopixel(panelManager.getContext(), 2.2f)

                    val endPageIndex: Int = panelManager.getCurrentPageIndex()

                    var isScreenDirty: Boolean
                    // If the current page changed during the pass, the start page's own matrix
                    // must equal the snapshot exactly; otherwise the live view matrix only has to
                    // be near it. A true result means the rendered bitmap still lines up with the
                    // screen.
                    if (startPageIndex != endPageIndex) {
                        val startPageInfo: Page? =
                            panelManager.getPage(startPageIndex)
                        val startPageMatrix = startPageInfo?.getMatrixFor(panelManager)
                        isScreenDirty = startPageMatrix != null && startPageMatrix.mathEquals(
                            matrixBeforeDraw
                        )
                    } else {
                        isScreenDirty = (matrixBeforeDraw
                            .nearMathEquals(panelManager.getShapeMatrix()))
                    }

                    if (isScreenDirty) {
                        // This waits up to 50 polls of 1 ms for drawingFlag to clear, then copies
                        // anyway.
                        val timeout = 50
                        var count = timeout


                        while (panelManager.drawingFlag.get() && count > 0) {
                            count--
                            sleep(1)
                        }

                        // The stop flag is checked again after the wait, and the copy onto the
                        // shared background canvas is made under that canvas's lock.
                        if (!panelManager.isStopDrawBackground2()) {
                            val backgroundCanvas: Canvas? = panelManager.getBackgroundCanvas()
                            if (backgroundCanvas != null) {
                                synchronized(backgroundCanvas) {
                                    if (!targetBitmap.isRecycled()) {
                                        backgroundCanvas.drawBitmap(
                                            targetBitmap,
                                            0f,
                                            0f,
                                            null
                                        )
                                    }
                                }
                            }
                        }

                        panelManager.sendClearFixedDraw()

                    } else {
                        // A result that no longer matches the view is not copied; when nothing is
                        // animating and the status equals 5, reDrawBackground is called.
                        if (!panelManager.animating && panelManager.getStatus() == 5) {
                            panelManager.reDrawBackground()
                        }
                    }
                    // drawScreen is called directly here and once more through Utils.runInUIThread
                    // with argument 8.
                    panelManager.drawScreen()
                    Utils.runInUIThread(8) { o: Any? ->
                        this@BackgroundDrawThread.panelManager.drawScreen()
                    }

                } else {
                    panelManager.drawScreen()
                    Utils.runInUIThread(8) { o: Any? ->
                        this@BackgroundDrawThread.panelManager.drawScreen()
                    }
                }
                // Leaves the stop flag set so the next pass is allowed to start.
                panelManager.documentNoteFlag = false
                panelManager.setStopDrawBackground2(true)
            }
        }
    }

    /**
     * Renders the current page on its own. The page is drawn into a fresh full-size bitmap, which
     * is composited onto the second background bitmap inside the page clip only if the pass was
     * not stopped and the view matrix is unchanged.
     */
    private fun drawBackgroundSingle() {
        panelManager.hasExtendWidth()
        panelManager.getContext().getResources()
            .getColor(ColorRes.page_background)
        val docBackgroundColor = NotePathUtils.noColor
        val backgroundBitmap = panelManager.getBackgroundBitmap2()
        synchronized(backgroundBitmap) {
            if (panelManager.isStopDrawBackground2()) {
                // Returns before any flag is touched while the note file manager is saving or
                // loading.
                if (panelManager.getNoteFileManager().isSaving() || panelManager.getNoteFileManager().isLoading()) {
                    return
                }
                panelManager.documentNoteFlag = true
                val pageInfo = panelManager.getCurrentPage()
                if (pageInfo == null) return
                // matrixBeforeDraw is kept for the exact comparison after rendering, and matrix is
                // the copy used for layout.
                val matrixBeforeDraw = ShapeMatrix(panelManager.getShapeMatrix())
                panelManager.setStopDrawBackground2(false)
                val matrix = ShapeMatrix(panelManager.getShapeMatrix())
                val curPageIndex = panelManager.getCurrentPageIndex()

                val noteInfo: NoteInfo = panelManager.getNoteInfo()
                val canvas = Canvas()
                canvas.setBitmap(panelManager.getBackgroundBitmap2())
                // The bitmap is cleared and filled with the page background color before the page
                // clip is applied, so areas outside the page keep that color.
                PanelUtils.cleanCanvas(canvas)
                canvas.drawColor(panelManager.getContext().getResources().getColor(ColorRes.page_background))
                val clipRect =
                    panelManager.getClipRect(pageInfo, matrix)

                canvas.save()

                // canvasSaved means the extended rectangle of a document page became the clip, and
                // that clip area is then filled with the note's document color; otherwise the
                // plain page clip is used.
                var canvasSaved = false
                if (clipRect != null) {
                    if (pageInfo.isDocumentPage()) {
                        val pageBoundsF = pageInfo.getPageRect()
                        if (pageBoundsF != null) {
                            val clipRectF = panelManager.getExtendRect(
                                noteInfo,
                                pageBoundsF,
                                matrix
                            )
                            if (clipRectF != null) {
                                canvas.clipRect(clipRectF)
                                canvasSaved = true
                            }
                        }
                    }
                    if (!canvasSaved) {
                        canvas.clipRect(clipRect)
                    }
                }

                if (canvasSaved) {
                    canvas.drawColor(noteInfo.getDocumentColor())
                }
                val screenWidth = panelManager.getWidth()
                val screenHeight = panelManager.getHeight()
                // Checked before allocating the temporary bitmap, which would be wasted if the
                // pass has already been abandoned.
                if (panelManager.isStopDrawBackground2()) {
                    return
                }
                // Temporary ARGB_8888 bitmap the same size as the second background bitmap; it is
                // recycled on every path after rendering.
                val newBitmap = Bitmap.createBitmap(
                    panelManager.getBackgroundBitmap2().getWidth(),
                    panelManager.getBackgroundBitmap2().getHeight(),
                    Bitmap.Config.ARGB_8888
                )

                val canvas2 = Canvas()
                canvas2.setBitmap(newBitmap)
                if (clipRect != null) {
                    canvas.clipRect(clipRect)
                }
                canvas2.drawColor(docBackgroundColor)

                panelManager.drawExtendEdges(
                    noteInfo,
                    pageInfo,
                    matrix, canvas2
                )
                val wrapper = panelManager.getDocument(pageInfo)
                if (wrapper != null) {
                    // A null clip renders the whole page region, still cancellable through
                    // drawCallback.
                    panelManager.asyncTaskRunner.drawPageRegion(
                        newBitmap,
                        noteInfo,
                        pageInfo,
                        wrapper,
                        curPageIndex,
                        screenWidth,
                        screenHeight,
                        null,
                        matrix,
                        drawCallback
                    )
                }

                // A raised stop flag, or any exact change of the view matrix, discards the render.
                if (panelManager.isStopDrawBackground2()) {
                    newBitmap.recycle()
                    return
                }
                if (!matrixBeforeDraw.mathEquals(panelManager.getShapeMatrix())) {
                    newBitmap.recycle()
                    return
                }

                // The draw filter applies to compositing the temporary bitmap, which lands only
                // inside the page clip.
                canvas.setDrawFilter(panelManager.drawFilter)
                canvas.drawBitmap(newBitmap, 0f, 0f, null)
                newBitmap.recycle()
                canvas.restore()

                // Same publish step as the continuous pass: wait briefly on drawingFlag, copy the
                // whole second bitmap onto the background canvas under its lock, then draw the
                // screen.
                if (!panelManager.isStopDrawBackground2()) {
                    val timeout = 50 // up to 50 * 1ms

                    var count = timeout
                    while (panelManager.drawingFlag.get() && count > 0) {
                        count--
                        sleep(1)
                    }
                    val backgroundCanvas: Canvas? = panelManager.getBackgroundCanvas()
                    if (backgroundCanvas != null) {
                        synchronized(backgroundCanvas) {
                            backgroundCanvas.drawBitmap(
                                panelManager.getBackgroundBitmap2(),
                                0f,
                                0f,
                                null
                            )
                        }
                    }
                    panelManager.sendClearFixedDraw()
                    panelManager.drawScreen()
                    Utils.runInUIThread(8) { o: Any? ->
                        this@BackgroundDrawThread.panelManager.drawScreen()
                    }
                } else {
                    panelManager.drawScreen()
                    Utils.runInUIThread(8) { o: Any? -> this@BackgroundDrawThread.panelManager.drawScreen() }
                }
                // Unlike the continuous pass, this pass ends with the stop flag cleared.
                panelManager.setStopDrawBackground2(false)
                panelManager.documentNoteFlag = false
                return
            }
        }
    }
}
