/*
 * Inserts drawn materials into the material lists of the current page or, in continuous layouts,
 * of the page the material falls on. addMaterial picks one of two paths: appendMaterial, which
 * passes index -1, or placeByZOrder, which scans the existing list from the top for overlapping
 * items to choose an index. Both paths end in insertMaterialAt. That method either inserts into
 * the current page's list, or shifts the material into another page's coordinates, loads that page
 * and inserts there. Every insertion mutates a page's list in place and marks the material's
 * rectangle dirty on that page. The lookup and removal helpers work on the current page's list
 * only.
 */
package app.note

import android.graphics.Rect
import com.obtenor.paint.action.Action
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.XLog
import java.io.IOException

/**
 * 按 z-order 规则将素材放置到页面正确位置，
 * 并处理跨页场景下的坐标系转换。
 */
class MaterialInserter(private val panelManager: PanelManager) {

    /**
     * Returns the page that received the material, or null when nothing was inserted. The action
     * is registered against that page even when it is null. For example, a ShapeTool with alpha
     * 128 goes through placeByZOrder, while an opaque one is appended.
     */
    fun addMaterial(action: Action?, drawable: Material, autoSelect: Boolean, selectedRect: Rect?): Page? {
        // TYPE_NITE_WRITER 笔迹或半透明图形按 z-order 插入，其余直接追加
        val page = if (if (drawable is Pen) {
                panelManager.penType != PanelManager.PenType.TYPE_NITE_WRITER
            } else if (drawable !is ShapeTool || (drawable as ShapeTool).getAlpha() >= 255) {
                true
            } else {
                false
            }
        ) {
            appendMaterial(drawable)
        } else placeByZOrder(drawable)

        panelManager.addAction(page, action)
        // Runs after insertion, so when insertMaterialAt moved the material onto another page, the
        // rectangle written here is already in that page's coordinates.
        selectedRect?.set(drawable.rect())

        // Only unmarked Pen strokes are queued for text recognition, and only while automatic
        // conversion is on.
        if (panelManager.isAutoCovertToText && !drawable.isMark) {
            (drawable as? Pen)?.let { panelManager.touchEventManager.textRecognitionPens.add(it) }
        }
        return page
    }

    /**
     * Returns null without inserting when the material is already in the list. Otherwise it
     * returns the page chosen by insertMaterialAt.
     */
    fun placeByZOrder(material: Material): Page? {
        // In continuous fixed-page layouts outside single-page view, the scan uses the list of the
        // page the material belongs to. Otherwise it uses the current page's list.
        val cachedList = if (panelManager.isContinuousFixedPages && !panelManager.isSinglePageView) {
            panelManager.getPage(panelManager.findSuitPage(panelManager.currentPageIndex, material))
                ?.getCurrentMaterials()
        } else {
            null
        }
        val list = cachedList ?: getCurrentMaterials()

        if (list.contains(material)) {
            return null
        }

        val mb = material.rect()
        // Defaults to the end of the list, which means on top of everything.
        var index = list.size
        // Walks from the topmost item down. Take the list [Image A, Pen B, ShapeTool C] with a
        // material overlapping A and B. A normal material skips C, stops at B and gets index 2,
        // just above B. A bottom material keeps moving below B to index 1, then stops at A, also
        // with index 1, so it lands between A and B.
        for (idx in list.indices.reversed()) {
            val item = list[idx]
            when {
                item is Pen || (item is MultiText && item.getFillColor() == 0) -> {
                    if (item.rect().intersect(mb)) {
                        if (material.isBottom) {
                            index = idx
                            continue
                        } else {
                            index = idx + 1
                            break
                        }
                    } else {
                        continue
                    }
                }
                // Shapes never affect the position, whether or not they overlap.
                item is ShapeTool -> continue
                else -> {
                    if (item.rect().intersect(mb)) {
                        index = idx + 1
                        break
                    }
                }
            }
        }

        // A bottom material that overlapped nothing is passed as -1 instead of the list size. On
        // another page this routes it through insertMarkMaterial; on the current page it is
        // appended.
        return if (index == list.size && material.isBottom) {
            insertMaterialAt(-1, material)
        } else {
            insertMaterialAt(index, material)
        }
    }

