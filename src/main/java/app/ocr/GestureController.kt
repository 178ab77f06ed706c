package app.ocr

import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager

/** Page measures for scrolling, and the panel's page-indexed caches kept in step as pages come and go. */
class GestureController(private val panelManager: PanelManager) {
    fun pageWidthOf(page: Page): Float = panelManager.drawHandler.getPageWidth(page)

    fun onPageAdded() = panelManager.scrollHelper.clearPageIndexes()

    fun onPageDeleted() = panelManager.scrollHelper.clearPageIndexes()
}
