/*
 * Drives the reading screen of MainActivity under Robolectric in a landscape window, one path per
 * test: broadcasts exchanged with another notes app, the doc-window plugin, the splitter drag, the
 * log file, the cloud-sync recorder and reordering a card's items. Each test launches past the
 * consent screen, makes a note with pageNote, opens it with open and leaves with back, so the next
 * test starts from the bookshelf. idle and waitFor run the main looper's queued tasks, so posted
 * work and broadcasts land before each check. The log test must run first, and NAME_ASCENDING
 * ordering puts its name first.
 */
package net.britefen.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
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
import excerpt.StringItem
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
    /**
     * The rule starts no activity itself; it only waits on and queries the Compose content of the
     * activity each test launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, not stored values, so each use fetches the manager again and a later test
     * never holds an earlier activity's objects; panel throws if the editor has no panel manager
     * yet.
     */
    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!

    /**
     * Callers wrap the scenario in use, which closes the activity when the test ends.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        val s = launchPastConsent(rule)
        return s
    }

    /**
     * Runs five rounds of a 100 ms sleep, then the main looper's queue, then a Compose settle, so
     * work posted during a round is still run before returning.
     */
    private fun idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    /**
     * Polls for up to 30,000 ms and runs the looper before each check, since a condition that
     * depends on posted work would otherwise never turn true; what names the wait if it times out.
     */
    private fun waitFor(what: String, cond: () -> Boolean) =
        rule.waitUntil(what, 30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** A bookshelf note with a blank handwritten page made by the panel's NoteManager in its doc folder. */
    private fun open(item: BookshelfValdeVio, ncc: String) {
        // Order matters: the page file must exist and loading must have stopped before
        // openReading, then the wait holds until the panel shows exactly this note.
        waitFor("the page written") { File(ncc).isFile && !panel.getNoteFileManager().isLoading() }
        assertTrue(item.openReading())
        waitFor("note open") { panel.notePath == ncc }
        idle()
    }

    /**
     * Walks the classic view tree depth first and collects every EditText, because the card
     * window's text fields are found as Android views rather than Compose nodes.
     */
    private fun editTexts(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) } else emptyList()

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A null openDoc marks the return to the bookshelf.
        waitFor("bookshelf") { reading.openDoc == null }
        idle()
    }

    /**
     * Sends an intent whose action is "net.britefen.action." plus action, marked as coming from
     * package com.other.notes with display name "Other Notes", the name the tip is expected to
     * show.
     */
    private fun fromOtherApp(scenario: ActivityScenario<MainActivity>, action: String, note: String) {
        scenario.onActivity {
            it.sendBroadcast(Intent("net.britefen.action.$action").putExtra("note", note)
                .putExtra("package", "com.other.notes").putExtra("app", "Other Notes"))
        }
        idle()
    }

    /**
     * Counts response intents for this note that carry the app's own package. broadcastIntents
     * keeps every intent sent in the test, so the count grows with each answer.
     */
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

    /**
     * The order is request, then one answer, then the other app's response, which locks writing
     * and shows the tip, then note_closed, which unlocks. After back, no ReadingBroadcastManager
     * may remain registered.
     */
    @Test
    fun theCompanionAppIsAnsweredAndLocksTheNoteWithItsNameInTheTipOnlyWhileTheReadingScreenShows() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Shared note")
            open(item, ncc)
            fromOtherApp(scenario, "request_is_opened_note", ncc)
            assertEquals(1, answers(scenario, ncc))
            fromOtherApp(scenario, "response_note_is_opened", ncc) // the other app has it open
            assertTrue(panel.isLockWrite())
            assertTrue(rule.shown("Opened by Other Notes"))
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
            // Exactly one listener must be registered; a second registration of the same plugin
            // would make the count 2.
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
            // The handle's x is the screen width times the fraction, so a width of 800 and a
            // fraction of 0.5 give x 400. Its y is halfway between the top bar's bottom and the
            // root's height.
            val start = reading.splitter.fraction
            val root = rule.onAllNodes(isRoot())[0]
            val height = root.fetchSemanticsNode().size.height
            var bar = 0f
            // The bar's height is the button size plus the vertical padding above and below it.
            scenario.onActivity { bar = it.resources.getDimension(R.dimen.top_bar_button_size) + 2 * it.resources.getDimension(R.dimen.top_bar_padding_vertical) }
            val handle = Offset(reading.getScreenWidth() * start, (bar + height) / 2)
            // a long press on the handle, then a drag of 80 px to the right
            root.performTouchInput { down(handle); advanceEventTime(1000); moveBy(Offset(40f, 0f)); moveBy(Offset(40f, 0f)); up() }
            idle()
            // An 80 px drag adds 80 / width to the fraction, for example 0.1 on an 800 px width,
            // checked within 0.01.
            assertEquals(start + 80f / reading.getScreenWidth(), reading.splitter.fraction, 0.01f)
            // The second drag starts where the handle now sits and moves 80 px back, so the
            // fraction returns to its starting value.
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
            // File equality compares paths, so the log must sit at exactly NOTE_DIR/log/note.log.
            assertEquals(log, XLog.getLogFile())
            assertTrue(log.isFile)
        }
    }

    @Test
    fun aNewNoteInTheOpenNotesFolderIsRecordedForCloudSync() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Synced note")
            open(item, ncc) // the note folder is now the opened note's
            // Creates the note in the opened note's own folder; the !! fails the test if
            // createNote returns null.
            val added = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, File(ncc).parent, null, false)!!
            val recorder = File(PanelManager.getNoteActionRecorderFilePath())
            // Passes only once the recorder file exists and its text contains the new note's file
            // name.
            waitFor("add recorded") { recorder.isFile && recorder.readText().contains(File(added.notePath).name) }
            back(scenario)
        }
    }

    // The card window's rows are dragged by their handles over other items (KeyUtils.isValidKey), not over the add row.
    @Test
    @Config(qualifiers = "w1200dp-h800dp-land-mdpi")
    fun theCardWindowsItemsAreReorderedByTheirHandles() {
        launch().use { scenario ->
            val (item, ncc) = pageNote(panel, "Reordered note")
            open(item, ncc)
            // The pane's current page is set asynchronously after the open.
            waitFor("the map") { reading.paneState.getCurrentPage() != null }
            val map = reading.paneState.getCurrentPage()!!
            // single() fails unless the new note's map has exactly one card.
            val card = map.cards.single()
            scenario.onActivity { card.excerptedItems.addAll(listOf(StringItem(card, "one"), StringItem(card, "two"), StringItem(card, "three"))) }
            // Maps the card's centre through the map transform into pane coordinates; adding the
            // pane's window bounds then gives the tap point.
            val at = floatArrayOf(card.appearance!!.centerX, card.appearance!!.centerY).also { map.appearance!!.mapTransform.mapPoints(it) }
            val origin = reading.paneState.getLayoutCoordinates()!!.boundsInWindow()
            val root = rule.onAllNodes(isRoot())[0]
            root.performTouchInput { click(Offset(origin.left + at[0], origin.top + at[1])) }
            idle()
            rule.onNodeWithText("Card menu edit").performClick()
            idle()
            // The manage button is taken to be the topmost clickable node measuring 24 by 24 px.
            val manage = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 24 && it.size.height == 24 }.minBy { it.boundsInWindow.top }
            root.performTouchInput { click(manage.boundsInWindow.center) }
            idle()
            // Each row is 420 px (mdpi) wide; its text field starts 43 px in.
            val rows = FloatArray(2)
            var left = 0f
            // rows holds the window y of the centres of the text fields for "one" and "two"; left
            // is the row's left edge.
            scenario.onActivity { a ->
                listOf("one", "two").forEachIndexed { i, t -> val e = editTexts(a.window.decorView).single { it.text.toString() == t }; val xy = IntArray(2).also { e.getLocationInWindow(it) }; rows[i] = xy[1] + e.height / 2f; left = xy[0] - 43f }
            }
            // The first row's handle is taken along the row to the list's edge (x = 0: reorderable-jvm takes a drag
            // only there) and on down into the second row, which is dragged 48 px: past the third, within one move
            // (the test's dispatcher ends the drag at the move that starts it).
            root.performTouchInput { down(Offset(left + 408f, rows[0] + 11)); moveTo(Offset(left, rows[1] + 19)); up() }
            waitFor("reordered") { card.excerptedItems.map { (it as StringItem).text } == listOf("one", "three", "two") }
            // The first back press closes only the card window; back then returns to the
            // bookshelf.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("the card window closed") { !reading.pageControl.isAddSheetVisible }
            back(scenario)
        }
    }
}
