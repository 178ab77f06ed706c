package net.britefen.reader

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookItem
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import valdevio.ValdeVioInfoFileManager

/** Launches MainActivity on a device whose external storage is there and granted to the app. */
fun launchWithStorage(): ActivityScenario<MainActivity> {
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    ShadowEnvironment.addExternalDir("storage")
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Launches as above and agrees to the consent when it shows (it shows once: the screens outlast a test). */
fun launchPastConsent(rule: ComposeTestRule): ActivityScenario<MainActivity> {
    val s = launchWithStorage()
    rule.waitForIdle()
    var screen: Screen? = null
    s.onActivity { screen = it.getFragmentState() }
    if (screen == Screen.SPLASH) rule.onNodeWithText("Agree").performClick()
    rule.waitForIdle()
    return s
}

/** A bookshelf note whose document is a new handwritten page note; gives the item and the page note's path. */
fun pageNote(panel: PanelManager, title: String): Pair<BookshelfValdeVio, String> {
    val item = MainActivity.getBookshelfManager().createValdeVio(title)!!
    val store = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!)
    val info = store.load()!!
    val session = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, store.getDocDir(), null, false)!!
    info.docs.add(NoteDocInfo(session.noteInfo.id, session.notePath).also { it.doc = info })
    store.save(info)
    return item to File(session.notePath).absolutePath
}

/** A stylus press at [from] held, then drawn to [to] and lifted, on the first page (A6) of the panel's PDF; points in PDF points from the page's top left. */
fun pressOnA6Page(panel: PanelManager, from: PointF, to: PointF) {
    val page = panel.getPage(0)!!
    val m = page.getMatrixFor(panel)
    val w = panel.getFixedPageWidth(panel.getDocument(page), page) / PDRectangle.A6.width
    val t = SystemClock.uptimeMillis()
    listOf(from to MotionEvent.ACTION_DOWN, to to MotionEvent.ACTION_MOVE, to to MotionEvent.ACTION_UP).forEachIndexed { k, (p, action) ->
        val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val pc = MotionEvent.PointerCoords().apply { x = panel.toScreenPosX(p.x * w, m); y = panel.toScreenPosY(p.y * w, m); pressure = 0.5f; size = 1f }
        panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 1000L, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
    }
}

private val panel get() = MainActivity.getReadingManager().editorState.getPanelManager()!!

/** Runs the main looper and lets Compose settle, five times in half a second. */
fun ComposeTestRule.idle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); waitForIdle() }

/** Waits, running the main looper, until [cond] holds (work off the main thread sets it). */
fun ComposeTestRule.waitFor(what: String, seconds: Long = 60, cond: () -> Boolean) = try {
    waitUntil(seconds * 1000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
} catch (e: Throwable) {
    throw AssertionError("still waiting for $what; panel holds ${runCatching { panel.notePath }.getOrNull()}", e)
}

/** Runs [work] off the main thread, as the search panel reads the index, and gives its result. */
fun <T> ComposeTestRule.offMain(work: () -> T): T {
    var result: Result<T>? = null
    val worker = Thread { result = runCatching(work) }.apply { start() }
    waitFor("the work off the main thread", 120) { !worker.isAlive }
    return result!!.getOrThrow()
}

/** A PDF of [pages] A6 pages in target/pdf-in, each blank or drawn by [draw] (document, page index, its content); [more] finishes the document. */
fun a6Pdf(name: String, pages: Int = 1, more: (PDDocument) -> Unit = {}, draw: (PDDocument, Int, PDPageContentStream) -> Unit = { _, _, _ -> }): File {
    val file = File(File("target/pdf-in").apply { mkdirs() }, "$name.pdf")
    PDDocument().use { doc ->
        repeat(pages) { i -> PDPageContentStream(doc, PDPage(PDRectangle.A6).also { doc.addPage(it) }).use { draw(doc, i, it) } }
        more(doc)
        doc.save(file)
    }
    return file
}

/** A one-page A6 PDF with [words] printed on it as text, on the baseline 120 pt from the top. */
fun printedPdf(name: String, words: String, size: Float = 40f) = a6Pdf(name) { _, _, c ->
    c.beginText(); c.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), size)
    c.newLineAtOffset(30f, 300f); c.showText(words); c.endText()
}

