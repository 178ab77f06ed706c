/*
 * Paints note pages for PanelManager and lays them out. It draws the background canvas, off-screen
 * screen bitmaps with edge margins, page previews and screenshots, and it provides helpers for
 * page gaps, extended page width and fitting a page matrix to the view. Continuous layouts go
 * through iteratePages, which walks outward from a start page: first the earlier pages, then the
 * start page itself when asked, then the later pages. Each step shifts a ShapeMatrix built from
 * the start matrix by a page's scaled size plus a gap, and pages that fall in the check area go to
 * a ContinuousPageRunner, which can end the walk by returning true. rebuildScreenBitmap registers
 * a RebuildScreenThread, paints page backgrounds through that walk with renderContinuousPage, then
 * draws the materials of every page the walk collected and unregisters the thread.
 */
@file:JvmName("PageRenderKt")
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import app.ocr.PdfRenderer
import app.resids.ColorRes
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.ContinuousPageRunner
import com.obtenor.paint.core.PanelManager.MoveShape
import com.obtenor.paint.core.PanelManager.RebuildScreenThread
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.clean
import com.obtenor.paint.utils.isZero
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect

import java.io.IOException

// Page drawing, bitmap rebuilding, iteration, and extend/layout helpers for [PanelManager].

// Stops document rendering once the redraw is cancelled or the rebuild thread is stopped.
private class StopChecker(
    private val manager: PanelManager,
) : PdfRenderer.PdfPageHandle() {
    /**
     * Reports cancellation when the manager's stop-redraw flag is set or when the rebuild thread
     * bound to this checker is stopped; rebuildScreenBitmap assigns rebuildThread right after
     * building the checker and before handing it to any render call.
     */
    override fun isCancelled(): Boolean = manager.isStopReDrawBitmap || rebuildThread.stop
    override fun isRendered(): Boolean = true
}

/**
 * Repaints the shared background canvas. In continuous fixed-page layouts outside single-page view
 * it walks the pages around the current index and paints each page's background; otherwise it
 * paints only the current page. It returns at once when there is no background canvas, and in the
 * single-page branch when there is no current page.
 */
fun PanelManager.drawBackground() {
    val bitmap = backgroundCanvas ?: return
    setStopDrawBackground2(true)
    val clip = clipRect

    val pageBg = context.resources.getColor(ColorRes.page_background)
    // A zero-width stroke is a one-pixel hairline at any scale; drawContinuousPageBackground uses
    // it to outline each page in the page-background colour.
    val bgPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        isAntiAlias = true
        color = pageBg
        style = Paint.Style.STROKE
        strokeWidth = 0f
    }
    // noColor is the fill for the area of document pages that lies inside the extended page rect.
    val noColor = NotePathUtils.noColor

    val bgPaint2 = Paint().apply {
        color = noColor
        style = Paint.Style.FILL
    }

    if (isContinuousFixedPages && !isSinglePageView) {
        val index = currentPageIndex
        // The clear, the walk and the drawer release all happen while the canvas object is locked,
        // so other code that locks the same canvas cannot draw into it half-cleared.
        synchronized(bitmap) {
            PanelUtils.cleanCanvas(bitmap)
            // The lambda returns drawContinuousPageBackground's result, which is always false, so
            // no page asks this walk to stop.
            iterateContinuousPages(index, true, shapeMatrix, true, false) { p, matrix, i ->
                drawContinuousPageBackground(bitmap, bgPaint, noColor, p, matrix, i)
            }
            // Only document notes set documentNoteFlag and release the drawer once every page has
            // been painted.
            if (isDocumentNote) {
                documentNoteFlag = true
                drawer.releaseDraw()
            }
        }
    } else {
        val page = currentPage ?: return
        synchronized(bitmap) {
            PanelUtils.cleanCanvas(bitmap)
            bitmap.save()
            // Only non-document pages are clipped to clipRect; document pages draw their
            // background without that clip.
            if (!page.isDocumentPage && clip != null) {
                bitmap.clipRect(clip)
            }
            // drawBackgroud receives a new ShapeMatrix built from shapeMatrix rather than the
            // view's own matrix instance.
            val restoreMatrix = ShapeMatrix(shapeMatrix)
            // Any exception from drawing is logged and swallowed, and restore in finally pairs
            // with the save above so the clip never stays on the shared canvas.
            try {
                drawBackgroud(getDocument(page), noteInfo, bitmap, page, null, restoreMatrix, false, true)
            } catch (e: Exception) {
                XLog.error("draw background", e)
            } finally {
                bitmap.restore()
            }
        }
        // In fixed-page mode, finishing a document page releases the drawer.
        if (isFixedPageMode && page.isDocumentPage) {
            drawer.releaseDraw()
        }
    }
}

/**
 * Runner body for one walked page. It outlines the page clip, then limits drawing to the page or
 * to its extended rect and draws the page background with the matrix the walk supplied.
 */
private fun PanelManager.drawContinuousPageBackground(
    bitmap: Canvas,
    bgPaint: Paint,
    noColor: Int,
    p: Page,
    matrix: ShapeMatrix,
    index: Int,
): Boolean {
    // With a null clip there is no outline and no clip, and the background is drawn over the whole
    // canvas.
    val clip = getClipRect(p, matrix)
    bitmap.save()
    if (clip != null) {
        bitmap.drawRect(clip, bgPaint)
        var documentKeepEdge = false
        if (p.isDocumentPage) {
            // Document pages with a pageRect and a nonzero extension are clipped to the widened
            // rect, which is filled with noColor. getExtendRect returns null when both extension
            // fractions are zero, and the plain page clip is used instead.
            p.pageRect?.let { pageRect ->
                val extendRect = getExtendRect(noteInfo, pageRect, matrix)
                extendRect?.let { keep ->
                    bitmap.clipRect(keep)
                    bitmap.drawColor(noColor)
                    documentKeepEdge = true
                }
            }
        }
        if (!documentKeepEdge) {
            bitmap.clipRect(clip)
        }
    }
    drawBackgroud(getDocument(p), noteInfo, bitmap, p, null, matrix, false, true)
    // An exception from restore is swallowed so that one page cannot end the walk.
    try {
        bitmap.restore()
    } catch (e: Exception) {
    }
    // Always false: this page never asks the walk to stop.
    return false
}

/**
 * Fills the two side strips between the clip that includes the extension and the tight clip
 * without it, using the note's documentColor. Example: clip x 100..500 and tight clip x 150..450
 * fill x 100..150 and x 450..500 over the clip's full height. Nothing is drawn without an
 * extension or without either clip.
 */
fun PanelManager.drawExtendEdges(noteInfo: NoteInfo, page: Page, shape: ShapeMatrix, canvas: Canvas) {
    val clip = getClipRect(page, shape)
    if (noteInfo.hasExtend() && clip != null) {
        getClipRectWithoutExtend(page, shape)?.let { clipTight ->
            val edgePaint = Paint().apply { color = noteInfo.documentColor }
            val leftRect = RectF(clip.left, clip.top, clipTight.left, clip.bottom)
            // sort orders left/right and top/bottom so each strip has non-negative size even if a
            // tight edge lies outside the wide clip.
            leftRect.sort()
            val rightRect = RectF(clipTight.right, clip.top, clip.right, clip.bottom)
            rightRect.sort()
            edgePaint.style = Paint.Style.FILL
            canvas.drawRect(leftRect, edgePaint)
            canvas.drawRect(rightRect, edgePaint)
        }
    }
}

/**
 * Widens rect by fractions of its own width: extendLeft to the left and extendRight to the right,
 * with top and bottom unchanged. Example: rect x 0..1000 with extendLeft 0.1 and extendRight 0.2
 * becomes x -100..1200. It returns null when both fractions compare float-equal to zero. When a
 * matrix is given, the result is converted to screen position in place.
 */
fun PanelManager.getExtendRect(noteInfo: NoteInfo, rect: RectF, matrix: ShapeMatrix?): RectF? {
    var keepLeft = rect.width() * noteInfo.extendLeft
    var keepRight = rect.width() * noteInfo.extendRight
    return if (!Utils.isFloatEqual(noteInfo.extendLeft, 0f) || !Utils.isFloatEqual(noteInfo.extendRight, 0f)) {
        val extendRect = RectF()
        extendRect.left = rect.left - keepLeft
        extendRect.right = rect.right + keepRight
        extendRect.top = rect.top
        extendRect.bottom = rect.bottom
        if (matrix != null) {
            rectFToScreenPos(extendRect, matrix)
        }
        extendRect
    } else {
        null
    }
}

fun PanelManager.getPageGap(): Int {
    // The base gap is 2.2 dp in pixels, truncated. Example at 3 px per dp: 6.6 becomes 6,
    // continuous mode (when not beyond paper) doubles it to 12, and single-page view halves it by
    // integer division to 3. When both conditions hold, the continuous branch wins.
    var gap = Utils.dpiTopixel(context, 2.2f).toInt()
    if (!isBeyondPaper && isContinuous) {
        gap *= 2
    } else if (isSinglePageView) {
        gap /= 2
    }
    return gap
}

