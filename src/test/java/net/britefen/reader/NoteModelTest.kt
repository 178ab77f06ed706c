/*
 * Robolectric unit tests for the note model, in two groups: materials written to a page file and
 * read back, and actions undone and redone either directly or through the panel's history. Round
 * trips go through reload, which writes a page with FileOutput, loads it into a fresh Page and
 * checks the class order, so tests can destructure the result by position. Panel tests first call
 * newNoteTemp and then work on pm's current page, where pm.undo and pm.redo walk the recorded
 * actions last-in, first-out. Helpers build two-point pens and feed synthetic MotionEvent
 * sequences to a pen, an action or the panel's touch handler.
 */
package net.britefen.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Region
import android.view.InputDevice
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import app.note.NotePathUtils
import app.note.VersionedActionStore
import app.paint.steel.PenPoint
import app.paint.steel.SteelPen
import binary.ContentReader
import binary.FileOutput
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.AddMaterialAction
import com.obtenor.paint.action.AddStickerAction
import com.obtenor.paint.action.CleanAction
import com.obtenor.paint.action.ConvertImageAction
import com.obtenor.paint.action.InsertImageAction
import com.obtenor.paint.action.InsertTextAction
import com.obtenor.paint.action.MergeLayerAction
import com.obtenor.paint.action.MoveAndZoomAction
import com.obtenor.paint.action.MultiPageDeleteAction
import com.obtenor.paint.action.MultiTextWidthAction
import com.obtenor.paint.action.OcrConvertAction
import com.obtenor.paint.action.PolygonAction
import com.obtenor.paint.action.RemoveLayerAction
import com.obtenor.paint.action.RotateAction
import com.obtenor.paint.action.UpdateTextAction
import com.obtenor.paint.action.UpdateTextStyleAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.AudioRecorder
import com.obtenor.paint.drawable.CircleTool
import com.obtenor.paint.drawable.FunPen
import com.obtenor.paint.drawable.GifImage
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.MarkFunPen
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Polygon
import com.obtenor.paint.drawable.ShapeMaterial
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.PageInfo
import com.obtenor.paint.utils.Utils
import layer.LayerRef
import org.caldavan.paint.drawable.PdfMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * NATIVE graphics mode makes Bitmap, Rect and Region calls run real graphics code, so rectangles,
 * PNG files and region splits give real results.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteModelTest {
    /**
     * Re-created in setUp for every test, so no history or current page carries over between
     * tests.
     */
    private lateinit var pm: PanelManager
    /**
     * The folder notes/run under the app's files dir; page files, PDFs, media and PNGs used by the
     * tests are all created here.
     */
    private lateinit var dir: File

    @Before
    fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        dir = File(ctx.filesDir, "notes/run").apply { mkdirs() }
        pm = PanelManager(ctx)
        // The storage directory and the file dir name are set from dir's parent and leaf name
        // ("notes" and "run").
        PanelManager.setStorageDirectory(dir.parent)
        PanelManager.refreshFileDirName(dir.name)
        pm.create(ctx, false)
        pm.init(null, 0, 0)
        // The decoded-image cache is static, as in one process: each test starts with an empty one.
        Image.cacheList.clear()
    }

    /**
     * The file name takes System.nanoTime, so each page made in one test gets its own file. The
     * resource dir is created up front because the Image constructors here are given that path.
     */
    private fun newPage(): Page = Page(pm).apply {
        setFilePath(File(dir, "p" + System.nanoTime() + ".p").path)
        File(getResourceDir()).mkdirs()
    }

    /** Saves the page as NoteStore does and loads it back through Page.loadPage. */
    private fun reload(page: Page, vararg ms: Material): List<Material> {
        // Materials go onto the current layer of the page being saved, after anything already
        // there.
        page.getCurrentLayer().materials.addAll(ms)
        // The output is closed before loadPage opens the same path.
        FileOutput(page.filePath).let { page.writeToStream(it); it.close() }
        // A new Page is loaded, so the returned materials are the read-back objects, not the
        // originals.
        val back = Page.newPage(pm)
        assertTrue(back.loadPage(page.filePath))
        // The same classes in the same order, so callers may destructure the result by position.
        assertEquals(ms.map { it.javaClass }, back.getMaterials().map { it.javaClass })
        return back.getMaterials()
    }

    /**
     * A straight two-point stroke from (10,20) to (30,40) with color 0x123456; only width and
     * alpha vary between callers.
     */
    private fun pen(width: Float, alpha: Int) = Pen.createFromPoints(pm.context, pm, Pen.createPenInfo(width, 0x123456, alpha, 0),
        listOf(PointF(10f, 20f), PointF(30f, 40f)), ArrayList())

    /**
     * Sends DOWN, MOVE, MOVE, UP at 0, 20, 40 and 60 ms into the pen's content; i runs 0..3, so
     * the points are (10,10), (25,25), (40,40) and (55,55).
     */
    private fun <T : FunPen> stroke(p: T): T {
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            p.content.onTouchEvent(pm, MotionEvent.obtain(0, i * 20L, a, 10f + i * 15, 10f + i * 15, 0), 0)
        return p
    }

    @Test
    fun pensSurviveSaveAndReload() {
        // Alpha 100 and the bottom flag are set here so the reload can check that both survive.
        val mark = pen(12f, 100).apply { penInfo.setBottom(true) }
        val fun1 = stroke(FunPen(pm, Pen.createPenInfo(6f, Color.BLUE, 255, 0), ArrayList()))
        val fun2 = stroke(MarkFunPen(pm, Pen.createPenInfo(6f, Color.GREEN, 255, 0), ArrayList()))
        val back = reload(newPage(), pen(4f, 255), mark, fun1, fun2)
        val (p, m, f1, f2) = back.map { it as Pen }
        // The plain pen keeps its 2 points, width 4 and alpha 255.
        assertEquals(listOf(2, 4f, 255), listOf(p.pointCount, p.strokeWidth, p.alpha))
        assertEquals(listOf(12f, 100, true), listOf(m.strokeWidth, m.alpha, m.isBottom))
        // FunPen counts are compared with the counts before saving, not with a fixed number, as
        // the content decides how many points the four touches give.
        assertEquals(fun1.content.pointCount, (f1 as FunPen).content.pointCount)
        assertEquals(6f, f1.content.penInfo.width, 0.01f)
        assertEquals(fun2.content.pointCount, (f2 as FunPen).content.pointCount)
        assertEquals(6f, f2.content.penInfo.width, 0.01f)
    }

    @Test
    fun penOfAnOldFileKeepsItsOpaqueAlpha() {
        // The file is written by hand: three ints, a float 3, an int 2, four floats (two x,y
        // pairs) and a trailing 0, with no page or material header around it.
        val f = File(dir, "old.bin")
        FileOutput(f).let { out ->
            for (v in intArrayOf(20190101, 7, 0xFF123456.toInt())) Utils.writeToStream(v, out)
            Utils.writeToStream(3f, out)
            Utils.writeToStream(2, out)
            for (v in floatArrayOf(1f, 2f, 3f, 4f)) Utils.writeToStream(v, out)
            Utils.writeToStream(0, out)
            out.close()
        }
        val pen = Pen(pm)
        // Read through Pen.readObject on a ContentReader directly, not through a page.
        assertTrue(pen.readObject(ContentReader(f.path)))
        // The test expects alpha 255, which matches the 0xFF top byte of the color written, plus
        // the color unchanged and 2 points.
        assertEquals(listOf(255, 0xFF123456.toInt(), 2), listOf(pen.alpha, pen.color, pen.pointCount))
    }

    @Test
    fun shapesAndPolygonsSurviveSaveAndReload() {
        // the cross and L axes (22, 23) are stored as two arrow lines by PolygonAction
        val shapes = ((0..21) + 24).map { t ->
            Polygon.createPolygon(pm, t).apply { setFirstPoint(10f, 10f); setLastPoint(60f, 80f) }
        } + CircleTool(pm).apply { addPoint(30f, 30f); addPoint(50f, 30f) }
        // Only the first shape gets an erase rectangle; after the reload it must come back as a
        // single erase entry with that one rect.
        shapes[0].addEraseRect(pm, Rect(20, 20, 30, 30))
        val back = reload(newPage(), *shapes.toTypedArray())
        // Compared by index, with the index in the failure message, since the list mixes 23
        // polygon types and a circle.
        for (i in shapes.indices) assertEquals("shape $i", shapes[i].rect(), back[i].rect())
        assertEquals(listOf(Rect(20, 20, 30, 30)), (back[0] as ShapeMaterial).mErases.single().rects)
    }

    @Test
    fun textsKeepTheirContentStyleAndNoteLinks() {
        val one = MultiText(pm, "one line", Color.RED, 30f, 10f, 10f)
        val two = MultiText(pm, "first\nsecond", Color.BLUE, 20f, 10f, 100f)
        // The link set through linkInfo is n1, and n2 is added with addNoteLink; the check below
        // expects only n2 in the note links.
        two.linkInfo = LinkInfo().apply { noteId = "n1" }
        two.addNoteLink(LinkInfo().apply { noteId = "n2" })
        val (a, b) = reload(newPage(), one, two).map { it as MultiText }
        assertEquals(listOf("one line", Color.RED, 30f), listOf(a.text, a.color, a.textSize))
        assertEquals("first\nsecond", b.text)
        assertEquals(listOf("n2"), b.noteMaterialInfo.link.links.map { it.noteId })
    }

    /** An office page put in (undone, redone), with a pen on its first page, and a pen, pasted as stickers: moved 200 on, kept after a reload. */
    @Test
    fun anOfficePageAndPastedStickersSurviveSaveAndReload() {
        // Starts a fresh note, so pm.getMaterials() is the new current page's list and the history
        // starts empty.
        pm.newNoteTemp()
        val ink = pen(2f, 255).also { pm.getMaterials().add(it) }
        pm.insertPdf(null, File(dir, "a.pdf").path, false)
        // The inserted PDF material lands after the ink already on the page, at index 1.
        val office = pm.getMaterials()[1] as PdfMaterial
        pm.undo(false)
        assertEquals(listOf(ink), pm.getMaterials())
        // Redo must put back the same instance, after the ink.
        pm.redo(false)
        assertEquals(listOf(ink, office), pm.getMaterials())
        // Page 1 is shown, and the per-page pen lists hold one pen for the first page and none for
        // the second.
        office.apply { pageIndex = 1; mPens.addAll(listOf(arrayListOf(pen(3f, 255)), arrayListOf())) }
        // Resets the static paste offset, so the shift this paste applies is the known (200,200).
        AddStickerAction.resetOffsetShapeMatrix()
        val before = Rect(office.rect())
        // Constructing the action is enough to shift both materials; nothing else is called before
        // the reload.
        AddStickerAction(pm, listOf(office, ink))
        val (o, p) = reload(newPage(), office, ink)
        assertEquals(listOf(office.id, ink.id), listOf(o.id, p.id))
        o as PdfMaterial
        assertEquals(listOf(office.mFilePath, 1, listOf(1, 0)), listOf(o.mFilePath, o.pageIndex, o.mPens.map { it.size }))
        // The office rect moved by (200,200), and so did the pen stored inside it and the loose
        // pen: both first points go from (10,20) to (210,220).
        assertEquals(before.apply { offset(200, 200) }, o.rect())
        assertEquals(List(2) { PointF(210f, 220f) }, listOf(o.mPens[0][0], p).map { (it as Pen).getPoint(0) })
    }

    @Test
    fun redoOfAnInsertedMaterialPutsItBackOnTop() {
        val page = newPage()
        val list = page.getCurrentLayer().materials
        val text = MultiText(pm, "t", Color.RED, 30f, 0f, 0f)
        val img = Image(pm, page.getResourceDir(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0f, 0f)
        val pen = pen(2f, 255)
        // Each case puts two filler pens and then m in the list, so m is on top at index 2; after
        // undo and redo it must be back at index 2, not elsewhere.
        for ((m, action) in listOf(pen to AddMaterialAction(pen), text to InsertTextAction(text), img to InsertImageAction(img))) {
            list.clear(); list.addAll(listOf(pen(1f, 255), pen(1f, 255), m))
            // The layer is set by hand, so undo and redo act on this page's layer and not on the
            // panel's current page.
            action.layer = page.getCurrentLayer()
            action.undo(pm)
            assertFalse(list.contains(m))
            action.redo(pm)
            assertEquals(2, list.indexOf(m))
        }
    }

    @Test
    fun textStyleAndContentUndoRedo() {
        val text = MultiText(pm, "old", Color.RED, 30f, 0f, 0f)
        val before = text.textInfo
        val after = text.textInfo.apply { textSize = 50f; bold = true; color = Color.BLUE }
        // The new style is applied before the action is recorded; the action only swaps between
        // before and after.
        text.updateTextInfo(after)
        // The expected values after undo are the constructor's 30, not bold, red; after redo they
        // are 50, bold, blue.
        val style = UpdateTextStyleAction.addAction(pm, newPage(), text, before, after)
        style.undo(pm)
        assertEquals(listOf(30f, false, Color.RED), listOf(text.textSize, text.isTextBold, text.color))
        style.redo(pm)
        assertEquals(listOf(50f, true, Color.BLUE), listOf(text.textSize, text.isTextBold, text.color))
        // As with the style, the text is changed first and the action only records old and new.
        text.updateTextInfo("new")
        val content = UpdateTextAction(text, "old", "new")
        content.undo(pm)
        assertEquals("old", text.text)
        content.redo(pm)
        assertEquals("new", text.text)
        // The width action is filled in by hand: 40 wider than the current width, and that width
        // is applied before undoing.
        val width = MultiTextWidthAction().apply { this.text = text; beforeWidth = text.textWidth; afterWidth = beforeWidth + 40 }
        text.setTextWidth(width.afterWidth)
        width.undo(pm)
        assertEquals(width.beforeWidth, text.textWidth, 0.01f)
        width.redo(pm)
        assertEquals(width.afterWidth, text.textWidth, 0.01f)
    }

    /** A text edit in the history of a page read back as NoteStore reads a page: its undo and redo still change the text. */
    @Test
    fun aTextEditReadBackWithItsPagesHistoryIsUndoneAndRedone() {
        val text = MultiText(pm, "new", Color.RED, 30f, 0f, 0f)
        val f = File(dir, "history.p")
        // The write order is: a tag, a count of 1 with the class name and the MultiText, a 0 with
        // an empty action store, two 1s with the class name and the UpdateTextAction, then a
        // ShapeMatrix, a 0 and an empty string.
        FileOutput(f).let { out ->
            out.write(NotePathUtils.noteTagA)
            Utils.writeToStream(1, out)
            Utils.writeOutputStreamString(out, "MultiText"); text.writeObject(out)
            Utils.writeToStream(0, out); VersionedActionStore().writeObject(out)
            Utils.writeToStream(1, out); Utils.writeToStream(1, out)
            Utils.writeOutputStreamString(out, "UpdateTextAction"); UpdateTextAction(text, "old", "new").writeObject(out)
            ShapeMatrix().writeObject(out); Utils.writeToStream(0, out); Utils.writeOutputStreamString(out, "")
            out.close()
        }
        // The note version is set to 5 before readObject reads the hand-written layout.
        val page = Page(pm).apply { setNoteVersion(5) }
        assertTrue(page.readObject(ContentReader(f.path)))
        val back = page.getMaterials().single() as MultiText
        // Undo and redo are checked on the material read from the file, not on text, so the action
        // read back has to be bound to the read-back MultiText.
        val edit = page.actionHistory.getActions().single()
        edit.undo(pm)
        assertEquals("old", back.text)
        edit.redo(pm)
        assertEquals("new", back.text)
    }

    @Test
    fun cleaningAPageIsUndoneAndRedone() {
        val page = newPage()
        page.getCurrentLayer().materials.addAll(listOf(pen(1f, 255), Polygon.createPolygon(pm, Polygon.RECTANGLE)))
        val saved = ArrayList(page.getMaterials())
        // doAction empties the page; undo has to restore the same materials in their old order.
        val clean = CleanAction(pm, page)
        clean.doAction(pm, null)
        assertTrue(page.getMaterials().isEmpty())
        clean.undo(pm)
        assertEquals(saved, page.getMaterials())
        clean.redo(pm)
        assertTrue(page.getMaterials().isEmpty())
    }

    @Test
    fun pastedStickerAndWhollyErasedStrokeUndoRedo() {
        pm.newNoteTemp()
        val list = pm.getMaterials()
        val kept = pen(2f, 255).also { list.add(it) }
        // Constructing the paste already adds the pen, so the list holds two before any undo.
        val paste = AddStickerAction(pm, listOf(pen(2f, 255)))
        assertEquals(2, list.size)
        paste.undo(pm)
        assertEquals(listOf(kept), list)
        paste.redo(pm)
        assertEquals(2, list.size)
        list.clear(); list.add(kept)
        // The list is reset to the kept pen alone so that the erase has exactly one stroke to hit.
        val erase = pm.getEraseAction(true)
        // The drag runs from (20,30) to (40,30); the pen's segment from (10,20) to (30,40) passes
        // through (20,30), so the whole stroke is erased.
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            erase.onTouch(pm, MotionEvent.obtain(0, i * 20L, a, 20f + i * 10, 30f, 0))
        assertTrue(list.isEmpty())
        erase.undo(pm)
        assertEquals(listOf(kept), pm.getMaterials())
        erase.redo(pm)
        assertTrue(pm.getMaterials().isEmpty())
    }

    /**
     * The first value gives DOWN, the last UP and the rest MOVE, with y = x + 10 each time; for
     * 10, 60, 110 that is (10,20), (60,70), (110,120). A single value gives only a DOWN.
     */
    private fun touch(action: Action, vararg xs: Float) {
        for ((i, x) in xs.withIndex()) {
            val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            action.onTouch(pm, MotionEvent.obtain(0, i * 20L, a, x, x + 10, 0))
        }
    }

    @Test
    fun penStrokesAreUndoneAndRedoneThroughThePanel() {
        pm.newNoteTemp()
        // Each DOWN-to-UP sequence is one stroke and one history step, so two undos clear the
        // page.
        touch(pm.penAction, 10f, 30f, 50f, 70f)
        touch(pm.penAction, 100f, 120f, 140f, 160f)
        val drawn = ArrayList(pm.getMaterials())
        assertEquals(listOf(Pen::class.java, Pen::class.java), drawn.map { it.javaClass })
        pm.undo(false); pm.undo(false)
        assertTrue(pm.getMaterials().isEmpty())
        pm.redo(false); pm.redo(false)
        assertEquals(drawn, pm.getMaterials())
    }

    @Test
    fun selectionColourFillAndDeleteAreUndoneAndRedoneThroughThePanel() {
        pm.newNoteTemp()
        val a = pen(2f, 255)
        val shape = Polygon.createPolygon(pm, Polygon.RECTANGLE).apply { color = Color.RED; setFillColor(Color.YELLOW) }
        pm.getMaterials().addAll(listOf(a, shape))
        val ops = pm.getSelectionManager()
        // Three history steps: color, fill color, then the delete. Undo runs last-in, first-out,
        // so the first undo brings a back and the next two restore red and yellow.
        ops.setColor(true, Color.BLUE, listOf(shape), true)
        ops.setFillColor(true, Color.GREEN, listOf(shape), true)
        ops.deleteMaterials(pm.currentPage, listOf(a), false)
        assertEquals(listOf(shape), pm.getMaterials())
        pm.undo(false)
        assertEquals(listOf(a, shape), pm.getMaterials())
        pm.undo(false); pm.undo(false)
        assertEquals(listOf(Color.RED, Color.YELLOW), listOf(shape.color, shape.getFillColor()))
        pm.redo(false); pm.redo(false); pm.redo(false)
        assertEquals(listOf(Color.BLUE, Color.GREEN), listOf(shape.color, shape.getFillColor()))
        assertEquals(listOf(shape), pm.getMaterials())
    }

    @Test
    fun aDraggedSelectionIsUndoneAndRedoneThroughThePanel() {
        pm.newNoteTemp()
        // A one-byte file, so the GIF and audio materials are built on a path that exists.
        val media = File(dir, "a.m4a").apply { writeBytes(byteArrayOf(1)) }.path
        val ms = listOf(pen(2f, 255), Polygon.createPolygon(pm, Polygon.RECTANGLE).apply { setFirstPoint(10f, 10f); setLastPoint(60f, 80f) },
            GifImage(pm, pm.currentPage, media), AudioRecorder(pm, pm.currentPage, media))
        pm.getMaterials().addAll(ms)
        val before = ms.map { Rect(it.rect()) }
        val move = MoveAndZoomAction(pm).apply { setSelected(ms) }
        // DOWN at (10,20) then MOVE to (40,50) is a drag of (30,30); the UP at (70,80) makes it
        // (60,60) in all.
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE).withIndex())
            move.onTouch(pm, MotionEvent.obtain(0, i * 20L, a, 10f + i * 30, 20f + i * 30, 0))
        // while dragging, the GIF is shown moved
        assertEquals(Rect(before[2]).apply { offset(30, 30) }, ms[2].rect())
        move.onTouch(pm, MotionEvent.obtain(0, 40L, MotionEvent.ACTION_UP, 70f, 80f, 0))
        val moved = ms.map { Rect(it.rect()) }
        // Every material, the GIF and the audio recorder included, moves by the same (60,60).
        assertEquals(before.map { Rect(it).apply { offset(60, 60) } }, moved)
        pm.undo(false)
        assertEquals(before, ms.map { it.rect() })
        pm.redo(false)
        assertEquals(moved, ms.map { it.rect() })
    }

    /** Layers merged and removed (no creator in the reader: the records a merge and a removal leave), and a delete over pages. */
    @Test
    fun layersMergedAndRemovedAndADeleteOverPagesAreUndoneAndRedone() {
        // Two layers: the current one with two pens and a layer "two" with one pen. The page is
        // saved and then loaded, so its layer infos come from the file.
        val saved = newPage().apply { getCurrentLayer().materials.addAll(List(2) { pen(1f, 255) }); getLayers().add(Page.Layer("two").apply { materials.add(pen(1f, 255)) }) }
        FileOutput(saved.filePath).let { saved.writeToStream(it); it.close() }
        val page = Page.newPage(pm).apply { assertTrue(loadPage(saved.filePath)) }
        // One list of material ids per layer, in layer order.
        fun layers() = page.getLayers().map { l -> l.materials.map { it.id } }
        val two = layers()
        // Merge and removal finish on another thread; the listener releases a permit each time the
        // layers change, and step waits up to 20 s for it.
        val changed = Semaphore(0)
        pm.setOnLayerChangedListener { changed.release() }
        fun step(run: () -> Unit, want: List<List<Int>>) {
            run()
            assertTrue("the layers' thread", changed.tryAcquire(20, TimeUnit.SECONDS))
            assertEquals(want, layers())
        }
        // The merge's after state is one layer info with end = 3, covering all three pens, so redo
        // should give one layer holding all ids in order.
        val merge = MergeLayerAction().apply { list.add(LayerRef(page).apply { infosBefore.addAll(page.pageInfo.layerInfos); infosAfter.add(PageInfo.LayerInfo().apply { end = 3 }) }) }
        step({ merge.redo(pm) }, listOf(two.flatten()))
        step({ merge.undo(pm) }, two)
        val remove = RemoveLayerAction().apply {
            // The after state keeps only the first layer and its info, so redo should leave just
            // the first layer's ids.
            list.add(LayerRef(page).apply { infosBefore.addAll(page.pageInfo.layerInfos); infosAfter.add(infosBefore[0]); layersBefore.addAll(page.getLayers()); layersAfter.add(layersBefore[0]) })
        }
        step({ remove.redo(pm) }, two.take(1))
        step({ remove.undo(pm) }, two)
        val first = page.getLayers()[0]
        // The delete is checked right after each call, without waiting on the layer listener.
        val delete = MultiPageDeleteAction().apply { addMaterials(page, first, listOf(first.materials[0])) }
        delete.redo(pm)
        assertEquals(two[0].drop(1), layers()[0])
        delete.undo(pm)
        assertEquals(two, layers())
    }

    /** Shapes drawn with the shape tool (an ellipse that comes out round is a circle; the cross axis is two arrows) and a rotation. */
    @Test
    fun drawnShapesAndARotationAreUndoneAndRedoneThroughThePanel() {
        pm.newNoteTemp()
        val line = Pen.createFromPoints(pm.context, pm, Pen.createPenInfo(2f, 0, 255, 0), listOf(PointF(10f, 20f), PointF(110f, 20f)), ArrayList())
        pm.getMaterials().add(line)
        // Each PolygonAction gets DOWN (10,20), MOVE (60,70), UP (110,120), and each drawing is
        // one history step.
        for (t in listOf(Polygon.CIRCLE, Polygon.CROSS_AXIS)) touch(PolygonAction().apply { setType(t) }, 10f, 60f, 110f)
        val drawn = ArrayList(pm.getMaterials())
        // The ellipse comes out as a CircleTool; the cross axis gives two ShapeTools from one
        // action.
        assertEquals(listOf(Pen::class.java, CircleTool::class.java, ShapeTool::class.java, ShapeTool::class.java), drawn.map { it.javaClass })
        val flat = Rect(line.rect())
        // A 90-degree turn of the horizontal line; redo applies it and addAction puts it in the
        // panel's history, so the first undo reverses only the rotation.
        val rotate = RotateAction(pm).apply { afterAngle = 90f; rotateRect = Rect(flat); materials.add(line) }
        rotate.redo(pm)
        pm.addAction(pm.currentPage, rotate)
        val upright = Rect(line.rect())
        // After a quarter turn, the horizontal line's rect must be taller than it is wide.
        assertTrue("$upright", upright.height() > upright.width())
        pm.undo(false)
        assertEquals(flat, line.rect())
        // Two more undos remove the cross axis (both arrows together) and the circle, leaving only
        // the line.
        pm.undo(false); pm.undo(false)
        assertEquals(listOf(line), pm.getMaterials())
        pm.redo(false); pm.redo(false); pm.redo(false)
        assertEquals(drawn, pm.getMaterials())
        assertEquals(upright, line.rect())
    }

    /** Strokes turned into text (OCR), an image converted, each undone and redone. */
    @Test
    fun recognisedTextAndAConvertedImageAreUndoneAndRedone() {
        pm.newNoteTemp()
        val page = pm.currentPage
        val (a, b, c) = List(3) { pen(1f, 255) }
        pm.getMaterials().addAll(listOf(a, b, c))
        val text = MultiText(pm, "ac", Color.RED, 30f, 0f, 0f)
        // The strokes a and c are replaced by the text; b stays where it was and the text goes at
        // the end.
        val ocr = OcrConvertAction(pm, page, listOf(a, c), text)
        pm.addAction(page, ocr)
        ocr.doAction(pm, null)
        assertEquals(listOf(b, text), pm.getMaterials())
        pm.undo(false)
        assertEquals(listOf(a, b, c), pm.getMaterials())
        pm.redo(false)
        assertEquals(listOf(b, text), pm.getMaterials())
        // Writes a blank PNG of the given size named after its width, so the 4-wide and 8-wide
        // images get separate files.
        fun png(w: Int, h: Int) = File(dir, "i$w.png").apply { outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
        val image = Image(pm, page.getResourceDir(), png(4, 4), 0f, 0f, 0f, 0f)
        // Redo switches the image to the 8x6 file and undo back to the 4x4 one; both are checked
        // by the material's width and height.
        val convert = ConvertImageAction(image.filePath, png(8, 6)).apply { materials.add(image) }
        convert.redo(pm)
        assertEquals(listOf(8, 6), listOf(image.width, image.height))
        convert.undo(pm)
        assertEquals(listOf(4, 4), listOf(image.width, image.height))
        convert.redo(pm)
        assertEquals(listOf(8, 6), listOf(image.width, image.height))
    }

    /** The stylus's eraser end through the panel's touch handler: two erases of a page, by stroke and by area, undone one by one. */
    @Test
    fun twoErasesOfAPageAreUndoneAndRedoneOneByOne() {
        // Each mode runs on a fresh note, so its history and material list start empty.
        for (mode in listOf(PanelManager.SmartMode.material, PanelManager.SmartMode.size)) {
            pm.newNoteTemp()
            pm.setPenPressureMode(mode)
            val ms = pm.getMaterials()
            // Two horizontal strokes of 30 points, x from 10 to 300, at y 100 and y 200.
            for (y in listOf(100f, 200f)) ms.add(Pen.createFromPoints(pm.context, pm, Pen.createPenInfo(2f, 0, 255, 0), (1..30).map { PointF(it * 10f, y) }, ArrayList()))
            val states = mutableListOf(ArrayList(ms))
            for (y in listOf(100f, 200f)) {
                // A vertical eraser stroke at x = 150 from 20 above to 20 below the line, crossing
                // only that line.
                eraser(150f, y - 20, 150f, y, 150f, y + 20)
                states.add(ArrayList(ms))
            }
            // In material mode each erase removes a whole stroke (2, 1, 0); in size mode each
            // erase cuts one stroke in two (2, 3, 4).
            assertEquals("$mode", if (mode == PanelManager.SmartMode.material) listOf(2, 1, 0) else listOf(2, 3, 4), states.map { it.size })
            // Undo, undo, redo, redo, with a snapshot of the list after each step.
            val seen = listOf(false, false, true, true).map { redo -> if (redo) pm.redo(false) else pm.undo(false); ArrayList(ms) }
            assertEquals("$mode", listOf(states[1], states[0], states[1], states[2]), seen)
        }
    }

    /** A line with arrowheads at both ends, its end erased: the piece left keeps the arrowhead of its start. */
    @Test
    fun aDoubleArrowLineErasedAtItsEndKeepsItsStartArrowhead() {
        // The line runs from (10,100) to (300,100); the erase rect from x 250 to 350 covers only
        // its end.
        val line = (Polygon.createPolygon(pm, Polygon.BOTH_ARROW_LINE) as ShapeTool).apply { setFirstPoint(10f, 100f); setLastPoint(300f, 100f) }
        val pieces = ArrayList<Material>()
        assertTrue(line.split(Rect(250, 60, 350, 140), Rect(250, 60, 350, 140), pieces))
        val piece = pieces.single() as ShapeTool
        // A single piece is left, with arrow 1 and its point 1 at (10,100), the line's start.
        assertEquals(listOf(1, 10f, 100f), listOf(piece.arrow, piece.getPoint(1)!!.x, piece.getPoint(1)!!.y))
    }

    /** A line and an image moved, scaled and turned in one transform, the transform undone: each is back where it was. */
    @Test
    fun aTransformThatMovesScalesAndTurnsIsUndoneInPlace() {
        val line = (Polygon.createPolygon(pm, Polygon.LINE) as ShapeTool).apply { setFirstPoint(10f, 100f); setLastPoint(300f, 100f) }
        val image = Image(pm, newPage().getResourceDir(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 10f, 100f)
        // Moves 40 in x, doubles both scales and turns 90 degrees about the rect (0,0)-(100,100).
        val move = ShapeMatrix().apply { offsetX = 40f; scaleX = 2f; scaleY = 2f; angle = 90f; toOrCreateRotateRect().set(0, 0, 100, 100) }
        for (m in listOf(line, image)) {
            val before = Rect(m.rect())
            // doTransform then undoTransform with the same matrix must give back exactly the rect
            // from before.
            m.doTransform(move)
            m.undoTransform(move)
            assertEquals(m.javaClass.simpleName, before, m.rect())
        }
    }

    /** A stroke zigzagging over a band erased: after a crossing that leaves one point alone, the next piece starts at its own first point, with no line back over the band. */
    @Test
    fun anErasedZigzagLeavesNoLineAcrossTheBand() {
        val pen = MarkFunPen(pm, Pen.createPenInfo(2f, 0, 255, 0), ArrayList())
        val steel = pen.content as SteelPen
        // The points switch between y 50 and y 170, so each jump between them crosses the band
        // from y 100 to 120; the last point, (160,170), stands alone below the band.
        for ((x, y) in listOf(0f to 50f, 20f to 50f, 40f to 50f, 60f to 170f, 80f to 170f, 100f to 50f, 120f to 50f, 140f to 50f, 160f to 170f))
            steel.points.add(PenPoint(x, y).apply { width = 2f })
        val band = Rect(0, 100, 1000, 120)
        val pieces = ArrayList<Material>()
        assertTrue(steel.splitByRegion(Rect(band), Rect(band), Region(band), pieces, ArrayList(), false, 0, 0))
        val start = ((pieces.last() as FunPen).content as SteelPen).points[0]
        // The test expects two pieces, with the last one starting at (120,50).
        assertEquals(listOf(2, 120f, 50f), listOf(pieces.size, start.x, start.y))
    }

    /**
     * Takes x,y pairs; the first pair is DOWN, the last UP and the others MOVE, as in touch.
     */
    private fun eraser(vararg xy: Float) {
        val n = xy.size / 2
        for (i in 0 until n) {
            // Tool type ERASER with source STYLUS, sent to the panel's touch handler rather than
            // to a chosen action object.
            val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_ERASER }
            val c = MotionEvent.PointerCoords().apply { x = xy[2 * i]; y = xy[2 * i + 1]; pressure = 0.5f; size = 1f }
            val a = if (i == 0) MotionEvent.ACTION_DOWN else if (i == n - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            pm.touchHandler.handleTouch(MotionEvent.obtain(0, i * 20L, a, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }
}
