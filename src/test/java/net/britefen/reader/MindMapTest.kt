package net.britefen.reader

import android.graphics.BitmapFactory
import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Color
import android.graphics.PointF
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import app.diagnostics.UniqueArrayList
import app.ui.MultilineEditText
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.gson.NoteInfo
import java.io.File
import java.time.Duration
import androidx.compose.ui.graphics.toArgb
import excerpt.MarkColor
import androidx.compose.ui.geometry.Offset
import excerpt.StringItem
import mindmap.MindCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import valdevio.ValdeVioInfoFileManager
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.shadows.DragEventBuilder

/** The mind map beside the document on the READING screen, driven by touch. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h800dp-land-mdpi")
class MindMapTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val reading get() = MainActivity.getReadingManager()
    private val panel get() = reading.editorState.getPanelManager()!!
    private val map get() = reading.paneState.getCurrentPage()!!
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(): ActivityScenario<MainActivity> {
        scenario = launchPastConsent(rule)
        return scenario
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    private fun wait(what: String, seen: () -> String = { "" }, cond: () -> Boolean) = try {
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what, not seen in: " + reading.paneState.getCurrentPage()?.let { desc() } + " doc=" + reading.editorState.getPanelManager()?.notePath + " " + seen())
    }

    /** A bookshelf note with a blank handwritten page, opened on the READING screen. */
    private fun openNote(title: String): BookshelfValdeVio {
        val (item, ncc) = pageNote(panel, title)
        // The new page is written off the main thread; the document opens it from its file.
        wait("the page written") { File(ncc).isFile && !panel.getNoteFileManager().isLoading() }
        assertTrue(item.openReading())
        wait("page open") { panel.notePath == ncc && reading.paneState.getCurrentPage() != null }
        idle()
        return item
    }

    /** A failed test leaves the bookshelf on screen for the next one too. */
    @After
    fun leave() {
        if (reading.openDoc != null) back()
    }

    /** Back to the bookshelf: back closes the card window first. */
    private fun back() {
        wait("closed") { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle(); reading.openDoc == null }
        idle()
    }

    /** Fingers on the map view: [tracks] holds each finger's points, the first one where it goes down. */
    private fun fingers(hold: Long, after: Long, vararg tracks: List<Pair<Float, Float>>) {
        val origin = reading.paneState.getLayoutCoordinates()!!.boundsInWindow()
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, at: Long, step: Int, n: Int) = scenario.onActivity {
            val ps = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val cs = Array(n) { i -> MotionEvent.PointerCoords().apply { val (px, py) = tracks[i][minOf(step, tracks[i].lastIndex)]; x = origin.left + px; y = origin.top + py; pressure = 1f; size = 1f } }
            val e = MotionEvent.obtain(t, at, action, n, ps, cs, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            it.window.decorView.dispatchTouchEvent(e)
            e.recycle()
        }
        val n = tracks.size
        val last = tracks.maxOf { it.lastIndex }
        fun pointer(action: Int, i: Int) = action or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        send(MotionEvent.ACTION_DOWN, t, 0, 1)
        for (i in 1 until n) send(pointer(MotionEvent.ACTION_POINTER_DOWN, i), t, 0, i + 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold))
        var now = t + hold
        for (step in 1..last) {
            now += 20
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            send(MotionEvent.ACTION_MOVE, now, step, n)
        }
        for (i in n - 1 downTo 1) send(pointer(MotionEvent.ACTION_POINTER_UP, i), now + 1, last, i + 1)
        send(MotionEvent.ACTION_UP, now + 1, last, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after))
        idle()
    }

    /** A finger on the map at (x, y) of the map view: down, the moves to [path], up; [hold] ms before moving. */
    private fun touch(x: Float, y: Float, hold: Long = 20, vararg path: Pair<Float, Float>) = fingers(hold, 400, listOf(x to y, *path))

    /** Where the card's centre is on the map view. */
    private fun onScreen(card: MindCard): Pair<Float, Float> {
        val p = floatArrayOf(card.appearance!!.centerX, card.appearance!!.centerY)
        map.appearance!!.mapTransform.mapPoints(p)
        return p[0] to p[1]
    }

    /** A tap on the card's centre. */
    private fun tapCard(card: MindCard) = touch(onScreen(card).first, onScreen(card).second)

    private fun near(x: Float, y: Float, card: MindCard) = onScreen(card).let { (cx, cy) -> Math.abs(cx - x) < 2 && Math.abs(cy - y) < 2 }
    private fun children(card: MindCard) = card.outLinks.mapNotNull { it.targetCard }
    private fun desc(): String = map.cards.joinToString { c -> "${c.title}@${onScreen(c)}[${children(c).joinToString { "${it.title}@${onScreen(it)}" }}]" }
    private fun root() = map.cards.single()
    private fun selected() = reading.paneState.getActionBarHelper().getSelectedCard()!!

    /** The clickable icons of the top bar, left to right: more, home, undo, redo, …, export. */
    private fun topBar(i: Int) {
        val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInWindow.bottom <= 56f }.sortedBy { it.boundsInWindow.left }.let { it[(i + it.size) % it.size] }
        rule.onAllNodes(isRoot())[0].performTouchInput { click(node.boundsInWindow.center) }
        idle()
    }

    private fun menu(item: String) {
        wait("menu item $item", ::state) { rule.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(item).performClick()
        idle()
    }

    @Test
    fun cardsAreAddedAtTappedPointsAndTheAddsUndoAndRedo() {
        launch()
        openNote("Map roots")
        assertEquals(1, map.cards.size)
        touch(100f, 100f)
        menu("Add node")
        // The new card is selected: a tap beside it only clears that, the next one opens the menu.
        touch(300f, 600f)
        touch(300f, 600f)
        menu("Add node")
        wait("two cards added") { map.cards.size == 3 }
        assertTrue(map.cards.any { near(100f, 100f, it) } && map.cards.any { near(300f, 600f, it) })
        topBar(2)
        wait("the second add undone") { map.cards.size == 2 }
        assertTrue(map.cards.none { near(300f, 600f, it) })
        topBar(3)
        wait("redone") { map.cards.size == 3 }
        back()
    }

    @Test
    fun theCardMenuAddsChildrenAndSiblingsAndDeletesACardOrATree() {
        launch()
        openNote("Map menu")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val child = selected()
        menu("Add sibling")
        val sibling = selected()
        assertEquals(listOf(child, sibling), children(root))
        menu("Card menu add child")
        val grandchild = selected()
        assertEquals(listOf(grandchild), children(sibling))
        // Deleting the sibling links its child to the root in its place.
        tapCard(sibling)
        menu("Card menu delete card")
        wait("sibling deleted") { children(root) == listOf(child, grandchild) }
        topBar(2)
        wait("the sibling back, its child under it again") { children(root) == listOf(child, sibling) && children(sibling) == listOf(grandchild) && grandchild.inLinks.size == 1 }
        topBar(3)
        wait("deleted again") { children(root) == listOf(child, grandchild) && sibling !in map.cards }
        tapCard(root)
        menu("Card menu delete tree")
        wait("tree deleted") { map.cards.isEmpty() }
        topBar(2)
        wait("tree back") { listOf(root) == map.cards && children(root) == listOf(child, grandchild) }
        back()
    }

    @Test
    fun aRootDeletedFromOverItsChildComesBackAsTheOnlyRoot() {
        launch()
        openNote("Map root delete")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val child = selected()
        tapCard(root)
        menu("Card menu delete card")
        wait("the child a root in its place") { listOf(child) == map.cards }
        topBar(2)
        wait("the root back over its child") { listOf(root) == map.cards && children(root) == listOf(child) }
        // The link that made the child a root left the map with the undo.
        assertEquals(1, map.nonSourceLinks.size)
        back()
    }

    @Test
    fun aDraggedCardMovesWhereItIsDroppedOrHangsUnderTheCardItIsDroppedOn() {
        launch()
        openNote("Map drag")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val child = selected()
        val (x, y) = onScreen(child)
        // A long press picks the card up; it is dropped on an empty spot and becomes a root there.
        touch(x, y, 700, x + 5 to y + 5, x + 40 to y + 80, x + 80 to y + 160)
        assertTrue(children(root).isEmpty() && map.cards.size == 2 && near(x + 80, y + 160, child))
        val (rx, ry) = onScreen(root)
        touch(x + 80, y + 160, 700, x + 85 to y + 165, rx + 40 to ry + 10, rx + 20 to ry)
        assertEquals(listOf(child), children(root))
        assertEquals(listOf(root), map.cards)
        topBar(2)
        wait("the relink undone") { children(root).isEmpty() && near(x + 80, y + 160, child) }
        back()
    }

    @Test
    fun theMapSavesItselfAndReopensTheSame() {
        launch()
        val item = openNote("Map saved")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        touch(100f, 600f)
        touch(100f, 600f)
        menu("Add node")
        val before = desc()
        assertEquals(before, 1, children(root).size)
        back()
        assertTrue(item.openReading())
        wait("the map reopened") { reading.paneState.getCurrentPage()?.let { it !== root.board && it.cards.size == 2 } == true }
        idle()
        assertEquals(before, desc())
        back()
    }

    private fun editTexts(v: android.view.View): List<android.widget.EditText> = when (v) {
        is android.widget.EditText -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theCardWindowChangesTheTitle() {
        launch()
        openNote("Map window")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val card = selected()
        menu("Card menu edit")
        assertTrue(reading.pageControl.getSelectedCard() === card)
        // The window's title field is the empty one; the top bar's holds the note's name.
        scenario.onActivity { editTexts(it.window.decorView).single { f -> f.text.isEmpty() }.setText("Idea") }
        wait("the title changed") { card.title == "Idea" }
        topBar(2)
        wait("the title change undone") { card.title == "" }
        topBar(3)
        wait("redone") { card.title == "Idea" }
        back()
    }

    /** The card window left open when the bookshelf is shown has no card when the note opens again: it shows its placeholder. */
    @Test
    fun theCardWindowWithNoCardShowsItsPlaceholder() {
        launch()
        val item = openNote("Map placeholder")
        tapCard(root())
        menu("Card menu edit")
        topBar(1)
        wait("the bookshelf") { reading.openDoc == null }
        assertTrue(item.openReading())
        wait("page open") { reading.paneState.getCurrentPage() != null }
        idle()
        scenario.onActivity { assertTrue(editTexts(it.window.decorView).any { f -> f.text.toString() == "Reader title" }) }
        // the window's close button, right of its top bar, closes it
        val close = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 48 && it.size.height == 48 }.maxBy { it.boundsInWindow.left }
        rule.onAllNodes(isRoot())[0].performTouchInput { click(close.boundsInWindow.center) }
        wait("the window closed") { !reading.pageControl.isAddSheetVisible }
        back()
    }

    @Test
    fun theMapIsExportedAsAPngOfItsCards() {
        launch()
        openNote("Map export")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val child = selected()
        topBar(-1)
        // The save button is enabled once the preview is rendered.
        wait("the preview") { rule.onAllNodes(hasText("Export as image save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        menu("Export as image save")
        val dcim = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM)
        fun png() = dcim.walk().firstOrNull { it.name.startsWith("touchmind-") && it.name.endsWith(".png") }
        wait("the PNG saved and the window closed") { png() != null && !reading.paneState.getScrollState().isMaskVisible }
        val bmp = png()!!.inputStream().use { BitmapFactory.decodeStream(it) }
        // Twice the map's content with its margin around it, white where no card is.
        val look = map.appearance!!
        assertEquals(((look.getContentWidth() + 2 * look.margin) * 2).toInt(), bmp.width)
        assertEquals(((look.getContentHeight() + 2 * look.margin) * 2).toInt(), bmp.height)
        fun px(c: MindCard) = bmp.getPixel(((c.appearance!!.centerX - look.contentLeft + look.margin) * 2).toInt(), ((c.appearance!!.centerY - look.contentTop + look.margin) * 2).toInt())
        assertEquals(Color.WHITE, bmp.getPixel(1, 1))
        assertTrue(px(root) != Color.WHITE && px(child) != Color.WHITE)
        back()
    }

    @Test
    fun theMapPansFlingsZoomsAndFitsItsCardsByTouch() {
        launch()
        openNote("Map view")
        val root = root()
        tapCard(root)
        menu("Card menu add child")
        val child = selected()
        touch(400f, 600f)
        val (x0, y0) = onScreen(root)
        // A slow drag on an empty spot pans the map with the finger.
        touch(300f, 500f, 20, 310f to 505f, 340f to 520f, 370f to 535f, 400f to 550f, 401f to 550f)
        assertTrue(desc(), near(x0 + 101, y0 + 50, root))
        // A quick one flings it on after the finger is up.
        touch(401f, 550f, 20, 381f to 540f, 341f to 520f, 301f to 500f)
        var last = onScreen(root)
        wait("the fling run out") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); (onScreen(root) == last).also { last = onScreen(root) } }
        assertTrue(desc(), onScreen(root).first < x0 - 20 && onScreen(root).second < y0 - 10)
        // Two fingers spread apart zoom in about their middle.
        val span = onScreen(child).first - onScreen(root).first
        fingers(20, 400, listOf(200f to 600f, 180f to 600f, 150f to 600f), listOf(400f to 600f, 420f to 600f, 450f to 600f))
        assertEquals(span * 1.5f, onScreen(child).first - onScreen(root).first, 1f)
        // A double tap on an empty spot fits the map to its cards again.
        fingers(20, 50, listOf(300f to 600f))
        fingers(20, 400, listOf(300f to 600f))
        val look = map.appearance!!
        wait("the map fitted") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); look.isAutoFit }
        val (rx, ry) = onScreen(root)
        val (cx, cy) = onScreen(child)
        assertEquals(look.centerX, (rx + cx) / 2, 1f)
        assertEquals(look.centerY, (ry + cy) / 2, 1f)
        back()
    }

    @Test
    fun theNoteIsRenamedInTheTopBarAndTheShelfShowsTheNewName() {
        launch()
        val item = openNote("Map name")
        fun field(): android.widget.EditText { var f: android.widget.EditText? = null; scenario.onActivity { f = editTexts(it.window.decorView).single { t -> t.text.startsWith("Map name") } }; return f!! }
        field().setText("Map name 2")
        wait("renamed") { reading.openDoc?.noteName == "Map name 2" }
        topBar(2)
        wait("the rename undone") { reading.openDoc?.noteName == "Map name" && field().text.toString() == "Map name" }
        topBar(3)
        wait("redone") { reading.openDoc?.noteName == "Map name 2" }
        // Home leaves the note for the bookshelf, which shows and keeps the new name.
        topBar(1)
        wait("home") { reading.openDoc == null && rule.onAllNodes(hasText("Map name 2")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Map name 2", ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!).load()!!.noteName)
    }

    @Test
    fun thePaletteColoursTheCard() {
        launch()
        openNote("Map colour")
        val root = root()
        assertEquals(MarkColor.Orange, root.excerptedMark)
        tapCard(root)
        menu("Card menu color")
        // The palette's swatches, four to a row: yellow, red, green, blue, then orange, magenta.
        val swatches = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 28 && it.size.height == 24 }
        assertEquals(6, swatches.size)
        rule.onAllNodes(isRoot())[0].performTouchInput { click(swatches.sortedBy { it.boundsInWindow.top * 10000 + it.boundsInWindow.left }[1].boundsInWindow.center) }
        wait("red") { root.excerptedMark == MarkColor.Red }
        // The map draws the card in its new colour.
        val (x, y) = onScreen(root)
        assertEquals(MarkColor.Red.colorValue.toArgb(), reading.paneState.renderToBitmap()!!.getPixel(x.toInt(), y.toInt()))
        topBar(2)
        wait("the colour undone") { root.excerptedMark == MarkColor.Orange }
        back()
    }

    @Test
    fun theCardWindowAddsEditsAndDeletesItems() {
        launch()
        openNote("Map items")
        val card = root()
        tapCard(card)
        menu("Card menu edit")
        fun icons(size: Int) = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.size.width == size && it.size.height == size }.sortedBy { it.boundsInWindow.top }
        fun press(at: Offset) = rule.onAllNodes(isRoot())[0].performTouchInput { click(at) }.also { idle() }
        fun texts() = card.excerptedItems.map { (it as StringItem).text }
        // The add row's first icon adds a text item; its field is the empty one.
        for (text in listOf("one", "two")) {
            press(icons(20).minBy { it.boundsInWindow.left }.boundsInWindow.center)
            wait("an item added") { texts().lastOrNull() == "" }
            scenario.onActivity { editTexts(it.window.decorView).single { f -> f.text.isEmpty() }.setText(text) }
            wait("its text") { texts().last() == text }
        }
        // Manage mode: a delete button left of each item.
        val others = icons(24).map { it.boundsInWindow }
        press(others.minBy { it.top }.center)
        fun deletes() = icons(24).map { it.boundsInWindow }.filter { it !in others }
        wait("manage mode") { deletes().size == 2 }
        press(deletes()[0].center)
        wait("the first deleted") { texts() == listOf("two") }
        topBar(2)
        wait("the delete undone") { texts() == listOf("one", "two") }
        back()
    }

    @Test
    fun aPictureFromTheGalleryIsAddedToTheCard() {
        launch()
        openNote("Map picture")
        val card = root()
        tapCard(card)
        menu("Card menu edit")
        val file = File(File("target/map-in").apply { mkdirs() }, "picture.png")
        file.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // The add row's second icon asks the gallery for an image; the gallery answers with the file.
        val add = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 20 && it.size.height == 20 }.sortedBy { it.boundsInWindow.left }[1]
        rule.onAllNodes(isRoot())[0].performTouchInput { click(add.boundsInWindow.center) }
        idle()
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(android.content.Intent.ACTION_GET_CONTENT to "image/*", asked.intent.action to asked.intent.type)
            shadowOf(it).receiveResult(asked.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        }
        wait("the picture in the card") { (card.excerptedItems.singleOrNull() as? excerpt.ExcerptedImage)?.bitmap?.let { it.width == 40 && it.getPixel(20, 15) == Color.RED } == true }
        topBar(2)
        wait("the add undone") { card.excerptedItems.isEmpty() }
        back()
    }

    @Test
    fun aPictureFromTheCameraIsAddedToTheCard() {
        launch()
        openNote("Map camera")
        val card = root()
        tapCard(card)
        menu("Card menu edit")
        // The add row's third icon asks the camera for a picture into a new media store entry.
        val add = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.width == 20 && it.size.height == 20 }.sortedBy { it.boundsInWindow.left }[2]
        rule.onAllNodes(isRoot())[0].performTouchInput { click(add.boundsInWindow.center) }
        idle()
        var asked: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        scenario.onActivity {
            asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, asked!!.intent.action)
            // The camera writes its picture to the media store entry it was given.
            val uri = asked!!.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            it.contentResolver.openOutputStream(uri)!!.use { out -> android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out) }
            // The screen turns while the camera is out and back on return; the activity keeps its views, which redraw.
            val turned = android.content.res.Configuration(it.resources.configuration).apply { orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT }
            it.window.decorView.dispatchConfigurationChanged(turned)
        }
        idle()
        scenario.onActivity { it.window.decorView.dispatchConfigurationChanged(it.resources.configuration) }
        idle()
        scenario.onActivity { shadowOf(it).receiveResult(asked!!.intent, android.app.Activity.RESULT_OK, android.content.Intent()) }
        wait("the photo in the card") { (card.excerptedItems.singleOrNull() as? excerpt.ExcerptedImage)?.bitmap?.let { it.width == 30 && it.getPixel(15, 10) == Color.BLUE } == true }
        back()
    }

    /** A one-page PDF with [text] printed 24 pt on the baseline 120 pt from the top, imported and opened on the READING screen. */
    private fun openPdf(name: String, text: String) {
        val item = importPdf(rule, printedPdf(name, text, 24f))
        scenario.onActivity { MainActivity.getBookshelfManager().handleItemClick(item) }
        wait("the PDF open") { reading.editorState.getPanelManager()?.notePath?.endsWith(".ncc") == true && reading.editorState.isDocOpened() && reading.paneState.getCurrentPage() != null }
        idle()
    }

    /** A stylus pressed at [from], drawn to [to] and lifted; points in PDF points from the page's top left. */
    private fun press(from: PointF, to: PointF) {
        val t = SystemClock.uptimeMillis()
        listOf(from to MotionEvent.ACTION_DOWN, to to MotionEvent.ACTION_MOVE, to to MotionEvent.ACTION_UP).forEachIndexed { k, (p, action) ->
            scenario.onActivity {
                val page = panel.getPage(0)!!
                val m = page.getMatrixFor(panel)
                val w = panel.getFixedPageWidth(panel.getDocument(page), page) / PDRectangle.A6.width
                val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
                val pc = MotionEvent.PointerCoords().apply { x = panel.toScreenPosX(p.x * w, m); y = panel.toScreenPosY(p.y * w, m); pressure = 0.5f; size = 1f }
                panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 1000L, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
            }
            // The pen stays on the page while the menu fades out, as a hand's stroke does.
            idle()
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** Read again when the program's thread adds a highlight during the read. */
    private fun marks(): List<com.obtenor.paint.drawable.Material> = try {
        panel.getPage(0)!!.getCurrentMaterials().filter { it.getMindMapTarget() != null }
    } catch (e: ConcurrentModificationException) { marks() }
    private fun excerpts(c: MindCard) = c.excerptedItems.map { (it as StringItem).text }

    /** A stylus press drawn over a word selects it (a press on a selection would drag it); the menu offers [item]. */
    private fun select(from: PointF, to: PointF, word: String, item: String) {
        press(from, to)
        idle()
        assertEquals(word, panel.getSelectedText()?.trim())
        menu(item)
    }
    private fun selectBravo(item: String) = select(PointF(118f, 112f), PointF(170f, 112f), "BRAVO", item)

    private val docMenu get() = reading.editorState.pageController
    private fun mapCard() = reading.paneState.getActionBarHelper().getSelectedCard()
    private fun state() = runCatching { "selected=${mapCard()?.let { map.cards.indexOf(it) }} excerpt=${docMenu.getSelectedExcerptValue()?.let { (it as StringItem).text }} menu=${docMenu.isMenuVisible()} text=${panel.getSelectedText()} marks=${marks().size} items=${map.cards.map { excerpts(it) }} cards=${desc()}" }.getOrDefault("")

    /** The add of [card] from a document selection ends off the main thread: the card selected on the map, its word selected again from its source (a new selection) with the menu offering the excerpt; on the first add, the map centred on it. */
    private fun added(card: MindCard, before: Any?, centred: Boolean = true) = wait("the add of ${card.excerptedItems.map { (it as StringItem).text }} ended", ::state) {
        mapCard() === card && docMenu.getSelectedExcerptValue() === card.excerptedItems.single() && docMenu.isMenuVisible() &&
            panel.documentSelectAction.let { it != null && it !== before } && (!centred || map.appearance!!.let { near(it.centerX, it.centerY, card) })
    }

    @Test
    fun aWordSelectedInThePdfBecomesACardOrAChildCardWithItsHighlight() {
        launch()
        openPdf("Excerpt cards", "copy BRAVO here")
        val root = root()
        var before = panel.documentSelectAction
        selectBravo("Note excerpt insert card")
        wait("a card with the word, its highlight on the page") { map.cards.size == 2 && marks().size == 1 }
        val card = map.cards[1]
        assertEquals(listOf("BRAVO"), excerpts(card))
        added(card, before)
        // The menu now offers the excerpt itself.
        assertTrue(shown("Note excerpt send"))
        topBar(2)
        wait("the card and its highlight undone", ::state) { listOf(root) == map.cards && marks().isEmpty() && mapCard() == null }
        before = panel.documentSelectAction
        topBar(3)
        wait("redone", ::state) { listOf(root, card) == map.cards && excerpts(card) == listOf("BRAVO") && marks().size == 1 }
        added(card, before, false)
        // With a card selected on the map, the word goes under it.
        touch(400f, 600f)
        tapCard(root)
        before = panel.documentSelectAction
        // The menu ignores a tap within 200 ms (wall clock) of its last insert's end, as a double tap.
        Thread.sleep(250)
        select(PointF(195f, 112f), PointF(230f, 112f), "here", "Note excerpt insert child card")
        wait("a child card", ::state) { children(root).size == 1 && marks().size == 2 }
        assertEquals(listOf("here"), excerpts(children(root)[0]))
        added(children(root)[0], before)
        back()
    }

    /** A quick stylus tap at [p] (PDF points from the page's top left): no selection, a click. */
    private fun tap(p: PointF) = scenario.onActivity {
        val t = SystemClock.uptimeMillis()
        val page = panel.getPage(0)!!
        val m = page.getMatrixFor(panel)
        val w = panel.getFixedPageWidth(panel.getDocument(page), page) / PDRectangle.A6.width
        for ((k, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).withIndex()) {
            val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val pc = MotionEvent.PointerCoords().apply { x = panel.toScreenPosX(p.x * w, m); y = panel.toScreenPosY(p.y * w, m); pressure = 0.5f; size = 1f }
            panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50L, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }.also { idle() }

    @Test
    fun aHighlightLeadsToItsCardAndTheCardsExcerptBackToItsWordWhichIsCopiedOrSent() {
        launch()
        openPdf("Excerpt source", "copy BRAVO here")
        var before = panel.documentSelectAction
        selectBravo("Note excerpt insert card")
        wait("a card") { map.cards.size == 2 && marks().size == 1 }
        val card = map.cards[1]
        added(card, before)
        // A tap on another word drops the selection; a tap on the map's empty spot clears its card, a drag there pans it away.
        tap(PointF(40f, 112f))
        touch(400f, 600f)
        touch(300f, 500f, 20, 310f to 505f, 340f to 520f, 370f to 535f, 400f to 550f, 401f to 550f)
        val look = map.appearance!!
        wait("nothing selected, the card off centre", ::state) { !shown("Note excerpt send") && mapCard() == null && !near(look.centerX, look.centerY, card) }
        // A tap on the highlight selects its card on the map, centred, and its word again.
        before = panel.documentSelectAction
        tap(PointF(145f, 112f))
        added(card, before)
        // A tap on the card (after one beside it clears it) finds its word again.
        tap(PointF(40f, 112f))
        touch(400f, 600f)
        before = panel.documentSelectAction
        tapCard(card)
        added(card, before, false)
        assertEquals("BRAVO", panel.getSelectedText()?.trim())
        // The menu ignores a tap within 200 ms (wall clock) of the insert's end, which a warm run can reach.
        Thread.sleep(250)
        menu("Note excerpt copy")
        assertTrue(reading.pageControl.getSelectedCard() === card)
        // The menu ignores a second tap within 200 ms of the last (by the wall clock).
        Thread.sleep(250)
        menu("Note excerpt send")
        wait("the card sent away, its word no longer selected", ::state) { map.cards.size == 1 && mapCard() == null && docMenu.getSelectedExcerptValue() == null }
        before = panel.documentSelectAction
        topBar(2)
        wait("back") { map.cards.size == 2 && excerpts(card) == listOf("BRAVO") }
        added(card, before, false)
        back()
    }

    /** A drag over the map's view as the window delivers it: started, moved to (x, y) (the view hears it enter), dropped, ended. */
    private fun drop(x: Float, y: Float, clip: ClipData, from: Any?) {
        val view = mindmap.MindMapWindow::class.java.getDeclaredField("dropTarget").apply { isAccessible = true }.get(reading.paneState) as android.view.View
        fun event(action: Int) = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(from).setClipDescription(clip.description)
            .setClipData(if (action == android.view.DragEvent.ACTION_DROP) clip else null).build()
        for (action in listOf(android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DROP)) {
            scenario.onActivity { view.dispatchDragEvent(event(action)) }
            idle()
        }
        // The window's end of the drag, which also clears its drag focus for the next one.
        scenario.onActivity {
            val root = android.view.View::class.java.getMethod("getViewRootImpl").invoke(view)
            root.javaClass.getDeclaredMethod("handleDragEvent", android.view.DragEvent::class.java).apply { isAccessible = true }.invoke(root, event(android.view.DragEvent.ACTION_DRAG_ENDED))
        }
        idle()
    }

    @Test
    fun textOrADocumentSelectionDroppedOnTheMapBecomesACardThere() {
        launch()
        openPdf("Drops", "copy BRAVO here")
        val root = root()
        press(PointF(118f, 112f), PointF(170f, 112f))
        assertEquals("BRAVO", panel.getSelectedText()?.trim())
        val before = panel.documentSelectAction
        // The selection dragged from the document (its panel is the drag's local state) and dropped on the map.
        drop(300f, 600f, ClipData("text", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item("BRAVO")), panel)
        wait("a card with the word where it was dropped, its highlight on the page") { map.cards.size == 2 && marks().size == 1 }
        val card = map.cards.single { it !== root }
        assertEquals(desc() + map.cards.map { excerpts(it) }, listOf("BRAVO"), excerpts(card))
        assertTrue(desc(), near(300f, 600f, card))
        added(card, before, false)
        topBar(2)
        wait("the drop undone") { map.cards.size == 1 && marks().isEmpty() && mapCard() == null }
        // Text from another app.
        drop(200f, 500f, ClipData.newPlainText("note", "Dropped words"), null)
        wait("a card with the text, selected") { map.cards.size == 2 && mapCard().let { it != null && it !== root && it in map.cards } }
        val text = map.cards.single { it !== root }
        assertEquals(listOf("Dropped words"), excerpts(text))
        assertTrue(desc(), near(200f, 500f, text))
        back()
    }

    /** The lists behind cards, links and items: what an iterator or a sub list takes out is gone and can come back. */
    @Test
    fun anItemTakenOutThroughAnIteratorCanBeAddedAgain() {
        val items = UniqueArrayList<String>().apply { addAll(listOf("a", "b")) }
        items.removeAll { it == "a" }
        assertTrue(!items.contains("a") && items.add("a"))
        assertEquals(listOf("b", "a"), items.snapshot())
    }

    @Test
    fun itemsClearedThroughASubListCanBeAddedAgain() {
        val items = UniqueArrayList<String>().apply { addAll(listOf("a", "b", "c")) }
        items.subList(0, 2).clear()
        assertTrue(!items.contains("a") && items.add("a") && items.add("b"))
        assertEquals(listOf("c", "a", "b"), items.snapshot())
    }

    /** The card window's item field given a style with no size, line height or colour: 13 sp in the theme's text colour. */
    @Test
    fun anItemFieldWithAPlainStyleShowsItsText() {
        launch()
        lateinit var view: ComposeView
        scenario.onActivity { a -> view = ComposeView(a).apply { setContent { MultilineEditText(text = "Plain style", style = TextStyle()) {} } }; a.addContentView(view, android.view.ViewGroup.LayoutParams(400, 200)) }
        idle()
        scenario.onActivity { a ->
            val field = editTexts(a.window.decorView).single { it.text.toString() == "Plain style" }
            assertEquals(13f * a.resources.displayMetrics.scaledDensity, field.textSize, 0.01f)
            assertTrue(Color.alpha(field.currentTextColor) > 0)
            (view.parent as android.view.ViewGroup).removeView(view)
        }
    }
}
