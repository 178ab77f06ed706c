/*
 * Renders a note's pages and their materials onto the panel's canvases, and keeps nearly all of
 * its state in the PanelManager it wraps. checkRender fills the panel's material canvas. While the
 * view moves it blits a scaled move bitmap; otherwise it walks the layers of the current page, or
 * of every visible page in continuous mode, and sorts each material into drawn now, drawn last as
 * a cover, or held back as an overlay. render then composes a screen frame. Either it draws pages,
 * background, material bitmap, overlay, laser and working bitmaps directly, or it draws page
 * backgrounds and the cached fixed bitmap through the fixed move matrices, and then may switch to
 * a pending target page. The two methods share state: render holds the updating-screen lock while
 * it composes and checkRender spins on it, stopRender and resetRender toggle the flag that the
 * material loops poll, and visiblePages, drawnMaterials and overlayMaterials are rebuilt on each
 * pass.
 */
package com.obtenor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.ArrayMap
import com.obtenor.paint.PaintView
import com.obtenor.paint.action.SelectionMaterialRecord
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.PathPrediction
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.clean
import com.obtenor.paint.utils.toRect
import app.note.RedrawThread
import app.note.drawExtendEdges
import app.note.findPageForMaterial
import app.note.getExtendRect
import app.resids.ColorRes
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps only per-pass bookkeeping itself; every getter that is not about that bookkeeping forwards
 * straight to panelManager, so the values it returns are read live at each call.
 */
class PageRenderer(private val panelManager: PanelManager) {
    /**
     * Set by stopRender and cleared by resetRender at the start of each checkRender; only
     * checkRender's material loops poll it, and render never looks at it.
     */
    private var interrupted = false
    /**
     * When true and a fixed bitmap exists, render takes the fixed-bitmap path, and a pending
     * target page is only preloaded instead of switched to.
     */
    private var busy = false
    /**
     * Read only on render's fixed-bitmap path to draw page highlights; every frame that takes the
     * direct path clears it again, so a caller must set it after such a frame.
     */
    private var highLightEnabled = false
    /**
     * Set after each render that reaches the end of the method to the target page index, or to the
     * current index when no target is set (-1); getDisplayPageIndex reports it while the panel is
     * moving.
     */
    private var movingPageIndex: Int = 0
    /**
     * Set to each page index in turn while the continuous fixed pages are drawn; because
     * alwaysRedraw is true it ends on the last page the walk visited.
     */
    private var drawingPageIndex: Int = 0
    /**
     * Start time of the last non-immediate render. The gap to the next frame selects the
     * prediction refresh rate and limits target-page switching to frames within 2000 of the last
     * one.
     */
    private var lastDrawTime: Long = 0

    /**
     * Cleared while checkRender serves frames from the move bitmap and set again when a full
     * material pass finishes; render draws pages directly only while it is true.
     */
    private var canDraw = true

    /**
     * Clickable materials drawn in the last pass, paired with their page. The LinkedHashSet keeps
     * drawing order and drops a repeat of an equal PageMaterial, so redrawing the same material in
     * a dirty-rect pass does not add it twice.
     */
    private val drawnMaterials: MutableSet<PageMaterial> = LinkedHashSet()
    /**
     * Set to 1 for the span of a material pass and back to 0 at its end; isRendering and
     * getRenderingPageIndex read it.
     */
    private val drawingCount = AtomicInteger(0)
    private val renderCounter = AtomicInteger(0)
    /**
     * Negative until drawPageIndex first runs and sets it to 15 dp in pixels; the badge text size
     * scales this base value by the panel scale.
     */
    private var pageIndexTextSize: Float = -1f

    /**
     * Pages counted as on screen by the last pass. Reads and writes lock on the list itself, and
     * getVisiblePages hands out a copy taken under that lock.
     */
    private val visiblePages: MutableList<Page> = ArrayList()
    private val tempMatrix = ShapeMatrix()
    /**
     * Target page that render asked to be preloaded because it could not switch to it yet; -1
     * until the first such frame.
     */
    private var preloadPageIndex = -1
    /**
     * Bottom marks found on document pages during checkRender. They are kept out of the material
     * canvas, and render draws them over the page content with DARKEN blending.
     */
    private val overlayMaterials: MutableList<PageMaterial> = ArrayList()
    /**
     * Page index and shape matrix captured along with overlayMaterials, so they describe the page
     * the overlay was collected from.
     */
    private var overlayPageIndex: Int = -1
    private var overlayMatrix = ShapeMatrix()
    /**
     * Always true, so drawingPageIndex is overwritten for every page the continuous walk visits
     * instead of keeping the first one.
     */
    private val alwaysRedraw = true

    /**
     * A data class, so two entries are equal when both the material and the page are equal, which
     * is what drawnMaterials relies on to drop repeats.
     */
    data class PageMaterial(val material: Material, val page: Page)

    companion object {
        val materialList: List<Material> = ArrayList()
    }

    fun isQuickDraw(): Boolean = panelManager.quickDraw

    fun getPreloadPageIndex(): Int = preloadPageIndex

    fun getFixedBitmap(): Bitmap = panelManager.pageBitmap

    fun isFixedInit(): Boolean = panelManager.fixedDrawingValid

    fun getFixedMoveMatrix0(): Matrix = panelManager.fixedMoveMatrix0

    fun getFixedMoveMatrix1(): Matrix = panelManager.fixedMoveMatrix1

    fun getFixedMoveShapeMatrix(): ShapeMatrix = panelManager.fixedMoveShapeMatrix

    fun getFixedShapeMatrix(): ShapeMatrix = panelManager.fixedShapeMatrix

    fun getMoveBitmap(): Bitmap? = panelManager.moveBitmap

    fun getMoveShapeMatrix(): PanelManager.MoveShape = panelManager.moveShape

    /**
     * Returns a copy, so the caller can keep iterating while the next checkRender clears and
     * refills the list.
     */
    fun getOverlayMaterials(): List<PageMaterial> = ArrayList(overlayMaterials)

    fun getNoteInfo(): NoteInfo = panelManager.getNoteInfo()

    // Page rect widened for extend width mode, or null if not applicable
    fun getExtendRect(noteInfo: NoteInfo, pageRect: RectF, matrix: ShapeMatrix?): RectF? =
        panelManager.getExtendRect(noteInfo, pageRect, matrix)

    fun getPreloadManager() = panelManager.getScrollHelper()

    fun isBusy(): Boolean = busy

    /**
     * While the panel moves, returns the page that the last render settled on (the target page if
     * one was pending), so the shown index can run ahead of the panel's current page.
     */
    fun getDisplayPageIndex(): Int {
        if (panelManager.isMoving()) {
            return movingPageIndex
        }
        return panelManager.getCurrentPageIndex()
    }

    fun getShapeMatrix(): ShapeMatrix = panelManager.getShapeMatrix()

    fun getStatus(): Int = panelManager.getStatus()

    fun getTouchEventManager(): EditorView = panelManager.getTouchEventManager()

    fun getTargetPageIndex(): Int = panelManager.targetPageIndex

    /**
     * render sets this lock for the whole of its drawing block and clears it in a finally;
     * checkRender polls it in 5-unit sleeps before it overwrites the material canvas.
     */
    fun getUpdatingScreenLock(): AtomicBoolean = panelManager.renderingBusy

    fun getWidth(): Int = panelManager.getWidth()

    fun hasExtendWidth(): Boolean = panelManager.hasExtendWidth()

    fun isBeyondPaper(): Boolean = panelManager.isBeyondPaper()

    fun isContinuousFixedPages(): Boolean = panelManager.isContinuousFixedPages()

    fun isDrawSelector(): Boolean = panelManager.isDrawSelector()

    fun isWorkingVisible(): Boolean = panelManager.showWorking

    fun isFixedPageMode(): Boolean = panelManager.isFixedPageMode()

    /**
     * True only between drawingCount.set(1) and drawingCount.set(0) inside checkRender's material
     * pass.
     */
    fun isRendering(): Boolean = drawingCount.get() > 0

    /** The page being drawn, -1 when no pass runs. */
    fun getRenderingPageIndex(): Int = if (isRendering()) drawingPageIndex else -1

    // Set once the fixed bitmap was built again; shown while the page is moved or previewed.
    private var refreshed = false
    private var previewMode = false

