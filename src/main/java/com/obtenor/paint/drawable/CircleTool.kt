/*
 * Draws a circle whose center is the first point and whose radius is the distance to the second
 * point, with an optional fill. Stored points are placed on the page by moveMatrix and then the
 * shapeMatrix scale and offset, and draw adds the view transform. rebuildPoints re-derives the
 * points and stroke width from a first snapshot, so repeated transforms do not compound. split
 * approximates the circle with points spaced by angle and hands them to a Pen to cut against two
 * rects.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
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
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import java.awt.geom.AffineTransform
import app.note.FloatPoint
import java.awt.Color
import app.ocr.PdfRenderer
import app.ocr.ShapeRecognizer
import com.lowagie.text.pdf.PdfContentByte
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Keep
class CircleTool : ShapeTool {

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    private fun pathRect(): Rect {
        // With fewer than two points there is no radius, so the bounds are an empty Rect.
        if (points.size <= 1) {
            return Rect()
        }

        val translate = Matrix()
        val scale_bk = Matrix()
        translate.postConcat(moveMatrix)
        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        translate.postConcat(scale_bk)

        val oval = RectF()

        val center = points.first()

        // Although it is named diam, this is the center-to-edge distance, so it is used as the
        // radius on each side of the center.
        val diam = Utils.pointDistanceN(center, points[1])

        oval.left = (center.x - diam).toFloat()
        oval.right = (center.x + diam).toFloat()
        oval.top = (center.y - diam).toFloat()
        oval.bottom = (center.y + diam).toFloat()

        // Widening by the full stroke width keeps the whole painted stroke inside the bounds.
        oval.outset(strokeWidth)

        // mapRect gives the axis-aligned bounds of the mapped square, which still cover the circle
        // after rotation.
        translate.mapRect(oval)
        val pathRect = oval.toRect()

        return pathRect
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
        // Nothing is drawn unless there are exactly two points.
        if (pointSize() != 2) return

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val matrix2 = Matrix()
        val translate = android.graphics.Matrix()
        val scale_bk = android.graphics.Matrix()
        translate.postConcat(moveMatrix)

        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        translate.postConcat(scale_bk)

        matrix2.reset()
        matrix2.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix2.preScale(scaleX, scaleY)

        translate.postConcat(matrix2)

        val paint = getPaint(translate)

        val path = Path()

        path.addCircle(points.first().x, points.first().y, Utils.pointDistanceN(points.first(), points[1]).toFloat(), Path.Direction.CCW)
        path.transform(translate)

        paint.setStrokeWidth(translate.mapRadius(strokeWidth))

        // 使用 DARKEN 混合模式绘制
        if (darken)
            // The DARKEN mode is set before borderPaint is copied, so both the fill and the border
            // use it.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)

        // The copy is taken while the paint is still in stroke style; the fill changes below do
        // not affect the border.
        val borderPaint = Paint(paint)
        if (fillColor != 0) {
            paint.style = Paint.Style.FILL
            paint.alpha = alpha
            // Keeps the RGB of fillColor and puts alpha in the top byte. For example, fillColor
            // 0xFFFF0000 with alpha 128 gives 0x80FF0000.
            paint.color = fillColor and 0x00ffffff or (alpha shl 24)
            canvas.drawPath(path, paint)
            // 如果是mark的话必须全不透明
            if (isMark) {
                borderPaint.alpha = 255
            } else {
                borderPaint.alpha = alpha
            }
        } else {
            borderPaint.alpha = alpha
        }
        canvas.drawPath(path, borderPaint)

    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        draw(canvas, shape, false)
    }

    override fun drawToPdf(canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page) {
        canvas.saveState()

        val pdfMatrix = AffineTransform()
        pdfMatrix.scale(1.0, -1.0)
        pdfMatrix.translate(0.0, -pageHeight.toDouble())    //先转正再移动Y
        pdfMatrix.translate(-shape.offsetX.toDouble(), 0.0)
        pdfMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())

        canvas.transform(pdfMatrix)
        canvas.newPath()

        initPdfContentByte(canvas, page)

        var line = points[1]

        canvas.circle(points.first().x, points.first().y, Utils.pointDistanceN(points.first(), line).toFloat())
        canvas.stroke()                            //stoke 不会调用fill

        if (fillColor != 0) {
            var color = fillColor
            // While a PDF is being saved, the fill color is passed through
            // BitmapUtils.toGreyAndInverse before use.
            if (PdfRenderer.savingPdf)
                color = BitmapUtils.toGreyAndInverse(color)

            canvas.circle(points.first().x, points.first().y, Utils.pointDistanceN(points.first(), line).toFloat())
            // Color(color, true) reads the alpha from the top byte, so a translucent fill stays
            // translucent in the PDF.
            canvas.setColorFill(Color(color, true))
            canvas.fill()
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

    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {

        if (pointSize() < 2) {
            return false
        }

        val center = points.first()
        val radius = Utils.pointDistanceN(center, points[1])

        // 从圆外一点移动到圆内一点即视为交叉
        val distanceX1 = Utils.pointDistance(x1, y1, center.x, center.y)
        val distanceX2 = Utils.pointDistance(x2, y2, center.x, center.y)
        // Only entering counts as a crossing: the first point must be strictly outside the radius
        // and the second strictly inside. With the center at the origin and radius 10, (15,0) to
        // (5,0) is true, and the reverse is false.
        if (distanceX1 > radius && distanceX2 < radius)
            return true

        return false

    }

    /**
     * 线的两边是否都在region内部
     */
    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(rect())

        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }


    /**
     * A value of -1 means no base width has been recorded yet. The width is captured once and then
     * reused by every rebuild.
     */
    private var baseStrokeWidth = -1f
    override fun rebuildPoints(matrix_ins: Matrix) {
        // The first call snapshots the current points, and every later call maps from that
        // snapshot rather than from points already transformed.
        if (basePoints == null) {
            basePoints = ArrayList()
            for (point in this.points) {
                basePoints?.add(point.copy())
            }
        }

        val basePoints = basePoints ?: return
        this.points.clear()

        if (baseStrokeWidth <= 0)
            baseStrokeWidth = this.strokeWidth

        // Stroke width is scaled from the base width as well. With a base of 4, a matrix scale of
        // 2 gives 8, and a later scale of 3 gives 12 rather than 24.
        this.strokeWidth = matrix_ins.mapRadius(baseStrokeWidth)

        val floatPoint = floatArrayOf(0f, 0f)
        for (point in basePoints) {
            floatPoint[0] = point.x
            floatPoint[1] = point.y

            matrix_ins.mapPoints(floatPoint)
            this.points.add(FloatPoint(floatPoint[0], floatPoint[1]))
        }
    }


    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {

        if (pointSize() == 2) {

            var result = false

            val measure = PathMeasure()
            val expand = (strokeWidth / 3).toInt()

            // 扩大矩形缓冲距离，以防在直线/曲线和矩形边缘相交
            val rectBig1 = Rect(rect1)
            val rectBig2 = Rect(rect2)
            PanelUtils.rectAddWidth(rectBig1, expand)
            PanelUtils.rectAddWidth(rectBig2, expand)
            val rectUnion = Rect()
            rectUnion.union(rectBig1)
            rectUnion.union(rectBig2)

            val thisRect = rect()

            if (thisRect.contains(rectUnion) // this完全包含结果
                    || rectUnion.contains(thisRect) // 结果完全包含this
                    || Rect.intersects(thisRect, rectUnion) // this与结果部分相交
            ) {
                // 将圆分成points点，用于切分为直线
                PanelUtils.rectToRegion(rectBig1, rectBig2)

                // line points
                var linePoints = ArrayList<PointF>()
                val round = Utils.pointDistanceN(points.first(), points.last())

                // 50为计算Interval距离的系数
                var interval = (50 / Math.sqrt(round.toDouble())).toInt()

                //中心点坐标
                val centerXO = points.first().x
                val centerYO = points.first().y

                if (interval < 2)
                    interval = 2
                var index = 0f

                // Running to 360 + interval makes the last sample pass the start angle, so the
                // polyline closes.
                while (index <= 360 + interval) {
                    // Subtracting 90° makes index 0 map to sin = −1 and cos = 0, which puts the
                    // first point at (centerX + r, centerY). Index 90 then gives (centerX, centerY
                    // − r).
                    val curentRadian = (index - 90) * PI / 180

                    //圆上点坐标
                    val xRound = (centerXO - round * sin(curentRadian)).toFloat()    //x_i = 圆x - 半径 * sinA
                    val yRound = (centerYO - round * cos(curentRadian)).toFloat()    //y_i = 圆y - 半径 * cosA

                    linePoints.add(PointF(xRound, yRound))
                    index += interval

                }

                val size = strokeWidth * (ShapeRecognizer.strokeScale - 0f)

                val penInfo = PenInfo()
                penInfo.color = color
                penInfo.width = size
                penInfo.alpha = alpha
                val pointsSub = ArrayList<Action>()
                pointsSub.add(PenAction())

                val pen = Pen.createFromPoints(panelManager.context, panelManager, penInfo,
                        linePoints, pointsSub)

                // The Pen built from the polygon does the split against the original rects, and
                // its result becomes the result of this method.
                result = pen.splitOutsideRegion(rect1, rect2, shapes)
            }

            return result
        }

        return false
    }

    override fun rect(): Rect {
        return pathRect()
    }

    override fun isFillable(): Boolean {
        return true
    }

    /**
     * Unlike BezierTool, this tool reports that it can be filled and rotated.
     */
    override fun isRotatable(): Boolean {
        return true
    }
}
