package net.britefen.reader.reading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.dimensionResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Dimension
import app.diagnostics.IdGenerator
import app.storage.AppStorage
import app.storage.WindowsSplitter
import app.doc.DocResInfo
import bookshelf.BookItem
import bookshelf.BookshelfValdeVio
import app.doc.DocWindow
import excerpt.RecentMarkTracker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mindmap.CardContentWindow
import mindmap.MindMap
import mindmap.MindMapWindow
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.docres.DocResManager
import valdevio.ActionManager
import valdevio.ValdeVioInfo
import valdevio.ValdeVioInfoFileManager

/**
 * The READING screen: a note's mind map beside its documents, with the map's top bar, the
 * document tabs, the splitter between the two panes and the card window over them.
 */
class ReadingManager {

    var context: Context? = null

    /** The note whose files are open, and its info. */
    var openNote: ValdeVioInfoFileManager? = null
    var openDoc: ValdeVioInfo? = null

    /** The document side. */
    val editorState = DocWindow(this)
    /** The mind map beside it. */
    val paneState = MindMapWindow(this)
    /** The card window, opened on a selected card. */
    val pageControl = CardContentWindow(this)
    /** The undo history shared by the map and the documents. */
    val resetHelper = ActionManager(this)
    val splitter = WindowsSplitter(this)
    private val recentMarkTracker = RecentMarkTracker(this)
    private var screenWidth = 0f
    private val docOverlayId = IdGenerator.randomId()

    fun getRecentMarkTracker(): RecentMarkTracker = recentMarkTracker

    fun getDocResManager(): DocResManager = MainActivity.getDocResManager()

    fun getScreenWidth(): Float = screenWidth

    /** The map of the open note whose uuid is [noteUuid], or null. */
    fun findOpenedDoc(noteUuid: String): MindMap? =
        paneState.getCurrentPage()?.takeIf { it.uuid == noteUuid }

    /** Back closes the card window first. */
    fun handleBack(): Boolean {
        if (pageControl.getSelectedCard() == null) return false
        pageControl.setSelectedCard(null)
        pageControl.hideAddSheet()
        return true
    }

    /**
     * Renders the map for the bookshelf cover and saves it beside the note. [onCaptured] gets the
     * bitmap and answers whether it may be recycled.
     */
    fun captureThumbnail(onCaptured: (Bitmap?) -> Boolean) {
        val bitmap = paneState.renderToBitmap()
        val info = openDoc
        val store = openNote
        if (bitmap != null && info != null && store != null) {
            store.saveCover(bitmap, info.thumbCoverFileName.ifEmpty { null })?.let {
                info.thumbCoverFileName = it
                store.saveCurrent()
            }
        }
        if (onCaptured(bitmap)) bitmap?.recycle()
    }

