/*
 * Builds and stores search-index data for notes, including text recognised by OCR on the PDF pages
 * behind document notes. A full scan runs updateAllNotesIndexWithListener, which walks note
 * directories through updateNoteIndexInDir, opens each note in updateNoteIndexFromPath and hands
 * its pages to PageSearch in updateNoteIndex. runPdfOcr renders a PDF page to a bitmap and runs
 * OcrManager on it. getPageOcrResult and updateNotePdfOcr call runPdfOcr and save the result as
 * JSON in a SearchNotePage row's pdfOcr column. The object's fields are shared by all these calls:
 * pause and busy flags, a scan listener, and a running count of indexed notes.
 */
package app.ocr

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import app.note.Document
import app.note.NoteSession
import app.note.PageSearch
import app.pdf.DocResItem
import app.search.PageStates
import app.search.SearchNotePage
import com.britefen.search.NoteSearch
import com.obtenor.ocr.DocumentPageOcrResult
import com.obtenor.ocr.NoteOcrModel
import com.obtenor.ocr.OcrManager
import com.obtenor.ocr.PdfOcrModel
import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.OcrSkip
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide singleton, so every field below is shared by all threads that call into it.
 */
object NoteOcrIndexer {

    /**
     * Polled by updateNotePdfOcr, which waits up to five minutes, and by runPdfOcr's async wait;
     * nothing in this object sets it.
     */
    var ocrPaused = false
    /**
     * runPdfOcr compares it with the current time when asyncSegment is true, to keep at least 60 s
     * between OCR segments.
     */
    var lastOcrTime: Long = 0
    /**
     * Reset to 0 at the start of each full scan and raised by one per note that updateNoteIndex
     * finishes; reported to the listener, and every fifth value triggers System.gc().
     */
    var updatedNoteCount = 0
    /**
     * Passed as-is to PageSearch.searchNotePages for every page; it may be null.
     */
    var ocrManager: OcrManager? = null
    /**
     * Fallback listener used wherever a call receives a null listener.
     */
    var scanListener: PanelManager.OnScanAllListener? = null
    /**
     * getPageOcrResult holds this lock while it parses stored OCR JSON and merges the .ocr cache
     * file.
     */
    val ocrLock = OcrLock()
    val indexRunning = AtomicBoolean(false)
    var ocrSkip: OcrSkip = OcrSkip()
    /**
     * Set by compareAndSet so that only one full scan runs at a time; every path out of the scan
     * clears it.
     */
    val indexUpdating = AtomicBoolean(false)

