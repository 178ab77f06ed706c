/*
 * Manages one panel manager's page list: adding, inserting, deleting and restoring pages,
 * measuring page widths and spread offsets, searching pages, and switching the current page.
 * Deleting a page stores it in deletedPage and deletedIndex and appends a record to the note's
 * recycle file. restoreDeletedPage reads that pair back, moves the page's files out of the temp
 * directory and reinserts the page. With page recycle enabled, the deleted page also stays in
 * recyclePages, so releaseDeletedPage leaves its materials alone; otherwise they are freed on a
 * background thread. Page switches go through setPageIndexInternal, which either animates a
 * one-page scroll or loads backgrounds and matrices and sets the new current index.
 */
package app.note

import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.PageRecycles
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import kotlin.math.abs

class PageOperator(val panelManager: PanelManager) {

    // Recycled page handling: when page recycle is enabled, deleted pages are
    // kept in this list instead of being freed, so they can be restored.
    var recyclePages = mutableListOf<Page>()
    /**
     * The most recently deleted page and the index it was removed from. restoreDeletedPage
     * consumes both, and a later delete or releaseDeletedPage replaces or clears the page.
     */
    var deletedPage: Page? = null
    var deletedIndex = 0

    /**
     * Appends an empty page at the end of the note and returns its index, which is the last index
     * of currentPages. The animation flag is not read here.
     */
    fun addBlankPage(animation: Boolean): Int {
        // An active selection is released and the selector reset before the page list changes, so
        // the selection does not stay attached to the old layout.
        if (panelManager.isSelected) {
            panelManager.selectionManager.releaseSelection()
            val pandora = panelManager.selectionManager.selector
            pandora.reset()
            panelManager.handleSelectedRelease(null)
        }

        val newPage = Page(panelManager)
        val noteInfo = panelManager.note
        // Index -1 makes insertPageIntoNote append rather than insert.
        insertPageIntoNote(newPage, -1, noteInfo)
        panelManager.setDirty(true)

        // Calls releaseDeletedPage only when the pending deleted page is held in recyclePages.
        if (recyclePages.contains(deletedPage)) {
            releaseDeletedPage()
        }

        panelManager.drawHelper.onPageAdded()
        return panelManager.currentPages.size - 1
    }

    /**
     * Inserts newPage at pageIndex, clamped to the page count so an oversized index appends.
     * currentPageIndex is shifted so the same page stays current, and the method always returns
     * true.
     */
    fun insertPage(newPage: Page, pageIndex: Int): Boolean {
        var index = pageIndex
        val pageCount = getPageCount()
        if (index > pageCount) {
            index = pageCount
        }

        var currentIndex = panelManager.currentPageIndex
        // Inserting at or before the current index pushes the current page one slot right; for
        // example, current 3 with an insert at 2 gives current 4.
        if (index <= currentIndex) {
            currentIndex++
        }

        val currentPage = panelManager.currentPage
        val currentLayerCount = currentPage?.layers?.size ?: 0
        val newLayerCount = newPage.layers.size
        // The new page is padded with empty layers until it has as many as the current page. For
        // example, a current page with 3 layers and a new page with 1 gives two added layers named
        // "2" and "3". A new page with more layers is left as it is.
        val layerDiff = currentLayerCount - newLayerCount
        if (layerDiff > 0) {
            var i = 1
            while (i <= layerDiff) {
                val layer = Page.Layer((i + newPage.layers.size).toString())
                newPage.layers.add(layer)
                i++
            }
        }

        val noteInfo = panelManager.note
        insertPageIntoNote(newPage, index, noteInfo)

        newPage.setInfoDirty(true)
        panelManager.currentPageIndex = currentIndex
        panelManager.setDirty(true)
        return true
    }

    /**
     * A negative targetIndex appends; any other index goes to List.add, which throws if it exceeds
     * the list size.
     */
    fun insertPageIntoNote(page: Page, targetIndex: Int, noteInfo: NoteSession) {
        val pages = noteInfo.pages
        if (targetIndex < 0) {
            pages.add(page)
        } else {
            pages.add(targetIndex, page)
        }
    }

