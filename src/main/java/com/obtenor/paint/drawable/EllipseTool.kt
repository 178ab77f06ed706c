package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

import androidx.annotation.Keep

import com.obtenor.paint.action.Action
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.PenInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.toRect

import kotlin.math.abs

import java.awt.geom.AffineTransform


import app.note.FloatPoint

import com.lowagie.text.pdf.PdfContentByte

import app.ocr.PdfRenderer
import app.ocr.ShapeRecognizer

/** 椭圆 */
@Keep
class EllipseTool : ShapeTool {

    /**
     * No-argument constructor with an empty body, leaving all set-up to the superclass.
     */
    constructor() : super() //empty

    constructor(manager: PanelManager) : super(manager)

    /**
     * Draws only when exactly three control points exist. The combined matrix applies, in order,
     * the move matrix, this shape's own offset and scale, and then the passed view transform
     * (shift by minus its offset, then its scale), because each postConcat runs after the ones
     * before it.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (pointSize() != SHAPE_POINT_SIZE) return

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val matrix = Matrix() //move shape
        val moveMatrix = moveMatrix
        val overallMatrix = Matrix()
        overallMatrix.postConcat(moveMatrix)

        matrix.reset() //scale inner
        matrix.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        matrix.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        overallMatrix.postConcat(matrix)

        matrix.reset() // scale outer
        matrix.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix.preScale(scaleX, scaleY)
        overallMatrix.postConcat(matrix)

        val paint = getPaint(overallMatrix)
        val path = getPath(true)
        path.transform(overallMatrix)
        // mapRadius scales the stroke width by the matrix's average scale, so the outline thickens
        // or thins along with the ellipse.
        paint.strokeWidth = overallMatrix.mapRadius(strokeWidth)
        if (isSelected) {
            setSelectedPaint(panelManager.context, paint, color) //draw select border
        }
        // Copied before the fill changes below, so the border paint keeps the stroke style and
        // colour set by getPaint and by the selection step.
        val borderPaint = Paint(paint) //draw box border
        //draw box fill
        if (fillColor != 0) {
            paint.style = Paint.Style.FILL
            // Keeps the RGB of fillColor and swaps in the tool's alpha, so fillColor 0xFF00FF00
            // with alpha 128 gives 0x8000FF00.
            paint.color = fillColor and 0xffffff or (alpha shl 24)
            canvas.drawPath(path, paint)
        }
        if (color != 0) {
            borderPaint.alpha = 255
            canvas.drawPath(path, borderPaint)
        }

        // While the shape is being dragged and its bounds are within 1dp of square, dashed
        // horizontal and vertical lines through the centre are drawn as a circle guide.
        if (isBuilding) {
            val rect = rect()
            val oneDp = Utils.dpiTopixel(panelManager.context, 1f)
            if (Math.abs(rect.width() - rect.height()) < oneDp) {
                val radius: Int = rect.width() / 2
                paint.color = color;
                paint.alpha = 170
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = Utils.dpiTopixel(panelManager.context, 1).toFloat()
                val dashLength = 2f
                // Dash pattern of 2 pixels on and 3 off, with a phase of 1.
                paint.pathEffect = DashPathEffect(
                    floatArrayOf(
                        dashLength,
                        dashLength * 1.5f,
                        dashLength,
                        dashLength * 1.5f
                    ), 1f
                );
                val linePath = Path();
                val oval = getOvalRect()
                val xc = oval.centerX()
                val yc = oval.centerY()
                val left = oval.left
                val top = oval.top
                val bottom = oval.bottom
                val right = oval.right
                linePath.moveTo(left, yc)
                linePath.lineTo(right, yc)
                linePath.moveTo(xc, top)
                linePath.lineTo(xc, bottom)
                linePath.transform(overallMatrix)
                canvas.drawPath(linePath, paint)
            }
        }
    }

    /**
     * Writes the ellipse into a PDF page inside a saved graphics state, so the transform and
     * colours set here are undone by restoreState.
     */
    override fun drawToPdf(
        canvas: PdfContentByte,
        pageHeight: Float,
        shape: ShapeMatrix,
        page: Page
    ) {
        canvas.saveState()
        val pdfMatrix =
            AffineTransform()// Flip into PDF page coordinates
        // AffineTransform concatenation applies the last call to a point first: the point is
        // scaled by the shape scale, shifted by minus offsetX, then flipped with y' = pageHeight -
        // y, as the PDF origin is at the bottom.
        pdfMatrix.scale(1.0, -1.0)
        pdfMatrix.translate(0.0, -pageHeight.toDouble())
        pdfMatrix.translate(-shape.offsetX.toDouble(), 0.0)
        pdfMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
        canvas.transform(pdfMatrix)

        initPdfContentByte(canvas, page)
        canvas.newPath()
        canvas.setLineWidth(strokeWidth)
        // In PDF, cap and join style 1 mean round.
        canvas.setLineCap(1)
        canvas.setLineJoin(1)
        // While PdfRenderer.savingPdf is set, stroke and fill colours go through toGreyAndInverse
        // first.
        val color = if (PdfRenderer.savingPdf) {
            BitmapUtils.toGreyAndInverse(getColor())
        } else getColor()
        canvas.setColorFill(java.awt.Color(color, true))
        canvas.setColorStroke(java.awt.Color(color, true))
        val rect = getOvalRect()
        canvas.ellipse(rect.left, rect.top, rect.right, rect.bottom)
        canvas.stroke()
        if (fillColor != Color.TRANSPARENT) {
            val fillColor = if (PdfRenderer.savingPdf) {
                BitmapUtils.toGreyAndInverse(getFillColor())
            } else getFillColor()
            // The ellipse is added again because stroke() ends the current path, and the fill is
            // painted after the stroke so it covers the inner half of the outline.
            canvas.ellipse(rect.left, rect.top, rect.right, rect.bottom)
            canvas.setColorFill(java.awt.Color(fillColor, true))
            canvas.fill()
        }
        canvas.restoreState()
    }

