/*
 * A rectangular selection drawn on the panel, built from a start and end point in image
 * coordinates. While `building` it draws only a translucent fill; afterwards it also draws four
 * corner brackets. Its transform overrides do nothing, so shape transforms leave the area in
 * place. It also holds a bitmap snapshot of the selection, saved as a PNG and cleaned up on
 * background threads that share one lock. The bitmap and its path are swapped together under a
 * monitor.
 */
package com.obtenor.paint.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

import androidx.annotation.Keep

import app.resids.ColorRes

import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.min

@Keep
class AreaSelector : Material {

    companion object {
        const val DEFAULT_STROKE_WIDTH = 3f
        /**
         * Shared by every instance and loaded from resources only while null, so a value given to
         * `setAreaColor` is never overwritten.
         */
        private var areaColor: Int? = null
        /**
         * A shared flag; when true, `draw` shrinks the bracket arms to fit small selections.
         */
        private var isLimitHandlerSize = false

        fun initAreaColor(manager: PanelManager) {
            if(areaColor == null) {
                areaColor = manager.getContext().resources.getColor(ColorRes.select_color, null)
            }
        }

        @JvmStatic
        fun setAreaColor(areaColor: Int) {
            this.areaColor = areaColor
        }

        fun getLimitHandlerSize(): Boolean {
            return isLimitHandlerSize
        }

        fun setLimitHandlerSize(isLimitHandlerSize: Boolean) {
            this.isLimitHandlerSize = isLimitHandlerSize
        }
    }

    /**
     * While true, `draw` returns after the fill and skips the corner brackets.
     */
    var building = false
    var selectedPageIndex = 0
    var useIndividualColor = false

    /**
     * The bitmap and its path are read without locking, but they are changed together only inside
     * `synchronized(selectedBitmapValue)`.
     */
    private val selectedBitmapValue: AtomicReference<Bitmap?> = AtomicReference(null)
    val selectedBitmap: Bitmap?
        get() = selectedBitmapValue.get()

    private val selectedBitmapPathValue: AtomicReference<String?> = AtomicReference(null)
    val selectedBitmapPath: String?
        get() = selectedBitmapPathValue.get()

    /**
     * Serializes the cleanup thread and the save thread. Each waits up to 10 s for it and skips
     * its work if the wait fails.
     */
    private val bitmapSaverLocker = ReentrantLock()

    private fun setSelectedBitmap(bitmap: Bitmap?) {
        selectedBitmapValue.set(bitmap)
    }

    private fun setSelectedBitmapPath(path: String?) {
        selectedBitmapPathValue.set(path)
    }

