package app.note

import app.ocr.HighlightSet
import app.ocr.NoteOcrIndexer
import app.ocr.PageText
import com.britefen.search.NoteSearch
import com.obtenor.ocr.OcrManager
import com.obtenor.paint.core.Page

/**
 * Looks for a keyword on one page of a note; each hit is a [HighlightSet.HighlightGroup] tagged with the page's index.
 * An empty keyword finds nothing and only brings the page's OCR result up to date.
 */
object PageSearch {
    /** The PDF side of a page: its OCR result (recognised now when missing) and, with [withText], its text layer. */
    @JvmStatic
    fun searchNotePages(page: Page, doc: Document?, keyword: String, index: Int, holder: Page.ListenerHolder?,
                        findAll: Boolean, withText: Boolean, manager: OcrManager?): List<HighlightSet.HighlightGroup> =
        searchDocument(page, doc, keyword, index, findAll, withText, false, manager)

    /** As [searchNotePages], but uses only OCR results already stored. */
    @JvmStatic
    fun searchNotePagesLazy(page: Page, doc: Document?, keyword: String, index: Int, holder: Page.ListenerHolder?,
                            findAll: Boolean, withText: Boolean, manager: OcrManager?): List<HighlightSet.HighlightGroup> =
        searchDocument(page, doc, keyword, index, findAll, withText, true, manager)

    /** The page's own content, as stored in the search index (typed text and recognised handwriting). */
    @JvmStatic
    fun searchNotePage(page: Page, doc: Document?, keyword: String, index: Int, holder: Page.ListenerHolder?,
                       findAll: Boolean, withText: Boolean, manager: OcrManager?): List<HighlightSet.HighlightGroup> {
        val groups = ArrayList<HighlightSet.HighlightGroup>()
        val pm = page.getPanelManager() ?: return groups
        val noteInfo = page.getNoteInfo2() ?: return groups
        if (keyword.isEmpty()) return groups
        val rows = NoteSearch.getOrCreate(pm.context).pageDao.getSearchNotePagesForPid(noteInfo.id, page.getPageId())
        for (row in rows) {
            for (text in listOf(row.text, row.hwOcr)) {
                if (text != null && text.contains(keyword, true)) {
                    groups.add(HighlightSet.HighlightGroup().also { it.index = index })
                    if (!findAll) return groups
                }
            }
        }
        return groups
    }

    private fun searchDocument(page: Page, doc: Document?, keyword: String, index: Int, findAll: Boolean, withText: Boolean,
                               storedOnly: Boolean, manager: OcrManager?): List<HighlightSet.HighlightGroup> {
        val groups = ArrayList<HighlightSet.HighlightGroup>()
        val pm = page.getPanelManager() ?: return groups
        val noteInfo = page.getNoteInfo2() ?: return groups
        if (!page.isDocumentPage()) return groups
        val result = NoteOcrIndexer.getPageOcrResult(pm.context, pm, noteInfo, page, index, storedOnly, manager)
        if (keyword.isEmpty()) return groups
        result?.ocrInfos?.let { page.collectOcrMatches(it, groups, keyword, index, false) }
        if (withText && (groups.isEmpty() || findAll) && doc != null) {
            val pdfPage = doc.getPage(page.getDocIndex())
            if (pdfPage != null) {
                if (PageText.read(pdfPage).contains(keyword, true)) {
                    groups.add(HighlightSet.HighlightGroup().also { it.index = index })
                }
                doc.bindPage(pdfPage)
            }
        }
        return groups
    }
}
