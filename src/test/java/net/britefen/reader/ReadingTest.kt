/*
 * Robolectric tests of MainActivity's reading screen, driven by the helpers beside them.
 * launchPastConsent starts the app past the consent, and pageNote makes a bookshelf note that
 * holds a new handwritten page file. openPageNote waits until the panel holds that path, penStroke
 * draws one stylus stroke, and backToShelf waits until the reading manager has no open doc. Each
 * test goes back to the shelf before its scenario closes. The checks cover the opened screen, the
 * note's usn, the retry of a timed save and what is on disk after going back.
 */
package net.britefen.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.doc.NoteDocInfo
import app.ocr.NoteStore
import app.storage.AppStorage
import app.storage.Screen
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Pen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import valdevio.ValdeVioInfoFileManager

/** The READING screen: a bookshelf note whose document is a handwritten page (.ncc). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class ReadingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, not stored values, so each use asks MainActivity again and sees the
     * managers as they are after each open and close.
     */
    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!

    /** The current page's materials by kind; a stroke with its number of points. */
    private fun materials() = panel.getCurrentPage().getAllMaterials().map { (it as? Pen)?.let { p -> "Pen" + p.pointCount } ?: it.javaClass.simpleName }

    @Test
    fun aNoteWithAHandwrittenPageOpensOnTheReadingScreen() {
        launchPastConsent(rule).use { scenario ->
            val (item, ncc) = pageNote(panel, "Page note")
            openPageNote(rule, item, ncc)
            scenario.onActivity { a ->
                assertEquals(Screen.READING, a.getFragmentState())
                assertTrue(reading.editorState.getCurrentDocInfo() is NoteDocInfo)
                assertEquals(File(ncc).absolutePath, panel.notePath)
                assertEquals(1, panel.pageCount())
                assertTrue(reading.editorState.viewScale > 0f)
                shot(a, "reading-page")
            }
            backToShelf(rule, scenario)
        }
    }

    /** Sync tells a changed note by its raised usn (NoteInfo.usn); a note only looked at keeps its usn. */
    @Test
    fun aWrittenNoteIsSavedWithARaisedUsnAndOneOnlyLookedAtKeepsIt() {
        launchPastConsent(rule).use { scenario ->
            val (item, ncc) = pageNote(panel, "Usn note")
            // This is a lambda so that each call reads the usn from the note file on disk as it
            // stands at that moment.
            val usn = { NoteStore.readNoteInfoFromPath(ncc)!!.usn }
            val created = usn()
            openPageNote(rule, item, ncc)
            backToShelf(rule, scenario)
            val looked = usn()
            // Opening the note and going back without writing must leave the file's usn as it was
            // at creation.
            assertEquals(created, looked)
            openPageNote(rule, item, ncc)
            penStroke(rule, scenario)
            backToShelf(rule, scenario)
            // One stroke and a close raise the usn by exactly one: a usn of 3 after looking must
            // read 4 here.
            assertEquals(looked + 1, usn())
        }
    }

    /** A timed save that finds the note still being saved is tried again 100 ms later. */
    @Test
    fun aTimedSaveThatFindsTheNoteBeingSavedIsTriedAgain() {
        launchPastConsent(rule).use { scenario ->
            val (item, ncc) = pageNote(panel, "Retry note")
            openPageNote(rule, item, ncc)
            penStroke(rule, scenario)
            rule.idle()
            // rule.idle runs the looper five times, so the stroke has reached the page and made it
            // dirty before the save is forced.
            assertTrue(panel.isDirty())
            val saving = panel.getNoteFileManager().saving
            // While this flag is set, any save attempt finds the note still being saved.
            saving.set(true)
            reading.editorState.selectListener.scheduleSave(0, true)
            Thread.sleep(150)
            saving.set(false)
            // With attempts 100 ms apart, the ones near 0 ms and 100 ms find the flag still set.
            // Only an attempt after it is cleared at 150 ms can save, so the note turns clean
            // within 5 s only if the save is tried again.
            rule.waitFor("the note saved", 5) { !panel.isDirty() }
            backToShelf(rule, scenario)
        }
    }

    @Test
    fun backToTheBookshelfSavesTheNoteAndItsCoverAndItReopensTheSame() {
        launchPastConsent(rule).use { scenario ->
            val (item, ncc) = pageNote(panel, "Back note")
            openPageNote(rule, item, ncc)
            penStroke(rule, scenario)
            backToShelf(rule, scenario)
            // The cover is taken off the main thread, which marks the item ready when done.
            rule.waitUntil(30_000) { item.ready }
            scenario.onActivity { a ->
                assertEquals(Screen.BOOK_SHELF, a.getFragmentState())
                assertNotNull(item.thumbCover)
                val info = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!).load()!!
                assertTrue(File(info.thumbCoverFileName).isFile)
                // The page as saved in the note's file.
                val saved = Page.newPage(panel)
                // A fresh Page loads the page file from disk, so the check sees what was written
                // rather than the page in memory.
                assertTrue(saved.loadPage(panel.getCurrentPage().filePath))
                // penStroke sends 12 points (one down, ten moves, one up), and all 12 must be
                // saved in a single Pen.
                assertEquals(listOf("Pen12"), saved.getMaterials().map { "Pen" + (it as Pen).pointCount })
            }
            openPageNote(rule, item, ncc)
            scenario.onActivity { a ->
                assertEquals(Screen.READING, a.getFragmentState())
                assertEquals(listOf("Pen12"), materials())
            }
            backToShelf(rule, scenario)
        }
    }
}