/**
 * Returns the union of the bounds of the page's valid current materials. With isSingleScreen the
 * union starts from the view rect, so the result always covers the view. Without valid materials
 * the result is the view rect. A missing page gives an empty Rect.
 */
fun PanelManager.getPageContentRect(page: Int, isSingleScreen: Boolean): Rect {
    var rect: Rect? = null
    val width = width
    val height = height

    if (isSingleScreen) {
        rect = Rect(0, 0, width, height)
    }
    val p = getPage(page) ?: return Rect()

    // Iterates a new ArrayList of currentMaterials, so changes to the page's list during the loop
    // do not affect it.
    ArrayList(p.currentMaterials).forEach { m ->
        if (m.isValid) {
            if (rect == null) {
                rect = Rect(m.rect())
            } else {
                // rect is a local var captured by the lambda, so Kotlin cannot smart-cast it and
                // !! is needed even after the null check.
                rect!!.union(m.rect())
            }
        }
    }
    return rect ?: Rect(0, 0, width, height)
}

/**
 * Renders a page's materials into a new bitmap: only images and fully opaque pens, and every pen
 * in black. Free-layout notes cover the union of the view and the bounds of materials
 * 0..pageMaterialIndex; fixed-page notes render the whole page at its fixed size. An unloaded page
 * is loaded for the render and its changes are discarded afterwards. Returns null for a null page,
 * a failed load, an allocation OutOfMemoryError in free layout, or a non-positive fixed size.
 */
@Suppress("DEPRECATION")
fun PanelManager.createPagePreview(
    info: NoteInfo,
    p: Page?,
    move: MoveShape?,
    freeMaterial: Boolean,
    pageMaterialIndex: Int,
): Bitmap? {
    p ?: return null
    var recovery = false
    // orderIndex is set to pageMaterialIndex only during loadPage and reset to -1 after it.
    // recovery is set before loadPage so that a failure inside the load still discards partly
    // loaded state.
    if (!p.isLoaded) {
        try {
            p.orderIndex = pageMaterialIndex
            recovery = true
            p.loadPage(p.filePath)
            p.orderIndex = -1
        } catch (e: Exception) {
            if (recovery) {
                p.discardChanges()
            }
            XLog.error("get page preview", e)
            return null
        }
    }

    var bitmap: Bitmap? = null
    if (!PanelManager.isFixedPageMode(info)) {
        val screenWidth = width
        val screenHeight = height
        // Starting from the view rect makes the preview at least as large as the view.
        val newRect = Rect(0, 0, this.width, this.height)
        val matrix = ShapeMatrix()
        val materials = ArrayList(p.materials)
        var count = 0
        // Only the first pageMaterialIndex + 1 entries are considered. count also rises for
        // invalid ones, so the limit is by position, not by valid items. A negative index takes
        // none.
        for (m in materials) {
            if (count <= pageMaterialIndex) {
                count++
                if (m.isValid) {
                    newRect.union(m.rect())
                }
            } else {
                break
            }
        }

        val rectW = newRect.width().toFloat()
        val rectH = newRect.height().toFloat()
        var scale = 1f
        // Scaling starts only above 20,000,000 px: width is capped at 4000 and height at 5000, and
        // the smaller scale is kept. Example: 8000x4000 (32M) gives scale 0.5 from the width, and
        // height 4000 needs none, so 4000x2000. Example: 4000x6000 (24M) gives width scale 1 and
        // height scale 5000/6000 ≈ 0.833.
        if (rectW * rectH > 20_000_000) {
            if (rectW > 4000) {
                scale = 4000 / rectW
            }
            if (rectH > 5000) {
                val nScale = 5000 / rectH
                if (nScale < scale) {
                    scale = nScale
                }
            }
        }
        // move receives the scale and the source rect so the caller can map preview pixels back to
        // page positions.
        if (move != null) {
            move.scale = scale
            move.rect.set(newRect)
        }

        val newWidth = rectW * scale
        val newHeight = rectH * scale
        // Each bitmap dimension is the scaled content size or the screen size, whichever is
        // larger.
        val bw = if (newWidth.toInt() > screenWidth) newWidth else screenWidth.toFloat()
        val bh = if (newHeight.toInt() > screenHeight) newHeight else screenHeight.toFloat()
        val canvas = Canvas()

        try {
            bitmap = Bitmap.createBitmap(bw.toInt(), bh.toInt(), Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.WHITE)
        } catch (e: OutOfMemoryError) {
            XLog.error("Get board bitmap failed: " + Utils.getStackTrace(e))
            setCompletedDraw(false)
            return null
        }

        // Offsets are the scaled top-left of newRect, so under the scale-then-subtract-offset
        // mapping that createScreenshot builds with cm, newRect.left lands at x = 0.
        matrix.scaleX = scale
        matrix.scaleY = scale
        matrix.offsetX = newRect.left * scale
        matrix.offsetY = newRect.top * scale

        count = 0
        for (m in materials) {
            if (count <= pageMaterialIndex) {
                count++
                if (m.isValid) {
                    // Images are drawn and then freed whether or not freeMaterial is set. Opaque
                    // pens draw immediately in black, and their colour and draw-immediate flag are
                    // restored afterwards. Pens with alpha below 255 and all other materials are
                    // skipped.
                    if (m is Image) {
                        m.draw(canvas, matrix)
                        m.free()
                    } else if (m is Pen && m.alpha == 255) {
                        val isDraw = (m as Material).isDrawImmediate
                        (m as Material).isDrawImmediate = true
                        val color = (m as Pen).color
                        (m as Pen).color = Color.BLACK
                        m.isDrawImmediate = true
                        m.draw(canvas, matrix)
                        m.color = color
                        (m as Material).isDrawImmediate = isDraw
                        // Pens are freed only when the caller asks for it.
                        if (freeMaterial) {
                            m.free()
                        }
                    }
                }
            } else {
                break
            }
        }
        XLog.dbg("move: " + move?.scale + ", " + move?.rect + ", freeMaterial:" + freeMaterial)
    } else {
        var width = -1f
        var height = -1f
        var bitmapWidth = -1
        var bitmapHeight = -1
        try {
            val matrix = ShapeMatrix()
            // The fixed page size is read with index 0; a non-positive width or height yields
            // null.
            width = getFixedPageWidth(p, 0)
            height = getFixedPageHeight(p, 0)
            if (width <= 0 || height <= 0) {
                return null
            }
            bitmapWidth = width.toInt()
            bitmapHeight = height.toInt()
            val bitmapRect = Rect(0, 0, bitmapWidth, bitmapHeight)
            val c = Canvas()
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            c.setBitmap(bitmap)
            // The bitmap is cleared to transparent and later filled white only inside the page
            // clip, so any area outside the page stays transparent.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val temList: ArrayList<Material> = ArrayList<Material>(p.materials)
            rectToImagePos(bitmapRect, matrix)
            // getSuitFixedPageMatrix fits the page into the bitmap size, and the page corners
            // (0,0) and (width,height) are then mapped through it to build the clip.
            matrix.set(getSuitFixedPageMatrix(null, p, 0, bitmapWidth, bitmapHeight))
            val left = toScreenPosX(0f, matrix)
            val top = toScreenPosY(0f, matrix)
            val right = toScreenPosX(width, matrix)
            val bottom = toScreenPosY(height, matrix)
            c.clipRect(left, top, right, bottom)
            c.drawColor(Color.WHITE)

            // This branch walks every material in the snapshot, without the pageMaterialIndex
            // prefix or the isValid test of the free-layout branch.
            for (m in temList) {
                if (m is Image) {
                    m.draw(c, matrix)
                    m.free()
                } else if (m is Pen && m.alpha == 255) {
                    val isDraw = m.isDrawImmediate
                    m.isDrawImmediate = true
                    val color = m.color
                    m.color = Color.BLACK
                    m.draw(c, matrix)
                    m.color = color
                    m.isDrawImmediate = isDraw
                    if (freeMaterial) {
                        m.free()
                    }
                }
            }
        } catch (e: Exception) {
            XLog.error("getPureImage", e)
        }
    }
    // A page loaded only for this preview is put back to its unloaded state.
    if (recovery) {
        p.discardChanges()
    }
    return bitmap
}

/**
 * Draws page pageIndex fitted and centred into width x height. It reuses the given bitmap after
 * clearing it, or allocates a new one, and returns that bitmap; null comes back for a missing page
 * or a failed allocation. Pages with 3500 or more materials count as large. For a large
 * non-current page, only materials inside an area around the viewport are drawn. For a large
 * current page, no materials are drawn and currentBitmap is pasted where the viewport lies.
 */
