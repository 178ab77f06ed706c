package net.britefen.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.note.PagePreviewRenderer
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManagerPageExtend
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.AudioRecorder
import com.obtenor.paint.drawable.GifImage
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Polygon
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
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
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: Throwable) { throw AssertionError("waiting for $what; panel note ${panel.notePath}, doc ${reading.editorState.getCurrentDocInfo()?.getName()}, materials ${materials()}; openDoc ${reading.openDoc?.docs?.map { it.getLabel() + "/" + it.getName() }} visible ${reading.openDoc?.getVisibleDocs()?.size} last ${reading.openDoc?.lastDocId} openNote ${reading.openNote?.getAbsoluteNoteDirPath()} disk ${reading.openNote?.load()?.docs?.size} state ${reading.editorState.docOpenState}", e) }

    private fun idle() = repeat(3) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    /** Starts MainActivity past the consent, then opens a new note with one blank handwritten page. */
    private fun edit(title: String, open: Boolean = true, job: (ActivityScenario<MainActivity>, Note) -> Unit) {
        launchPastConsent(rule).use { s ->
            // the toolbar as the reading screen first shows it (its state outlasts a test): no pen, at its first colour
            s.onActivity { reading.editorState.penController.apply { setExcerptType(app.doc.ExcerptType.AUTO); setColorIndex(0) } }
            val note = Note(title)
            if (open) note.open()
            job(s, note)
            if (reading.openDoc != null) note.back(s)
        }
    }

    /** A page note (StartOnDevice's pageNote) and a second handwritten page note, [other], in its doc folder. */
    inner class Note(title: String) {
        private val made = pageNote(panel, title)
        val item: BookshelfValdeVio = made.first
        val ncc: String = made.second
        val other: String = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, File(ncc).parent, null, false)!!.notePath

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

    /** The number of strokes on the first and on the second page, each page shown in turn. */
    private fun pensOfTheTwoPages(s: ActivityScenario<MainActivity>) = (0..1).map { i -> s.onActivity { panel.drawHandler.gotoPage(i, true, false) }; idle(); pens().size }

    private fun tap(x: Float, y: Float) {
        rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(x, y)) }
        idle()
    }

    /** The pen of the doc toolbar: the first tap takes it up, each further tap moves to its next colour. */
    private fun tapPen() = tap(556f, 140f)

    /** A stylus line through the given points of the doc view (its eraser end with eraser = true, its side button held with button = true). */
    private fun line(s: ActivityScenario<MainActivity>, vararg xy: Float, eraser: Boolean = false, button: Boolean = false) {
        stylusLine(s, *xy, eraser = eraser, button = button)
        idle()
    }

    /** The selection tool: a lasso (mode 3) round the given screen rectangle. */
    private fun lasso(s: ActivityScenario<MainActivity>, l: Float, t: Float, r: Float, b: Float) {
        s.onActivity { panel.setMode(3); panel.getTouchEventManager().setTextSelectEnabled(false); panel.getTouchEventManager().setRectSelectEnabled(false) }
        line(s, l, t, r, t, r, b, l, b, l, t + 2)
    }

    /** The selection's rectangle on the screen. */
    private fun selection() = android.graphics.Rect(panel.getSelectionManager().getSelectionRect()).also { panel.rectToScreenPos(it) }

    @Test
    fun aTextsWidthIsDraggedByItsHandleUndoneAndKept() = edit("Text note") { s, note ->
        lateinit var text: MultiText
        s.onActivity { text = panel.insertText("Hello wide world", 100f, 200f, 30f, false) as MultiText }
        idle()
        val width = text.getTextWidth()
        val r = android.graphics.Rect(text.rect()).also { panel.rectToScreenPos(it) }
        lasso(s, r.left - 20f, r.top - 20f, r.right + 20f, r.bottom + 20f)
        assertEquals(listOf(text), panel.getSelectedMaterials())
        // the top right handle sets the width the text wraps at
        val h = selection()
        line(s, h.right.toFloat(), h.top.toFloat(), h.right - 60f, h.top.toFloat())
        val narrow = text.getTextWidth()
        assertEquals(width - 60f, narrow, 8f)
        tap(124f, 28f)
        assertEquals(width, text.getTextWidth(), 0.5f)
        tap(172f, 28f)
        note.reopen(s)
        assertEquals(narrow, panel.getCurrentPage().getAllMaterials().filterIsInstance<MultiText>().single().getTextWidth(), 0.5f)
    }

    /** A text scaled by its lower left corner (not the width handle) is drawn and selected again like any text. */
    @Test
    fun aTextScaledByItsCornerIsSelectedAgain() = edit("Scaled text note") { s, _ ->
        lateinit var text: MultiText
        s.onActivity { text = panel.insertText("Hello wide world", 100f, 200f, 30f, false) as MultiText }
        idle()
        fun lassoText() = android.graphics.Rect(text.rect()).also { panel.rectToScreenPos(it) }.let { r -> lasso(s, r.left - 20f, r.top - 20f, r.right + 20f, r.bottom + 20f) }
        lassoText()
        val h = selection()
        line(s, h.left.toFloat(), h.bottom.toFloat(), h.left - 40f, h.bottom + 40f)
        s.onActivity { panel.getSelectionManager().releaseSelection() }
        idle()
        lassoText()
        assertEquals(listOf(text), panel.getSelectedMaterials())
    }

    /** Two stylus taps at (x, y) within one moment: a double tap. */
    private fun doubleTap(s: ActivityScenario<MainActivity>, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        s.onActivity {
            for (k in 0..3) {
                val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
                val c = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.5f; size = 1f }
                val down = t + (k / 2) * 100
                panel.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + (k % 2) * 20, if (k % 2 == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP,
                    1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
            }
        }
        idle()
    }

    /** A text put on the page (undone, redone), then lassoed; a double tap on it opens its words, which are changed, undone, redone and kept. */
    @Test
    fun aTextIsInsertedThenEditedByADoubleTap() = edit("Edit note") { s, note ->
        lateinit var text: MultiText
        s.onActivity { text = panel.insertText("Hello", 100f, 200f, 60f, false) as MultiText }
        idle()
        tap(124f, 28f)
        assertEquals(listOf<String>(), materials())
        tap(172f, 28f)
        assertEquals(listOf("MultiText"), materials())
        val r = android.graphics.Rect(text.rect()).also { panel.rectToScreenPos(it) }
        lasso(s, r.left - 20f, r.top - 20f, r.right + 20f, r.bottom + 20f)
        doubleTap(s, selection().exactCenterX(), selection().exactCenterY())
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (shadowOf(dialog).view as android.widget.EditText).also { assertEquals("Hello", it.text.toString()); it.setText("Hello there") }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Hello there", text.content)
        tap(124f, 28f)
        assertEquals("Hello", text.content)
        tap(172f, 28f)
        note.reopen(s)
        assertEquals("Hello there", panel.getCurrentPage().getAllMaterials().filterIsInstance<MultiText>().single().content)
    }

    /** Two fingers, from (x0, y0) and (x1, y1), each moved by its own (dx, dy). */
    private fun twoFingers(s: ActivityScenario<MainActivity>, x0: Float, y0: Float, x1: Float, y1: Float, dx0: Float, dy0: Float, dx1: Float, dy1: Float) {
        val t = SystemClock.uptimeMillis()
        s.onActivity {
            for (k in 0..12) {
                val f = ((k - 1).coerceIn(0, 10)) / 10f
                val n = if (k == 0 || k == 12) 1 else 2
                val ps = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
                val cs = Array(n) { i -> MotionEvent.PointerCoords().apply { x = if (i == 0) x0 + dx0 * f else x1 + dx1 * f; y = if (i == 0) y0 + dy0 * f else y1 + dy1 * f; pressure = 1f; size = 1f } }
                val action = when (k) { 0 -> MotionEvent.ACTION_DOWN; 1 -> MotionEvent.ACTION_POINTER_DOWN or (1 shl 8); 11 -> MotionEvent.ACTION_POINTER_UP or (1 shl 8); 12 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16, action, n, ps, cs, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            }
        }
        // the scroll comes to rest a moment after the fingers lift
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        idle()
    }

    /** The reader's continuous pages (VIP-gated; the reader enables them for all): two fingers scroll to the second page, where the pen writes; a pinch zooms; the view is kept. */
    @Test
    fun twoFingersScrollAndZoomTheContinuousPages() = edit("Scroll note") { s, note ->
        val pages = panel.drawHandler
        s.onActivity { pages.addBlankPage(false); pages.gotoPage(0, true, false) }
        idle()
        assertEquals(listOf(true, false), listOf(panel.isContinuous, panel.isSinglePageView))
        tapPen()
        repeat(6) { twoFingers(s, 150f, 450f, 250f, 450f, 0f, -400f, 0f, -400f) }
        line(s, 100f, 200f, 300f, 200f)
        assertEquals(listOf(0, 1), (0..1).map { panel.getPage(it).getAllMaterials().size })
        // fingers 100 px apart moving to 200: zoomed in
        twoFingers(s, 150f, 250f, 250f, 250f, -50f, 0f, 50f, 0f)
        fun view() = panel.getShapeMatrix().let { listOf(it.scaleX, it.offsetX, it.offsetY, panel.currentPageIndex.toFloat()) }
        val zoomed = view()
        assertTrue("$zoomed", zoomed[0] > 1.5f)
        note.reopen(s)
        assertEquals(zoomed, view())
    }

    /** Two fingers pan a note of two pages, one lifts and the other pans on: the page stays under that finger, without a jump. */
    @Test
    fun aFingerLeftDownAfterATwoFingerPanPansOnWithoutAJump() = edit("Pan note") { s, _ ->
        val pages = panel.drawHandler
        s.onActivity { pages.addBlankPage(false); pages.gotoPage(0, true, false) }
        idle()
        tapPen()
        val under = panel.toImagePosY(400f)
        val t = SystemClock.uptimeMillis()
        // finger 0 from y 400 and finger 1 from y 500 move up 150 together; finger 1 lifts; finger 0 moves up 100 more
        val ys = listOf(400f to 500f, 400f to 500f) + (1..5).map { 400f - 30f * it to 500f - 30f * it } + listOf(250f to 350f) + (1..5).map { 250f - 20f * it to 0f }
        val actions = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8)) + List(5) { MotionEvent.ACTION_MOVE } +
            listOf(MotionEvent.ACTION_POINTER_UP or (1 shl 8)) + List(5) { MotionEvent.ACTION_MOVE }
        s.onActivity {
            for ((k, action) in actions.withIndex()) {
                val n = if (k == 0 || k > 7) 1 else 2
                val ps = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
                val cs = Array(n) { i -> MotionEvent.PointerCoords().apply { x = 200f; y = if (i == 0) ys[k].first else ys[k].second; pressure = 1f; size = 1f } }
                panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16, action, n, ps, cs, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            }
            assertEquals(under, panel.toImagePosY(150f), 1f)
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val c = MotionEvent.PointerCoords().apply { x = 200f; y = 150f; pressure = 1f; size = 1f }
            panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + actions.size * 16, MotionEvent.ACTION_UP, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        idle()
    }

    /** Two fingers scroll a note of three pages to its third page, which is the current page once the scroll rests; going to the first page moves there. */
    @Test
    fun thePageScrolledIntoViewBecomesTheCurrentPage() = edit("Three page note") { s, _ ->
        val pages = panel.drawHandler
        s.onActivity { pages.addBlankPage(false); pages.addBlankPage(false); pages.gotoPage(0, true, false) }
        idle()
        tapPen()
        repeat(12) { twoFingers(s, 150f, 450f, 250f, 450f, 0f, -400f, 0f, -400f) }
        assertEquals(2, panel.currentPageIndex)
        s.onActivity { pages.gotoPage(0, true, false) }
        idle()
        val m = panel.getShapeMatrix()
        assertEquals(0, panel.currentPageIndex)
        assertTrue(panel.toScreenPosY(0f, m) <= 0f && panel.toScreenPosY(panel.getFixedPageHeight(panel.getCurrentPage(), 0), m) >= panel.height)
    }

    /** A page added after a ruled page is ruled like it; after reopen both keep it, and the view shows the rules. */
    @Test
    fun aNewPageTakesThePageBeforesRulingWhichIsDrawnAndKept() = edit("Ruled note") { s, note ->
        tapPen()
        line(s, 20f, 200f, 120f, 200f)
        s.onActivity { panel.drawHandler.addBlankPage(false) }
        note.reopen(s)
        assertEquals(2, panel.pageCount())
        val (first, second) = (0..1).map { panel.getPage(it).let { p -> listOf(p.backgroundMode, p.gridInterval, p.gridColor, p.backgroundColor) } }
        assertEquals(com.obtenor.paint.gson.BackgroundType.line.ordinal, first[0])
        assertEquals(first, second)
        // the middle column of the view: grey rules at one even step on the white page
        lateinit var column: List<Int>
        s.onActivity {
            val v = panel.getView()
            val b = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
            v.draw(android.graphics.Canvas(b))
            column = (0 until b.height).map { Color.red(b.getPixel(b.width / 2, it)) }
        }
        val rules = column.indices.filter { column[it] < 0xF0 && (it == 0 || column[it - 1] >= 0xF0) }
        val steps = rules.zipWithNext { a, b -> b - a }
        assertTrue("$rules", rules.size >= 5 && steps.max() - steps.min() <= 2)
    }

    @Test
    fun aSelectionIsScaledByDraggingItsCorner() = edit("Scale note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 200f, 300f)
        lasso(s, 80f, 180f, 220f, 320f)
        val before = pens().single().rect().width()
        val h = selection()
        line(s, h.right.toFloat(), h.bottom.toFloat(), h.right + 100f, h.bottom + 100f)
        val after = pens().single().rect().width()
        assertEquals(before + 100f, after.toFloat(), 10f)
        note.reopen(s)
        assertEquals(after.toFloat(), pens().single().rect().width().toFloat(), 2f)
    }

    /** An image, a GIF and an audio clip put on the page come back from the note's file with their own files. */
    @Test
    fun anImageAGifAndAnAudioClipSurviveSaveAndReopen() = edit("Media note") { s, note ->
        val dir = File(note.ncc).parentFile
        // a 1x1 GIF and the head of an m4a file
        val gif = File(dir, "in.gif").apply { writeBytes("474946383961010001008000000000ffffff2c00000000010001000002024401003b".chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
        val audio = File(dir, "in.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 16) + "ftypM4A \u0000\u0000\u0000\u0000".toByteArray()) }
        lateinit var image: Image
        s.onActivity {
            image = panel.insertImage(android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, false, 200f, 200f, null)!!
            assertTrue(panel.addGif(gif.path, 400f, 200f))
            assertNotNull(panel.addAudio(audio.path, 200f, 400f))
        }
        // the image's PNG is written on its own thread
        until("the image file") { Image.cacheList.any { it.path == image.filePath } }
        note.reopen(s)
        val ms = panel.getCurrentPage().getAllMaterials()
        assertEquals(listOf("Image", "GifImage", "AudioRecorder"), ms.map { it.javaClass.simpleName })
        val (i, g, a) = ms
        assertEquals(listOf(40, 30), (i as Image).let { val b = android.graphics.BitmapFactory.decodeFile(it.filePath); listOf(b.width, b.height) })
        // the clip's copy carries the recording's details after its bytes
        assertEquals(listOf(gif.readBytes().toList(), audio.readBytes().toList()),
            listOf(File((g as GifImage).gifPath).readBytes().toList(), File((a as AudioRecorder).audioPath).readBytes().take(audio.length().toInt())))
    }

    /** A straight line on the page (as an excerpt or an older file leaves it): selected, its end dragged, undone and redone. */
    @Test
    fun aLinesEndIsDraggedUndoneAndKept() = edit("Line note") { s, note ->
        s.onActivity {
            val line = Polygon.createPolygon(panel, Polygon.LINE).apply { setFirstPoint(100f, 200f); setLastPoint(300f, 260f) }
            panel.getMaterialManager().appendMaterial(line)
        }
        fun end() = panel.getCurrentPage().getAllMaterials().filterIsInstance<ShapeTool>().single().getPoint(1)!!.let { listOf(it.x, it.y) }
        lasso(s, 80f, 180f, 320f, 280f)
        line(s, 300f, 260f, 340f, 300f, 360f, 320f)
        val moved = end()
        assertTrue("$moved", moved[0] > 340f && moved[1] > 270f)
        tap(124f, 28f)
        assertEquals(listOf(300f, 260f), end())
        tap(172f, 28f)
        note.reopen(s)
        assertEquals(moved, end())
    }

    /** A written page copied and pasted after itself (the copy is taken from its saved file); a picture page pasted into a note with no pictures yet brings its picture. */
    @Test
    fun aWrittenPageIsCopiedAndPasted() = edit("Copy note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        note.reopen(s)
        s.onActivity {
            PanelManagerPageExtend.copyPages(panel, panel.noteInfo, listOf(panel.getCurrentPage()))
            assertTrue(PanelManagerPageExtend.hasPastePage())
            assertEquals(0, PanelManagerPageExtend.pastePages(panel, 1))
        }
        until("the pasted page") { panel.pageCount() == 2 }
        note.reopen(s)
        assertEquals(listOf(1, 1), pensOfTheTwoPages(s))
        s.onActivity {
            val page = panel.getCurrentPage()
            page.pageInfo.type = NoteInfo.PageType.image
            val picture = File(page.getBackgroundPath()).apply { parentFile!!.mkdirs() }
            BitmapUtils.saveBitmapToPngFile(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, picture.path)
            assertTrue(page.updatePageInfo())
        }
        note.reopen(s)
        s.onActivity {
            PanelManagerPageExtend.copyPages(panel, panel.noteInfo, listOf(panel.getCurrentPage()))
            assertTrue(panel.getNoteFileManager().openNote(note.other))
            assertEquals(0, PanelManagerPageExtend.pastePages(panel, 1))
        }
        until("the pasted picture page") { panel.pageCount() == 2 }
        s.onActivity { assertTrue(panel.getPage(1)!!.isImagePage && File(panel.getPage(1)!!.getBackgroundPath()).isFile) }
    }

    /** Location back and forward: the page shown before another note was opened, then that note again. */
    @Test
    fun locationBackAndForwardCrossNotes() = edit("Location note") { s, note ->
        val pages = panel.drawHandler
        s.onActivity {
            pages.addBlankPage(false)
            pages.gotoPage(1, true, false)
            assertTrue(panel.getNoteFileManager().saveCurrentNote())
            assertTrue(panel.getNoteFileManager().openNote(note.other))
            panel.backwardLocation()
        }
        until("the page left") { panel.notePath == note.ncc && panel.currentPageIndex == 1 && !panel.isBusy }
        s.onActivity { panel.forwardLocation() }
        until("the other note") { panel.notePath == note.other && !panel.isBusy }
        s.onActivity { assertTrue(panel.getNoteFileManager().openNote(note.ncc)) }
    }

    /** A written page moved to the note's recycle bin, deleted, and restored from the bin. */
    @Test
    fun aPageMovedToTheRecycleBinIsRestored() = edit("Recycle note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        val pages = panel.drawHandler
        s.onActivity { pages.addBlankPage(false) }
        note.reopen(s)
        s.onActivity {
            panel.delPagesToRec(listOf(panel.getPage(0)))
            pages.deletePage(0, true, panel.note)
            assertEquals(0, PanelManagerPageExtend.recyclePages(panel, 0, panel.noteInfo))
        }
        until("the restored page") { panel.pageCount() == 2 }
        note.reopen(s)
        assertEquals(listOf(1, 0), pensOfTheTwoPages(s))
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

    /** The toolbar's eraser erases by area; the reader's eraser mode (pens only) spares a line; the erase is undone, redone and kept. */
    @Test
    fun theToolbarEraserCutsStrokesButSparesShapes() = edit("Toolbar eraser note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        s.onActivity { panel.getMaterialManager().appendMaterial(Polygon.createPolygon(panel, Polygon.LINE).apply { setFirstPoint(100f, 300f); setLastPoint(300f, 300f) }) }
        tap(596f, 140f)
        line(s, 200f, 150f, 200f, 350f)
        // a moment later a touch no longer erases (the next test's pen writes)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // for each stroke: does it cross the eraser's track; the line's end
        fun page() = pens().map { it.rect().left < 200 && it.rect().right > 200 } +
            panel.getCurrentPage().getAllMaterials().filterIsInstance<ShapeTool>().map { it.getPoint(1)!!.x }
        assertEquals(listOf(false, false, 300f), page())
        tap(124f, 28f)
        assertEquals(listOf(true, 300f), page())
        tap(172f, 28f)
        note.reopen(s)
        assertEquals(listOf(false, false, 300f), page())
    }

    /** The stylus's side button, in the mode the reader leaves it (by size), erases by area while the pen is up. */
    @Test
    fun theStylusButtonErasesByArea() = edit("Button note") { s, note ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        line(s, 200f, 150f, 200f, 250f, button = true)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        note.reopen(s)
        assertEquals(listOf(true, true), pens().sortedBy { it.rect().left }.let { (a, b) -> listOf(a.rect().right < 200, b.rect().left > 200) })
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
        line(s, 100f, 170f, 300f, 230f)
        line(s, 100f, 400f, 300f, 400f)
        // a lasso round the first stroke, then a drag from the middle of it (away from the selection's edges)
        lasso(s, 80f, 150f, 320f, 250f)
        assertEquals(1, panel.getSelectedMaterials().size)
        line(s, 200f, 200f, 200f, 260f)
        assertEquals(listOf(260, 400), pens().map { it.rect().centerY() }.sorted())
        s.onActivity { panel.getSelectionManager().deleteMaterials(panel.currentPage, panel.getSelectedMaterials(), true) }
        note.reopen(s)
        assertEquals(listOf(400), pens().map { it.rect().centerY() })
    }

    /** In the continuous pages, one lasso move across three lines of the next page (shown below the current one) selects all three. */
    @Test
    fun aLassoAcrossTheNextPagesLinesSelectsThemAll() = edit("Next page select note") { s, _ ->
        val pages = panel.drawHandler
        s.onActivity {
            pages.addBlankPage(false); pages.gotoPage(1, true, false)
            for (y in listOf(50f, 100f, 150f)) panel.getMaterialManager().appendMaterial(Polygon.createPolygon(panel, Polygon.LINE).apply { setFirstPoint(100f, y); setLastPoint(300f, y) })
            pages.gotoPage(0, true, false)
        }
        idle()
        tapPen()
        repeat(5) { twoFingers(s, 150f, 450f, 250f, 450f, 0f, -400f, 0f, -400f) }
        val top = panel.toScreenPosY(0f, panel.getPage(1).getMatrixFor(panel))
        assertEquals(listOf(0, 3), listOf(panel.currentPageIndex, panel.getPage(1).getCurrentMaterials().size))
        s.onActivity { panel.setMode(3); panel.getTouchEventManager().setTextSelectEnabled(false); panel.getTouchEventManager().setRectSelectEnabled(false) }
        stylusLine(s, 200f, top - 40f, 200f, top + 200f, moves = 1)
        idle()
        assertEquals(3, panel.getSelectedMaterials().size)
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

    /** A page written and saved while the note is on the shelf opens with it. */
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

    /** A page's preview drawn on a given canvas leaves it unclipped for the next preview on it; one zoomed in further down the page shows the stroke at its top. */
    @Test
    fun aPagePreviewLeavesItsCanvasUnclippedForTheNext() = edit("Preview note") { s, _ ->
        tapPen()
        line(s, 100f, 200f, 300f, 200f)
        s.onActivity {
            val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            PagePreviewRenderer.renderPagePreview(panel, panel.getCurrentDocument(), panel.getNoteInfo(), panel.getCurrentPage(), 0, canvas, bitmap, 400, 100, 0, 0, 400, 100, null, 0)
            assertEquals(Rect(0, 0, 400, 100), canvas.clipBounds)
            // twice the size, the stroke 20 px below the preview's top
            val stroke = pens().single().rect()
            val zoomed = ShapeMatrix().apply { scaleX = 2f; scaleY = 2f; offsetX = stroke.left * 2f - 20f; offsetY = stroke.exactCenterY() * 2f - 20f }
            bitmap.eraseColor(Color.TRANSPARENT)
            PagePreviewRenderer.renderPagePreview(panel, panel.getCurrentDocument(), panel.getNoteInfo(), panel.getCurrentPage(), 0, canvas, bitmap, 400, 100, 0, 0, 400, 100, zoomed, 0)
            assertTrue((0 until 400).any { bitmap.getPixel(it, 20) != Color.TRANSPARENT })
        }
    }
}
