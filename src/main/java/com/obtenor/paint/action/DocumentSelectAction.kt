/*
 * Lets a user select text on document pages by touch, either from the page's embedded text or,
 * when that is missing or OCR is preferred, from OCR line results. onTouch is the entry point: it
 * routes to handleTouchWithOcr when the note's OCR settings call for it, otherwise hit-tests the
 * cached page's text and snaps the first touch to a word. Both paths share the per-gesture flags
 * (moveStartIndex, moveEndIndex, moveNothing, dragingText, selectStarted, offsetTagX/Y) and one
 * DocumentSelector. A DOWN resets the gesture and hit-tests the selection handles and the selected
 * area, MOVE events extend the selection and draw it on the working canvas, and UP either commits
 * the selector to the layer or clears it. The companion object holds OCR state shared by every
 * instance, including the cached page result, pages being scanned and notes being indexed, plus
 * saveModel/restoreModel, which persist a page's result under a hashed file name.
 */
package com.obtenor.paint.action

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep

import com.obtenor.ocr.DocumentPageOcrResult
import com.obtenor.ocr.OcrLineResult
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.note.PanelGlobalSettings
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.clean
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRectF
import com.obtenor.paint.utils.leftBottomPoint
import com.obtenor.paint.utils.leftTopPoint
import com.obtenor.paint.utils.rightBottomPoint
import com.obtenor.paint.utils.rightTopPoint

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import java.text.BreakIterator
import java.util.ArrayList

import kotlin.math.abs

import app.ocr.NoteOcrIndexer
import app.resids.DrawableRes
import app.resids.StringResIds

import dialog.DocResItem

/**
 * Touch action for selecting document text; undo, redo and doAction only rotate materials between
 * beforeAngle and afterAngle, and linkMaterial ignores its input.
 */