    fun insertMaterialAt(index: Int, material: Material): Page? {
        val currentPageIndex = panelManager.currentPageIndex
        // Only continuous layouts can target a page other than the current one.
        val targetPageIndex = if (panelManager.isContinuous) {
            panelManager.findSuitPage(currentPageIndex, material)
        } else {
            currentPageIndex
        }
        val vertical = panelManager.actualSwipeVertical()
        val pageGap = panelManager.getPageGap()
        val basePage = panelManager.currentPage ?: return null

        // An out-of-range target, or the current page itself, inserts straight into the current
        // page. An index outside 0 until size, including -1, appends.
        if (targetPageIndex < 0 || targetPageIndex == currentPageIndex || targetPageIndex >= panelManager.pageCount()) {
            val allList = getCurrentMaterials()
            if (index >= 0 && index < allList.size) {
                allList.add(index, material)
            } else {
                allList.add(material)
            }
            basePage.addDirtyRect(material.rect())
            return basePage
        }

        val currentBasePage = panelManager.currentPage ?: return null
        panelManager.getFixedPageHeight(currentBasePage, currentPageIndex)
        val convert = ShapeMatrix(panelManager.shapeMatrix)
        val document = panelManager.getDocument(targetPageIndex)

        var offsetY = 0f
        var offsetX = 0f

        // 计算目标页相对当前页的偏移，把素材坐标换算到目标页
        if (panelManager.isDoublePageMode) {
            panelManager.iterateContinuousPages(currentPageIndex, true, convert, true, true) { _, _, _ -> false }
            panelManager.getPage(targetPageIndex)?.let { targetPage ->
                val targetMatrix = targetPage.getMatrixFor(panelManager)
                val baseMatrix = currentBasePage.getMatrixFor(panelManager)
                offsetX = panelManager.toImageWidth(targetMatrix.offsetX - baseMatrix.offsetX)
                offsetY = panelManager.toImageWidth(targetMatrix.offsetY - baseMatrix.offsetY)
            }
        } else if (targetPageIndex < currentPageIndex) {
            var idx = targetPageIndex
            while (idx < currentPageIndex) {
                val pg = panelManager.getPage(idx) ?: run { idx++; continue }
                if (vertical) {
                    offsetY += pageGap.toFloat() + panelManager.getFixedPageHeight(document, pg, idx)
                } else {
                    offsetX += pageGap.toFloat() + panelManager.drawHandler.getPageWidth(pg)
                }
                idx++
            }
        } else if (targetPageIndex > currentPageIndex) {
            var idx = targetPageIndex
            while (idx > currentPageIndex) {
                val prev = idx - 1
                val pg = panelManager.getPage(prev) ?: run { idx--; continue }
                if (vertical) {
                    offsetY -= pageGap.toFloat() + panelManager.getFixedPageHeight(document, pg, prev)
                } else {
                    offsetX -= pageGap.toFloat() + panelManager.drawHandler.getPageWidth(pg)
                }
                idx--
            }
        }

        val targetPage = panelManager.getPage(targetPageIndex) ?: return null
        // The material is transformed in place, so the same object is moved and not copied.
        convert.reset()
        convert.offsetY = offsetY
        convert.offsetX = offsetX
        material.doTransform(convert)

        // A failed load is logged and the current page is set again; nothing is inserted.
        if (!targetPage.isLoaded) {
            try {
                targetPage.loadPage(targetPage.filePath)
            } catch (e: IOException) {
                XLog.error("set page temp", e)
                panelManager.setPageAndDirty(currentPageIndex)
                return null
            }
        }

        val pageList = targetPage.getCurrentMaterials()
        // A negative index means there is no z-order position, so the mark-aware placement
        // decides. An index past the end appends, and an index equal to the size also ends up at
        // the end.
        if (index < 0) {
            insertMarkMaterial(material, targetPage)
        } else if (index > pageList.size) {
            pageList.add(material)
        } else {
            pageList.add(index, material)
        }
        targetPage.addDirtyRect(material.rect())
        return targetPage
    }

