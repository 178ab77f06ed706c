/*
 * Draws materials into a bitmap cropped to their combined bounds and writes it out as a PNG.
 * exportToPng unions every material's rect and lets panelManager.rectToScreenPos fill a
 * ShapeMatrix for that area. It then copies the matrix, adds the rect's top-left corner to its
 * offsets and draws each material through it. The page's background colour is painted first only
 * for a plain page without a custom background. Errors propagate to the caller.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.BitmapUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Renders the given materials to a PNG file.
 */
class ThumbnailExporter {

    companion object {
        var exporting = AtomicBoolean(false)

        @Throws(Exception::class)
        fun exportToPng(panelManager: PanelManager, materials: List<Material>, path: String) {
            val selectedRect = Rect()
            // An empty list leaves the rect empty, so createBitmap throws for zero width.
            for (material in materials) {
                val rect = material.rect()
                selectedRect.union(rect)
            }
            val shapeMatrix = ShapeMatrix()
            panelManager.rectToScreenPos(selectedRect, shapeMatrix)

            val dstRect = Rect(selectedRect)
            val bitmapWidth = dstRect.width()
            val bitmapHeight = dstRect.height()
            val matrix = ShapeMatrix(shapeMatrix)
            // Example: a left edge of 100 and a matrix offsetX of -100 give an offsetX of 0f.
            val offsetX = (dstRect.left + matrix.offsetX) * 1f
            val offsetY = (dstRect.top + matrix.offsetY) * 1f
            matrix.offsetX = offsetX
            matrix.offsetY = offsetY

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val selector = panelManager.selector
            val selectedPage = selector?.page
            if (selectedPage != null && !selectedPage.isDocumentPage &&
                !selectedPage.isImagePage && !selectedPage.hasCustomBackground()
            ) {
                canvas.drawColor(selectedPage.getBackgroundColor())
            }
            for (material in materials) {
                material.draw(canvas, matrix)
            }
            BitmapUtils.saveBitmapToPngFile(bitmap, path)
        }
    }
}
