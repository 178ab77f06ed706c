@file:JvmName("PageRenderKt2")
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import app.ocr.HighlightSet
import app.ocr.NoteStore
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.InsertImageAction
import com.obtenor.paint.action.InsertTextAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.MoveShape
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.NoteLocation
import com.obtenor.paint.utils.Utils
import java.io.File

/** The current note, page and matrix, named "<note>-<page name>" (the 1-based index when unnamed); null without a page. */
fun PanelManager.getCurrentLocation(): NoteLocation? {
    val page = currentPage ?: return null
    val location = NoteLocation()
    location.noteId = note.noteInfo.id
    location.pageId = page.pageId
    location.shapeMatrix.set(shapeMatrix)
    location.name = noteName + "-" + if (page.getName2().isNullOrEmpty()) (currentPageIndex + 1).toString() else page.getName2()
    return location
}

/** Where page [index] lies on the screen; null when there is no such page. */
private fun PanelManager.pageScreenRect(index: Int): Rect? {
    val page = getPage(index) ?: return null
    val doc = getDocument(index)
    val rect = Rect(0, 0, getFixedPageWidth(doc, page).toInt(), getFixedPageHeight(doc, page).toInt())
    return rectToScreenPos(rect, page.getMatrixFor(this))
}

fun PanelManager.getCurrentPageCenterX(): Float = pageScreenRect(currentPageIndex)?.exactCenterX() ?: width / 2f

fun PanelManager.getCurrentPageCenterY(): Float = pageScreenRect(currentPageIndex)?.exactCenterY() ?: height / 2f

/** The page under a screen point, looked for from [curPage] outwards; [curPage] when none is. */
fun PanelManager.findPageAtPoint(curPage: Int, screenX: Float, screenY: Float): Int =
    findPageAt(curPage, screenX, screenY).takeIf { it >= 0 } ?: curPage

private fun PanelManager.findPageAt(start: Int, x: Float, y: Float): Int {
    val count = pageCount()
    for (step in 0 until count) {
        for (index in intArrayOf(start + step, start - step)) {
            if (index in 0 until count && pageScreenRect(index)?.contains(x.toInt(), y.toInt()) == true) return index
        }
    }
    return -1
}

/**
 * The page under the centre of [material], placed with the matrix of page [startIndex]; with [orStart], [startIndex]
 * when no page is under it, else -1.
 */
fun PanelManager.findPageForMaterial(startIndex: Int, material: Material, orStart: Boolean): Int {
    val page = getPage(startIndex) ?: return if (orStart) startIndex else -1
    val rect = Rect(material.rect())
    rectToScreenPos(rect, page.getMatrixFor(this))
    val index = findPageAt(startIndex, rect.exactCenterX(), rect.exactCenterY())
    return if (index < 0 && orStart) startIndex else index
}

/** The page [findPageForMaterial] finds for [material] from [startIndex], loaded; null when none. */
fun PanelManager.createPageFromMaterial(material: Material, startIndex: Int): Page? =
    getPageAndLoad(findPageForMaterial(startIndex, material, false))

/** Opens the note [noteId] (when it is not this one), goes to [pageId] and shows [materialId] (selected with [select]), at [matrix] or centred on [point]/[points]. */
@JvmOverloads
fun PanelManager.loadNotePage(noteId: String?, pageId: String?, materialId: Int, select: Boolean,
                              matrix: ShapeMatrix?, point: PointF?, points: List<Point>? = null): Boolean {
    if (!noteId.isNullOrEmpty() && noteId != noteInfo.id) {
        val path = NoteStore.findNoteById(noteId) ?: return false
        if (!noteFileManager.openNote(path)) return false
    }
    val page = drawHandler.findPageById(pageId) ?: currentPage ?: return false
    val index = pageIndexOf(page)
    if (index != currentPageIndex) drawHandler.gotoPage(index, false, false)
    if (!page.isLoaded) page.loadPage(page.filePath)
    val material = if (materialId != 0) page.materials.firstOrNull { it.id == materialId } else null
    val target = when {
        point != null -> point
        !points.isNullOrEmpty() -> PointF(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())
        material != null -> PointF(material.rect().exactCenterX(), material.rect().exactCenterY())
        else -> null
    }
    val pageMatrix = page.getMatrixFor(this)
    if (matrix != null) pageMatrix.set(matrix)
    if (target != null && (matrix == null || point != null)) {
        pageMatrix.offsetX = target.x * pageMatrix.scaleX - width / 2f
        pageMatrix.offsetY = target.y * pageMatrix.scaleY - height / 2f
    }
    if (material != null && select) setSelectMaterial(material, false)
    reDraw(true)
    return true
}

