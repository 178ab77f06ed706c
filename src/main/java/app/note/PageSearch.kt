package app.note

import app.ocr.HighlightSet
import app.ocr.NoteOcrIndexer
import app.ocr.OcrPageResult
import app.ocr.OcrRecognizer
import app.ocr.PageText
import app.search.PageStates
import app.search.SearchNotePage
import com.britefen.search.NoteSearch
import com.obtenor.ocr.OcrManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.utils.Utils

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
        val dao = NoteSearch.getOrCreate(pm.context).pageDao
        var rows = dao.getSearchNotePagesForPid(noteInfo.id, page.getPageId())
        // The handwriting is recognised again when the page has changed since it was last kept.
        if (rows.none { it.hwOcr != null && it.hwUsn == page.getUsn() }) {
            val hw = OcrRecognizer.instance.recognize(pm, noteInfo, page, manager)
            if (hw != null) {
                val json = Utils.gsonToString(hw)
                val row = rows.firstOrNull()
                if (row != null) dao.updateSearchNotePages(row.also { it.hwOcr = json; it.hwUsn = page.getUsn() })
                else dao.insertSearchNotePages(SearchNotePage(0, page.getPageId(), noteInfo.id, noteInfo.notePath, page.getUsn(),
                    page.getPageInfo().date, json, page.getUsn(), null, null, 0, null, 0, page.getName2(), PageStates.STATE_NONE, false))
                rows = dao.getSearchNotePagesForPid(noteInfo.id, page.getPageId())
            }
        }
        for (row in rows) {
            if (row.text != null && row.text!!.contains(keyword, true)) groups.add(HighlightSet.HighlightGroup().also { it.index = index })
            row.hwOcr?.let { Utils.stringToGson(it, OcrPageResult::class.java) }?.let { page.collectOcrMatches(it, groups, keyword, index, false) }
            if (!findAll && groups.isNotEmpty()) return groups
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
