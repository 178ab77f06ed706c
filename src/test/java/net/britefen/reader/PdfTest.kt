/*
 * Each test starts the app past consent and imports an A6 PDF, built here with PDFBox, onto the
 * bookshelf. It then opens the PDF on the reading screen, acts on it through the panel manager,
 * and goes back to the shelf before the scenario closes. The checks cover rendering, page jumps
 * from the outline and a link, a password-locked PDF, word search, vector export, print layout, a
 * saved pen stroke and a two-finger zoom. Page content is fixed so pixel positions and search
 * words can be asserted exactly.
 */
package net.britefen.reader

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.CancellationSignal
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.EditText
import app.doc.DocResInfo
import app.ocr.PdfRenderer
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.utils.PdfPrintAdapter
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.storage.Screen
import bookshelf.BookItem
import java.io.File
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** PDFs imported on the bookshelf and read on the READING screen; PDFs written from a note. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class PdfTest {
    /**
     * An empty rule: the activity comes from launchPastConsent, and the rule is used to wait, idle
     * and run work off the main thread.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, so each use reads the current manager; after a note is reopened, panel
     * refers to the newly loaded note, and it throws if no panel manager exists.
     */
    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!
    private val shelf get() = MainActivity.getBookshelfManager()

    /** A PDF of [pages] A6 pages, each with its number in words and a black box; page 1 has the outline and a link to page 3. */
    private fun pdf(name: String, pages: Int = 3, password: String? = null): File {
        // One of the standard 14 fonts, so the text needs no embedded font file.
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        // The first lambda works on the whole document (outline, link, protection), the second
        // draws each page from its zero-based index and content stream.
        return a6Pdf(name, pages, { doc ->
            val outline = PDDocumentOutline().also { doc.documentCatalog.documentOutline = it }
            // One entry per page, titled from one, each pointing at its own page; three pages give
            // "Chapter 1" to "Chapter 3", which the outline test checks.
            for (i in 0 until pages) outline.addLast(PDOutlineItem().apply {
                title = "Chapter ${i + 1}"; destination = PDPageFitDestination().also { it.page = doc.getPage(i) }
            })
            // The link sits on the first page in PDF units from the bottom-left (x 20, y 300, 100
            // by 30), and goes to the last page, index 2 with the default three pages.
            doc.getPage(0).annotations.add(PDAnnotationLink().apply {
                rectangle = PDRectangle(20f, 300f, 100f, 30f)
                action = PDActionGoTo().also { it.destination = PDPageFitDestination().also { d -> d.page = doc.getPage(pages - 1) } }
            })
            // The owner and user passwords are the same, with default permissions and a 128-bit
            // key.
            if (password != null) doc.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 128 })
        }) { _, i, c ->
            c.addRect(20f, 20f, 60f, 60f); c.fill()
            c.beginText(); c.setFont(font, 18f); c.newLineAtOffset(20f, 360f)
            // Page index 1 reads "Page two zebra1"; WORDS has four entries, so a fifth page would
            // throw here.
            c.showText("Page ${WORDS[i]} zebra$i"); c.endText()
        }
    }

    /** Taps the bookshelf item; its PDF becomes a note page by page in the reader. */
    private fun open(s: ActivityScenario<MainActivity>, item: BookItem, pages: Int) = openPdf(rule, s, item) { panel.pageCount() == pages }

    @Test
    fun anImportedPdfOpensItsPagesRenderAndJump() {
        launchPastConsent(rule).use { s ->
            val item = importPdf(rule, pdf("Three pages"))
            // Waits until the panel reports all three pages.
            open(s, item, 3)
            s.onActivity { a ->
                assertEquals(Screen.READING, a.getFragmentState())
                assertTrue(panel.isDocumentNote())
                shot(a, "pdf-reading")
                assertEquals(0, panel.getCurrentPageIndex())
                // Page indexes are zero-based, so 2 is the third page.
                panel.getPageManager().jumpToPage(2)
            }
            rule.idle()
            assertEquals(2, panel.getCurrentPageIndex())
            // Page 3 rendered as the program copies a PDF page: the black box at the lower left, the rest unpainted.
            val page = PdfRenderer.renderPdfPage(panel.getDocument(2), 2, 298, 420)!!
            assertEquals(Color.BLACK, page.getPixel(50, 370))
            assertTrue(page.getPixel(150, 200) != Color.BLACK)
            backToShelf(rule, s)
        }
    }

    @Test
    fun theOutlineAndALinkJumpToTheirPages() {
        launchPastConsent(rule).use { s ->
            open(s, importPdf(rule, pdf("Outlined")), 3)
            // The outline is read off the main thread when the note loads.
            rule.waitFor("the outline") { panel.getNote().pdfCatalog != null }
            val outline = panel.getNote().pdfCatalog!!.kids
            assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), outline.map { it.title })
            // The second chapter's destination page, index 1.
            s.onActivity { panel.getPageManager().jumpToPage(outline[1].page) }
            rule.idle()
            assertEquals(1, panel.getCurrentPageIndex())
            // The first page carries the one link, so single() fails if it is missing or
            // duplicated.
            val link = panel.getDocument(0)!!.getLinks().single()
            assertEquals(0, link.pageIndex)
            s.onActivity { panel.getPageManager().jumpToPage(link.destPage) }
            rule.idle()
            assertEquals(2, panel.getCurrentPageIndex())
            // The page as the program draws its previews: the PDF's black box at the lower left, white paper elsewhere.
            val page = Bitmap.createBitmap(298, 420, Bitmap.Config.ARGB_8888)
            // The preview is drawn onto a fresh canvas; unlike the raw render above, empty areas
            // must come out white, not merely non-black.
            panel.getPdfPagePreview(panel.getDocument(2), panel.getNoteInfo(), panel.getPage(2), 2, Canvas(page), page, 298, 420)
            // Written out for inspection; nothing reads the file back.
            File("target/pdf-page3.png").outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertEquals(Color.BLACK, page.getPixel(50, 370))
            assertEquals(Color.WHITE, page.getPixel(150, 200))
            backToShelf(rule, s)
        }
    }

    /** Taps the locked PDF on the bookshelf and, when the reader asks for its password, types [password] and taps OK. */
    private fun tapAndAnswer(s: ActivityScenario<MainActivity>, item: BookItem, password: String) {
        // The previous dialog is remembered so the wait below accepts only a new, showing dialog,
        // since the second attempt would otherwise see the first one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        s.onActivity { shelf.handleItemClick(item) }
        rule.waitFor("the password question") { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it?.isShowing == true } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Password", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aLockedPdfOpensWithTheRightPasswordOnly() {
        launchPastConsent(rule).use { s ->
            val item = importPdf(rule, pdf("Locked", password = "secret"))
            tapAndAnswer(s, item, "guess")
            rule.waitFor("the wrong password told") { ShadowToast.getTextOfLatestToast() == "Wrong password" }
            rule.idle()
            // No note file is made for the PDF in the note that was opened for it.
            assertEquals("", reading.openDoc!!.docs.filterIsInstance<DocResInfo>().single { it.getDocResUuid() == item.uuid }.getDocFileName())
            backToShelf(rule, s)
            // Cleared so the later null check sees only toasts from the right-password attempt.
            ShadowToast.reset()
            tapAndAnswer(s, item, "secret")
            // The reader counts as open once the panel points at an .ncc note file with three
            // pages.
            rule.waitFor("the PDF on the reading screen") { panel.notePath?.endsWith(".ncc") == true && panel.pageCount() == 3 }
            assertEquals(null, ShadowToast.getLatestToast())
            // The note keeps a copy it can open without asking again.
            assertEquals(3, PdfRenderer.openDocument(File(panel.getNoteInfo().getPdfPath()), "")!!.getPageCount())
            backToShelf(rule, s)
        }
    }

    @Test
    fun wordsOfAPdfAreFoundOnTheirPages() {
        launchPastConsent(rule).use { s ->
            open(s, importPdf(rule, pdf("Searched")), 3)
            // The index is read off the main thread, as the search panel does.
            assertEquals(listOf(2), rule.offMain { panel.searchPageInNote(panel.getNote(), "three", null) })
            assertEquals(listOf(0, 1, 2), rule.offMain { panel.searchPageInNote(panel.getNote(), "zebra", null) })
            assertEquals(emptyList<Int>(), rule.offMain { panel.searchPageInNote(panel.getNote(), "giraffe", null) })
            backToShelf(rule, s)
        }
    }

    @Test
    fun aNoteExportsToAPdfOfItsPages() {
        launchPastConsent(rule).use { s ->
            open(s, importPdf(rule, pdf("Exported")), 3)
            // Any earlier output is deleted so a stale file cannot pass the checks.
            val vector = File("target/pdf-out/vector.pdf").apply { parentFile.mkdirs(); delete() }
            // Page images go through android.graphics.pdf.PdfDocument, which is native and not in Robolectric.
            assertTrue(panel.saveAllPageAsPdf(vector.absolutePath, null, false))
            Loader.loadPDF(vector).use { doc ->
                assertEquals(3, doc.numberOfPages)
                // PDFTextStripper counts pages from one, so page 2 is the second page, whose text
                // is "Page two zebra1".
                assertTrue(PDFTextStripper().apply { startPage = 2; endPage = 2 }.getText(doc).contains("Page two"))
                val box = doc.getPage(2).mediaBox
                // A6 is about 297.6 by 419.5 points, a ratio near 1.41; the page may be rescaled,
                // so only the shape is checked, within 0.02.
                assertEquals(PDRectangle.A6.height / PDRectangle.A6.width, box.height / box.width, 0.02f)
            }
            backToShelf(rule, s)
        }
    }

    @Test
    fun pagesOfANoteAreLaidOutForPrinting() {
        launchPastConsent(rule).use { s ->
            open(s, importPdf(rule, pdf("Printed")), 3)
            val document = panel.getDocument(0)!!
            // Each page is rendered at about one pixel per point and handed to the adapter as its
            // page images.
            val bitmaps = (0 until 3).map { PdfRenderer.renderPdfPage(document, it, 298, 420) }.toMutableList()
            var adapter: PdfPrintAdapter? = null
            // Built on the main thread because it needs the activity.
            s.onActivity { adapter = PdfPrintAdapter(3, "Printed", it, bitmaps) }
            val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(PrintAttributes.Resolution("r", "r", 72, 72)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            var info: PrintDocumentInfo? = null
            s.onActivity {
                // The old attributes are passed as null; the callback stores the result and the
                // wait below polls for it.
                adapter!!.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                    override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
                }, null)
            }
            rule.waitFor("the print layout") { info != null }
            assertEquals(3, info!!.pageCount)
            // Writing the pages (PdfWriteTask) needs android.graphics.pdf.PdfDocument, native and not in Robolectric.
            backToShelf(rule, s)
        }
    }

    @Test
    fun aStrokeWrittenOnAPdfPageIsThereWhenItReopens() {
        launchPastConsent(rule).use { s ->
            val item = importPdf(rule, pdf("Written"))
            open(s, item, 3)
            val ncc = panel.notePath
            // A stroke from the shared helper, which the checks below expect to be one Pen of 12
            // points on the first page.
            penStroke(rule, s)
            rule.idle()
            backToShelf(rule, s)
            // The page as saved in the note's files.
            s.onActivity {
                // A fresh page loaded from the saved file, so the check reads disk rather than the
                // page in memory.
                val saved = Page.newPage(panel)
                assertTrue(saved.loadPage(panel.getPage(0)!!.filePath))
                assertEquals(listOf(12), saved.getMaterials().map { (it as Pen).pointCount })
            }
            open(s, item, 3)
            // Reopening the same item must reuse its existing note file.
            assertEquals(ncc, panel.notePath)
            assertEquals(listOf(12), panel.getPage(0)!!.getAllMaterials().map { (it as Pen).pointCount })
            backToShelf(rule, s)
        }
    }

    @Test
    fun twoFingersSpreadOnAPdfPageZoomItAboutTheirMiddle() {
        launchPastConsent(rule).use { s ->
            open(s, importPdf(rule, pdf("Zoomed")), 3)
            val scale = panel.getScale()
            val x = panel.toImagePosX(200f)
            val y = panel.toImagePosY(250f)
            // Finger a goes 180, 170, 140 and finger b 220, 230, 260, so their gap grows 40, 60,
            // 120 (three times) while the midpoint stays at (200, 250).
            s.onActivity { fingers(listOf(180f to 250f, 170f to 250f, 140f to 250f), listOf(220f to 250f, 230f to 250f, 260f to 250f)) }
            rule.idle()
            assertEquals(scale * 3, panel.getScale(), 0.01f)
            // The image point under the midpoint must not move by more than one unit.
            assertEquals(x, panel.toImagePosX(200f), 1f)
            assertEquals(y, panel.toImagePosY(250f), 1f)
            backToShelf(rule, s)
        }
    }

    /** Two fingers on the doc view, each moving through its points. */
    private fun fingers(a: List<Pair<Float, Float>>, b: List<Pair<Float, Float>>) {
        // One shared down time; step k is stamped k times 20 ms later.
        val t = SystemClock.uptimeMillis()
        // Pointer ids 0 and 1, both fingers.
        val props = (0..1).map { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Builds step k with the first n pointers, taking pointer positions from a[k] and b[k].
        fun ev(k: Int, action: Int, n: Int) = MotionEvent.obtain(t, t + k * 20, action, n, props.take(n).toTypedArray(),
            listOf(a[k], b[k]).take(n).map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f } }.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Both lists must be the same length and hold at least two points.
        val last = a.size - 1
        // Down, second pointer down at index 1, one move per later point, second pointer up, then
        // up; three points give six events.
        val events = listOf(ev(0, MotionEvent.ACTION_DOWN, 1), ev(0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)) +
            (1..last).map { ev(it, MotionEvent.ACTION_MOVE, 2) } +
            listOf(ev(last, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2), ev(last, MotionEvent.ACTION_UP, 1))
        // Sent straight to the panel's view rather than through Compose input.
        events.forEach { panel.getView().dispatchTouchEvent(it) }
    }

    companion object {
        /**
         * Page number words for the PDFs; their count limits a PDF to four pages.
         */
        val WORDS = listOf("one", "two", "three", "four")
    }
}