    override fun isRotatable(): Boolean {
        return false
    }

    /**
     * Returns true only when the two end points fall on opposite sides of the oval's edge. A
     * segment that enters and leaves the oval, or stays on one side, gives false. The coordinates
     * are truncated to ints before the test.
     */
    override fun isCross(fx: Float, fy: Float, tx: Float, ty: Float): Boolean {
        val path = Path()
        val oval = getOvalRect()
        path.addOval(oval, Path.Direction.CCW)

        // setPath clips the oval to its own integer bounding rectangle to build the region.
        val region = Region(oval.toRect())
        region.setPath(path, region)

        val fromIn = region.contains(fx.toInt(), fy.toInt())
        val toIn = region.contains(tx.toInt(), ty.toInt())

        return fromIn != toIn
    }

    override fun rect(): Rect = pathRect()

    /**
     * Bounds after the move matrix and the shape's inner offset and scale, with no view transform.
     * mapRect yields the axis-aligned box of the mapped oval.
     */
    private fun pathRect(): Rect {
        val matrix = Matrix()
        val overallMatrix = Matrix()

        val moveMatrix = moveMatrix
        overallMatrix.postConcat(moveMatrix)

        matrix.reset()
        matrix.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        matrix.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        overallMatrix.postConcat(matrix)

        val rectF = getOvalRect()
        overallMatrix.mapRect(rectF)
        return rectF.toRect()
    }


    /**
     * With finished set, the oval stays in raw point coordinates; draw relies on this and applies
     * its own full matrix. Otherwise the move and inner matrices are applied here. Without three
     * points the path is empty.
     */
    override fun getPath(finished: Boolean): Path {
        val path = Path()
        if (pointSize() != SHAPE_POINT_SIZE) return path
        path.addOval(getOvalRect(), Path.Direction.CCW)
        if (finished) return path
        val matrix = Matrix()
        val overallMatrix = Matrix()

        val moveMatrix = moveMatrix
        overallMatrix.postConcat(moveMatrix)

        matrix.reset()
        matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        overallMatrix.postConcat(matrix)
        path.transform(overallMatrix)
        return path
    }

    override fun isFillable(): Boolean = true

    // 椭圆边界
    private fun getOvalRect(): RectF {
        if (pointSize() != SHAPE_POINT_SIZE) return RectF()
        val initCircle = points.first()
        val initCircleRight = points[1]
        val initCircleBottom = points[2]
        val oval = RectF()
        val halfWidth = abs(initCircleRight.x - initCircle.x)
        val halfHeight = abs(initCircleBottom.y - initCircle.y)
        oval.left = initCircle.x - halfWidth
        oval.right = initCircle.x + halfWidth
        oval.top = initCircle.y - halfHeight
        oval.bottom = initCircle.y + halfHeight
        return oval
    }

    /**
     * Moving the centre (index 0) also moves points[1].y and points[2].x, so the handles stay on
     * the centre's axes. Index 1 sets only the width handle and index 2 only the height handle.
     * Any other index is ignored.
     */
    override fun setPoint(index: Int, x: Float, y: Float) {
        when (index) {
            0 -> {
                val initCircle = points.first()
                initCircle.x = x
                initCircle.y = y
                points[1].y = y
                points[2].x = x
            }
            1 -> {
                points[1].x = x
            }
            2 -> {
                points[2].y = y
            }
        }
    }

    override fun setFirstPoint(x: Float, y: Float) {
        // Stores the drag anchor. setLastPoint does nothing until this has been called.
        startPoint = FloatPoint(x, y)
    }

