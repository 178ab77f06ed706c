@file:JvmName("PageRenderKt2")
package app.note

import android.graphics.Rect
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.NoteLocation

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
