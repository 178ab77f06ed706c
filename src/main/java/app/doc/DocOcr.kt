/*
 * Runs background OCR over the pages of a document note using two CountedTask loops that share
 * state. The preparation loop walks pages through readyCounter. It records each page's text value
 * in readyInfos and appends pages still lacking OCR to pageQueue. The OCR loop walks pageQueue
 * through taskIndex and runs NoteOcrIndexer on each entry, so it can start before preparation ends
 * and stops only once the queue is drained and readyJob is null. priorityOcrPage reorders the
 * queue so a chosen page is OCRed next, and stopNccOcr stops both loops and resets the counters,
 * the queue and the observable state.
 */
package app.doc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.diagnostics.MemoryUtils
import app.diagnostics.UniqueArrayList
import app.diagnostics.logDebug
import app.diagnostics.logException
import app.ocr.NoteOcrIndexer
import app.scheduling.CountedTask
import app.scheduling.ParallelUtils
import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.core.PanelManager
import kotlinx.coroutines.Dispatchers
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.CoroutineContext

/**
 * Orchestrates per-note OCR: prepares the pages to OCR in the background, drives the per-page OCR queue and
 * exposes start/stop.
 */
class DocOcr(private val docWindow: DocWindow) {
    //<editor-fold desc="ACTIONS">
    /********************************************************************/
    fun startNccOcr(docManager: PanelManager): Boolean {
        logDebug("startNccOcr notePath=${docManager.notePath} pageIndex=${docManager.noteInfo?.pageIndex}")
        val pageCount = docManager.pageCount()
        if (pageCount <= 0) return false
        // Clamps the note's saved page into 0..pageCount, so a negative index starts at page 0;
        // e.g. pageIndex -3 with 10 pages becomes 0.
        val pageIndex = docManager.noteInfo.pageIndex.coerceAtLeast(0).coerceAtMost(pageCount)
        //
        state = OcrState.IDLE
        docWindow.tipType = DocWindow.TipType.OCR
        // mark note as running
        val runningOcrNote = DocumentSelectAction.runningOcrNote
        // The note is added to the shared running set once; the OCR loop's action and stopNccOcr
        // remove it again.
        if (!runningOcrNote.contains(docManager.notePath)) runningOcrNote.add(docManager.notePath)
        docManager.noteInfo.usePdfOcr = true
        // start from the head of the queue
        taskIndex.set(-1)
        // This only schedules a background block that runs after priorityDelay, so startNccOcr
        // does not wait for the current page to be queued.
        priorityOcrPage(docManager, pageIndex)
        // start ocr
        if (ocrJob == null) {
            // A new loop is built only when none exists, and each round OCRs at most one page.
            // While taskIndex is short of the queue's last position it advances and OCRs that
            // page. When the queue is used up but readyJob still exists, the round does no work
            // and yields true, so pages queued later are still picked up. It yields false only
            // when both are done, and the action then marks FINISHED and clears ocrJob so a later
            // call builds a new loop.
            ocrJob = CountedTask(
                Dispatchers.Default,
                1L,
                action = {
                    DocumentSelectAction.runningOcrNote.remove(docManager.notePath)
                    // all queued pages done
                    taskIndex.set(pageQueue.size)
                    state = OcrState.FINISHED
                    ocrJob = null
                },
                condition = {
                    var isFinished = false
                    if (taskIndex.get() < pageQueue.size - 1) {
                        state = OcrState.SCANNING
                        // E.g. taskIndex 1 with queue [4, 7, 9]: 1 < 2, so the index becomes 2 and
                        // page 9 is OCRed.
                        val index = taskIndex.incrementAndGet() // Increment and get new index
                        pageQueue.getOrNull(index)?.let { pageIndex2 ->
                            logDebug("ocrThePage taskIndex=$index pageIndex=${pageIndex2}")
                            currentPage = pageIndex2
                            ocrPage(docManager, pageIndex2)
                        }
                    } else if (readyJob == null) {
                        isFinished = true
                    }
                    //
                    !isFinished
                })
            ocrJob?.start()
        } else {
            // An existing loop that is paused is resumed rather than rebuilt.
            val isPaused = ocrJob?.isPaused() == true
            if (isPaused) ocrJob?.resume() else ocrJob?.isRunning() == false
        }
        return true
    }

