package net.britefen.reader

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.ocr.NoteOcrIndexer
import app.ocr.NoteStore
import app.storage.Screen
import bookshelf.BookItem
import com.britefen.search.NoteSearch
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** OCR of scanned PDF pages opened on the READING screen, the index it fills, and search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class OcrSearchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!
    private val shelf get() = MainActivity.getBookshelfManager()

    private fun launch(): ActivityScenario<MainActivity> {
        val s = launchWithStorage()
        rule.waitForIdle()
        var screen: Screen? = null
        s.onActivity { screen = it.getFragmentState() }
        if (screen == Screen.SPLASH) rule.onNodeWithText("Agree").performClick()
        rule.waitForIdle()
        return s
    }

    private fun idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    private fun waitFor(what: String, seconds: Long = 30, cond: () -> Boolean) = try {
        rule.waitUntil(seconds * 1000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: Throwable) {
        throw AssertionError("still waiting for $what", e)
    }

    /** A one-page PDF that is a picture of printed [word] (no text layer), as a scanner makes it. */
    private fun scanned(name: String, word: String): File {
        val dir = File("target/ocr-in").apply { mkdirs() }
        val printed = File(dir, "$name-text.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A6).also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { c ->
                c.beginText(); c.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                c.newLineAtOffset(30f, 300f); c.showText(word); c.endText()
            }
            doc.save(printed)
        }
        val image = Loader.loadPDF(printed).use { PDFRenderer(it).renderImageWithDPI(0, 150f) }
        val file = File(dir, "$name.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A6).also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
            doc.save(file)
        }
        return file
    }

    private fun import(file: File): BookItem {
        var done: BookItem? = null
        assertTrue(shelf.importFile(file.absolutePath, shelf.getCurrentShelf()!!.getRootFolder()) { done = it })
        waitFor("the import of $file") { done?.isImporting == false }
        return done!!
    }

    /**
     * Opens the scanned PDF and recognises its page as DocOcr.ocrPage does (DocOcr's own queue is not used: the
     * stop that opening a document posts clears the queue that the first page refresh has just filled).
     */
    private fun ocr(s: ActivityScenario<MainActivity>, item: BookItem, word: String): String {
        s.onActivity { shelf.handleItemClick(item) }
        waitFor("the PDF on the reading screen") { reading.editorState.getPanelManager()?.notePath?.endsWith(".ncc") == true && reading.editorState.isDocOpened() }
        val info = panel.getNoteInfo()
        val page = panel.getPage(0)!!
        val result = offMain { NoteOcrIndexer.getPageOcrResult(panel.context, panel, info, page, 0, false) }
        assertTrue(result!!.ocrInfos!!.results.isNotEmpty())
        val rows = offMain { NoteSearch.getOrCreate(panel.context).pageDao.getSearchNotePagesForPid(info.id, page.getPageId()) }
        assertTrue(rows.single().pdfOcr!!.contains(word))
        val path = panel.notePath
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("the bookshelf") { reading.openDoc == null }
        idle()
        return path
    }

    /** The index is read off the main thread, as the search panel does. */
    private fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(work) }.apply { start(); join(60_000) }
        return result!!.getOrThrow()
    }

    @Test
    fun wordsOfScannedPagesAreRecognisedKeptAndFoundInTheNoteAndAcrossTheLibrary() {
        launch().use { s ->
            val alpha = ocr(s, import(scanned("Scan one", "ALPHA")), "ALPHA")
            val bravo = ocr(s, import(scanned("Scan two", "BRAVO")), "BRAVO")
            // Within a note that is not open: its stored OCR is searched.
            assertEquals(listOf(0), offMain { NoteStore.searchNote(panel, null, alpha, "ALPHA", null, null, true).map { it.index } })
            assertEquals(emptyList<Int>(), offMain { NoteStore.searchNote(panel, null, alpha, "BRAVO", null, null, true).map { it.index } })
            // Across the library, through the index.
            val dir = File(alpha).parentFile.parent
            assertEquals(listOf(bravo), offMain { panel.searchNoteFiles(dir, "BRAVO", null) })
            assertEquals(listOf(alpha), offMain { panel.searchNoteFiles(dir, "ALPHA", null) })
        }
    }
}
