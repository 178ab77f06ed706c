/*
 * Hosts a drawing panel (a PanelGlView bound to its PanelManager) inside a Compose layout and
 * tracks which document it shows. initDocument builds, configures and binds the view and manager,
 * then installs them with setView. switchDoc stores a DocInfo, which DocWindowLayout reads to
 * compose DocManagerView; its update block opens the note file and clears the document when that
 * fails. The open state lives in an AtomicReference, while the document, readiness, write lock,
 * tip type and retry count are Compose state, so changing them recomposes the layout. Replacing or
 * resetting the view saves a dirty note, unregisters listeners and frees the old manager.
 */
package app.doc

import android.content.Context
import android.view.ViewConfiguration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.obtenor.paint.PaintView
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.gson.note.EraserMode
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.gson.note.PanelGlobalSettings
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.views.PanelGlView

import app.scheduling.ParallelUtils.launchIO
import app.scheduling.ParallelUtils.launchMain

import excerpt.MarkColor

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.roundToInt

import net.britefen.reader.R
import net.britefen.reader.reading.ReadingBroadcastManager
import net.britefen.reader.reading.ReadingManager

import theme.emptyTipHintColor
import theme.emptyTipHintStyle
import theme.emptyTipTextColor
import theme.emptyTipTextStyle

import app.diagnostics.IdGenerator
import app.diagnostics.LocaleUtils
import app.diagnostics.DimensionUtils.dpToPx
import app.diagnostics.DimensionUtils.pxToDp
import app.diagnostics.StorageUtils

import app.ui.ImageOperaHints
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import widget.TipsCard

/**
 * Holds at most one bound PanelGlView at a time. readingManager may be null; then getContext
 * returns null, broadcasts are never created and the overlay height is not synced.
 */