    /**
     * Removes the page at targetIndex and returns it. It returns null and changes nothing when the
     * index is out of range or only one page remains, so a note's last page is never deleted.
     */
    fun deletePage(targetIndex: Int, recycle: Boolean, noteInfo: NoteSession): Page? {
        val pages = noteInfo.pages
        panelManager.clearAndRefresh()
        var page: Page? = null
        if (targetIndex < pages.size && targetIndex >= 0 && pages.size > 1) {
            val otherPanelManager = panelManager.otherPanelManager
            // Captured before removal: whether the other panel shows the deleted index, and the
            // current page, whose matrix is later copied to the page that replaces it.
            val isOtherCurrentPage = otherPanelManager?.currentPageIndex == targetIndex
            var currentIndex = panelManager.currentPageIndex
            val isCurrentPage = currentIndex == targetIndex
            val curPage = panelManager.currentPage

            deletedIndex = targetIndex
            // A previous deleted page that is not held in recyclePages is released before
            // deletedPage is overwritten.
            if (!recyclePages.contains(deletedPage)) {
                releaseDeletedPage()
            }
            deletedPage = pages.removeAt(targetIndex).also { page = it }

            val deletePageInfo = panelManager.noteInfo
            // The deletion is appended to the note's recycle record file with the page id and its
            // former position.
            saveRecycleRecord(deletePageInfo, deletedPage!!, targetIndex)

            if (panelManager.isPageRecycle) {
                recyclePages.add(deletedPage!!)
            }

            if (!panelManager.isPageRecycle) {
                // Without page recycle, all pending messages and callbacks on the panel's handler
                // are dropped.
                panelManager.messageHandler.removeCallbacksAndMessages(null)
            }

            XLog.dbg("Delete: %d, %d, %d", currentIndex, targetIndex, pages.size)
            // Deleting a page before the current one shifts the current index down by one and
            // refits the fixed page; for example, current 5 with page 2 deleted gives 4.
            if (currentIndex > targetIndex) {
                currentIndex = if (currentIndex - 1 >= 0) currentIndex - 1 else 0
                panelManager.currentPageIndex = currentIndex
                panelManager.suitFixedPage(currentIndex)
            } else if (currentIndex == targetIndex && pages.size != 0) {
                val newIndex: Int
                val oldIndex: Int
                if (targetIndex == 0) {
                    oldIndex = targetIndex
                    newIndex = 0
                } else if (targetIndex == pages.size) {
                    newIndex = targetIndex - 1
                    oldIndex = newIndex
                } else {
                    oldIndex = targetIndex
                    newIndex = targetIndex - 1
                }

                val newPage = panelManager.getPage(newIndex)
                if (newPage != null) {
                    // The replacement page takes the deleted page's view matrix, so zoom and
                    // scroll position carry over.
                    newPage.getMatrixFor(panelManager).set(curPage!!.getMatrixFor(panelManager))
                }

                panelManager.currentPageIndex = newIndex
                jumpToPage(oldIndex)
            }

            panelManager.setDirty(true)

            // If the other panel was showing the deleted index, it moves to this panel's new
            // current index and re-renders.
            if (isOtherCurrentPage) {
                otherPanelManager?.let { otherPm ->
                    otherPm.setPageAndDirty(panelManager.currentPageIndex)
                    otherPm.reRenderAll(true)
                }
            }

            if (isCurrentPage) {
                panelManager.reRenderAll(true)
            }

            // Plugins, page-change listeners and the draw helper are notified only after the list
            // and indices are settled.
            PanelPluginRegistry.refreshPage(panelManager, targetIndex, deletedPage)
            panelManager.triggerPageChangeEvent()
            panelManager.drawHelper.onPageDeleted()
        }
        return page
    }