    /**
     * Treats the anchor and (x, y) as opposite corners, normalising them so the drag can go in any
     * direction, and writes the three control points from the result.
     */
    override fun setLastPoint(x: Float, y: Float) {
        if (pointSize() != SHAPE_POINT_SIZE) return
        val fromPoint = startPoint ?: return
        val initCircle = points.first()
        val initCircleRight = points[1]
        val initCircleBottom = points[2]

        val fromX = fromPoint.x
        val fromY = fromPoint.y
        val netRect = RectF(
            if (x < fromX) x else fromX,
            if (y < fromY) y else fromY,
            if (x < fromX) fromX else x,
            if (y < fromY) fromY else y,
        )

        // Snap to a circle when width and height are nearly equal
        val diff: Float = Utils.dpiTopixel(panelManager.context, 4f)
        val centerX = netRect.centerX()
        val centerY = netRect.centerY()
        // Within 4dp of square, both half-axes become a quarter of width plus height. For example,
        // with 4dp equal to 10px, width 100 and height 96 give length 49, which makes a 98-by-98
        // square around the same centre.
        if (abs(netRect.width() - netRect.height()) < diff) {
            val length: Float = (netRect.width() + netRect.height()) / 4
            netRect.left = centerX - length
            netRect.right = centerX + length
            netRect.top = centerY - length
            netRect.bottom = centerY + length
        }
        initCircle.x = netRect.centerX()
        initCircle.y = netRect.centerY()
        initCircleRight.x = netRect.right
        initCircleRight.y = netRect.centerY()
        // The height handle is put on the top edge. getOvalRect uses an absolute difference, so
        // top or bottom gives the same half-height.
        initCircleBottom.y = netRect.top
        initCircleBottom.x = netRect.centerX()
    }

    /**
     * On the first call the current points are copied into basePoints, and every call rebuilds
     * points from that snapshot. Repeated calls therefore apply each new matrix to the original
     * points instead of stacking transforms.
     */
    override fun rebuildPoints(matrix: Matrix) {
        if (basePoints == null) {
            basePoints = mutableListOf()
            points.forEach { basePoints!!.add(it.copy()) }
        }
        if (basePoints == null) return
        points.clear()
        val point = floatArrayOf(0f, 0f)
        basePoints!!.forEach {
            point[0] = it.x
            point[1] = it.y
            matrix.mapPoints(point)
            points.add(FloatPoint(point[0], point[1]))
        }
    }

    override fun split(
        rect1: Rect,
        rect2: Rect,
        shapes: MutableList<Material>
    ): Boolean {
        if (pointSize() != SHAPE_POINT_SIZE) return false
        // Both rectangles are widened by a third of the stroke width so that contact with the
        // visible outline counts; the test below uses their union.
        val eraserWidth = (strokeWidth / 3).toInt()
        val eraserRect = Rect(rect1)
        val recFRect = Rect(rect2)
        PanelUtils.rectAddWidth(eraserRect, eraserWidth)
        PanelUtils.rectAddWidth(recFRect, eraserWidth)
        val splitRect = Rect()
        splitRect.union(eraserRect)
        splitRect.union(recFRect)
        // rect() returns a new Rect on each call, so intersect changing pathRect does not alter
        // the shape.
        val pathRect = rect()
        return if (pathRect.contains(splitRect) ||
            splitRect.contains(pathRect) ||
            pathRect.intersect(splitRect)
        ) {
            val inflections = mutableListOf<PointF>()
            val measure = PathMeasure()
            measure.setPath(getPath(), false)
            val length = measure.length
            val position = floatArrayOf(0f, 0f)
            // Samples a point every 2 units along the outline, so a length of 10 gives samples at
            // 0, 2, 4, 6 and 8.
            for (i in 0..((length - 1).toInt()) step 2) {
                measure.getPosTan(i.toFloat(), position, null)
                inflections.add(PointF(position[0], position[1]))
            }
            val width = strokeWidth * (ShapeRecognizer.strokeScale - DEFAULT_POINT_WIDTH)
            val penInfo = PenInfo()
            penInfo.setColor(this.color)
            penInfo.setWidth(width)
            penInfo.setAlpha(this.alpha)
            val actions = ArrayList<Action>()
            actions.add(PenAction())
            // The sampled outline becomes a freehand pen stroke with this shape's colour and
            // alpha, and the split result comes from that pen.
            val pen = Pen.createFromPoints(
                panelManager.context,
                panelManager,
                penInfo,
                inflections,
                actions
            )
            pen.splitOutsideRegion(rect1, rect2, shapes)
        } else false
    }

    override fun isInRegion(manager: PanelManager, select: Region?): Boolean {
        // The bounds are copied and converted to screen coordinates before being compared with the
        // selection region.
        val clipRect = Rect(rect())
        manager.rectToScreenPos(clipRect)
        return PanelUtils.regionContainsRect(select, clipRect)
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(smallRect: Rect?): Boolean = PanelUtils.isRectImpact(smallRect, rect())

    override fun intersectRegion(wrapRegion: Region?): Boolean {
        return super.intersectRegion(wrapRegion)
    }

}

/**
 * Number of control points the ellipse needs: centre, width handle and height handle.
 */
private const val SHAPE_POINT_SIZE = 3
private const val DEFAULT_POINT_WIDTH = 0F