/** Imports [file] into the bookshelf's root folder, as the PDF picker does. */
fun importPdf(rule: ComposeTestRule, file: File): BookItem {
    val shelf = MainActivity.getBookshelfManager()
    var done: BookItem? = null
    assertTrue(shelf.importFile(file.absolutePath, shelf.getCurrentShelf()!!.getRootFolder()) { done = it })
    rule.waitFor("the import of $file") { done?.isImporting == false }
    return done!!
}

/** Taps the bookshelf item; its PDF opens as a note (.ncc) on the reading screen, seen there once [ready] holds. */
fun openPdf(rule: ComposeTestRule, s: ActivityScenario<MainActivity>, item: BookItem, ready: () -> Boolean) {
    s.onActivity { MainActivity.getBookshelfManager().handleItemClick(item) }
    rule.waitFor("the PDF on the reading screen") { MainActivity.getReadingManager().editorState.getPanelManager()?.notePath?.endsWith(".ncc") == true && ready() }
    rule.idle()
}

/** Opens the note of [pageNote] as the bookshelf does; its page opens off the main thread. */
fun openPageNote(rule: ComposeTestRule, item: BookshelfValdeVio, ncc: String) {
    assertTrue(item.openReading())
    rule.waitFor("$ncc open") { panel.notePath == ncc }
    rule.idle()
}

/** Back to the bookshelf; the note is closed at the end of the background cover task. */
fun backToShelf(rule: ComposeTestRule, s: ActivityScenario<MainActivity>) {
    s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    rule.waitFor("the bookshelf") { MainActivity.getReadingManager().openDoc == null }
    rule.idle()
}

/** The pen of the doc toolbar taken up, then a stylus stroke of 12 points from (100, 200) to (265, 255) on the doc view. */
fun penStroke(rule: ComposeTestRule, s: ActivityScenario<MainActivity>) {
    rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(556f, 140f)) }
    rule.idle()
    val t = SystemClock.uptimeMillis()
    s.onActivity {
        for (k in 0..11) {
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply { x = 100f + k * 15; y = 200f + k * 5; pressure = 0.5f; size = 1f }
            val action = if (k == 0) MotionEvent.ACTION_DOWN else if (k == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, action, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }
}

/**
 * A stylus line along the straight segments through the given points of the doc view, [moves] moves a segment: with
 * [eraser] its eraser end, with [button] its side button held.
 */
fun stylusLine(s: ActivityScenario<MainActivity>, vararg xy: Float, moves: Int = 6, eraser: Boolean = false, button: Boolean = false) {
    val t = SystemClock.uptimeMillis()
    val n = xy.size / 2
    val steps = (n - 1) * moves
    s.onActivity {
        for (k in 0..steps) {
            val i = minOf(k / moves, n - 2)
            val f = (k - i * moves) / moves.toFloat()
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = if (eraser) MotionEvent.TOOL_TYPE_ERASER else MotionEvent.TOOL_TYPE_STYLUS }
            val c = MotionEvent.PointerCoords().apply {
                x = xy[2 * i] + (xy[2 * i + 2] - xy[2 * i]) * f; y = xy[2 * i + 1] + (xy[2 * i + 3] - xy[2 * i + 1]) * f; pressure = 0.5f; size = 1f
            }
            val action = if (k == 0) MotionEvent.ACTION_DOWN else if (k == steps) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10L, action, 1, arrayOf(p), arrayOf(c), 0,
                if (button) MotionEvent.BUTTON_STYLUS_PRIMARY else 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }
}

/** Writes what the activity's window shows to target/[name].png. */
fun shot(a: MainActivity, name: String) {
    val view = a.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** What [f] gives for the activity, run on its thread. */
fun <T> on(s: ActivityScenario<MainActivity>, f: (MainActivity) -> T): T {
    var r: T? = null
    s.onActivity { r = f(it) }
    @Suppress("UNCHECKED_CAST") return r as T
}

fun screen(s: ActivityScenario<MainActivity>) = on(s) { it.getFragmentState() }

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performClick()
    waitForIdle()
}

/** Taps the clickable node nearest to [p] (for icons without text). */
fun ComposeTestRule.tapNear(p: Offset) {
    val n = onAllNodes(hasClickAction(), true).fetchSemanticsNodes().minBy { (it.boundsInRoot.center - p).getDistance() }
    onAllNodes(isRoot())[0].performTouchInput { click(n.boundsInRoot.center) }
    waitForIdle()
}

fun ComposeTestRule.back(s: ActivityScenario<MainActivity>) {
    s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Polls [cond] for up to [ms] (10 s), running the main looper; says whether it held. */
fun waitFor(ms: Long = 10000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return false
}
