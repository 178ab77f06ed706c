package net.britefen.reader

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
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
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.PanelManager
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
import valdevio.ValdeVioInfoFileManager

/** Editing a handwritten page on the READING screen by touch; each job's page is saved and reopened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class EditingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!

    private fun until(what: String, cond: () -> Boolean) = try {
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: Throwable) { throw AssertionError("waiting for $what; panel note ${panel.notePath}, doc ${reading.editorState.getCurrentDocInfo()?.getName()}, materials ${materials()}", e) }

    private fun idle() = repeat(3) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    /** Starts MainActivity past the consent, then opens a new note with one blank handwritten page. */
    private fun edit(title: String, open: Boolean = true, job: (ActivityScenario<MainActivity>, Note) -> Unit) {
        launchWithStorage().use { s ->
            rule.waitForIdle()
            var screen: Screen? = null
            s.onActivity { screen = it.getFragmentState() }
            if (screen == Screen.SPLASH) rule.onNodeWithText("Agree").performClick()
            rule.waitForIdle()
            val note = Note(title)
            if (open) note.open()
            job(s, note)
            if (reading.openDoc != null) note.back(s)
        }
    }

    inner class Note(title: String) {
        val item: BookshelfValdeVio = MainActivity.getBookshelfManager().createValdeVio(title)!!
        val ncc: String
        val other: String

        init {
            val store = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!)
            val info = store.load()!!
            val files = panel.getNoteFileManager()
            val session = files.createNote(NoteInfo.NoteType.limited, store.getDocDir(), null, false)!!
            info.docs.add(NoteDocInfo(session.noteInfo.id, session.notePath).also { it.doc = info })
            store.save(info)
            ncc = File(session.notePath).absolutePath
            other = files.createNote(NoteInfo.NoteType.limited, store.getDocDir(), null, false)!!.notePath
        }

        fun open() {
            assert(item.openReading())
            until("the note to open") { panel.notePath == ncc }
            idle()
        }

        /** Back to the bookshelf: the note is saved and, at the end of the cover task, closed. */
        fun back(s: ActivityScenario<MainActivity>) {
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            until("the note to close") { reading.openDoc == null }
            until("the cover") { item.ready }
            idle()
        }

        /** Saved by leaving; the panel moves to another note and forgets this one, which opens again from its file. */
        fun reopen(s: ActivityScenario<MainActivity>) {
            back(s)
            s.onActivity {
                assert(panel.getNoteFileManager().openNote(other))
                PanelManager.notePool.removeNote(ncc, true)
            }
            open()
        }
    }

    private fun materials() = panel.getCurrentPage()?.getAllMaterials().orEmpty().map { it.javaClass.simpleName }

    private fun pens() = panel.getCurrentPage().getAllMaterials().filterIsInstance<Pen>()

    private fun tap(x: Float, y: Float) {
        rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(x, y)) }
        idle()
    }

    /** The pen of the doc toolbar: the first tap takes it up, each further tap moves to its next colour. */
    private fun tapPen() = tap(556f, 140f)

    /** A stylus line through the given points of the doc view (its eraser end with eraser = true). */
    private fun line(s: ActivityScenario<MainActivity>, vararg xy: Float, eraser: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        val n = xy.size / 2
        val steps = (n - 1) * 6
        s.onActivity {
            for (k in 0..steps) {
                val i = minOf(k / 6, n - 2)
                val f = (k - i * 6) / 6f
                val p = MotionEvent.PointerProperties().apply { id = 0; toolType = if (eraser) MotionEvent.TOOL_TYPE_ERASER else MotionEvent.TOOL_TYPE_STYLUS }
                val c = MotionEvent.PointerCoords().apply {
                    x = xy[2 * i] + (xy[2 * i + 2] - xy[2 * i]) * f; y = xy[2 * i + 1] + (xy[2 * i + 3] - xy[2 * i + 1]) * f; pressure = 0.5f; size = 1f
                }
                val action = if (k == 0) MotionEvent.ACTION_DOWN else if (k == steps) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, action, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
            }
        }
        idle()
    }

    @Test
    fun penStrokesKeepTheirColourAndWidth() = edit("Pen note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        // the second tap: the next colour; then a wider pen
        tapPen()
        panel.getNoteUserData().pens[0].apply { widths = floatArrayOf(widths[0], 9f); widthIndex = 1 }
        line(s, 100f, 300f, 300f, 300f)
        note.reopen(s)
        val (a, b) = pens()
        assertEquals(listOf(0xFF010002.toInt(), 0xFFF11C46.toInt(), 9f), listOf(a.color, b.color, b.strokeWidth))
    }

    @Test
    fun theEraserEndErasesByStrokeAndByArea() = edit("Erase note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        line(s, 100f, 300f, 300f, 300f)
        panel.setPenPressureMode(PanelManager.SmartMode.material)
        line(s, 200f, 150f, 200f, 250f, eraser = true)
        assertEquals(listOf("Pen"), materials())
        panel.setPenPressureMode(PanelManager.SmartMode.size)
        line(s, 200f, 250f, 200f, 350f, eraser = true)
        // the area eraser cuts the stroke in two
        assertEquals(listOf(true, true), pens().sortedBy { it.rect().left }.let { (a, b) -> listOf(a.rect().right < 170, b.rect().left > 230) })
        // a moment later the stylus writes again
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        note.reopen(s)
        assertEquals(listOf(true, true), pens().sortedBy { it.rect().left }.let { (a, b) -> listOf(a.rect().right < 170, b.rect().left > 230) })
    }

    @Test
    fun strokesAreUndoneAndRedone() = edit("Undo note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        line(s, 100f, 300f, 300f, 300f)
        tap(124f, 28f)
        assertEquals(1, pens().size)
        tap(124f, 28f); tap(172f, 28f)
        note.reopen(s)
        assertEquals(1, pens().size)
    }

    @Test
    fun aLassoSelectionIsMovedAndDeleted() = edit("Select note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        line(s, 100f, 400f, 300f, 400f)
        // the selection tool: a lasso round the first stroke, then a drag from inside it
        s.onActivity { panel.setMode(3); panel.getTouchEventManager().setTextSelectEnabled(false); panel.getTouchEventManager().setRectSelectEnabled(false) }
        line(s, 80f, 170f, 320f, 170f, 320f, 230f, 80f, 230f, 80f, 172f)
        assertEquals(1, panel.getSelectedMaterials().size)
        line(s, 200f, 200f, 200f, 260f)
        assertEquals(listOf(260, 400), pens().map { it.rect().centerY() }.sorted())
        s.onActivity { panel.getSelectionManager().deleteMaterials(panel.currentPage, panel.getSelectedMaterials(), true) }
        note.reopen(s)
        assertEquals(listOf(400), pens().map { it.rect().centerY() })
    }

    @Test
    fun aPageIsAddedVisitedAndTheFirstDeleted() = edit("Pages note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        val pages = panel.drawHandler
        s.onActivity {
            pages.addBlankPage(false)
            assertEquals(0, pages.gotoPage(1, true, false))
            assertEquals(1, panel.currentPageIndex)
            // the written first page is deleted while it shows
            pages.gotoPage(0, true, false)
            pages.deletePage(0, false, panel.note)
            assertEquals(listOf(0, 1), listOf(panel.currentPageIndex, panel.pageCount()))
        }
        note.reopen(s)
        assertEquals(listOf(1, 0), listOf(panel.pageCount(), panel.getCurrentPage().getAllMaterials().size))
    }

    /** Issue #5: a page written and saved while the note is on the shelf opens with it (once order-dependent: see the report). */
    @Test
    fun strokesAndTextSavedEarlierOpenAndShow() = edit("Written note", open = false) { s, note ->
        val files = panel.getNoteFileManager()
        s.onActivity { assertTrue(files.openNote(note.ncc)); panel.setMode(0) }
        line(s, 100f, 200f, 300f, 200f)
        s.onActivity {
            assertNotNull(panel.insertText("Hello", 50f, 300f, 40f, false))
            assertTrue(files.saveCurrentNote())
            assertTrue(files.openNote(note.other))
            PanelManager.notePool.removeNote(note.ncc, true)
        }
        note.open()
        assertEquals(listOf("Pen", "MultiText"), materials())
    }
}