class DocWindow(
    var readingManager: ReadingManager?,
) {

    // 重绘计数，变化时触发 DocWindowLayout 重组
    var attempts by mutableStateOf(0)
    // 绘制区域的布局坐标
    private var layoutCoords: LayoutCoordinates? = null
    // 绘制区域的宽度（像素）
    var viewScale: Float = 0f
        /**
         * Written only by the onSizeChanged handler in DocWindowLayout, so it stays 0 until the
         * box is first measured.
         */
        private set
    // 绘制区域的高度（像素），同时以 dp 同步给浮层
    var pdfScale: Float = 0f
        /**
         * The pixel value is always stored; the dp height reaches the overlay only when
         * readingManager supplies a context.
         */
        private set(value) {
            field = value
            val context = getContext()
            if (context != null) {
                val height = pxToDp(value, context)
                readingState.getOverlay().setHeight(height.dp)
            }
        }
    // 绘制文档的视图
    private var panelView: PanelGlView? = null
    // 是否初始化
    var opened = false
        /**
         * Becomes true only when all three steps of initDocument succeed, and false again in
         * reset.
         */
        private set

    /**
     * Each listener is created once per DocWindow, so registerListeners and unregisterListeners
     * hand the panel the same objects.
     */
    val pageListener = DocManagerListener(this)
    val selectListener = DocFileManager(this)
    private val docInfo = mutableStateOf<DocInfo?>(null)
    private val docOpenStateValue = AtomicReference(DocState.CLOSED)
    /**
     * Starts true. While false, DocWindowLayout composes nothing after registering broadcasts.
     */
    private val contentReady = mutableStateOf(true)
    /**
     * Read by DocBottomTips, so the OPENED_FILE tip appears and disappears with this flag.
     */
    private val writeLocked = mutableStateOf(false)
    /**
     * An empty name selects the tip text that names no app.
     */
    private var hostAppName = ""
    /**
     * Used as the layoutId of the drawing box in DocWindowLayout.
     */
    var defaultName = IdGenerator.randomId()
        private set
    var tipType by mutableStateOf(TipType.NONE)
    val pageController = DocSelectedMenu(this)
    val penController = DocFloatToolbar(this)
    val readingState = DocTabs(this)
    private val gestureHandler = OcrStartHint(this)
    val scanState = DocOcr(this)
    /**
     * Evaluated once at construction, so assigning readingManager later never creates a broadcast
     * manager.
     */
    private val broadcasts = readingManager?.let { ReadingBroadcastManager(it) }

    var docOpenState: DocState
        get() = docOpenStateValue.get()
        set(value) {
            docOpenStateValue.set(value)
        }

    fun isContentReady(): Boolean = contentReady.value

    fun setContentReady(ready: Boolean) {
        contentReady.value = ready
    }

    fun isWriteLocked(): Boolean = writeLocked.value

    /**
     * The Compose state changes even with no bound view; the lock reaches the panel only when a
     * manager exists.
     */
    fun setWriteLocked(locked: Boolean) {
        writeLocked.value = locked
        getPanelManager()?.setLockWrite(locked)
    }

    fun getCurrentDocInfo(): DocInfo? = docInfo.value

    /**
     * The OPENED_FILE tip shows only while writeLocked is true and a document is set. resetHostApp
     * lifts the lock and clears the name but leaves tipType as it is.
     */
    fun setOpenedByHostApp(hostAppName: String) {
        setWriteLocked(true)
        this.hostAppName = hostAppName
        tipType = TipType.OPENED_FILE
    }

    /**
     * The ARGB int is computed once and applied to the current document and area selectors and to
     * the class-wide default colours of both selector types. The mark is recorded, then a redraw
     * is posted to the main thread.
     */
    fun setUsingExcerptedMark(usingMark: MarkColor) {
        val color = usingMark.colorValue.toArgb()
        getPanelManager()?.getDocumentSelectAction()?.getDocumentSelector()?.setIndividualColor(color)
        getPanelManager()?.getAreaSelectAction()?.areaSelector?.setIndividualColor(color)
        AreaSelector.setAreaColor(color)
        DocumentSelector.setAreaColor(color)
        readingManager?.getRecentMarkTracker()?.recordMark(usingMark)
        launchMain {
            getPanelManager()?.reDraw()
        }
    }

    fun removeExcerptMarks() {
        // The excerpt shown as selected in the document is released.
        pageController.clearSelection()
    }

    /**
     * The result only reports whether the path was a directory when called. Deletion runs later on
     * an IO coroutine, so true does not mean the files are already gone. A plain file or a missing
     * path returns false and nothing is deleted.
     */
    fun cleanDocManagerPath(runtimeDirPath: String): Boolean {
        val file = File(runtimeDirPath)
        val directory = file.isDirectory
        if (directory) {
            launchIO {
                file.deleteRecursively()
            }
        }
        return directory
    }

    /**
     * Null before initDocument installs a view and after reset releases it.
     */
    fun getPanelManager() = panelView?.mPanelManager

    fun getNoteDocument() = readingManager?.paneState

    fun getNoteCache() = getNoteDocument()?.getActionBarHelper()

    fun getAnnotations() = readingManager?.openDoc

    fun getMarkers() = readingManager?.openNote

    fun getContext() = readingManager?.context
    /**
     * Changes only the bound view and manager; getContext still returns readingManager's context.
     */
    fun updateContext(context: Context) {
        panelView?.mContext = context
        getPanelManager()?.setContext(context)
    }

    fun isDocOpened(): Boolean {
        return docOpenState == DocState.OPENED
    }

    private fun openNoteFile(noteFileName: String): Boolean {
        val panelManager = panelView?.mPanelManager ?: return false
        synchronized(panelManager) {
            val optimizedFilePath = noteFileName.replace("file://", "")
            val oldNoteFileName = panelManager.getNotePath()

            if ((optimizedFilePath == oldNoteFileName)) {
                return true
            }
            val fm = panelManager.getNoteFileManager()
            var openResult: Boolean = fm.openNote(optimizedFilePath)
            var finalFileName = optimizedFilePath

            // 打开失败时回退到原来的笔记
            if (!openResult && oldNoteFileName != null && File(oldNoteFileName).exists()) {
                openResult = panelManager.getNoteFileManager().openNote(oldNoteFileName)
                finalFileName = oldNoteFileName
            }
            // 更新笔记目录
            if (openResult) {
                // NOTE_FILE_DIR is a static field shared by every PanelManager. For "/a/n.note" it
                // becomes "/a".
                PanelManager.NOTE_FILE_DIR = File(finalFileName).parent

                // 如果pdf文件存在，需要加载pdf
                val pdfFilePath = panelManager.getNoteInfo().pdfPath
                // The result of getCurrentDocument is discarded. The call is made only in PDF page
                // mode and only when the PDF file is present.
                if (panelManager.isPdfPageMode) {
                    if (File(pdfFilePath).exists()) {
                        panelManager.getCurrentDocument()
                    }
                }
            }
            return openResult
        }
    }

    @Composable
    private fun DocManagerView(
        view: PanelGlView,
        docInfo: DocInfo,
    ) {
        // The manager is resized to the composed pixel size each time the size changes.
        val m = Modifier.fillMaxSize().onSizeChanged {
            view.mPanelManager?.reSize(it.width, it.height)
        }

        // The factory returns the already-built view, so the same PanelGlView instance is embedded
        // rather than a new one. The update block runs after the factory and again on
        // recomposition. A failed open sets docInfo to null, which makes DocWindowLayout show
        // EmptyDocHints instead.
        AndroidView(
            factory = {
                view
            }, modifier = m, update = {
                val loadedFile =
                    when (docInfo) {
                        is NoteDocInfo, is DocResInfo -> {
                            openNoteFile(docInfo.getName())
                        }

                        else -> false
                    }
                if (loadedFile.not()) {
                    setDocInfo(null)
                }
            })
    }

    fun retryOpen() {
        // Incrementing attempts makes DocWindowLayout recompose, so the open runs again.
        attempts += 1
    }

    @Composable
    private fun BoxScope.DocBottomTips() {

        val info = docInfo.value

        // No document means no tip. OPENED_FILE shows only while writing is locked, and OCR always
        // shows.
        val visible = when (info) {
            null -> false
            else -> {
                when (tipType) {
                    TipType.NONE -> false
                    TipType.OPENED_FILE -> writeLocked.value
                    TipType.OCR -> true
                }
            }
        }

        TipsCard(
            visible,
            when (tipType) {
                // Only the OCR tip uses view_detail as its title. Every other tip type shares the
                // same fixed string.
                TipType.OCR -> {
                    stringResource(R.string.view_detail)
                }

                else -> stringResource(R.string.hello_blank_fragment)
            },
            when (tipType) {
                TipType.OCR -> {
                    when (scanState.state) {
                        DocOcr.OcrState.IDLE -> {
                            stringResource(R.string.scanner_task_start)
                        }

                        DocOcr.OcrState.FINISHED -> {
                            stringResource(R.string.scanner_task_finished)
                        }

                        DocOcr.OcrState.SCANNING -> {
                            // The scan is reported as on the visible page only when a manager and
                            // its noteInfo exist and their pageIndex equals scanState.currentPage.
                            // Otherwise the general scanning tip is shown.
                            val panelManager = getPanelManager()
                            val isCurrentPage =
                                if (panelManager != null) {
                                    val noteInfo = panelManager.noteInfo
                                    noteInfo != null && scanState.currentPage == noteInfo.pageIndex
                                } else {
                                    false
                                }
                            if (isCurrentPage) {
                                stringResource(R.string.visible_pages_scanning)
                            } else {
                                stringResource(R.string.scanner_task_tip)
                            }
                        }
                    }
                }

                TipType.OPENED_FILE -> {
                    // hostAppName is cleared by resetHostApp, which falls back to the wording
                    // without an app name.
                    if (hostAppName.isEmpty()) {
                        stringResource(R.string.opened_by_other_app)
                    } else {
                        stringResource(R.string.opened_by_others_app, hostAppName)
                    }
                }

                TipType.NONE -> ""
            },
        ) { tipType = TipType.NONE }
    }

    /**
     * 判断整个页面的绘制逻辑：
     * 1. 页面是否加载完成；
     * 2. 文档是否加载完成；
     * 3. 空白页的绘制内容；
     * 4. 提示文本
     */
    @Composable
    fun DocWindowLayout() {
        // 读取计数，retryOpen 后触发重组
        attempts
        // The other apps' questions about open notes are answered while the reading screen shows.
        DisposableEffect(broadcasts) {
            // The context is captured once, so onDispose unregisters from the same context it
            // registered with. Because the effect sits before the contentReady check, broadcasts
            // stay registered even while content is not ready.
            val context = getContext()
            context?.let { broadcasts?.register(it) }
            onDispose { context?.let { broadcasts?.unregister(it) } }
        }
        if (contentReady.value.not()) return
        // Each measurement updates viewScale and pdfScale. The pdfScale setter also pushes the
        // height to the overlay.
        val mod0 = Modifier.layoutId(defaultName)
            .onGloballyPositioned {
                setLayoutCoords(it)
            }.onSizeChanged {
                viewScale = it.width.toFloat()
                pdfScale = it.height.toFloat()
            }

        Box(mod0) {
            // A local copy is needed because a mutable property cannot be smart-cast to non-null.
            val view = panelView
            // Without an open note or a bound view, the box stays empty, but the bottom tips are
            // still composed.
            if (readingManager?.openNote != null && view != null) {
                // A null docInfo, including one cleared after a failed open, shows EmptyDocHints.
                when (val info = docInfo.value) {
                    is NoteDocInfo, is DocResInfo -> {
                        DocManagerView(view, info)
                    }
                    else -> {
                        EmptyDocHints()
                    }
                }
            }
            // 底部提示
            DocBottomTips()
        }
    }

    /**
     * Nothing happens when the manager has no context. The pen list is rebuilt from scratch with
     * one pen per type value, from 0 up to and including the steel pen's value. If that value were
     * 3, four pens would be added. Each pen gets the toolbar colours, the selected colour index
     * and a single default width. Auto shape is then turned off in three places, and the eraser
     * mode is set globally.
     */
    fun configurePens(docManager: PanelManager): Unit {
        docManager.context?.also { context ->
            val pAccents = penController.getPenColors()
            val accentValues = IntArray(pAccents.size)
            pAccents.forEachIndexed { i, penAccent ->
                accentValues[i] = penAccent.toArgb()
            }
            val selectIndex = penController.getColorIndex()
            val defaultWidth = context.resources.getDimension(
                R.dimen.defaultPenWidth
            )
            val pens = docManager.getNoteUserData().pens

            pens.clear()
            for (type in 0..PanelManager.PenType.TYPE_STEEL_PEN.toValue()) {
                val pen = NoteUserData.Pen()
                pen.type = PanelManager.PenType.get(type)
                // copyOf gives each pen its own colour array, so editing one pen's colours leaves
                // the others unchanged.
                pen.colors = accentValues.copyOf()
                pen.colorIndex = selectIndex
                pen.widths = floatArrayOf(defaultWidth)
                pen.widthIndex = 0
                pen.isAutoShape = false
                pens.add(pen)
            }

            PanelGlobalSettings.instance.eraserMode = EraserMode.onlyPen

            docManager.setAutoShape(false)
            docManager.setDisableAutoShape(true)
            docManager.getNoteUserData().isAutoShape = false
        }
    }

    /**
     * Every setting, flags included, is skipped when the manager has no context.
     */
    fun configureEraser(docManager: PanelManager): Unit {
        docManager.context?.also { context ->
            docManager.setSupportSizeErase(false)
            docManager.isEnablePressureEraser = true
            docManager.setPressureEraserThreshold(-1f)
            docManager.setSupportLongPressedSelected(false)
            docManager.isHandleLongPressedForTouchMind = true

            val defaultEraserSize = context.resources.getDimension(
                R.dimen.defaultEraserSize
            )

            // DEFAULT_WIDTH and DEFAULT_HEIGHT are static, so they apply to every EraseAction. A
            // 24.6 px dimension rounds to 25, giving a 25×25 eraser.
            EraseAction.DEFAULT_WIDTH = defaultEraserSize.roundToInt()
            EraseAction.DEFAULT_HEIGHT = EraseAction.DEFAULT_WIDTH
        }
    }

    /**
     * pageListener fills five listener slots, and its listener property fills the marker slot. The
     * method always returns true.
     */
    fun registerListeners(panelManager: PanelManager): Boolean {
        panelManager.setOnPageChangedListener(pageListener)
        panelManager.setOnTextSelectListener(pageListener)
        panelManager.setOnAreaSelectListener(pageListener)
        panelManager.setOnMarkerSelectListener(pageListener.listener)
        panelManager.setOnActionChangedListener(pageListener)
        panelManager.setOnEditTextListener(pageListener)
        // PanelPluginRegistry is a global registry. unregisterListeners must remove the same
        // pageListener, or it stays registered after the manager is freed.
        PanelPluginRegistry.register(pageListener)
        return true
    }

    /**
     * Mirrors registerListeners: each of the six slots is set to null, and the same pageListener
     * is removed from the global registry. The method always returns true.
     */
    fun unregisterListeners(panelManager: PanelManager): Boolean {
        panelManager.setOnPageChangedListener(null)
        panelManager.setOnTextSelectListener(null)
        panelManager.setOnAreaSelectListener(null)
        panelManager.setOnMarkerSelectListener(null)
        panelManager.setOnActionChangedListener(null)
        panelManager.setOnEditTextListener(null)
        PanelPluginRegistry.unregister(pageListener)
        return true
    }

    /**
     * Assigns the static contexts and the language flag before the log and panel init calls that
     * follow. The result of isSigned is discarded, and the method always returns true.
     */
    fun initLibraries(context: Context): Boolean {
        PaintView.context = context
        PaintView.isSigned()

        PanelUtils.context = context
        // 判断中文操作系统
        PanelUtils.isChinese = LocaleUtils.isChineseLanguage
        XLog.initLogFile(context)
        PanelUtils.init()
        PanelUtils.valid()
        return true
    }


    fun initDocument(
        context: Context,
        runtimeDirPath: String,
    ): Boolean {
        val view = PanelGlView(context)
        val panelManager = PanelManager(context)
        // The network manager receives the panel manager before the view is bound.
        panelManager.setPanelNetManager(PanelNetManager(panelManager))


        // Boolean.and is not short-circuit, so bindView, setupManager and initLibraries always all
        // run, in that order. setupManager therefore creates the manager before initLibraries sets
        // the static contexts. Only when all three return true is the view installed and opened
        // set.
        val bindingResult = bindView(view, panelManager)
            .and(setupManager(panelManager, runtimeDirPath))
            .and(initLibraries(context))
        if (bindingResult) {
            setView(view)
            opened = true
        }
        return bindingResult
    }

    private fun bindView(
        view: PanelGlView,
        panelManager: PanelManager,
    ): Boolean {
        // 绑定view和panelManager
        panelManager.setView(view)
        // The binding goes both ways: the manager knows its view, and the view knows its manager.
        view.mPanelManager = panelManager
        return true
    }

    /**
     * Returns false only when the storage path cannot be prepared or the manager has no context,
     * and nothing else is configured in either case. Otherwise all settings are applied before
     * create and init, followed by pens, eraser, listeners and the toolbar mode. The method then
     * returns true.
     */
    private fun setupManager(
        panelManager: PanelManager,
        runtimeDirPath: String,
    ): Boolean {
        if (!setupStoragePath(panelManager, runtimeDirPath)) {
            return false
        }
        val context = panelManager.context
        if (context == null) {
            return false
        }
        panelManager.unregisterReciever()
        panelManager.setDefaultBackgroundColor(context.getColor(R.color.note_background))
        // The converted pixel value is truncated by toInt, not rounded.
        panelManager.setDefaultBackgroudInterval(
            dpToPx(35f, context).toInt(),
        ) // 空白本线条间距为35dp
        panelManager.setDefaultBackgroundMovable(true)

        panelManager.setShowFullOffice(false)
        panelManager.setEnableOffice(false)
        panelManager.setSignelVersion(true)
        panelManager.setPhone(true)

        panelManager.setOnceDrawShape(false)

        // 长按时间与距离阈值使用系统配置
        panelManager.setLongPressedTime(
            ViewConfiguration.getLongPressTimeout(),
        )
        panelManager.setLongPressedDistance(
            ViewConfiguration.getTouchSlop(),
        )
        // 页面偏移阈值
        panelManager.setOffsetThreshold(0.1f)
        panelManager.setTransparentBackground(false)
        panelManager.setSupportMultiFingerMoveImage(false) // 不支持多指移动图片
        panelManager.pageRecycle = false
        panelManager.setDragAreaWithMarks(false)
        panelManager.enableProFeatureForReader()
        panelManager.noteUserData.isAutoBackupToLocal = false
        panelManager.noteUserData.isContinousPages = true
        panelManager.noteUserData.isContinueSelect = true
        panelManager.noteUserData.isClickSelectForDocumentSelect = false
        panelManager.noteUserData.isReturnForDocumentSelectNothing = true
        panelManager.noteUserData.isExitWhileAreaSelectNothing = true
        panelManager.noteUserData.isTrySelectMaterialOnSelectUpFail = true
        panelManager.noteUserData.setTextSelectedMode(true)
        panelManager.noteUserData.isOcrInDocumentSelectAction = false
        panelManager.setEnableFingerPen(false)
        // Both of these are static settings and affect every PanelManager.
        PanelManager.setCustomer("pad")
        PanelManager.noPrivacy = true

        val selectColor =
            Color(4282434815)
        // The selection line and handle colours are set class-wide on Selector, not on this
        // manager.
        Selector.setLineColor(selectColor.toArgb())
        Selector.setHandleColor(selectColor.toArgb())
        panelManager.setPenWidth(
            dpToPx(3f, context),
        )
        panelManager.setUsePostInMainThread(true)
        // create runs before init. Pens, eraser and listeners are set up only after both.
        panelManager.create(context, false)
        panelManager.init(null, 0, 0)

        configurePens(panelManager)
        configureEraser(panelManager)

        PanelGlobalSettings.instance.trySelectTextAfterSelectOcrFailed = true


        registerListeners(panelManager)
        // Called last, once listeners are in place, so the toolbar's current mode applies to the
        // fully set-up manager.
        penController.applyCurrentMode(panelManager)
        return true
    }

    /**
     * The runtime directory is fetched or created. Its parent becomes the storage directory, and
     * its own name becomes the file directory name. For "/data/x/notes/run", storage is
     * "/data/x/notes" and the name is "run". A null result or a path with no parent returns false.
     */
    private fun setupStoragePath(
        panelManager: PanelManager,
        runtimeDirPath: String,
    ): Boolean {
        val runtimeDir = StorageUtils.getOrCreateFile(runtimeDirPath, true) ?: return false
        val storageDirPath = runtimeDir.parentFile?.absolutePath ?: return false

        panelManager.setCreateDirHints(false)
        PanelManager.setStorageDirectory(storageDirPath)
        PanelManager.refreshFileDirName(runtimeDir.name)
        return true
    }

    @Composable
    private fun EmptyDocHints() {

        // 显示空白提示时打开浮层
        LaunchedEffect(readingManager) {
            // Keyed on readingManager, so the overlay is shown again only if that reference
            // changes.
            readingState.getOverlay().show()
        }

        Box(Modifier.fillMaxSize()) {
            val iconSize = 250.dp
            // Saturation 0 renders the add-note icon in grayscale.
            val grayFilter = ColorFilter.colorMatrix(
                ColorMatrix().apply {
                    setToSaturation(0f)
                }
            )
            ImageOperaHints(
                rememberVectorPainter(ImageVector.vectorResource(R.drawable.icon_add_note)),
                DpSize(iconSize, iconSize),
                grayFilter,
                stringResource(R.string.new_note_name),
                MaterialTheme.colors.emptyTipTextColor,
                MaterialTheme.typography.emptyTipTextStyle,
                stringResource(R.string.loading_now),
                MaterialTheme.colors.emptyTipHintColor,
                MaterialTheme.typography.emptyTipHintStyle,
            ) { readingState.getOverlay().show() }
        }
        // 离开空白提示时隐藏浮层
        DisposableEffect(readingManager) {
            onDispose {
                // Runs when the empty hint leaves composition, for example when DocManagerView
                // replaces it, or when readingManager changes.
                readingState.getOverlay().hide()
            }
        }
    }

    /**
     * tipType is left unchanged, but an OPENED_FILE tip hides anyway because writeLocked is now
     * false.
     */
    fun resetHostApp() {
        setWriteLocked(false)
        hostAppName = ""
    }

    fun getGestureHandler(): OcrStartHint {
        return this.gestureHandler
    }


    /**
     * A view with no manager needs no release and returns true. Otherwise the method returns
     * releaseManager's result, which is always true.
     */
    private fun releaseView(v: PanelGlView): Boolean {
        val panelManager = v.mPanelManager
        if (panelManager != null) {
            return releaseManager(panelManager)
        }
        return true
    }

    /**
     * Unsaved changes are written first, then listeners are detached, and only then is the manager
     * freed.
     */
    private fun releaseManager(panelManager: PanelManager): Boolean {
        if (panelManager.isDirty) {
            panelManager.noteFileManager.saveCurrentNote()
        }

        unregisterListeners(panelManager)


        panelManager.free()
        return true
    }

    private fun setView(view: PanelGlView?) {
        // Passing the current view again does nothing, so it is not freed. A different view, or
        // null, first releases the old one and then replaces it.
        if (view != this.panelView) {
            panelView?.also {
                releaseView(it)
            }
            this.panelView = view
        }
    }

    fun setLayoutCoords(r: LayoutCoordinates) {
        layoutCoords = r
    }


    /**
     * 切换当前文档，文档变化时标记为正在打开
     */
    fun switchDoc(docInfo: DocInfo): Boolean {
        // The comparison uses equals on DocInfo. Switching to an equal document leaves
        // docOpenState unchanged. A bookshelf PDF that gets no note file is not switched to.
        if (docInfo != this.docInfo.value) {
            // makeDocFile runs before any state changes, so a failed import leaves the previous
            // document and open state in place.
            if (docInfo is DocResInfo && !makeDocFile(docInfo)) return false
            docOpenState = DocState.OPENING
            setDocInfo(docInfo)
        }
        return true
    }


    /** A bookshelf PDF added to the note gets its note file in the note's doc folder, made once. */
    @Synchronized
    private fun makeDocFile(info: DocResInfo): Boolean {
        // A non-empty file name means the PDF was already imported, so no import happens again.
        // The lock on this DocWindow keeps two callers from importing the same info at once.
        if (info.getDocFileName().isNotEmpty()) return true
        val panelManager = getPanelManager() ?: return false
        // Any null along the lookup chain returns false, leaving the info without a file name.
        val item = info.getDocResCatalog()?.findByUuid(info.getDocResUuid()) ?: return false
        val pdfPath = readingManager?.getDocResManager()?.storage?.resolvePath(item.fileName) ?: return false
        val notePath = panelManager.getNoteFileManager().importPdf(pdfPath, info.getDirPath(), true, false) ?: return false
        info.setDocFileName(File(notePath).name)
        // The open note is saved after the new file name is stored on the info.
        readingManager?.openNote?.saveCurrent()
        return true
    }

    private fun setDocInfo(info: DocInfo?) {
        // Keeps the Compose state and the tabs' selected document in step.
        this.docInfo.value = info
        readingState.setSelectedDoc(info)
    }

    fun closeDoc() {
        // Keeps the bound view; only the document and the open state are cleared.
        setDocInfo(null)
        docOpenState = DocState.CLOSED
    }

    fun reset() {
        // Releases the view and clears the document but leaves docOpenState unchanged.
        opened = false
        setView(null)
        setDocInfo(null)
    }

    enum class TipType {
        NONE,
        OCR,
        OPENED_FILE,
    }

    enum class DocState {
        /**
         * 没有正在切换的doc
         * 无文档开启
         * 文档关闭
         */
        CLOSED,

        /**
         * 文档已切换，正在打开
         */
        OPENING,

        /**
         * 当前文档已经打开
         */
        OPENED,
    }

    companion object
}