    /**
     * Returns the OCR result for one page. It first tries the JSON stored in the page's row and,
     * when the stored result is not limited and a "<pdfPath>.ocr" cache exists, swaps in that
     * cache's entries for this page. A result is returned from there only if it has no zero width
     * or height. Otherwise, unless skipOcr is set or the page has no document index, it OCRs that
     * single PDF page, saves the JSON to the row, and parses a fresh result. It returns null when
     * there is no manager, no model, or parsing fails.
     */
    fun getPageOcrResult(
        context: Context,
        panelManager: PanelManager,
        noteInfo: NoteInfo,
        page: Page,
        index: Int,
        skipOcr: Boolean,
        manager: OcrManager? = null
    ): DocumentPageOcrResult? {
        // Locking on the page keeps two callers from OCRing the same page and writing its row at
        // the same time.
        synchronized(page) {
            val search = NoteSearch.getOrCreate(context)
            search.findPage(noteInfo.id, true, noteInfo)
            val pages = search.pageDao.getSearchNotePagesForPid(noteInfo.id, page.getPageId())
            // Only the first row found for this note and page id is consulted.
            if (pages != null && pages.size > 0) {
                val pdfOcr = pages[0].pdfOcr
                if (pdfOcr != null) {
                    synchronized(ocrLock) {
                        try {
                            // A parse failure here is caught below and logged, and control then
                            // falls through to the OCR path.
                            val stored = Utils.stringToGson(pdfOcr, OcrPageResult::class.java)
                            if (stored != null && stored is OcrPageResult) {
                                val pdfModel = PdfOcrModel(
                                    noteInfo.pdfPath,
                                    stored.toPdfModel(noteInfo.pdfPath).models
                                )
                                val result = DocumentPageOcrResult.parse(pdfModel, index, stored, false)
                                val ocrCacheFile = noteInfo.pdfPath + ".ocr"
                                if (result != null) {
                                    val ocrInfos = result.ocrInfos
                                    // The cache file is used only for results that are not
                                    // limited, and only if it exists on disk.
                                    if (ocrInfos != null && !ocrInfos.limited && File(ocrCacheFile).exists()) {
                                        val cached = Utils.stringToGson(
                                            Utils.readFromFile(ocrCacheFile),
                                            PdfOcrModel::class.java
                                        )
                                        // A width of -1 marks that no size has been copied yet, so
                                        // width and height come from cached.toOcrInfos() once, on
                                        // the first entry that matches this page.
                                        val pageInfos = OcrPageResult()
                                        pageInfos.width = -1
                                        if (cached != null && cached is PdfOcrModel) {
                                            // Keep only the cached results that belong to this page
                                            for (noteModel in cached.models) {
                                                for (single in noteModel.result) {
                                                    // Collects every cached entry whose index equals
                                                    // this page's document index; for example, entries
                                                    // with indexes 0, 3 and 3 give two results for
                                                    // docIndex 3.
                                                    if (single.index == page.docIndex) {
                                                        if (pageInfos.width < 0) {
                                                            val allInfos = cached.toOcrInfos()
                                                            pageInfos.width = allInfos.width
                                                            pageInfos.height = allInfos.height
                                                        }
                                                        pageInfos.results.add(single)
                                                    }
                                                }
                                            }
                                        }
                                        // This also replaces the parsed results when the cache
                                        // file does not parse, leaving an empty list with width
                                        // -1.
                                        result.ocrInfos = pageInfos
                                    }
                                }
                                if (result != null) {
                                    val ocrInfos = result.ocrInfos
                                    // A stored result with zero height or width is treated as
                                    // unusable, so the page is OCRed again below.
                                    if (!(ocrInfos != null && ocrInfos.height == 0)) {
                                        val ocrInfos1 = result.ocrInfos
                                        if (!(ocrInfos1 != null && ocrInfos1.width == 0)) {
                                            return result
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            XLog.errorCurrent(e)
                        }
                    }
                }
            }

            val docIndex = page.docIndex
            var ocr: OcrManager? = null
            // OCR runs only on request and only for pages that map to a PDF page (docIndex >= 0).
            if (!skipOcr && docIndex >= 0) {
                OcrRecognizer.hasOcrManager()
                val model: PdfOcrModel?
                try {
                    // Ownership: a manager passed in by the caller is never destroyed here; one
                    // taken from OcrManager.getOcrManager is destroyed after use, also when
                    // runPdfOcr throws.
                    if (manager != null) {
                        ocr = manager
                    } else {
                        ocr = OcrManager.getOcrManager(context)
                        if (ocr == null) {
                            return null
                        }
                    }
                    // Passing docIndex as both start and end makes runPdfOcr handle just this
                    // page; asyncSegment is false, so it skips the lastOcrTime and busy-panel
                    // waits.
                    model = runPdfOcr(
                        ocr,
                        panelManager.context,
                        panelManager,
                        File(noteInfo.pdfPath),
                        docIndex,
                        docIndex,
                        null,
                        false
                    )
                } catch (e: Throwable) {
                    if (manager == null && ocr != null) {
                        ocr.destory()
                    }
                    throw e
                }
                if (manager == null) {
                    ocr?.destory()
                }
                // Null means the page could not be rendered or OCR found nothing.
                if (model == null) {
                    return null
                }

                val pageList = search.pageDao.getSearchNotePagesForPid(noteInfo.id, page.getPageId())
                XLog.dbg("model: " + model.models.size)
                val ocrInfos = model.toOcrInfos()
                val ocrText = Utils.gsonToString(ocrInfos)
                // The first existing row gets the new JSON; if there is none, a row is inserted.
                val searchNotePage = pageList.firstOrNull()
                if (searchNotePage != null) {
                    searchNotePage.pdfOcr = ocrText
                    search.pageDao.updateSearchNotePages(searchNotePage)
                } else {
                    val newPage = SearchNotePage(
                        0,
                        page.getPageId(),
                        noteInfo.id,
                        noteInfo.notePath,
                        page.getUsn(),
                        page.getPageInfo().date,
                        null,
                        page.getUsn(),
                        ocrText,
                        null,
                        0,
                        null,
                        0,
                        page.getName2(),
                        PageStates.STATE_NONE,
                        false
                    )
                    // If another writer inserted the same row first, the UNIQUE failure is turned
                    // into an update; other constraint failures leave the row unwritten.
                    try {
                        search.pageDao.insertSearchNotePages(newPage)
                    } catch (e: SQLiteConstraintException) {
                        if (e.localizedMessage.contains("UNIQUE")) {
                            search.pageDao.updateSearchNotePages(newPage)
                        }
                    }
                }

                // Wraps the fresh results in one model that covers the whole OCR size and is keyed
                // by the note path with the note file's modification time; any exception while
                // parsing gives null.
                val models: MutableList<NoteOcrModel> = ArrayList()
                try {
                    val width = ocrInfos.width
                    val height = ocrInfos.height
                    val notePath = noteInfo.notePath
                    val rect = Rect(0, 0, width, height)
                    models.add(NoteOcrModel(notePath, rect, ocrInfos.results, File(noteInfo.notePath).lastModified()))
                    val pdfModel = PdfOcrModel(noteInfo.pdfPath, models)
                    return DocumentPageOcrResult.parse(pdfModel, index, ocrInfos, false)
                } catch (e: Exception) {
                    return null
                }
            }
            return null
        }
    }

    /**
     * Uses scanListener, because no listener is passed.
     */
    @JvmStatic
    fun updateAllNotesIndex(pm: PanelManager) {
        updateAllNotesIndexWithListener(pm, null)
    }

    /**
     * Entry point for a full scan. It reports onEndScan with the number of notes indexed, both
     * when the scan finishes normally and when an Exception ends it.
     */
    @JvmStatic
    fun updateAllNotesIndexWithListener(
        pm: PanelManager,
        listener: PanelManager.OnScanAllListener?
    ) {
        val activeListener = listener ?: scanListener
        try {
            // A call that loses this race returns inside the try, so it sends no onEndScan; only
            // the scan that is running reports.
            if (!indexUpdating.compareAndSet(false, true)) return

            XLog.dbg("updateAllNotesIndex: " + indexUpdating.get() + ", " + updatedNoteCount + ", " + listener)
            indexUpdating.set(true)

            updatedNoteCount = 0

            val filesDir = PanelManager.getNoteFileDir()
            // Nothing is scanned without a listener whose onScan() returns true, but the flag is
            // still cleared and the end is reported.
            if (activeListener != null && activeListener.onScan()) {
                updateNoteIndexInDir(pm, filesDir, activeListener)
            }
            indexUpdating.set(false)
            XLog.dbg("set updateingIndex false")
            activeListener?.onEndScan(updatedNoteCount, 0)
        } catch (e: Exception) {
            indexUpdating.set(false)
            XLog.dbg("set updateingIndex false ex")
            activeListener?.onEndScan(updatedNoteCount, 0)
        }
    }

    /**
     * Indexes every note path listed by NoteStore.syncNodeFiles and queues each directory entry,
     * then recurses into the queued directories after this level is done. A return ends only this
     * call: the caller's loop still goes into its remaining subdirectories, where the memory and
     * listener checks are made again.
     */
    fun updateNoteIndexInDir(
        pm: PanelManager,
        path: String,
        listener: PanelManager.OnScanAllListener?
    ) {
        val subDirs: MutableList<String> = ArrayList()
        var lst = Utils.currentTime()
        XLog.dbg("updateNoteInDirIndex: " + listener)
        val files = NoteStore.syncNodeFiles(path)
        for (file in files) {
            if (PanelManager.isNotePath(file)) {
                // updatedNoteCount only grows when a note finishes, so a note that fails repeats
                // the same progress number for the next note.
                listener?.onScanProgress(updatedNoteCount + 1, 0)
                // With "scan only while charging", wait in 30 s steps until charging.
                while (!Utils.isCharging(pm.context) && pm.noteUserData.isOnlyScanInCharging) {
                    Utils.sleep(30000L)
                }

                val totalMem = PanelUtils.getTotalUseMemory(pm.context).toFloat()
                // When PanelUtils.getTotalUseMemory reports more than 930, this level stops before
                // indexing the note.
                if (totalMem > 930) {
                    XLog.dbg("ocring: to much memory")
                    return
                }

                updateNoteIndexFromPath(pm, file, listener)

                // The listener is checked after each note, so a note that has started is always
                // finished before the scan stops.
                if (listener != null && !listener.onScan()) {
                    return
                }

                // Throttle: after each 5 s of work it pauses 500 ms and starts a new window. For
                // example, notes finishing at 2 s, 4 s and 6 s give one pause, after the third
                // note.
                if (Utils.currentTime() - lst > 1000 * 5) {
                    Utils.sleep((1000 / 2).toLong())
                    lst = Utils.currentTime()
                }
            }

            // Any directory entry is queued, whether or not it is also a note path.
            val f = File(file)
            if (f.isDirectory) {
                subDirs.add(file)
            }
        }

        for (subDir in subDirs) {
            updateNoteIndexInDir(pm, subDir, listener)
        }
    }

    /**
     * Opens one note, indexes it if the listener (or scanListener) still allows scanning, and
     * always calls releaseAll. Every exception is swallowed so that one bad note does not stop the
     * directory walk.
     */
    fun updateNoteIndexFromPath(
        pm: PanelManager,
        path: String,
        listener: PanelManager.OnScanAllListener?
    ) {
        try {
            val noteSession = NoteStore.openNoteInternal(pm, path, "", false)
            if (noteSession != null) try {
                // updateNoteIndex gets the original listener and resolves the same fallback
                // itself.
                val activeListener = listener ?: scanListener

                if (activeListener != null && activeListener.onScan()) {
                    updateNoteIndex(pm, noteSession, listener)
                }
            } finally {
                noteSession.releaseAll()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Indexes every page of one note. For each page it reads the page's row state to choose OCR
     * and title indexing, then waits for PageText and DocumentSelectAction to be idle before
     * calling PageSearch.searchNotePages. The note's usn is saved and updatedNoteCount raised only
     * when all pages have been handled. The PDF Document is closed on every exit: cancel, timeout,
     * exception or normal end.
     */
    @Throws(IOException::class)
    fun updateNoteIndex(
        pm: PanelManager,
        noteSession: NoteSession,
        listener: PanelManager.OnScanAllListener?
    ) {
        val noteInfo = noteSession.noteInfo

        XLog.dbg("updateNoteIndex: " + noteInfo.name)

        var sTitle: CharSequence? = ""

        // A null pdfPath becomes File(""), which does not exist, so no Document is opened.
        val pdfFile = File(noteInfo.pdfPath ?: "")

        var oDoc: Document? = null
        if (pm.isDocumentNote(noteInfo) && pdfFile.exists()) {
            oDoc = Document.open(pdfFile)
        }

        try {
        val activeListener = listener ?: scanListener

        // Cancelling here leaves the count and the stored usn unchanged.
        if (activeListener != null && !activeListener.onScan()) {
            if (oDoc != null) oDoc.close()
            return
        }

        val search = NoteSearch.getOrCreate(pm.context)

        // The usn of the note found here is updated only after the page loop, so a cancelled or
        // timed-out note keeps its old usn.
        val searchNote = search.findPage(noteInfo.id, true, noteInfo)

        // pageIndex starts at 0 and advances by one per page, whether or not the page loads.
        var pageIndex = 0

        for (page in noteSession.pages) {
            if (activeListener != null && !activeListener.onScan()) {
                if (oDoc != null) oDoc.close()
                return
            }

            // A page that fails to load is skipped, but pageIndex still advances so it stays
            // aligned with the PDF page numbers.
            if (!page.isInfoLoaded && !page.loadFromDefaultPath()) {
                pageIndex++
                continue
            }

            PanelUtils.dumpBriefMemory(pm.context)

            val pages = search.pageDao
                .getSearchNotePagesForPid(noteInfo.id, page.getPageId())
            val searchNotePage = if (pages != null) pages.firstOrNull() else null

            var needIndexTitle: Boolean
            var needOcr: Boolean

            // Row state mapping: STATE_ONE means no OCR but index the title; STATE_TWO means
            // neither; any other state, or no row at all, means OCR without title indexing.
            if (searchNotePage != null) {
                if (searchNotePage.hasText == PageStates.STATE_ONE) {
                    needOcr = false
                    needIndexTitle = true
                } else if (searchNotePage.hasText == PageStates.STATE_TWO) {
                    needOcr = false
                    needIndexTitle = false
                } else {
                    needIndexTitle = false
                    needOcr = true
                }
            } else {
                needIndexTitle = false
                needOcr = true
            }

            // The document id of PDF page 0 becomes sTitle, which is null if the page is missing;
            // a non-empty id forces title indexing for the first page, even in state STATE_TWO.
            if (pageIndex == 0 && oDoc != null) {
                val pg = oDoc.getPage(0)
                val sTitle2: CharSequence? = if (pg != null) pg.getDocumentId() else null

                if (pg != null) oDoc.bindPage(pg)
                if (sTitle2 != null && sTitle2.length > 0) {
                    sTitle = sTitle2
                    needIndexTitle = true
                } else {
                    sTitle = sTitle2
                }
            }

            page.setNoteInfo(noteInfo)

            // For later pages that need OCR, title indexing turns on when PDF page pageIndex has a
            // non-empty id and off when that id equals the first page's. For example, ids "A" then
            // "A" give false, and "A" then "B" give true.
            if (needOcr && pageIndex != 0 && oDoc != null) {
                val pg = oDoc.getPage(pageIndex)

                if (pg != null) {
                    val pageTitle = pg.getDocumentId()

                    if (pageTitle.length > 0) {
                        needIndexTitle = true
                    }

                    // Text identical to the first page's is not indexed again
                    if (sTitle != null && sTitle.length > 0 && pageTitle == sTitle) {
                        needIndexTitle = false
                    }
                }
            }

            // Polls every 100 ms until PageText is idle and no pages are being scanned. After 30
            // minutes it abandons the whole note, closing the document without updating the count
            // or the usn.
            val tt0 = Utils.currentTime()
            while (true) {
                if (!PageText.isProcessing() && DocumentSelectAction.scanningPages.isEmpty()) {
                    PageSearch.searchNotePages(
                        page,
                        oDoc,
                        "",
                        pageIndex,
                        null,
                        true,
                        needIndexTitle,
                        ocrManager
                    )
                    // pageIndex advances only after searchNotePages returns, so a timeout leaves
                    // it on the page that was not indexed.
                    pageIndex++
                    break
                }
                Utils.sleep(100)
                if (Utils.currentTime() - tt0 > 1000 * 60 * 30) {
                    if (oDoc != null) oDoc.close()
                    return
                }
            }
        }

        if (searchNote != null) {
            searchNote.usn = noteInfo.usn
            search.pageDao.updateSearchNotes(searchNote)
        }
        } catch (e: Throwable) {
            oDoc?.close()
            throw e
        }

        updatedNoteCount++

        if (oDoc != null) {
            oDoc.close()
        }

        if (updatedNoteCount % 5 == 0) {
            System.gc()
        }
    }

    /**
     * OCRs the PDF pages of one document note that have no usable stored result and saves the JSON
     * to their rows. The page at pageIndex is appended to a copy of the page list, so it is
     * handled twice: once in order and once at the end. If no OCR manager was loaded before this
     * call, the one loaded here is released in finally.
     */
    fun updateNotePdfOcr(pm: PanelManager, path: String, pageIndex: Int) {
        try {
            val noteSession = NoteStore.openNote(pm, path, "") ?: return

            if (!pm.isDocumentNote(noteSession.noteInfo)) {
                return
            }

            val search = NoteSearch.getOrCreate(pm.context)
            val noteInfo = noteSession.noteInfo
            val context = pm.context

            search.findPage(noteInfo.id, true, noteInfo)

            // Read before loadManager, so it records whether a manager already existed before this
            // call.
            val hasOcr = OcrRecognizer.hasOcrManager()
            val ocr = OcrRecognizer.loadManager(context)

            if (ocr != null) try {
                val list: MutableList<Page> = ArrayList(noteSession.pages)
                val list2: MutableList<Page> = ArrayList(noteSession.pages)

                val page: Page? = noteSession.pages.getOrNull(pageIndex)
                if (page != null) {
                    list2.add(page)
                }

                for (p in list2) {
                    // Position of the first occurrence in the page list, used only for logging.
                    val pi = list.indexOf(p)
                    if (!p.isInfoLoaded && !p.loadFromDefaultPath()) {
                        XLog.dbg("load page failed for updateNotePdfOcr")
                        continue
                    }

                    XLog.dbg("update pdf ocr: " + pi + ", " + p.isDocumentPage)

                    val tt0 = Utils.currentTime()
                    // Waits in 4 s steps while paused; after five minutes it returns and drops the
                    // remaining pages, and finally still runs.
                    while (ocrPaused) {
                        if (Utils.currentTime() - tt0 > 1000 * 60 * 5) {
                            return
                        }
                        Utils.sleep(1000 * 4)
                    }

                    // Sleeps 4 s once for each busy open panel and does not check again
                    // afterwards.
                    for (oPm in PanelManager.getOpenedPanels()) {
                        if (oPm.isTouching || oPm.isInMoveAnimation || PdfRenderer.renderingParts || PdfRenderer.activeRenders.get() > 0) {
                            Utils.sleep(1000 * 4)
                        }
                    }

                    if (p.isDocumentPage) {
                        val pPages = search.pageDao
                            .getSearchNotePagesForPid(noteInfo.id, p.getPageId())
                        val searchNotePage = if (pPages != null) pPages.firstOrNull() else null

                        var needOcr = true

                        // Re-OCR decision: no row or empty JSON means OCR. Parsed JSON is OCRed
                        // again if it is not limited and the .ocr cache exists, or if its width or
                        // height is below 1. JSON that does not parse is skipped. For example,
                        // limited with 800x600 is skipped, while not limited with a cache file
                        // present is OCRed.
                        if (searchNotePage != null && !searchNotePage.pdfOcr.isNullOrEmpty()) {
                            needOcr = false
                            val pdfOcr = searchNotePage.pdfOcr
                            if (pdfOcr != null) {
                                val pdfOcrResult = Utils.stringToGson(pdfOcr, OcrPageResult::class.java)
                                if (pdfOcrResult != null && pdfOcrResult is OcrPageResult) {
                                    val ocrCacheFile = noteInfo.pdfPath + ".ocr"
                                    needOcr = (!pdfOcrResult.limited && File(ocrCacheFile).exists()) ||
                                            pdfOcrResult.width < 1 || pdfOcrResult.height < 1
                                }
                            }
                        }

                        if (!needOcr) {
                            continue
                        }

                        val docPageIndex = p.docIndex
                        if (docPageIndex < 0) {
                            continue
                        }

                        val model = runPdfOcr(
                            ocr,
                            context,
                            pm,
                            File(noteInfo.pdfPath),
                            docPageIndex,
                            docPageIndex,
                            null,
                            false
                        )

                        // A null model stops the whole loop, so the pages after it are not
                        // processed in this call.
                        if (model == null) {
                            return
                        }

                        val pdfOcrResult = model.toOcrInfos()
                        val pdfOcrText = Utils.gsonToString(pdfOcrResult)

                        if (searchNotePage != null) {
                            searchNotePage.pdfOcr = pdfOcrText
                            search.pageDao.updateSearchNotePages(searchNotePage)
                        } else {
                            // A new row gets STATE_TWO, which updateNoteIndex reads as needing
                            // neither OCR nor title indexing.
                            val pdfPage = SearchNotePage(
                                0,
                                p.getPageId(),
                                noteInfo.id,
                                noteInfo.notePath,
                                0,
                                0,
                                null,
                                0,
                                pdfOcrText,
                                null,
                                0,
                                null,
                                0,
                                p.getName2(),
                                PageStates.STATE_TWO,
                                false
                            )

                            try {
                                search.pageDao.insertSearchNotePages(pdfPage)
                            } catch (e: SQLiteConstraintException) {
                                if (e.localizedMessage.contains("UNIQUE")) {
                                    search.pageDao.updateSearchNotePages(pdfPage)
                                }
                            }
                        }
                    }
                }
            } finally {
                if (!hasOcr) {
                    // 不是 OcrRecognizer 中加载的, 需要自己 release.
                    synchronized(OcrRecognizer.instance) { if (OcrRecognizer.ocrManager === ocr) OcrRecognizer.ocrManager = null }
                    OcrManager.releaseManager(ocr)
                }
            }
        } catch (e: Exception) {
            XLog.error("updateNotePdfOcr: " + e.localizedMessage)
        }
    }

    /**
     * Renders PDF pages from pageIndex up to pageEnd and OCRs them one at a time. It returns as
     * soon as one page yields a result, after appending that result to a copy of the existing
     * models, so each call adds at most one page. It returns null when the file is missing, when
     * any exception occurs, or when no page in the range gives a result. The render bitmap and the
     * document are released in finally.
     */
    fun runPdfOcr(
        ocr: OcrManager?,
        context: Context?,
        pm: PanelManager?,
        pdfFile: File,
        pageIndex: Int,
        pageEnd: Int,
        existModel: PdfOcrModel?,
        asyncSegment: Boolean
    ): PdfOcrModel? {
        if (!pdfFile.exists()) {
            XLog.dbg("file not found")
            return null
        }

        val filePath = pdfFile.parent
        val noteName = pdfFile.name

        XLog.dbg("start update pdf ocr2: " + pdfFile.absolutePath)

        val gst = System.currentTimeMillis()

        var doc: DocResItem? = null

        var bmpOcr: Bitmap? = null // 用于 OCR 的 bitmap

        try {
            doc = DocResItem.open(pdfFile.absolutePath, "")
            // When existModel is given, it is the object whose models list is replaced and
            // returned.
            val newModel = existModel ?: PdfOcrModel(pdfFile.absolutePath, ArrayList())
            val models: MutableList<NoteOcrModel> = ArrayList<NoteOcrModel>(newModel.models)
            val docPageCount = doc.getPageCount()

            var pageStart = pageIndex

            val endIndex: Int
            // A pageEnd that is negative, before the start, or past the last page runs to the end
            // of the document. With 10 pages and start 3: pageEnd 3 gives endIndex 4, one page;
            // pageEnd -1 gives endIndex 10.
            if (pageEnd < 0 || pageEnd < pageStart || pageEnd > docPageCount - 1) {
                endIndex = docPageCount
            } else {
                endIndex = pageEnd + 1
            }

            XLog.dbg("start=%d, end=%d(%d), [%d]", pageStart, endIndex, pageEnd, pageEnd - pageStart)

            while (pageStart < endIndex) {
                XLog.dbg("start page: " + pageStart)

                // In async mode it waits in 10 s steps until 60 s have passed since lastOcrTime.
                while (asyncSegment) {
                    if (Utils.currentTime() - lastOcrTime < 1000 * 60) {
                        Utils.sleep(1000 * 10)
                        continue
                    }
                    break
                }

                // In async mode with a panel, it also waits in 8 s steps while notes are being
                // read, the panel is touched, busy or animating, a render is active, or OCR is
                // paused.
                if (pm != null && asyncSegment) {
                    while (NoteStore.isReading() || pm.isTouching
                        || pm.isBusy || pm.isInMoveAnimation ||
                        PdfRenderer.activeRenders
                            .get() > 0 || ocrPaused
                    ) {
                        try {
                            Thread.sleep(1000 * 8) // 等待读写完成
                        } catch (e: InterruptedException) {
                        }
                    }
                }

                for (oPm in PanelManager.getOpenedPanels()) {
                    if (oPm.isTouching || oPm.isInMoveAnimation || PdfRenderer.renderingParts || PdfRenderer.activeRenders.get() > 0) {
                        Utils.sleep(1000 * 4)
                    }
                }

                XLog.dbg("open " + pageStart + " @ " + ocr?.predictor?.isLoaded)

                // A page that cannot be opened is skipped, and the loop moves to the next index.
                val page = doc.getPage(pageStart)
                if (page != null) {
                    // Scale so the longer side becomes 1024, then raise the shorter side to at least 540
                    val maxLen = 1100
                    val width = page.getWidth()
                    val height = page.getHeight()

                    var ratio: Float
                    // The comparison is true when the page is wider than tall. For example,
                    // 2048x1024 gives 1100/2048*1024 = 550 < 1100, so ratio = 1024/2048 = 0.5.
                    if (maxLen > (maxLen / width.toFloat() * height.toFloat()).toInt()) {
                        ratio = 1024 / width.toFloat()
                    } else {
                        ratio = 1024 / height.toFloat()
                    }

                    var renderWidth = (width * ratio).toInt()
                    var renderHeight = (height * ratio).toInt()

                    // Continuing the example, 1024x512 has a short side below 540, so ratio =
                    // 540/1024 gives 1080x540. A 1024x2048 page likewise becomes 540x1080.
                    if (renderWidth < 540 || renderHeight < 540) {
                        if (renderWidth > renderHeight) {
                            ratio = 540 / height.toFloat()
                        } else {
                            ratio = 540 / width.toFloat()
                        }

                        renderWidth = (width * ratio).toInt()
                        renderHeight = (height * ratio).toInt()
                    }

                    val matrix = Matrix()
                    matrix.postScale(ratio, ratio)

                    // The bitmap is reused from the previous page only when it has not been
                    // recycled and has the same size.
                    if (bmpOcr == null || bmpOcr!!.isRecycled || bmpOcr!!.getWidth() != renderWidth || bmpOcr!!.getHeight() != renderHeight) {
                        if (bmpOcr != null && !bmpOcr!!.isRecycled) {
                            bmpOcr!!.recycle()
                        }

                        bmpOcr = Bitmap.createBitmap(
                            renderWidth,
                            renderHeight,
                            Bitmap.Config.ARGB_8888
                        )
                    }

                    XLog.dbg("size: " + renderWidth + ", " + renderHeight + ", " + ratio)

                    val oCanvas = Canvas(bmpOcr!!)
                    // -0x1 is 0xFFFFFFFF, opaque white, so transparent PDF areas render on white.
                    oCanvas.drawColor(-0x1)

                    page.render(bmpOcr!!, null, matrix, 0)
                    doc.cachePage(page)

                    val tt = Utils.currentTime()
                    XLog.dbg("start ocr")
                    // A null context throws NullPointerException here, which the catch turns into
                    // a null return.
                    val ocrResult = OcrManager.ocr(ocr, context!!, pageStart, bmpOcr!!, 0.5f)
                    XLog.dbg("ocr time: " + (Utils.currentTime() - tt))

                    if (ocrResult != null) {
                        // 在列表中添加 OCR 识别结果
                        models.add(
                            NoteOcrModel(
                                pdfFile.absolutePath,
                                Rect(0, 0, renderWidth, renderHeight),
                                ocrResult,
                                pdfFile.lastModified()
                            )
                        )

                        System.currentTimeMillis()

                        // This assigns the models on the returned object, which mutates existModel
                        // when one was given.
                        newModel.models = models

                        return newModel
                    }
                }
                pageStart++
            }

            // Recycling here and again in finally is harmless, because finally checks isRecycled
            // first.
            if (bmpOcr != null && !bmpOcr!!.isRecycled) {
                bmpOcr!!.recycle()
            }

            return null
        } catch (ex: Exception) {
            XLog.error("ocr index " + pdfFile.absolutePath + " failed: " + ex.localizedMessage)
            return null
        } finally {
            if (bmpOcr != null && !bmpOcr!!.isRecycled) {
                bmpOcr!!.recycle()
            }

            doc?.close()
            XLog.dbg("end pdf ocr : " + (Utils.currentTime() - gst))
        }
    }
}
