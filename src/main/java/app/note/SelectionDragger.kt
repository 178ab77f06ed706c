/*
 * Starts a system drag-and-drop of the current selection as an image, or as text when the
 * selection is a single MultiText. createDragImage builds the drag picture in one of three ways:
 * it uses a supplied bitmap, renders the materials, or crops the panel's background and content
 * bitmaps. It puts the picture in an off-screen ImageView on the board's parent and registers a
 * DragLayoutListener. After layout, the listener writes a PNG on a worker thread and builds
 * ClipData around a content URI and an Intent carrying LinkInfo and material ids. It then starts
 * the drag on the UI thread and removes the temporary view.
 */
package app.note

import android.content.ClipData
import app.note.HandwritingConverter.BitmapRenderer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.material.MaterialIds
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.leftBottomPoint
import com.obtenor.paint.utils.leftTopPoint
import com.obtenor.paint.utils.rightBottomPoint
import com.obtenor.paint.utils.rightTopPoint
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF
import java.io.File

class SelectionDragger {
    class DragImageBuilder {
        /**
         * Returns false only when the board has no ViewGroup parent. Otherwise it returns true at
         * once, and the drag itself starts later from the layout listener.
         */
        fun createDragImage(
            panelManager: PanelManager,
            selectedRect: Rect,
            materials: List<Material>,
            bitmap: Bitmap? = null,
            setting: Boolean = false
        ): Boolean {
            val image = ImageView(panelManager.context)
            // The bitmap and view sizes are read from rect after rectToScreenPos. selectedRect is
            // kept as given for the redraws and for the LinkInfo coordinates.
            val rect = RectF(selectedRect).toRect()
            panelManager.rectToScreenPos(rect)
            // A 6-character id makes each drag's temp file name distinct. The id is followed
            // directly by "bmp.png" with no separator.
            val tmpBitmapPath = PanelManager.TEMP_IMAGE_DIR + '/' + Utils.getUUID(6) + "bmp.png"
            val bmpWidth = rect.width()
            val bmpHeight = rect.height()
            val board = panelManager.board

            // Bails out before any bitmap or view is created, so nothing needs cleanup.
            val rootView = board?.parent as? ViewGroup
                ?: return false

            rootView.requestFocus()

            val params = ViewGroup.LayoutParams(bmpWidth, bmpHeight)

            var selectedBitmap: Bitmap? = null

            if (bitmap == null) {
                if (setting) {
                    // renderMaterials may yield null, and then the view shows no image and this
                    // branch gives prepareDrag nothing to save.
                    selectedBitmap = BitmapRenderer.renderMaterials(
                        panelManager = panelManager,
                        materials = materials
                    )

                    selectedBitmap?.let {
                        image.setImageBitmap(it)
                    }
                } else {
                    val canvasBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas().apply {
                        setBitmap(canvasBitmap)
                    }

                    // 导出为Image时总是不选中才导出
                    val isDrawSelector = panelManager.isDrawSelector

                    // The flag is restored right after the first redraw, so the bitmap crop below
                    // still sees the selector-free content. The second redraw then runs with the
                    // original flag.
                    panelManager.isDrawSelector = false

                    panelManager.reDrawWidthPadding(selectedRect)

                    panelManager.isDrawSelector = isDrawSelector

                    val offPaint = Paint().apply {
                        isAntiAlias = true
                    }

                    // The filter clears no flags and adds anti-aliasing and bitmap filtering,
                    // which smooths the crop when it is copied into the new bitmap.
                    canvas.drawFilter = PaintFlagsDrawFilter(
                        0,
                        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                    )

                    // The background is drawn and copied first and the content layer second, so
                    // strokes sit on top of the background in the drag image.
                    panelManager.drawBackground()

                    canvas.drawBitmap(panelManager.currentBackgroundBitmap, rect, Rect(0, 0, bmpWidth, bmpHeight), offPaint)

                    canvas.drawBitmap(panelManager.currentBitmap, rect, Rect(0, 0, bmpWidth, bmpHeight), offPaint)

                    // Redraws again with the restored selector flag so the visible panel gets its
                    // selection outline back.
                    panelManager.reDrawWidthPadding(selectedRect)

                    image.setImageBitmap(canvasBitmap)
                    selectedBitmap = canvasBitmap
                }
            } else {
                image.setImageBitmap(bitmap)
            }

            // Shifting the view left by its own width keeps it off screen while it still gets laid
            // out, which the drag shadow needs.
            image.x = -bmpWidth.toFloat()

            rootView.addView(image, params)

            // emptyBitmap is null in setting mode, so startDrag recycles only the cropped bitmap.
            // The rendered one reaches prepareDrag only through selectedBitmap.
            val layoutListener = DragLayoutListener(
                image,
                materials,
                bitmap,
                if (setting) null else selectedBitmap,
                setting,
                selectedBitmap,
                panelManager,
                tmpBitmapPath,
                selectedRect,
                rootView
            )

            image.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            return true
        }

