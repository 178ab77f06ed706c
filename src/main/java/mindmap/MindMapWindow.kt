/*
 * MindMapWindow shows one MindMap page at a time and ties its drawing, sizing and touch input
 * together. The Compose Canvas inside an AndroidView-hosted ComposeView reports size changes to
 * resizeBuffers and paints each frame through drawMap. resizeBuffers reallocates an off-screen
 * bitmap that drawMap reads, and both hold drawLocker so a frame never draws into a buffer being
 * swapped. setCurrentPage rebinds the touch handler and drop target to the new page's layout, and
 * the helper objects built from this window reach its state through the getters.
 */
package mindmap

import app.scheduling.ParallelUtils
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import app.diagnostics.BitmapUtils2
import app.diagnostics.ComposeInvalidator
import app.diagnostics.IdGenerator
import app.diagnostics.StorageUtils
import app.diagnostics.UriUtils
import app.diagnostics.UriUtils.getFilePath
import app.diagnostics.BitmapUtils2.isValidImageFile
import mindmap.menu.CardSelectedMenu
import excerpt.ExcerptedImage
import kotlinx.coroutines.CoroutineScope
import mindmap.MindMapFloatToolbar
import net.britefen.reader.XApplication
import net.britefen.reader.reading.ReadingManager
import theme.mindMapBackground
import app.storage.TouchTracker
import widget.TipsCard
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class MindMapWindow(private var readingManager: ReadingManager?)
{
    /**
     * Off-screen buffer matching the view size; it stays null until resizeBuffers receives a
     * positive width and height, and drawMap then draws straight onto the target canvas instead.
     */
    private var bitmap: Bitmap? = null
    private val currentPage = mutableStateOf<MindMap?>(null)
    private var drawer = ComposeInvalidator()
    private val tipsVisible = mutableStateOf(true)
    private val viewWidth = mutableStateOf(0f)
    private val viewHeight = mutableStateOf(0f)
    private var layoutCoordinates: LayoutCoordinates? = null
    /** The map's view, where drags from other apps and the doc side are dropped. */
    private var dropTarget: android.view.View? = null
    /**
     * Bound to bitmap by resizeBuffers and only drawn through while bitmap is non-null.
     */
    private val drawCanvas = android.graphics.Canvas()
    /**
     * currentPage is still null here, so the tracker starts with a null listener until
     * setCurrentPage supplies the page's layout.
     */
    private val touchHandler = TouchTracker(currentPage.value?.layout)
    private var coroutineScope: CoroutineScope? = null
    /**
     * Shared by drawMap and resizeBuffers; both use tryLock with LOCK_TIMEOUT_MS, so a frame or
     * resize that cannot get the lock within 50 ms is skipped rather than blocking.
     */
    private val drawLocker = ReentrantLock()
    companion object
    {
        const val LOCK_TIMEOUT_MS = 50L
    }

    private var mapId: String = IdGenerator.randomId()
    private var background: Color = Color.White

    /**
     * ARGB form of background used by fillBackground; setBackground updates both together.
     */
    private var backgroundColor = background.toArgb()

    private var exportBackground: Color = Color.White
    /**
     * Background for renderToBitmap only; setBackground does not change it.
     */
    private var bitmapBackgroundColor: Int = exportBackground.toArgb()

    /**
     * Each helper receives this window and reads or changes its state through the public getters.
     */
    private val tipsController   = MindMapFloatToolbar(this)
    private val scrollState      = MindMapExportWindow(this)
    private val actionBarHelper  = CardSelectedMenu(this)
    private val imageLoader      = MindMapFilesManager(this)
    private val gestureHandler   = MindMapMenu(this)
    private val gestureDetector  = MindMapTopBar(this)


    fun getTipsController(): MindMapFloatToolbar {
        return tipsController
    }


    fun getGestureHandler(): MindMapMenu { return gestureHandler }
    fun getScrollState(): MindMapExportWindow { return scrollState }
    fun getGestureState(): MindMapTopBar { return gestureDetector }
    fun getImageLoader(): MindMapFilesManager { return imageLoader }

    fun getActionBarHelper(): CardSelectedMenu { return actionBarHelper }
    fun getTouchHandler(): TouchTracker { return touchHandler }
    /**
     * Null whenever readingManager is null, which makes loadImageFromUri return null.
     */
    val context: Context? get() = readingManager?.context

    fun setViewWidth(width: Float) { viewWidth.value = width }
    fun setViewHeight(height: Float) { viewHeight.value = height }

    fun setBackground(color: Color)
    {
        background = color
        backgroundColor = color.toArgb()
    }

    fun getCurrentPage(): MindMap? { return currentPage.value }

    fun setCurrentPage(page: MindMap?)
    {
        val oldPage = currentPage.value
        currentPage.value = page
        // The owner is set before the comparison so a repeated call with the same page still
        // claims it.
        currentPage.value?.owner = this
        // Setting the same page again only reapplies the owner; the old page is cleared only on a
        // real change.
        if (page != oldPage) //update touch handler value whenever page changes
        {
            touchHandler.setListener(currentPage.value?.layout)
            // Only runs once the view exists; before that, the AndroidView factory attaches the
            // current page's layout itself.
            dropTarget?.let { currentPage.value?.layout?.attachTo(it) }
            oldPage?.owner = null
        }
    }

    fun setLayoutCoordinates(coords: LayoutCoordinates?) { layoutCoordinates = coords }

    fun getMapId(): String { return mapId }

    /**
     * Returns null at the first failure: no context, no resolvable path, a missing or invalid
     * file, or addMaterialFile returning null. Otherwise the image is built from the saved copy's
     * path, not the source file.
     */
    fun loadImageFromUri(uri: Uri): ExcerptedImage?
    {
        val context = context ?: return null
        val filePath = uri.getFilePath(context) ?: return null
        val file = StorageUtils.getFile(filePath, create = false)
        if (file != null && file.isValidImageFile())
        {
            val savedPath = imageLoader.addMaterialFile(file.absolutePath, AssetKind.IMAGE)
            if (savedPath != null)
            {
                return ExcerptedImage().apply {
                    setPath(savedPath)
                    loadImage(savedPath)
                }
            }
        }
        return null
    }

    fun renderToBitmap(): Bitmap?
    {
        val page = currentPage.value ?: return null
        val appearance = page.appearance ?: return null
        var w = viewWidth.value.toInt()
        var h = viewHeight.value.toInt()
        // A missing dimension borrows the other: width 800 and height 0 give an 800x800 bitmap;
        // both at or below zero give null.
        if (w <= 0 && h <= 0) return null
        if (w <= 0) w = h else if (h <= 0) h = w
        // A new bitmap is returned on each call and nothing here keeps it.
        val outBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888, true)
        val outCanvas = android.graphics.Canvas(outBitmap)
        outCanvas.drawColor(bitmapBackgroundColor)
        appearance.draw(outCanvas)
        return outBitmap
    }

    private fun fillBackground(canvas: android.graphics.Canvas) { canvas.drawColor(backgroundColor) }

    private fun drawMap(canvas: androidx.compose.ui.graphics.Canvas)
    {
        val page = currentPage.value
        val appearance = page?.appearance
        // Skips pages whose appearance is under one pixel on either side, e.g. width 0.5.
        if (appearance == null || !(appearance.width >= 1f && appearance.height >= 1f)) return
        var locked = false
        try
        {
            locked = drawLocker.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (locked)
            {
                // With a buffer, the page is painted off-screen and copied at the origin; without
                // one, it is painted directly onto the Compose canvas.
                bitmap?.let {
                    // render into the off-screen buffer, then copy it to the target canvas
                    fillBackground(drawCanvas)
                    appearance.draw(drawCanvas)
                    canvas.nativeCanvas.drawBitmap(it, 0f, 0f, null)
                } ?: run {
                    fillBackground(canvas.nativeCanvas)
                    appearance.draw(canvas.nativeCanvas)
                }
            }
        }
        catch (e: Exception)
        {
            Log.i("touch_mind", "MindMapWindow.onDraw() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        finally
        {
            try
            {
                // Unlocking only when tryLock succeeded matters because ReentrantLock.unlock
                // throws IllegalMonitorStateException when the lock is not held.
                if (locked) drawLocker.unlock()
            }
            catch (e: Exception)
            {
                Log.i("touch_mind", "MindMapWindow.onDraw() drawLocker.unlock() Exception $e")
                Log.i("touch_mind", e.stackTraceToString())
            }
        }
    }

    /**
     * Returns the current view height.
     */
    fun getPageFloat(): Float { return viewHeight.value }

    fun isTipsVisible(): Boolean { return tipsVisible.value }

    fun setTipsVisible(visible: Boolean) { tipsVisible.value = visible

        // Hiding the tips also dismisses scrollState.
        if (!visible) scrollState.dismiss()
    }

    fun getViewWidth(): Float { return viewWidth.value }

    fun getCoroutineScope(): CoroutineScope? { return coroutineScope }

    fun getReadingManager(): ReadingManager? { return readingManager }

    fun getLayoutCoordinates(): LayoutCoordinates? { return layoutCoordinates }

    /**
     * The new bitmap is created before taking the lock, and a zero or negative dimension yields a
     * null buffer so drawMap falls back to direct drawing. If the lock is not obtained in time,
     * the view size, buffer and page size stay as they were.
     */
    private fun resizeBuffers(w: Int, h: Int)
    {
        val oldBitmap = bitmap
        val newBitmap = if (w > 0 && h > 0) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888, true) else null
        var locked = false
        try
        {
            locked = drawLocker.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (locked)
            {
                setViewWidth(w.toFloat())
                setViewHeight(h.toFloat())
                bitmap = newBitmap
                drawCanvas.setBitmap(newBitmap)
                // Recycling is handed to ParallelUtils.launchDefault only after bitmap and
                // drawCanvas point at the new buffer, so drawMap, which waits on the same lock, no
                // longer reaches the old one.
                ParallelUtils.launchDefault { oldBitmap?.recycle() }
                val page = currentPage.value
                // The page's appearance, layout and the touch tracker all receive the same new
                // size.
                page?.appearance?.apply { setSize(w.toFloat(), h.toFloat()); isLayoutReady() }
                page?.layout?.setDownPosition(w.toFloat(), h.toFloat())
                touchHandler.setMaxSize(w.toFloat(), h.toFloat())
            }
        }
        catch (e: Exception)
        {
            Log.i("touch_mind", "MindMapWindow.onSizeChanged() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        finally
        {
            if (locked) try { drawLocker.unlock() }
            catch (e: Exception)
            {
                Log.i("touch_mind", "MindMapWindow.onSizeChanged() drawLocker.unlock() Exception $e")
                Log.i("touch_mind", e.stackTraceToString())
            }
        }
        // Runs whether or not the lock was obtained.
        scrollState.dismiss()
    }

    fun clearDrawer() { drawer.invalidate() }

    /**
     * Every recomposition reapplies the background color and restarts auto-save if its timer is
     * stopped. The factory runs when the view is created, registering the ComposeView as the drop
     * target. The overlays declared after AndroidView are placed above the map inside the Box.
     */
    @Composable
    fun MindMapWindowLayout(color: Color = MaterialTheme.colors.mindMapBackground)
    {
        setBackground(color)
        if (!imageLoader.isTimerRunning()) imageLoader.restartAutoSave()
        Box(modifier = Modifier.layoutId(mapId).onGloballyPositioned { setLayoutCoordinates(it) })
        {
            AndroidView(
                factory = { ctx ->
                    val view = ComposeView(ctx)
                    view.setContent {
                        // Captured from the inner composition so other code can reach it through
                        // getCoroutineScope; it stays null until this content composes.
                        coroutineScope = rememberCoroutineScope()
                        androidx.compose.foundation.Canvas(
                            modifier = wrapWithTouch(Modifier.fillMaxSize())
                                .onSizeChanged { resizeBuffers(it.width, it.height) }
                        ) {
                            // Each frame's drawMap call runs between drawer.startDrawing and
                            // drawer.finishDrawing.
                            drawer.startDrawing()
                            drawMap(drawContext.canvas)
                            drawer.finishDrawing()
                        }
                    }
                    dropTarget = view
                    getCurrentPage()?.layout?.attachTo(view)
                    view
                },
                modifier = Modifier.fillMaxSize()
            )
            TipsForDragFromTouchNotes()
            tipsController.MainToolbar()
            gestureHandler.MainMenu()
            actionBarHelper.CardSelectedMenuLayout()
        }
    }

    /**
     * Whether the tip shows comes from a shared-preferences boolean that defaults to true.
     * Dismissing writes false and hides the card; if the preferences cannot be opened, dismissing
     * does nothing.
     */
    @Composable
    private fun BoxScope.TipsForDragFromTouchNotes()
    {
        val prefsName = stringResource(2131820932)
        val tipsKey = stringResource(2131820771)
        val preferences = remember(XApplication.instance) {
            XApplication.instance?.getSharedPreferences(prefsName, 0)
        }
        var showTips by remember(preferences) {
            mutableStateOf(preferences?.getBoolean(tipsKey, true) ?: true)
        }
        TipsCard(showTips, stringResource(2131820971), stringResource(2131820790)) {
            if (preferences != null)
            {
                ParallelUtils.launchDefault {
                    preferences.edit { putBoolean(tipsKey, false) }
                    showTips = false
                }
            }
        }
    }

    // Routes raw touch events on the drawing surface to the touch handler.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun wrapWithTouch(base: Modifier): Modifier
    {
        // Whatever onTouchEvent returns decides whether the event counts as consumed.
        return base.pointerInteropFilter { event -> getTouchHandler().onTouchEvent(event) }
    }


}
