/*
 * Holds a text selection on a document page as a list of rectangles in image coordinates and draws
 * it as translucent highlight bars with a handle bitmap at each end. Rects are merged per text
 * line before drawing and before being turned into annotations, while bounds, hit tests and region
 * checks use the union of the raw rects. The highlight color is cached in the companion object and
 * shared by every instance, unless an instance sets its own color. toShapeToolAndAdd turns the
 * selection into line or wave materials and registers them with the panel's material manager.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

import androidx.annotation.Keep

import com.obtenor.paint.action.Action
import com.obtenor.paint.action.AddMaterialAction
import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.PanelUtils

import app.resids.ColorRes

import kotlin.math.abs
import kotlin.math.roundToInt

@Keep
class DocumentSelector : Material {

    var startCharIndex = 0
    var endCharIndex = 0
    var selectedText = ""
    var selectedPageIndex = 0
    /**
     * Raw selection rectangles in image coordinates; drawing, bounds and annotation conversion are
     * all derived from this list.
     */
    val selectedRects = mutableListOf<RectF>()
    /**
     * Written by draw on every frame (left-bottom of the first merged rect), so it reflects the
     * last drawn state, not the list itself.
     */
    val startPoint = PointF()
    val endPoint = PointF()

    /**
     * When true, fillColor replaces the shared area color in draw and getIndividualColor.
     */
    var useIndividualColor = false

    constructor() : super()

    /**
     * Loads the shared color at once; the no-arg constructor leaves that to the first draw.
     */
    constructor(manager: PanelManager) : super(manager) {
        loadAreaColor(manager)
    }

    // Joins rects lying on the same text line into one rect
    private fun mergeSelectionRectsByLine(list: List<RectF>): List<RectF> {
        // Each rect is compared only with the last merged rect, so rects must arrive in line
        // order; a rect that does not match starts a new line.
        val merged = mutableListOf<RectF>()
        for (rect in list) {
            val last = merged.lastOrNull()
            var joined = false
            if (last != null) {
                val height = last.height()
                // Example: last spans top 100 to bottom 120, so threshold is 5; a rect from 102 to
                // 121 differs by 1 at the bottom and is joined. The threshold grows as unions make
                // the last rect taller.
                val threshold = height / 4.0f
                // && binds tighter than ||, so the height-similarity check applies only to the
                // center test.
                if (abs(rect.bottom - last.bottom) < threshold || abs(rect.top - last.top) < threshold
                    || abs(rect.centerY() - last.centerY()) < threshold && abs(height - rect.height()) < height
                ) {
                    last.union(rect)
                    joined = true
                }
            }
            if (!joined) {
                // Copied so that the later union changes the merged copy and not the caller's rect
                // in selectedRects.
                merged.add(RectF(rect))
            }
        }
        return merged
    }

    internal fun mergeSelection(rawRects: List<RectF>): List<RectF> {
        return when (selectionMergeMode) {
            SelectionMergeMode.MERGE_LINE -> mergeSelectionRectsByLine(rawRects)
            else -> emptyList()
        }
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        // 绘制已选中的单词
        if (areaColor == null) {
            loadAreaColor(panelManager)
        }
        val areaFillColor = if (useIndividualColor) fillColor else areaColor!!
        val paint = Paint().apply {
            color = areaFillColor
            // Set after color because assigning color also replaces the alpha; 80 of 255 keeps the
            // text under the bar visible.
            alpha = 80
            style = Paint.Style.FILL
            strokeWidth = 1.0f
        }

        val selectRects = mergeSelection(selectedRects)
        if (selectRects.isEmpty()) return

        selectRects.forEach {
            val rectF = RectF(it)
            panelManager.rectFToScreenPos(rectF, shape)
            canvas.drawRect(rectF, paint)
        }

        // 绘制起始选中
        val firstRect = selectRects.first()
        startPoint.x = firstRect.left
        startPoint.y = firstRect.bottom
        DocumentSelectAction.leftSelect?.let { bitmap ->
            val x = panelManager.toScreenPosX(startPoint.x, shape)
            val y = panelManager.toScreenPosY(startPoint.y, shape)
            // The left handle is placed with its right edge on the selection start and hangs below
            // the line's bottom.
            canvas.drawBitmap(bitmap, x - bitmap.width, y, null)
        }

        // 绘制结束选中
        val lastRect = selectRects.last()
        endPoint.x = lastRect.right
        endPoint.y = lastRect.bottom
        DocumentSelectAction.rightSelect?.let { bitmap ->
            val x = panelManager.toScreenPosX(endPoint.x, shape)
            val y = panelManager.toScreenPosY(endPoint.y, shape)
            // The right handle starts at the selection end, mirroring the left one.
            canvas.drawBitmap(bitmap, x, y, null)
        }
    }

    /**
     * Transforms are ignored, so the selection never moves or scales with the panel matrix.
     */
    override fun undoTransform(matrix: ShapeMatrix?) {}

    override fun doTransform(matrix: ShapeMatrix?) {}

    override fun transform(shapeMatrix: ShapeMatrix) {}

    override fun transform(matrix: Matrix) {}

    override fun isFillable(): Boolean {
        return false
    }

    override fun rect(): Rect {
        var rect = RectF()
        // The first rect seeds the bounds and later ones are unioned in; an empty list gives an
        // empty rect.
        selectedRects.forEach {
            if (rect.isEmpty) {
                rect.set(it)
            } else {
                rect.union(it)
            }
        }
        return rect.toRect()
    }

    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        val rect = rect()

        // Grows every side by the right handle's width converted to image units, so the handles
        // fall inside the hit area; without that bitmap the plain bounds are returned.
        DocumentSelectAction.rightSelect?.let { bitmap ->
            val selectScaleWidth =
                panelManager.toImageWidth(bitmap.width.toFloat(), shapeMatrix).toInt()
            rect.outset(selectScaleWidth)
        }
        return rect
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    override fun inMaterial(imagePointX: Float, imagePointY: Float): Boolean {
        return super.inMaterial(imagePointX, imagePointY)
    }

    override fun isCross(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float
    ): Boolean {
        // Tests the segment against the bounds' left, top, right and bottom edges in turn and
        // stops at the first hit; a segment lying wholly inside the bounds touches no edge and
        // gives false.
        val rect = rect()
        var l = PanelUtils.isIntersectLine(
            startX, startY, endX, endY,
            rect.left.toFloat(),
            rect.top.toFloat(),
            rect.left.toFloat(),
            rect.bottom.toFloat()
        )
        if (l) {
            return l
        }

        l = PanelUtils.isIntersectLine(
            startX, startY, endX, endY,
            rect.left.toFloat(),
            rect.top.toFloat(),
            rect.right.toFloat(),
            rect.top.toFloat()
        )
        if (l) {
            return l
        }

        l = PanelUtils.isIntersectLine(
            startX, startY, endX, endY,
            rect.right.toFloat(),
            rect.top.toFloat(),
            rect.right.toFloat(),
            rect.bottom.toFloat()
        )
        if (l) {
            return l
        }

        l = PanelUtils.isIntersectLine(
            startX, startY, endX, endY,
            rect.left.toFloat(),
            rect.bottom.toFloat(),
            rect.right.toFloat(),
            rect.bottom.toFloat()
        )

        return l
    }

    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(rect())
        // The region is in screen coordinates, so the image-space bounds are converted first.
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    override fun intersect(rect: Rect?): Boolean {
        // Compared in image coordinates, unlike isInRegion.
        return PanelUtils.isRectImpact(rect, rect())
    }

    fun setIndividualColor(color: Int) {
        this.fillColor = color
        useIndividualColor = true
    }

    fun getIndividualColor(): Int {
        return if (useIndividualColor) {
            fillColor
        } else {
            if (areaColor == null) {
                loadAreaColor(panelManager)
            }
            areaColor!!
        }
    }

    fun toShapeToolAndAdd(
        color: Int,
        paintSize: Float,
        type: Int
    ): List<Action> {
        val manager = this.panelManager ?: return emptyList()

        // Always merges by line, whatever selectionMergeMode is set to.
        val rects = mergeSelectionRectsByLine(selectedRects)
        val actions = ArrayList<Action>(rects.size)
        rects.forEach { rect ->
            var shapeTool = ShapeTool(manager)

            val left = rect.left
            val right = rect.right

            when (type) {
                // The stroke is as thick as the line and centered on it, so the bar covers the
                // text.
                0 -> {  // 直线
                    var lineWidth = rect.height()
                    shapeTool.strokeWidth = lineWidth
                    val centerY = (rect.top + rect.bottom) / 2
                    shapeTool.addPoint(left, centerY)
                    shapeTool.addPoint(right, centerY)
                    shapeTool.square = true
                    shapeTool.setMarkBottom(true)
                }
                24 -> {
                    shapeTool = WaveTool(manager)
                    shapeTool.strokeWidth = 2f
                    shapeTool.addPoint(left, rect.bottom)
                    shapeTool.addPoint(right, rect.bottom)
                }
                // A thin stroke along the line's bottom edge; any type other than 0, 4 or 24
                // leaves a ShapeTool with no points.
                4 -> {
                    shapeTool.strokeWidth = 2f
                    shapeTool.addPoint(left, rect.bottom)
                    shapeTool.addPoint(right, rect.bottom)
                    shapeTool.square = false
                    shapeTool.setMarkBottom(true)
                }
            }


            shapeTool.color = color
            // paintSize is clamped to 0..1 and scaled to an alpha: 0.5 gives 127.5, which rounds
            // to 128.
            shapeTool.alpha = (paintSize.coerceAtMost(1f).coerceAtLeast(0f) * 255f).roundToInt()

            val action = AddMaterialAction(shapeTool).apply {
                shapeTool.addAction(this)
                materials.add(shapeTool)
            }

            val result = Rect()
            panelManager.materialManager.addMaterial(
                action,
                shapeTool,
                true,
                result
            ) ?: return actions.toList()

            panelManager.triggerActionChanged()
            // Each added material triggers its own change notification and redraw of its area.
            panelManager.reDrawWidthPadding(result)

            actions.add(action)
        }

        return actions.toList()
    }

    @Keep
    companion object {

        /**
         * Static and shared by all selectors; null until loaded from resources or set explicitly.
         */
        private var areaColor: Int? = null

        private var selectionMergeMode: SelectionMergeMode = SelectionMergeMode.MERGE_LINE

        @JvmStatic
        fun initAreaColor(manager: PanelManager) {
            // Lets callers load the color before any selector is drawn.
            loadAreaColor(manager)
        }

        private fun loadAreaColor(manager: PanelManager) {
            // 加载选择高亮区颜色
            if (areaColor == null) {
                areaColor = manager.context.resources.getColor(
                    ColorRes.select_color,
                    null
                )
            }
        }

        @JvmStatic
        fun setAreaColor(color: Int) {
            // Overrides the color for every selector that does not use an individual color.
            areaColor = color
        }
    }
}