    fun setRefreshed(refreshed: Boolean) {
        this.refreshed = refreshed
    }

    fun setPreviewMode(previewMode: Boolean) {
        this.previewMode = previewMode
    }

    fun isSelected(): Boolean = panelManager.isSelected()

    /**
     * Compares the live panel size with the width and height captured when the pass began; the
     * single-page loop uses it to stop drawing once the panel has been resized mid-pass.
     */
    fun isSizeChanged(width: Int, height: Int): Boolean =
        panelManager.getWidth() != width || panelManager.getHeight() != height

    /**
     * The lambdas in this class return true to end the walk (after an interrupt, or once the
     * target page is found) and false to go on to the next page.
     */
    fun iterateContinuousPages(
        pageIndex: Int,
        fromCurrent: Boolean,
        matrix: ShapeMatrix?,
        onlyVisible: Boolean,
        updatePageMatrix: Boolean,
        runner: PanelManager.ContinuousPageRunner
    ) {
        panelManager.iterateContinuousPages(pageIndex, fromCurrent, matrix, onlyVisible, updatePageMatrix, runner)
    }

    fun rectToImagePos(rect: Rect): Rect = panelManager.rectToImagePos(rect)

    /**
     * Takes the copy under the list's own lock, so a pass that is replacing the list is never seen
     * half-filled.
     */
    fun getVisiblePages(): List<Page> = synchronized(visiblePages) { ArrayList(visiblePages) }

    /**
     * Same conversion as rectToImagePos but through a given page matrix; checkRender uses it to
     * get each continuous page's visible area in the coordinates its materials use.
     */
    fun rectToMatrixImagePos(rect: Rect, matrix: ShapeMatrix): Rect = panelManager.rectToImagePos(rect, matrix)

    /** Forgets the pages and materials of the last pass (a new note is shown). */
    fun clearCache() {
        drawnMaterials.clear()
        visiblePages.clear()
        clearOverlayMaterials()
    }

    fun clearOverlayMaterials() {
        overlayMaterials.clear()
    }

    /**
     * Only clears the interrupt flag; it draws nothing and resets no other state.
     */
    fun resetRender() {
        interrupted = false
    }

    fun clipCanvas(canvas: Canvas) {
        panelManager.clipCanvas(canvas)
    }

    fun setHighLightEnabled(enabled: Boolean) {
        highLightEnabled = enabled
    }

