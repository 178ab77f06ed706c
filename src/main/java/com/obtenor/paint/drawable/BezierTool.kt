/*
 * Draws a quadratic curve from three points: the first and last are the ends, and the middle one
 * is a point the curve passes through at its halfway parameter. The draw, PDF and path builders
 * all convert that middle point to the real control point, 2·middle − midpoint(ends). Stored
 * coordinates are placed on the page by moveMatrix and then the shapeMatrix scale and offset, and
 * draw adds the view ShapeMatrix on top. setLastPoint moves the middle point along with a dragged
 * end. rect, intersect, isInRegion and split all work from the bounds of the transformed path or
 * from points sampled along it.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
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
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.toRect
import java.awt.geom.AffineTransform
import app.ocr.ShapeRecognizer
import com.lowagie.text.pdf.PdfContentByte
import kotlin.math.abs

/**
 * bezier 二阶贝塞尔线 以第一第三个点为端点，曲线经过第二个点
 */
@Keep
class BezierTool : ShapeTool {

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    /**
     * Builds moveMatrix followed by the shapeMatrix scale-then-offset, applies it to the path from
     * getPath() and converts the computed float bounds to an integer Rect with toRect.
     */
    private fun pathRect(): Rect {
        val translate = android.graphics.Matrix()
        val scale_bk = android.graphics.Matrix()
        translate.postConcat(moveMatrix)
        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        translate.postConcat(scale_bk)

        val path = getPath()
        path.transform(translate)
        val rectF = RectF()
        path.computeBounds(rectF, true)

        return rectF.toRect()
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (points.isEmpty()) return

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val matrix2 = Matrix()
        val translate = android.graphics.Matrix()
        val scale_bk = android.graphics.Matrix()

        // The order is moveMatrix, then the shape's own scale and offset, then the view transform.
        // Reordering the postConcat calls would scale the offsets and misplace the curve.
        translate.postConcat(moveMatrix)

        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        translate.postConcat(scale_bk)

        matrix2.reset()
        // The view matrix scales first and then subtracts the view offset, so a page point (x, y)
        // lands at (x·scaleX − offsetX, y·scaleY − offsetY).
        matrix2.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix2.preScale(scaleX, scaleY)

        translate.postConcat(matrix2)
        val paint = getPaint(translate)

        val path = Path()

        path.moveTo(points.first().x, points.first().y)
        // The control point is 2·middle − midpoint(ends). With ends (0,0) and (4,0) and middle
        // (2,2), the midpoint is (2,0) and the control point is (2,4). The curve at t=0.5 is
        // (0,0)/4 + (2,4)/2 + (4,0)/4 = (2,2), which passes through the middle point.
        path.quadTo((points.first().x + points.last().x) / 2 + 2 * (points[1].x - (points.first().x + points.last().x) / 2),
                (points.first().y + points.last().y) / 2 + 2 * (points[1].y - (points.first().y + points.last().y) / 2),
                points.last().x, points.last().y)

        path.transform(translate)

        // mapRadius scales the stored stroke width by the combined matrix, so the line thickens
        // and thins with the zoom.
        paint.setStrokeWidth(translate.mapRadius(strokeWidth))
        if (isSelected) {
            setSelectedPaint(panelManager.context, paint, color)
        }

        canvas.drawPath(path, paint)
    }

    override fun drawToPdf(canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page) {
        if (points.isEmpty()) return

        canvas.saveState()

        var pdfMatrix = AffineTransform()

        // Flips the y axis and shifts by the page height, because PDF space grows upward while the
        // canvas grows downward.
        pdfMatrix.scale(1.0, -1.0)
        pdfMatrix.translate(0.0, -pageHeight.toDouble())    //先转正再移动Y

        // Only the x view offset is subtracted here; the view scale is applied after it.
        pdfMatrix.translate(-shape.offsetX.toDouble(), 0.0)
        pdfMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())

        canvas.transform(pdfMatrix)
        canvas.newPath()

        initPdfContentByte(canvas, page)

