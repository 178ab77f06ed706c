/*
 * Drives MainActivity's bookshelf through Compose test input under Robolectric, in one test that
 * calls private step methods in a fixed order, where later steps use items made by earlier ones:
 * Alpha, the PDFs Paper and Letter, and the notes One and Two. State that outlives an activity
 * sits in MainActivity's companion, so freshProcess resets it by reflection before and after the
 * test and on every restart. launch starts the app with storage granted and taps through the
 * consent. restart first waits until the shelf's file on disk matches the shelf in memory, then
 * resets and starts again.
 */
package net.britefen.reader

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import app.ui.ScreenMaskManager
import net.britefen.reader.settings.SettingsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import bookshelf.BookItem
import bookshelf.BookshelfValdeVio
import net.britefen.reader.bookshelf.BookshelfManager
import net.britefen.reader.sidefeature.AgreementWindow.AgreementType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfXmlFactory
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * At mdpi one dp is one pixel, so on this 800 by 600 landscape screen the fixed pixel offsets used
 * for taps below land on the same spots each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class BookshelfTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use reads whatever manager the companion holds at that moment.
     */
    private val shelf get() = MainActivity.getBookshelfManager()
    /** The activity a test started, closed after it even when the test fails. */
    private var current: ActivityScenario<MainActivity>? = null

    /** What a new process starts with: the managers live in MainActivity's companion. */
    @Before
    @After
    fun freshProcess() {
        // The previous activity is closed before its state is cleared, so it cannot go on touching
        // the managers that are being reset.
        current?.close()
        current = null
        // The overlays and the shelf's menus, sections and selection live in the companion too.
        (ScreenMaskManager::class.java.getDeclaredField("masks\$delegate").apply { isAccessible = true }
            .get(MainActivity.getToastHost()) as MutableState<List<*>>).value = emptyList<Any>()
        (MainActivity::class.java.getDeclaredField("settingsManager").apply { isAccessible = true }.get(null) as SettingsManager).dismiss()
        // The calls below put the section, editor, adding menu, current bookshelf, its store and
        // the doc-resource storage and database back to empty. This stops a start from carrying
        // over anything an earlier start set up.
        shelf.showMindMaps()
        MainActivity.getReadingManager().editorState.reset()
        shelf.setAddingMenuVisible(false)
        shelf.setCurrentBookshelf(null)
        shelf.setBookshelfStore(null)
        MainActivity.getDocResManager().storage = null
        MainActivity.getDocResManager().docResDatabase = null
        // fragmentState is a static field in the companion, so get(null) reads it; SPLASH is the
        // screen the first start shows, with the consent.
        @Suppress("UNCHECKED_CAST")
        (MainActivity::class.java.getDeclaredField("fragmentState").apply { isAccessible = true }
            .get(null) as MutableState<Screen>).value = Screen.SPLASH
        // Clears the static base path, so the next start has to set it again.
        AppStorage::class.java.getDeclaredField("basePath").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app again on the same device, with or without storage access. */
    private fun start(intent: Intent?, storage: Boolean): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The grant or denial is set before launch, so the activity sees it while it starts.
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        else shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // A null intent means a plain start of MainActivity, as the restart in restart and the
        // storage-less start at the end use.
        val s = ActivityScenario.launch<MainActivity>(intent ?: Intent(app, MainActivity::class.java))
        // Recorded so that freshProcess closes it, even when a later step fails.
        current = s
        rule.waitForIdle()
        return s
    }

    private fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric allows every app op: all-files access then follows the permission, as on a device.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        // The scenario is kept in current, like the ones from start, so the next reset closes it.
        val s = launchWithStorage()
        current = s
        rule.waitForIdle()
        // Only this first start taps "Agree"; restart and the last start go on without it.
        rule.onNodeWithText("Agree").performClick()
        rule.waitForIdle()
        return s
    }

    /** Waits until the bookshelf info file holds the library as shown, then starts the app anew. */
    private fun restart(s: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        // The !! fails the step if the shelf has no file yet.
        val file = shelf.storage!!
        // The shelf is written in the background, so the test polls for up to 5 s, serialising the
        // current shelf and comparing it byte for byte with the file. For example, after two
        // "Create folder" taps the file must hold both folders before the reset, or the new start
        // would show fewer.
        rule.waitUntil(5000) {
            val out = ByteArrayOutputStream()
            BookshelfXmlFactory().toXml(shelf.getCurrentShelf()!!, out)
            file.read().contentEquals(out.toByteArray())
        }
        // The reset happens only after the file matches, so nothing written late is lost when the
        // managers are cleared.
        freshProcess()
        return start(null, true)
    }

    private fun tapAdd() {
        // The point (750, 543) lies near the bottom right corner of the 800 by 600 root, where the
        // adding button sits.
        rule.onRoot().performTouchInput { click(Offset(750f, 543f)) }
        rule.waitForIdle()
    }

    /** Taps an item's cover, which sits above its title. */
    private fun tapCover(name: String, index: Int = 0) {
        // index picks one of several items with the same title. With two "New folder" items, index
        // 1 taps the second.
        val b = rule.onAllNodesWithText(name)[index].fetchSemanticsNode().boundsInRoot
        Thread.sleep(250)
        // The cover is drawn above its title, so the tap goes 60 px above the title's top, at its
        // centre x.
        rule.onRoot().performTouchInput { click(Offset(b.center.x, b.top - 60f)) }
        rule.waitForIdle()
    }

    private fun addFromMenu(entry: String) {
        tapAdd()
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    /** Waits, running the main looper, until [cond] holds (work started off the main thread sets it). */
    private fun until(cond: () -> Boolean) {
        // Each poll idles the main looper, so results posted from background work get to run; the
        // wait fails after 30 s.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
        rule.waitForIdle()
    }

    /** An item's buttons sit around its title: the "more" button at its end, the favourite on the cover's top end. */
    private fun title(name: String, i: Int = 0) = rule.onAllNodesWithText(name)[i].fetchSemanticsNode().boundsInRoot
    private fun itemMenu(name: String, i: Int = 0) = title(name, i).let { rule.tapNear(Offset(it.right + 16f, it.center.y)) }
    /**
     * For example, a title whose right edge is 200 and whose top is 400 gets its favourite tap at
     * (220, 250).
     */
    private fun favourite(name: String) = title(name).let { rule.tapNear(Offset(it.right + 20f, it.top - 150f)) }
    /**
     * A tap near the root's top-left corner, which the steps use to open the side panel.
     */
    private fun sidePanel() = rule.tapNear(Offset.Zero)

    /** The adding menu's "Import PDF", answered by the document picker with [name].pdf. */
    private fun importPdf(s: ActivityScenario<MainActivity>, name: String) {
        addFromMenu("Import PDF")
        val f = a6Pdf(name)
        s.onActivity { a ->
            val r = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.action)
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // The import finishes off the main thread, so the step waits until the item's name shows
        // on the shelf.
        until { rule.shown(name) }
    }

    /**
     * The !! fails the step if no note is created; the wait lets the new item be composed before
     * anything taps it.
     */
    private fun note(title: String) = shelf.createValdeVio(title)!!.also { rule.waitForIdle() }

    /** Back from READING: the note is closed at the end of a background task. */
    private fun backFromReading(s: ActivityScenario<MainActivity>) {
        rule.back(s)
        // Both conditions are needed, because the screen can be back on the shelf while the note
        // is still being closed.
        until { MainActivity.getReadingManager().openDoc == null && screen(s) == Screen.BOOK_SHELF }
    }

    /**
     * A depth-first walk of the view tree that collects every EditText; any other leaf view adds
     * nothing.
     */
    private fun editText(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { editText(g.getChildAt(it)) } } ?: emptyList()

    /** Types [name] into the open item menu's name field, which shows [old]. */
    private fun rename(s: ActivityScenario<MainActivity>, old: String, name: String) {
        // The name field is found as the EditText that shows the old name, and its text is set on
        // the View itself. first throws if no field shows old.
        s.onActivity { a -> editText(a.window.decorView).first { it.text.toString() == old }.setText(name) }
        rule.waitForIdle()
    }

    /**
     * Every job of the shelf, one after the other in one test: MainActivity's companion managers
     * outlive a test, and a second test of this class that starts the app anew never gets Compose
     * idle under Robolectric. Each step starts and ends on the root folder of the bookshelf.
     */
    @Test
    fun everyBookshelfJobFromTheStart() {
        // The order matters: each step expects the items and screen left by the one before.
        var s = launch()
        s = foldersAreKeptAndCanBeBrowsed(s)
        itemMenuRenamesRecyclesRestoresAndDeletes(s)
        pdfsPickedFromTheAddingMenuAreImported(s)
        newNotesFromTheAddingMenuOpenInReading(s)
        favouriteToggleListsItemsUnderFavourites()
        sideBarSectionsFilterTheLibrary()
        longPressStartsSelectingAndTapsSelectMore(s)
        openedNoteGoesToReadingAndBackUpdatesIt(s)
        settingsOverlayKeepsTheTurnOffPushSwitch(s)
        sidePanelOpensTheAgreementWindowOnEitherTab(s)
        backClosesSettingsThenTheAddingMenuThenLeavesTheFolder(s)
        // The last part runs in a fresh process without storage access; the hint offers Exit, and
        // the activity must be finishing after it.
        freshProcess()
        s = start(null, false)
        rule.tap("Storage access needed")
        rule.onNodeWithText("Exit").assertExists()
        rule.tap("Exit")
        assertTrue(on(s) { it.isFinishing })
        noExitOnDestroy(s)
    }

    private fun foldersAreKeptAndCanBeBrowsed(s0: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        addFromMenu("Create folder")
        addFromMenu("Create folder")
        // Two "Create folder" taps give two items that share the name "New folder".
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        val s = restart(s0)
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        // Opens the second folder. Inside it the empty hint shows and just one "New folder" text
        // is left.
        tapCover("New folder", 1)
        rule.onNodeWithText("Nothing here yet").assertExists()
        rule.onAllNodesWithText("New folder").assertCountEquals(1)
        // "All" returns to the view where both folders show again.
        rule.tap("All")
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        return s
    }

    private fun itemMenuRenamesRecyclesRestoresAndDeletes(s: ActivityScenario<MainActivity>) {
        // The second folder becomes Alpha; the one still called "New folder" is then index 0 and
        // becomes Beta.
        itemMenu("New folder", 1)
        rename(s, "New folder", "Alpha")
        itemMenu("New folder")
        rename(s, "New folder", "Beta")
        rule.onNodeWithText("Alpha").assertExists()
        itemMenu("Alpha")
        rule.tap("Move to recycle bin")
        itemMenu("Beta")
        rule.tap("Move to recycle bin")
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.tap("Recycle bin")
        itemMenu("Alpha")
        rule.tap("Restore")
        // Restore takes Alpha out of the recycle bin, so the bin no longer lists it.
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        itemMenu("Beta")
        rule.tap("Delete")
        // The delete completes in the background, so the step waits for the empty-bin message.
        until { rule.shown("The recycle bin is empty") }
        rule.tap("Mind notes")
        // At this point the root holds only Alpha: Beta was deleted for good and nothing else has
        // been made yet.
        assertEquals(listOf("Alpha"), shelf.getCurrentFolder()!!.getItems().map { it.displayName })
        rule.onNodeWithText("Alpha").assertExists()
    }

    private fun pdfsPickedFromTheAddingMenuAreImported(s: ActivityScenario<MainActivity>) {
        importPdf(s, "Paper")
        importPdf(s, "Letter")
        // Importing switches the shelf to the DOC section.
        assertEquals(BookshelfManager.ShelfSection.DOC, shelf.getSection())
        // The record count is checked only after no BookItem is still importing; by then the
        // database holds exactly the two PDFs.
        until { shelf.getCurrentFolder()!!.getItems().none { (it as? BookItem)?.isImporting == true } }
        assertEquals(2, MainActivity.getDocResManager().docResDatabase!!.items.size)
        rule.tap("Mind notes")
        rule.onNodeWithText("Paper").assertDoesNotExist()
    }

    private fun newNotesFromTheAddingMenuOpenInReading(s: ActivityScenario<MainActivity>) {
        // Each "Create mind note" opens the new note on the READING screen, so the step goes back
        // each time; this leaves two "New mind note" items.
        repeat(2) {
            addFromMenu("Create mind note")
            assertEquals(Screen.READING, screen(s))
            backFromReading(s)
        }
        rule.onAllNodesWithText("New mind note").assertCountEquals(2)
    }

    private fun favouriteToggleListsItemsUnderFavourites() {
        note("One")
        note("Two")
        // The favourite control toggles: One and Two are marked, then One is unmarked while
        // Favourites shows, so One leaves that list.
        favourite("One")
        favourite("Two")
        rule.tap("Favourites")
        rule.onNodeWithText("One").assertExists()
        rule.onNodeWithText("Two").assertExists()
        favourite("One")
        rule.onNodeWithText("One").assertDoesNotExist()
        rule.onNodeWithText("Two").assertExists()
        rule.tap("Mind notes")
    }

    private fun sideBarSectionsFilterTheLibrary() {
        // The flag is set on the item directly rather than through the item menu, and the section
        // filters then leave Gone out of Documents and Mind notes.
        note("Gone").isRecycled = true
        rule.tap("Documents")
        for (n in listOf("Alpha", "One", "Paper")) rule.onNodeWithText(n).assertExists()
        rule.onNodeWithText("Gone").assertDoesNotExist()
        rule.tap("Recycle bin")
        rule.onNodeWithText("Gone").assertExists()
        rule.onNodeWithText("One").assertDoesNotExist()
        rule.tap("Mind notes")
        for (n in listOf("Alpha", "One")) rule.onNodeWithText(n).assertExists()
        for (n in listOf("Paper", "Gone")) rule.onNodeWithText(n).assertDoesNotExist()
    }

    private fun longPressStartsSelectingAndTapsSelectMore(s: ActivityScenario<MainActivity>) {
        val items = shelf.getCurrentFolder()!!.getItems()
        val one = items.first { it.displayName == "One" }
        val two = items.first { it.displayName == "Two" }
        val b = title("One")
        Thread.sleep(250)
        // The long press hits the same spot above the title that tapCover uses.
        rule.onAllNodes(isRoot())[0].performTouchInput { longClick(Offset(b.center.x, b.top - 60f)) }
        rule.waitForIdle()
        assertTrue(shelf.isSelectionMode() && one.selected.value)
        Thread.sleep(250)
        // In selection mode a tap on a cover selects the item, so the screen stays on the
        // bookshelf.
        tapCover("Two")
        assertTrue(two.selected.value)
        assertEquals(Screen.BOOK_SHELF, screen(s))
        rule.back(s)
        assertFalse(shelf.isSelectionMode())
        // Back ends selection mode, but the flags are cleared here so later steps start with
        // nothing selected.
        one.selected.value = false
        two.selected.value = false
    }

    private fun openedNoteGoesToReadingAndBackUpdatesIt(s: ActivityScenario<MainActivity>) {
        // The cast fails the step if One is not a note item.
        val one = shelf.getCurrentFolder()!!.getItems().first { it.displayName == "One" } as BookshelfValdeVio
        Thread.sleep(250)
        tapCover("One")
        until { screen(s) == Screen.READING }
        // The note is renamed on the open document; going back has to carry the new name to its
        // bookshelf item.
        MainActivity.getReadingManager().openDoc!!.noteName = "One renamed"
        backFromReading(s)
        until { one.ready && rule.shown("One renamed") }
    }

    private fun settingsOverlayKeepsTheTurnOffPushSwitch(s: ActivityScenario<MainActivity>) {
        sidePanel()
        rule.tap("Settings")
        rule.tap("Turn off push notifications")
        // The switch starts from the default false here, so one tap must write true.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE)
        until { prefs.getBoolean("is_turn_off_push", false) }
        rule.back(s)
        assertFalse(on(s) { it.getSettingsManager().isVisible })
    }

    private fun sidePanelOpensTheAgreementWindowOnEitherTab(s: ActivityScenario<MainActivity>) {
        sidePanel()
        rule.tap("User Agreement")
        // The window is read after the tap, and its selectedPolicy follows the tab that is shown.
        val window = on(s) { it.getAgreementWindow() }
        assertEquals(AgreementType.USER_AGREEMENT, window.selectedPolicy)
        rule.tap("Privacy Policy")
        assertEquals(AgreementType.PRIVACY_POLICY, window.selectedPolicy)
        rule.tap("Cancel")
        // Cancel hides the window's mask.
        assertFalse(window.showMask)
    }

    private fun backClosesSettingsThenTheAddingMenuThenLeavesTheFolder(s: ActivityScenario<MainActivity>) {
        Thread.sleep(250)
        // Alpha is an empty folder: the step opens it, expands the adding menu and opens settings.
        // Back then closes settings first, then the menu, and only then leaves the folder.
        tapCover("Alpha")
        tapAdd()
        sidePanel()
        rule.tap("Settings")
        rule.back(s)
        assertFalse(on(s) { it.getSettingsManager().isVisible })
        assertTrue(shelf.isAddingMenuExpanded)
        rule.back(s)
        assertFalse(shelf.isAddingMenuExpanded)
        rule.onNodeWithText("Nothing here yet").assertExists()
        rule.back(s)
        rule.onNodeWithText("Alpha").assertExists()
    }

    /** The exit's onDestroy (save, kill in 1 s) leaves Compose never idle under Robolectric: not run here. */
    private fun noExitOnDestroy(s: ActivityScenario<MainActivity>) = s.onActivity { a ->
        (MainActivity::class.java.getDeclaredField("exitRequested").apply { isAccessible = true }.get(a) as AtomicBoolean).set(false)
    }
}
