/*
 * Renders the current mind map page into an off-screen bitmap, shows a fitted preview in Compose,
 * and lets the user either save it as a PNG under DCIM or share it through a chooser. The
 * composable starts rendering on a background task and stores the full-size result in
 * bitmapToSave. A second effect derives bitmapToShow from it, sized to the measured box. save and
 * shareTo are exposed through callbacks and share the saving flag, so only one write runs at a
 * time. Replaced bitmaps are recycled after a short delay, and disposing the layout clears both.
 */
package mindmap

import app.scheduling.ParallelUtils
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.pow

import app.storage.AppStorage
import app.diagnostics.StorageUtils
import app.diagnostics.BitmapUtils2
import app.diagnostics.IdGenerator
import app.diagnostics.LocaleUtils
import app.diagnostics.MemoryUtils
import app.diagnostics.logException
import app.ui.HintDialog
import app.ui.showLoadError
import app.ui.showLoadingIcon
import net.britefen.reader.R

import androidx.core.content.FileProvider

class ExportAsImage(val exportWindow: MindMapExportWindow)
    : IMindMapExport {

    /**
     * Order matches shareLabels and shareStates: index 0 saves to storage, index 1 shares.
     */
    override val callbacks : List<() -> Unit> = listOf(this::save, this::shareTo)
    /**
     * Claimed by compareAndSet in save and shareTo, and released only at the end of their
     * background task, so repeated taps during a write are ignored.
     */
    private val saving = AtomicBoolean(false)

    /**
     * Becomes true once a render succeeds and drives buttonStyle; it is reset to false when the
     * layout is disposed.
     */
    var visible by mutableStateOf(false)
        private set

    private val bitmapToSaveState = mutableStateOf<Bitmap?>(null)
    private val bitmapToShowState = mutableStateOf<Bitmap?>(null)

    var loadState : LoadState by mutableStateOf(LoadState.LOADING)
        private set

    /**
     * Assigning the bitmap that is already held does nothing, so a bitmap is not recycled while it
     * is still the current value.
     */
    var bitmapToSave : Bitmap?
        get() = bitmapToSaveState.value
        private set(value) {
            val old = bitmapToSaveState.value
            if (old != value) {
                bitmapToSaveState.value = value
                // Release the replaced bitmap once it is no longer drawn.
                ParallelUtils.launchMain(500L) {
                    old?.recycle()
                }
            }
        }

    /**
     * Same replace-then-recycle pattern as bitmapToSave, but with a 200 ms delay.
     */
    var bitmapToShow : Bitmap?
        get() = bitmapToShowState.value
        private set(value) {
            val old = bitmapToShowState.value
            if (old != value) {
                bitmapToShowState.value = value
                ParallelUtils.launchMain(200L) {
                    old?.recycle()
                }
            }
        }

    /**
     * Falls back to an empty string while the window has no context.
     */
    override val title: String
        get() = (context?.resources?.getString(R.string.export_as_image) ?: "")

    override val shareLabels : List<String>
        get() = listOf(context?.resources?.getString(R.string.export_as_image_save) ?: "",
            context?.resources?.getString(R.string.export_as_image_share) ?: "")

    /**
     * Both buttons share one style and stay disabled until a bitmap has been rendered.
     */
    val buttonStyle: HintDialog.ButtonStyle
        get() = if (visible) HintDialog.ButtonStyle.HIGHLIGHT else HintDialog.ButtonStyle.DISABLED

    override val shareStates: List<HintDialog.ButtonStyle>
        get() = listOf(buttonStyle, buttonStyle)

    val context: Context?
        get() = exportWindow.context


    /**
     * Goes through the setters, so both previous bitmaps are recycled after their delays.
     */
    private fun clearBitmaps() {
        bitmapToSave = null
        bitmapToShow = null
    }

    /**
     * Returns without doing anything if there is no bitmap or context, or if a save or share is
     * already running. The loading state and the flag are reset even when writing fails; the
     * window is dismissed only on success.
     */
    private fun save() {
        val bitmapToSave = bitmapToSave ?: return
        val context = context ?: return
        if (!saving.compareAndSet(false, true))
            return

        loadState = LoadState.LOADING
        ParallelUtils.launchDefault {
            // The locale only affects timestamp formatting; the name is touchmind- followed by the
            // yyyyMMdd-HHmmss time and .png.
            val locale = LocaleUtils.currentLocale ?: Locale.CHINA
            val filename = "touchmind-" + SimpleDateFormat("yyyyMMdd-HHmmss", locale).format(System.currentTimeMillis()) + ".png"
            val relativePath = Environment.getExternalStorageDirectory().absolutePath + File.separatorChar +
                    Environment.DIRECTORY_DCIM + File.separatorChar
            val imageDir = AppStorage.resolveLocaleDir(context, relativePath)
            val imagePath = if (imageDir != null) "${imageDir}${File.separatorChar}${filename}" else null
            // If the directory or file cannot be resolved, writing is skipped and saved stays
            // false.
            val file = if (imagePath != null) StorageUtils.getFile(imagePath, create = true) else null
            var saved = false
            if (file != null) {
                saved = with(BitmapUtils2) { bitmapToSave.compressToPngFile(file) }
                if (saved) {
                    val uri = Uri.fromFile(file)
                    // The media scan broadcast lets gallery apps pick up the new file.
                    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                }
            }
            loadState = LoadState.LOADED
            saving.set(false)
            if (saved) {
                exportWindow.dismiss()
            }
        }
    }


    /**
     * Returns null when there is no current page, or when the content size is NaN or below 1, or
     * its origin is NaN. Example: content 400x300 with margin 25 gives (400+50)*2 = 900 by
     * (300+50)*2 = 700; the matrix moves the content origin to the margin and then doubles it.
     */
    private fun renderBitmap(): Bitmap? {
        val sprites = exportWindow.mindMapWindowValue.getCurrentPage()?.appearance ?: return null
        var result: Bitmap? = null

        var margin = sprites.margin
        val contentLeft = sprites.contentLeft
        val contentTop = sprites.contentTop
        val contentWidth = sprites.getContentWidth()
        val contentHeight = sprites.getContentHeight()

        if (!contentWidth.isNaN() && !contentHeight.isNaN() && contentWidth >= 1.0f && contentHeight >= 1.0f
                && !contentLeft.isNaN() && !contentTop.isNaN()) {
            if (margin.isNaN()) {
                // A NaN margin falls back to 25 content units.
                margin = 25.0f
            }
            val doubleMargin = 2 * margin
            var bitmapWidth = (contentWidth + doubleMargin) * 2.0f
            var bitmapHeight = (contentHeight + doubleMargin) * 2.0f
            val matrix = Matrix()
            // The translation is added before the scale, so the offset is in content units and is
            // doubled together with the content.
            matrix.postTranslate(margin - contentLeft, margin - contentTop)
            matrix.postScale(2.0f, 2.0f)

            // Shrink the bitmap so its ARGB pixels stay within half of the memory limit.
            val memoryLimit = (MemoryUtils.getUsedMemory() / 2).toFloat()
            val bytes = bitmapWidth * bitmapHeight * 4
            if (bytes > memoryLimit) {
                // Pixel count grows with the square of the linear size, so the square root is
                // taken. Example: 900x700x4 = 2,520,000 bytes against a 1,260,000 limit gives
                // scale ≈ 0.707, about 636x494 pixels.
                val scale = (memoryLimit / bytes).pow(0.5f)
                bitmapWidth *= scale
                bitmapHeight *= scale
                // The same factor is appended to the matrix so the drawing shrinks together with
                // the bitmap.
                matrix.postScale(scale, scale)
            }

            // Sizes are truncated toward zero by toInt.
            result = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)
            canvas.drawColor(Color.WHITE)
            sprites.drawLayers(canvas, matrix, matrix)
        }

        return result
    }

    /**
     * Uses the same guard and flag as save. It writes the PNG under a random name into the share
     * temp directory and opens a chooser for it.
     */
    private fun shareTo() {
        val bitmapToSave = bitmapToSave ?: return
        val context = context ?: return
        if (!saving.compareAndSet(false, true))
            return

        loadState = LoadState.LOADING
        ParallelUtils.launchDefault {
            var imageUri : Uri? = null

            val filename = IdGenerator.randomId() + ".png"
            val sharedFilesPath = AppStorage.getShareTmpDir()
            // The listing is taken before the new file is created, so the concurrent cleanup
            // cannot delete the file being shared.
            val sharedFiles = if (sharedFilesPath != null) File(sharedFilesPath).listFiles() else null
            if (sharedFiles != null) {
                ParallelUtils.launchDefault {
                    cleanShareTempFiles(sharedFiles)
                }
            }
            val tempPath = if (sharedFilesPath != null) "$sharedFilesPath${File.separatorChar}${filename}" else null
            val tempFile = if (tempPath != null) StorageUtils.getFile(tempPath, create = true) else null
            if (tempFile != null && with(BitmapUtils2) { bitmapToSave.compressToPngFile(tempFile) }) {
                // The FileProvider URI is built with a fixed authority, and read permission is
                // granted to this app's own package.
                imageUri = FileProvider.getUriForFile(context, "example.reader.fileprovider", tempFile)
                context.grantUriPermission(context.packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (imageUri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, imageUri)
                        .setType("image/*")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val wrapperIntent = Intent.createChooser(shareIntent, context.resources.getString(R.string.mindmap_share))
                // The chooser is started only if some activity can handle ACTION_SEND.
                if (shareIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(wrapperIntent)
                }
            } else if (tempFile != null) {
                // A temp file left without a URI is removed, so failed writes do not accumulate.
                tempFile.delete()
            }
            loadState = LoadState.LOADED
            saving.set(false)
        }
    }

    /**
     * Deletes only names that StorageUtils treats as image files; the first exception is logged
     * and ends the loop.
     */
    private fun cleanShareTempFiles(files: Array<File>) {
        try {
            for (file in files) {
                if (with(StorageUtils) { file.name.isImageFile })
                    file.delete()
            }
        } catch (ex: Exception) {
            logException(ex, "ExportAsImage.cleanShareTempFiles() files=" + files)
        }
    }


    @Composable
    fun BoxScope.ExportAsImageLayout() {
        // Keyed on the BoxScope, so rendering runs once per scope, off the main thread. On success
        // loadState stays LOADING until a preview exists; a null render sets FAILED.
        LaunchedEffect(this) {
            loadState = LoadState.LOADING
            ParallelUtils.launchDefault {
                val bitmap = renderBitmap()
                if (bitmap != null) {
                    bitmapToSave = bitmap
                    visible = true
                } else {
                    loadState = LoadState.FAILED
                }
            }
        }

        // Stays at (-1, -1) until the first measurement, so the preview effect below waits for a
        // real size.
        var widthHeight by remember { mutableStateOf(IntSize(-1, -1)) }
        val padding = dimensionResource(R.dimen.activity_horizontal_margin) / 2

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onSizeChanged { widthHeight = it }
        ) {
            if (widthHeight.width > 0 && widthHeight.height > 0) {
                // Keyed on bitmapToSave, so a new render rebuilds the preview using the size
                // measured at that moment.
                LaunchedEffect(bitmapToSave) {
                    val bitmap = bitmapToSave
                    if (bitmap != null && !bitmap.isRecycled) {
                        ParallelUtils.launchDefault {
                            // Fit the rendered bitmap into the measured area, keeping its aspect ratio.
                            if (bitmap.width <= widthHeight.width && bitmap.height <= widthHeight.height) {
                                // Copied even when it fits, so recycling the preview never frees
                                // the bitmap that gets saved or shared.
                                bitmapToShow = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                            } else {
                                val targetHeight: Float
                                val targetWidth: Float
                                // Compares aspect ratios. Example: a 1000x500 bitmap in an 800x800
                                // area is wider (2 > 1), so it becomes 800x400. A 500x1000 bitmap
                                // (0.5 < 1) is limited by height and becomes 400x800.
                                if (bitmap.width.toFloat() / bitmap.height < widthHeight.width.toFloat() / widthHeight.height) {
                                    targetHeight = widthHeight.height.toFloat()
                                    targetWidth = targetHeight / bitmap.height * bitmap.width
                                } else {
                                    targetWidth = widthHeight.width.toFloat()
                                    targetHeight = targetWidth / bitmap.width * bitmap.height
                                }
                                bitmapToShow = Bitmap.createScaledBitmap(bitmap, targetWidth.toInt(), targetHeight.toInt(), true)
                            }
                            loadState = LoadState.LOADED
                        }
                    }
                }

                val bitmap = bitmapToShow
                // The isRecycled check avoids drawing a bitmap that a delayed recycle has already
                // freed.
                if (bitmap != null && !bitmap.isRecycled) {
                    val elevation = dimensionResource(R.dimen.activity_horizontal_margin)
                    val corner = dimensionResource(R.dimen.radius_small)
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        // Shrink slightly so the shadow fits, then restore the size after the shadow layer.
                        modifier = Modifier
                            .align(Alignment.Center)
                            .scale(0.98f)
                            .graphicsLayer {
                                shadowElevation = elevation.toPx()
                                shape = RoundedCornerShape(corner)
                                clip = false
                            }
                            .scale(1.0204082f),
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.High
                    )
                }

                // A 20 dp centred slot shows the spinner while loading, an error icon on failure,
                // and nothing once loaded.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.Center)
                ) {
                    when (loadState) {
                        LoadState.LOADING -> {
                            showLoadingIcon()
                        }
                        LoadState.FAILED -> {
                            showLoadError()
                        }
                        else -> {
                        }
                    }
                }
            }
        }

        DisposableEffect(this) {
            onDispose {
                // Clearing runs on a background task; the setters then post the actual recycling
                // to the main thread after their delays.
                ParallelUtils.launchDefault {
                    clearBitmaps()
                    visible = false
                }
            }
        }
    }

    @Composable
    override fun Layout(boxScope: BoxScope) {
        boxScope.ExportAsImageLayout()
    }


    companion object {}


    /**
     * LOADING is the initial state and is also set during save and share. LOADED follows a built
     * preview or a finished write. FAILED is set only when rendering returns null.
     */
    enum class LoadState {
        LOADING,
        LOADED,
        FAILED
    }
}
