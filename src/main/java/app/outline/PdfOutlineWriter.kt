package app.outline

import com.lowagie.text.pdf.PdfStamper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.PdfCatalog

/**
 * Writes a note's PDF catalog as the outline of an exported PDF. Each entry points at the note page
 * that shows its document page; entries whose page is not in the output have no target.
 */
class PdfOutlineWriter {
    companion object {
        fun writeCatalog(manager: PanelManager, stamper: PdfStamper, catalog: PdfCatalog) {
            stamper.setOutlines(toBookmarks(manager, catalog.kids, stamper.reader.numberOfPages))
        }

        private fun toBookmarks(manager: PanelManager, kids: List<PdfCatalog>, pageCount: Int): List<Map<String, Any>> =
            kids.map { kid ->
                val entry = HashMap<String, Any>()
                entry["Title"] = kid.title
                val index = if (kid.page >= 0) manager.drawHandler.findPageIndexByDocIndex(kid.page) else -1
                if (index in 0 until pageCount) {
                    entry["Action"] = "GoTo"
                    entry["Page"] = "${index + 1} Fit"
                }
                if (kid.kids.isNotEmpty()) {
                    entry["Open"] = kid.expand.toString()
                    entry["Kids"] = toBookmarks(manager, kid.kids, pageCount)
                }
                entry
            }
    }
}