    /** The saved cover of the note [noteUuid], or null. */
    fun loadValdeVioThumb(noteUuid: String): Bitmap? {
        val path = AppStorage.getNoteFile(noteUuid) ?: return null
        val store = ValdeVioInfoFileManager(null, path)
        val name = store.load()?.thumbCoverFileName?.ifEmpty { null } ?: return null
        val file = File(store.getCoverFilePath(name))
        return if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    /** Saves the open note and closes it. */
    fun closeNote() {
        paneState.getImageLoader().flushAutoSave()
        editorState.getPanelManager()?.takeIf { it.isDirty }?.getNoteFileManager()?.saveCurrentNote()
        openNote?.saveCurrent()
        resetReading()
    }

    /** Leaves the screen with nothing open and nothing to undo. */
    fun resetReading() {
        editorState.closeDoc()
        paneState.setCurrentPage(null)
        pageControl.setSelectedCard(null)
        resetHelper.freeAll()
        openDoc = null
        openNote = null
    }

    /**
     * Adds a bookshelf document to the open note and opens it in a tab. With no note open, the
     * note that already holds the document is opened, or a new note on the bookshelf.
     */
    fun addAndOpenBookshelfItem(item: BookItem): Boolean {
        if (openDoc == null && !openNoteFor(item)) return false
        val info = openDoc ?: return false
        val doc = info.docs.firstOrNull { (it as? DocResInfo)?.getDocResUuid() == item.uuid }
            ?: DocResInfo(docResUuid = item.uuid, isPdf = true).also { it.doc = info }
        if (!info.containsResource(item.uuid)) {
            info.docs.add(doc)
            openNote?.saveCurrent()
            if (getDocResManager().docResDatabase?.findByUuid(item.uuid)?.valdeVioUuids?.add(info.uuid) == true) getDocResManager().storage?.saveDocRes()
        }
        return editorState.switchDoc(doc)
    }

    private fun openNoteFor(item: BookItem): Boolean {
        val shelf = MainActivity.getBookshelfManager()
        val docRes = getDocResManager().docResDatabase?.findByUuid(item.uuid)
        val holder = docRes?.findDocument()?.uuid
        var note: BookshelfValdeVio? = null
        if (holder != null) {
            shelf.getCurrentShelf()?.getRootFolder()?.forEachItem {
                if (it is BookshelfValdeVio && it.noteUuid == holder) note = it
                note == null
            }
        }
        // The new shelf item is made on the main thread, as the bookshelf's composition reads its state.
        val opened = note ?: runBlocking(Dispatchers.Main.immediate) { shelf.createValdeVio(item.displayName) } ?: return false
        if (docRes != null && docRes.valdeVioUuids.add(opened.noteUuid)) getDocResManager().storage?.saveDocRes()
        // The caller switches to the item's doc, so the note's initial doc is not switched to as well.
        return opened.openReading(false)
    }

    @Composable
    fun Content() {
        val topBar = paneState.getGestureState()
        val tabsHeight = dimensionResource(R.dimen.top_bar_doc_tab_min_height)
        val barHeight = dimensionResource(R.dimen.top_bar_button_size) + dimensionResource(R.dimen.top_bar_padding_vertical) * 2
        val fraction = splitter.fraction
        val constraints = remember(fraction, tabsHeight, barHeight) {
            ConstraintSet {
                val topBarRef = createRefFor(topBar.title)
                val map = createRefFor(paneState.getMapId())
                val tabs = createRefFor(editorState.readingState.tabBackground)
                val doc = createRefFor(editorState.defaultName)
                val line = createRefFor(splitter.rightTag)
                val shadow = createRefFor(splitter.splitTag)
                val handle = createRefFor(splitter.leftTag)
                val card = createRefFor(pageControl.contentKey)
                val docOverlay = createRefFor(docOverlayId)
                val tabsMenu = createRefFor(editorState.readingState.tabsRowState.getTabId())
                val split = createGuidelineFromStart(fraction)
                constrain(topBarRef) {
                    top.linkTo(parent.top)
                    width = Dimension.fillToConstraints
                    height = Dimension.value(barHeight)
                    linkTo(parent.start, parent.end)
                }
                constrain(map) {
                    linkTo(start = parent.start, top = topBarRef.bottom, end = split, bottom = parent.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
                constrain(line) {
                    linkTo(start = split, top = topBarRef.bottom, end = split, bottom = parent.bottom)
                    height = Dimension.fillToConstraints
                }
                constrain(shadow) {
                    start.linkTo(split)
                    linkTo(topBarRef.bottom, parent.bottom)
                    height = Dimension.fillToConstraints
                }
                constrain(tabs) {
                    linkTo(split, parent.end)
                    top.linkTo(topBarRef.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.value(tabsHeight)
                }
                constrain(doc) {
                    linkTo(start = split, top = tabs.bottom, end = parent.end, bottom = parent.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
                constrain(docOverlay) {
                    linkTo(start = split, top = tabs.bottom, end = parent.end, bottom = parent.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
                // The selection menu is placed over the document: its offsets are the doc window's.
                constrain(createRefFor(editorState.pageController.instanceKey)) {
                    start.linkTo(split)
                    top.linkTo(tabs.bottom)
                }
                constrain(tabsMenu) {
                    top.linkTo(tabs.bottom)
                    end.linkTo(parent.end)
                }
                constrain(handle) {
                    linkTo(split, split)
                    linkTo(topBarRef.bottom, parent.bottom)
                }
                constrain(card) {
                    linkTo(start = parent.start, top = topBarRef.bottom, end = parent.end, bottom = parent.bottom)
                    width = Dimension.percent(0.8f)
                    height = Dimension.percent(0.8f)
                }
            }
        }
        ConstraintLayout(
            constraints,
            Modifier.fillMaxSize().onSizeChanged { screenWidth = it.width.toFloat() }
        ) {
            topBar.TopBarLayout()
            paneState.MindMapWindowLayout()
            splitter.SplitterLine()
            splitter.SplitterLineShadow()
            editorState.readingState.TabsBarLayout()
            editorState.DocWindowLayout()
            Box(Modifier.layoutId(docOverlayId)) {
                editorState.penController.MainToolbar()
                with(editorState.readingState.getOverlay()) { WindowLayout() }
            }
            editorState.readingState.tabsRowState.renderMainMenu()
            editorState.pageController.MainMenu()
            splitter.SplitterController()
            pageControl.CardContentWindowLayout()
        }
    }
}
