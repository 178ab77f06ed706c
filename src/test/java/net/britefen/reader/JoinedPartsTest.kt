package net.britefen.reader

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.doc.DocManagerListener
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.XLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import net.britefen.reader.reading.ReadingBroadcastManager
import valdevio.ValdeVioInfoFileManager

/** Parts the first commit left unjoined, each through the program's caller. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class JoinedPartsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!

    private fun launch(): ActivityScenario<MainActivity> {
        val s = launchPastConsent(rule)
        return s
    }

    private fun idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    private fun waitFor(what: String, cond: () -> Boolean) =
        rule.waitUntil(what, 30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** A bookshelf note with a blank handwritten page made by the panel's NoteManager in its doc folder. */
    private fun open(item: BookshelfValdeVio, ncc: String) {
        assertTrue(item.openReading())
        waitFor("note open") { panel.notePath == ncc }
        idle()
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("bookshelf") { reading.openDoc == null }
        idle()
    }

    private fun fromOtherApp(scenario: ActivityScenario<MainActivity>, action: String, note: String) {
        scenario.onActivity {
            it.sendBroadcast(Intent("net.britefen.action.$action").putExtra("note", note)
                .putExtra("package", "com.other.notes").putExtra("app", "Other Notes"))
        }
        idle()
    }

    private fun answers(scenario: ActivityScenario<MainActivity>, note: String): Int {
        var n = 0
        scenario.onActivity { a ->
            n = shadowOf(a.application).broadcastIntents.count {
                it.action == "net.britefen.action.response_note_is_opened" && it.getStringExtra("note") == note &&
                    it.getStringExtra("package") == a.packageName
            }
        }
        return n
    }

    @Test
    fun theCompanionAppIsAnsweredAndLocksTheNoteOnlyWhileTheReadingScreenShows() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Shared note")
            open(item, ncc)
            fromOtherApp(scenario, "request_is_opened_note", ncc)
            assertEquals(1, answers(scenario, ncc))
            fromOtherApp(scenario, "response_note_is_opened", ncc) // the other app has it open
            assertTrue(panel.isLockWrite())
            fromOtherApp(scenario, "note_closed", ncc)
            assertFalse(panel.isLockWrite())
            back(scenario)
            scenario.onActivity { a ->
                assertTrue(shadowOf(a.application).registeredReceivers.none { it.broadcastReceiver is ReadingBroadcastManager })
            }
        }
    }

    @Test
    fun theOpenedPageReachesTheDocWindowThroughItsRegisteredPlugin() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Plugin note")
            open(item, ncc)
            assertEquals(1, PanelPluginRegistry.plugins.count { it is DocManagerListener })
            assertTrue(reading.editorState.isDocOpened())
            back(scenario)
        }
    }

    @Test
    fun theSplitterIsDraggedOnTheReadingScreen() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Split note")
            open(item, ncc)
            val start = reading.splitter.fraction
            val root = rule.onAllNodes(isRoot())[0]
            val height = root.fetchSemanticsNode().size.height
            var bar = 0f
            scenario.onActivity { bar = it.resources.getDimension(R.dimen.top_bar_button_size) + 2 * it.resources.getDimension(R.dimen.top_bar_padding_vertical) }
            val handle = Offset(reading.getScreenWidth() * start, (bar + height) / 2)
            // a long press on the handle, then a drag of 80 px to the right
            root.performTouchInput { down(handle); advanceEventTime(1000); moveBy(Offset(40f, 0f)); moveBy(Offset(40f, 0f)); up() }
            idle()
            assertEquals(start + 80f / reading.getScreenWidth(), reading.splitter.fraction, 0.01f)
            root.performTouchInput { down(handle + Offset(80f, 0f)); advanceEventTime(1000); moveBy(Offset(-40f, 0f)); moveBy(Offset(-40f, 0f)); up() }
            idle()
            assertEquals(start, reading.splitter.fraction, 0.01f)
            back(scenario)
        }
    }

    // XLog's file is opened once per process, at the program's first start (DocWindow.initLibraries), in the
    // storage of the first test: this test runs first (names in order).
    @Test
    fun aLogFileIsOpenedInTheNoteFolderAtTheStart() {
        launch().use {
            val log = File(PanelManager.NOTE_DIR + "/log/note.log")
            assertEquals(log, XLog.getLogFile())
            assertTrue(log.isFile)
        }
    }

    @Test
    fun aNewNoteInTheOpenNotesFolderIsRecordedForCloudSync() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Synced note")
            open(item, ncc) // the note folder is now the opened note's
            val added = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, File(ncc).parent, null, false)!!
            val recorder = File(PanelManager.getNoteActionRecorderFilePath())
            waitFor("add recorded") { recorder.isFile && recorder.readText().contains(File(added.notePath).name) }
            back(scenario)
        }
    }
}
