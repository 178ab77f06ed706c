package app.ocr

import com.obtenor.paint.core.PanelManager

/** The in-note search: its hits are [HighlightSet.HighlightGroup]s held by the pages. */
object NoteItem {
    /** Ends the search shown in the open panels (pattern and hits). */
    @JvmStatic
    fun reset() {
        for (pm in PanelManager.getOpenedPanels()) pm.setSearchPattern(null)
    }
}
