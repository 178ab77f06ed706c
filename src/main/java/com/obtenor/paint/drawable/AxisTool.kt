/*
 * Draws a pair of axis arrows inside a shape's bounds in one of two layouts, chosen by cross. The
 * cross layout is centred, with arrows through the middle of the box. The other layout is an L,
 * with both arrows starting at the bottom-left corner. The cross layout sizes its box from the
 * first two points, taken as a circle's centre and radius, and the other layout uses
 * rectangleRect. Screen drawing composes the move, shape and view matrices before mapping the box
 * corners. PDF export flips the y axis against the page height. rebuildPoints keeps a snapshot of
 * the first points, so repeated transforms are applied to the originals.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import androidx.annotation.Keep
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import java.awt.geom.AffineTransform
import app.note.FloatPoint
import com.lowagie.text.pdf.PdfContentByte

@Keep
class AxisTool : ShapeTool {

    /**
     * Chooses the layout for draw, drawToPdf and rect: true gives the centred cross and pathRect,
     * false gives the corner layout and rectangleRect.
     */
    var cross = true

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    /**
     * 获取 path 区域
     */
    private fun pathRect(): Rect {

        // Fewer than two points give an empty box, since the radius needs a second point.
        if (getPoints().size <= 1) {
            return Rect()
        }

        val bitmapMatrix = Matrix()
        val matrix = Matrix()
        bitmapMatrix.postConcat(getMoveMatrix())
        matrix.reset()
        val shapeMatrix = getShapeMatrix()
        matrix.setTranslate(
                shapeMatrix.offsetX,
                shapeMatrix.offsetY
        )
        matrix.preScale(
                shapeMatrix.scaleX, shapeMatrix.scaleY
        )
        bitmapMatrix.postConcat(matrix)

        val outRect = RectF()

        // The first point is the centre and the distance to the second point is the radius; e.g.
        // centre (10, 10) and second point (13, 14) give r = 5 and a box from (5, 5) to (15, 15)
        // before the stroke outset.
        val center = getPoints().first()
        val r = Utils.pointDistanceN(center, getPoints()[1])

        outRect.left = (center.x - r).toFloat()
        outRect.right = (center.x + r).toFloat()
        outRect.top = (center.y - r).toFloat()
        outRect.bottom = (center.y + r).toFloat()

        outRect.outset(getStrokeWidth())

        // Mapped after the outset, so the stroke margin is scaled together with the box.
        bitmapMatrix.mapRect(outRect)

        return outRect.toRect()
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix, isExport: Boolean) {
        if (cross) {
            draw2(canvas, shape, isExport)
        } else {

            // Corner layout; like draw2, it needs at least two points.
            if (getPoints().toList().size < 2) {
                return
            }

            val baseRotate = shape.scaleY
            val baseSize = shape.scaleX

            val matrix = Matrix()
            val bitmapMatrix = Matrix()
            // Same composition as draw2: the move matrix, this shape's offset and scale, then the
            // view's negative offset and scale.
            bitmapMatrix.postConcat(getMoveMatrix())
            matrix.reset()
            val shapeMatrix = getShapeMatrix()
            matrix.setTranslate(
                    shapeMatrix.offsetX,
                    shapeMatrix.offsetY
            )
            matrix.preScale(
                    shapeMatrix.scaleX, shapeMatrix.scaleY
            )
            bitmapMatrix.postConcat(matrix)
            matrix.reset()
            matrix.setTranslate(-shape.offsetX, -shape.offsetY)
            matrix.preScale(baseSize, baseRotate)
            bitmapMatrix.postConcat(matrix)

            val paint = getPaint(bitmapMatrix)

            // The stroke width is scaled by the same matrix, so lines thicken with zoom.
            paint.strokeWidth = bitmapMatrix.mapRadius(getStrokeWidth())
            paint.strokeCap = Paint.Cap.ROUND

            // The box from rect() is mapped through bitmapMatrix corner by corner rather than
            // drawn as a path.
            val rect = rect()

            paint.color = this.color
            paint.style = Paint.Style.STROKE

            val path = Path()
            val centerX = rect.centerX().toFloat()
            val centerY = rect.centerY().toFloat()
            val leftTopX = rect.left.toFloat()
            val leftTopY = rect.top.toFloat()
            val leftBottomY = rect.bottom.toFloat()
            val rightTopX = rect.right.toFloat()

            val mappedPoint = FloatArray(2)

            mappedPoint[0] = leftTopX
            mappedPoint[1] = leftBottomY

            // The first arrow runs along the bottom edge, from the bottom-left corner to the
            // bottom-right corner.
            bitmapMatrix.mapPoints(mappedPoint)

            val leftBottomX1 = mappedPoint[0]
            val leftBottomY1 = mappedPoint[1]
            mappedPoint[0] = rightTopX
            mappedPoint[1] = leftBottomY
            bitmapMatrix.mapPoints(mappedPoint)

            val rightTopX2 = mappedPoint[0]
            val rightTopY2 = mappedPoint[1]

            drawArrow(
                    canvas,
                    leftBottomX1,
                    leftBottomY1,
                    rightTopX2,
                    rightTopY2,
                    paint,
                    shape
            )

            // The second arrow starts at the same bottom-left corner and runs up the left edge to
            // the top-left corner.
            mappedPoint[0] = leftTopX
            mappedPoint[1] = leftBottomY
            bitmapMatrix.mapPoints(mappedPoint)
            val leftBottomX2 = mappedPoint[0]
            val leftBottomY2 = mappedPoint[1]
            mappedPoint[0] = leftTopX
            mappedPoint[1] = leftTopY
            bitmapMatrix.mapPoints(mappedPoint)

            val leftTopX3 = mappedPoint[0]
            val leftTopY3 = mappedPoint[1]

            drawArrow(
                    canvas,
                    leftBottomX2,
                    leftBottomY2,
                    leftTopX3,
                    leftTopY3,
                    paint,
                    shape
            )

        }
    }

    fun draw2(canvas: Canvas, shape: ShapeMatrix, isExport: Boolean) {

        if (getPoints().toList().size < 2) {
            return
        }

        var baseRotate = shape.scaleY
        val baseSize = shape.scaleX

        val matrix = Matrix()
        val bitmapMatrix = Matrix()
        bitmapMatrix.postConcat(getMoveMatrix())
        matrix.reset()
        val shapeMatrix = getShapeMatrix()
        matrix.setTranslate(
                shapeMatrix.offsetX,
                shapeMatrix.offsetY
        )
        matrix.preScale(
                shapeMatrix.scaleX, shapeMatrix.scaleY
        )
        bitmapMatrix.postConcat(matrix)
        matrix.reset()
        matrix.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix.preScale(baseSize, baseRotate)
        bitmapMatrix.postConcat(matrix)

        val paint = getPaint(bitmapMatrix)

        paint.strokeWidth = bitmapMatrix.mapRadius(getStrokeWidth())
        paint.strokeCap = Paint.Cap.ROUND

        val rect = rect()

        paint.color = this.color
        paint.style = Paint.Style.STROKE

        val path = Path()
        val centerX = rect.centerX().toFloat()
        val centerY = rect.centerY().toFloat()
        val leftTopX = rect.left.toFloat()
        val leftTopY = rect.top.toFloat()
        val leftBottomY = rect.bottom.toFloat()
        val rightTopX = rect.right.toFloat()

        val mappedPoint = FloatArray(2)

        // The horizontal arrow runs across the vertical middle of the box, from the left edge to
        // the right edge; e.g. box (0, 0)-(100, 60) gives (0, 30) to (100, 30) before mapping.
        mappedPoint[0] = leftTopX
        mappedPoint[1] = centerY

        bitmapMatrix.mapPoints(mappedPoint)

        val leftCenterX = mappedPoint[0]
        val leftCenterY = mappedPoint[1]
        mappedPoint[0] = rightTopX
        mappedPoint[1] = centerY
        bitmapMatrix.mapPoints(mappedPoint)

        val rightCenterX = mappedPoint[0]
        val rightCenterY = mappedPoint[1]

        drawArrow(canvas, leftCenterX, leftCenterY, rightCenterX, rightCenterY, paint, shape)

        // The vertical arrow runs through the horizontal middle, from the bottom edge up to the
        // top edge.
        mappedPoint[0] = centerX
        mappedPoint[1] = leftBottomY
        bitmapMatrix.mapPoints(mappedPoint)
        val bottomCenterX = mappedPoint[0]
        val bottomCenterY = mappedPoint[1]
        mappedPoint[0] = centerX
        mappedPoint[1] = leftTopY
        bitmapMatrix.mapPoints(mappedPoint)

        val topCenterX = mappedPoint[0]
        val topCenterY = mappedPoint[1]

        drawArrow(canvas, bottomCenterX, bottomCenterY, topCenterX, topCenterY, paint, shape)
    }

    override fun drawToPdf(
            canvas: PdfContentByte,
            pageHeight: Float,
            shape: ShapeMatrix,
            page: Page
    ) {
        canvas.saveState()

        // java.awt applies the last-added step to a point first: shape scale, then view offset,
        // then the page-height shift and the y flip; e.g. with page height 800, no offset and
        // scale 1, y = 100 lands at 700 in PDF space.
        val bitmapMatrix = AffineTransform()
        bitmapMatrix.scale(1.0, -1.0)
        bitmapMatrix.translate(0.0, -pageHeight.toDouble())
        bitmapMatrix.translate(-shape.offsetX.toDouble(), -shape.offsetY.toDouble())
        bitmapMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())

        canvas.transform(bitmapMatrix)
        canvas.newPath()

        initPdfContentByte(canvas, page)

        // Unlike the screen path, the box corners are not passed through the move or shape
        // matrices again here.
        val rect = rect()
        val matrix = Path()
        val xCenter = rect.centerX().toFloat()
        val yCenter = rect.centerY().toFloat()
        val startX = rect.left.toFloat()
        val startY = rect.top.toFloat()
        val endY = rect.bottom.toFloat()
        val endX = rect.right.toFloat()

        // Draws the centred cross layout as in draw2, or the bottom-left corner layout otherwise.
        if (cross) {
            drawArrow(canvas, startX, yCenter, endX, yCenter)
            drawArrow(canvas, xCenter, endY, xCenter, startY)
        } else {
            drawArrow(canvas, startX, endY, endX, endY)
            drawArrow(canvas, startX, endY, startX, startY)
        }

        canvas.restoreState()
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    override fun isCross(startX: Float, startY: Float, endX: Float, endY: Float): Boolean {

        // Walks consecutive point pairs (0,1), (1,2) and so on. The last pass wraps from the final
        // point to the first only when closePath is set; otherwise it ends with false.
        val step = pointSize()

        (1..step).forEach {

            var holdIndex = it
            val start = getPoints().getOrNull(holdIndex - 1) ?: return@forEach

            if (holdIndex == pointSize()) {
                if (!closePath) {
                    return false
                }

                holdIndex = 0
            }

            val end = getPoints().getOrNull(holdIndex) ?: return@forEach

            val line = PanelUtils.isIntersectLine(
                    startX, startY, endX, endY,
                    start.x, start.y, end.x, end.y
            )

            if (line) {
                return true
            }
        }

        return false
    }

    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    override fun rebuildPoints(matrix: Matrix) {

        /**
         * 首次编辑的时候记录 原始点
         */
        if (getBasePoints() == null) {
            // The first call snapshots copies of the current points as base points. Later calls
            // map those originals, so each matrix is relative to the snapshot and transforms do
            // not compound.
            setBasePoints(arrayListOf())
            getPoints().forEach {
                getBasePoints()!!.add(it.copy())
            }
        }

        val butterflyPoints = getBasePoints() ?: return

        // The current points are rebuilt from scratch; e.g. with a base point (2, 3) and a matrix
        // that scales by 2, each call yields (4, 6) however many times it runs.
        getPoints().clear()

        val mappedPoints = floatArrayOf(0f, 0f)
        butterflyPoints.forEach {
            mappedPoints[0] = it.x
            mappedPoints[1] = it.y
            matrix.mapPoints(mappedPoints)
            getPoints().add(
                    FloatPoint(mappedPoints[0], mappedPoints[1])
            )
        }
    }

    override fun rect(): Rect {

        if (!cross) {
            return rectangleRect()
        }

        return pathRect()
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun isRotatable(): Boolean {
        return false
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        // Delegates to the three-argument draw with isExport set to false.
        draw(canvas, shape, false)
    }

    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        // Returns false for any rectangles and leaves shapes unchanged.
        return false
    }
}