    /**
     * Teardown is launched on the main dispatcher, so this returns true at once, before either
     * loop has actually stopped.
     */
    fun stopNccOcr(docManager: PanelManager): Boolean {
        val notePath = docManager.notePath
        logDebug("stopNccOcr notePath=$notePath")
        ParallelUtils.launchMain {
            // The preparation loop is stopped first so it cannot append to pageQueue while the OCR
            // loop is stopped and the queue cleared.
            readyJob?.awaitStop()
            readyJob = null
            //
            ocrJob?.awaitStop()
            ocrJob = null
            //
            readyCounter.set(-1)
            taskIndex.set(-1)
            currentPage = -1
            pageQueue.clear()
            //
            val execNote = DocumentSelectAction.runningOcrNote
            if (execNote.contains(notePath)) execNote.remove(notePath)
            //
            state = OcrState.IDLE
            logDebug("stopNccOcr stopped")
        }
        return true
    }
    //</editor-fold>

    //<editor-fold desc="LOGIC">
    /********************************************************************/    /**
     * Returns `true` if two successive pages with a non-empty text in [pageIndex, pageCount) carry the same text.
     */
    private fun hasDuplicateOcr(manager: PanelManager, pageIndex: Int, pageCount: Int): Boolean {
        // check duplicate ocr
        var lastOcr: String? = null
        // Empty or missing entries are skipped without breaking the chain; e.g. texts "a", "", "a"
        // for pages 0..2 compare page 2 with page 0 and return true.
        for (index in pageIndex until pageCount) {
            // The map is read under its own monitor because readyPage writes it from the
            // preparation loop.
            val ocr = synchronized(readyInfos) { readyInfos[index] }
            val ocrText = ocr?.text ?: ""
            if (ocrText.isEmpty()) continue
            if (ocrText == lastOcr) {
                return true
            }
            lastOcr = ocrText
        }
        return false
    }

    private fun ocrPage(docManager: PanelManager, pageIndex: Int): Boolean {
        val page = docManager.getPage(pageIndex) ?: return false
        // Low memory ends the whole OCR session through stopNccOcr, not just this page.
        if (!hasEnoughMemory(docManager)) {
            logDebug("ocr stop by low memory")
            stopNccOcr(docManager)
            return false
        }
        DocumentSelectAction.scanningPages.add(page.pageId)
        NoteOcrIndexer.getPageOcrResult(docManager.context, docManager, docManager.noteInfo, page, pageIndex, false)
        DocumentSelectAction.scanningPages.remove(page.pageId)
        return true
    }

    /**
     * Makes pageIndex the next page the OCR loop takes, and first prepares the page with readyPage
     * if it is not queued yet. The work runs in a delayed background block, and the method returns
     * true immediately.
     */
    fun priorityOcrPage(docManager: PanelManager, pageIndex: Int): Boolean {
        logDebug("priorityOcrPage pageIndex=$pageIndex")
        // move the pageIndex to next ocr index
        ParallelUtils.launchDefault(priorityDelay) {
            // When the page is the one the preparation loop is handling right now, nothing is
            // moved and the block yields whether preparation has ended. Otherwise it yields true.
            if (pageIndex != readyCounter.get()) {
                var index = pageQueue.indexOf(pageIndex)
                if (index < 0) {
                    readyPage(docManager, pageIndex)
                    // after readyPage
                    index = pageQueue.indexOf(pageIndex)
                }
                // Positions up to taskIndex+1 are already taken or next. E.g. with taskIndex 2, a
                // page at position 6 moves to position 3, while a page at position 3 stays. Index
                // -1 (page not queued) never passes this test.
                if (index > taskIndex.get() + 1) {
                    pageQueue.dragAndDrop(index, taskIndex.get() + 1)
                }
                true
            } else {
                readyJob == null
            }
        }
        return true
    }