    /**
     * The new bitmap becomes current at once. Its path stays null until the PNG is actually
     * written. Old cleanup runs whenever there was a previous bitmap or path.
     */
    fun setAndSaveSelectedBitmap(bitmap: Bitmap?, path: String?) {
        // Captures the old pair before replacing it, so the cleanup below targets the previous
        // bitmap and file, not the new ones.
        val currentBitmap = selectedBitmap
        val currentPath = selectedBitmapPath

        // Clearing the path together with the swap means readers never see the new bitmap paired
        // with the old file.
        synchronized(selectedBitmapValue) {
            setSelectedBitmap(bitmap)
            setSelectedBitmapPath(null)
        }

        // If the lock cannot be taken within 10 s, the old bitmap is not recycled and its file
        // stays on disk.
        if(currentPath != null || currentBitmap != null) {
            Utils.runInNewThread(1000) {
                var locked = false
                try {
                    locked = bitmapSaverLocker.tryLock(10000, TimeUnit.MILLISECONDS)
                    if(locked) {
                        currentBitmap?.recycle()
                        if(currentPath != null) {
                            val currentPathFile = File(currentPath)
                            if(currentPathFile.exists()) {
                                currentPathFile.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                } finally {
                    try {
                        if(locked) {
                            bitmapSaverLocker.unlock()
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        }

        // Without a usable bitmap and a path, nothing is saved and the path stays null.
        if(bitmap != null && !bitmap.isRecycled && path != null) {
            Utils.runInNewThread {
                var locked = false
                try {
                    locked = bitmapSaverLocker.tryLock(10000, TimeUnit.MILLISECONDS)
                    // Skips the write if a later call has already replaced this bitmap.
                    if(locked && bitmap == selectedBitmap) {
                        BitmapUtils.saveBitmapToPngFile(bitmap, path)
                        var published = false
                        synchronized(selectedBitmapValue) {
                            // The bitmap may be replaced while the PNG is being written. If so,
                            // the file just saved belongs to nobody and is deleted below.
                            if(bitmap == selectedBitmap) {
                                setSelectedBitmapPath(path)
                                published = true
                            }
                        }
                        if(!published) {
                            File(path).delete()
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                } finally {
                    try {
                        if(locked) {
                            bitmapSaverLocker.unlock()
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * This constructor does not load the area color; `draw` and `getIndividualColor` load it on
     * first use from `panelManager`.
     */
    constructor():super() {

    }

    constructor(manager: PanelManager):super(manager) {
        initAreaColor(manager)
    }

    val startPoint = PointF()
    val endPoint = PointF()
    /**
     * The bracket arm length is 13 dp in pixels. It is lazy because it needs `panelManager`'s
     * context.
     */
    val crossWidth by lazy {
        Utils.dpiTopixel(panelManager.getContext(), 13f)
    }

    /**
     * Affects only the fill; `draw` always strokes the brackets in the shared area color.
     */
    fun setIndividualColor(color: Int) {
        fillColor = color
        useIndividualColor = true
    }

    fun getIndividualColor(): Int {
        if(!useIndividualColor) {
            if(areaColor == null) {
                initAreaColor(panelManager)
            }
            return areaColor!!
        } else {
            return fillColor
        }
    }

    /**
     * All four transform overrides are empty, so the selection keeps its start and end points
     * under panel transforms.
     */
    override fun doTransform(matrix: ShapeMatrix) {

    }

    override fun undoTransform(matrix: ShapeMatrix) {

    }

    override fun transform(shapeMatrix: ShapeMatrix) {

    }

    override fun transform(matrix: Matrix) {
       
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        val paint = Paint()
        if(areaColor == null) {
            initAreaColor(panelManager)
        }
        val currentAreaColor = if(useIndividualColor) {
            fillColor
        } else {
            areaColor!!
        }
        paint.color = currentAreaColor
        // An alpha of 80 out of 255 makes the fill roughly 31 % opaque.
        paint.alpha = 80
        paint.style = Paint.Style.FILL
        paint.strokeWidth = Utils.dpiTopixel(panelManager.getContext(), DEFAULT_STROKE_WIDTH)
        // Sorting lets a drag up or left still give a positive rect. Example: start (100,50) and
        // end (20,10) give left 20, top 10, right 100, bottom 50.
        val selectRect = RectF().apply {
            left = startPoint.x
            top = startPoint.y
            right = endPoint.x
            bottom = endPoint.y
            sort()
        }
        val imageRect = selectRect.toRect()
        val canvasRect = panelManager.rectToScreenPos(imageRect, shapeMatrix)

        canvas.drawRect(canvasRect, paint)
        if(building) {
            return
        }

        paint.color = areaColor!!
        paint.alpha = 255
        paint.style = Paint.Style.STROKE

        val rect = canvasRect.toRectF()
        // The vertical arms are capped at half the height minus 1 and the horizontal arms at half
        // the width minus 1, so opposite brackets never meet. Example: height 20 and arm 30 give a
        // vertical arm of 9.
        val crossWidth0 = if (isLimitHandlerSize) min(crossWidth, rect.height() / 2f - 1f) else crossWidth
        val crossWidth1 = if (isLimitHandlerSize) min(crossWidth, rect.width() / 2f - 1f) else crossWidth

        // Four L-shaped corners. Each starts with `moveTo` so the corners are not joined to one
        // another.
        val path = Path().apply {
            moveTo(rect.left, rect.top + crossWidth0)
            lineTo(rect.left, rect.top)
            lineTo(rect.left + crossWidth1, rect.top)

            moveTo(rect.right - crossWidth1, rect.top)
            lineTo(rect.right, rect.top)
            lineTo(rect.right, rect.top + crossWidth0)

            moveTo(rect.left, rect.bottom - crossWidth0)
            lineTo(rect.left, rect.bottom)
            lineTo(rect.left + crossWidth1, rect.bottom)

            moveTo(rect.right - crossWidth1, rect.bottom)
            lineTo(rect.right, rect.bottom)
            lineTo(rect.right, rect.bottom - crossWidth0)
        }

        canvas.drawPath(path, paint)
    }

    override fun isFillable(): Boolean {
        return false
    }

    /**
     * Compares in image coordinates, the same space as `startPoint` and `endPoint`.
     */
    override fun intersect(rect: Rect): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersectRegion(region: Region): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Copies the image-space rect, passes it through `rectToScreenPos` and tests whether `region`
     * contains it.
     */
    override fun isInRegion(panelManager: PanelManager, region: Region): Boolean {
        val imageRect = Rect(rect())
        panelManager.rectToScreenPos(imageRect)

        return PanelUtils.regionContainsRect(region, imageRect)
    }

    override fun rect(): Rect {
        val selectRect = RectF().apply {
            left = startPoint.x
            top = startPoint.y
            right = endPoint.x
            bottom = endPoint.y
            sort()
        }
        return selectRect.toRect()
    }

    /**
     * When `DocumentSelectAction.rightSelect` exists, the rect is outset by that view's width
     * converted to image units. Otherwise the plain selection rect is returned.
     */
    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        val rect = rect()
        DocumentSelectAction.rightSelect?.let {
            val outsetHalfWidth = panelManager.toImageWidth(it.width.toFloat(), shapeMatrix)
            rect.outset(outsetHalfWidth.toInt())
        }

        return rect
    }

    /**
     * Tests the segment against the left, top, right and bottom edges in turn and returns at the
     * first hit. A segment lying wholly inside or outside the rect returns false.
     */
    override fun isCross(x0: Float, y0: Float, x1: Float, y1: Float): Boolean {
        val selectRect = rect()

        // 左边
        var cross = PanelUtils.isIntersectLine(x0, y0, x1, y1, selectRect.left.toFloat(), selectRect.top.toFloat(), selectRect.left.toFloat(), selectRect.bottom.toFloat())
        if(cross) {
            return cross
        }

        // 上边
        cross = PanelUtils.isIntersectLine(x0, y0, x1, y1, selectRect.left.toFloat(), selectRect.top.toFloat(), selectRect.right.toFloat(), selectRect.top.toFloat())
        if(cross) {
            return cross
        }

        // 右边
        cross = PanelUtils.isIntersectLine(x0, y0, x1, y1, selectRect.right.toFloat(), selectRect.top.toFloat(), selectRect.right.toFloat(), selectRect.bottom.toFloat())
        if(cross) {
            return cross
        }

        // 下边
        return PanelUtils.isIntersectLine(x0, y0, x1, y1, selectRect.left.toFloat(), selectRect.bottom.toFloat(), selectRect.right.toFloat(), selectRect.bottom.toFloat())
    }
}
