package net.britefen.reader

import android.app.ActivityManager
import android.graphics.PointF
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import app.doc.DocOcr
import app.doc.ExcerptType
import com.obtenor.paint.core.PanelManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.ocr.NoteStore
import bookshelf.BookItem
import com.britefen.search.NoteSearch
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import com.obtenor.paint.drawable.CircleTool
import com.obtenor.paint.drawable.ShapeTool
import org.opencv.core.Point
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

    /** A one-page PDF that is a picture of printed [word] (no text layer), as a scanner makes it. */
    private fun scanned(name: String, word: String): File {
        val image = Loader.loadPDF(printedPdf("$name-text", word)).use { PDFRenderer(it).renderImageWithDPI(0, 150f) }
        return a6Pdf(name) { doc, _, c -> c.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, PDRectangle.A6.width, PDRectangle.A6.height) }
    }

    /** Taps the bookshelf item; its PDF opens as a note on the reading screen. */
    private fun open(s: ActivityScenario<MainActivity>, item: BookItem) = openPdf(rule, s, item) { reading.editorState.isDocOpened() }

    /** On a Chinese-language device: the program selects recognised words there only (PanelUtils.isChinese). */
    @Test
    @Config(qualifiers = "zh-rCN-w800dp-h600dp-land-mdpi")
    fun aScannedPageIsRecognisedWhenAskedKeptInTheIndexAndFoundInItsNoteAndTheLibrary() {
        launchPastConsent(rule).use { s ->
            // A device with memory to spare (DocOcr recognises nothing under 1 GB free).
            s.onActivity { a ->
                shadowOf(a.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
            }
            open(s, importPdf(rule, scanned("Scan one", "ALPHA")))
            // The first time, the program asks before it scans; the user says scan.
            rule.waitFor("the OCR question") { runCatching { rule.onNodeWithText("Doc ocr hint scan").assertExists() }.isSuccess }
            rule.onNodeWithText("Doc ocr hint scan").performClick()
            rule.waitFor("the scan to finish", 180) { reading.editorState.scanState.state == DocOcr.OcrState.FINISHED }
            val info = panel.getNoteInfo()
            val alpha = panel.notePath
            val row = rule.offMain { NoteSearch.getOrCreate(panel.context).pageDao.getSearchNotePagesForPid(info.id, panel.getPage(0)!!.getPageId()) }
            assertTrue(row.single().pdfOcr!!.contains("ALPHA"))
            // Within the open note, from the kept result.
            assertEquals(listOf(0), rule.offMain { panel.searchPageInNote(panel.getNote(), "ALPHA", null) })
            // The recognised word is selected by a press on it, as printed text is.
            s.onActivity { pressOnA6Page(panel, PointF(42f, 106f), PointF(155f, 106f)) }
            rule.idle()
            assertEquals("ALPHA", panel.getSelectedText())
            backToShelf(rule, s)
            // A second note in the library: a PDF with its words as text.
            val printed = importPdf(rule, printedPdf("Printed two", "BRAVO"))
            open(s, printed)
            val bravo = panel.notePath
            val title = panel.getNoteInfo().getName()
            backToShelf(rule, s)
            // Within a note that is not open: its kept OCR is searched.
            assertEquals(listOf(0), rule.offMain { NoteStore.searchNote(panel, null, alpha, "ALPHA", null, null, true).map { it.index } })
            // Across the library: words through the index, names through the note files.
            val dir = PanelManager.getNoteFileDir()
            assertEquals(listOf(alpha), rule.offMain { panel.searchNoteFiles(dir, "ALPHA", null) })
            assertEquals(listOf(bravo), rule.offMain { panel.searchNoteFiles(dir, title, null) })
            assertEquals(emptyList<String>(), rule.offMain { panel.searchNoteFiles(dir, "CHARLIE", null) })
        }
    }

    @Test
    fun aWordOfAPdfPageIsSelectedByTouchAndOfferedForACard() {
        launchPastConsent(rule).use { s ->
            // "copy BRAVO here" in 24 pt on the baseline 120 pt from the top: BRAVO spans about 93 to 179 pt.
            open(s, importPdf(rule, printedPdf("Selectable", "copy BRAVO here", 24f)))
            // The reader starts in excerpt mode: a press on R, drawn to O, selects the word.
            s.onActivity { pressOnA6Page(panel, PointF(118f, 112f), PointF(170f, 112f)) }
            rule.idle()
            assertEquals("BRAVO", panel.getSelectedText())
            rule.waitFor("the selection menu") { runCatching { rule.onNodeWithText("Note excerpt insert card").assertExists() }.isSuccess }
            backToShelf(rule, s)
        }
    }

    /**
     * The reader keeps auto-shape off for its panel (DocWindow.configurePens), so no stroke becomes a shape by
     * itself: the recogniser the panel built is given a drawn circle and a drawn line, in screen points. On the
     * scan test's device: the panel reads the language once per run (DocWindow.initLibraries).
     */
    @Test
    @Config(qualifiers = "zh-rCN-w800dp-h600dp-land-mdpi")
    fun aDrawnCircleAndADrawnLineBecomeThoseShapes() {
        launchPastConsent(rule).use { s ->
            val (item, ncc) = pageNote(panel, "Shape note")
            openPageNote(rule, item, ncc)
            s.onActivity {
                val circle = (0..40).map { k -> Point(200 + 80 * Math.cos(k * Math.PI / 20), 250 + 80 * Math.sin(k * Math.PI / 20)) }
                val c = panel.documentHandle.createMaterial(circle, -1f) as CircleTool
                val (centre, edge) = c.getPoint(0)!! to c.getPoint(1)!!
                assertEquals(panel.toImagePosX(200f), centre.x, 3f)
                assertEquals(panel.toImagePosY(250f), centre.y, 3f)
                assertEquals(panel.toImageWidth(80f), edge.x - centre.x, 3f)
                val line = (0..20).map { k -> Point(50.0 + k * 15, 50.0 + k * 10) }
                val l = panel.documentHandle.createMaterial(line, -1f) as ShapeTool
                assertEquals(listOf(panel.toImagePosX(50f), panel.toImagePosY(50f), panel.toImagePosX(350f), panel.toImagePosY(250f)),
                    l.getPoints().flatMap { listOf(it.x, it.y) })
            }
            backToShelf(rule, s)
        }
    }

    /** A stylus stroke along the straight segments through the given points of the doc view, 8 moves a segment. */
    private fun stroke(s: ActivityScenario<MainActivity>, vararg xy: Float) {
        stylusLine(s, *xy, moves = 8)
        rule.idle()
    }

    /** On the scan test's device: the program recognises handwriting there only (PanelUtils.isChinese). */
    @Test
    @Config(qualifiers = "zh-rCN-w800dp-h600dp-land-mdpi")
    fun aWordWrittenByHandIsRecognisedWhenItsNoteIsSearched() {
        launchPastConsent(rule).use { s ->
            val (item, ncc) = pageNote(panel, "Written note")
            openPageNote(rule, item, ncc)
            // The doc toolbar's pen, made wide; then T, H and E in straight strokes.
            rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(556f, 140f)) }
            rule.idle()
            val pen = panel.getNoteUserData().pens[0]
            val (widths, index) = pen.widths to pen.widthIndex
            pen.apply { this.widths = floatArrayOf(widths[0], 12f); widthIndex = 1 }
            stroke(s, 150f, 200f, 250f, 200f); stroke(s, 200f, 200f, 200f, 350f)
            stroke(s, 290f, 200f, 290f, 350f); stroke(s, 390f, 200f, 390f, 350f); stroke(s, 290f, 275f, 390f, 275f)
            stroke(s, 530f, 200f, 430f, 200f, 430f, 350f, 530f, 350f); stroke(s, 430f, 275f, 510f, 275f)
            // Searching the note OCRs the page's handwriting, finds the word and keeps it in the index.
            assertEquals(listOf(0), rule.offMain { panel.searchPageInNote(panel.getNote(), "THE", null) })
            // The reader's starting tool and pen again, for the other tests.
            pen.apply { this.widths = widths; widthIndex = index }
            s.onActivity { reading.editorState.penController.run { setExcerptType(ExcerptType.AUTO); applyCurrentMode(panel) } }
            backToShelf(rule, s)
            // Across the library, through the index.
            assertEquals(listOf(ncc), rule.offMain { panel.searchNoteFiles(PanelManager.getNoteFileDir(), "THE", null) })
        }
    }
}