    /**
     * Prepares every page in order. ocrAction runs once on the main thread when the first page is
     * queued, and done(firstPageReady) runs when the last page has been handled. A paused loop is
     * resumed and a running one is left alone, and in neither case is done called. With forceAll,
     * every page is checked for an OCR result even when it has a text value.
     */
    fun readyPagesForNccOcr(
        docManager: PanelManager,
        ocrAction: (() -> Unit)? = null,
        done: ((Boolean) -> Unit)? = null,
        forceAll: Boolean = false
    ) {
        if (!docManager.isDocumentNote) {
            done?.invoke(false)
            return
        }
        if (docManager.pageCount() <= 0) {
            done?.invoke(false)
            return
        }

        val existingJob = readyJob
        if (existingJob != null && existingJob.isPaused()) {
            existingJob.resume()
            return
        } else if (existingJob != null && existingJob.isRunning()) return

        // reset state
        readyCounter.set(-1)
        // Fresh state for a new run; readyCounter at -1 makes the first round prepare page 0.
        firstPageReady = false
        pageQueue.clear()
        synchronized(readyInfos) { readyInfos.clear() }

        logDebug("readyPagesForNccOcr start forceAll=$forceAll")

        // start preparing pages
        readyJob = CountedTask(
            Dispatchers.Default,
            1L,
            action = {
                readyCounter.incrementAndGet()
                readyJob = null
                logDebug("readyPagesForNccOcr finished pageCount=${pageQueue.size}")
            },
            condition = {
                var isFinished = false
                val index = readyCounter.incrementAndGet() // Increment and get new index
                val totalPages = docManager.pageCount()
                if (index < totalPages) {
                    // readyCounter now holds the page being prepared, which priorityOcrPage
                    // compares against.
                    val hasPage = readyPage(docManager, index, forceAll)
                    if (hasPage) {
                        if (!firstPageReady) {
                            firstPageReady = true
                            ParallelUtils.launchMain { ocrAction?.invoke() }
                        }
                    } else if (!forceAll && hasDuplicateOcr(docManager, 0, index + 1)) {
                        // When two successive non-empty text values match, this run stops and a
                        // forced rerun is scheduled. The block yields false while readyJob is
                        // still set, that is, until this run's action clears it. done passes to
                        // the rerun instead of being called here. ocrAction is passed on only if
                        // no page was queued yet, so it fires at most once.
                        isFinished = true
                        // pages share the same text: prepare all pages again with OCR forced
                        ParallelUtils.launchDefault(priorityDelay) {
                            if (readyJob != null) {
                                false
                            } else {
                                readyPagesForNccOcr(docManager, if (firstPageReady) null else ocrAction, done, true)
                                true
                            }
                        }
                    }
                }
                //
                if (!isFinished && readyCounter.get() >= docManager.pageCount() - 1) {
                    // E.g. with 5 pages, the round that prepared page 4 ends the run; the
                    // duplicate path skips this because isFinished is already set.
                    isFinished = true
                    ParallelUtils.launchMain { done?.invoke(firstPageReady) }
                }
                //
                !isFinished
            })
        readyJob?.start()
    }