@Keep
class DocumentSelectAction : Action {
    /**
     * State shared by every instance and by the worker threads this class starts.
     */
    companion object {
        /**
         * Last OCR result used for selection; the OCR path reuses it only when its index and path
         * match the touched page, and a background scan started from the dialog also writes it.
         */
        var dResult: DocumentPageOcrResult? = null
        /**
         * Ids of pages with a single-page OCR scan running; each id is added before its worker
         * thread starts and removed on the UI thread when the scan ends, so a repeated tap shows a
         * toast instead of starting a second scan.
         */
        val scanningPages = mutableListOf<String>()
        /**
         * Note paths with a whole-note OCR run in progress; read and written only inside
         * synchronized blocks on this list.
         */
        val runningOcrNote = ArrayList<String>()

        /**
         * Handle bitmaps loaded once by the first manager constructor; their sizes define the
         * handle hit boxes and the padding added around redraws.
         */
        var leftSelect: Bitmap? = null
        var rightSelect: Bitmap? = null

        /**
         * Stores a page result as JSON; a null result is stored as an empty placeholder (index 0,
         * empty rect, no labels), so restoreModel then returns that placeholder rather than null.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun saveModel(result: DocumentPageOcrResult?, pdfPath: String, index: Int) {
            // The file name is the MD5 of "path.index", for example "/a/b.pdf.3" for index 3;
            // restoreModel builds the name the same way, so both formulas must stay identical.
            val ocrFile = "${PanelManager.OCR_DIR}/ocr${Utils.getMD5("$pdfPath.$index")}"
            if (result == null) {
                Utils.writeToFile(ocrFile, Utils.gsonToString(DocumentPageOcrResult(0, RectF(), ArrayList(), pdfPath, null)))
            } else {
                Utils.writeToFile(ocrFile, Utils.gsonToString(result))
            }
        }

        /**
         * Returns null when no file exists, when parsing throws (every exception is swallowed) or
         * when the parsed value is not a DocumentPageOcrResult.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun restoreModel(path: String, index: Int): DocumentPageOcrResult? {
            val ocrFile = "${PanelManager.OCR_DIR}/ocr${Utils.getMD5("$path.$index")}"
            if (!File(ocrFile).exists()) {
                return null
            }

            try {
                val fromGson = Utils.stringToGson(Utils.readFromFile(ocrFile), DocumentPageOcrResult::class.java)
                return if (fromGson is DocumentPageOcrResult) {
                    fromGson
                } else {
                    null
                }
            } catch (e: Exception) {

            }
            return null
        }
    }

    /**
     * The single material that holds the selected rects, text and handle points; it is reused
     * across gestures and added to the layer when a selection is committed.
     */
    private val documentSelector: DocumentSelector
    /**
     * Set when a scan is started from this action; onTouch clears it on every DOWN.
     */
    private var ocrInBackground: Boolean = false
    /**
     * Document page count captured on DOWN; used with docIndex to spot pages whose text equals
     * page 0's.
     */
    private var pageCount: Int = 0
    /**
     * Set by the OCR worker thread when OCR text should be used; once true, onTouch routes events
     * to the OCR path. Cleared on every DOWN.
     */
    private var useOcrTextInfo: Boolean = false
    /**
     * True after a DOWN that grabbed neither handle; the following events then clear the current
     * selection instead of extending it.
     */
    private var moveNothing: Boolean = false
    /**
     * True once a DOWN inside the selection has started a drag-and-drop; the later events of that
     * gesture return false.
     */
    private var dragingText: Boolean = false
    /**
     * Screen position of the DOWN, used to measure how far the finger has travelled before a
     * selection starts.
     */
    private var downScreenX = -1f
    private var downScreenY = -1f
    /**
     * True from the first event that starts the selection until the next DOWN.
     */
    private var selectStarted: Boolean = false
    private var documentText: String? = null

    /**
     * When true, a selection starts on the first event without waiting for the long-press distance
     * or time.
     */
    private val clickForSelect: Boolean
        get() = getPanelManager().noteUserData.isClickSelectForDocumentSelect

    /**
     * When true, a tap that clears a selection returns false so the event is not consumed.
     */
    private val returnForSelectNothing: Boolean
        get() = getPanelManager().noteUserData.isReturnForDocumentSelectNothing

    /**
     * Builds the selector without a manager; the manager reference, page and layer are left as the
     * base class sets them.
     */
    constructor() : super() {
        documentSelector = DocumentSelector()
    }

    /**
     * Page and layer are taken from the current page at construction time, so committed selections
     * are added to that layer even if the touched page differs.
     */
    constructor(manager: PanelManager) : super() {
        mManager = WeakReference(manager)
        page = panelManager.currentPage
        layer = page?.currentLayer
        documentSelector = DocumentSelector(panelManager)

        // Handle bitmaps are static, so only the first instance decodes them.
        if (leftSelect == null) {
            panelManager.context.resources
            leftSelect = Utils.getBitmapFromDrawable(panelManager.context, DrawableRes.ic_select_left)
            rightSelect = Utils.getBitmapFromDrawable(panelManager.context, DrawableRes.ic_select_right)
        }
    }

    override fun linkMaterial(lists: List<Material>) {
        // do nothing
    }

    fun getDocumentSelector(): DocumentSelector {
        return documentSelector
    }
    /**
     * Index in the page text where the selection begins; -1 means no embedded-text selection, and
     * many branches test it that way.
     */
    private var startCharIndex = -1
    /**
     * Bounds of the first word touched, kept so later events reuse the anchor bounds without
     * another lookup.
     */
    private var startCharRect = RectF()
    /**
     * Exclusive end of the first word touched; used as the end when the user drags backward past
     * the anchor, so that word stays selected.
     */
    private var startStringEndIndex = -1
    /**
     * Raw text index hit on the first touch; the end starts following the finger only once the hit
     * moves more than one character away from it.
     */
    private var downCharIndex = -1
    /**
     * Inclusive end index of the selection in the page text; -1 until the first word is chosen.
     */
    private var endCharIndex = -1
    private var endCharRect = RectF()
    /**
     * Offset between the touch and the grabbed handle's corner, recorded on DOWN and applied to
     * later positions so the selection follows the handle.
     */
    private var offsetTagX = 0f
    private var offsetTagY = 0f
    /**
     * True when the DOWN landed on the start handle box, which lies left of startPoint.
     */
    private var moveStartIndex = false
    /**
     * True when the DOWN landed on the end handle box, which lies right of and below endPoint.
     */
    private var moveEndIndex = false
    /**
     * Once true, move events set the start or end index directly from the hit index instead of
     * keeping word boundaries.
     */
    private var freeIndex = false
    /**
     * Starts true; set true when the embedded text is hit, and false when an OCR character is hit
     * or the page's text duplicates page 0's, which makes onTouch route to OCR.
     */
    private var isTextInfo = true

    /**
     * One OCR character hit: its index within the line label, the line, its rect in fixed page
     * coordinates and the line's position in the result's labels.
     */
    inner class ImageSelectResult(val index: Int, val line: OcrLineResult, val rect: RectF, val lineIndex: Int)

    /**
     * Anchor end of an OCR selection; the handle code swaps it with endImageSelect so that it is
     * always the end that stays fixed.
     */
    private var firstImageSelect: ImageSelectResult? = null
    /**
     * Moving end of an OCR selection, replaced on each move that hits a character.
     */
    private var endImageSelect: ImageSelectResult? = null

    private fun findImageSelected(result: ImageSelectResult, index: Int, width: Float, height: Float, fromWidth: Float, fromHeight: Float): ImageSelectResult? {
        if (index >= 0 && index < result.line.label.length) {
            val line = result.line
            val label = line.label
            var charLength = 0
            label.forEachIndexed { i, c ->
                charLength += if (i == 0) {
                    Utils.getCharLength(c, c)
                } else {
                    Utils.getCharLength(c, label[i - 1])
                }
            }

            val charWidth = line.rect.width() / charLength
            val f = RectF()
            val c = label[index]
            val cl = Utils.getCharLength(c, if (index == 0) c else label[index - 1])
            var offsetWidth = 0
            for (i in 0 until index) offsetWidth += Utils.getCharLength(label[i], if (i == 0) label[i] else label[i - 1])
            f.left = line.rect.left + offsetWidth * charWidth
            f.right = f.left + cl * charWidth
            f.top = line.rect.top
            val bottom = line.rect.bottom
            val scaleX = width / fromWidth
            f.left = f.left * scaleX
            f.right *= scaleX
            val scaleY = height / fromHeight
            f.top = f.top * scaleY
            f.bottom = bottom * scaleY
            XLog.dbg("R: $f, from ${result.line.rect}")
            return ImageSelectResult(index, line, f, result.lineIndex)
        }
        return null
    }

    /**
     * Maps a point in fixed page coordinates into OCR coordinates by the ratio of the OCR page
     * size to the fixed page size: with an OCR page 1000 wide, a fixed page 500 wide and x = 100,
     * xp is 200. The result's rect is scaled back to fixed page coordinates.
     */
    private fun findImageSelected(result: DocumentPageOcrResult, x: Float, y: Float, bitmapWidth: Float, bitmapHeight: Float, findNext: Boolean): ImageSelectResult? {
        var label = ""
        result.labels.forEach {
            label += it.label
        }

        val xp = result.rect.width() / bitmapWidth * x
        val yp = result.rect.height() / bitmapHeight * y

        // Lines are scanned in order, and only the first line that contains the point is split
        // into characters.
        result.labels.forEachIndexed { lineIndex, line: OcrLineResult ->
            if (!line.rect.contains(xp, yp)) {
                // With findNext, a point on a line's row but past its right edge selects that
                // line's last character, using the whole line's rect.
                if (findNext && (line.rect.top < yp && yp < line.rect.bottom) && xp > line.rect.left) {
                    val nextLine = result.labels.getOrNull(lineIndex + 1)
                    // Applies only when no later line starts on or above the point's row;
                    // otherwise the loop goes on, so a later line on the same row can take the
                    // hit.
                    if (nextLine == null || nextLine.rect.top > yp) {
                        val f = RectF(line.rect)
                        f.left *= bitmapWidth / result.rect.width()
                        f.right *= bitmapWidth / result.rect.width()
                        f.top *= bitmapHeight / result.rect.height()
                        f.bottom *= bitmapHeight / result.rect.height()

                        return ImageSelectResult(line.label.length - 1, line, f, lineIndex)
                    }
                }
                // Acts as continue: moves on to the next line.
                return@forEachIndexed
            }

            // Each character gets a width weight from Utils.getCharLength using itself and the
            // previous character, and the line's width is shared out by the total weight.
            var charLength = 0
            line.label.forEachIndexed { index, c ->
                charLength += if (index == 0) {
                    Utils.getCharLength(c, c)
                } else {
                    Utils.getCharLength(c, line.label[index - 1])
                }
            }

            val charWidth = line.rect.width() / charLength
            var offsetWidth = 0
            line.label.forEachIndexed { index, c: Char ->
                val f = RectF()
                val cl = if (index == 0) {
                    Utils.getCharLength(c, c)
                } else {
                    Utils.getCharLength(c, line.label[index - 1])
                }
                f.left = line.rect.left + offsetWidth * charWidth
                f.right = f.left + cl * charWidth
                offsetWidth += cl

                f.top = line.rect.top
                f.bottom = line.rect.bottom
                // Character slices take the full line height, so only the x position decides which
                // character is hit.
                if (f.contains(xp, yp)) {
                    f.left *= bitmapWidth / result.rect.width()
                    f.right *= bitmapWidth / result.rect.width()
                    f.top *= bitmapHeight / result.rect.height()
                    f.bottom *= bitmapHeight / result.rect.height()

                    return ImageSelectResult(index, line, f, lineIndex)
                }
            }

            // Returns from the whole function, so a point inside a line but in no character slice
            // gives null and no later line is tried.
            return null
        }

        return null
    }

    // Scales a rect in OCR page coordinates to the fixed page size.
    private fun pageToImageRect(rect: RectF, pageRect: RectF, width: Float, height: Float): RectF {
        // Scales each edge by its axis ratio without subtracting an origin: with an OCR page 2000
        // x 3000 and a fixed page 1000 x 1500, (200, 300, 400, 330) becomes (100, 150, 200, 165).
        val f = RectF(rect)
        f.left *= width / pageRect.width()
        f.right *= width / pageRect.width()
        f.top *= height / pageRect.height()
        f.bottom *= height / pageRect.height()
        return f
    }

    /**
     * Runs on a worker thread. It registers the note path so only one whole-note run per path is
     * active, runs the note indexer, shows a toast on the UI thread when it finishes and logs any
     * failure.
     */
    private fun runOcrAllInBackground(manager: PanelManager) {
        val notePath = panelManager.notePath
        // The check and the add happen under one lock, so two threads cannot both start a run for
        // the same path.
        synchronized(runningOcrNote) {
            if (runningOcrNote.contains(manager.notePath)) {
                XLog.dbg("already in running")
                return
            }
            runningOcrNote.add(notePath)
        }
        // Marks the note as using PDF OCR before indexing, so later touches route to the OCR path
        // even while the run is still going.
        manager.noteInfo.usePdfOcr = true
        try {
            XLog.dbg("start scan remain")
            NoteOcrIndexer.updateNotePdfOcr(manager, manager.notePath, -1)
            Utils.runInUIThread {
                Toast.makeText(panelManager.context, StringResIds.scan_done, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            XLog.error("DSA: ${e.localizedMessage}")
        } finally {
            // The path is removed in finally, so a failed run does not block a later one.
            synchronized(runningOcrNote) {
                runningOcrNote.remove(notePath)
            }
        }
    }

    /**
     * OCR-based selection for the touched document page. It returns false when OCR selection is
     * off, the page is not a document page or no document exists. Otherwise it returns whether the
     * event was consumed, which at the end means whether an anchor character exists.
     */
    private fun handleTouchWithOcr(event: MotionEvent): Boolean {
        val manager = getPanelManager()
        if (!manager.noteUserData.isTextSelectWithOcr) return false

        val page = manager.touchDownPage
        val page1 = manager.getPage(page) ?: return false
        if (!page1.isDocumentPage) return false
        val document = manager.getDocument(page1)
                ?: return false

        val pageMatrix = page1.getMatrixFor(manager)
        val fixedPageWidth = manager.getFixedPageWidth(document, page1)
        val fixedPageHeight = manager.getFixedPageHeight(document, page1)
        // Touch position in fixed page coordinates, the same space as the ImageSelectResult rects
        // and the handle points.
        var x = manager.toImagePosX(event.x, pageMatrix)
        var y = manager.toImagePosY(event.y, pageMatrix)
        val touchEventManager = manager.touchEventManager

        when {
            !event.isDown() -> {
                // On MOVE and UP, the offset recorded when a handle was grabbed is applied; the
                // start handle adds the x offset where the end handle subtracts it.
                when {
                    moveEndIndex -> {
                        x -= offsetTagX
                        y -= offsetTagY
                    }
                    moveStartIndex -> {
                        x += offsetTagX
                        y -= offsetTagY
                    }
                }
            }
            else -> {
                // Clears the finger lock when the pending text belongs to a different note path.
                if (touchEventManager.pendingText != manager.notePath) {
                    touchEventManager.isFingerLocked = false
                }
                moveNothing = false
                dragingText = false
                downScreenX = event.x
                downScreenY = event.y
                selectStarted = false

                // A new DOWN while an OCR selection exists first reports the old selection as
                // released to the manager.
                if (firstImageSelect != null) {
                    manager.run {
                        handleSelectedRelease(null)
                        handleTextSelectReleased(null, "", true)
                    }
                }
            }
        }

        // With an existing selection, a DOWN is hit-tested against the start handle, then the end
        // handle, then the selected area.
        if (event.isDown() && firstImageSelect != null) {
            // With an anchor but no moving end, the touch is not consumed.
            if (endImageSelect == null) return false
            val screen = documentSelector.startPoint
            // Start handle box: the left bitmap's size placed left of startPoint; it is zero-sized
            // when the bitmap is missing.
            val rect = RectF(
                    screen.x - (leftSelect?.width ?: 0),
                    screen.y.toFloat(),
                    screen.x.toFloat(),
                    screen.y + (leftSelect?.height ?: 0).toFloat())

            moveStartIndex = false
            moveEndIndex = false
            moveNothing = false
            if (rect.contains(x, y)) {
                moveStartIndex = true
                moveEndIndex = false
                moveNothing = false
                val fi = firstImageSelect!!
                val li = endImageSelect!!
                // the anchor must be the end opposite to the dragged start handle
                if (fi.lineIndex < li.lineIndex
                    || (fi.lineIndex == li.lineIndex && fi.index <= li.index)
                ) {
                    firstImageSelect = endImageSelect
                    endImageSelect = fi
                }
                offsetTagX = x - rect.left
                offsetTagY = y - rect.top
            }

            if (!moveStartIndex) {
                // End handle box: the right bitmap's size placed right of and below endPoint.
                val screen2 = documentSelector.endPoint
                @Suppress("UnnecessaryVariable")
                val rect2 = RectF(
                        screen2.x.toFloat(), screen2.y.toFloat(),
                        screen2.x + (rightSelect?.width ?: 0).toFloat(),
                        screen2.y + (rightSelect?.height ?: 0).toFloat())
                if (rect2.contains(x, y)) {
                    moveStartIndex = false
                    moveEndIndex = true
                    val fi = firstImageSelect!!
                    val li = endImageSelect!!
                    // Mirror of the start-handle swap, so the earlier end in reading order becomes
                    // the anchor while the end handle moves.
                    if (fi.lineIndex > li.lineIndex
                        || (fi.lineIndex == li.lineIndex && fi.index > li.index)
                    ) {
                        firstImageSelect = endImageSelect
                        endImageSelect = fi
                    }
                    moveNothing = false
                    offsetTagX = x - rect2.left
                    offsetTagY = y - rect2.top
                } else {
                    // A DOWN on neither handle; the selected area is tested next, and if the touch
                    // misses that too, the selection is cleared on later events.
                    moveNothing = true
                }
            }

            if (!moveStartIndex && !moveEndIndex) {
                // The selection rect is grown by 5 dp so a touch just outside the highlight still
                // starts a text drag.
                val f = documentSelector.rect()
                f.outset(Utils.dpiTopixel(manager.context, 5))

                if (f.contains(x.toInt(), y.toInt())) {
                    val textView = TextView(manager.context)
                    val text = documentSelector.selectedText
                    textView.text = text
                    textView.maxLines = 1
                    textView.maxWidth = Utils.dpiTopixel(manager.context, 100)
                    textView.ellipsize = TextUtils.TruncateAt.END

                    moveNothing = true
                    dragingText = true

                    // The TextView is added to the root view so it gets laid out; the drag starts
                    // in the first global layout callback, after the view has a size for its
                    // shadow, and the view is removed straight after.
                    val parent = manager.view.rootView as ViewGroup?
                    if (parent != null) {
                        parent.addView(textView, ViewGroup.LayoutParams(-2, -2))
                        textView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // The listener removes itself first so the drag starts only once.
                                textView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                val dsb = View.DragShadowBuilder(textView)
                                // Link data for the drop: note id, current page id and the
                                // selection rect with its corners listed top-left, top-right,
                                // bottom-right, bottom-left, sent as JSON in the "link" extra with
                                // the touched page's id.
                                val linkInfo = LinkInfo()
                                linkInfo.noteId = manager.noteInfo.id
                                linkInfo.pageId = manager.currentPage?.pageId
                                linkInfo.materialId = 0
                                val rect = documentSelector.rect().toRectF()
                                linkInfo.x = rect.left
                                linkInfo.y = rect.top
                                val linkPoints = ArrayList<Point>()
                                linkPoints.add(rect.leftTopPoint())
                                linkPoints.add(rect.rightTopPoint())
                                linkPoints.add(rect.rightBottomPoint())
                                linkPoints.add(rect.leftBottomPoint())
                                linkInfo.points = linkPoints
                                linkInfo.position = true

                                val intent = Intent()
                                intent.putExtra("link", Utils.gsonToString(linkInfo))
                                intent.putExtra("pageId", page1.pageId)

                                // The selected text is the clip item's text, so plain-text drop
                                // targets receive it without the link extra.
                                val data = ClipData("text", arrayOf("text/plain"), ClipData.Item(text, intent, null))
                                textView.startDragAndDrop(data, dsb, manager, View.DRAG_FLAG_GLOBAL)
                                parent.removeView(textView)
                            }
                        })
                        // Consumes the DOWN; dragingText makes the rest of the gesture return
                        // false.
                        return true
                    }
                }
            }

            // A handle was grabbed: the selector is marked invalid and redrawn in place, padded by
            // the handle height, ready to be dragged.
            if (!moveNothing) {
                documentSelector.unvalid()
                val f = documentSelector.rect()
                f.outset(manager.toImageWidth((leftSelect?.height ?: 0).toFloat(), pageMatrix).toInt())
                manager.reDrawWidthPadding(f)
                manager.workingCanvas.run { documentSelector.draw(this, manager.shapeMatrix) }
                manager.drawScreen()
                manager.setPageIndexOnly(manager.touchDownPage, page1.getMatrixFor(manager))
                return true
            }
        }

        // Starts a new OCR selection on DOWN when no anchor exists or the touch missed the
        // selection, and only while PanelUtils.isChinese is true.
        if (event.isDown() && (firstImageSelect == null || moveNothing) && PanelUtils.isChinese) {
            if (moveNothing) {
                // A touch outside the selection drops the old anchor before a new one is looked
                // up.
                firstImageSelect = null
            }

            var pageResult: DocumentPageOcrResult? = null

            val pdfPath = File(document.getPath()).absolutePath
            // Reuses the cached result only when both the page index and the absolute document
            // path match.
            if (dResult != null && dResult!!.index == page1.docIndex && dResult!!.path == pdfPath) {
                pageResult = dResult
            }

            if (pageResult == null) {
                // The worker clears waitTime when it is done; the caller polls 50 times at 30 ms
                // (about 1.5 s at most) unless the page is already being scanned, in which case it
                // does not wait at all.
                var waitTime = 50

                Utils.runInNewThread {
                    // Switches to OCR text when embedded text was in use and OCR has not yet been
                    // chosen, or when the note already uses PDF OCR, and only on document pages.
                    if ((isTextInfo && !useOcrTextInfo || manager.noteInfo.usePdfOcr) && page1.isDocumentPage) {
                        useOcrTextInfo = true
                    }
                    if (useOcrTextInfo) {
                        // NoteOcrIndexer.ocrPaused is true for the duration of the page lookup and
                        // is set back to false afterwards.
                        NoteOcrIndexer.ocrPaused = true
                        pageResult = NoteOcrIndexer.getPageOcrResult(manager.context, manager, manager.noteInfo, page1, page, true)
                        NoteOcrIndexer.ocrPaused = false
                    }
                    waitTime = 0
                }

                if (!scanningPages.contains(page1.pageId)) {
                    while (waitTime > 0) {
                        Utils.sleep(30)
                        waitTime--
                    }
                }

                // With no result in time, OCR is offered only when enabled for this action, the
                // document is not in the ignored list and the finger is not locked.
                if (manager.noteUserData.isOcrInDocumentSelectAction && pageResult == null
                        && !touchEventManager.ocrIgnoredDocuments.contains(document.getPath())
                        && !touchEventManager.isFingerLocked) {
                    val dialog = DocResItem(manager)
                    // The dialog appears only when the note does not yet use PDF OCR and the page
                    // is not being scanned; otherwise the else branch scans or reports progress
                    // directly.
                    if (!manager.noteInfo.usePdfOcr && !scanningPages.contains(page1.pageId)) {
                        // With its checkbox ticked, the positive button adds the document to the
                        // ignored list and sets neverUsePdfOcr, which stops onTouch from routing
                        // this note to OCR.
                        dialog.setPositiveListener {
                            if (dialog.isCheckBoxChecked) {
                                touchEventManager.ocrIgnoredDocuments.add(document.getPath())
                                manager.noteInfo.neverUsePdfOcr = true
                            }
                        }
                        // The negative button is the one that starts scanning this page and then
                        // the rest of the note.
                        dialog.setNegativeListener {
                            ocrInBackground = true
                            if (scanningPages.contains(page1.pageId)) {
                                val toast = Toast.makeText(manager.context, StringResIds.start_scan_this_page, Toast.LENGTH_SHORT)
                                toast.show()
                            } else {
                                // The page is marked before the worker starts, so taps during the
                                // scan see it as in progress.
                                scanningPages.add(page1.pageId)

                                val toast = Toast.makeText(manager.context, StringResIds.start_scan_this_page, Toast.LENGTH_SHORT)
                                toast.show()
                                Utils.runInNewThread {
                                    NoteOcrIndexer.ocrPaused = true
                                    // The scan result is stored in dResult, so the next DOWN on
                                    // this page can use it without waiting.
                                    dResult = NoteOcrIndexer.getPageOcrResult(manager.context, manager, manager.noteInfo, page1, page, false)
                                    NoteOcrIndexer.ocrPaused = false

                                    Utils.runInUIThread {
                                        scanningPages.remove(page1.pageId)
                                        val tip = Toast.makeText(manager.context, StringResIds.scan_this_page_done, Toast.LENGTH_SHORT)
                                        tip.show()
                                    }

                                    // After this page finishes, the rest of the note is indexed on
                                    // the same worker thread.
                                    runOcrAllInBackground(manager)
                                }
                            }
                        }
                        dialog.show()
                    } else {
                        if (scanningPages.contains(page1.pageId)) {
                            val toast = Toast.makeText(manager.context, StringResIds.scanning_this_page, Toast.LENGTH_SHORT)
                            toast.show()
                        } else {
                            XLog.dbg("start scan this page")
                            scanningPages.add(page1.pageId)
                            ocrInBackground = true
                            val toast = Toast.makeText(manager.context, StringResIds.start_scan_this_page, Toast.LENGTH_SHORT)
                            toast.show()
                            // On this branch the page result is not stored in dResult; a later
                            // touch fetches it again through getPageOcrResult.
                            Utils.runInNewThread {
                                val currentTime = Utils.currentTime()
                                NoteOcrIndexer.ocrPaused = true
                                NoteOcrIndexer.getPageOcrResult(manager.context, manager, manager.noteInfo, page1, page, false)
                                NoteOcrIndexer.ocrPaused = false
                                XLog.dbg("end of scan in background [${Utils.currentTime() - currentTime}]")

                                Utils.runInUIThread {
                                    scanningPages.remove(page1.pageId)
                                    val tip = Toast.makeText(manager.context, StringResIds.scan_this_page_done, Toast.LENGTH_SHORT)
                                    tip.show()
                                }

                                runOcrAllInBackground(manager)
                            }
                        }
                    }
                }
            }

            // A found result is cached for later events, and the character under the touch becomes
            // the anchor; findNext is off, so a touch past a line's end is not accepted on DOWN.
            if (pageResult != null) {
                dResult = pageResult!!

                val findSelect = findImageSelected(pageResult!!, x, y, fixedPageWidth, fixedPageHeight, false)
                findSelect?.let {
                    // Clearing isTextInfo keeps onTouch routing the following events of this
                    // gesture to the OCR path.
                    isTextInfo = false
                    val iterator = BreakIterator.getWordInstance()
                    iterator.setText(findSelect.line.label)
                    firstImageSelect = findSelect
                    return true
                }

                return false
            }
            return false
        }

        // Reached on events after a DOWN that missed the handles. It returns false while dragging
        // text or when no anchor remains; otherwise it erases the drawn selection and drops the
        // moving end.
        if (moveNothing) {
            if (dragingText) return false
            if (firstImageSelect == null) return false

            documentSelector.unvalid()

            val f = documentSelector.rect()
            f.outset(manager.toImageWidth((leftSelect?.height ?: 0).toFloat(), pageMatrix).toInt())
            manager.reDraw()
            manager.drawScreen()

            this.endImageSelect = null
            this.moveNothing = false

            if (returnForSelectNothing) {
                // ignore when select nothing
                return false
            }
        }

        if (event.isDown()) {
            manager.setPageIndexOnly(manager.touchDownPage, page1.getMatrixFor(manager))
        }

        // True only on the event where selection begins: at once with clickForSelect, otherwise
        // once the finger has moved more than longPressedDistance (pixels converted with
        // Utils.pixelTodpi) or the press has lasted longer than longPressedTime.
        val isStarting = if (selectStarted) {
            false
        } else {
            if (clickForSelect) {
                selectStarted = true
                true
            } else {
                val dis = Math.hypot((event.x - this.downScreenX).toDouble(), (event.y - this.downScreenY).toDouble()).toFloat()
                val md = Utils.pixelTodpi(manager.context, dis)
                val duration = event.eventTime - event.downTime
                if (md > manager.longPressedDistance || duration > manager.longPressedTime) {
                    selectStarted = true
                    true
                } else {
                    false
                }
            }
        }

        @Suppress("UNUSED_VARIABLE")
        val rect = manager.shapeMatrix
        if (firstImageSelect == null) return false
        val textInfo = dResult

        // Each move rebuilds the rects and the text from the anchor to the character under the
        // finger, in fixed page coordinates.
        if (textInfo != null && selectStarted) {
            val imageSelectResult = findImageSelected(textInfo, x, y, fixedPageWidth, fixedPageHeight, true)
            if (imageSelectResult != null) {
                documentSelector.selectedRects.clear()

                val l = firstImageSelect!!
                val first = RectF(l.rect)
                documentSelector.selectedRects.add(first)

                endImageSelect = imageSelectResult

                // Converts OCR x values such as a line's left or right edge into fixed page
                // coordinates.
                val scaleX = fixedPageWidth / textInfo.rect.width()
                @Suppress("UNUSED_VARIABLE")
                val scaleY = fixedPageHeight / textInfo.rect.height()

                // Same line, dragging forward: one rect from the anchor's right edge to the hit
                // character, and the text is the label from anchor through hit; for "hello" with
                // anchor 1 and hit 3 the text is "ell".
                if (imageSelectResult.lineIndex == l.lineIndex) {
                    val other = RectF(imageSelectResult.rect)
                    try {
                        val text: String
                        if (l.index <= imageSelectResult.index) {
                            other.left = first.right
                            documentSelector.selectedRects.clear()
                            documentSelector.selectedRects.add(other)
                            text = imageSelectResult.line.label.substring(l.index, imageSelectResult.index + 1);

                        } else {
                            // Dragging backward: the hit character's rect is stretched to the
                            // anchor's left edge and the anchor rect is kept; with anchor 3 and
                            // hit 1 the text is again "ell".
                            other.right = first.left
                            documentSelector.selectedRects.clear()
                            documentSelector.selectedRects.add(other)
                            documentSelector.selectedRects.add(first)
                            text = imageSelectResult.line.label.substring(imageSelectResult.index, l.index + 1);
                        }
                        // If substring throws, the exception is swallowed and the previous
                        // selectedText stays.
                        documentSelector.selectedText = text
                    } catch (e: Exception) {
                    }
                } else if (imageSelectResult.lineIndex > l.lineIndex) {
                    val other = RectF(imageSelectResult.rect)

                    documentSelector.selectedRects.clear()
                    documentSelector.selectedRects.add(RectF(
                            l.rect.left,
                            l.rect.top,
                            l.line.rect.right * scaleX,
                            l.rect.bottom))

                    var label = l.line.label.substring(l.index)
                    var current = l.line

                    var hasFirst = false
                    try {
                        for (i in l.lineIndex + 1 until imageSelectResult.lineIndex) {
                            current = textInfo.labels[i]
                            var other = l.line
                            if (i != l.lineIndex + 1) {
                                other = textInfo.labels[i - 1]
                            }
                            // A middle line is appended after a space when its top lies more than
                            // half its height below the previous line's bottom; otherwise it is
                            // appended after a newline.
                            if (current.rect.top - other.rect.bottom > current.rect.height() / 2) {
                                label += " ${current.label}"
                            } else {
                                label += "\n${current.label}"
                            }

                            documentSelector.selectedRects.add(pageToImageRect(current.rect, textInfo.rect, fixedPageWidth, fixedPageHeight))
                            if (i == imageSelectResult.lineIndex - 1) {
                                hasFirst = true
                                break
                            }
                        }
                        // When the hit line is not the last line added, its prefix through the hit
                        // character is appended and hasFirst asks for the final partial-line rect.
                        if (imageSelectResult.line != current) {
                            hasFirst = true
                            if (imageSelectResult.rect.top - current.rect.bottom < imageSelectResult.rect.height() / 2) {
                                label += " ${imageSelectResult.line.label.substring(0, imageSelectResult.index + 1)}"
                            } else {
                                label += "\n${imageSelectResult.line.label.substring(0, imageSelectResult.index + 1)}"
                            }
                        }
                    } catch (e: Exception) {
                        XLog.error("DSA: ${e.localizedMessage}")
                        // After an error the final-line rect is still added, so the highlight
                        // reaches the finger.
                        hasFirst = true
                    }
                    documentSelector.selectedText = label
                    if (hasFirst) {
                        // Final rect: from the hit line's left edge, scaled, to the hit
                        // character's right edge, at the hit character's height.
                        documentSelector.selectedRects.add(RectF(
                                imageSelectResult.line.rect.left * scaleX,
                                other.top,
                                other.right,
                                other.bottom))
                    }
                } else {
                    documentSelector.selectedRects.clear()
                    documentSelector.selectedRects.add(RectF(
                            imageSelectResult.rect.left,
                            imageSelectResult.rect.top,
                            imageSelectResult.line.rect.right * scaleX,
                            imageSelectResult.rect.bottom))
                    var label = imageSelectResult.line.label.substring(imageSelectResult.index)
                    var current: OcrLineResult = l.line
                    val other = RectF(l.rect)
                    try {
                        for (i in imageSelectResult.lineIndex + 1 until l.lineIndex) {
                            current = textInfo.labels[i]

                            val another = if (i != imageSelectResult.lineIndex + 1) {
                                textInfo.labels[i - 1]
                            } else {
                                imageSelectResult.line
                            }

                            if (current.rect.top - another.rect.bottom > current.rect.height() / 2) {
                                label += " ${current.label}"
                            } else {
                                label += "\n${current.label}"
                            }

                            documentSelector.selectedRects.add(pageToImageRect(current.rect, textInfo.rect, fixedPageWidth, fixedPageHeight))

                            if (i == l.lineIndex - 1) {
                                break
                            }
                        }

                        if (current != l.line) {
                            if (other.top - current.rect.bottom < other.height() / 2) {
                                label += " ${l.line.label.substring(0, l.index + 1)}"
                            } else {
                                label += "\n${l.line.label.substring(0, l.index + 1)}"
                            }
                        }

                    } catch (e: Exception) {
                        XLog.error("DSA: ${e.localizedMessage}")
                    }
                    documentSelector.selectedText = label
                    // Anchor line rect: from that line's left edge, scaled, to the anchor
                    // character's right edge.
                    documentSelector.selectedRects.add(RectF(
                            l.line.rect.left * scaleX, other.top,
                            other.right,
                            other.bottom))
                }
            } else if (!event.isUp()) {
                return true
            }
        }

        val canvas = manager.workingCanvas
        canvas.clean()
        // On UP after a selection has started, the selector is committed: the redraw area is
        // padded by the handle bitmaps, the selector is added to the layer once with its page
        // index, and the manager gets the text.
        if (event.isUp()) {
            if (selectStarted) {
                documentSelector.valid()
                val rect2 = documentSelector.rect()
                leftSelect?.let {
                    rect2.left -= manager.toImageWidth(it.width.toFloat()).toInt()
                }
                rightSelect?.let {
                    rect2.bottom += manager.toImageWidth(it.height.toFloat()).toInt()
                    rect2.right += manager.toImageWidth(it.width.toFloat()).toInt()
                }
                if (!layer!!.materials.contains(documentSelector)) {
                    documentSelector.selectedPageIndex = page
                    layer!!.materials.add(documentSelector)
                }
                manager.reDrawWidthPadding(rect2)
                manager.handleSelectedText(documentSelector.rect(), documentSelector.selectedText, true)
                manager.handleTextSelectReleased(documentSelector.rect(), documentSelector.selectedText, true)
            } else {
                // On UP with no selection started (a short tap), all selection state is cleared,
                // the selector is taken off the page and a release with empty text is reported.
                documentSelector.valid()
                documentSelector.selectedRects.clear()
                firstImageSelect = null
                endImageSelect = null
                moveNothing = false
                if (page1.currentMaterials.contains(documentSelector)) {
                    page1.currentMaterials.remove(documentSelector)
                }
                manager.handleSelectedRelease(null)
                manager.handleTextSelectReleased(null, "", false)
            }
            manager.drawScreen()
        } else {
            // The start notification is sent once, on the event that started the selection; later
            // moves only redraw and report progress.
            if (isStarting) {
                manager.handleTextSelectStart()
            }
            if (selectStarted) {
                documentSelector.draw(canvas, pageMatrix)
                manager.drawScreen()
                manager.handleTextSelecting(documentSelector.rect(), documentSelector.selectedText)
            }
        }

        return firstImageSelect != null
    }