    fun getPageHeight(page: Page): Float {
        return page.info.height
    }

    /**
     * A document page grows by the note's left and right extends when the panel has extend width;
     * for example, width 600 with extends 0.1 and 0.2 returns 780.
     */
    fun getPageWidth(page: Page): Float {
        val width = page.info.width
        val noteInfo = panelManager.noteInfo
        val doubleCheck =
            page.isDocumentPage && panelManager.hasExtendWidth()
        return if (doubleCheck) {
            width * (1 + noteInfo.extendLeft + noteInfo.extendRight)
        } else width
    }

    /**
     * In double page mode, returns the width of the spread containing index: left page width plus
     * gap plus right page width when both pages exist. Otherwise returns the single page's width,
     * or 0 when no page exists.
     */
    fun getPageOffset(index: Int): Float {
        if (panelManager.isDoublePageMode) {
            val gap = panelManager.getPageGap()
            var leftWidth = 0f
            var rightWidth = 0f
            if (panelManager.isLeftPage(index)) {
                val left = getCurrentPageAt(index)
                if (left == null) {
                    leftWidth = 0.0f
                } else {
                    val right = getCurrentPageAt(index + 1)
                    // A left page with no right partner contributes only its own width, with no
                    // gap; a lone page of width 600 returns 600.
                    if (right == null) {
                        rightWidth = getPageWidth(left)
                    } else {
                        leftWidth = getPageWidth(left) + gap
                        rightWidth = getPageWidth(right)
                    }
                }
                return leftWidth + rightWidth
            }

            // For a right page the spread is index - 1 and index, and the result is 0 if either
            // page is missing.
            val left = getCurrentPageAt(index - 1)
            if (left == null) {
                leftWidth = 0.0f
                return leftWidth + rightWidth
            }

            val right = getCurrentPageAt(index)
            if (right == null) {
                leftWidth = 0.0f
                return leftWidth + rightWidth
            }

            leftWidth = getPageWidth(left) + gap
            rightWidth = getPageWidth(right)
            return leftWidth + rightWidth
        }

        val page = panelManager.getPage(index)
        return if (page != null) {
            getPageWidth(page)
        } else 0.0f
    }

    /**
     * Returns null instead of throwing for an index outside currentPages.
     */
    fun getCurrentPageAt(index: Int): Page? {
        val pages = panelManager.currentPages
        return pages.getOrNull(index)
    }

    // Finds the index of the page whose docIndex equals the given value.
    // Fast path: check if page at given index matches docIndex.
    // Slow path: scan nearby [-5, +5] window, then all pages before, then all pages after.
    // Fallback: return original index unchanged.
    fun findPageIndexByDocIndex(docIndex: Int): Int {
        var p = panelManager.getPage(docIndex)
        if (p != null) {
            try {
            if (!p.isInfoLoaded) p.loadFromDefaultPath()
            val di = p.info.docIndex
            if (di != null && di == docIndex) return docIndex
            } catch (e: Exception) {}
        }
        val start = maxOf(0, docIndex - 5)
        // The window is clamped to valid indices; for example, docIndex 3 in a 6-page note checks
        // indices 0 through 5.
        val end = minOf(panelManager.pageCount() - 1, docIndex + 5)
        for (i in start..end) {
            p = panelManager.getPage(i) ?: continue
            // A page whose info fails to load is skipped rather than ending the search.
            try { if (!p.isInfoLoaded) p.loadFromDefaultPath() } catch (e: Exception) { continue }
            val di = p.info.docIndex
            if (di != null && di == docIndex) return i
        }
        for (i in 0 until docIndex) {
            p = panelManager.getPage(i) ?: continue
            try { if (!p.isInfoLoaded) p.loadFromDefaultPath() } catch (e: Exception) { continue }
            val di = p.info.docIndex
            if (di != null && di == docIndex) return i
        }
        for (i in docIndex + 1 until panelManager.pageCount()) {
            p = panelManager.getPage(i) ?: continue
            try { if (!p.isInfoLoaded) p.loadFromDefaultPath() } catch (e: Exception) { continue }
            val di = p.info.docIndex
            if (di != null && di == docIndex) return i
        }
        return docIndex // fallback
    }