fun PanelManager.createScreenshot(
    pageIndex: Int,
    bitmap: Bitmap?,
    width: Int,
    height: Int,
    isSingleScreen: Boolean,
    circleCurrent: Boolean,
): Bitmap? {
    var newBitmap = bitmap
    val screenWidth = this.width
    val screenHeight = this.height
    val pageRect = Rect(0, 0, screenWidth, screenHeight)
    val matrix = ShapeMatrix()
    val pageById = getPage(pageIndex) ?: return null
    val tmpMaterials = ArrayList(pageById.currentMaterials)

    // The area is dirtyRect with right and bottom pushed out to the screen size when smaller.
    // Example: dirty (100,100,600,400) on a 1080x1920 screen becomes (100,100,1080,1920).
    pageRect.set(pageById.dirtyRect)
    if (pageRect.width() < screenWidth) {
        pageRect.right = screenWidth
    }
    if (pageRect.height() < screenHeight) {
        pageRect.bottom = screenHeight
    }

    val rectW = pageRect.width().toFloat()
    val rectH = pageRect.height().toFloat()
    // The smaller ratio fits the whole area. Example: area 980x1820 into 200x300 gives ratios
    // 0.204 and 0.165, so scale 0.165, scaled size 161.7x300, and offsetX = 100·0.165 − (200 −
    // 161.7)/2 ≈ −2.7, which centres the page horizontally.
    val widthScale = width.toFloat() / rectW
    val heightScale = height.toFloat() / rectH
    val scale = if (heightScale < widthScale) heightScale else widthScale

    val smallPage = tmpMaterials.size < 3500
    val newWidth = rectW * scale
    val newHeight = rectH * scale
    matrix.scaleX = scale
    matrix.scaleY = scale
    matrix.offsetX = pageRect.left * scale - (width - newWidth) / 2
    matrix.offsetY = pageRect.top * scale - (height - newHeight) / 2
    // A zero-size area makes the ratios infinite or NaN. These guards fall back to scale 1 and
    // offset 0 so the matrix stays usable.
    if (scale.isNaN() || matrix.scaleX.isInfinite()) {
        matrix.scaleX = 1f
    }
    if (matrix.scaleY.isNaN() || matrix.scaleY.isInfinite()) {
        matrix.scaleY = 1f
    }
    if (matrix.offsetX.isNaN()) {
        matrix.offsetX = 0f
    }
    if (matrix.offsetY.isNaN()) {
        matrix.offsetY = 0f
    }

    val canvas = Canvas()
    try {
        // An OutOfMemoryError can only come from creating the new bitmap; a supplied bitmap is
        // just cleared.
        if (bitmap == null) {
            newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(newBitmap)
        } else {
            canvas.setBitmap(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
    } catch (e: OutOfMemoryError) {
        XLog.error("Get board biatp failed: " + Utils.getStackTrace(e))
        return null
    }

    canvas.drawColor(pageById.backgroundColor)
    // The draw is marked in progress only while materials are painted.
    setCompletedDraw(true)
    // currentRect is converted from view to image coordinates with the one-argument
    // rectToImagePos. rect is that area passed through outset with two thirds of its width, for
    // example 600 for a width of 900.
    val currentRect = Rect(0, 0, screenWidth, screenHeight)
    rectToImagePos(Rect(currentRect), matrix)
    rectToImagePos(currentRect)
    val rect = Rect(currentRect)
    rect.outset(rect.width() * 2 / 3)
    if (pageIndex != currentPageIndex || smallPage) {
        for (m in tmpMaterials) {
            // A material is drawn when it is valid, can be drawn for screenshots, and either the
            // page is small or rect fully contains the material's bounds.
            if (!(!m.isValid || !m.canDrawForScreenShot() || !smallPage && !rect.contains(m.rect()))) {
                m.isDrawImmediate = true
                m.draw(canvas, matrix)
            }
        }
    }
    setCompletedDraw(false)

    val cp = Paint()
    // cm maps image coordinates the same way matrix does (scale, then subtract offset), so the
    // viewport rect lands on its place in the screenshot and gets a one-pixel outline.
    if (pageIndex == currentPageIndex && circleCurrent) {
        cp.color = Color.argb(255, 64, 196, 255)
        cp.style = Paint.Style.STROKE
        cp.strokeWidth = 1f
        val cm = Matrix()
        cm.setTranslate(-matrix.offsetX, -matrix.offsetY)
        cm.preScale(matrix.scaleX, matrix.scaleY)
        val currentRectF = RectF()
        PanelUtils.rectToRectF(currentRect, currentRectF, 0f)
        cm.mapRect(currentRectF)
        PanelUtils.rectFtoRect(currentRectF, currentRect, 0)
        canvas.drawRect(currentRect, cp)
        if (!smallPage) {
            canvas.drawBitmap(currentBitmap, null, currentRect, null)
        }

        // For a large current page, the whole page area is outlined too, in a second colour.
        if (!smallPage) {
            cp.color = -1474256
            currentRectF.setEmpty()
            PanelUtils.rectToRectF(pageRect, currentRectF, 0f)
            cm.mapRect(currentRectF)
            PanelUtils.rectFtoRect(currentRectF, currentRect, 0)
            canvas.drawRect(currentRect, cp)
        }
    }
    drawPageHighLight(getDocument(pageById), canvas, noteInfo, pageById, pageRect, matrix)
    // DST_OVER paints the screen capture only behind pixels already drawn. The capture is drawn
    // unscaled at (0,0) at the screen's size.
    if (isTransparentBackground) {
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        val screenBitmap = PanelUtils.screenshot(screenWidth, screenHeight)
        canvas.drawBitmap(screenBitmap, 0f, 0f, paint)
    }
    return newBitmap
}

/**
 * Walks pages around index and calls runner for each page whose span on screen intersects
 * checkRect; a true result ends the whole walk. Earlier pages come first, then the start page when
 * opposite is set, then later pages. Each step moves a matrix by the scaled page size plus the
 * gap. isReverse flips the sign of that move. isScreenShot widens the check area so pages beyond
 * the visible part are visited.
 */
fun PanelManager.iteratePages(
    index: Int,
    opposite: Boolean,
    currentShapeMatrix: ShapeMatrix,
    isReverse: Boolean,
    isScreenShot: Boolean,
    screenShotWidth: Int,
    screenShotHeight: Int,
    runner: ContinuousPageRunner,
) {
    if (isDoublePageMode) {
        iterateDoublePages(
            index,
            opposite,
            currentShapeMatrix,
            isReverse,
            isScreenShot,
            screenShotWidth,
            screenShotHeight,
            runner,
        )
        return
    }
    val padding = defaultPadding
    val myMatrix = ShapeMatrix(currentShapeMatrix)
    val currentPage = getPage(index) ?: return

    // clipTop and clipLeft start at the current page's clip edge and shrink by each backward step,
    // telling the loop when enough earlier pages have been covered.
    val imageClip = getClipRect(currentPage)
    val clip = RectF(imageClip)
    val clipBack = RectF(clip)
    var clipTop = clipBack.top
    var clipLeft = clipBack.left

    // The gap is multiplied by the horizontal scale so the spacing grows and shrinks with zoom.
    val gap = getPageGap() * myMatrix.scaleX
    val myMatrixBack = ShapeMatrix(myMatrix)

    // zoom is the page's scaled height over the screenshot height, clamped to 0.4..2. Example:
    // 3000 against 1500 gives 2; 300 against 1500 gives 0.2, raised to 0.4. The load margins below
    // are zoom times the screenshot size, and 0 outside screenshots.
    val realWidth = toScreenWidth(currentPage.info.height)
    val screenMaxHeight = screenShotHeight.toFloat()
    var zoom = realWidth / screenMaxHeight
    if (zoom < 0.4f) {
        zoom = 0.4f
    }
    if (zoom > 2f) {
        zoom = 2f
    }
    val shouldLoadPageMargin: Float = if (isScreenShot) screenMaxHeight * zoom else 0f
    val shouldLoadPageMarginWidth: Float = if (isScreenShot) screenShotWidth * zoom else 0f
    val shouldLoadPageMarginHeight: Float = if (isScreenShot) {
        zoom * screenMaxHeight
    } else {
        0f
    }
    val singlePageView = isSinglePageView
    val vertical = actualSwipeVertical()
    // The vertical check area reaches one margin plus the height margin above the top and one
    // margin below the bottom. Example: height 1500 and zoom 1 give y −3000..3000. The horizontal
    // area reaches half a width margin past each side.
    val checkRect: RectF = if (vertical) {
        RectF(0f, -shouldLoadPageMargin - shouldLoadPageMarginHeight, screenShotWidth.toFloat(), screenMaxHeight + shouldLoadPageMargin)
    } else {
        RectF(-shouldLoadPageMarginWidth / 2f, 0f, screenShotWidth + shouldLoadPageMarginWidth / 2f, screenMaxHeight)
    }
    val viewWidth = width
    val viewHeight = height
    val seek = isSelected
    val seekIndex = selector.selectedPageIndex
    var prevWidth = 0f
    var prevHeight = 0f
    if (vertical) {
        var pageCursor = index
        // Steps back while the shrinking clip top stays above padding − 3 minus both margins, or
        // while a selection is active and the selected page lies before the cursor, so a selected
        // page is reached even off screen.
        while (clipTop >= padding - 3 - shouldLoadPageMargin - shouldLoadPageMarginHeight || seek && seekIndex <= pageCursor - 1) {
            val idx = pageCursor - 1
            val page = getPage(idx) ?: break
            // Page info is loaded on demand. A missing page or an IOException ends only this
            // backward phase; the later phases still run.
            if (!page.isInfoLoaded) {
                try {
                    page.loadFromDefaultPath()
                } catch (e: IOException) {
                    XLog.error("iterator pages", e)
                    break
                }
            }
            // The step is the page's scaled fixed height plus the gap. In single-page view every
            // page takes at least a full view height.
            var offset = toScreenWidth(getFixedPageHeight(page, idx), myMatrixBack) + gap
            if (singlePageView) {
                if (offset < viewHeight) {
                    offset = viewHeight.toFloat()
                }
            }
            if (isReverse) {
                myMatrixBack.offsetY += offset
            } else {
                myMatrixBack.offsetY -= offset
            }
            prevHeight = getFixedPageHeight(page, idx)
            val top = toScreenPosY(0f, myMatrixBack)
            val bottom = toScreenPosY(prevHeight, myMatrixBack)
            // The runner also gets the page when it is the selected one, even if it lies outside
            // the check area.
            if (PanelUtils.isRectFImpact(RectF(0f, top, screenShotWidth.toFloat(), bottom), checkRect) || seekIndex == idx) {
                val stop = runner.run(page, myMatrixBack, idx)
                if (stop) {
                    return
                }
            }
            clipTop -= offset
            pageCursor--
        }
    } else {
        var pageCursor = index
        while (clipLeft >= padding - 3 - shouldLoadPageMarginWidth || seek && seekIndex <= pageCursor - 1) {
            val idx = pageCursor - 1
            val page = getPage(idx) ?: break
            if (!page.isInfoLoaded) {
                try {
                    XLog.dbg("#load info: $idx")
                    page.loadFromDefaultPath()
                } catch (e: IOException) {
                    XLog.error("iterator pages", e)
                    break
                }
            }
            // Horizontal layouts measure pages with drawHelper.pageWidthOf instead of the fixed
            // height.
            prevWidth = drawHelper.pageWidthOf(page)
            var offset = toScreenWidth(prevWidth, myMatrixBack) + gap
            // In single-page view a horizontal step is at least the view width.
            if (singlePageView && offset < viewWidth + 1) {
                offset = viewWidth.toFloat()
            }
            if (isReverse) {
                myMatrixBack.offsetX += offset
            } else {
                myMatrixBack.offsetX -= offset
            }
            val left = toScreenPosX(0f, myMatrixBack)
            val right = toScreenPosX(prevWidth, myMatrixBack)
            if (PanelUtils.isRectFImpact(RectF(left, 0f, right, screenMaxHeight), checkRect)) {
                val stop = runner.run(page, myMatrixBack, idx)
                if (stop) {
                    return
                }
            }
            clipLeft -= offset
            pageCursor--
        }
    }

    val prevClipBottom: Float
    clip.set(clipBack)
    if (vertical) {
        // prevHeight is set to the start page's height because each forward step moves past the
        // page before the next one.
        prevHeight = getFixedPageHeight(currentPage, index)
        if (opposite) {
            // The start page is placed with the original matrix, not with the one moved by the
            // backward walk.
            myMatrixBack.set(myMatrix)
            val top = toScreenPosY(0f, myMatrixBack)
            val bottom = toScreenPosY(prevHeight, myMatrixBack)
            if (PanelUtils.isRectFImpact(RectF(0f, top, screenShotWidth.toFloat(), bottom), checkRect) ||
                (seek && seekIndex == index)
            ) {
                val stop = runner.run(currentPage, myMatrixBack, index)
                if (stop) {
                    return
                }
            }
        }
        prevClipBottom = screenMaxHeight
    } else {
        prevWidth = drawHelper.pageWidthOf(currentPage)
        if (opposite) {
            myMatrixBack.set(myMatrix)
            val left = toScreenPosX(0f, myMatrixBack)
            val right = toScreenPosX(prevWidth, myMatrixBack)
            if (PanelUtils.isRectFImpact(RectF(left, 0f, right, screenMaxHeight), checkRect) ||
                (seek && seekIndex == index)
            ) {
                val stop = runner.run(currentPage, myMatrixBack, index)
                if (stop) {
                    return
                }
            }
        }
        prevClipBottom = screenMaxHeight
    }

    // The forward phase starts from the current page's bottom edge (vertical) or right edge
    // (horizontal) and adds each step until the far edge plus the margin is passed.
    var startMargin = clipBack.bottom
    var startMarginTop = clipBack.right
    val myMatrixRight = ShapeMatrix(myMatrix)
    var nextIndex = index

    if (vertical) {
        while (startMargin < prevClipBottom - padding + shouldLoadPageMargin || seek && seekIndex >= nextIndex + 1) {
            nextIndex++
            val p = getPage(nextIndex) ?: return
            if (!p.isInfoLoaded) {
                try {
                    p.loadFromDefaultPath()
                } catch (e: IOException) {
                    XLog.error("iterator pages", e)
                    return
                }
            }
            // Example: the previous page is 1000 tall at scale 0.5 with a gap of 6, so the next
            // page is shifted by 506, then prevHeight becomes the new page's height.
            var height = toScreenWidth(prevHeight, myMatrixRight) + gap
            if (singlePageView) {
                if (height < viewHeight) {
                    height = viewHeight.toFloat()
                }
            }
            if (isReverse) {
                myMatrixRight.offsetY -= height
            } else {
                myMatrixRight.offsetY += height
            }
            prevHeight = getFixedPageHeight(p, nextIndex)
            val screenTop = toScreenPosY(0f, myMatrixRight)
            val screenBottom = toScreenPosY(prevHeight, myMatrixRight)
            if (PanelUtils.isRectFImpact(RectF(0f, screenTop, screenShotWidth.toFloat(), screenBottom), checkRect) ||
                seekIndex == nextIndex
            ) {
                val stop = runner.run(p, myMatrixRight, nextIndex)
                if (stop) {
                    return
                }
            }
            startMargin += height
        }
        // Returning here keeps the horizontal forward loop from running for vertical layouts.
        return
    }
    while (startMarginTop < screenShotWidth - padding + shouldLoadPageMarginWidth || seek && seekIndex >= nextIndex + 1) {
        nextIndex++
        val p = getPage(nextIndex) ?: break
        if (!p.isInfoLoaded) {
            try {
                p.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                break
            }
        }
        // The step uses the previous page's width, and prevWidth is updated to this page's width
        // after the move.
        var offset = toScreenWidth(prevWidth, myMatrixRight) + gap
        if (singlePageView) {
            if (offset < viewWidth) {
                offset = viewWidth.toFloat()
            }
        }
        if (isReverse) {
            myMatrixRight.offsetX -= offset
        } else {
            myMatrixRight.offsetX += offset
        }
        prevWidth = drawHelper.pageWidthOf(p)
        val screenLeft = toScreenPosX(0f, myMatrixRight)
        val screenRight = toScreenPosX(prevWidth, myMatrixRight)
        if (PanelUtils.isRectFImpact(RectF(screenLeft, 0f, screenRight, prevClipBottom), checkRect)) {
            val stop = runner.run(p, myMatrixRight, nextIndex)
            if (stop) {
                return
            }
        }
        startMarginTop += offset
    }
}

/**
 * Iterates pages in double-page mode, two pages per row.
 */
fun PanelManager.iterateDoublePages(
    index: Int,
    opposite: Boolean,
    currentShapeMatrix: ShapeMatrix,
    isReverse: Boolean,
    isScreenShot: Boolean,
    screenShotWidth: Int,
    screenShotHeight: Int,
    runner: ContinuousPageRunner,
) {
    val padding = defaultPadding
    val myMatrix = ShapeMatrix(currentShapeMatrix)
    // The walk starts from the manager's currentPage, not from getPage(index); without a current
    // page nothing is visited.
    val currentPage = currentPage ?: return
    val clipRect = getClipRect(currentPage)
    val clip = RectF(clipRect)
    val clipBkp = RectF(clip)
    var clipTop = clipBkp.top

    val gap = getPageGap() * myMatrix.scaleX
    val myMatrixBkp = ShapeMatrix(myMatrix)

    // The margins here are the full screenshot width and height, with no zoom factor.
    val shouldLoadPageMarginHeight = if (isScreenShot) screenShotHeight.toFloat() else 0f
    val shouldLoadPageMarginWidth = if (isScreenShot) screenShotWidth.toFloat() else 0f

    val seek = isSelected
    val seekIndex = selector.selectedPageIndex

    val checkRect: RectF = if (actualSwipeVertical()) {
        RectF(0f, -shouldLoadPageMarginHeight, screenShotWidth.toFloat(), screenShotHeight + shouldLoadPageMarginHeight)
    } else {
        RectF(-shouldLoadPageMarginWidth, 0f, screenShotWidth + shouldLoadPageMarginWidth, screenShotHeight.toFloat())
    }
    val viewWidth = width
    val viewHeight = height

    val isS = isSinglePageView
    // prevIndex is the right page of the row above: index − 1 when index is a left page, else
    // index − 2. Example: index 4 (left) and index 5 both give prevIndex 3, the pair (2,3).
    val firstPage = isLeftPage(index)
    // old is the start page's x offset. In every row, the page in the start page's column is put
    // back to it and its partner is shifted by one page width plus the gap.
    val old = myMatrixBkp.offsetX

    var prevIndex = if (firstPage) index - 1 else index - 2
    var prevHeight = 0f
    // An extension counts only above 0.01. The right fraction, extend, sizes the extra shift on
    // both sides.
    val needExtendLeft: Boolean = noteInfo.extendLeft > 0.01f
    val needExtendRight: Boolean = noteInfo.extendRight > 0.01f
    val extend = noteInfo.extendRight
    // These hold the heights of the current pair: the page at index and its partner (index + 1 for
    // a left page, else index − 1, and 0 when absent). The first forward step uses the larger of
    // the two.
    var basicCurrentHeight = getFixedPageHeight(currentPage, index)
    var basicAssistantHeight: Float
    basicAssistantHeight = if (firstPage) {
        val p = getPage(index + 1)
        if (p != null) getFixedPageHeight(p, index + 1) else 0f
    } else {
        val p = getPage(index - 1)
        if (p != null) getFixedPageHeight(p, index - 1) else 0f
    }
    // prevIndex >= 1 keeps the pair (prevIndex − 1, prevIndex) on valid indices.
    while ((clipTop >= padding - 3 - shouldLoadPageMarginHeight || seek && seekIndex >= prevIndex - 1) && prevIndex >= 1) {
        val p1 = getPage(prevIndex - 1) ?: break
        val p2 = getPage(prevIndex) ?: break
        if (!p1.isInfoLoaded) {
            try {
                p1.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                break
            }
        }
        if (!p2.isInfoLoaded) {
            try {
                p2.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                break
            }
        }
        val extWidth1 = drawHelper.pageWidthOf(p1)
        val extWidth2 = drawHelper.pageWidthOf(p2)
        // A row is as tall as its taller page; the vertical step is that height scaled plus the
        // gap.
        val extHeight = Math.max(getFixedPageHeight(p1, prevIndex - 1), getFixedPageHeight(p2, prevIndex))
        prevHeight = extHeight
        val minus = toScreenWidth(extHeight, myMatrixBkp) + gap
        var offset = toScreenWidth(extWidth1, myMatrixBkp) + gap
        if (firstPage) {
            myMatrixBkp.offsetX = old
        } else {
            // When a document page sits beside a non-document page and the right extension is on,
            // the shift also covers the document page's extension width.
            if (p2.isDocumentPage && !p1.isDocumentPage && needExtendRight) {
                myMatrixBkp.offsetX += offset + toScreenWidth(p2.info.width * extend, myMatrixBkp)
            } else {
                myMatrixBkp.offsetX += offset
            }
        }
        if (isReverse) {
            myMatrixBkp.offsetY += minus
        } else {
            myMatrixBkp.offsetY -= minus
        }
        val top = toScreenPosY(0f, myMatrixBkp)
        val bottom = toScreenPosY(extHeight, myMatrixBkp)
        if (PanelUtils.isRectFImpact(RectF(0f, top, screenShotWidth.toFloat(), bottom), checkRect) ||
            (seek && seekIndex == prevIndex - 1)
        ) {
            if (runner.run(p1, myMatrixBkp, prevIndex - 1)) {
                return
            }
        }
        offset = toScreenWidth(extWidth1, myMatrixBkp) + gap
        if (firstPage) {
            if (p2.isDocumentPage && !p1.isDocumentPage && needExtendLeft) {
                myMatrixBkp.offsetX -= offset + toScreenWidth(p2.info.width * extend, myMatrixBkp)
            } else {
                myMatrixBkp.offsetX -= offset
            }
        } else {
            myMatrixBkp.offsetX = old
        }
        val top2 = toScreenPosY(0f, myMatrixBkp)
        val bottom2 = toScreenPosY(extHeight, myMatrixBkp)
        if (PanelUtils.isRectFImpact(RectF(0f, top2, screenShotWidth.toFloat(), bottom2), checkRect) ||
            (seek && seekIndex == prevIndex)
        ) {
            if (runner.run(p2, myMatrixBkp, prevIndex)) {
                return
            }
        }
        // Moves up one row: the clip top shrinks by the row step and the index drops by two.
        clipTop -= minus
        prevIndex -= 2
    }
    clip.set(clipBkp)
    if (opposite) {
        // The current row: p1 is its left page and p3 its right page, which may be absent. Both
        // are placed like the rows above.
        val firstIndex = if (firstPage) index else index - 1
        val p1 = getPage(firstIndex) ?: return
        val secondIndex = if (firstPage) index + 1 else index
        val p3 = getPage(secondIndex)
        if (!p1.isInfoLoaded) {
            try {
                p1.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                return
            }
        }
        if (p3 != null && !p3.isInfoLoaded) {
            try {
                p3.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                return
            }
        }
        prevHeight = getFixedPageHeight(p1, firstIndex)
        val extWidth1 = drawHelper.pageWidthOf(p1)
        var p2Height = 0f
        if (p3 != null) {
            p2Height = getFixedPageHeight(p3, secondIndex)
            drawHelper.pageWidthOf(p3)
        }
        // Both pages of the current row test their vertical span with the taller page's height.
        val maxHeight = Math.max(prevHeight, p2Height)
        myMatrixBkp.set(myMatrix)
        var minus = toScreenWidth(extWidth1, myMatrixBkp) + gap
        if (!firstPage) {
            if (p3 != null && p3.isDocumentPage && !p1.isDocumentPage && needExtendRight) {
                myMatrixBkp.offsetX += minus + toScreenWidth(p3.info.width * extend, myMatrixBkp)
            } else {
                myMatrixBkp.offsetX += minus
            }
        }
        val top = toScreenPosY(0f, myMatrixBkp)
        val bottom = toScreenPosY(maxHeight, myMatrixBkp)
        if (PanelUtils.isRectFImpact(RectF(0f, top, screenShotWidth.toFloat(), bottom), checkRect) ||
            (seek && seekIndex == firstIndex)
        ) {
            if (runner.run(p1, myMatrixBkp, firstIndex)) {
                return
            }
        }
        minus = toScreenWidth(extWidth1, myMatrixBkp) + gap
        if (firstPage) {
            if (p3 != null && p3.isDocumentPage && !p1.isDocumentPage && needExtendLeft) {
                myMatrixBkp.offsetX -= minus + toScreenWidth(p3.info.width * extend, myMatrixBkp)
            } else {
                myMatrixBkp.offsetX -= minus
            }
        } else {
            myMatrixBkp.set(myMatrix)
        }
        if (p3 != null) {
            val left = toScreenPosY(0f, myMatrixBkp)
            val right = toScreenPosY(maxHeight, myMatrixBkp)
            if (PanelUtils.isRectFImpact(RectF(0f, left, screenShotWidth.toFloat(), right), checkRect) ||
                (seek && seekIndex == secondIndex)
            ) {
                if (runner.run(p3, myMatrixBkp, secondIndex)) {
                    return
                }
            }
        }
    }

    // ******************************** 收集后半部的页面 ********************************
    var prevIndexStart = if (firstPage) index + 2 else index + 1
    // prevIndexStart is the left page of the next row: index + 2 for a left page, else index + 1.
    // Example: index 4 and index 5 both give 6.
    var startMargin = clipBkp.bottom
    val myMatrixLeft = ShapeMatrix(myMatrix)

    // 向下
    while (startMargin < screenShotHeight - padding + shouldLoadPageMarginHeight ||
        seek && seekIndex >= prevIndexStart + 1
    ) {
        val p1 = getPage(prevIndexStart) ?: break
        val p2 = getPage(prevIndexStart + 1)
        if (!p1.isInfoLoaded) {
            try {
                p1.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                return
            }
        }
        if (p2 != null && !p2.isInfoLoaded) {
            try {
                p2.loadFromDefaultPath()
            } catch (e: IOException) {
                XLog.error("iterator pages", e)
                return
            }
        }
        // The step uses the taller page of the row above (the current pair at first). Example:
        // heights 1000 and 1200 at scale 0.5 with gap 6 give a shift of 606. The stored heights
        // then become this row's.
        prevHeight = Math.max(basicCurrentHeight, basicAssistantHeight)
        val prevOffsetTop = drawHelper.pageWidthOf(p1)
        basicCurrentHeight = getFixedPageHeight(p1, prevIndexStart)
        if (p2 != null) {
            basicAssistantHeight = getFixedPageHeight(p2, prevIndexStart + 1)
            drawHelper.pageWidthOf(p2)
        } else {
            basicAssistantHeight = 0f
        }
        val minus = toScreenWidth(prevHeight, myMatrixLeft) + gap
        var offset = toScreenWidth(prevOffsetTop, myMatrixLeft) + gap
        if (firstPage) {
            myMatrixLeft.offsetX = old
        } else if (p2 != null && p2.isDocumentPage && !p1.isDocumentPage && needExtendRight) {
            myMatrixLeft.offsetX += offset + toScreenWidth(p2.info.width * extend, myMatrixLeft)
        } else {
            myMatrixLeft.offsetX += offset
        }
        if (isReverse) {
            myMatrixLeft.offsetY -= minus
        } else {
            myMatrixLeft.offsetY += minus
        }
        // Both pages of the row test their span with p1's height.
        val pageHeight = getFixedPageHeight(p1, prevIndexStart)
        val top = toScreenPosY(0f, myMatrixLeft)
        val bottom = toScreenPosY(pageHeight, myMatrixLeft)
        if (PanelUtils.isRectFImpact(RectF(0f, top, screenShotWidth.toFloat(), bottom), checkRect) ||
            (seek && seekIndex == prevIndexStart)
        ) {
            if (runner.run(p1, myMatrixLeft, prevIndexStart)) {
                return
            }
        }
        offset = toScreenWidth(prevOffsetTop, myMatrixLeft) + gap
        if (firstPage) {
            if (p2 != null && p2.isDocumentPage && !p1.isDocumentPage && needExtendLeft) {
                myMatrixLeft.offsetX -= offset + toScreenWidth(p2.info.width * extend, myMatrixLeft)
            } else {
                myMatrixLeft.offsetX -= offset
            }
        } else {
            myMatrixLeft.offsetX = old
        }
        if (p2 != null) {
            val top2 = toScreenPosY(0f, myMatrixLeft)
            val bottom2 = toScreenPosY(pageHeight, myMatrixLeft)
            if (PanelUtils.isRectFImpact(RectF(0f, top2, screenShotWidth.toFloat(), bottom2), checkRect) ||
                (seek && seekIndex == prevIndexStart + 1)
            ) {
                if (runner.run(p2, myMatrixLeft, prevIndexStart + 1)) {
                    return
                }
            }
        }
        startMargin += minus
        prevIndexStart += 2
    }
}

/**
 * Renders page pageIndex into a bitmap the size of the view plus edge margins. The matrix is
 * shifted by half the margin so the visible area sits in the middle. Without continuous fixed
 * pages it draws that single page's background and materials; with them it walks the nearby pages.
 * Returns null when allocation fails, the page is missing, or the redraw is stopped or cancelled.
 */
@Suppress("DEPRECATION")
fun PanelManager.rebuildScreenBitmap(
    pageIndex: Int,
    isFirstItem: Boolean,
    shape: ShapeMatrix,
    bitmap: Bitmap?,
): Bitmap? {
    var bitmap = bitmap
    // Example: a 1080x1920 view with widthEdgeScale 4 and edgeScale 4 adds 270 and 480, for a
    // 1350x2400 bitmap.
    val extWidth = (width / widthEdgeScale).toInt()
    val extHeight = (height / edgeScale).toInt()

    val bitmapWidth = width + extWidth
    val bitmapHeight = height + extHeight

    val myMatrix = ShapeMatrix(shape)

    val noColor = NotePathUtils.noColor
    Utils.currentTime()
    val docPath = this.noteInfo.pdfPath
    val tmpC = Canvas()
    try {
        // A supplied bitmap is reused and reconfigured only when its size differs. Android's
        // reconfigure throws IllegalArgumentException when the new size needs more bytes than the
        // bitmap holds, and the catch below then allocates a fresh one.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(
                bitmapWidth,
                bitmapHeight,
                Bitmap.Config.ARGB_8888
            )
            tmpC.setBitmap(bitmap)
        } else {
            if (bitmap.width != bitmapWidth || bitmap.height != bitmapHeight)
                bitmap.reconfigure(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            tmpC.setBitmap(bitmap)
        }
    } catch (e: Exception) {
        bitmap = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        )
        tmpC.setBitmap(bitmap)
    } catch (e2: OutOfMemoryError) {
        XLog.error("Get board bitmap failed: " + Utils.getStackTrace(e2))
        setCompletedDraw(false)
        return null
    }
    tmpC.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    tmpC.drawFilter = drawFilter
    setCompletedDraw(true)
    val currentRect: Rect = Rect(0, 0, bitmapWidth, bitmapHeight)
    val currentRectF: RectF = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
    val currentRect2: Rect = Rect(currentRect)
    val p: Page = getPage(pageIndex) ?: return null
    val temList: ArrayList<Material> = ArrayList(p.currentMaterials)
    val isAnim = isSinglePageView
    val paint: Paint = Paint()
    paint.isAntiAlias = true
    paint.isDither = true
    // The stop checker and the thread entry are registered under the list's lock so other code can
    // stop this rebuild; each path that returns after this point removes the entry again.
    val shouldStop = StopChecker(this)
    val currentThread = RebuildScreenThread()
    shouldStop.rebuildThread = currentThread
    synchronized(rebuildScreenThreads) {
        rebuildScreenThreads.add(currentThread)
    }
    // A 1 dp stroke in the page-background colour; renderContinuousPage uses it to outline the
    // current page in single-page view.
    val background = Paint()
    background.isAntiAlias = false
    background.color = context.resources.getColor(ColorRes.page_background, null)
    background.style = Paint.Style.STROKE
    background.strokeWidth = Utils.dpiTopixel(context, 1f)
    if (!isContinuousFixedPages) {
        // In exact arithmetic this subtracts half the vertical margin, for example 1920/(4·2) =
        // 240, so the view's content lands 240 px into the bitmap; the horizontal shift works the
        // same way.
        myMatrix.offsetY -=
            ((this.height.toFloat() / (edgeScale * 2)) / myMatrix.scaleY) * myMatrix.scaleY
        myMatrix.offsetX -=
            ((this.width.toFloat() / (widthEdgeScale * 2)) / myMatrix.scaleX) * myMatrix.scaleX
        // currentRect2 becomes the bitmap's area in page image coordinates, used below to skip
        // materials outside it.
        rectToImagePos(currentRect2, myMatrix)
        // On the first item the page colour fills the bitmap, document pages get their extension
        // strips, the page area is set to noColor, and the document region is handed to
        // asyncTaskRunner with the stop checker.
        if (isFirstItem) {
            val clipRect = getClipRectWithoutExtend(p, myMatrix)
            if (clipRect != null) {
                tmpC.save()
                tmpC.drawColor(p.backgroundColor)
                if (p.isDocumentPage && hasExtendWidth()) {
                    drawExtendEdges(noteInfo, p, myMatrix, tmpC)
                }
                tmpC.clipRect(clipRect)
                tmpC.drawColor(noColor)
                tmpC.restore()
            }
            val docDir = currentDocument
            docDir?.let {
                asyncTaskRunner.drawPageRegion(bitmap, noteInfo, p, it, currentPageIndex, bitmapWidth, bitmapHeight, null,
                    myMatrix, shouldStop)
            }
        }
        var deferDraw = false
        // In fixed-page mode, drawing is clipped to the background rect and, unless beyond paper,
        // to the extended or plain page clip. deferDraw records that the save must be restored
        // after the materials.
        if (isFixedPageMode) {
            clipBackgroundRect(tmpC, p, myMatrix)
            tmpC.save()

            val clip = getClipRect(p, myMatrix)
            if (!isBeyondPaper) {
                if (hasExtendWidth()) {
                    val pageRect = p.pageRect
                    pageRect?.let {
                        val extendRect = getExtendRect(noteInfo, it, myMatrix)
                        if (extendRect != null) {
                            tmpC.clipRect(extendRect)
                        }
                    }
                } else if (clip != null) {
                    tmpC.clipRect(clip)
                }
            }
            deferDraw = true
        }
        // Layers and their materials are copied before iterating, and hidden layers are skipped.
        // With cover marks on, coverable marks are held back and drawn after everything else so
        // they end on top.
        if (isShowMaterials) {
            val moveItems = ArrayList<Material>()
            val drawOnTop = noteUserData.isCoverMark
            for (layerRef in ArrayList(p.layers)) {
                val tmpItems = ArrayList(layerRef.materials)
                if (!layerRef.show) continue
                for (item in tmpItems) {
                    if (item.isValid && item.canDrawForScreenShot() && item.intersect(currentRect2)) {
                        if (drawOnTop && item.isCanCover && item.isMark) {
                            moveItems.add(item)
                        } else {
                            item.draw(tmpC, myMatrix)
                        }
                    }
                    // The stop flag is checked after every material. Stopping schedules a redraw,
                    // restores any pending save, unregisters the thread and returns null.
                    if (isStopReDrawBitmap) {
                        setCompletedDraw(false)
                        scheduleReDraw(false)
                        if (deferDraw) {
                            tmpC.restore()
                        }
                        synchronized(rebuildScreenThreads) {
                            rebuildScreenThreads.remove(currentThread)
                        }
                        return null
                    }
                }
            }
            // Held-back marks are drawn fully opaque, and each one's own alpha is put back
            // afterwards.
            for (m in moveItems) {
                val alpha = m.alpha
                m.alpha = 255
                m.draw(tmpC, myMatrix)
                m.alpha = alpha
            }
        }
        if (deferDraw) {
            tmpC.restore()
        }
        synchronized(rebuildScreenThreads) {
            rebuildScreenThreads.remove(currentThread)
        }
    }

    // The DARKEN mode is set on the shared paint before Pen.configurePaint prepares it for bottom
    // marks.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)

    if (isContinuousFixedPages) {
        val pages = ArrayList<PageShape>()
        val stopRender = false
        val _width = this.width - 1
        val _height = this.height - 1
        var singleWidth = width
        var singleHeight = height
        var onlyShow = false
        // singleWidth and singleHeight are the current page's scaled size. renderContinuousPage
        // compares them with the view size minus one to decide whether other pages are skipped in
        // single-page view.
        singleWidth = toScreenWidth(p.info.width).toInt()
        singleHeight = toScreenWidth(p.info.height).toInt()
        // onlyShow limits rendering to the current page when the last touch event has two
        // pointers, or when vertical swipe is set and the fitted page matrix differs from the
        // touch target matrix beyond a tolerance of 10.
        if (isAnim && !noteUserData.isAutoCenter) {
            // 是否需要禁止切换
            val move = touchEventManager.getLastEvent()
            val isMove = (move != null && move.pointerCount == 2)
            if (isMove) {
                onlyShow = true
            }
            val p1 = getSuitFixedPageMatrix(getDocument(p), p, pageIndex)
            if (isSwipeVerticalSetting && !p1.nearEquals(touchEventManager.getTargetMatrix(), 10f)) {
                onlyShow = true
            }
        }
        materialRender.resetRender()
        val tmpBitmap: Bitmap? = bitmap
        // opposite = true includes the current page; isScreenShot = true with the bitmap size
        // widens the area where pages are visited.
        iteratePages(pageIndex, true, myMatrix, true, true, bitmapWidth, bitmapHeight) { page, shapeMatrix, index ->
            renderContinuousPage(
                isAnim,
                singleWidth,
                _width,
                singleHeight,
                _height,
                onlyShow,
                pageIndex,
                pages,
                isFirstItem,
                tmpC,
                currentRectF,
                stopRender,
                p,
                noteInfo,
                background,
                shouldStop,
                noColor,
                tmpBitmap,
                bitmapWidth,
                bitmapHeight,
                page,
                shapeMatrix,
                index
            )
        }
        // 移除
        synchronized(rebuildScreenThreads) {
            rebuildScreenThreads.remove(currentThread)
        }
        // A stopped or cancelled rebuild clears the canvas and returns null instead of a
        // half-drawn bitmap.
        if (isStopReDrawBitmap || stopRender || shouldStop.isCancelled()) {
            tmpC.clean()
            return null
        }
        if (isShowMaterials) {
            val tmpSaveCount: Int = 0
            if (animating) {
                val flag = redrawPending
            }
            // Second pass: the materials of every page the walk collected are drawn over the
            // backgrounds, each with a matrix shifted by the same half margin.
            for (sp in pages) {
                val page = sp.page
                val myMatrix = sp.sm
                // An unloaded page whose load fails is skipped.
                if (!page.isLoaded && !page.loadPage(page.filePath)) {
                    continue
                }
                val index = sp.index

                myMatrix.offsetX -= width.toFloat() / (widthEdgeScale * 2) / myMatrix.scaleX * myMatrix.scaleX
                myMatrix.offsetY -= height.toFloat() / (edgeScale * 2) / myMatrix.scaleY * myMatrix.scaleY

                val tmpCRect = Rect(0, 0, bitmapWidth, bitmapHeight)
                rectToImagePos(tmpCRect, myMatrix)
                // Each page gets its own save and clip, so one page's clip does not limit the
                // next.
                tmpC.save()
                clipBackgroundRect(tmpC, page, myMatrix)
                if (!isBeyondPaper) {
                    if (hasExtendWidth()) {
                        val pageRect = page.pageRect
                        pageRect?.let {
                            val extendRect = getExtendRect(noteInfo, it, myMatrix)
                            if (extendRect != null) {
                                tmpC.clipRect(extendRect)
                            }
                        }
                    } else {
                        val clip = getClipRect(page, myMatrix)
                        clip?.let { tmpC.clipRect(it) }
                    }
                }
                val itemTop = ArrayList<Material>()
                val itemBottom = ArrayList<Material>()
                val drawOnTop = noteUserData.isCoverMark
                val isPdf = page.isDocumentPage
                try {
                    temListLabel1@ for (layer in ArrayList(page.layers)) {
                        val materials = ArrayList(layer.materials)
                        if (!layer.show) continue
                        temListLabel@ for (material in materials) {
                            if (material == null) {
                                continue
                            }
                            if (material.isValid && material.intersect(tmpCRect)) {
                                // If the page is unloaded while drawing, the rest of the current
                                // layer is dropped.
                                if (!page.isLoaded) break@temListLabel
                                val mark = material.isMark
                                // Coverable marks go on top when cover marks are on. Marks flagged
                                // isBottom on document pages are drawn after regular materials,
                                // and regular materials are drawn now with draw-immediate forced
                                // and then restored.
                                if (drawOnTop && material.isCanCover && mark) {
                                    itemTop.add(material)
                                } else if (isPdf && mark && material.isBottom) {
                                    itemBottom.add(material)
                                } else {
                                    val isDraw = material.isDrawImmediate
                                    material.isDrawImmediate = true
                                    material.draw(tmpC, myMatrix)
                                    material.isDrawImmediate = isDraw
                                }
                            }
                            // A stop request restores the clip, clears the canvas and returns
                            // null.
                            if (isStopReDrawBitmap) {
                                setCompletedDraw(false)
                                scheduleReDraw(false)
                                try {
                                    tmpC.restore()
                                } catch (e: Exception) {
                                }
                                tmpC.clean()
                                return null
                            }
                        }
                    }
                    // Bottom marks are drawn after the regular materials: pens stroke with the
                    // shared paint configured from their pen info, shape tools draw with true.
                    // Other kinds in this list are not drawn.
                    for (m in itemBottom) {
                        if (m is Pen) {
                            val info = m.penInfo
                            Pen.configurePaint(info, paint)
                            m.drawStroke(tmpC, myMatrix, paint)
                        } else if (m is ShapeTool) {
                            m.draw(tmpC, myMatrix, true)
                        }
                    }
                    for (item in itemTop) {
                        val alpha = item.alpha
                        item.alpha = 255
                        item.draw(tmpC, myMatrix)
                        item.alpha = alpha
                    }
                } catch (e: NullPointerException) {
                }

                // A fresh canvas has saveCount 1, so a count above 1 means this page's save is
                // still open and must be restored.
                if (tmpC.saveCount > tmpSaveCount + 1) {
                    try {
                        tmpC.restore()
                    } catch (e: Exception) {
                    }
                }
            }
            // Outside beyond-paper mode, a continuous selection draws each selected material whose
            // page from findPageForMaterial differs from the page it is listed under, using the
            // listed page's matrix shifted by the half margin.
            if (!noteUserData.isBeyondPaper && isContinuous && isSelected) {
                val selectedList = selectAction.selectionMaterials
                for (page in selectedList.keys) {
                    val pageIndex = pageIndexOf(page)
                    val myMatrix = ShapeMatrix(page.getMatrixFor(this))
                    myMatrix.offsetX -= width.toFloat() / (widthEdgeScale * 2) / myMatrix.scaleX * myMatrix.scaleX
                    myMatrix.offsetY -= height.toFloat() / (edgeScale * 2) / myMatrix.scaleY * myMatrix.scaleY
                    val items = selectedList[page]
                    items?.let { its ->
                        for (item in its) {
                            if (item.material.isValid) {
                                if (findPageForMaterial(currentPageIndex, item.material, false) != pageIndex) {
                                    item.material.draw(tmpC, myMatrix)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    setCompletedDraw(false)
    return bitmap
}

/**
 * Runner body for one page of the continuous rebuild. p is the page the walk reached and newIndex
 * its index. It records the page for the material pass and, on the first item or when a cached
 * document bitmap exists, paints the page background or the document region. It returns true only
 * to stop the walk after cancellation.
 */
private fun PanelManager.renderContinuousPage(
    isAnim: Boolean,
    width: Int,
    _width: Int,
    height: Int,
    _height: Int,
    onlyShow: Boolean,
    pageIndex: Int,
    pages: ArrayList<PageShape>,
    isFirstItem: Boolean,
    tmpC: Canvas,
    currentRectF: RectF,
    stopRender: Boolean,
    page: Page,
    noteInfo: NoteInfo,
    background: Paint,
    shouldStop: StopChecker,
    noColor: Int,
    bitmap: Bitmap?,
    bitmapWidth: Int,
    bitmapHeight: Int,
    p: Page,
    shapeMatrix: ShapeMatrix,
    newIndex: Int,
): Boolean {
    var stopRender1 = stopRender
    // In single-page view, pages other than pageIndex are skipped when the current page is smaller
    // than the view in both dimensions, or when onlyShow is set; false keeps the walk going.
    if (isAnim && (width < _width && height < _height || onlyShow) && newIndex != pageIndex) {
        return false
    }
    // A page that fails to load is logged and still recorded below.
    if (!p.isLoaded) {
        try {
            p.loadPage(p.filePath)
        } catch (e: IOException) {
            XLog.error("load page", e)
        }
    }
    // Each page that gets here is stored with its own ShapeMatrix for the material pass, even if
    // its clip turns out not to meet the bitmap.
    pages.add(PageShape(p, ShapeMatrix(shapeMatrix), newIndex))
    val hasCachedDocument = !isFirstItem && p.isDocumentPage &&
        getDocument(newIndex)?.let { asyncTaskRunner.getCachedBitmap(it.getPath(), newIndex) } != null
    // Backgrounds are painted only on the first item or for document pages whose document bitmap
    // is already cached.
    if (isFirstItem || hasCachedDocument) {
        val myMatrix = ShapeMatrix(shapeMatrix)
        myMatrix.offsetX -=
            (this.width.toFloat() / (widthEdgeScale * 2) / myMatrix.scaleX) * myMatrix.scaleX
        myMatrix.offsetY -=
            (this.height.toFloat() / (edgeScale * 2) / myMatrix.scaleY) * myMatrix.scaleY

        val imageClipTmp = getClipRect(p, myMatrix)
        tmpC.save()
        if (imageClipTmp != null) {
            // A page whose clip does not meet the bitmap is left undrawn, and the save is undone.
            if (!PanelUtils.isRectFImpact(imageClipTmp, currentRectF)) {
                tmpC.restore()
                return false
            }
            // Document pages are filled with their background colour inside the clip, and the area
            // inside the clip without the extension is filled with noColor; drawExtendEdges then
            // paints the side strips.
            if (p.isDocumentPage) {
                tmpC.clipRect(imageClipTmp)
                tmpC.drawColor(p.backgroundColor)
                val clipWithoutExtend = getClipRectWithoutExtend(p, myMatrix)
                if (clipWithoutExtend != null) {
                    val edgePaint = Paint().apply {
                        color = noColor
                    }
                    tmpC.drawRect(clipWithoutExtend, edgePaint)
                }
            } else {
                tmpC.clipRect(imageClipTmp)
            }
        }
        stopRender1 = false
        val cDoc = if (p.isDocumentPage) getDocument(p) else null

        var drawn = false
        if (p.isDocumentPage && cDoc != null) {
            isSinglePageView
            drawExtendEdges(noteInfo, p, myMatrix, tmpC)
            asyncTaskRunner.drawPageRegion(bitmap, noteInfo, p, cDoc, newIndex, bitmapWidth, bitmapHeight,
                    if (imageClipTmp != null) imageClipTmp.toRect() else null, myMatrix, shouldStop)
            drawn = true
        }
        // Pages without a document render, including document pages with no document found, get
        // the plain background.
        if (!drawn) {
            drawBackgroud(null, noteInfo, tmpC, p, null, myMatrix, false, true)
        }
        // Outline the current page in single page view.
        if (isAnim && newIndex == pageIndex) {
            if (imageClipTmp != null) {
                tmpC.drawRect(imageClipTmp, background)
            }
        }
        tmpC.restore()
        // Cancellation returns true so the walk stops.
        if (shouldStop.isCancelled()) {
            return true
        }
        if (isStopReDrawBitmap && stopRender1) {
            return true
        }
    }
    return false
}

/**
 * Stores the left and right extension as fractions of page width, which getExtendRect uses, and
 * marks the note dirty. Nothing happens without noteInfo.
 */
fun PanelManager.setExtend(left: Float, right: Float) {
    noteInfo?.let {
        if (it.extendLeft.isZero() && it.extendRight.isZero()) {
        }
        it.extendLeft = left
        it.extendRight = right
        setNoteDirtyOnly(true)
    }
}

/** Undoes the last action of the history; [notify] tells the action listeners. */
fun PanelManager.undo(notify: Boolean): Boolean {
    // Returns false when nothing can be undone or there is no previous action. Otherwise the
    // history moves back first and then the action reverts itself on this manager. A returned rect
    // redraws only that area with padding; null redraws everything.
    if (!canUndo()) return false
    val history = actions
    val action = history.previous() ?: return false
    history.undo()
    val rect = action.undo(this)
    if (notify) triggerActionChanged()
    if (rect != null) reDrawWidthPadding(rect) else reDraw(true)
    return true
}

/** Page [pageIndex] at the scale of [matrix], its left (or [right]) edge at the view's, centred when narrower; [top] true/false: its top/bottom edge too. */
private fun PanelManager.suitPageEdge(pageIndex: Int, matrix: ShapeMatrix, right: Boolean, top: Boolean?): Boolean {
    val page = getPage(pageIndex) ?: return false
    val doc = getDocument(page)
    val m = ShapeMatrix(matrix)
    val w = getFixedPageWidth(doc, page) * m.scaleX
    val h = getFixedPageHeight(doc, page) * m.scaleY
    // Keeps the scale of matrix. Example: view width 1080 and page 800 wide at scale 1.5 give w =
    // 1200, so offsetX is 120 for the right edge and 0 for the left; at w = 900 offsetX is −90,
    // which centres the page. With top null, offsetY stays as in matrix.
    m.offsetX = if (w <= width) -(width - w) / 2 else if (right) w - width else 0f
    if (top != null) m.offsetY = if (h <= height) -(height - h) / 2 else if (top) 0f else h - height
    // The result is written into the page's stored matrix, and the return value tells whether it
    // changed.
    val old = page.getMatrixFor(this)
    val moved = !old.mathEquals(m)
    old.set(m)
    return moved
}

/**
 * Left edge and top edge; the wrappers below differ only in which edges are set.
 */
fun PanelManager.suitLeftTopPage(pageIndex: Int, matrix: ShapeMatrix): Boolean = suitPageEdge(pageIndex, matrix, false, true)

fun PanelManager.suitLeftBottomPage(pageIndex: Int, matrix: ShapeMatrix): Boolean = suitPageEdge(pageIndex, matrix, false, false)

fun PanelManager.suitLeftPage(pageIndex: Int, matrix: ShapeMatrix): Boolean = suitPageEdge(pageIndex, matrix, false, null)

fun PanelManager.suitRightPage(pageIndex: Int, matrix: ShapeMatrix): Boolean = suitPageEdge(pageIndex, matrix, true, null)

/** Centres page [pageIndex] across the view (and down it with [vertical]); [redraw] redraws when it moved. */
fun PanelManager.suitPageToCenter(pageIndex: Int, vertical: Boolean, redraw: Boolean): Boolean {
    val page = getPage(pageIndex) ?: return false
    val doc = getDocument(page)
    // m is the page's stored matrix and is changed in place; old is built from it before the
    // change, for the comparison.
    val m = page.getMatrixFor(this)
    val old = ShapeMatrix(m)
    // Example: view width 1080 and page width 600 at scale 1.2 give 720, so offsetX = −(1080 −
    // 720)/2 = −180.
    m.offsetX = -(width - getFixedPageWidth(doc, page) * m.scaleX) / 2
    if (vertical) m.offsetY = -(height - getFixedPageHeight(doc, page) * m.scaleY) / 2
    val moved = !old.mathEquals(m)
    if (moved && redraw) reDraw(true)
    return moved
}