/** Whether the panel has a loaded current page and a canvas to draw it on. */
fun PanelManager.isReadyToDraw(): Boolean = currentPage?.isLoaded == true && width > 0 && height > 0

/** Whether the point (and the second point, when given) lies in the selected area. */
fun PanelManager.isInArea(downX: Float?, downY: Float?, moveX: Float?, moveY: Float?): Boolean {
    if (!isSelected || downX == null || downY == null) return false
    val rect = selectionManager.getSelectionRect()
    return rect.contains(downX.toInt(), downY.toInt()) && (moveX == null || moveY == null || rect.contains(moveX.toInt(), moveY.toInt()))
}

fun PanelManager.isPointInView(x: Float, y: Float): Boolean = x >= 0 && y >= 0 && x < width && y < height

/** The Cornell guide lines of a page on screen: the summary line (0→1) and the cue column's edge (2→3); none on document pages. */
fun PanelManager.getBackgroundGuidePoints(page: Page, sm: ShapeMatrix?): List<PointF> {
    if (page.isDocumentPage) return emptyList()
    val doc = getDocument(page)
    val w = getFixedPageWidth(doc, page)
    val h = getFixedPageHeight(doc, page)
    fun at(x: Float, y: Float) = PointF(toScreenPosX(x, sm), toScreenPosY(y, sm))
    return listOf(at(0f, h * 0.8f), at(w, h * 0.8f), at(w * 0.3f, 0f), at(w * 0.3f, h * 0.8f))
}

/** The page background: colour, grid, custom image, and the document page for document pages. */
fun PanelManager.drawPage(doc: Document?, noteInfo: NoteInfo, canvas: Canvas, page: Page, rect: Rect?,
                          matrix: ShapeMatrix, backgroundCache: Boolean, isCachedShow: Boolean) {
    val clip = getClipRect(page, matrix)
    canvas.save()
    if (clip != null) canvas.clipRect(clip)
    rect?.let { canvas.clipRect(it) }
    canvas.drawColor(page.backgroundColor)
    if (page.isDocumentPage) {
        drawPageBackground(canvas, matrix, pageIndexOf(page), backgroundCache)
    } else {
        page.customBackgroundPage?.let { drawPageWithMatrix(it, canvas, matrix) }
        if (clip != null) {
            canvas.translate(clip.left, clip.top)
            backgroundAssist.drawGrid(canvas, page, backgroundAssist.getPageGridColor(page), clip.width().toInt(), clip.height().toInt())
        }
    }
    canvas.restore()
    if (isCachedShow) drawExtendEdges(noteInfo, page, matrix, canvas)
}

/** The document page [index] under [matrix]: its cached bitmap with [backgroundCache], else rendered. */
fun PanelManager.drawPageBackground(canvas: Canvas, matrix: ShapeMatrix, index: Int, backgroundCache: Boolean) {
    val page = getPage(index) ?: return
    if (!page.isDocumentPage) return
    if (backgroundCache) drawCachedPage(page, canvas, matrix)
    else asyncTaskRunner?.drawPage(canvas, noteInfo, page, getDocument(index), index, width, height, null, matrix)
}

/** Background (with [drawBackground]), then the page's materials, shifted down by [offsetY]. */
fun PanelManager.drawPageContent(doc: Document?, noteInfo: NoteInfo, canvas: Canvas, page: Page, rect: Rect?, index: Int,
                                 offsetY: Int, matrix: ShapeMatrix, drawBackground: Boolean, isCachedShow: Boolean) {
    val m = ShapeMatrix(matrix)
    m.offsetY -= offsetY
    if (drawBackground) drawPage(doc, noteInfo, canvas, page, rect, m, false, isCachedShow)
    if (!page.isLoaded && !page.loadPage(page.filePath)) return
    drawMaterials(canvas, m, ArrayList(page.currentMaterials), rect, rect == null, page)
    drawHighlightPaths(doc, canvas, noteInfo, page, rect, m)
}