    /**
     * Linear scan of currentPages by pageId; a null or empty id returns null without scanning.
     */
    fun findPageById(pageId: String?): Page? {
        if (pageId == null || pageId.isEmpty()) return null
        for (p in panelManager.currentPages) {
            if (pageId == p.pageId) return p
        }
        return null
    }

    /**
     * Frees the page's materials on a new thread through Utils.runInNewThread rather than on the
     * caller's thread.
     */
    fun recyclePage(page: Page) {
        Utils.runInNewThread(10000) { releasePageResources(page, it) }
    }

    fun getTempDir(): String {
        return PageOperator.getTempPath()
    }

    /**
     * Reads the note's recycle record JSON. A missing file, or content whose parse result is not a
     * PageRecycles, yields an empty PageRecycles. The returned object is linked back to noteInfo
     * in every case.
     */
    fun loadPageRecycles(noteInfo: NoteInfo): PageRecycles {
        val recycleRecord = noteInfo.pageRecyclePath
        val recycleInfo = File(recycleRecord)
        var pageRecycles = PageRecycles()
        if (recycleInfo.exists()) {
            val fileContent = Utils.readFromFile(recycleRecord)
            val tempObj =
                Utils.stringToGson(fileContent, PageRecycles::class.java)
            if (tempObj is PageRecycles) {
                pageRecycles = tempObj
            }
        }
        pageRecycles.noteInfo = noteInfo
        return pageRecycles
    }

    /**
     * Read-modify-write of the whole record file: it loads the existing records, appends one entry
     * and rewrites the file, so records accumulate across deletions.
     */
    fun saveRecycleRecord(noteInfo: NoteInfo, page: Page, position: Int) {
        val pageRecordPath = noteInfo.pageRecyclePath
        val pageRecycles = loadPageRecycles(noteInfo)
        val pageRecycle = PageRecycles.PageRecycle(
            page.pageId,
            position
        )
        pageRecycles.recycles.add(pageRecycle)
        val fileContent = Utils.gsonToString(pageRecycles)
        Utils.writeToFile(pageRecordPath, fileContent)
    }

    fun getPageCount(): Int {
        return panelManager.pageCount()
    }

    /**
     * Puts deletedPage back at deletedIndex and returns its new index. It returns -1 when there is
     * no deleted page or no current page. deletedPage is cleared before the current-page check, so
     * a -1 from that check still drops the pending page.
     */
    fun restoreDeletedPage(pull: Boolean, needRecord: Boolean): Int {
        val pages = panelManager.currentPages
        val deletePage = deletedPage ?: return -1
        deletedPage = null
        val highPage = panelManager.currentPage ?: return -1

        if (panelManager.isPageRecycle) {
            recyclePages.remove(deletePage)
        }

        // An index at or past the end becomes size, which appends. E.g. with 4 pages left, index 4
        // restores at 4.
        if (deletedIndex < 0) {
            deletedIndex = 0
        } else if (deletedIndex >= pages.size) {
            deletedIndex = pages.size
        }

        // Keeps the index from going negative.
        if (deletedIndex < 0) {
            deletedIndex = 0
        }

        // The page's files are moved back from the temp directory before the page rejoins the
        // list.
        moveResourceFiles(deletePage)
        pages.add(deletedIndex, deletePage)
        // The current index is recomputed from the previously current page, because the insertion
        // may have shifted it.
        panelManager.currentPageIndex = pages.indexOf(highPage)
        XLog.dbg("restorePage: $deletedIndex")
        // Then navigates to the restored slot; gotoPage returns 0 at once if that slot is already
        // current.
        gotoPage(deletedIndex, pull, needRecord)
        return pages.indexOf(deletePage)
    }