    /**
     * Entry point for each touch event. DOWN resets the page count and the OCR flags. The
     * embedded-text path runs when the OCR path is not taken, or when it is taken but returned
     * false and trySelectTextAfterSelectOcrFailed is set.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        val panelManager = getPanelManager()
        val page = panelManager.touchDownPage
        val page2 = panelManager.getPage(page) ?: return false
        val document = panelManager.getDocument(page2) ?: return false

        if (event.isDown()) {
            pageCount = document.getPageCount()
            useOcrTextInfo = false
            ocrInBackground = false
        }
        val noteInfo = manager.noteInfo
        // OCR is tried unless the note never uses PDF OCR, and then only when the embedded text
        // was not hit last time, OCR text is already in use or the note uses PDF OCR.
        if (!noteInfo.neverUsePdfOcr && (!isTextInfo || useOcrTextInfo || noteInfo.usePdfOcr)) {
            val result = handleTouchWithOcr(event)
            if (PanelGlobalSettings.instance.trySelectTextAfterSelectOcrFailed) {
                if (result) return true
            } else {
                return result
            }
        }

        val pageMatrix = page2.getMatrixFor(panelManager)
        val fixedPageWidth = panelManager.getFixedPageWidth(document, page2)
        val fixedPageHeight = panelManager.getFixedPageHeight(document, page2)
        // Without a cached page there is no text to hit-test; the finally block below binds this
        // page back to the document on every exit from the try.
        val cachedPage = document.getCachedPage(page2.docIndex) ?: return false
        var x = panelManager.toImagePosX(event.x, pageMatrix)
        var y = panelManager.toImagePosY(event.y, pageMatrix)
        try {
            when {
                !event.isDown() -> {
                    when {
                        moveEndIndex -> {
                            x -= offsetTagX
                            y -= offsetTagY
                        }
                        moveStartIndex -> {
                            x += offsetTagX
                            y -= offsetTagY
                        }
                    }
                }
                else -> { // DOWN
                    moveNothing = false
                    dragingText = false
                    downScreenX = event.x
                    downScreenY = event.y
                    selectStarted = false

                    if (startCharIndex >= 0) {
                        panelManager.run {
                            handleSelectedRelease(null)
                            handleTextSelectReleased(null, "", true)
                        }
                    }
                }
            }

            // Hit testing gets a timeout of 2000 while an existing selection is being extended and
            // 10 otherwise.
            val timeout = if (!event.isDown() && startCharIndex >= 0) {
                2000.0
            } else {
                10.0
            }
            // Index into the page text under the touch; negative when no character is hit.
            val currentIndex = cachedPage.hitTestIndex(fixedPageWidth.toDouble(), fixedPageHeight.toDouble(), x.toDouble(), y.toDouble(), timeout, 10.0)
            // c is the text that indices from hitTestIndex point into; word breaking and substring
            // run on it. The value is kept in documentText.
            var c = cachedPage.getDocumentId()
            documentText = c
            if (currentIndex >= 0) {
                isTextInfo = true
            }

            // For multi-page documents, a page with docIndex above 1 whose text equals page 0's
            // non-empty text is treated as having no text, so OCR gets a chance.
            if (pageCount > 1 && page2.docIndex > 1) {
                val v = document.getCachedPage(0)
                if (v != null && v.getDocumentId().isNotEmpty() && v.getDocumentId() == c) {
                    isTextInfo = false
                    c = ""
                }
            }

            // With no usable text, a DOWN goes to the OCR path and ends here if that consumed it.
            if (c.isEmpty()) {
                if (event.isDown() &&
                        !manager.noteInfo.neverUsePdfOcr &&
                        handleTouchWithOcr(event)) {
                    return true
                }
            }

            // Same handle and area hit tests as the OCR path, but the anchor and end indices are
            // not swapped here.
            if (event.isDown()) {
                if (startCharIndex >= 0) {
                    val screen = documentSelector.startPoint
                    val rect = RectF(
                            screen.x - (leftSelect?.width ?: 0),
                            screen.y.toFloat(),
                            screen.x.toFloat(),
                            screen.y + (leftSelect?.height ?: 0).toFloat())

                    moveStartIndex = false
                    moveEndIndex = false
                    moveNothing = false
                    if (rect.contains(x, y)) {
                        moveStartIndex = true
                        moveEndIndex = false
                        moveNothing = false
                        offsetTagX = x - rect.left
                        offsetTagY = y - rect.top
                    }

                    if (!moveStartIndex) {
                        val screen2 = documentSelector.endPoint
                        @Suppress("UnnecessaryVariable")
                        val rect2 = RectF(
                                screen2.x.toFloat(), screen2.y.toFloat(),
                                screen2.x + (rightSelect?.width ?: 0).toFloat(),
                                screen2.y + (rightSelect?.height ?: 0).toFloat())
                        if (rect2.contains(x, y)) {
                            moveStartIndex = false
                            moveEndIndex = true
                            moveNothing = false
                            offsetTagX = x - rect2.left
                            offsetTagY = y - rect2.top
                        } else {
                            moveNothing = true
                        }
                    }

                    if (!moveStartIndex && !moveEndIndex) {

                        for (rt in documentSelector.selectedRects) {
                            // Each selected rect is grown by half its height on every side, so a
                            // 20-high line rect accepts touches 10 beyond its edges.
                            val offsetSize = rt.height() / 2
                            val enlargement = RectF(rt.left - offsetSize, rt.top - offsetSize, rt.right + offsetSize, rt.bottom + offsetSize)
                            if (enlargement.contains(x, y)) {
                                val textView = TextView(panelManager.context)
                                val text = documentSelector.selectedText
                                textView.text = text
                                textView.maxLines = 1
                                textView.maxWidth = Utils.dpiTopixel(panelManager.context, 100)
                                textView.ellipsize = TextUtils.TruncateAt.END

                                moveNothing = true
                                dragingText = true

                                // With no root view the loop stops and the DOWN continues as a
                                // handle-miss.
                                val parent = panelManager.view.rootView as ViewGroup? ?: break
                                parent.addView(textView, ViewGroup.LayoutParams(-2, -2))
                                textView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                        val dsb = View.DragShadowBuilder(textView)
                                        val linkInfo = LinkInfo()
                                        linkInfo.noteId = panelManager.noteInfo.id
                                        linkInfo.pageId = panelManager.currentPage?.pageId
                                        linkInfo.materialId = 0
                                        val pdfRect = documentSelector.rect().toRectF()
                                        linkInfo.x = pdfRect.left
                                        linkInfo.y = pdfRect.top
                                        val linkPoints = ArrayList<Point>()
                                        linkPoints.add(pdfRect.leftTopPoint())
                                        linkPoints.add(pdfRect.rightTopPoint())
                                        linkPoints.add(pdfRect.rightBottomPoint())
                                        linkPoints.add(pdfRect.leftBottomPoint())
                                        linkInfo.points = linkPoints
                                        linkInfo.position = true

                                        val intent = Intent()
                                        intent.putExtra("link", Utils.gsonToString(linkInfo))
                                        intent.putExtra("pageId", page2.pageId)

                                        val data = ClipData("text", arrayOf("text/plain"), ClipData.Item(text, intent, null))
                                        // Any exception from starting the drag is ignored, and the
                                        // temporary view is still removed.
                                        try {
                                            textView.startDragAndDrop(data, dsb, panelManager, View.DRAG_FLAG_GLOBAL)
                                        } catch (e: Exception) {
                                            // ignore exception
                                        }
                                        parent.removeView(textView)
                                    }
                                })
                                document.bindPage(cachedPage)
                                return true
                            }
                        }
                    }

                    // A handle was grabbed: the selection area is redrawn padded by the handle
                    // height and the DOWN is consumed.
                    if (!moveNothing) {
                        documentSelector.unvalid()
                        val f = documentSelector.rect()
                        f.outset(panelManager.toImageWidth((leftSelect?.height ?: 0).toFloat(), pageMatrix).toInt())
                        panelManager.reDrawWidthPadding(f)
                        panelManager.drawScreen()
                        panelManager.setPageIndexOnly(panelManager.touchDownPage, page2.getMatrixFor(panelManager))
                        document.bindPage(cachedPage)
                        return true
                    }
                }
            }

            // Follow-up to a DOWN that missed the handles: it returns false while dragging text or
            // when nothing is hit; otherwise it erases the selection and resets the indices to -1.
            if (moveNothing) {
                if (dragingText) return false
                if (currentIndex < 0) return false
                documentSelector.unvalid()
                val bottom = leftSelect?.height ?: 0
                val rect2 = documentSelector.rect()
                rect2.outset(panelManager.toImageWidth(bottom.toFloat(), pageMatrix).toInt())
                panelManager.reDrawWidthPadding(rect2)
                panelManager.drawScreen()

                this.downCharIndex = -1
                this.startCharIndex = -1
                this.endCharIndex = -1
                this.moveNothing = false

                if (returnForSelectNothing) {
                    // ignore when select nothing
                    return false
                }
            }

            if (event.isDown()) {
                panelManager.setPageIndexOnly(panelManager.touchDownPage, page2.getMatrixFor(panelManager))
            }

            // When the page text is not in use, only reports whether an embedded-text selection
            // exists.
            if (!isTextInfo) {
                return startCharIndex >= 0
            }

            if (currentIndex >= 0 && c.isNotEmpty() && currentIndex < c.length) {
                // Snaps to the word around the hit: for "hello world" and index 7, following gives
                // 11 and previous gives 6, so the word spans 6 to 10.
                val iterator = BreakIterator.getWordInstance()
                iterator.setText(c)
                val last = iterator.following(currentIndex)
                val nextIndex = iterator.previous()

                // Zero-width or zero-height bounds are widened to 1, so the isEmpty check below
                // does not skip drawing for such a character.
                var bounds = cachedPage.getBoundsForPage(nextIndex, fixedPageWidth.toDouble(), fixedPageHeight.toDouble())
                if (bounds.width() < 1) {
                    bounds.right = bounds.left + 1
                }
                if (bounds.height() < 1) {
                    bounds.bottom = bounds.top + 1
                }
                // The first hit sets the anchor to the word start and remembers the raw index and
                // the word's bounds; later events reuse those bounds.
                if (startCharIndex < 0) {
                    startCharRect.set(bounds)
                    downCharIndex = currentIndex
                    startCharIndex = nextIndex
                } else {
                    bounds.set(startCharRect)
                }

                // On the first hit the end is the word's last character (10 in the example) and
                // startStringEndIndex is the word end (11).
                if (endCharIndex < 0) {
                    endCharIndex = last - 1
                    startStringEndIndex = last
                } else if (freeIndex) {
                    if (moveStartIndex) {
                        startCharIndex = currentIndex
                    } else {
                        endCharIndex = currentIndex
                    }
                } else if (abs(currentIndex - downCharIndex) > 1) {
                    endCharIndex = currentIndex
                    freeIndex = true
                }

                if (!bounds.isEmpty) {
                    bounds = cachedPage.getBoundsForPage(endCharIndex, fixedPageWidth.toDouble(), fixedPageHeight.toDouble())
                    if (bounds.width() < 1) {
                        bounds.right = bounds.left + 1
                    }

                    val canvas = panelManager.workingCanvas
                    // Orders the range. When the end is before the anchor, the range runs from the
                    // end to startStringEndIndex, so for "hello world" with anchor 6 and the end
                    // at 2 it is 2 to 11, clamped below to 10, giving "llo world".
                    val startIndex = if (startCharIndex > endCharIndex) {
                        endCharIndex
                    } else {
                        startCharIndex
                    }
                    var endIndex = if (startIndex != startCharIndex) {
                        startStringEndIndex
                    } else {
                        endCharIndex
                    }

                    // endIndex is inclusive, so it is clamped to the last character and never
                    // below startIndex.
                    if (endIndex > c.length - 1) {
                        endIndex = c.length - 1
                    } else if (endIndex < startIndex) {
                        endIndex = startIndex
                    }

                    val isStarting: Boolean
                    if (!this.selectStarted) {
                        if (clickForSelect) {
                            this.selectStarted = true
                            isStarting = true
                        } else {
                            val dis = Math.hypot((event.x - this.downScreenX).toDouble(), (event.y - this.downScreenY).toDouble()).toFloat()
                            val md = Utils.pixelTodpi(panelManager.context, dis)
                            val duration = event.eventTime - event.downTime
                            if (md > panelManager.longPressedDistance || duration > panelManager.longPressedTime) {
                                isStarting = true
                                selectStarted = true
                            } else {
                                isStarting = false
                            }
                        }
                    } else {
                        isStarting = false
                    }

                    // Rects are cleared on every event and rebuilt only once selection has
                    // started.
                    documentSelector.selectedRects.clear()

                    if (selectStarted) {
                        documentSelector.selectedText = c.substring(startIndex, endIndex + 1)
                        documentSelector.startCharIndex = startIndex
                        documentSelector.endCharIndex = endIndex

                        // Number of tiles the range spans; a single tile skips the per-tile loop
                        // below.
                        val pageCount = cachedPage.getTileIndex(startIndex, endIndex - startIndex + 1)
                        val first = pageCount - 1

                        documentSelector.selectedRects.clear()

                        // set when the tile bounds can't be used, falls back to a single tile or per-char rects
                        var needValidUseOld: Boolean
                        if (pageCount == 1) {
                            needValidUseOld = true
                        } else {
                            val lines = documentSelector.selectedText.split("\n").toMutableList()
                            val result = RectF()

                            needValidUseOld = false
                            // Collects tile bounds 0 through the last tile, stopping at the first
                            // empty tile, which switches to the fallback below.
                            if (first >= 0) {
                                var i = 0
                                while (true) {
                                    val bound = cachedPage.getTileBounds(i, fixedPageWidth.toInt(), fixedPageHeight.toInt())
                                    if (bound != null) {
                                        val line = lines.getOrNull(i)
                                        if (bound.isEmpty) {
                                            needValidUseOld = true
                                        } else {
                                            result.set(bound)
                                            documentSelector.selectedRects.add(bound)
                                        }
                                    }
                                    if (needValidUseOld || i == first) {
                                        break
                                    }
                                    ++i
                                }
                            }

                            // For multi-line text, carriage returns are removed and the lines are
                            // joined with no separator, so "ab\r\ncd" becomes "abcd".
                            if (lines.size > 1) {
                                var s = ""
                                lines.forEach {
                                    s += it.replace("\r", "")
                                }

                                documentSelector.selectedText = s
                            }
                        }

                        // Fallback: if tile 0 is empty and the range has more than one character,
                        // one rect per character is added; otherwise tile 0 is added as a single
                        // rect.
                        if (needValidUseOld) {
                            val tile = cachedPage.getTileBounds(0, fixedPageWidth.toInt(), fixedPageHeight.toInt())
                            if (tile != null) {
                                if (tile.isEmpty && startIndex < endIndex) {
                                    for (i in startIndex..endIndex) {
                                        try {
                                            val bound = cachedPage.getBoundsForPage(i, fixedPageWidth.toDouble(), fixedPageHeight.toDouble())
                                            documentSelector.selectedRects.add(bound)
                                        } catch (e: Exception) {
                                            XLog.dbg("# E: ${e.localizedMessage}")
                                        }
                                    }
                                } else {
                                    documentSelector.selectedRects.add(tile)
                                }
                            }
                        }

                        if (!event.isUp()) {
                            canvas.clean()
                            documentSelector.draw(canvas, pageMatrix)
                            panelManager.drawScreen()
                        }

                        if (isStarting) {
                            panelManager.handleTextSelectStart()
                        }
                        if (!event.isUp()) {
                            panelManager.handleTextSelecting(documentSelector.rect(), documentSelector.selectedText)
                        }
                    }
                }
            } else if (startCharIndex >= 0) {
                val canvas = panelManager.workingCanvas
                canvas.clean()
                documentSelector.draw(canvas, pageMatrix)
            }

            // UP commits or clears in the same way as the OCR path; on a short tap the character
            // indices are reset to -1.
            if (event.isUp()) {
                if (selectStarted) {
                    val rect2 = documentSelector.rect()
                    leftSelect?.let {
                        rect2.left -= panelManager.toImageWidth(it.width.toFloat()).toInt()
                    }
                    rightSelect?.let {
                        rect2.bottom += panelManager.toImageWidth(it.height.toFloat()).toInt()
                        rect2.right += panelManager.toImageWidth(it.width.toFloat()).toInt()
                    }
                    documentSelector.valid()
                    if (!layer!!.materials.contains(documentSelector)) {
                        documentSelector.selectedPageIndex = page
                        layer!!.materials.add(documentSelector)
                    }
                    panelManager.reDrawWidthPadding(rect2)
                    panelManager.handleSelectedText(documentSelector.rect(), documentSelector.selectedText, true)
                    panelManager.handleTextSelectReleased(documentSelector.rect(), documentSelector.selectedText, true)
                } else {
                    documentSelector.valid()
                    documentSelector.selectedRects.clear()
                    downCharIndex = -1
                    this.startCharIndex = -1
                    this.endCharIndex = -1
                    moveNothing = false
                    if (page2.currentMaterials.contains(documentSelector)) {
                        page2.currentMaterials.remove(documentSelector)
                    }
                    panelManager.handleSelectedRelease(null)
                    panelManager.handleTextSelectReleased(null, "", false)
                }
                panelManager.drawScreen()
            }
            // Reports whether an embedded-text selection exists.
            return this.startCharIndex >= 0
        } finally {
            document.bindPage(cachedPage)
        }
    }

    /**
     * The union of each material's rect before and after it is set to afterAngle, so the redraw
     * covers both positions; with no materials an empty Rect is returned.
     */
    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }
        val rect = Rect()
        for (material in materials) {
            rect.union(material.rect())
            material.setAngle(afterAngle)
            rect.union(material.rect())
        }

        return rect
    }

    /**
     * Reports a release with empty text and takes the selector off the layer.
     */
    fun release() {
        panelManager.handleTextSelectReleased(null, "", true)
        layer?.materials?.remove(documentSelector)
    }

    /**
     * Mirror of redo, using beforeAngle.
     */
    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }
        val rect = Rect()
        for (material in materials) {
            rect.union(material.rect())
            material.setAngle(beforeAngle)
            rect.union(material.rect())
        }

        return rect
    }

    fun setOcrInBackground(ocrInBackground: Boolean) {
        this.ocrInBackground = ocrInBackground
    }

    fun getOcrInBackground(): Boolean {
        return ocrInBackground
    }

    /**
     * True between a DOWN that missed the handles and the event that clears or reuses the
     * selection.
     */
    fun handling(): Boolean {
        return moveNothing
    }

    /**
     * Rotation angles that undo, redo and doAction apply to materials.
     */
    private var beforeAngle = 0f
    private var afterAngle = 0f


    fun getBeforeAngle(): Float {
        return beforeAngle
    }

    fun setBeforeAngle(beforeAngle: Float) {
        this.beforeAngle = beforeAngle
    }

    fun getAfterAngle(): Float {
        return afterAngle
    }

    fun setAfterAngle(afterAngle: Float) {
        this.afterAngle = afterAngle
    }

    /**
     * Applies afterAngle to a single material.
     */
    override fun doAction(manager: PanelManager, material: Material) {
        material.setAngle(this.afterAngle)
    }
}