    /**
     * Redraws the materials into the panel canvas. force pushes the result to the screen at the
     * end, ignoreFixed skips the move-bitmap path, and a non-null rect limits the pass to that
     * dirty area, given in material coordinates. The move path returns from inside the run block,
     * while every other path continues past it to record the matrix and draw the selector.
     */
    fun checkRender(force: Boolean, ignoreFixed: Boolean, rect: Rect?) {
        // Clearing first means an earlier stopRender() cancels only the pass that was running when
        // it was called.
        resetRender()
        // When the old office manager has a current material, only its content is redrawn; nothing
        // else is cleared, drawn or pushed, even with force.
        if (panelManager.getOldOfficeManager().hasCurrentMaterial()) {
            panelManager.getOldOfficeManager().redrawContent()
            return
        }
        Image.enableLoad = true
        // With no current page nothing is drawn and, even with force, the screen is not updated.
        val selectedPage = getCurrentPage() ?: return
        val startTime = System.currentTimeMillis()
        // With no selection active, any leftover selected state is released first, so the selector
        // is not drawn for a stale selection.
        if (!isSelected()) {
            panelManager.handleSelectedRelease(null)
        }
        // The caller's rect is copied twice before rectToScreenPos, so it is never changed; the
        // screen-space copy both clips the canvas and limits the final drawScreen.
        val dirtyRect = rect != null
        var dirtyRectCanvasPage = Rect()
        // The whole panel in screen pixels, used in the dirty non-fixed case to keep the dirty
        // rect within the visible area.
        val screenRect = Rect(0, 0, panelManager.getWidth(), panelManager.getHeight())
        if (dirtyRect) {
            val tmpRect = Rect()
            tmpRect.set(rect!!)
            dirtyRectCanvasPage = Rect(tmpRect)
            panelManager.rectToScreenPos(dirtyRectCanvasPage)
        }
        val panelCanvas = panelManager.getCanvas()
        // The pass holds the panel canvas monitor throughout, so other code that locks the same
        // canvas waits until the materials are fully drawn.
        synchronized(panelCanvas) {
            val materials = ArrayList(panelManager.getMaterials())
            // A snapshot, so the single-page branch and the selector fallback use one transform
            // even if the live shape matrix changes during the pass.
            val prevShapeMatrix = ShapeMatrix(getShapeMatrix())
            var canvasToDraw: Canvas? = panelManager.getCanvas()
            var selectorDrawn = false
            // Fixed drawing is set up lazily here when the current status needs it, so the
            // move-bitmap branch below can take effect in this same call.
            if (!ignoreFixed && !isFixedInit()) {
                if (panelManager.needFixedDraw(panelManager.getStatus())) {
                    panelManager.initFixedDraw()
                }
            }

            run drawing@{
                // The move-bitmap path applies only while the move bitmap is allowed, fixed
                // drawing is not ignored and it is initialised. canDraw goes false so render keeps
                // composing from the fixed bitmap instead of drawing pages directly.
                if (!panelManager.moveBitmapDisabled && !ignoreFixed && isFixedInit()) {
                    canDraw = false
                    // In load-part mode with realtime moving, drawSemaphore is released only once
                    // per movement; moveDrawStarted stops later passes from releasing it again.
                    if (panelManager.isMoveLoadPart()) {
                        if (panelManager.isMoveRealtime() && !panelManager.moveDrawStarted) {
                            panelManager.moveDrawStarted = true
                            panelManager.drawSemaphore.release()
                        }
                    } else if (getMoveBitmap() == null && !panelManager.buildingMoveBitmap) {
                        // builds the bitmap shown while the page is moving
                        Utils.runInNewThread {
                            // The flag is raised inside the worker as well as being tested before
                            // the thread is started, so a second pass does not start another build
                            // while this one runs.
                            synchronized(panelManager.buildingMoveBitmap) {
                                panelManager.buildingMoveBitmap = true
                            }
                            try {
                                val suitBitmap = panelManager.getSuitBitmap(
                                        panelManager.getCurrentPageIndex(), false, null,
                                        panelManager.moveShape
                                )
                                // A move shape scale below 0.99 while getMovingTime() is under
                                // 10000 turns the move bitmap off, and the worker returns with
                                // buildingMoveBitmap still set, so no later pass starts another
                                // build. For example, scale 0.5 at moving time 3000 disables it.
                                if (panelManager.moveShape.scale < 0.99f && panelManager.getMovingTime() < 10000) {
                                    panelManager.moveBitmapDisabled = true
                                    return@runInNewThread
                                }
                                synchronized(panelManager.buildingMoveBitmap) {
                                    panelManager.buildingMoveBitmap = false
                                }
                                // The built bitmap is kept only if the status is 4 or 3 when the
                                // build finishes; otherwise it is dropped and moveBitmap stays
                                // null.
                                if (panelManager.getStatus() == 4 || panelManager.getStatus() == 3) {
                                    setMoveBitmap(suitBitmap)
                                }
                            } catch (e: OutOfMemoryError) {
                            }
                        }
                    }
                    // Maps move-bitmap pixels to page coordinates by translating by
                    // rect.left*scale and then scaling by 1/scale, and then to the screen with the
                    // live scale and offset. With move scale 0.5, rect.left 100, live scale 1 and
                    // offsetX 20, bitmap x 0 goes to page 100 and lands at screen x 80.
                    if (isFixedInit()) {
                        getFixedMoveShapeMatrix().set(getShapeMatrix())
                        val dx2 = getFixedMoveShapeMatrix().scaleX
                        val dy2 = getFixedMoveShapeMatrix().scaleY
                        // drawScreen runs in the finally, so the screen is refreshed even when
                        // there is no move bitmap yet or drawing throws.
                        canvasToDraw = null
                        try {
                            canvasToDraw = getCanvas()
                            if (canvasToDraw != null && getMoveBitmap() != null) {
                                canvasToDraw.save()
                                clipCanvas(canvasToDraw)
                                canvasToDraw.setDrawFilter(panelManager.drawFilter)
                                getFixedMoveMatrix0().reset()
                                getFixedMoveMatrix0().setTranslate(
                                        getMoveShapeMatrix().rect.left * getMoveShapeMatrix().scale,
                                        getMoveShapeMatrix().rect.top * getMoveShapeMatrix().scale
                                )
                                getFixedMoveMatrix0().postScale(1f / getMoveShapeMatrix().scale, 1f / getMoveShapeMatrix().scale)
                                getFixedMoveMatrix1().set(getFixedMoveMatrix0())
                                getFixedMoveMatrix0().reset()
                                getFixedMoveMatrix0().setTranslate(-getFixedMoveShapeMatrix().offsetX, -getFixedMoveShapeMatrix().offsetY)
                                getFixedMoveMatrix0().preScale(dx2, dy2)
                                getFixedMoveMatrix1().postConcat(getFixedMoveMatrix0())
                                canvasToDraw.drawBitmap(getMoveBitmap()!!, getFixedMoveMatrix1(), panelManager.bitmapPaint)
                                canvasToDraw.restore()
                            }
                        } finally {
                            panelManager.drawScreen()
                        }
                        // This returns from checkRender itself, so lastDrawShapeMatrix, the
                        // selector fallback and the closing force drawScreen are all skipped on
                        // this path. If fixed drawing is not initialised here, the code falls
                        // through to the end of the run block instead.
                        canDraw = false
                        return
                    }
                } else {
                    // Drops every save left on the canvas by an earlier pass, so the clips set
                    // below start from an unclipped canvas.
                    canvasToDraw?.restoreToCount(1)

                    // With materials hidden, the canvas is wiped and only a finished area
                    // selection or a document text selection is drawn, each with the matrix of its
                    // own page. The return skips the closing drawScreen, so force is honoured here
                    // instead.
                    if (!panelManager.isShowMaterials()) {
                        val canvasx = panelManager.getCanvas()
                        if (canvasx != null) {
                            PanelUtils.cleanCanvas(canvasx)
                            if (panelManager.hasSelectedArea()) {
                                val areaSelectAction = panelManager.getAreaSelectAction()
                                if (areaSelectAction != null && !areaSelectAction.areaSelector.building) {
                                    val tempPage = panelManager.getPage(areaSelectAction.areaSelector.selectedPageIndex)
                                    if (tempPage != null) {
                                        areaSelectAction.areaSelector.draw(
                                                panelManager.getCanvas(),
                                                tempPage.getMatrixFor(panelManager)
                                        )
                                    }
                                }
                            }
                            if (panelManager.hasSelectedDocumentText()) {
                                val documentSelectAction = panelManager.getDocumentSelectAction()
                                if (documentSelectAction != null) {
                                    val tempPage = panelManager.getPage(documentSelectAction.getDocumentSelector().selectedPageIndex)
                                    if (tempPage != null) {
                                        documentSelectAction.getDocumentSelector().draw(
                                                panelManager.getCanvas(),
                                                tempPage.getMatrixFor(panelManager)
                                        )
                                    }
                                }
                            }
                            if (force) {
                                panelManager.drawScreen()
                            }
                        }
                        return
                    }

                    // Waits with no time limit until render has released the lock, so a frame
                    // being composed never reads a half-cleared material canvas.
                    while (getUpdatingScreenLock().get()) {
                        Utils.sleep(5)
                    }
                    // Captured once, so isSizeChanged can tell when the panel was resized during
                    // the pass.
                    val drawWidth = getWidth()
                    val drawHeight = getHeight()
                    // Every page drawn in this pass with a copy of its matrix; page highlights are
                    // drawn from it after the materials.
                    val selectedPage1 = ArrayMap<Page, ShapeMatrix>()
                    val mode = panelManager.actionMode
                    // Bottom marks of document pages collected here instead of drawn; they become
                    // overlayMaterials at the end of the pass.
                    val pageMaterialsQ1 = ArrayList<PageMaterial>()
                    // Only a full redraw resets drawnMaterials. Dirty-rect passes append to the
                    // set from the last full pass.
                    if (rect == null) {
                        drawnMaterials.clear()
                    }
                    val pageList = ArrayList<Page>()

                    var clipCanvas = false
                    // The bitmap redraw is stopped and the drawing flags raised before the canvas
                    // is cleared, and they are lowered together after the highlights.
                    panelManager.stopReDrawBitmap()
                    panelManager.drawingFlag.set(true)
                    drawingCount.set(1)

                    // The dirty clip is saved once and clipCanvas records it, so the single
                    // restore near the end undoes it along with any page clip added in the
                    // fixed-page branch.
                    if (dirtyRect) {
                        canvasToDraw!!.save()
                        canvasToDraw.clipRect(dirtyRectCanvasPage)
                        clipCanvas = true
                    }

                    // CLEAR with a dirty clip wipes only the dirty area, so the rest of the
                    // earlier pass stays on the canvas.
                    canvasToDraw!!.drawColor(0, PorterDuff.Mode.CLEAR)

                    val visiblePageRect = Rect()

                    // The culling area in material coordinates: the whole canvas for a full pass,
                    // the dirty rect limited to the screen when not in fixed page mode, and the
                    // dirty rect unchanged in fixed page mode. Only the single-page branch reads
                    // it.
                    if (rect == null) {
                        visiblePageRect.set(0, 0, canvasToDraw.width, canvasToDraw.height)
                        rectToImagePos(visiblePageRect)
                    } else if (!panelManager.isFixedPageMode()) {
                        val tmpRect = Rect(screenRect)
                        rectToImagePos(tmpRect)
                        tmpRect.intersect(rect)
                        visiblePageRect.set(tmpRect)
                    } else {
                        visiblePageRect.set(rect)
                    }

                    // The continuous branch draws every page the walk marks visible, each with its
                    // own matrix, and also stores each non-current page's matrix on that page.
                    if (isContinuousFixedPages() && !panelManager.isSinglePageView()) {
                        val canvas = canvasToDraw
                        val checkIndex = getCurrentPageIndex()
                        val shapeMatrix = ShapeMatrix(getShapeMatrix())
                        val noteInfo = getNoteInfo()
                        val panelRect = Rect(0, 0, getWidth(), getHeight())
                        iterateContinuousPages(checkIndex, true, shapeMatrix, true, true) { page, pageMatrix, pageIndex ->
                            if (!page.isLoaded()) {
                                try {
                                    page.setReady(false)
                                    // load the page file synchronously, from its own path or else
                                    // from the note's resource folder
                                    val path = page.getFilePath()
                                            ?: (panelManager.getNote().noteInfo.getResWithDir() + "/" + page.getPageId() + Page.pageFileSuffix)
                                    page.loadPage(path)
                                    page.setReady(true)
                                } catch (e: IOException) {
                                    XLog.error("load page")
                                }
                            }

                            // Each page gets its own culling area: the full panel converted
                            // through that page's matrix, so only materials that touch the screen
                            // area of that page are drawn.
                            val visiblePageRectTemp = Rect(0, 0, getWidth(), getHeight())
                            if (pageIndex != checkIndex) {
                                page.getMatrixFor(panelManager).set(pageMatrix)
                            }
                            rectToMatrixImagePos(visiblePageRectTemp, pageMatrix)
                            selectedPage1.put(page, ShapeMatrix(pageMatrix))

                            // A page joins visiblePages when its clip rect, in screen space, lies
                            // inside or overlaps the panel; a page without a clip rect is never
                            // added.
                            val clipRect = getClipRect(page, pageMatrix)
                            if (clipRect != null) {
                                val pageScreenRect = clipRect.toRect()
                                if (pageScreenRect != null && (panelRect.contains(pageScreenRect) ||
                                                Rect.intersects(panelRect, pageScreenRect))) {
                                    pageList.add(page)
                                }
                            }

                            // Unless drawing beyond the paper is allowed, materials are clipped to
                            // the page, or to the widened rect in extend-width mode. pageClipped
                            // makes sure the matching restore happens, also on the interrupt path.
                            var pageClipped = false
                            if (!isBeyondPaper()) {
                                if (hasExtendWidth()) {
                                    val pageRect: RectF? = page.getPageRect()
                                    if (pageRect != null) {
                                        val extendRect: RectF? = getExtendRect(noteInfo, pageRect, pageMatrix)
                                        if (extendRect != null) {
                                            canvas.save()
                                            canvas.clipRect(extendRect)
                                            pageClipped = true
                                        }
                                    }
                                } else {
                                    val pageClipRect = getClipRect(page, pageMatrix)
                                    if (pageClipRect != null) {
                                        canvas.save()
                                        canvas.clipRect(pageClipRect)
                                        pageClipped = true
                                    }
                                }
                            }

                            // cover marks are drawn after the other materials
                            val pageMaterialsNeedsDeferred = ArrayList<Material>()
                            // Cover marks are held back only when the note's user data enables
                            // them; on document pages, bottom marks go to the overlay list
                            // instead.
                            val hasCover = panelManager.getNoteUserData().isCoverMark()
                            val hiliteOnBase = page.isDocumentPage()
                            for (layer in ArrayList(page.getLayers())) {
                                val drawMaterialList = ArrayList(layer.materials)
                                // Hidden layers are skipped only when nothing is selected; with a
                                // selection active, a hidden layer still has its AreaSelector and
                                // DocumentSelector drawn.
                                if (!panelManager.isSelected() && !layer.show) {
                                    continue
                                }
                                for (aDrawMaterial in drawMaterialList) {
                                    if ((layer.show || aDrawMaterial is AreaSelector || aDrawMaterial is DocumentSelector) && aDrawMaterial != null) {
                                        // On interrupt the page clip is restored and the walk
                                        // ends; pages not yet reached stay blank, and visiblePages
                                        // is still rebuilt from the pages collected so far.
                                        if (interrupted) {
                                            if (pageClipped) {
                                                canvas.restore()
                                            }
                                            return@iterateContinuousPages true
                                        }
                                        // Only valid materials whose rect touches this page's
                                        // culling area are drawn or deferred.
                                        if (aDrawMaterial.isValid() && PanelUtils.isRectImpact(aDrawMaterial.rect(), visiblePageRectTemp)) {
                                            val isMarker = aDrawMaterial.isMark()
                                            // Each material takes one of three routes: a coverable
                                            // mark is deferred to the cover pass, a bottom mark on
                                            // a document page goes to the overlay list, and
                                            // anything else is drawn now and, when clickable,
                                            // recorded in drawnMaterials.
                                            if (hasCover && aDrawMaterial.isCanCover() && isMarker) {
                                                pageMaterialsNeedsDeferred.add(aDrawMaterial)
                                            } else if (hiliteOnBase && isMarker && aDrawMaterial.isBottom()) {
                                                pageMaterialsQ1.add(PageMaterial(aDrawMaterial, page))
                                            } else {
                                                if (MaterialDispatcher.isClickable(aDrawMaterial))
                                                    drawnMaterials.add(PageMaterial(aDrawMaterial, page))
                                                aDrawMaterial.draw(canvas, pageMatrix)
                                            }
                                        }
                                    }
                                }
                            }

                            // Cover marks are drawn after all layers of the page, still inside the
                            // page clip, with the cover flag switched on only for that one draw.
                            for (aDrawMaterial in pageMaterialsNeedsDeferred) {
                                aDrawMaterial.setCover(true)
                                aDrawMaterial.draw(canvas, pageMatrix)
                                aDrawMaterial.setCover(false)
                            }
                            if (pageClipped) {
                                canvas.restore()
                            }
                            // The selector is drawn on the page that owns it and given that page's
                            // matrix and index; selectorDrawn stops a second draw with the
                            // snapshot matrix at the end of the run block.
                            val selector = panelManager.getSelector()
                            if (isSelected() && isDrawSelector() && page == selector.getPage()) {
                                selectorDrawn = true
                                selector.draw(canvas, pageMatrix)
                                selector.setMatrix(pageMatrix)
                                selector.setSelectedPageIndex(pageIndex)
                            }
                            false
                        }
                        // With a selection in continuous mode, a selected material whose page, as
                        // findPageForMaterial finds it, differs from the page it is recorded under
                        // is drawn again over all pages, using the recorded page's matrix.
                        if (!panelManager.getNoteUserData().isBeyondPaper() && panelManager.isContinuous() && panelManager.isSelected()) {
                            for (page in panelManager.getSelectAction().selectionMaterials.keys) {
                                val idx = panelManager.pageIndexOf(page)
                                val records: List<SelectionMaterialRecord>? =
                                        panelManager.getSelectAction().selectionMaterials.get(page)
                                if (records != null) {
                                    for (record in records) {
                                        if (record.material.isValid()) {
                                            val pageIndex = panelManager.findPageForMaterial(
                                                    panelManager.getCurrentPageIndex(), record.material, false)
                                            if (pageIndex != idx) {
                                                record.material.draw(canvasToDraw, page.getMatrixFor(panelManager))
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // If no page passed the visibility test, the current page is listed, so
                        // visiblePages holds at least one page after this branch.
                        synchronized(visiblePages) {
                            this.visiblePages.clear()
                            if (pageList.isEmpty()) {
                                pageList.add(selectedPage)
                            }
                            this.visiblePages.addAll(pageList)
                        }
                    } else {
                        // Outside continuous mode only the current page is ever listed as visible.
                        synchronized(visiblePages) {
                            this.visiblePages.clear()
                            this.visiblePages.add(selectedPage)
                        }
                        val pageVisibleRect = Rect(0, 0, getWidth(), getHeight())

                        // In fixed page mode the canvas is clipped to the page, or to the widened
                        // rect in extend-width mode. It is saved only when the dirty rect did not
                        // already save it, so one restore undoes both clips.
                        if (panelManager.isFixedPageMode()) {
                            // Leaves the run block at once, so the rest of the pass is skipped.
                            val page = getCurrentPage() ?: return@drawing
                            val clipRect = getClipRect(page, prevShapeMatrix)
                            if (clipRect != null && !isBeyondPaper()) {
                                if (hasExtendWidth()) {
                                    val pageRect: RectF? = getCurrentPage()?.getPageRect()
                                    if (pageRect != null) {
                                        val q2extendRect: RectF? = getExtendRect(getNoteInfo(), pageRect, prevShapeMatrix)
                                        if (q2extendRect != null) {
                                            if (!clipCanvas) {
                                                canvasToDraw.save()
                                            }
                                            canvasToDraw.clipRect(q2extendRect)
                                            clipCanvas = true
                                        }
                                    }
                                } else {
                                    if (!clipCanvas) {
                                        canvasToDraw.save()
                                    }
                                    canvasToDraw.clipRect(clipRect)
                                    clipCanvas = true
                                }
                            }
                            // In fixed page mode the culling area is the whole panel in material
                            // coordinates, not the dirty rect.
                            rectToImagePos(pageVisibleRect)
                        } else {
                            // Outside fixed page mode the dirty-aware area computed earlier is
                            // used.
                            pageVisibleRect.set(visiblePageRect)
                        }

                        val pageMaterialsNeedsDeferred = ArrayList<Material>()
                        val hasCover = panelManager.getNoteUserData().isCoverMark()
                        val hiliteOnBase = selectedPage.isDocumentPage()

                        // The current page is recorded with its own matrix for the highlight loop,
                        // although its materials are drawn with the prevShapeMatrix snapshot.
                        selectedPage1.put(selectedPage, ShapeMatrix(selectedPage.getMatrixFor(panelManager)))
                        var layerList: List<Page.Layer> = ArrayList()
                        val currentPage = panelManager.getCurrentPage()
                        if (currentPage != null) {
                            val allLayers = currentPage.getLayers()
                            if (allLayers != null) {
                                layerList = ArrayList(allLayers)
                            }
                        }
                        for (layer in layerList) {
                            for (material in ArrayList(layer.materials)) {
                                // Because && binds tighter than ||, a hidden layer still draws its
                                // AreaSelector and DocumentSelector here whether or not anything
                                // is selected, and null entries are skipped.
                                if (!layer.show && material !is AreaSelector && material !is DocumentSelector || material == null) {
                                    continue
                                }
                                // break leaves only the current layer, but the check fails again
                                // at the first material of each later layer, so nothing more is
                                // drawn.
                                if (interrupted || isSizeChanged(drawWidth, drawHeight)) {
                                    break
                                }
                                if (material.isValid() && PanelUtils.isRectImpact(material.rect(), pageVisibleRect)) {
                                    val isMarker = material.isMark()
                                    if (hasCover && material.isCanCover() && isMarker) {
                                        pageMaterialsNeedsDeferred.add(material)
                                        continue
                                    }
                                    if (hiliteOnBase && isMarker && material.isBottom()) {
                                        pageMaterialsQ1.add(PageMaterial(material, selectedPage))
                                        continue
                                    }
                                    material.draw(canvasToDraw, prevShapeMatrix)
                                    if (MaterialDispatcher.isClickable(material))
                                        drawnMaterials.add(PageMaterial(material, selectedPage))
                                }
                            }
                        }

                        // Cover marks are drawn last, over all layers, with the cover flag
                        // switched on only for each draw.
                        for (material in pageMaterialsNeedsDeferred) {
                            material.getAlpha()
                            material.setCover(true)
                            material.draw(canvasToDraw, prevShapeMatrix)
                            material.setCover(false)
                        }
                    }

                    // The overlay list is replaced on every pass under its own lock. When this
                    // pass drew into the panel canvas, the marks are kept for render together with
                    // the page index and matrix they came from.
                    synchronized(overlayMaterials) {
                        overlayMaterials.clear()
                        if (pageMaterialsQ1.isNotEmpty() && panelManager.isShowMaterials()) {
                            if (panelManager.getCanvas() == canvasToDraw) {
                                overlayMaterials.addAll(pageMaterialsQ1)
                                this.overlayPageIndex = getCurrentPageIndex()
                                overlayMatrix.set(getShapeMatrix())
                            } else {
                                drawMaterialsOnPageView(canvasToDraw!!)
                            }
                        }
                    }

                    // Highlights are drawn on top of the materials for each page recorded in this
                    // pass, still inside any dirty or page clip.
                    val noteInfo = getNoteInfo()
                    for (page in selectedPage1.keys) {
                        val s = selectedPage1.get(page)
                        if (s != null) {
                            val image = panelManager.getDocument(page)
                            panelManager.drawPageHighLight(image, canvasToDraw, noteInfo, page, null, s)
                        }
                    }

                    // Undoes the single save made for the dirty rect and/or the fixed-page clip.
                    if (clipCanvas) {
                        try {
                            canvasToDraw.restore()
                        } catch (e: Exception) {
                        }
                    }

                    // Records the matrix and page index this pass drew with.
                    panelManager.pageMatrix.set(getShapeMatrix())
                    panelManager.activePointer = panelManager.getCurrentPageIndex()

                    // Lowered only on the full drawing path; the hidden-materials return and the
                    // move path leave these flags unchanged.
                    panelManager.drawingFlag.set(false)
                    drawingCount.set(0)
                    panelManager.redrawPending.set(false)

                    canDraw = true
                }

                // Reached by the full drawing path and by the move path when fixed drawing was not
                // initialised.
                panelManager.lastDrawShapeMatrix.set(getShapeMatrix())

                // When the selector was not drawn on its own page during the continuous walk, it
                // is drawn here once with the snapshot matrix.
                if (!selectorDrawn && isSelected() && isDrawSelector() && canvasToDraw != null) {
                    val selector = panelManager.getSelector()
                    selector.draw(canvasToDraw, prevShapeMatrix)
                }
            }
        }

        // Pushes only the dirty area when a rect was given, otherwise the whole canvas.
        if (force)
            panelManager.drawScreen(if (dirtyRect) dirtyRectCanvasPage else null)
    }

    /**
     * Called by checkRender's worker thread once a move bitmap is built.
     */
    fun setMoveBitmap(bitmap: Bitmap?) {
        panelManager.moveBitmap = bitmap
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setCanDraw(canDraw: Boolean) {
        this.canDraw = canDraw
    }

    /**
     * Draws a snapshot of the overlay marks, each with the matrix of its own page. Pens go through
     * drawStroke with a shared paint that Pen.configurePaint sets again for every pen; ShapeTools
     * draw themselves; any other type is skipped. With darken, DARKEN blending keeps the darker of
     * the source and the destination for each channel, so a mark can only darken what lies under
     * it.
     */
    fun drawMaterialsOnPageView(canvas: Canvas, matrix: ShapeMatrix? = null, darken: Boolean = true) {
        val materialList = ArrayList(overlayMaterials)
        if (materialList.isEmpty()) return
        val defaultPaint = Paint()
        if (darken) {
            defaultPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
        }
        for (entry in materialList) {
            val m = entry.material
            if (m is Pen) {
                Pen.configurePaint(m.getPenInfo(), defaultPaint)
                m.drawStroke(canvas, ShapeMatrix(entry.page.getMatrixFor(panelManager)), defaultPaint)
            } else if (m is ShapeTool) {
                val pageMatrix = entry.page.getMatrixFor(panelManager)
                m.draw(canvas, pageMatrix, true)
            }
        }
    }

    fun setTargetPageIndex(index: Int) {
        panelManager.targetPageIndex = index
    }

    /**
     * Draws a 1-based page number badge at the bottom-left of each region. With a 30 px base size
     * and scale 1, spac is 3, the corner radius 5 and the margin 9; for page index 11 ("12", two
     * digits of width w) the box is 2w+21 wide and the text baseline sits 6 above the region
     * bottom.
     */
    fun drawPageIndex(canvas: Canvas, pageRegion: List<RedrawThread.PageRegion>) {
        if (!panelManager.getNoteUserData().isShowPageIndex()) {
            return
        }
        val paint = Paint()
        paint.isAntiAlias = true
        if (pageIndexTextSize < 0f) {
            pageIndexTextSize = Utils.dpiTopixel(panelManager.getContext(), 15f)
        }
        val scale = panelManager.getScale()
        paint.textSize = pageIndexTextSize * scale
        val bounds = Rect()
        val textSize = pageIndexTextSize
        val spac = textSize / 10f * scale
        val spacCount = 6f
        val hpadding = textSize / spacCount * scale
        for (region in pageRegion) {
            val indexText = (region.pageIndex + 1).toString()
            // The width of "0" is used for every digit, so the box width depends only on how many
            // digits there are.
            paint.getTextBounds("0", 0, 1, bounds)
            val length = indexText.length
            val boxWidth = bounds.width() * length + spacCount * spac + (length - 1) * spac
            val textHeight = bounds.height()
            val margin = 3 * spac
            paint.color = -0x1f8a8a8b
            val pageRect = region.rect
            canvas.drawRoundRect(
                    pageRect.left + spac,
                    pageRect.bottom - (textHeight + margin),
                    pageRect.left + boxWidth,
                    pageRect.bottom,
                    hpadding, hpadding, paint
            )
            paint.color = -0x1f000001
            canvas.drawText(
                    indexText,
                    pageRect.left + margin,
                    pageRect.bottom - 2 * spac,
                    paint
            )
        }
    }

    fun getBackgroundManager() = panelManager.getBackgroundManager()

    /**
     * Only checkRender's loops react, at their next material; the flag stays set until the next
     * checkRender clears it.
     */
    fun stopRender() {
        interrupted = true
    }

    fun getBackgroundBitmap(): Bitmap? = panelManager.getBackgroundBitmap()

    /**
     * A regular frame: unlike an immediate one, it updates lastDrawTime, draws backgrounds and may
     * switch pages.
     */
    fun draw(canvas: Canvas, rect: Rect?) {
        render(canvas, rect, false)
    }

    fun getCanvas(): Canvas = panelManager.getCanvas()

    /**
     * Composes one screen frame. immediate frames go to the fixed-bitmap path, skip backgrounds
     * and return right after the blit and highlights. Other frames go direct or through the fixed
     * bitmap, then may settle a pending target page and draw the touch manager's content on top.
     */
    fun render(canvas: Canvas, rect: Rect?, immediate: Boolean) {
        // A destroyed or hidden board gets one solid fill and nothing else.
        if (panelManager.isDestroy() || panelManager.isHideBoard()) {
            canvas.drawColor(-1)
            return
        }

        // While the note file is loading the canvas is left untouched.
        if (panelManager.getNoteFileManager().isLoading()) {
            return
        }

        val selectedPage = getCurrentPage() ?: return

        // Paired with the restore at the end of the method or on either early return, so every
        // exit leaves the canvas save count as it found it.
        canvas.save()

        // The gap since the last regular frame picks the prediction rate: a gap under 10 selects
        // 120 with a log threshold of 10, otherwise 60 with a threshold of 20. A frame 8 after the
        // previous one runs at 120.
        val curTime = Utils.currentTime()
        var logThreshold = 10
        val delay = curTime - lastDrawTime
        if (delay < 10L) {
            PathPrediction.setRefreshRate(120f)
        } else {
            PathPrediction.setRefreshRate(60f)
            logThreshold = 20
        }

        // Immediate frames leave lastDrawTime alone, so the gap, the cost log and the switch limit
        // measure from the last regular frame.
        if (!immediate)
            lastDrawTime = curTime

        val flatColor = panelManager.getContext().getResources().getColor(ColorRes.page_background, null)

        if (!immediate)
            canvas.clipRect(0, 0, panelManager.getWidth(), panelManager.getHeight())

        if (isFixedPageMode()) {
            if (!immediate)
                canvas.drawColor(flatColor)
        } else {
            clipCanvas(canvas)
        }
        var pageIndex = getCurrentPageIndex()
        val pageInScreen = PanelManager.PageInScreen()
        val flingContinuous = isFlinging() && isContinuousFixedPages()
        val workingCanvas = panelManager.getWorkingCanvas()
        val currentBitmap = panelManager.getCurrentBitmap()
        val hasFixedBitmap = panelManager.hasFixedBitmap
        val workingBitmap = panelManager.getWorkingBitmap()
        val useFixedEdge = panelManager.useFixedEdge && !panelManager.hasExtendWidth()
        val isSinglePageView: Boolean = panelManager.isSinglePageView()
        val pageList = ArrayList<Page>()

        try {
            val highLights = ArrayMap<Page?, ShapeMatrix>()
            getUpdatingScreenLock().set(true)
            // Pages are drawn directly when not immediate, canDraw is set, resize is allowed and
            // either there is no fixed bitmap or nothing is busy, flinging in continuous mode,
            // quick drawing or needing a fixed draw. With a fixed bitmap and busy set, the fixed
            // path is taken.
            if (!immediate && canDraw && !panelManager.isNoResize() &&
                    (!hasFixedBitmap || !busy && !flingContinuous && !isQuickDraw() && !panelManager.needFixedDraw(getStatus()))) {
                // draw pages directly without the fixed bitmap
                panelManager.stopReDrawBitmap()
                // The direct path always turns highlights off for the fixed path that follows.
                highLightEnabled = false
                if (panelManager.isTransparentBackground()) {
                    // With a transparent background, acceleration and status 2, nothing is drawn;
                    // the finally still releases the lock, but movingPageIndex and the touch
                    // manager's drawing are skipped.
                    if (PaintView.isAccelerate() && getStatus() == 2) {
                        canvas.restore()
                        return
                    }
                } else {
                    val bitmap = getBackgroundBitmap()
                    if (bitmap != null && !bitmap.isRecycled) {
                        canvas.drawBitmap(bitmap, 0f, 0f, null)
                    }
                }
                var restoreCanvas = false
                if (isFixedPageMode()) {
                    if (!isContinuousFixedPages()) {
                        canvas.save()
                        if (!isBeyondPaper()) {
                            if (hasExtendWidth()) {
                                val pageRect = getCurrentPage()!!.getPageRect()
                                if (pageRect != null) {
                                    val extendRect = getExtendRect(getNoteInfo(), pageRect, getShapeMatrix())
                                    if (extendRect != null) {
                                        canvas.clipRect(extendRect)
                                    }
                                }
                            } else {
                                clipCanvas(canvas)
                            }
                        }
                        panelManager.drawPageToCanvas(selectedPage, canvas, getShapeMatrix())
                    } else {
                        canvas.save()
                        val info = getNoteInfo()
                        if (!isBeyondPaper()) {
                            val path = Path()
                            // The clip is the union of every visible page's rect (or widened
                            // rect), so the space between pages stays undrawn; the walk leaves the
                            // pages' stored matrices unchanged.
                            iterateContinuousPages(pageIndex, true, getShapeMatrix(), true, false) { page, matrix, _ ->
                                if (hasExtendWidth()) {
                                    val pageRect = page.getPageRect()
                                    if (pageRect != null) {
                                        val extendRect = getExtendRect(info, pageRect, matrix)
                                        if (extendRect != null) {
                                            path.addRect(extendRect, Path.Direction.CW)
                                        }
                                    }
                                } else {
                                    val clipRect = getClipRect(page, matrix!!)
                                    if (clipRect != null) {
                                        path.addRect(clipRect, Path.Direction.CW)
                                    }
                                }
                                false
                            }
                            canvas.clipPath(path)
                        }
                        // Each visible page is drawn with the matrix the walk gives it, inside the
                        // union clip set above.
                        iterateContinuousPages(pageIndex, true, getShapeMatrix(), true, false) { page, matrix, _ ->
                            panelManager.drawPageToCanvas(page, canvas, matrix)
                            false
                        }
                    }
                    restoreCanvas = true
                }
                // The material bitmap is drawn unscaled at the origin over the pages.
                if (currentBitmap != null && !currentBitmap.isRecycled) {
                    canvas.drawBitmap(currentBitmap, 0f, 0f, null)
                }
                if (panelManager.isShowMaterials()) {
                    // Overlay marks are first drawn normally into a full-size scratch bitmap, so
                    // overlapping marks replace each other there, and the whole layer is then
                    // blended with DARKEN. The scratch bitmap is created and recycled on every
                    // frame.
                    synchronized(overlayMaterials) {
                        if (overlayMaterials.isNotEmpty()) {
                            val paint = Paint()
                            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                            val bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)
                            val layerCanvas = Canvas()
                            layerCanvas.setBitmap(bitmap)
                            drawMaterialsOnPageView(layerCanvas, null, false)
                            canvas.drawBitmap(bitmap, 0f, 0f, paint)
                            bitmap.recycle()
                        }
                    }
                }
                if (panelManager.getWorkingBitmap2() != null && !panelManager.getWorkingBitmap2().isRecycled) {
                    val paint = Paint()
                    // Laser alpha is clamped to 255, so 300 draws at 255 and 120 at 120; zero or
                    // below clears and releases the laser canvas and cancels its fade.
                    val laserAlpha = panelManager.laserAlpha
                    if (laserAlpha > 0) {
                        if (laserAlpha > 255) {
                            paint.alpha = 255
                        } else {
                            paint.alpha = laserAlpha
                        }
                        canvas.drawBitmap(panelManager.getWorkingBitmap2(), 0f, 0f, paint)
                    } else {
                        val workingCanvas2 = panelManager.getWorkingCanvas2()
                        workingCanvas2.clean()
                        panelManager.releaseWorkingCanvas2()
                        panelManager.messageHandler.cancelLaserFade()
                    }
                }
                if (isWorkingVisible() && workingCanvas != null && workingBitmap != null && !workingBitmap.isRecycled) {
                    // DARKEN is used for the working bitmap only in this one pen, document and
                    // mode combination with stroke alpha under 255; otherwise it is drawn with a
                    // null paint.
                    val paint: Paint?
                    if (panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER &&
                            panelManager.isDocumentNote() && panelManager.getMode() == 0 &&
                            panelManager.isMarkBottom() && panelManager.getStrokeAlpha() < 255) {
                        paint = Paint()
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                    } else {
                        paint = null
                    }
                    canvas.drawBitmap(workingBitmap, 0f, 0f, paint)
                }
                if (restoreCanvas) {
                    canvas.restore()
                }
                // Drawn after the restore, so the extend edges fall outside the page clip.
                panelManager.drawExtendEdges(getNoteInfo(), selectedPage, getShapeMatrix(), canvas)
            } else {
                // draw from the fixed bitmap
                panelManager.releaseWorkingCanvas2()
                // Raised for the span of the fixed-bitmap drawing and lowered before the working
                // bitmap is drawn.
                panelManager.drawingFixedBitmap.set(true)
                val fixedBitmapRect = RectF(0f, 0f, getFixedBitmap().width.toFloat(), getFixedBitmap().height * 1f)
                val scaleX = getFixedMoveShapeMatrix().scaleX
                val scaleY = getFixedMoveShapeMatrix().scaleY
                // Maps fixed-bitmap pixels to the screen: offset and 1/scale give page
                // coordinates, the half-edge shift removes the bitmap's margin, and the live moved
                // matrix follows. With scales 1, offsets 0, width 1000 and widthEdgeScale 5,
                // bitmap x 100 lands at screen x 0.
                if (useFixedEdge) {
                    getFixedMoveMatrix0().reset()
                    getFixedMoveMatrix0().setTranslate(getFixedShapeMatrix().offsetX, getFixedShapeMatrix().offsetY)
                    getFixedMoveMatrix0().postScale(1f / getFixedShapeMatrix().scaleX, 1f / getFixedShapeMatrix().scaleY)
                    getFixedMoveMatrix1().set(getFixedMoveMatrix0())
                    getFixedMoveMatrix0().reset()
                    getFixedMoveMatrix0().setTranslate(-getFixedMoveShapeMatrix().offsetX, -getFixedMoveShapeMatrix().offsetY)
                    getFixedMoveMatrix0().preScale(scaleX, scaleY)
                    getFixedMoveMatrix1().postTranslate(
                            -getWidth() / (panelManager.widthEdgeScale * 2f) / getFixedShapeMatrix().scaleX,
                            -getHeight() / (panelManager.edgeScale * 2f) / getFixedShapeMatrix().scaleY
                    )
                    getFixedMoveMatrix1().postConcat(getFixedMoveMatrix0())
                }
                // Filled only by the continuous fixed walk, so page badges appear only on those
                // frames.
                val pageRegions = ArrayList<RedrawThread.PageRegion>()
                // The fixed bitmap's screen bounds, used to tell whether it already covers the
                // visible part of a document page.
                getFixedMoveMatrix1().mapRect(fixedBitmapRect)
                val screenRect = RectF(0f, 0f, getWidth().toFloat(), getHeight().toFloat())
                // Immediate frames draw no backgrounds or pages here, only the fixed bitmap below.
                if (!immediate) {
                    if (isFixedPageMode()) {
                        getTargetPageIndex()
                        // In single page view without auto-centre, only the current page is drawn
                        // during a two-finger gesture, or, with vertical swipe, while the fitted
                        // page matrix is not within 10 of the touch target matrix.
                        var onlyCurrent = false
                        if (isSinglePageView && !panelManager.getNoteUserData().isAutoCenter()) {
                            val event = panelManager.getTouchEventManager().getLastEvent()
                            if (event != null && event.pointerCount == 2) {
                                onlyCurrent = true
                            }
                            val suitFixedPageMatrix = panelManager.getSuitFixedPageMatrix(
                                    panelManager.getDocument(selectedPage), selectedPage, pageIndex)
                            if (panelManager.isSwipeVerticalSetting() &&
                                    !suitFixedPageMatrix.nearEquals(panelManager.getTouchEventManager().getTargetMatrix(), 10f)) {
                                onlyCurrent = true
                            }
                        }
                        panelManager.fixedScale = -1f
                        val emptyBackground = panelManager.emptyFixedBackground.get()
                        if (isContinuousFixedPages()) {
                            val info = getNoteInfo()
                            drawingPageIndex = -1
                            val screenHeight = getHeight().toFloat()
                            val borderPaint = Paint()
                            borderPaint.isAntiAlias = false
                            borderPaint.color = flatColor
                            borderPaint.style = Paint.Style.STROKE
                            borderPaint.strokeWidth = Utils.dpiTopixel(panelManager.getContext(), 2f)
                            val panelRect = Rect(0, 0, getWidth(), getHeight())
                            pageIndex = panelManager.getCurrentPageIndex()
                            val matrix = ShapeMatrix(getShapeMatrix())
                            // This walk also stores each non-current page's matrix and reports
                            // every page it visits to the preload manager through preparePage.
                            iterateContinuousPages(pageIndex, true, matrix, true, true) { page, sm, index ->
                                val document = panelManager.getDocument(page)
                                panelManager.preparePage(document, page, index, sm)
                                // The logged page span is stretched to cover one page beyond each
                                // visited page; it is only used in the cost log.
                                if (pageInScreen.first > index - 1) {
                                    pageInScreen.first = index - 1
                                }
                                if (pageInScreen.last < index + 1) {
                                    pageInScreen.last = index + 1
                                }
                                if (drawingPageIndex < 0 && !alwaysRedraw) {
                                    drawingPageIndex = index
                                } else if (alwaysRedraw) {
                                    drawingPageIndex = index
                                }
                                canvas.save()
                                val clipRect = getClipRect(page, sm)
                                var pageClipped = false
                                val visible: Boolean
                                if (clipRect != null) {
                                    if (!page.isDocumentPage()) {
                                        canvas.clipRect(clipRect)
                                        pageClipped = true
                                    }
                                    val fixedPageHeight = panelManager.getFixedPageHeight(page, index)
                                    // The preload zoom is the screen height over the page height
                                    // on screen: a page 1000 tall on a 2000 screen gives 2.
                                    getPreloadManager().updateZoomScale(screenHeight / panelManager.toScreenWidth(fixedPageHeight, sm))
                                    val pageScreenRect = clipRect.toRect()
                                    if (!panelRect.contains(pageScreenRect) && !Rect.intersects(panelRect, pageScreenRect)) {
                                        visible = false
                                    } else {
                                        pageList.add(page)
                                        visible = true
                                    }
                                } else {
                                    visible = true
                                }
                                // Pages other than the current one are skipped only when single
                                // page view and the onlyCurrent case both apply.
                                val shouldDraw = !(isSinglePageView && onlyCurrent && index != pageIndex)
                                if (visible) {
                                    highLights.put(page, ShapeMatrix(sm))
                                }
                                if (shouldDraw && visible) {
                                    if (page.isDocumentPage()) {
                                        val visibleRect = RectF(panelRect)
                                        val intersects = if (clipRect != null) visibleRect.setIntersect(visibleRect, clipRect) else false
                                        val event = panelManager.getTouchEventManager().getLastEvent()
                                        val recentTouch = event != null && event.eventTime - event.downTime < 300L &&
                                                panelManager.isTouching()
                                        // A document page's background and layers are drawn here
                                        // only when the fixed bitmap cannot cover it: an empty
                                        // fixed background, a touch held under 300 since its down,
                                        // no fixed edge, the page not on screen, or the fixed
                                        // bitmap's bounds not containing its visible part.
                                        if (emptyBackground || recentTouch || !useFixedEdge || !intersects ||
                                                !fixedBitmapRect.contains(visibleRect)) {
                                            panelManager.drawBackgroud(document, info, canvas, page, null, sm, false, true)
                                            if (clipRect != null) {
                                                canvas.save()
                                                canvas.clipRect(clipRect)
                                            }
                                            panelManager.drawLayer(canvas, sm, index, false)
                                            if (clipRect != null) {
                                                canvas.restore()
                                            }
                                        }
                                    } else if (page.isImagePage()) {
                                        // Image pages draw completely here; other non-document
                                        // pages draw only their background, and their content
                                        // comes from the fixed bitmap.
                                        panelManager.drawPageToCanvas(page, canvas, sm)
                                    } else {
                                        panelManager.drawBackgroud(document, info, canvas, page, null, sm, false, true)
                                    }
                                    if (clipRect != null) {
                                        // Only drawn pages that have a clip rect get a page-number
                                        // badge.
                                        pageRegions.add(RedrawThread.PageRegion(index, RectF(clipRect)))
                                    }
                                }
                                if (index != pageIndex) {
                                    page.getMatrixFor(panelManager).set(sm)
                                }
                                canvas.restore()
                                false
                            }
                        } else {
                            val page = getCurrentPage()
                            canvas.save()
                            // The single fixed page is clipped only when it is not a document
                            // page; a document page's layers are drawn only when the fixed bitmap
                            // does not cover the screen part of the page.
                            val clipRect = getPageClipRect(page!!)
                            val matrix = getShapeMatrix()
                            if (!page.isDocumentPage() && clipRect != null) {
                                canvas.clipRect(clipRect)
                            }
                            highLights.put(page, ShapeMatrix(matrix))
                            if (page.isDocumentPage()) {
                                val visibleRect = RectF(screenRect)
                                val intersects = if (clipRect != null) visibleRect.setIntersect(visibleRect, clipRect) else false
                                if (!useFixedEdge || !intersects || !fixedBitmapRect.contains(visibleRect)) {
                                    panelManager.drawLayer(canvas, matrix, pageIndex, true)
                                }
                            } else if (page.isImagePage()) {
                                panelManager.drawPageToCanvas(page, canvas, matrix)
                            } else {
                                panelManager.drawBackground(canvas)
                            }
                            canvas.restore()
                        }
                    } else {
                        // Outside fixed page mode, the background bitmap is drawn when the
                        // background manager is off; otherwise the background is drawn and the
                        // page is queued for highlights.
                        if (!getBackgroundManager().isEnabled()) {
                            val bitmap = getBackgroundBitmap()
                            if (bitmap != null && !bitmap.isRecycled) {
                                canvas.drawBitmap(bitmap, 0f, 0f, null)
                            }
                        } else {
                            val page = getCurrentPage()
                            val matrix = getShapeMatrix()
                            highLights.put(page, ShapeMatrix(matrix))
                            panelManager.drawBackground(canvas)
                        }
                    }
                }

                if (!immediate) {
                    getPreloadManager().requestPreload(getCurrentPageIndex())
                }
                // Quick draw turns off anti-aliasing, dither and filtering for the fixed-bitmap
                // blit; immediate frames also drop anti-aliasing.
                val paint = Paint()
                val quickDraw = panelManager.quickDraw
                if (quickDraw) {
                    paint.isAntiAlias = false
                    paint.isDither = false
                    paint.isFilterBitmap = false
                } else {
                    paint.isAntiAlias = true
                    paint.isDither = true
                    paint.isFilterBitmap = true
                }
                // Built again here without the useFixedEdge check, so the blit always includes the
                // half-edge shift, whatever the bounds test above used.
                getFixedMoveMatrix0().reset()
                getFixedMoveMatrix0().setTranslate(getFixedShapeMatrix().offsetX, getFixedShapeMatrix().offsetY)
                getFixedMoveMatrix0().postScale(1f / getFixedShapeMatrix().scaleX, 1f / getFixedShapeMatrix().scaleY)
                getFixedMoveMatrix1().set(getFixedMoveMatrix0())
                getFixedMoveMatrix0().reset()
                getFixedMoveMatrix0().setTranslate(-getFixedMoveShapeMatrix().offsetX, -getFixedMoveShapeMatrix().offsetY)
                getFixedMoveMatrix0().preScale(scaleX, scaleY)
                getFixedMoveMatrix1().postTranslate(
                        -getWidth() / (panelManager.widthEdgeScale * 2f) / getFixedShapeMatrix().scaleX,
                        -getHeight() / (panelManager.edgeScale * 2f) / getFixedShapeMatrix().scaleY
                )
                getFixedMoveMatrix1().postConcat(getFixedMoveMatrix0())
                if (!panelManager.isNoResize()) {
                    // The blit holds the fixed bitmap's monitor, the same one the target-page
                    // switch below takes, so the two never overlap.
                    synchronized(panelManager.pageBitmap) {
                        if (immediate) {
                            paint.isAntiAlias = false
                        }
                        canvas.drawBitmap(getFixedBitmap(), getFixedMoveMatrix1(), paint)
                    }
                }
                // In no-resize mode the material bitmap is stretched into noResizeRect, converted
                // to screen space, instead of drawing the fixed bitmap.
                if (panelManager.isNoResize() && currentBitmap != null && !currentBitmap.isRecycled) {
                    val matrix = getShapeMatrix()
                    val dst = RectF()
                    dst.set(panelManager.noResizeRect)
                    panelManager.rectFToScreenPos(dst, matrix)
                    canvas.drawBitmap(currentBitmap, null, dst, null)
                }
                panelManager.drawingFixedBitmap.set(false)
                paint.isAntiAlias = true
                // The working bitmap is left out during quick draw.
                if (!panelManager.quickDraw && isWorkingVisible() && workingCanvas != null &&
                        workingBitmap != null && !workingBitmap.isRecycled) {
                    canvas.drawBitmap(workingBitmap, 0f, 0f, null)
                }
                // Badges appear only when the last touch move is more than 250 old, so they stay
                // hidden while the page is being dragged.
                if (!panelManager.isNoResize() && curTime - panelManager.getTouchEventManager().getLastMoveTime() > 250L) {
                    drawPageIndex(canvas, pageRegions)
                }
                // If the continuous walk found no visible page, or it did not run, the current
                // page is listed when one exists.
                synchronized(visiblePages) {
                    this.visiblePages.clear()
                    if (pageList.isEmpty()) {
                        val currentPage = panelManager.getCurrentPage()
                        if (currentPage != null) {
                            pageList.add(currentPage)
                        }
                    }
                    this.visiblePages.addAll(pageList)
                }
                if (highLightEnabled) {
                    val info = getNoteInfo()
                    for (page in highLights.keys) {
                        val matrix = highLights.get(page)
                        if (matrix != null) {
                            val document = panelManager.getDocument(page)
                            panelManager.drawPageHighLight(document, canvas, info, page, null, matrix)
                        }
                    }
                }
                // Immediate frames end here; the finally still releases the lock, but page
                // switching and the touch manager's drawing are skipped.
                if (immediate) {
                    canvas.restore()
                    return
                }
                if (panelManager.isInMoveAnimation()) {
                    panelManager.drawScreen()
                }
            }
        } finally {
            // Runs on every exit from the try, including the early returns, so checkRender's wait
            // always ends.
            getUpdatingScreenLock().set(false)
        }

        if (getTargetPageIndex() >= 0) {
            movingPageIndex = getTargetPageIndex()
        } else {
            movingPageIndex = panelManager.getCurrentPageIndex()
        }
        // A pending target page is handled only in continuous multi-page mode, when this frame
        // came within 2000 of the previous one and the target differs from the page the walk
        // started from.
        if (isContinuousFixedPages() && !panelManager.isSinglePageView() && delay < 2000L &&
                getTargetPageIndex() >= 0 && getTargetPageIndex() != pageIndex) {
            val targetIndex = getTargetPageIndex()
            // When idle, the target page becomes current: its matrix is taken from the walk, or
            // else from targetPageMatrix, and the fixed matrix adopts it unless flinging.
            // Otherwise the target is only preloaded and announced, and a later frame retries.
            if (!busy && !isQuickDraw() && !panelManager.isEditingStatus(getStatus()) && !isSelected() &&
                    !panelManager.hasSelectedDocumentText()) {
                synchronized(getFixedBitmap()) {
                    val targetMatrix = ShapeMatrix(panelManager.targetPageMatrix)
                    iterateContinuousPages(pageIndex, true, getShapeMatrix(), true, false) { _, matrix, index ->
                        if (index == targetIndex) {
                            targetMatrix.set(matrix)
                            true
                        } else {
                            false
                        }
                    }
                    panelManager.setPageAndDirty(targetIndex)
                    setTargetPageIndex(-1)
                    if (!isFlinging()) {
                        getFixedShapeMatrix().set(targetMatrix)
                    }
                }
                panelManager.triggerPageChangeEvent(false)
            } else {
                getPreloadManager().requestPreload(targetIndex)
                this.preloadPageIndex = targetIndex
                movingPageIndex = targetIndex
                panelManager.pageChangedListener?.onPageChanged(panelManager, targetIndex)
            }
        }
        canvas.restore()
        getTouchEventManager().draw(canvas)
        // Logs the frame cost when it exceeds the threshold picked earlier: a frame that took 15
        // at the 120 rate is logged, while at the 60 rate it is not.
        if (Utils.currentTime() - lastDrawTime > logThreshold) {
            val message = "cost: " + (Utils.currentTime() - lastDrawTime) + ", " +
                    (Utils.currentTime() - getTouchEventManager().getLastTouchTime()) + " , " + isQuickDraw() + "[%d - %d]"
            XLog.dbg(message, pageInScreen.first, pageInScreen.last)
        }
    }

    fun getPageClipRect(page: Page): RectF? = panelManager.getClipRect(page)

    fun getClipRect(page: Page, matrix: ShapeMatrix): RectF? = panelManager.getClipRect(page, matrix)

    fun getCurrentPage(): Page? = panelManager.getCurrentPage()

    fun getCurrentPageIndex(): Int = panelManager.getCurrentPageIndex()

    /**
     * A copy in drawing order, taken from the last full pass plus any dirty-rect passes since
     * then.
     */
    fun getDrawnMaterials(): List<PageMaterial> = ArrayList(drawnMaterials)

    fun getHeight(): Int = panelManager.getHeight()

    fun getRenderCounter(): AtomicInteger = renderCounter

    fun isFlinging(): Boolean = panelManager.flinging
}