        canvas.moveTo(points.first().x, points.first().y)
        val cx = (points.first().x + points.last().x) / 2 + 2 * (points[1].x - (points.first().x + points.last().x) / 2)
        val cy = (points.first().y + points.last().y) / 2 + 2 * (points[1].y - (points.first().y + points.last().y) / 2)
        // The PDF API takes cubic curves, so the quadratic control point C is raised to two cubic
        // controls: P0 + 2/3·(C − P0) and P2 + 2/3·(C − P2). Both draw the same curve.
        canvas.curveTo(points.first().x + 2f / 3f * (cx - points.first().x), points.first().y + 2f / 3f * (cy - points.first().y),
                points.last().x + 2f / 3f * (cx - points.last().x), points.last().y + 2f / 3f * (cy - points.last().y),
                points.last().x, points.last().y)
        canvas.stroke()

        canvas.restoreState()

    }

    override fun getPath(untransformed: Boolean): Path {
        val path = Path()

        if (points.isEmpty()) return path

        path.moveTo(points.first().x, points.first().y)
        path.quadTo((points.first().x + points.last().x) / 2 + 2 * (points[1].x - (points.first().x + points.last().x) / 2),
                (points.first().y + points.last().y) / 2 + 2 * (points[1].y - (points.first().y + points.last().y) / 2),
                points.last().x, points.last().y)

        // With untransformed set, the caller gets the curve in stored coordinates, with neither
        // moveMatrix nor shapeMatrix applied.
        if (untransformed) return path

        val translate = this.moveMatrix
        val scale_bk = android.graphics.Matrix()
        val matrix2 = android.graphics.Matrix()

        matrix2.reset()
        // moveMatrix is concatenated into a new matrix, so the tool's own moveMatrix is not
        // changed by adding the shape scale and offset.
        matrix2.postConcat(translate)

        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        matrix2.postConcat(scale_bk)

        path.transform(matrix2)

        return path
    }

    /**
     * 需要一个闭合的path
     */
    fun getPathClosed(untransformed: Boolean): Path {
        val path = Path()

        if (points.isEmpty()) return path

        path.moveTo(points.first().x, points.first().y)
        val corner = PointF()
        corner.x = (points.first().x + points.last().x) / 2 + 2 * (points[1].x - (points.first().x + points.last().x) / 2)
        corner.y = (points.first().y + points.last().y) / 2 + 2 * (points[1].y - (points.first().y + points.last().y) / 2)

        path.quadTo(corner.x, corner.y,
                points.last().x, points.last().y)
        // Region.setPath needs an area. The curve is therefore returned along a second curve
        // through the same control point, shifted 10 units at each end, which makes a thin closed
        // sliver around the stroke.
        path.lineTo(corner.x + 10, corner.y)
        path.quadTo(corner.x, corner.y,
                points.first().x - 10, points.first().y)

        if (untransformed) return path

        val scale_bk = android.graphics.Matrix()
        val translate = this.moveMatrix
        val matrix2 = android.graphics.Matrix()

        matrix2.reset()
        matrix2.postConcat(translate)

        scale_bk.reset()
        scale_bk.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        scale_bk.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        matrix2.postConcat(scale_bk)

        path.transform(matrix2)

        return path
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
        val path = getPathClosed(false)

        val rect = rect()

        val rgn = Region(rect)
        // The region is the path area clipped to the shape's bounding rect, so only points inside
        // the sliver count as inside.
        rgn.setPath(path, rgn)

        // Reports a crossing when exactly one of the two points, truncated to integers, lies
        // inside the sliver. Two points both on the same side give false.
        if (rgn.contains(x1.toInt(), y1.toInt()) != rgn.contains(x2.toInt(), y2.toInt())) {
            return true
        } else {
            return false
        }
    }

    /**
     * 线的两边是否都在region内部
     */
    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect_ = Rect(rect())

        // The bounds are converted to screen coordinates before the test, because the region
        // passed in is expected in screen space.
        manager.rectToScreenPos(rect_)
        return PanelUtils.regionContainsRect(region, rect_)
    }

    override fun setFirstPoint(x: Float, y: Float) {
        // The first point is changed in place; with no points this does nothing.
        if (points.isNotEmpty()) {
            val p1 = points.first()
            p1.x = x
            p1.y = y
        }
    }

    override fun rect(): Rect {
        return pathRect()
    }

    override fun setLastPoint(x: Float, y: Float) {
        if (pointSize() == 3) {
            val p1 = points.first()
            val p2 = points.last()
            // The lengths come from the last point before it is replaced, so the arc shape for
            // this move follows the previous drag position.
            val lenX = abs(p1.x - p2.x)
            val lenY = abs(p1.y - p2.y)
            p2.x = x
            p2.y = y


            // In fixed page mode, the new end snaps onto any end point of an open ShapeTool on the
            // touch-down page that lies within 3 dp. The first match found wins.
            if (panelManager.isFixedPageMode) {
                val page = panelManager.getPage(panelManager.touchDownPage)

                page?.let {
                    val result = page.materials

                    val pointmin = Utils.dpiTopixel(panelManager.context, 3f)
                    var isPointAmount = false
                    // The loop runs over a copy, so changes to the page's material list during the
                    // loop cannot break it.
                    val copyResult = ArrayList(result)
                    // 找封闭点
                    for (material: Material in copyResult) {
                        if (material is ShapeTool && !material.closePath) {
                            for (p in material.getPoints()) {
                                // 端点吸附
                                if (Utils.pointDistanceN(p, p2) < pointmin) {
                                    p2.x = p.x
                                    p2.y = p.y
                                    isPointAmount = true
                                    break
                                }
                            }
                            if (isPointAmount) break
                        }
                    }
                }
            }

            val p3 = points[1]
            // Chooses the middle point from the drag direction. For example, with p1 = (0,0), a
            // previous end of (100,20) and a new end of (100,20), lenX = 100 is larger, so the
            // middle point becomes (50, 10 + 25) = (50,35), which bows the arc downward. Equal
            // lengths put the middle point on p1.
            if (Utils.isFloatEqual(lenX, lenY)) {
                // 45度弧线
                p3.x = p1.x
                p3.y = p1.y
            } else if (lenX > lenY) {
                // 水平弧线
                p3.x = (p1.x + p2.x) / 2
                p3.y = (p1.y + p2.y) / 2 + lenX / 4
            } else {
                // 垂直弧线
                p3.x = (p1.x + p2.x) / 2 + lenY / 4
                p3.y = (p1.y + p2.y) / 2
            }
        }

    }

    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        // Only a complete three-point curve can be split; anything else returns false without
        // touching shapes.
        if (pointSize() == 3) {

            var result = false

            val measure = PathMeasure()

            // Each rect is widened by a third of the stroke width, so a stroke that only grazes a
            // rect edge is still treated as touching it.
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
            // The curve is converted only when its bounds meet the union of the widened rects;
            // otherwise the result stays false.
            if (thisRect.contains(rectUnion) // this完全包含结果
                    || rectUnion.contains(thisRect) // 结果完全包含this
                    || Rect.intersects(thisRect, rectUnion) // this与结果部分相交
            ) {
                // 沿曲线每隔interval取一个点，转成线段点

                // line points
                var linePoints = ArrayList<PointF>()
                val measureDraw = PathMeasure()
                measureDraw.setPath(getPath(), false)

                val pathLength = measureDraw.length
                val positionDraw = FloatArray(2)
                val interval = 2
                // Samples a point every 2 units of arc length from 0 to length − 1, which turns
                // the curve into a polyline for a pen stroke.
                for (d in 0..(pathLength - 1).toInt() step interval) {
                    measureDraw.getPosTan(d.toFloat(), positionDraw, null)
                    linePoints.add(PointF(positionDraw[0], positionDraw[1]))
                }

                // The pen width is the stroke width multiplied by ShapeRecognizer.strokeScale.
                val size = strokeWidth * (ShapeRecognizer.strokeScale - 0f)

                val penInfo = PenInfo()
                penInfo.color = color
                penInfo.width = size
                penInfo.alpha = alpha
                val pointsSub = ArrayList<Action>()
                pointsSub.add(PenAction())

                val pen = Pen.createFromPoints(panelManager.context, panelManager, penInfo,
                        linePoints, pointsSub)

                // The actual split is done by the temporary Pen against the original, unwidened
                // rects, and any resulting pieces are added to shapes.
                result = pen.splitOutsideRegion(rect1, rect2, shapes)
            }

            return result
        }

        return false
    }

    override fun isFillable(): Boolean {
        return false
    }
}
