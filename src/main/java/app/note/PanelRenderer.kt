/*
 * Drives page preloading and PDF cache sizing for one PanelManager, and runs a shared background
 * sweep that deletes rendered PDF cache files of notes that have been left for a while. Callers
 * report note switches through recordPath, which timestamps the note left behind in the shared
 * entries list. A single CleanerThread wakes every 300000 ms and clears cache files for entries
 * older than that whose note no panel has open. requestPreload wakes a per-renderer PreloadThread
 * through a semaphore, and that thread loads page info and page data around the current or
 * animation target page. updateZoomScale and updatePageWindow set the PdfRenderer page width and
 * cache limit from the view size, the zoom and the available memory.
 */
package app.note

import android.graphics.Point
import app.ocr.PdfRenderer
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.PageInScreen
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

class PanelRenderer(val panelManager: PanelManager) {
    /**
     * One note that was left, held in the shared entries list: path is the oldPath given to
     * recordPath, and time is when that note was last left, in Utils.currentTime units, which the
     * sweep compares against 300000.
     */
    class CacheEntry {
        var path: String = ""
        var time: Long = 0L
    }

    /**
     * Shared sweeper, started lazily by recordPath and held in cleanerThread. Its loop has no exit
     * condition.
     */
    class CleanerThread : Thread() {
        /**
         * Serves only as a monitor object around the deletion of one entry's files.
         */
        val lock = Point()