    /**
     * Moves the page file and its resource directory, matched by name, from the temp directory
     * back to their own paths. Nothing moves unless NoteInfo.isResDir accepts the resource
     * directory's path.
     */
    fun moveResourceFiles(page: Page) {
        val destPathName = page.filePath
        val resPathName = page.resourceDir
        val sourcePathName = getTempDir()
        val destDir = File(destPathName)
        val resDir = File(resPathName)
        File(sourcePathName)
        if (!NoteInfo.isResDir(resDir.absolutePath)) return

        val destDoc = File(sourcePathName + "/" + destDir.name)
        val resDoc = File(sourcePathName + "/" + resDir.name)
        FileUtils.moveFile(destDoc, destDir)
        FileUtils.moveDirectory(resDoc, resDir)
    }

    fun jumpToPage(targetIndex: Int): Int {
        return gotoPage(targetIndex, true, false)
    }

    fun noOp() {}

    /** The page lists are told the note's pages changed. */
    fun update() = panelManager.notifyNotePageChanged(false)

    /**
     * Always forces a background redraw after a switch.
     */
    fun gotoPage(targetIndex: Int, flag: Boolean, animate: Boolean): Int {
        return setPageIndexInternal(targetIndex, flag, animate, true)
    }

    /**
     * Makes targetIndex the current page. Returns 0 on a switch or when already there, 1 when a
     * scroll animation was started instead, and -1 for an out-of-range index or a missing page.
     * Selection is released and any move animation cancelled before the index check, so even an
     * invalid call clears them.
     */
    fun setPageIndexInternal(targetIndex: Int, flag: Boolean, animate: Boolean, force: Boolean): Int {
        var orientation = panelManager.currentPageIndex
        panelManager.selectionManager.releaseSelection()
        panelManager.unselectAll()
        // While an animation runs, adjustPage holds the page being animated to, so it becomes the
        // starting index; adjustPage is then reset to -1.
        if (panelManager.animating) {
            orientation = panelManager.adjustPage
        }
        panelManager.adjustPage = -1
        XLog.dbg("set page index = $targetIndex, cur=$orientation")
        panelManager.cancelMoveAnimation()
        if (targetIndex >= 0 && targetIndex < getPageCount()) {
            if (targetIndex == orientation) {
                return 0
            }

            // A one-page step in a vertically swiped continuous view becomes an animated scroll of
            // one page height times the current scale. For example, height 1000, scale 0.5 and a
            // move forward by one add 500 to offsetY.
            if (animate) {
                val position = targetIndex - orientation
                if (abs(position) == 1 &&
                    panelManager.isContinuousFixedPages &&
                    !panelManager.isSinglePageView &&
                    panelManager.actualSwipeVertical()
                ) {
                    val page = panelManager.currentPage
                    if (page != null) {
                        val info = page.info
                        val currentWidth = info.height
                        val aim = panelManager.shapeMatrix
                        if (panelManager.animating) {
                            // Waits briefly while a previous animation is still running, before
                            // the matrix offsets are read.
                            Utils.sleep(10L)
                        }
                        val x = aim.offsetX
                        val y = aim.offsetY
                        val destScale = position * currentWidth
                        val baseScale = aim.scaleX
                        panelManager.moveAnimation(x, y, x, y + destScale * baseScale, baseScale, baseScale, false,
                            300L, true)
                        return 1
                    }
                }
            }

            val highPage = getCurrentPageAt(targetIndex) ?: return -1
            val curPage = panelManager.currentPage ?: return -1

            val aim = ShapeMatrix(curPage.getMatrixFor(panelManager))

            val srcNote = panelManager.getDocument(orientation)
            val needReset = targetIndex != -1 && panelManager.isFixedPageMode

            // In fixed page mode, if the current page sits at its fitted position, the target page
            // also gets its own fitted matrix. Otherwise it keeps the current page's matrix.
            if (needReset) {
                val fixMatrix = panelManager.getSuitFixedPageMatrix(srcNote, panelManager.currentPage, orientation)
                if (fixMatrix.nearMathEquals(aim)) {
                    if (!highPage.isInfoLoaded) {
                        highPage.loadFromDefaultPath()
                    }
                    aim.set(panelManager.getSuitFixedPageMatrix(srcNote, highPage, targetIndex))
                }
            }

            // turnForward is true when moving to a lower index.
            var turnForward = true
            if (targetIndex > orientation) {
                turnForward = false
            }

            if (panelManager.fixedFlag) {
                panelManager.releaseWorkingCanvas()
            }

            panelManager.loadPageBackground(highPage, aim, true)
            if (panelManager.isFixedPageMode) {
                if (targetIndex != -1) {
                    highPage.getMatrixFor(panelManager).set(aim)
                }
            }

            // Also preloads the background of the next page in the direction of travel.
            if (targetIndex > orientation) {
                val page3 = getCurrentPageAt(targetIndex + 1)
                if (page3 != null) {
                    panelManager.loadPageBackground(page3, aim, false)
                }
            } else {
                val page4 = getCurrentPageAt(targetIndex - 1)
                if (page4 != null) {
                    panelManager.loadPageBackground(page4, aim, false)
                }
            }

            if (orientation >= 0) {
                panelManager.setNoteDirtyOnly(true)
            }

            // Non-continuous fixed page mode finishes here. The page is placed from its left
            // bottom when going to a lower index with a non-horizontal swipe, and from its left
            // top otherwise, then the change event fires.
            if (panelManager.isFixedPageMode) {
                if (!panelManager.isContinuousFixedPages) {
                    if (panelManager.isSelected) {
                        panelManager.clearAndRefresh()
                        panelManager.handleSelectedRelease(null)
                    }
                    panelManager.currentPageIndex = targetIndex
                    if (targetIndex == -1) {
                        panelManager.suitFixedPage(targetIndex)
                    } else if (turnForward && panelManager.getSwipeOrientation() != PanelManager.SwipeOrientation.HORIZONTAL) {
                        panelManager.suitLeftBottomPage(targetIndex, aim)
                    } else {
                        panelManager.suitLeftTopPage(targetIndex, aim)
                    }
                    panelManager.triggerPageChangeEvent()
                    return 0
                }
            }

            // Other modes set the index and refresh the panels; force adds a full background
            // redraw.
            if (targetIndex != orientation) {
                panelManager.currentPageIndex = targetIndex
                if (panelManager.isFixedPageMode) {
                    panelManager.adjustPage = -1
                }
                if (panelManager.isSelected) {
                    panelManager.selectionManager.releaseSelection()
                    panelManager.handleSelectedRelease(null)
                }
                panelManager.refreshPanels(false)
            }

            if (force) {
                panelManager.drawBackground()
                panelManager.reDraw(true)
            }
            panelManager.triggerPageChangeEvent()
            panelManager.drawingFlag.set(false)
            return 0
        }
        return -1
    }

    /**
     * Frees the deleted page's materials and clears deletedPage, except when page recycle keeps
     * the page in recyclePages, where both are left untouched. Always returns 0.
     */
    fun releaseDeletedPage(): Int {
        deletedPage?.let { page ->
            if (panelManager.isPageRecycle &&
                recyclePages.contains(deletedPage)
            ) {
                return 0
            }
            recyclePage(page)
        }
        deletedPage = null
        return 0
    }

    companion object {

        /**
         * Frees every material of the page, skipping nulls, then empties both material lists; arg
         * is not read.
         */
        fun releasePageResources(page: Page, arg: Any?) {
            for (material in page.allMaterials) material?.free()
            page.allMaterials.clear()
            page.currentMaterials.clear()
        }

        /**
         * The directory moveResourceFiles takes a page's files from, under PanelManager.NOTE_DIR.
         */
        fun getTempPath(): String {
            return PanelManager.NOTE_DIR + "/pageTmp"
        }
    }

}