    /**
     * Prepares a single page for OCR: records its text layer and, when OCR is still needed, adds it to the OCR
     * queue. Returns `true` if the page was queued.
     */
    private fun readyPage(manager: PanelManager, pageIndex: Int, forceAll: Boolean = false): Boolean {
        // Each early return means "not queued" and happens before readyInfos is written, so
        // hasDuplicateOcr treats the page as empty.
        if (!hasEnoughMemory(manager)) return false
        val page = manager.getPage(pageIndex) ?: return false
        if (!page.isInfoLoaded) if (!page.loadFromDefaultPath()) return false
        if (!page.isDocumentPage) return false
        val document = manager.getDocument(page) ?: return false
        val docPageIndex = page.docIndex
        if (docPageIndex < 0) return false
        val docPage = document.getCachedPage(docPageIndex) ?: return false
        // check doc ocr or ready ocr
        var readyOcr = false
        // A page needs OCR when its stored value is empty or forceAll is set. It stops needing OCR
        // when NoteOcrIndexer already returns a result for it.
        val info = OcrReadyInfo().apply {
            // cache the text layer, so we don't read again
            text = docPage.getDocumentId()
            readyOcr = forceAll || text.isEmpty()
            // a page with an OCR result needs no queueing
            if (readyOcr) {
                val result = NoteOcrIndexer.getPageOcrResult(manager.context, manager, manager.noteInfo, page, pageIndex, true)
                ocred = result != null
                if (result != null) readyOcr = false
            }
        }
        synchronized(readyInfos) { readyInfos[pageIndex] = info }
        // process ocr or not
        if (!readyOcr) {
            // bindPage is called on both the skip path and the queue path.
            document.bindPage(docPage)
            return false
        }
        // add to ocr
        var locked = false
        try {
            // The queue add waits at most 100 ms for the lock; exceptions are logged, not thrown.
            locked = lock.tryLock(100, TimeUnit.MILLISECONDS)
            if (locked) {
                pageQueue.add(pageIndex)
            }
        } catch (e: Exception) {
            logException(e, "readyPagesForNccOcr lock")
        } finally {
            if (locked) {
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    logException(e, "readyPagesForNccOcr unlock")
                }
            }
        }
        document.bindPage(docPage)
        return true
    }

    //</editor-fold>

    //<editor-fold desc="MODELS">
    /********************************************************************/
    class OcrReadyInfo(
        var text: String = "",
        var ocred: Boolean = false
    ) {
        /**
         * Equality uses only text and ocred, matching hashCode.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OcrReadyInfo) return false



            if (text != other.text) return false
            if (ocred != other.ocred) return false

            return true
        }

        /**
         * Combines the fields as 31 * text hash, plus 1 when ocred, so equal infos hash alike.
         */
        override fun hashCode(): Int {
            var result = text.hashCode()
            result = 31 * result + if (ocred) 1 else 0
            return result
        }

        override fun toString(): String {
            return "OcrReadyInfo(text=$text, isOcred=$ocred)"
        }
    }

    /**
     * IDLE after start or stop, SCANNING while the OCR loop handles a page, FINISHED once it has
     * drained the queue.
     */
    enum class OcrState { IDLE, SCANNING, FINISHED }
    //</editor-fold>

    //<editor-fold desc="PROPERTIES">
    /********************************************************************/
    var state by mutableStateOf(OcrState.IDLE)
        private set
    /**
     * state and currentPage are Compose snapshot state that can be read from outside but is
     * written only here; currentPage -1 means no page is being OCRed.
     */
    var currentPage by mutableStateOf(-1)
        private set

    /**
     * Non-null while preparation runs; the OCR loop and the forced rerun check it to learn that
     * preparation has ended.
     */
    private var readyJob: CountedTask? = null
    private var firstPageReady = false
    private var ocrJob: CountedTask? = null

    /**
     * Index of the page last handed to readyPage: -1 before a run and pageCount after the action
     * has run.
     */
    private var readyCounter = AtomicInteger(-1)

    /**
     * Page indexes in OCR order; taskIndex points into this list.
     */
    private val pageQueue = UniqueArrayList<Int>()
    private val lock = ReentrantLock()
    private val readyInfos: HashMap<Int, OcrReadyInfo> = HashMap()

    /**
     * Position in pageQueue of the last page the OCR loop took; -1 means none yet.
     */
    private val taskIndex: AtomicInteger = AtomicInteger(-1)
    //</editor-fold>

    companion object {
        const val MAX_TASKS = 8
        var priorityDelay = 10000L
        var readyTimeout = 30000L
        val ocrContext: CoroutineContext = Dispatchers.Default

        // Reports low memory when the available amount is from 0 up to just under 1 GiB
        // (1,073,741,824 bytes); e.g. 512 MiB gives false and 2 GiB gives true. A null context or
        // a negative reading counts as enough.
        private fun hasEnoughMemory(docManager: PanelManager): Boolean {
            docManager.context?.let { context ->
                val freeMemory = MemoryUtils.getAvailableMemory(context)
                if (freeMemory in 0L..<1024 * 1024 * 1024) {
                    return false
                }
            }
            return true
        }
    }
}