        override fun run() {
            while (true) {
                // Any exception ends this pass before entries is updated, leaving entries as it
                // was; the loop then sleeps and tries again.
                try {
                    // Because the sleep comes first, the first sweep happens 300000 ms after the
                    // thread starts, and later sweeps repeat at that interval plus the time each
                    // sweep takes.
                    Utils.sleep(300000L)
                    // The sweep runs on a snapshot, so updateEntry is not blocked while files are
                    // deleted; at the end the swept entries that were not kept are removed from
                    // entries.
                    val entriesCopy = synchronized(entries) { ArrayList(entries) }
                    val swept = ArrayList(entriesCopy)
                    val nextKeep = ArrayList<CacheEntry>()
                    // Entries are taken from the head of the snapshot one at a time, and the
                    // removeAt at the bottom of the loop moves on to the next one.
                    while (entriesCopy.size > 0) {
                        val entry = entriesCopy.getOrNull(0)
                        if (entry != null) {
                            // Entries left less than 300000 ms ago are skipped this round. For
                            // example, an entry stamped 200000 ms before this check waits for the
                            // next sweep.
                            if (Utils.currentTime() - entry.time < 300000L) {
                                nextKeep.add(entry)
                            } else {
                                val path = entry.path
                                synchronized(lock) {
                                    XLog.dbg("CLEAR >>>>>>>>>>>>>>>>>>>>: $path")
                                    val pdfFile = File(path)
                                    if (pdfFile.exists()) {
                                        // targetManager is simply the first open PanelManager and
                                        // is used only to resolve the note's NoteInfo. With no
                                        // instances at all, nothing is deleted.
                                        var targetManager: PanelManager? = null
                                        // the cache is only cleared when no open panel shows this note
                                        var inUse = false
                                        val iterator = PanelManager.instances.iterator()
                                        while (iterator.hasNext()) {
                                            val manager = iterator.next()
                                            if (targetManager == null) {
                                                targetManager = manager
                                            }
                                            if (File(manager.getNotePath()).getAbsolutePath() == pdfFile.getAbsolutePath()) {
                                                inUse = true
                                                break
                                            }
                                        }
                                        if (!inUse && targetManager != null) {
                                            val noteInfo = targetManager.getNoteInfo(path)
                                            val pdf = File(noteInfo.getPdfPath())
                                            if (pdf.exists()) {
                                                // Every file in PDF_CACHE_DIR whose name starts with
                                                // the PDF's base name is treated as belonging to
                                                // this note.
                                                val baseName: String = PdfRenderer.getBaseName(pdf.getName())
                                                val cacheFiles = File(PanelManager.PDF_CACHE_DIR).listFiles()
                                                var lastProbe = Utils.currentTime()
                                                for (cache in cacheFiles) {
                                                    var stop = false
                                                    // probe is true only when more than 1000 ms have
                                                    // passed since the last check, so the open-note test
                                                    // runs about once a second while files are deleted,
                                                    // not once per file.
                                                    val probe = Utils.currentTime() - lastProbe > 1000L
                                                    for (other in PanelManager.instances) {
                                                        if (probe) {
                                                            if (File(other.getNotePath()).getAbsolutePath() == pdfFile.getAbsolutePath()) {
                                                                stop = true
                                                                break
                                                            }
                                                        }
                                                        // For each panel that is busy, being touched or
                                                        // animating, the thread sleeps 1500 ms before
                                                        // handling the next file, so deletion backs off
                                                        // while the user is working.
                                                        if (other.isBusy() || other.isTouching() || other.animating) {
                                                            Utils.sleep(1500L)
                                                        }
                                                    }
                                                    if (probe) {
                                                        lastProbe = Utils.currentTime()
                                                    }
                                                    // Stopping here leaves the remaining cache files of
                                                    // a note that was reopened during the sweep.
                                                    if (stop) {
                                                        break
                                                    }
                                                    val cacheName = cache.getName()
                                                    if (cacheName.startsWith(baseName)) {
                                                        cache.delete()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (entriesCopy.size > 0) {
                            entriesCopy.removeAt(0)
                        }
                    }
                    synchronized(entries) {
                        // Only entries seen in this sweep that are still older than 300000 ms are
                        // dropped, whether or not their files were deleted. An entry whose time
                        // updateEntry refreshed during the sweep is the same object, so its new
                        // time keeps it. Entries added during the sweep are not in swept, so they
                        // also stay.
                        entries.removeAll { it in swept && it !in nextKeep && Utils.currentTime() - it.time >= 300000L }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Per-renderer preloader: each wake-up through signal asks for one pass over the pages around
     * the current page. The thread ends once the PanelManager reports it is destroyed, which is
     * checked before each wait.
     */
    class PreloadThread(panel: PanelManager) : Thread() {
        /**
         * Set when run returns, so that requestPreload knows to start a replacement thread.
         */
        var isFinished = false
        var panelManager: PanelManager? = panel
        var signal: Semaphore = Semaphore(0)

        override fun run() {
            while (panelManager?.isDestroy() == false) {
                // Blocks until a request arrives, then drains any extra permits so that a burst of
                // requestPreload calls runs only one pass.
                signal.acquire()
                while (signal.tryAcquire()) {
                }
                val manager = panelManager ?: break
                if (manager.isFixedPageMode()) {
                    val noteInfo = manager.getNote().noteInfo
                    val pdfPath = File(noteInfo.getPdfPath()).getAbsolutePath()
                    // The pass is centred on targetPageIndex when it is 0 or more, and otherwise
                    // on the current page.
                    var targetIndex = manager.getCurrentPageIndex()
                    val animatedTarget = manager.targetPageIndex
                    if (animatedTarget >= 0) {
                        targetIndex = animatedTarget
                    }
                    // Indexes go outward from the target in both directions. For example, target
                    // 10 gives 10, 11, 9, 12, 8 and so on up to 22 and -2. Out-of-range indexes
                    // are passed to getPage as they are, and any exception is swallowed for that
                    // index alone.
                    val pageIndexes = ArrayList<Int>()
                    pageIndexes.add(targetIndex)
                    for (offset in 1..12) {
                        pageIndexes.add(targetIndex + offset)
                        pageIndexes.add(targetIndex - offset)
                    }
                    for (index in pageIndexes) {
                        try {
                            // The anchor is re-read for every index, so pages more than 15 away
                            // from where the user has since moved are skipped. This first pass
                            // loads only page info, not page content.
                            var anchorIndex = manager.getCurrentPageIndex()
                            if (manager.animating) {
                                anchorIndex = manager.targetPageIndex
                            }
                            if (Math.abs(index - anchorIndex) <= 15) {
                                val page = manager.getPage(index)
                                if (page != null && !page.isInfoLoaded() && page != manager.getCurrentPage()) {
                                    page.loadFromDefaultPath()
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                    // The second, narrower pass covers the target ±3, limited to pages within 5 of
                    // the anchor. It prefetches the PDF page for PDF-mode pages and loads both the
                    // info and the page data. In both passes the current page is left alone.
                    pageIndexes.clear()
                    pageIndexes.add(targetIndex)
                    for (offset in 1..3) {
                        pageIndexes.add(targetIndex + offset)
                        pageIndexes.add(targetIndex - offset)
                    }
                    for (index in pageIndexes) {
                        try {
                            var anchorIndex = manager.getCurrentPageIndex()
                            if (manager.animating) {
                                anchorIndex = manager.targetPageIndex
                            }
                            if (Math.abs(index - anchorIndex) <= 5) {
                                val page = manager.getPage(index)
                                if (page != null && page != manager.getCurrentPage()) {
                                    if (manager.isPdfPageMode(page)) {
                                        manager.pdfHelp.prefetchPage(null, pdfPath, page)
                                    }
                                    if (!page.isInfoLoaded()) {
                                        page.loadFromDefaultPath()
                                    }
                                    if (!page.isLoaded()) {
                                        page.loadPage(page.getFilePath())
                                    }
                                }
                            }
                        } catch (ignored2: Exception) {
                        }
                    }
                }
            }
            // Clearing the reference releases the PanelManager held by this finished thread.
            isFinished = true
            panelManager = null
        }
    }

    var pageIndexes: MutableList<Int> = ArrayList()
    var preloadThread: PreloadThread? = null
    val taskCounter = AtomicInteger()
    /**
     * Page counts used by updatePageWindow: 8 at zoom 3 or more and 5 otherwise, each reduced by 2
     * when memory is below 512.
     */
    val highZoomPages: Int = 8
    val lowZoomPages: Int = 5
    /**
     * Starts equal to lowZoomPages, and updatePageWindow overwrites it.
     */
    var pageWindow: Int = 5
    var scrollFactor: Int = 1
    val tag: String = ""
    /**
     * -1 means the value has not been read yet. updatePageWindow fetches it once and reuses it
     * afterwards.
     */
    var maxMemoryMb: Int = -1

    fun clearPageIndexes() {
        pageIndexes.clear()
    }

    fun getCurrentPdfPath(): String = panelManager.getPdfPath2()

    fun getPdfHelper(): PdfRenderer = panelManager.pdfHelp

    fun getViewHeight(): Int = panelManager.getHeight()

    fun getNoteInfo(): NoteInfo? = panelManager.getNoteInfo()

    fun getPageAt(pageIndex: Int): Page? = panelManager.getPage(pageIndex)

    fun getViewWidth(): Int = panelManager.getWidth()

    fun indexOfPage(page: Page): Int = panelManager.pageIndexOf(page)

    /**
     * Called when a panel moves from oldPath to newPath. Nothing is recorded if oldPath no longer
     * exists on disk. The cleaner thread is started the first time a path is recorded, and the
     * entry update runs on a new thread.
     */
    fun recordPath(newPath: String, oldPath: String) {
        if (!File(oldPath).exists()) {
            return
        }
        if (cleanerThread == null) {
            cleanerThread = CleanerThread()
            cleanerThread?.start()
        }
        Utils.runInNewThread { updateEntry(oldPath, newPath, it) }
    }

    /**
     * Starts a new preloader if none was started or the last one has ended, then wakes it only in
     * fixed page mode. In other modes the thread is created but keeps waiting.
     */
    fun requestPreload(pageIndex: Int) {
        val thread = preloadThread
        if (thread == null || thread.isFinished) {
            preloadThread = PreloadThread(panelManager)
            preloadThread?.start()
        }
        if (panelManager.isFixedPageMode()) {
            preloadThread?.signal?.release()
        }
    }

    /**
     * Schedules one page for background rendering: pageInScreen.last when moving forward, or
     * pageInScreen.first when moving back, provided that index is in range. Nothing is scheduled
     * when there is no NoteInfo.
     */
    fun preloadPageInScreen(pageInScreen: PageInScreen, forward: Boolean) {
        val totalPages = panelManager.pageCount()
        val targetPage = if (forward && pageInScreen.last < totalPages) {
            getPageAt(pageInScreen.last)
        } else if (!forward && pageInScreen.first >= 0) {
            getPageAt(pageInScreen.first)
        } else {
            null
        }

        if (targetPage != null) {
            val noteInfo = getNoteInfo() ?: return
            // The PDF path is read here on the calling thread, so renderPage can tell whether the
            // note changed before the IO task ran.
            val pdfPath = noteInfo.getPdfPath()
            val document = panelManager.getDocument(targetPage)
            Utils.runInIOThread(0) {
                renderPage(targetPage, this, pdfPath, document, it)
            }
        }
    }

    /**
     * Sets the PdfRenderer page width. With a current page, the width is twice the larger side of
     * the page and scale is not used. Without one, it is the larger view side times 0.4 for
     * continuous fixed pages or 0.6 otherwise, then times scale. For example, a 1200×800 view with
     * factor 0.6 and scale 1.5 gives 720 and then 1080.
     */
    fun updateZoomScale(scale: Float) {
        val width = getViewWidth()
        val height = getViewHeight()
        val currentPage = panelManager.getCurrentPage()

        if (currentPage != null) {
            val pageInfo = currentPage.getInfo()
            val pageSize = Math.max(pageInfo.width, pageInfo.height)
            val zoom = panelManager.toScreenWidth(pageSize).toInt() / 100
            getPdfHelper().setPageWidth((pageSize * 2.0).toInt())
        } else {
            val factor = if (panelManager.isContinuousFixedPages()) 0.4f else 0.6f
            if (width > height) {
                val maxSize = (width * factor).toInt()
                // maxSize never exceeds a non-negative side here, so this picks maxSize.
                val dimension = if (width >= maxSize) maxSize else width
                getPdfHelper().setPageWidth((dimension * scale).toInt())
            } else {
                val maxSize = (height * factor).toInt()
                val dimension = if (height >= maxSize) maxSize else height
                getPdfHelper().setPageWidth((dimension * scale).toInt())
            }
        }
    }

    /**
     * Chooses how many pages to keep around and the PdfRenderer cache limit from the zoom and the
     * memory value. For example, zoom 3.5 with 384 gives pageWindow 6 and limit 2, while zoom 1.0
     * with 1024 gives 5 and 4.
     */
    fun updatePageWindow(zoom: Float) {
        if (maxMemoryMb < 0) {
            maxMemoryMb = PanelUtils.maxMemory(panelManager.getContext())
        }
        when {
            zoom >= 3.0f -> {
                if (maxMemoryMb < 512) {
                    pageWindow = highZoomPages - 2
                    getPdfHelper().setCacheLimit(2)
                } else {
                    pageWindow = highZoomPages
                    getPdfHelper().setCacheLimit(5)
                }
            }
            zoom < 0.6 -> {
                if (maxMemoryMb < 512) {
                    pageWindow = lowZoomPages - 2
                    getPdfHelper().setCacheLimit(2)
                } else {
                    pageWindow = lowZoomPages
                    getPdfHelper().setCacheLimit(4)
                }
            }
            // For zooms from 0.6 up to 3, the result matches the low-zoom case.
            maxMemoryMb < 512 -> {
                pageWindow = lowZoomPages - 2
                getPdfHelper().setCacheLimit(2)
            }
            else -> {
                pageWindow = lowZoomPages
                getPdfHelper().setCacheLimit(4)
            }
        }
    }

    companion object {
        /**
         * Shared by all renderers: a single cleaner thread and a single list of left notes. The
         * code locks entries on itself wherever it reads or changes the list.
         */
        var cleanerThread: CleanerThread? = null
        val entries: MutableList<CacheEntry> = ArrayList()

        /**
         * Fills the PDF page cache for one page. It returns without rendering if the renderer now
         * shows a different PDF than pdfPath, or if the page is not a document page. Otherwise it
         * renders only when no cached file exists yet for this page index.
         */
        fun renderPage(page: Page, renderer: PanelRenderer, pdfPath: String?, document: Document?, result: Any?) {
            if (!page.isInfoLoaded()) {
                page.loadFromDefaultPath()
            }
            val pageIndex = renderer.indexOfPage(page)
            if (renderer.getCurrentPdfPath() != pdfPath) {
                return
            }
            if (!page.isDocumentPage()) {
                return
            }
            val helper = renderer.getPdfHelper()
            if (!helper.hasCachedFile(pdfPath, pageIndex)) {
                helper.getCachedPageBitmap(document, pdfPath, page, false, false, true)
            }
        }

        /**
         * Restarts the timer of oldPath, adding an entry if none exists, and removes any entry for
         * newPath, since that note is being opened again. If both paths are equal, the entry is
         * refreshed and then removed, leaving none.
         */
        fun updateEntry(oldPath: String, newPath: String, result: Any?) {
            synchronized(entries) {
                var oldEntry: CacheEntry? = null
                var newEntry: CacheEntry? = null
                for (entry in entries) {
                    if (entry.path == oldPath) {
                        oldEntry = entry
                    }
                    if (entry.path == newPath) {
                        newEntry = entry
                    }
                }
                if (oldEntry != null) {
                    oldEntry.time = Utils.currentTime()
                } else {
                    oldEntry = CacheEntry().apply {
                        path = oldPath
                        time = Utils.currentTime()
                    }
                    entries.add(oldEntry)
                }
                if (newEntry != null) {
                    entries.remove(newEntry)
                }
            }
        }
    }
}