    /**
     * Passing -1 appends on the current page, and on another page hands placement to
     * insertMarkMaterial.
     */
    fun appendMaterial(drawable: Material): Page? = insertMaterialAt(-1, drawable)

    /**
     * An unmarked drawable is appended and then found by the contains check, so the function
     * returns early. Only marks reach the scan below.
     */
    fun insertOnPage(page: Page, drawable: Material) {
        val list = page.getCurrentMaterials()
        if (!drawable.isMark) {
            list.add(drawable)
        }
        if (list.contains(drawable)) {
            return
        }

        val targetRect = drawable.rect()
        val total = list.size
        var insertIndex = total
        // The scan runs from the top down. An overlapping Pen or MultiText pulls the index down to
        // its own slot, with no break, so the mark ends up below the lowest such item. An
        // overlapping Image stops the scan just above the image. Example: for [Image, Pen, Text]
        // where all three overlap, the index goes 2, then 1, then stops at 1, which puts the mark
        // between the Image and the Pen.
        for (idx in list.indices.reversed()) {
            val item = list[idx]
            if ((item is Pen || item is MultiText) && item.intersect(targetRect)) {
                insertIndex = idx
            }
            if (item is Image && item.intersect(targetRect)) {
                insertIndex = idx + 1
                break
            }
        }

        if (insertIndex == list.size) {
            list.add(drawable)
        } else {
            list.add(insertIndex, drawable)
        }
    }

    /**
     * Appends unmarked materials as they are. A mark that is already present is left where it is.
     * Other marks are placed by the same top-down scan as insertOnPage, which puts them under
     * overlapping strokes and text but above the nearest overlapping image.
     */
    fun insertMarkMaterial(material: Material, page: Page) {
        val list = page.getCurrentMaterials()
        if (!material.isMark) {
            list.add(material)
            return
        }
        if (list.contains(material)) {
            return
        }

        val targetRect = material.rect()
        val total = list.size
        var insertIndex = total
        for (idx in list.indices.reversed()) {
            val item = list[idx]
            if ((item is Pen || item is MultiText) && item.rect().intersect(targetRect)) {
                insertIndex = idx
            }
            if (item is Image && item.rect().intersect(targetRect)) {
                insertIndex = idx + 1
                break
            }
        }
        XLog.dbg("index=$insertIndex, ${list.size}")

        if (insertIndex == list.size) {
            list.add(material)
        } else {
            list.add(insertIndex, material)
        }
    }

    /**
     * Returns the topmost material of the current page, or null when there is no page or the page
     * is empty.
     */
    fun getLastMaterial(): Material? {
        val page = panelManager.currentPage ?: return null
        return page.getCurrentMaterials().lastOrNull()
    }

    /**
     * A linear search of the current page only. It returns the first match when ids repeat.
     */
    fun findMaterialById(id: Int): Material? {
        val list = getCurrentMaterials()
        for (idx in list.indices) {
            val m = list[idx]
            if (m.id == id) {
                return m
            }
        }
        return null
    }

    fun getCurrentMaterials(): MutableList<Material> {
        // Without a current page this returns a fresh empty list, so anything added to it is lost.
        val basePage = panelManager.currentPage ?: return ArrayList()
        return basePage.getCurrentMaterials()
    }

    fun removeMaterial(drawable: Material) {
        getCurrentMaterials().remove(drawable)
        // Removing a Selector also releases the panel's selection state.
        if (drawable is Selector) {
            panelManager.handleSelectedRelease(null)
        }
    }

    companion object {
        @JvmStatic
        fun shouldSkipPage(page: Page?, convert: ShapeMatrix?, index: Int): Boolean = false
    }
}