        /**
         * Holds everything needed to finish the drag once the temporary view has been laid out.
         */
        class DragLayoutListener(private val image: ImageView,
                                 private val materials: List<Material>,
                                 private val bitmap: Bitmap?,
                                 private val emptyBitmap: Bitmap?,
                                 private val setting: Boolean,
                                 private val selectedBitmap: Bitmap?,
                                 private val panelManager: PanelManager,
                                 private val tmpBitmapPath: String,
                                 private val selectedRect: Rect,
                                 private val rootView: ViewGroup) : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // Unregistering first makes the drag start once per createDragImage call, even if
                // layout passes repeat.
                image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                Utils.runInNewThread {
                    this.prepareDrag(it)
                }
            }

            /**
             * Writes the PNG by priority, and the first source found wins. For example, a single
             * Image material is copied file-to-file and any bitmap is ignored. Otherwise a
             * supplied bitmap is saved, then the cropped bitmap. In setting mode the rendered
             * bitmap is saved last.
             */
            private fun prepareDrag(param: Any?) {
                val singleMaterial = if (materials.size == 1) {
                    materials.first()
                } else {
                    null
                }

                // 如果materials中只有一个Image，则只需要复制
                var bitmapSaved = false

                singleMaterial?.let {
                    if (it is Image) {
                        FileUtils.copyFile(File(it.filePath), File(tmpBitmapPath))
                        bitmapSaved = true
                    }
                }

                if (!bitmapSaved) {
                    bitmap?.let {
                        BitmapUtils.saveBitmapToPngFile(it, tmpBitmapPath)
                        bitmapSaved = true
                    }
                }

                if (!bitmapSaved) {
                    emptyBitmap?.let {
                        BitmapUtils.saveBitmapToPngFile(it, tmpBitmapPath)
                        bitmapSaved = true
                    }
                }

                // In setting mode emptyBitmap is null, so this is the only path that saves the
                // rendered bitmap when no single Image and no supplied bitmap exist.
                if (setting) {
                    selectedBitmap?.let {
                        if (!bitmapSaved) {
                            BitmapUtils.saveBitmapToPngFile(it, tmpBitmapPath)
                        }
                    }
                }

                // The URI points at the temp PNG, so the file must be written before this line.
                val uri = Utils.getImageContentUri(panelManager.context, File(tmpBitmapPath))

                val link = LinkInfo().apply {
                    noteId = panelManager.noteInfo.id
                    pageId = panelManager.currentPage?.pageId
                    // Falls back to 0 when firstOrNull() yields null.
                    materialId = materials.firstOrNull()?.id ?: 0
                    // x and y are the top-left of the unconverted selection rectangle. The four
                    // corners go in clockwise order starting at top-left.
                    val rectF = selectedRect.toRectF()
                    this.x = rectF.left
                    this.y = rectF.top
                    points = ArrayList()
                    points.add(rectF.leftTopPoint())
                    points.add(rectF.rightTopPoint())
                    points.add(rectF.rightBottomPoint())
                    points.add(rectF.leftBottomPoint())
                }

                // The same intent goes into both ClipData variants. It holds the link JSON under
                // "link" and the ids, in material order, under "ids".
                val dataIntent = Intent().apply {
                    val materialIds = arrayListOf<Int>()

                    materials.forEach {
                        materialIds.add(it.id)
                    }

                    putExtra("link", Utils.gsonToString(link))
                    putExtra("ids", Utils.gsonToString(MaterialIds(materialIds)))
                }

                // The image item has no text, only the intent and the URI.
                val imageItem = ClipData.Item(null,
                    dataIntent,
                    uri)

                val imageData = ClipData(
                    "note",
                    arrayOf("image/*",
                        "application/touchnotes.linkinfo"),
                    imageItem
                )

                // A lone MultiText is offered as text/plain with its text, plus the same intent
                // and URI, so drop targets can take plain text.
                if (singleMaterial is MultiText) {
                    val textData = ClipData(
                        "note",
                        (arrayOf("text/plain",
                            "application/touchnotes.linkinfo")),
                        ClipData.Item(
                            singleMaterial.text,
                            dataIntent,
                            uri
                        )
                    )

                    Utils.runInUIThread {
                        startDrag(
                            panelManager,
                            link,
                            image,
                            textData,
                            View.DragShadowBuilder(image),
                            rootView,
                            this.emptyBitmap,
                            it
                        )
                    }
                } else {
                    Utils.runInUIThread {
                        startDrag(
                            panelManager,
                            link,
                            image,
                            imageData,
                            View.DragShadowBuilder(image),
                            rootView,
                            this.emptyBitmap,
                            it
                        )
                    }
                }
            }

            companion object {
                /**
                 * Runs on the UI thread. The LinkSession travels as the drag's local state. The
                 * view is removed after startDragAndDrop returns, and the bitmap passed in (the
                 * cropped one, or null) is recycled.
                 */
                private fun startDrag(panelManager: PanelManager,
                                      link: LinkInfo,
                                      image: ImageView,
                                      data: ClipData,
                                      builder: View.DragShadowBuilder,
                                      rootView: ViewGroup,
                                      bitmap: Bitmap?,
                                      it: Any?) {
                    val linkSession = LinkSession(panelManager, true).apply {
                        linkInfo = link
                    }

                    image.startDragAndDrop(
                        data,
                        builder,
                        linkSession,
                        256
                    )

                    rootView.removeView(image)

                    bitmap?.recycle()
                }
            }
        }
    }

    companion object {
        /**
         * Shared instance so callers do not create builders.
         */
        @JvmField
        val helper = DragImageBuilder()

        @JvmField
        var tag: String = ""
    }
}