/** The search hits on [page], as translucent boxes. */
fun PanelManager.drawHighlightPaths(doc: Document?, canvas: Canvas, noteInfo: NoteInfo, page: Page, rect: Rect?, matrix: ShapeMatrix) {
    if (HighlightSet.exporting || page.ocrResults.isEmpty()) return
    val paint = Paint().apply { color = Color.argb(90, 255, 200, 0); style = Paint.Style.FILL }
    val w = getFixedPageWidth(doc, page)
    val h = getFixedPageHeight(doc, page)
    for (group in ArrayList(page.ocrResults)) {
        val sx = if (group.bounds.width() > 0) w / group.bounds.width() else 1f
        val sy = if (group.bounds.height() > 0) h / group.bounds.height() else 1f
        for (path in group.paths) {
            if (path.points.isEmpty()) continue
            val p = Path()
            path.points.forEachIndexed { i, pt ->
                val x = toScreenPosX((pt.x - group.bounds.left) * sx, matrix)
                val y = toScreenPosY((pt.y - group.bounds.top) * sy, matrix)
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close()
            canvas.drawPath(p, paint)
        }
    }
}

/** An image page's picture, or the page's materials, under [matrix]; false when the page can't be loaded. */
fun PanelManager.drawPageWithMatrix(page: Page, canvas: Canvas, matrix: ShapeMatrix): Boolean {
    if (!page.isLoaded && !page.loadPage(page.filePath)) return false
    drawMaterials(canvas, matrix, ArrayList(page.currentMaterials), null, true, page)
    return true
}

/** The whole page fitted into a [width] x [height] canvas. */
fun PanelManager.drawPageToCanvas(page: Page, canvas: Canvas, width: Int, height: Int): Boolean {
    val index = pageIndexOf(page)
    val doc = getDocument(page)
    val matrix = makeFitPageMatrix(doc, page, index, width, height, false)
    drawPage(doc, noteInfo, canvas, page, null, matrix, false, false)
    return drawPageWithMatrix(page, canvas, matrix)
}

/** A PDF page with its notes, fitted into the [width] x [height] bitmap. */
fun PanelManager.getPdfPagePreview(doc: Document?, noteInfo: NoteInfo, page: Page, pageNo: Int, canvas: Canvas,
                                   bitmap: Bitmap, width: Int, height: Int): Bitmap {
    canvas.drawColor(Color.WHITE)
    val matrix = makeFitPageMatrix(doc, page, pageNo, width, height, false)
    asyncTaskRunner?.drawPage(canvas, noteInfo, page, doc, pageNo, width, height, null, matrix)
    drawPageWithMatrix(page, canvas, matrix)
    return bitmap
}

/** The matrix showing the whole page in a [width] x [height] view, centred (with [center]) or at the top left. */
fun PanelManager.makeFitPageMatrix(doc: Document?, page: Page?, pageIndex: Int, width: Int, height: Int, center: Boolean): ShapeMatrix {
    val m = ShapeMatrix()
    val w = getFixedPageWidth(doc, page)
    val h = getFixedPageHeight(doc, page)
    if (w <= 0 || h <= 0 || width <= 0 || height <= 0) return m
    val scale = minOf(width / w, height / h)
    m.scaleX = scale
    m.scaleY = scale
    if (center) {
        m.offsetX = -(width - w * scale) / 2
        m.offsetY = -(height - h * scale) / 2
    }
    return m
}

/** The matrix of [page] at [scale], keeping the screen centre where it is. */
fun PanelManager.makeNotePageMatrix(page: Page, scale: Float): ShapeMatrix {
    val old = page.getMatrixFor(this)
    val m = ShapeMatrix(old)
    val cx = toImagePosX(width / 2f, old)
    val cy = toImagePosY(height / 2f, old)
    m.scaleX = scale
    m.scaleY = scale
    m.offsetX = cx * scale - width / 2f
    m.offsetY = cy * scale - height / 2f
    return m
}

/** Fits page [pageIndex] in fixed-page mode (always with [forceReload]); true when its matrix moved. */
fun PanelManager.adjustPageOffset(pageIndex: Int, forceReload: Boolean): Boolean {
    if (!isFixedPageMode) return false
    val page = getPage(pageIndex) ?: return false
    val fit = getSuitFixedPageMatrix(getDocument(page), page, pageIndex)
    if (!forceReload && page.getMatrixFor(this).nearMathEquals(fit)) return false
    val moved = suitFixedPage(page, pageIndex)
    if (moved) reDraw(true)
    return moved
}

/** Loads [page]'s materials and, for a document page, its rendering under [shapeMatrix]; [requested] loads at once. */
fun PanelManager.loadPageContent(page: Page?, shapeMatrix: ShapeMatrix, requested: Boolean) {
    page ?: return
    val load = {
        if (!page.isLoaded) page.loadPage(page.filePath)
        if (page.isDocumentPage) getPdfPageBitmap(getDocument(page), noteInfo.pdfPath, page, width.toFloat(), height.toFloat(), shapeMatrix)
    }
    if (requested) load() else Utils.runInNewThread { load() }
}

/** Bit 1: a drag may go on to the next page; bit 2: to the previous one. */
fun PanelManager.canSwitchWithDrag(vertical: Boolean): Int {
    if (!isFixedPageMode || isContinuousFixedPages) return 0
    val page = currentPage ?: return 0
    val m = page.getMatrixFor(this)
    val doc = getDocument(page)
    val end = if (vertical) toScreenPosY(getFixedPageHeight(doc, page), m) <= height + 1 else toScreenPosX(getFixedPageWidth(doc, page), m) <= width + 1
    val start = if (vertical) toScreenPosY(0f, m) >= -1 else toScreenPosX(0f, m) >= -1
    var direction = 0
    if (end && currentPageIndex < pageCount() - 1) direction = direction or 1
    if (start && currentPageIndex > 0) direction = direction or 2
    return direction
}

/** Adds, at [position], a page showing page [pdfPage] of the note's document; [select] goes to it. */
fun PanelManager.addPdfBackgroundPage(position: Int, pdfPage: Int, select: Boolean): Boolean {
    val page = Page(this)
    page.pageInfo.type = NoteInfo.PageType.document
    page.pageInfo.docIndex = pdfPage
    if (!drawHandler.insertPage(page, position)) return false
    triggerActionChanged()
    if (select) drawHandler.gotoPage(pageIndexOf(page), false, false)
    return true
}

/** Back to the fitted view of the current page (turned by the view's rotation with [rotate]). */
fun PanelManager.resetBoard(rotate: Boolean, redraw: Boolean) {
    val page = currentPage ?: return
    val m = if (isFixedPageMode) getSuitFixedPageMatrix(getDocument(page), page, currentPageIndex) else ShapeMatrix()
    if (!rotate) m.angle = 0f
    page.getMatrixFor(this).set(m)
    if (redraw) reDraw(true)
}

/** Redoes the next action of the history. */
fun PanelManager.redo(showToast: Boolean): Boolean {
    if (!canRedo()) return false
    val history = actions
    val action = history.current() ?: return false
    history.redo()
    val rect = action.redo(this)
    triggerActionChanged()
    if (rect != null) reDrawWidthPadding(rect) else reDraw(true)
    return true
}

/** Puts [material] on the page under its centre, records [action] (when given) and redraws it. */
private fun PanelManager.placeMaterial(material: Material, action: Action?): Page? {
    val page = getPage(findSuitPage(currentPageIndex, material)) ?: currentPage ?: return null
    if (action != null) {
        action.page = page
        actionManager.addMaterial(action, material, false, null)
    } else {
        actionManager.insertOnPage(page, material)
    }
    triggerActionChanged()
    reDrawWidthPadding(material.rect())
    return page
}

/** A text of size [textSize] at screen point ([x], [y]); [lineStart] lifts it above the point. */
fun PanelManager.insertText(text: String?, x: Float, y: Float, textSize: Float, readOnly: Boolean, keepTextSize: Boolean,
                            addAction: Boolean, alignLeft: Boolean, lineStart: Boolean): Text? {
    if (text.isNullOrEmpty() || currentPage == null) return null
    val info = noteUserData.textInfo
    val multiText = MultiText(this, text, info, x, y, lineStart)
    if (textSize > 0 && (keepTextSize || !readOnly)) multiText.setTextSize(textSize)
    placeMaterial(multiText, if (addAction) InsertTextAction(multiText) else null)
    sendInsertTextEvent(multiText)
    return multiText
}

/** The image file [path] at screen point ([x], [y]) (the page's centre when 0), page-wide with [fullWidth]. */
fun PanelManager.insertImageFromPath(path: String?, fullWidth: Boolean, addAction: Boolean, x: Float, y: Float): Image? {
    if (path == null || !File(path).exists() || currentPage == null) return null
    val maxWidth = if (fullWidth) toScreenWidth(getFixedPageWidth(currentPage, currentPageIndex)) else width * 3 / 4f
    val image = Image(this, noteInfo.resWithDir, path, x, y, maxWidth, if (fullWidth) 0f else height * 3 / 4f)
    placeMaterial(image, if (addAction) InsertImageAction(image) else null)
    sendInsertImageEvent(image)
    return image
}

fun PanelManager.insertImageAtPoint(path: String?, autoAdjustSize: Boolean, x: Float, y: Float): Boolean =
    insertImageFromPath(path, autoAdjustSize, true, x, y) != null

/** [bitmap] at screen point ([x], [y]), placed with [matrix] when given; [notify] tells the listeners. */
fun PanelManager.insertBitmap(bitmap: Bitmap?, fullWidth: Boolean, x: Float, y: Float, matrix: ShapeMatrix?, notify: Boolean): Image? {
    if (bitmap == null || currentPage == null) return null
    val image = Image(this, noteInfo.resWithDir, bitmap, x, y)
    matrix?.let { image.doTransform(it) }
    if (fullWidth) {
        val scale = getFixedPageWidth(currentPage, currentPageIndex) / bitmap.width
        image.doTransform(ShapeMatrix().also { it.scaleX = scale; it.scaleY = scale })
    }
    placeMaterial(image, InsertImageAction(image))
    if (notify) sendInsertImageEvent(image)
    return image
}

/** A link text for [info] at screen point ([x], [y]); -1 puts it at the centre of the view. */
fun PanelManager.insertLink(info: LinkInfo?, x: Float, y: Float, autoAdjustSize: Boolean): MultiText? {
    info ?: return null
    val label = info.content.ifEmpty { info.pageId }
    val text = insertText(label, if (x < 0) width / 2f else x, if (y < 0) height / 2f else y, 0f, false, true, true, true, false) as? MultiText
        ?: return null
    text.linkInfo = info
    text.linker = true
    return text
}

/** Page [pageIndex] as a [width] x [height] bitmap; with [result], the whole content and its placement are returned in it. */
fun PanelManager.getBoardBitmap(pageIndex: Int, high: Boolean, bitmap: Bitmap?, width: Int, height: Int, result: MoveShape?): Bitmap? {
    val page = getPage(pageIndex) ?: return null
    if (result != null) return createPagePreview(noteInfo, page, result, !high, Int.MAX_VALUE - 1)
    return createScreenshot(pageIndex, bitmap, width, height, true, false)
}

/** A preview of [page]: the part ([cropLeft], [cropTop], [cropWidth], [cropHeight]) of the page, drawn into [viewWidth] x [viewHeight]. */
fun PanelManager.drawPage(doc: Document?, noteInfo: NoteInfo, page: Page?, pageIndex: Int, canvas: Canvas?, bitmap: Bitmap?,
                          viewWidth: Int, viewHeight: Int, cropLeft: Int, cropTop: Int, cropWidth: Int, cropHeight: Int,
                          matrix: ShapeMatrix?): Bitmap? {
    page ?: return null
    val target = bitmap?.takeIf { !it.isRecycled } ?: Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
    val c = canvas ?: Canvas(target)
    val m = if (matrix != null) ShapeMatrix(matrix) else ShapeMatrix().also {
        it.scaleX = if (cropWidth > 0) viewWidth.toFloat() / cropWidth else 1f
        it.scaleY = it.scaleX
    }
    m.offsetX += cropLeft * m.scaleX
    m.offsetY += cropTop * m.scaleY
    drawPage(doc, noteInfo, c, page, null, m, false, false)
    if (page.isDocumentPage) asyncTaskRunner?.drawPage(c, noteInfo, page, doc, pageIndex, viewWidth, viewHeight, null, m)
    drawPageWithMatrix(page, c, m)
    return target
}
