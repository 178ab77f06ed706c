package net.britefen.reader

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.gson.NoteInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import valdevio.ValdeVioInfoFileManager

/** The READING screen: a bookshelf note whose document is a handwritten page (.ncc). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class ReadingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!

    private fun launch(): ActivityScenario<MainActivity> {
        val s = launchPastConsent(rule)
        return s
    }

    private fun idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    /** A bookshelf note with a blank handwritten page made by the panel's NoteManager in its doc folder. */
    /** Opens the note as the bookshelf does; its page opens off the main thread. */
    private fun open(item: BookshelfValdeVio, ncc: String) {
        assertTrue(item.openReading())
        val want = File(ncc).absolutePath
        try {
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); panel.notePath == want }
        } catch (e: Throwable) {
            throw AssertionError("$want not open: panel holds ${panel.notePath}, doc ${reading.editorState.getCurrentDocInfo()}", e)
        }
        idle()
    }

    /** Back to the bookshelf; the note is closed at the end of the background cover task. */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); reading.openDoc == null }
        idle()
    }

    /** The current page's materials by kind; a stroke with its number of points. */
    private fun materials() = panel.getCurrentPage().getAllMaterials().map { (it as? Pen)?.let { p -> "Pen" + p.pointCount } ?: it.javaClass.simpleName }

    /** A pen stroke from (100, 200) to (265, 255) on the doc view. */
    private fun stroke(down: (MotionEvent) -> Unit) {
        val t = android.os.SystemClock.uptimeMillis()
        for (k in 0..11) {
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply { x = 100f + k * 15; y = 200f + k * 5; pressure = 0.5f; size = 1f }
            val action = if (k == 0) MotionEvent.ACTION_DOWN else if (k == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            down(MotionEvent.obtain(t, t + k * 10, action, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }

    private fun shot(a: MainActivity, name: String) {
        val view = a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aNoteWithAHandwrittenPageOpensOnTheReadingScreen() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Page note")
            open(item, ncc)
            scenario.onActivity { a ->
                assertEquals(Screen.READING, a.getFragmentState())
                assertTrue(reading.editorState.getCurrentDocInfo() is NoteDocInfo)
                assertEquals(File(ncc).absolutePath, panel.notePath)
                assertEquals(1, panel.pageCount())
                assertTrue(reading.editorState.viewScale > 0f)
                shot(a, "reading-page")
            }
            back(scenario)
        }
    }

    @Test
    fun backToTheBookshelfSavesTheNoteAndItsCoverAndItReopensTheSame() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Back note")
            open(item, ncc)
            // The pen of the doc toolbar, then a stroke on the page.
            rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(556f, 140f)) }
            idle()
            scenario.onActivity { stroke { panel.getView().dispatchTouchEvent(it) } }
            back(scenario)
            // The cover is taken off the main thread, which marks the item ready when done.
            rule.waitUntil(30_000) { item.ready }
            scenario.onActivity { a ->
                assertEquals(Screen.BOOK_SHELF, a.getFragmentState())
                assertNotNull(item.thumbCover)
                val info = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!).load()!!
                assertTrue(File(info.thumbCoverFileName).isFile)
                // The page as saved in the note's file.
                val saved = Page.newPage(panel)
                assertTrue(saved.loadPage(panel.getCurrentPage().filePath))
                assertEquals(listOf("Pen12"), saved.getMaterials().map { "Pen" + (it as Pen).pointCount })
            }
            open(item, ncc)
            scenario.onActivity { a ->
                assertEquals(Screen.READING, a.getFragmentState())
                assertEquals(listOf("Pen12"), materials())
            }
            back(scenario)
        }
    }
}
