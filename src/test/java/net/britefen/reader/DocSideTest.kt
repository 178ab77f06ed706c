package net.britefen.reader

import android.graphics.PointF
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.graphics.toArgb
import com.obtenor.paint.drawable.ShapeTool
import excerpt.MarkColor
import java.time.Duration
import mindmap.MindCard
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import app.doc.DocInfo
import app.doc.DrawMode
import app.doc.EraserMode2
import app.doc.ExcerptType
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Pen
import app.doc.DocResInfo
import app.storage.AppStorage
import app.storage.Screen
import valdevio.ValdeVioInfoFileManager
import bookshelf.BookItem
import bookshelf.BookshelfValdeVio
import bookshelf.BookshelfItem
import java.io.File
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import app.doc.DocOcr
import app.ocr.NoteStore
import com.obtenor.paint.gson.NoteInfo
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The document side of the READING screen: tabs, tools, markers, doc files and the doc-resource library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h700dp-land-mdpi")
class DocSideTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val doc get() = reading.editorState
    private val panel get() = doc.getPanelManager()!!
    private val shelf get() = MainActivity.getBookshelfManager()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = launchPastConsent(rule)
    }

    @After
    fun leave() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        if (reading.openDoc != null) back()
        scenario.close()
    }

    private fun idle() = repeat(3) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    private fun waitFor(what: String, seen: () -> Any = { "" }, ms: Long = 30_000, cond: () -> Boolean) = try {
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: Throwable) {
        throw AssertionError("still waiting for $what; seen ${seen()}, panel ${doc.getPanelManager()?.notePath}, doc ${doc.getCurrentDocInfo()?.getName()}, tabs ${tabs().map { it.title }}, map ${reading.paneState.getCurrentPage()?.uuid}, screen ${screen()}", e)
    }

    private fun screen(): Screen? { var x: Screen? = null; scenario.onActivity { x = it.getFragmentState() }; return x }

    private fun tabs(): List<DocInfo> = doc.readingState.getDocInfos()

    /** A PDF of [pages] A6 pages with a black box each. */
    private fun pdf(name: String, pages: Int = 2) = a6Pdf(name, pages) { _, _, c -> c.addRect(20f, 20f, 60f, 60f); c.fill() }

    /** The note file the panel shows for the bookshelf document [item] of the open note. */
    private fun nccOf(item: BookItem) = tabs().filterIsInstance<DocResInfo>().singleOrNull { it.getDocResUuid() == item.uuid }?.getName()?.let { File(it).absolutePath }

    /** Whether the document [item] is the one shown, in its note file. */
    private fun showing(item: BookItem) = (doc.getCurrentDocInfo() as? DocResInfo)?.getDocResUuid() == item.uuid && panel.notePath == nccOf(item)

    /** Taps the bookshelf item; its PDF opens in a note of its own on the READING screen. */
    private fun openFromShelf(item: BookItem) {
        scenario.onActivity { shelf.handleItemClick(item) }
        waitFor("${item.displayName} on the reading screen") { showing(item) }
        idle()
    }

    /** The bookshelf item of the open note. */
    private fun noteItem(uuid: String = reading.openDoc!!.uuid): BookshelfValdeVio {
        var item: BookshelfValdeVio? = null
        shelf.getCurrentShelf()!!.getRootFolder().forEachItem { if (it is BookshelfValdeVio && it.noteUuid == uuid) item = it; item == null }
        return item!!
    }

    /** Back to the bookshelf; the note is closed at the end of the background cover task, which marks its item ready. */
    private fun back() {
        val item = noteItem()
        waitFor("the bookshelf") { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle(); reading.openDoc == null && item?.ready != false }
        idle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        idle()
    }

    private fun tapAt(at: Offset) {
        rule.onAllNodes(isRoot())[0].performTouchInput { click(at) }
        idle()
    }

    /** The menu button at the end of the tabs bar: the rightmost clickable on the tabs' line. */
    private fun tabsMenuButton() {
        val tab = rule.onAllNodes(hasText(tabs()[0].getLabel())).fetchSemanticsNodes().first().boundsInWindow
        val button = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInWindow.center.y in tab.top..tab.bottom }.maxBy { it.boundsInWindow.left }
        tapAt(button.boundsInWindow.center)
    }

    /** Adds the bookshelf document [name] to the open note in a new tab, through the tab menu's window. */
    private fun addInTab(name: String, item: BookItem) {
        tabsMenuButton()
        click("Doc tab menu open doc")
        click(name)
        waitFor("$name in a new tab") { showing(item) }
        // The menu's button again closes the menu.
        tabsMenuButton()
        waitFor("the tab menu closed") { !doc.readingState.tabsRowState.isMenuVisible() }
    }

    /** The floating toolbar's buttons, left to right: pen, eraser, auto, text and rect excerpt, collapse. */
    private fun toolbar(i: Int) {
        val rows = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().groupBy { it.boundsInWindow.center.y }.values
        val row = rows.filter { it.size == 6 }.maxBy { it[0].boundsInWindow.top }
        tapAt(row.sortedBy { it.boundsInWindow.left }[i].boundsInWindow.center)
    }

    /** A stylus line through the given points of the doc view (its eraser end with eraser = true). */
    private fun line(vararg xy: Float, eraser: Boolean = false) {
        stylusLine(scenario, *xy, eraser = eraser)
        idle()
    }

    private fun pens() = panel.getCurrentPage().getAllMaterials().filterIsInstance<Pen>()

    /** The strokes of the current page as its file on disk holds them. */
    private fun savedPens(): List<Pen> = Page.newPage(panel).let { p -> if (p.loadPage(panel.getCurrentPage().filePath)) p.getMaterials().filterIsInstance<Pen>() else emptyList() }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A finger tap on the map view at the centre of [card]. */
    private fun tapCard(card: MindCard) {
        val origin = reading.paneState.getLayoutCoordinates()!!.boundsInWindow()
        val p = floatArrayOf(card.appearance!!.centerX, card.appearance!!.centerY).also { card.board!!.appearance!!.mapTransform.mapPoints(it) }
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { k, action ->
            val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val pc = MotionEvent.PointerCoords().apply { x = origin.left + p[0]; y = origin.top + p[1]; pressure = 1f; size = 1f }
            scenario.onActivity { it.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20L, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        idle()
    }

    /** Back to the bookshelf, and the items and the open note taken off it: the tab tests' window lists the shelf's first items only. */
    private fun forget(vararg more: BookshelfItem) {
        val items = more.toList() + noteItem()
        back()
        // One at a time, as the item menu deletes (each is taken off its folder on an IO thread).
        items.forEach { item ->
            scenario.onActivity { shelf.deleteItem(item) }
            waitFor("${item.displayName} gone") { item.parent == null }
        }
    }

    /** The highlights on the document's first page. */
    private fun highlights() = panel.getPage(0)!!.getAllMaterials().filterIsInstance<ShapeTool>()

    /** The clickable icons of the map's top bar, left to right: more, home, undo, redo, …. */
    private fun topBar(i: Int) = tapAt(rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInWindow.bottom <= 56f }.sortedBy { it.boundsInWindow.left }[i].boundsInWindow.center)

    /** Opens a PDF with "copy BRAVO here" on it, selects its map's card, then BRAVO, and makes that a child card from the selection menu. */
    private fun highlightAWord(name: String): Pair<BookItem, MindCard> {
        launch()
        val pdf = importPdf(rule, printedPdf(name, "copy BRAVO here", 24f))
        openFromShelf(pdf)
        waitFor("the map") { reading.paneState.getCurrentPage() != null }
        val root = reading.paneState.getCurrentPage()!!.cards.single()
        tapCard(root)
        // The auto excerpt tool, the one the reader starts with (another test may have left the pen on).
        toolbar(2)
        scenario.onActivity { pressOnA6Page(panel, PointF(118f, 112f), PointF(170f, 112f)) }
        idle()
        assertEquals("BRAVO", panel.getSelectedText())
        waitFor("the selection menu") { has("Note excerpt insert child card") }
        // The menu shows on the document, above the word.
        val menu = rule.onAllNodesWithText("Note excerpt insert child card").fetchSemanticsNodes().single().boundsInWindow
        val view = IntArray(2).also { panel.getView().getLocationInWindow(it) }
        val word = panel.getDocumentSelectAction()!!.getDocumentSelector()!!.rect()
        assertTrue("menu $menu, word $word in the view at ${view.toList()}", menu.left >= view[0] && menu.bottom <= view[1] + word.top)
        click("Note excerpt insert child card")
        waitFor("the highlight") { highlights().size == 1 }
        return pdf to root.outLinks.mapNotNull { it.targetCard }.single()
    }

    @Test
    fun aWordSelectedOnADocumentIsHighlightedInItsCardsColourTheRecentColoursFollowAndItIsKept() {
        val (pdf, card) = highlightAWord("Marked")
        assertEquals(listOf(MarkColor.Orange.colorValue.toArgb()), highlights().map { it.color })
        assertEquals(listOf(MarkColor.Orange), reading.getRecentMarkTracker().getRecentColors())
        // The new card's menu is open: red from its palette recolours the highlight, the newest of the recent colours.
        click("Card menu color")
        val swatches = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 28 && it.size.height == 24 }
        tapAt(swatches.sortedBy { it.boundsInWindow.top * 10000 + it.boundsInWindow.left }[1].boundsInWindow.center)
        waitFor("the highlight red") { card.excerptedMark == MarkColor.Red && highlights().map { it.color } == listOf(MarkColor.Red.colorValue.toArgb()) }
        waitFor("red the newest recent colour") { reading.getRecentMarkTracker().getRecentColors() == listOf(MarkColor.Orange, MarkColor.Red) }
        // The highlight is kept with the document.
        val note = noteItem()
        back()
        scenario.onActivity { shelf.handleItemClick(note) }
        waitFor("the document again") { showing(pdf) }
        waitFor("the highlight kept") { highlights().map { it.color } == listOf(MarkColor.Red.colorValue.toArgb()) }
        // It is in the page's file on disk.
        val saved = Page.newPage(panel).let { p -> if (p.loadPage(panel.getPage(0)!!.filePath)) p.getMaterials().filterIsInstance<ShapeTool>() else emptyList() }
        assertEquals(listOf(MarkColor.Red.colorValue.toArgb()), saved.map { it.color })
        forget(pdf)
    }

    @Test
    fun theSelectionMenuDeletesTheHighlightWithItsCardUndoneAndRedone() {
        val (pdf, card) = highlightAWord("Deleted")
        val root = card.board!!.cards.single()
        // The menu now offers the excerpt: send deletes the highlight and its card, which has no title.
        // (The menu takes no tap within 200 ms of its last.)
        Thread.sleep(300)
        click("Note excerpt send")
        waitFor("the highlight and card gone") { highlights().isEmpty() && root.outLinks.isEmpty() }
        topBar(2)
        waitFor("the delete undone") { highlights().size == 1 && root.outLinks.singleOrNull()?.targetCard === card }
        topBar(3)
        waitFor("the delete redone") { highlights().isEmpty() && root.outLinks.isEmpty() }
        forget(pdf)
    }

    @Test
    fun aNewNoteOpensOnItsFirstMapItsEmptyDocumentSideOffersTheShelfsDocumentsAndThePickedOneOpensThatNoteFromTheShelf() {
        launch()
        val pdf = importPdf(rule, pdf("For the new note"))
        val note = shelf.createValdeVio("Fresh note")!!
        // Its info file names its first map, the one it opens on.
        val info = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(note.noteUuid)!!).load()!!
        assertEquals(listOf(info.lastMapUuid), info.mapUuids.toList())
        assertTrue(info.docs.isEmpty())
        scenario.onActivity { shelf.handleItemClick(note) }
        waitFor("the note on its map") { reading.paneState.getCurrentPage()?.uuid == info.lastMapUuid }
        assertEquals(listOf("Fresh note"), reading.paneState.getCurrentPage()!!.cards.map { it.title })
        // No document yet: the empty-document hint shows, with the window of the shelf's documents over it.
        waitFor("the hint and the window") { has("New note name") && doc.readingState.getOverlay().visible }
        click("Doc open window cancel")
        assertTrue(!doc.readingState.getOverlay().visible)
        // A tap on the hint brings the window back; the PDF picked there opens in the note.
        click("New note name")
        assertTrue(doc.readingState.getOverlay().visible)
        click("For the new note")
        waitFor("the PDF in the new note") { showing(pdf) && reading.openDoc?.uuid == note.noteUuid }
        // The note keeps the PDF: tapped on the bookshelf, it opens that note, not a new one.
        back()
        openFromShelf(pdf)
        assertEquals(note.noteUuid, reading.openDoc!!.uuid)
        forget(pdf)
    }

    @Test
    fun theOcrQuestionsNotNowLeavesTheDocumentUnscannedAndAsksAgainAndNeverAgainWithScanIsKept() {
        launch()
        // A device with memory to spare (DocOcr recognises nothing under 1 GB free); the PDFs have no text layer.
        scenario.onActivity { a -> shadowOf(a.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 }) }
        val one = importPdf(rule, pdf("Scan later", 1))
        openFromShelf(one)
        waitFor("the OCR question") { has("Doc ocr hint cancel") }
        click("Doc ocr hint cancel")
        // Not now: no scan; the tip offers it.
        waitFor("the question gone, the tip") { !has("Doc ocr hint") && has("Scanner task start") }
        assertTrue(doc.scanState.state == DocOcr.OcrState.IDLE && !panel.noteInfo.usePdfOcr)
        // The answer is not kept: the next document asks again; never again with scan is kept.
        back()
        val two = importPdf(rule, pdf("Scan now", 1))
        openFromShelf(two)
        waitFor("the OCR question again", { "ocr ${doc.scanState.state}, tip ${doc.tipType}" }) { has("Doc ocr hint cancel") }
        click("Doc ocr hint never show")
        click("Doc ocr hint scan")
        waitFor("the scan", ms = 120_000) { panel.noteInfo.usePdfOcr && doc.scanState.state == DocOcr.OcrState.FINISHED }
        val twoNote = noteItem()
        back()
        // The first document is scanned now without the question.
        openFromShelf(one)
        waitFor("the scan of the first", { "ocr ${doc.scanState.state}, tip ${doc.tipType}, stored ${doc.getGestureHandler().isOcrHintStored()}, pdfOcr ${panel.noteInfo.usePdfOcr}" }, 120_000) { panel.noteInfo.usePdfOcr && doc.scanState.state == DocOcr.OcrState.FINISHED }
        assertTrue(!has("Doc ocr hint"))
        forget(one, two, twoNote)
    }

    /** A new note, its window of documents on the companion app's tab, which lists a note file of the app's folder; gives the file. */
    private fun companionTab(title: String): Pair<String, String> {
        launch()
        val path = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, AppStorage.getRootDir()!!, NoteInfo().apply { type = NoteInfo.NoteType.limited; name = "$title file" }, false)!!.notePath
        val name = NoteStore.readNoteInfoFromPath(path).name
        val note = shelf.createValdeVio(title)!!
        scenario.onActivity { shelf.handleItemClick(note) }
        waitFor("the window of documents") { reading.openDoc?.uuid == note.noteUuid && doc.readingState.getOverlay().visible }
        idle()
        rule.onAllNodesWithText("Doc open window title touchnotes")[0].performClick()
        idle()
        waitFor("the note file listed", { path }) { has(name) }
        // A device that starts only the activities that are there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        return path to name
    }

    private val hint = "Open touchnotes file to touchnotes hint"

    @Test
    fun theCompanionAppsHintAsksBeforeOpeningUntilToldNeverAgainAndWithoutTheAppAToastSaysSo() {
        val (_, name) = companionTab("Hinted")
        click(name)
        waitFor("the hint") { has(hint) }
        click("Cancel")
        waitFor("the hint gone") { !has(hint) }
        assertEquals(null, ShadowToast.getLatestToast())
        click(name)
        waitFor("the hint again") { has(hint) }
        click("$hint never show")
        click("Open")
        waitFor("the toast", { "${ShadowToast.getTextOfLatestToast()}" }) { ShadowToast.getTextOfLatestToast() == "Open touchnotes failed hint" }
        // Never again: the next tap tries at once.
        ShadowToast.reset()
        click(name)
        waitFor("the toast again", { "${ShadowToast.getTextOfLatestToast()}" }) { ShadowToast.getTextOfLatestToast() == "Open touchnotes failed hint" }
        assertTrue(!has(hint) && doc.readingState.getOverlay().visible)
        leaveCompanionTab()
    }

    /** The window back on the bookshelf's tab (the other tests pick documents there), the note taken off the shelf. */
    private fun leaveCompanionTab() {
        rule.onAllNodesWithText("Doc open window title bookshelf")[0].performClick()
        idle()
        forget()
    }

    @Test
    fun aNoteOpensInTheCompanionAppThatAnswersAndTheWindowCloses() {
        val (path, name) = companionTab("Companion")
        val app = ComponentName("net.britefen.touchnotes", "net.britefen.touchnotes.Main")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter("britefen.intent.action.OPEN_NOTE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        click(name)
        click("Open")
        waitFor("the window closed") { !doc.readingState.getOverlay().visible }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf("britefen.intent.action.OPEN_NOTE", path), listOf(started.action, started.getStringExtra("notePath")))
        assertEquals(null, ShadowToast.getLatestToast())
        click("New note name")
        leaveCompanionTab()
    }

    @Test
    fun aSecondDocumentOpensInATabTabsSwitchAndClosingTheActiveTabLeavesTheOtherOpen() {
        launch()
        val one = importPdf(rule, pdf("Tab one"))
        val two = importPdf(rule, pdf("Tab two"))
        openFromShelf(one)
        // The tab menu's button opens the window of the bookshelf's documents; the second PDF opens in a new tab.
        tabsMenuButton()
        click("Doc tab menu open doc")
        click("Tab two")
        waitFor("the second tab open") { tabs().size == 2 && showing(two) }
        assertEquals(1, doc.readingState.selectedIndex)
        assertTrue(!doc.readingState.getOverlay().visible)
        // A tap on the first tab goes back to its document.
        rule.onNodeWithText(tabs()[0].getLabel()).performClick()
        waitFor("the first tab again") { showing(one) }
        assertEquals(0, doc.readingState.selectedIndex)
        // The tab's tap closes the tab menu 100 ms later (off the main thread); the menu's button then opens it again.
        waitFor("the tab menu closed") { !doc.readingState.tabsRowState.isMenuVisible() }
        idle()
        // The active tab closed from the tab menu: the other document is opened.
        tabsMenuButton()
        val rows = { rule.onAllNodesWithText("Tab one").fetchSemanticsNodes() }
        waitFor("the tab menu's row of Tab one", { "menu shown ${doc.readingState.tabsRowState.isMenuVisible()}, rows ${rows().map { it.boundsInWindow }}" }) { rows().size == 1 }
        val row = rows().single().boundsInWindow
        val close = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInWindow != row && row.contains(it.boundsInWindow.center) }.maxBy { it.boundsInWindow.left }
        tapAt(close.boundsInWindow.center)
        waitFor("the other tab open") { tabs().size == 1 && showing(two) && doc.isDocOpened() }
        assertEquals(0, doc.readingState.selectedIndex)
    }

    @Test
    fun writingOnADocumentIsSavedWhileItShowsAndTheNoteReopensOnTheLastDocument() {
        launch()
        val one = importPdf(rule, pdf("Saved one"))
        val two = importPdf(rule, pdf("Saved two"))
        openFromShelf(one)
        addInTab("Saved two", two)
        toolbar(0)
        line(100f, 300f, 300f, 300f)
        // The doc file is saved a moment after the stroke, while the document still shows.
        waitFor("the stroke saved") { savedPens().size == 1 }
        val note = noteItem()
        back()
        // The note's item on the bookshelf opens it on the document shown last.
        scenario.onActivity { shelf.handleItemClick(note) }
        waitFor("the last document") { showing(two) }
        assertEquals(1, doc.readingState.selectedIndex)
        assertEquals(1, pens().size)
    }

    @Test
    fun theFloatingToolbarTakesUpThePenTheEraserAndTheExcerptTools() {
        launch()
        val one = importPdf(rule, pdf("Tools"))
        openFromShelf(one)
        toolbar(0)
        line(100f, 300f, 300f, 300f)
        line(100f, 500f, 300f, 500f)
        assertEquals(2, pens().size)
        // The eraser puts the pen down; a line across a stroke erases it.
        toolbar(1)
        assertEquals(listOf(DrawMode.NONE, EraserMode2.ERASE_SIZE, ExcerptType.NONE), listOf(doc.penController.getPenType(), doc.penController.getEraserMode(), doc.penController.getExcerptType()))
        line(200f, 250f, 200f, 350f)
        assertEquals(listOf(300, 300, 500), pens().map { it.rect().centerY() }.sorted())
        assertTrue(pens().none { it.rect().left < 190 && it.rect().right > 210 && it.rect().centerY() == 300 })
        // The rect excerpt tool selects areas only; a line then writes nothing.
        toolbar(4)
        assertEquals(listOf(3, EraserMode2.NONE), listOf(panel.getMode(), doc.penController.getEraserMode()))
        line(100f, 600f, 300f, 600f)
        assertEquals(3, pens().size)
    }

    @Test
    fun theDocumentLibraryKeepsImportedPdfsWithCoversDeletesThemAndFollowsItsFolderAtStart() {
        launch()
        val res = MainActivity.getDocResManager()
        val storage = res.storage!!
        val kept = importPdf(rule, pdf("Library kept"))
        val gone = importPdf(rule, pdf("Library deleted"))
        val item = res.docResDatabase!!.findByUuid(kept.uuid)!!
        assertEquals("Library kept", item.displayName)
        assertTrue(File(storage.resolvePath(item.fileName)).isFile && File(storage.resolvePath(item.coverFileName)).isFile)
        // Deleted from the bookshelf: its record and both files go.
        val goneFiles = res.docResDatabase!!.findByUuid(gone.uuid)!!.let { listOf(it.fileName, it.coverFileName) }.map { File(storage.resolvePath(it)) }
        scenario.onActivity { shelf.deleteItem(gone) }
        // It leaves its folder once the library without it is saved.
        waitFor("the deleted PDF's files gone") { gone.parent == null }
        assertTrue(res.docResDatabase!!.findByUuid(gone.uuid) == null && goneFiles.none { it.exists() })
        // At the next start the library is read again: a PDF whose file went missing is flagged, a stray doc file is taken in.
        File(storage.resolvePath(item.fileName)).delete()
        val stray = "0123456789abcdef0123456789abcdef"
        pdf("Stray").copyTo(File(storage.resolvePath("doc_$stray.pdf")), true)
        res.initStorage(storage.dir)
        val list = res.docResDatabase!!
        assertEquals(listOf(true, "doc_$stray.pdf", null), listOf(list.findByUuid(kept.uuid)!!.modified, list.findByUuid(stray)?.fileName, list.findByUuid(gone.uuid)))
    }
}
