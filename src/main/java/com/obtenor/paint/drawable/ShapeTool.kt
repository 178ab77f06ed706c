/*
 * Models a straight-edged shape or line as a list of FloatPoint vertices and handles drawing it,
 * building it during a drag, cutting it with an eraser, transforming it and storing it. During a
 * drag, setFirstPoint and setLastPoint reshape the vertices by their count: two make a line, three
 * a triangle, four a rectangle, ten a star. Screen drawing maps the points through the move
 * matrix, then getShapeMatrix, then the view. drawToPdf flips y into PDF space instead.
 * rebuildPoints maps from a saved basePoints copy, and readContentV2 must read fields in
 * writeContent's order.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.DashPathEffect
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

import binary.DataReader
import binary.DataWriter

import com.obtenor.paint.action.PenAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.NoteMaterialInfo
import com.obtenor.paint.gson.ShapeToolInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.PathPrediction
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import java.io.IOException
import java.util.ArrayList

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

import app.note.FloatPoint

import java.awt.geom.AffineTransform

import java.awt.Color

import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfGState

import app.ocr.PdfRenderer

/**
 * Vertices are stored untransformed, and almost every method reads them through getPoints(), so a
 * subclass that overrides getPoints changes the data all of these methods see.
 */
@Keep
open class ShapeTool : Polygon {

    /**
     * Current vertices; their count selects the behaviour in setFirstPoint, setLastPoint, draw,
     * split and the arrow code.
     */
    @JvmField
    protected val points: MutableList<FloatPoint> = ArrayList()
    /**
     * Untransformed snapshot made on the first rebuildPoints call; it is null until then, and
     * later transforms map from it instead of from points.
     */
    @JvmField
    protected var basePoints: MutableList<FloatPoint>? = null
    private var canCover = true
    /**
     * When set, draw forces both outline and line alpha to full opacity whatever _alpha is.
     */
    private var _cover = false
    var _strokeWidth = 3f
    /**
     * Width captured on the first rebuildPoints call; -1 means not captured yet, and each rebuild
     * derives _strokeWidth from it so scaling does not compound.
     */
    private var baseStrokeWidth = -1f
    /**
     * Opacity from 0 to 255; any value below 255 makes isMark true and is applied to fills and
     * lines.
     */
    private var _alpha = 255

    /**
     * Joins the last vertex back to the first, but paths and PDF output close only with at least
     * three points.
     */
    var closePath = true

    /**
     * Gives two-point lines butt caps instead of round ones, on screen and in PDF.
     */
    var square = false
    /**
     * For three-point shapes in setLastPoint, mirrors the third vertex across startPoint;
     * otherwise the third vertex shares startPoint's x.
     */
    var equalTriangle = false
    /**
     * Drag origin that setFirstPoint records for triangles, rectangles and stars, and from which
     * setLastPoint rebuilds them.
     */
    var startPoint: FloatPoint? = null
    /**
     * 0 means no arrow. On a two-point line, 1 puts a head at the last point. In draw any other
     * positive value puts heads at both ends, while drawToPdf handles only 1 and 2.
     */
    var arrow: Int = 0
    /**
     * Dashes the stroke, with dash lengths derived from the stroke width.
     */
    var dotted = false

    /**
     * Reported by isBottom; it selects the multiply blend in initPdfContentByte and is copied to
     * pieces made by split.
     */
    var _bottom = true

    constructor() : super() {
        building = false
    }

    constructor(manager: PanelManager) : super(manager) {
        building = false
    }

    /**
     * Applies fields read from storage. A mind map target is built only when mapUuid is not empty;
     * otherwise the current mindMapTarget stays. equalTriangle and startPoint are not part of the
     * info and keep their values.
     */
    private fun setByInfo(info: ShapeToolInfo) {
        this.color = info.color
        this.fillColor = info.fillColor
        setAlpha(info.alpha)
        this.dotted = info.dotted
        setStrokeWidth(info.width)
        this.closePath = info.closePath
        this._bottom = info.bottom
        this.square = info.square
        this.arrow = info.arrow
        if (info.mapUuid.isNotEmpty()) {
            val target = MindMapTarget()
            target.topic = info.mapUuid
            target.label = info.cardUuid
            target.note = info.itemUuid
            mindMapTarget = target
        }
    }

    override fun setAlpha(a: Int) {
        _alpha = a
    }

    override fun getAlpha(): Int {
        return _alpha
    }

    /**
     * Shapes accept note links, which writeContent stores after the points.
     */
    override fun isSupportNoteLink(): Boolean {
        return true
    }

    override fun getStrokeWidth(): Float {
        return _strokeWidth
    }

    override fun setStrokeWidth(width: Float) {
        _strokeWidth = width
    }

    /**
     * Open so that a subclass can supply another list; every vertex access in this class goes
     * through it.
     */
    open fun getPoints(): MutableList<FloatPoint> {
        return points
    }

    /**
     * Returns null for an out-of-range index instead of throwing, and hands back p.copy() rather
     * than the stored point.
     */
    fun getPoint(index: Int): FloatPoint?{
        val p = getPoints().getOrNull(index)
        if(p != null){
            return p.copy()
        }
        return null
    }

    fun addPoint(x: Float, y: Float) {
        getPoints().add(FloatPoint(x, y))
    }

    fun addPoint(x: Double, y: Double) {
        getPoints().add(FloatPoint(x.toFloat(), y.toFloat()))
    }

    /**
     * Locks on the list object itself while clearing it.
     */
    fun clearPoints() {
        synchronized(getPoints()) {
            getPoints().clear()
        }
    }

    open fun getBasePoints(): MutableList<FloatPoint>? {
        return basePoints
    }

    fun getBasePoint(index: Int): FloatPoint? {
        val p = getBasePoints()?.getOrNull(index)
        if(p != null){
            return p.copy()
        }
        return null
    }

    /**
     * Ignores indexes outside the base list, and does nothing while basePoints is still null.
     */
    fun setBasePoint(index: Int, x: Float, y: Float){
        val b = getBasePoints()
        if(b != null && index >= 0 && index < b.size){
            val p = b[index]
            p.x = x
            p.y = y
        }
    }

    open fun setBasePoints(points: MutableList<FloatPoint>?) {
        basePoints = points
    }

    fun setMarkBottom(bottom: Boolean) {
        _bottom = bottom
    }

    override fun isBottom(): Boolean {
        return _bottom
    }

    override fun isCover(): Boolean {
        return _cover
    }

    override fun isMark(): Boolean {
        return getAlpha() < 255
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * Tests against the transformed bounds from rect(), which include the stroke padding.
     */
    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, this.rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * rect() is converted with rectToScreenPos before the region containment check.
     */
    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(this.rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    /**
     * Tests the segment (x1,y1)-(x2,y2) against each edge of the stored, untransformed points in
     * order. A closed shape also tests the edge from the last point back to the first, while an
     * open shape returns false when the walk reaches that closing edge.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val size = pointSize()
        for (i in 1..size) {
            val p1 = getPoints().getOrNull(i - 1)
            if (p1 != null) {
                // the last segment closes the shape back to the first point
                val next = if (i == pointSize()) {
                    if (!closePath) {
                        return false
                    }
                    0
                } else {
                    i
                }
                val p2 = getPoints().getOrNull(next)
                if (p2 != null && PanelUtils.isIntersectLine(x1, y1, x2, y2, p1.x, p1.y, p2.x, p2.y)) {
                    return true
                }
            }
        }
        return false
    }

    override fun rect(): Rect {
        return rectangleRect()
    }

    /**
     * Returns the bounding box of the vertices, mapped through the move matrix and then
     * getShapeMatrix's translate and scale, padded by half of (stroke width + 1). For example,
     * stroke width 3 gives 4, which a scale of 2 maps to 8, so the padding is 4 px. A two-point
     * line adds 6 more, giving 10. With no points the result is an empty Rect.
     */
    override fun rectangleRect(): Rect {
        val srcMatrix = Matrix()
        val dstMatrix = Matrix()
        srcMatrix.postConcat(getMoveMatrix())

        dstMatrix.reset()
        dstMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        dstMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)

        srcMatrix.postConcat(dstMatrix)

        val size = pointSize()
        if(size<1)
            return Rect()
        var left = getPoints()[0].x
        var top = getPoints()[0].y
        var right = getPoints()[0].x
        var bottom = getPoints()[0].y
        for (i in 1 until size) {
            val p = getPoints()[i]
            if (p.x < left) {
                left = p.x
            }
            if (p.x > right) {
                right = p.x
            }
            if (p.y < top) {
                top = p.y
            }
            if (p.y > bottom) {
                bottom = p.y
            }
        }
        val rectf = RectF(left, top, right, bottom)
        srcMatrix.mapRect(rectf)
        val rect = Rect()
        var width = strokeWidth + 1
        // Without a panelManager the unmapped width is used for the padding.
        if(panelManager != null){
            width = srcMatrix.mapRadius(width)
        }
        if(size == 2){
            return PanelUtils.rectFtoRect(rectf, rect, (width.toInt().div(2)) + 6)
        }else{
            return PanelUtils.rectFtoRect(rectf, rect, (width.toInt().div(2)))
        }
    }
    /**
     * Builds a polyline through the vertices, closed only when closePath holds and there are at
     * least three points. With isBase the path stays in stored coordinates so the caller can apply
     * its own matrix; otherwise it gets the move and shape matrices as in rectangleRect. An empty
     * list gives an empty Path.
     */
    open fun getPath(isBase: Boolean = false): Path {
        val path = Path()
        if(getPoints().isEmpty()){
            return path
        }
        path.moveTo(getPoints().first().x,getPoints().first().y)
        val size = getPoints().size
        for (i in 1 until size) {
            path.lineTo(getPoints()[i].x,getPoints()[i].y)
        }
        if(closePath && getPoints().size >= 3){
            path.close()
        }
        if(isBase){
            return path
        }

        val srcMatrix = Matrix()
        val dstMatrix = Matrix()
        srcMatrix.postConcat(getMoveMatrix())

        dstMatrix.reset()
        dstMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        dstMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)

        srcMatrix.postConcat(dstMatrix)

        path.transform(srcMatrix)
        return path
    }

    /**
     * The settings made after PenAction.initPaint replace any it made for width, color, cap, join
     * and style. Dash lengths use matrix's mapped width; for example, a mapped width of 2 gives
     * dashes 4 on and 8 off.
     */
    fun getPaint(matrix: Matrix): Paint {
        val paint = Paint()
        paint.isAntiAlias = true
        PenAction.initPaint(paint)
        paint.strokeWidth = getStrokeWidth()
        paint.color = color

        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE

        if(dotted){
            val width = matrix.mapRadius(getStrokeWidth())
            paint.pathEffect = DashPathEffect(floatArrayOf(0f + width * 2,0f + width * 4,0f + width * 2,0f + width * 4),1f)
        }
        return paint
    }

    /**
     * Default drawing, without the darken blend.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        draw(canvas, shape, false)
    }

    /**
     * Draws the fill, then the outline or arrow, then a build guide. The chain maps a point by the
     * move matrix, then x·scale + offset from getShapeMatrix, then x·viewScale - viewOffset. For
     * example, a stored x of 100 with neutral move and shape matrices, view scale 2 and view
     * offset 20 lands at 100·2 - 20 = 180.
     */
    open fun draw(canvas: Canvas, shape: ShapeMatrix, cover:Boolean) {
        val points = ArrayList(getPoints())
        // Nothing is drawn with fewer than two points.
        if(points.size < 2)
            return
        val sx: Float = shape.scaleX
        val sy: Float = shape.scaleY
        val srcMatrix = Matrix()
        val dstMatrix = Matrix()
        srcMatrix.postConcat(getMoveMatrix())

        dstMatrix.reset()
        dstMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        dstMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)

        srcMatrix.postConcat(dstMatrix)
        
        dstMatrix.reset()
        dstMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        dstMatrix.preScale(sx, sy)

        srcMatrix.postConcat(dstMatrix)

        val paint = getPaint(srcMatrix)
        val path = getPath(true)

        path.transform(srcMatrix)

        // getPaint set the unmapped width, so it is replaced here by the screen-space width.
        paint.strokeWidth =  srcMatrix.mapRadius(getStrokeWidth())
        if (square && pointSize() == 2) {
            paint.strokeCap = Paint.Cap.BUTT
        } else {
            paint.strokeCap = Paint.Cap.ROUND
        }

        if (cover) {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
        }
        if (isCover()) {
            paint.alpha = 0xff
        }
        if (isSelected()) {
            Material.setSelectedPaint(panelManager.context, paint, color)
        }
        // fillPaint copies paint as configured so far and strokes the outline or arrow; paint
        // itself is then reused for the fill and the guide.
        var fillPaint = Paint(paint)

        // Only lines and unfilled shapes put the shape alpha on their outline; a filled shape's
        // outline keeps whatever alpha paint had.
        if (pointSize() == 2 || fillColor == 0) {
            fillPaint.alpha = getAlpha()
        }

        if (isCover()) {
            fillPaint.alpha = 0xff
        }
        if (fillColor != 0) {
            paint.style = Paint.Style.FILL
            // The fill uses fillColor's RGB with the shape alpha as its top byte, so alpha 128 and
            // fillColor 0xFF336699 give 0x80336699.
            paint.color = (fillColor and 0xFFFFFF) or (getAlpha() shl 24)
            canvas.drawPath(path, paint)
        }

        // For an arrow line the two end points are first mapped to screen coordinates, because the
        // arrow helpers draw in canvas space.
        if (pointSize() == 2 && arrow > 0) {
            val linePaint = Paint(fillPaint)
            linePaint.style = Paint.Style.FILL
            val coords = floatArrayOf(0f, 0f)
            coords[0] = points.first().x
            coords[1] = points.first().y
            srcMatrix.mapPoints(coords)
            val startX = coords[0]
            val startY = coords[1]
            coords[0] = points.last().x
            coords[1] = points.last().y
            srcMatrix.mapPoints(coords)
            val endX = coords[0]
            val endY = coords[1]
            if (arrow == 1) { //=>
                drawArrow(canvas, startX, startY, endX, endY, linePaint, shape)
            } else { //<=>
                drawBothArrow(canvas, startX, startY, endX, endY, linePaint, shape)
            }
        } else {
            if (color != 0) {
                canvas.drawPath(path, fillPaint)
            }
        }

        // While a four-point shape is being built and its bounds are within 1 dp of square, a
        // translucent dashed cross is drawn through the centre.
        if(isBuilding() && pointSize() == 4){
            val rect = rect()
            val stroke = Utils.dpiTopixel(panelManager.context, 1f)
            if((rect.width() - rect.height()).toFloat().absoluteValue < stroke){
                paint.color = color
                paint.alpha = 0xaa
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = Utils.dpiTopixel(panelManager.context, 1f)
                paint.pathEffect = DashPathEffect(floatArrayOf(2f,3f,2f,3f),1f)
                val path = Path()
                val cx = rect.centerX().toFloat()
                val cy = rect.centerY().toFloat()
                val x1 = rect.left.toFloat()
                val y1 = rect.top.toFloat()
                val y2 = rect.bottom.toFloat()
                val x2 = rect.right.toFloat()
                path.moveTo(x1,cy)
                path.lineTo(x2,cy)
                path.moveTo(cx,y1)
                path.lineTo(cx,y2)
                path.transform(srcMatrix)
                canvas.drawPath(path,paint)

            }
        }
    }

    /**
     * Erases the part of the shape under two eraser rects, each padded by strokeWidth/3 with
     * integer division (stroke 8 gives 2). Each edge is sampled at steps of one unit with
     * PathMeasure. The first sample inside the erased region records lastPoint. The first sample
     * outside after that starts a new open piece. Pieces get the style via setupInfo and are added
     * to materials. True means the eraser hit the shape; false means it did not.
     */
    open fun split(rect1: Rect, rect2: Rect, materials: MutableList<Material>): Boolean {

        val pm = PathMeasure()
        val fPoints = FloatArray(2)
        val density = (strokeWidth.toInt() / 3)
        val tr1 = Rect(rect1)
        val tr2 = Rect(rect2)
        PanelUtils.rectAddWidth(tr1, density)
        PanelUtils.rectAddWidth(tr2, density)
        val rect = Rect()
        rect.union(tr1)
        rect.union(tr2)
        // Small shapes whose ends lie closer together than the stroke width are never cut. The
        // result only says whether the eraser touches them, and materials gets nothing.
        if (pointSize() <= 4) {
            val p1 = getPoints().first()
            val pn = getPoints().last()
            if (Utils.pointDistance(p1.x, p1.y, pn.x, pn.y) < (strokeWidth)) {
                val x = p1.x.toInt()
                val y = p1.y.toInt()
                val brect = this.rect()
                return brect.contains(rect) || Rect.intersects(rect, brect) || rect1.contains(x, y) || rect2.contains(x, y)
            }
        }
        // A two-point line is treated as open from here on, and this changes closePath on the
        // shape itself.
        if (pointSize() == 2) {
            closePath = false
        }
        val region = PanelUtils.rectToRegion(tr1, tr2)
        val wave = this is WaveTool
        // Pieces keep the subclass, so a WaveTool is cut into WaveTools.
        val rect1Poly = if (wave) WaveTool(panelManager) else ShapeTool(panelManager)
        rect1Poly.closePath = false
        val firstMaterial = getPoints().first()
        // saved means the last sample or vertex was inside the erased area, changed means the
        // eraser has been entered, and cut means an outside sample was seen before entering.
        var saved = false
        var changed = false
        var cut = false
        var lastPoint: FloatPoint? = null
        // A first vertex inside the region means the erased span begins at the start. A two-point
        // line whose points are under 3 units apart then counts as fully erased.
        if (!region.contains(firstMaterial.x.toInt(), firstMaterial.y.toInt())) {
            rect1Poly.addPoint(firstMaterial.x, firstMaterial.y)
        } else {
            val d = Utils.pointDistanceN(getPoints().first(),getPoints()[1])
            if (pointSize() == 2 && d < 3) {
                return true
            }
            changed = true
            saved = true
        }
        // closed shapes also walk the segment from the last point back to the first
        val segmentCount = pointSize() - 1 + (if (pointSize() >= 3 && closePath) 1 else 0)
        for (index in 1..segmentCount) {
            val rectPath = Path()

            val prevIndex = index - 1
            val p1 = getPoints()[prevIndex]
            val p2 = if (index == pointSize()) getPoints()[0] else getPoints()[index]
            val rectBR = Rect()
            rectBR.setRectFromPoints(p1, p2)
            if (region.contains(p1.x.toInt(), p1.y.toInt())) {
                if (!changed) {
                    if (rect1Poly.pointSize() >= 1) {
                        changed = true
                    }
                }
            } else {
                if (!saved && index != 1) {
                    rect1Poly.addPoint(p1.x, p1.y)
                }
                saved = false
            }
            // Edges whose bounds lie wholly inside the combined eraser rect, without containing
            // it, are not sampled.
            if (rectBR.contains(rect) || rect.contains(rectBR) == false) {
                rectPath.moveTo(p1.x, p1.y)
                rectPath.lineTo(p2.x, p2.y)
                pm.setPath(rectPath, false)

                val len = pm.length
                if (len < 2 && changed && pointSize() == 2) {
                    return true
                }
                // Samples positions 0, 1, and so on up to length - 1 along the edge. A sample
                // counts as outside only if it is in neither the region nor the union rect.
                for (step in 0..(len - 1).toInt()) {
                    pm.getPosTan(step.toFloat(), fPoints, null)
                    if (!region.contains(fPoints[0].toInt(), fPoints[1].toInt()) && !rect.contains(fPoints[0].toInt(), fPoints[1].toInt())) {
                        if (changed) {
                            // A closed shape becomes one open piece. It runs from the exit sample
                            // through the remaining vertices, wraps round through the first
                            // vertices up to prevIndex, and ends at the entry point.
                            if (closePath) {
                                val poly = if (wave) WaveTool(panelManager) else ShapeTool(panelManager)
                                poly.addPoint(fPoints[0], fPoints[1])
                                poly.closePath = false
                                poly.dotted = dotted
                                for (j in index until pointSize()) {
                                    val p = getPoints()[j]
                                    poly.addPoint(p.x, p.y)
                                }

                                for (j in 0..prevIndex) {
                                    val p = getPoints()[j]
                                    poly.addPoint(p.x, p.y)
                                }
                                if (lastPoint != null) {
                                    poly.addPoint(lastPoint.x, lastPoint.y)
                                }
                                poly.setupInfo(this)
                                materials.add(poly)
                                return true
                            } else {
                                // An open shape keeps the part after the gap as one piece; a
                                // two-point tail of an arrow line keeps a single head at its end.
                                val rect2Poly = if (wave) WaveTool(panelManager) else ShapeTool(panelManager)
                                rect2Poly.addPoint(fPoints[0], fPoints[1])
                                rect2Poly.closePath = false
                                for (j in index until pointSize()) {
                                    val p = getPoints()[j]
                                    rect2Poly.addPoint(p.x, p.y)
                                }
                                if (arrow >= 1 && rect2Poly.pointSize() == 2) {
                                    rect2Poly.arrow = 1
                                }
                                rect2Poly.setupInfo(this)
                                rect2Poly.dotted = dotted
                                materials.add(rect2Poly)
                                // If there was a stretch before the gap, it becomes a second piece
                                // ending at the entry point. On a double-arrow line this head
                                // piece is reversed and given arrow 1, so its head stays at the
                                // original start.
                                if (cut) {
                                    val rect2Poly = if (wave) WaveTool(panelManager) else ShapeTool(panelManager)
                                    for (j in 0..prevIndex) {
                                        val p = getPoints()[j]
                                        rect2Poly.addPoint(p.x, p.y)
                                    }
                                    if (lastPoint != null) {
                                        rect2Poly.addPoint(lastPoint.x, lastPoint.y)
                                    }
                                    if (arrow == 2 && rect2Poly.pointSize() == 2) {
                                        rect2Poly.arrow = 1
                                        val p1 = rect2Poly.getPoint(0)!!
                                        val p2 = rect2Poly.getPoint(1)!!
                                        rect2Poly.setPoint(0, p2.x, p2.y)
                                        rect2Poly.setPoint(1, p1.x, p1.y)
                                    }
                                    rect2Poly.setupInfo(this)
                                    rect2Poly.dotted = dotted
                                    rect2Poly.closePath = false
                                    materials.add(rect2Poly)
                                }
                                return true
                            }
                        }
                        cut = true
                        saved = false
                    } else if (!changed) {
                        lastPoint = FloatPoint(fPoints[0], fPoints[1])
                        saved = true
                        changed = true
                    } else {
                        saved = true
                    }
                }
            }
        }
        // Getting here with lastPoint set and the walk ending inside means the eraser covered the
        // end. The remaining piece keeps every vertex except the last one and stops at the entry
        // point.
        if(lastPoint == null || saved != true){
            return false
        }
        val tailPoly = if (wave) WaveTool(panelManager) else ShapeTool(panelManager)
        for (j in 0..pointSize() - 2) {
            val p = getPoints()[j]
            tailPoly.addPoint(p.x, p.y)
        }
        tailPoly.addPoint(lastPoint.x, lastPoint.y)
        if (arrow == 2 && tailPoly.pointSize() == 2) {
            tailPoly.arrow = 1
            val p1 = tailPoly.getPoint(0)!!
            val p2 = tailPoly.getPoint(1)!!
            tailPoly.setPoint(0, p2.x, p2.y)
            tailPoly.setPoint(1, p1.x, p1.y)
        }
        tailPoly.setupInfo(this)
        tailPoly.closePath = false
        tailPoly.dotted = dotted
        materials.add(tailPoly)
        return true
    }


    /**
     * Two-point lines cannot be filled.
     */
    override fun isFillable(): Boolean {
        return pointSize() > 2
    }

    fun pointSize(): Int {
        return getPoints().size
    }



    override fun polygonRect(): Rect {
        return Rect()
    }

    /**
     * Lines are not rotatable.
     */
    override fun isRotatable(): Boolean {
        return pointSize() != 2
    }

    /**
     * Draws a shaft and a filled triangular head at (endX, endY) in PDF space. Head length a and
     * half-width b start at 7 and 3, go through Utils.dpiTopixel, and are multiplied by
     * strokeWidth/4 when a panelManager is present; the later multiply and divide by strokeWidth
     * cancel out. For example, with strokeWidth 4 and 7 converting to 14, a is 14 and b is 6, so
     * the half-angle is atan(6/14) ≈ 0.405 rad and each side is √232 ≈ 15.2.
     */
    fun drawArrow(canvas: PdfContentByte, startX: Float, startY: Float, endX: Float, endY: Float) {
        var x3: Double
        var y3: Double
        var x4: Double
        var y4: Double
        var a = 7.0
        var b = 3.0

        if (panelManager != null) {
            val _a = Utils.dpiTopixel(panelManager!!.getContext(), a.toFloat()).toDouble()
            val _b = Utils.dpiTopixel(panelManager!!.getContext(), b.toFloat()).toDouble()
            a = _a * ((strokeWidth / 4.0f).toDouble())
            b = _b * ((strokeWidth / 4.0f).toDouble())
        }

        b *= strokeWidth
        a *= strokeWidth

        b /= this.strokeWidth
        a /= this.strokeWidth

        //绘制箭头
        val angle = atan(b / a) //箭头角度

        val count = sqrt(a * a + b * b) //箭头的斜边长

        val endX2 = endX - startX
        val endY2 = endY - startY

        // 计算箭头左斜边的顶点
        var pointLeft2 = rotateVec(endX2, endY2, angle, true, count)
        // 计算箭头右斜边的顶点
        var pointRight2 = rotateVec(endX2, endY2, -angle, true, count)
        // Each head corner is the tip minus the line vector rotated by ±angle and rescaled to the
        // side length.
        x3 = endX.toDouble() - pointLeft2[0]
        y3 = endY.toDouble() - pointLeft2[1]
        x4 = endX.toDouble() - pointRight2[0]
        y4 = endY.toDouble() - pointRight2[1]

        var x = x3.toInt()
        var y = y3.toInt()
        val x5 = x4.toInt()
        val y5 = y4.toInt()

        val left = getWidth()
        val dis = Utils.pointDistance(startX, startY, endX, endY)
        var newEndX = endX
        var newEndY = endY
        // NaN appears when strokeWidth is 0, because a and b become 0/0; the shaft then runs to
        // the tip. Otherwise the shaft stops at the middle of the head's base.
        if (!x3.isNaN() && !x4.isNaN() && !y3.isNaN() && !y4.isNaN()) {
            newEndX = (((x + x5).toFloat() / 2f))
            newEndY = (((y + y5).toFloat() / 2f))
        }
        canvas.moveTo(startX, startY)
        canvas.lineTo(newEndX, newEndY)
        canvas.stroke()
        // A PDF line join of 2 is bevel, used for the head.
        canvas.setLineJoin(2)
        canvas.moveTo(endX, endY)
        canvas.lineTo(x.toFloat(), y.toFloat())
        canvas.lineTo(x5.toFloat(), y5.toFloat())
        canvas.closePath()
        canvas.fill()
    }

    /**
     * Canvas version of the single arrow, with the same head geometry. Here a and b are multiplied
     * by paint.strokeWidth/strokeWidth, so the head follows the on-screen width. With the numbers
     * above and a paint width of 8, a becomes 28 and b becomes 12. Returns the bounds of the
     * start, shaft end, tip and both corners.
     */
    @Suppress("NAME_SHADOWING")
    fun drawArrow(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float, paint: Paint, matrix: ShapeMatrix): RectF {
        var x3: Double
        var y3: Double
        var x4: Double
        var y4: Double
        var x: Int
        var y: Int
        var x5: Int
        var y5: Int
        var newEndX: Float
        var newEndY: Float
        val path = Path()
        val pointFs: MutableList<PointF> = ArrayList()
        var a = 7.0
        var b = 3.0

        if (panelManager != null) {
            val _a = Utils.dpiTopixel(panelManager!!.getContext(), a.toFloat()).toDouble()
            val _b = Utils.dpiTopixel(panelManager!!.getContext(), b.toFloat()).toDouble()
            a = _a * ((strokeWidth / 4.0f).toDouble())
            b = _b * ((strokeWidth / 4.0f).toDouble())
        }

        b *= paint.strokeWidth
        a *= paint.strokeWidth

        b /= this.strokeWidth
        a /= this.strokeWidth

        //绘制箭头
        val angle = atan(b / a) //箭头角度

        val count = sqrt(a * a + b * b) //箭头的斜边长

        val endX2 = endX - startX
        val endY2 = endY - startY

        // 计算箭头左斜边的顶点
        var pointLeft2 = rotateVec(endX2, endY2, angle, true, count)
        // 计算箭头右斜边的顶点
        var pointRight2 = rotateVec(endX2, endY2, -angle, true, count)
        x3 = endX.toDouble() - pointLeft2[0]
        y3 = endY.toDouble() - pointLeft2[1]
        x4 = endX.toDouble() - pointRight2[0]
        y4 = endY.toDouble() - pointRight2[1]

        x = x3.toInt()
        y = y3.toInt()
        x5 = x4.toInt()
        y5 = y4.toInt()

        val left = getWidth()
        val dis = Utils.pointDistance(startX, startY, endX, endY)
        if (!x3.isNaN() && !x4.isNaN() && !y3.isNaN() && !y4.isNaN()) {
            newEndX = (((x + x5).toFloat() / 2f))
            newEndY = (((y + y5).toFloat() / 2f))
        } else {
            newEndX = endX
            newEndY = endY
        }
        // These settings change the caller's paint, which then switches to FILL for the head.
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(startX, startY, newEndX, newEndY, paint)

        /** 画箭头路线 start **/
        path.reset()
        path.moveTo(endX, endY)
        path.lineTo(x.toFloat(), y.toFloat())
        path.lineTo(x5.toFloat(), y5.toFloat())
        paint.style = Paint.Style.FILL
        path.close()
        canvas.drawPath(path, paint)
        pointFs.add(PointF(startX, startY))
        pointFs.add(PointF(newEndX, newEndY))
        pointFs.add(PointF(endX, endY))
        pointFs.add(PointF(x.toFloat(), y.toFloat()))
        pointFs.add(PointF(x5.toFloat(), y5.toFloat()))
        val rF = PanelUtils.pointsToRect(pointFs)
        return rF
    }

    /**
     * Draws heads at both ends and a shaft between the two base midpoints. Here width takes the
     * place of strokeWidth in the dp scaling and the divisor, so a and b come to the converted
     * pixels × width/4 × strokeWidth/width.
     */
    fun drawBothArrow(canvas: PdfContentByte, startX: Float, startY: Float, endX: Float, endY: Float) {
        var x3: Double
        var y3: Double
        var x4: Double
        var y4: Double
        var x1: Int
        var y1: Int
        var x2: Int
        var y2: Int
        var tx1: Int
        var ty1: Int
        var tx2: Int
        var ty2: Int
        var newStartX: Float
        var newStartY: Float
        var newEndX: Float
        var newEndY: Float
        var a = 7.0
        var b = 3.0

        if (panelManager != null) {
            val _a = Utils.dpiTopixel(panelManager!!.getContext(), a.toFloat()).toDouble()
            val _b = Utils.dpiTopixel(panelManager!!.getContext(), b.toFloat()).toDouble()
            a = _a * ((width / 4.0f).toDouble())
            b = _b * ((width / 4.0f).toDouble())
        }

        b *= strokeWidth
        a *= strokeWidth

        b /= this.width.toDouble()
        a /= this.width.toDouble()
        val angle = atan(b / a) //箭头角度

        val count = sqrt(a * a + b * b) //箭头的斜边长

        /** 画箭头1 start **/
        val endX2 = endX - startX
        val endY2 = endY - startY

        // 计算箭头左斜边的顶点
        var pointLeft2 = rotateVec(endX2, endY2, angle, true, count)
        // 计算箭头右斜边的顶点
        var pointRight2 = rotateVec(endX2, endY2, -angle, true, count)
        x3 = endX.toDouble() - pointLeft2[0]
        y3 = endY.toDouble() - pointLeft2[1]
        x4 = endX.toDouble() - pointRight2[0]
        y4 = endY.toDouble() - pointRight2[1]
        x1 = x3.toInt()
        y1 = y3.toInt()
        x2 = x4.toInt()
        y2 = y4.toInt()

        canvas.setLineJoin(2)
        canvas.moveTo(endX, endY)
        canvas.lineTo(x1.toFloat(), y1.toFloat())
        canvas.lineTo(x2.toFloat(), y2.toFloat())
        canvas.closePath()
        canvas.fill()

        // Midpoints use integer division of the summed coordinates, so 3 + 6 gives 4.
        newStartX = ((x1 + x2) / 2).toFloat()
        newStartY = ((y1 + y2) / 2).toFloat()

        /** 画箭头2 start **/
        val endX3 = startX - endX
        val endY3 = startY - endY

        pointLeft2 = rotateVec(endX3, endY3, angle, true, count)
        pointRight2 = rotateVec(endX3, endY3, -angle, true, count)
        x3 = startX.toDouble() - pointLeft2[0]
        y3 = startY.toDouble() - pointLeft2[1]
        x4 = startX.toDouble() - pointRight2[0]
        y4 = startY.toDouble() - pointRight2[1]
        tx1 = x3.toInt()
        ty1 = y3.toInt()
        tx2 = x4.toInt()
        ty2 = y4.toInt()

        canvas.moveTo(startX, startY)
        canvas.lineTo(tx1.toFloat(), ty1.toFloat())
        canvas.lineTo(tx2.toFloat(), ty2.toFloat())
        canvas.closePath()
        canvas.fill()

        newEndX = ((tx1 + tx2) / 2).toFloat()
        newEndY = ((ty1 + ty2) / 2).toFloat()

        // Round join for the shaft, which is stroked after both heads are filled.
        canvas.setLineJoin(1) // lineJoin=round
        canvas.moveTo(newEndX, newEndY)
        canvas.lineTo(newStartX, newStartY)
        canvas.stroke()
    }

    /**
     * Canvas version of the double arrow, sized like the PDF one but multiplied by
     * paint.strokeWidth/width. Both heads and the shaft between the base midpoints are drawn with
     * paint's current style. Returns the bounds of the two tips and the four head corners.
     */
    @Suppress("NAME_SHADOWING")
    fun drawBothArrow(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float, paint: Paint, shape: ShapeMatrix): RectF {
        var x3: Double
        var y3: Double
        var x4: Double
        var y4: Double
        var x: Int
        var y: Int
        var x5: Int
        var y5: Int
        var newStartX: Float
        var newStartY: Float
        var newEndX: Float
        var newEndY: Float
        val path = Path()
        val pointFs: MutableList<PointF> = ArrayList()
        var a = 7.0
        var b = 3.0

        if (panelManager != null) {
            val _a = Utils.dpiTopixel(panelManager!!.getContext(), a.toFloat()).toDouble()
            val _b = Utils.dpiTopixel(panelManager!!.getContext(), b.toFloat()).toDouble()
            a = _a * ((width / 4.0f).toDouble())
            b = _b * ((width / 4.0f).toDouble())
        }

        b *= paint.strokeWidth
        a *= paint.strokeWidth

        b /= this.width.toDouble()
        a /= this.width.toDouble()
        val angle = atan(b / a) //箭头角度

        val count = sqrt(a * a + b * b) //箭头的斜边长

        /** 画箭头1 start **/
        val endX2 = endX - startX
        val endY2 = endY - startY

        // 计算箭头左斜边的顶点
        var pointLeft2 = rotateVec(endX2, endY2, angle, true, count)
        // 计算箭头右斜边的顶点
        var pointRight2 = rotateVec(endX2, endY2, -angle, true, count)
        x3 = endX.toDouble() - pointLeft2[0]
        y3 = endY.toDouble() - pointLeft2[1]
        x4 = endX.toDouble() - pointRight2[0]
        y4 = endY.toDouble() - pointRight2[1]
        x = x3.toInt()
        y = y3.toInt()
        x5 = x4.toInt()
        y5 = y4.toInt()

        path.reset()
        path.moveTo(endX, endY)
        path.lineTo(x.toFloat(), y.toFloat())
        path.lineTo(x5.toFloat(), y5.toFloat())
        newStartX = ((x + x5) / 2).toFloat()
        newStartY = ((y + y5) / 2).toFloat()
        path.close()
        pointFs.add(PointF(endX, endY))
        pointFs.add(PointF(x.toFloat(), y.toFloat()))
        pointFs.add(PointF(x5.toFloat(), y5.toFloat()))
        canvas.drawPath(path, paint)

        /** 画箭头2 start **/
        path.reset()
        val startX3: Float = startX - endX
        val startY3: Float = startY - endY

        pointLeft2 = rotateVec(startX3, startY3, angle, true, count)
        pointRight2 = rotateVec(startX3, startY3, -angle, true, count)
        x3 = startX.toDouble() - pointLeft2[0]
        y3 = startY.toDouble() - pointLeft2[1]
        x4 = startX.toDouble() - pointRight2[0]
        y4 = startY.toDouble() - pointRight2[1]
        x = x3.toInt()
        y = y3.toInt()
        x5 = x4.toInt()
        y5 = y4.toInt()

        path.reset()
        path.moveTo(startX, startY)
        path.lineTo(x.toFloat(), y.toFloat())
        path.lineTo(x5.toFloat(), y5.toFloat())

        newEndX = ((x + x5) / 2).toFloat()
        newEndY = ((y + y5) / 2).toFloat()
        path.close()
        pointFs.add(PointF(startX, startY))
        pointFs.add(PointF(x.toFloat(), y.toFloat()))
        pointFs.add(PointF(x5.toFloat(), y5.toFloat()))
        canvas.drawPath(path, paint)

        canvas.drawLine(newEndX, newEndY, newStartX, newStartY, paint)
        val rF = PanelUtils.pointsToRect(pointFs)
        return rF
    }

    /**
     * Writes the shape into a PDF content stream from the stored points, without the move or shape
     * matrices. The transform sends (x, y) to (sx·x - offsetX, sourceHeight - sy·y), so with
     * height 800 and scale 1 a point at y = 100 lands at 700. The y offset of shape is not
     * applied. The state is saved first and restored at the end, so the transform stays within
     * this shape.
     */
    override fun drawToPdf(canvas: PdfContentByte, sourceHeight: Float, shape: ShapeMatrix, page: Page) {
        if (pointSize() < 2) {
            return
        }
        isBottom()

        canvas.saveState()
        val sx = shape.scaleX.toDouble()
        val sy = shape.scaleY.toDouble()

        val viewTransform = AffineTransform()

        viewTransform.scale(1.0, -1.0) // vertical mirror.
        viewTransform.translate(0.0, -sourceHeight.toDouble()) // retract downwards.
        viewTransform.translate(-shape.offsetX.toDouble(), 0.0) // retract leftward

        viewTransform.scale(sx, sy)

        canvas.transform(viewTransform)

        canvas.newPath()

        initPdfContentByte(canvas, page)

        // Arrow lines are drawn only by the helpers, and arrow values other than 1 and 2 draw
        // nothing here.
        if (pointSize() == 2 && this.arrow > 0) {
            val points = floatArrayOf(0f, 0f)
            points[0] = getPoints().first().x
            points[1] = getPoints().first().y

            val startX = points[0]
            val startY = points[1]
            points[0] = getPoints().last().x
            points[1] = getPoints().last().y
            val endX = points[0]
            val endY = points[1]
            if (arrow == 1) { //=>
                drawArrow(canvas, startX, startY, endX, endY)
            } else if (arrow == 2) { //<=>
                drawBothArrow(canvas, startX, startY, endX, endY)
            }
        } else {
            canvas.moveTo(getPoints().first().x, getPoints().first().y)
            for (i in 1 until getPoints().size) {
                val p = getPoints()[i]
                canvas.lineTo(p.x, p.y)
            }
            if(closePath && pointSize() >= 3){
                canvas.closePath()
            }
            canvas.stroke()

            // The fill retraces the outline as a new subpath and fills it after the stroke, only
            // for closed shapes with a nonzero fillColor.
            if (closePath) {
                var _fillColor = fillColor
                if (_fillColor != 0) {
                    if (PdfRenderer.savingPdf) {
                        _fillColor = BitmapUtils.toGreyAndInverse(_fillColor)
                    }
                    canvas.moveTo(getPoints().first().x, getPoints().first().y)
                    for (i in 1 until getPoints().size) {
                        val p = getPoints()[i]
                        canvas.lineTo(p.x, p.y)
                    }

                    canvas.setColorFill(Color(_fillColor, true))
                    canvas.fill()
                }
            }
        }

        canvas.restoreState()
    }

    /**
     * Sets opacity, blend, width, cap, join, colour and dash on the content stream, and returns
     * the PdfGState it applied. Multiply blending is used only for translucent bottom shapes on
     * document pages, and stroke opacity only for two-point lines. Fill opacity always follows the
     * alpha, so 128 gives about 0.502.
     */
    fun initPdfContentByte(canvas: PdfContentByte, page: Page): PdfGState {
        val state = PdfGState()
        if (page.isDocumentPage() && isBottom() && getAlpha() < 255) {
            state.setBlendMode(PdfGState.BM_MULTIPLY)
        }
        if (pointSize() == 2 && !isFillable()) {
            state.setStrokeOpacity(getAlpha() / 255f)
        }
        state.setFillOpacity(getAlpha() / 255f)
        canvas.setGState(state)
        canvas.setLineWidth(getStrokeWidth())
        // In PDF, a line cap and join of 1 mean round; the 0 below gives square lines butt caps.
        canvas.setLineCap(1)
        canvas.setLineJoin(1)
        if (square && pointSize() == 2) {
            canvas.setLineCap(0)
        }
        // The color is turned to inverted grey only while PdfRenderer.savingPdf is set. The same
        // rule applies to the fill.
        val pdfColor = if (PdfRenderer.savingPdf) {
            BitmapUtils.toGreyAndInverse(getColor())
        } else {
            getColor()
        }
        canvas.setColorFill(Color(pdfColor, true))
        canvas.setColorStroke(Color(pdfColor, true))
        if (dotted) {
            val width = getStrokeWidth()
            val f = 2f
            // Dash on is 2·width + 2 and off is 2 + 4·width, with phase 1, so width 3 gives 8 on
            // and 14 off.
            canvas.setLineDash((width * f + f), (f + 4 * width), 1f)
        }
        return state
    }

    /**
     * Rotates (px, py) by ang radians and, when isChLen is set, rescales it to newLen. When
     * isChLen is false the result is always (0, 0). A zero-length input gives (0, 0) too.
     */
    @Suppress("NAME_SHADOWING")
    fun rotateVec(px: Float, py: Float, ang: Double, isChLen: Boolean, newLen: Double): DoubleArray {
        val mathstr = DoubleArray(2)
        // 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度
        val vx = px * cos(ang) - py * sin(ang)
        val vy = px * sin(ang) + py * cos(ang)
        var newLen = newLen
        if (isChLen) {
            // 如果选择改变长度,则执行此 if 语句
            val d = sqrt(vx * vx + vy * vy) // 矢量的模
            if (d == 0.0) return mathstr
            // For example, scaling (0, 10) to a newLen of 5 gives a factor of 0.5 and the result
            // (0, 5).
            newLen /= d // 矢量放大的倍率
            // 给返回的矢量赋值
            mathstr[0] = vx * newLen
            mathstr[1] = vy * newLen
        }
        return mathstr
    }

    override fun transform(matrix: Matrix) {

    }

    /**
     * Builds a matrix from matrix(), then applies the scale, the translation, and a rotation about
     * the centre of rotateRect, or of the current bounds when rotateRect is null. rebuildPoints
     * then applies it. Order matters, because scaling after the translation would also scale the
     * offset.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        val newMatrix = Matrix()
        newMatrix.set(this.matrix())
        newMatrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        newMatrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        var rect =  shapeMatrix.rotateRect
        if(rect == null){
            rect = rect()
        }
        newMatrix.postRotate(shapeMatrix.angle, rect.centerX().toFloat(), rect.centerY().toFloat())
        rebuildPoints(newMatrix)
    }

    /**
     * Same sequence as transform, but applied to the object matrix() returns instead of to a new
     * Matrix set from it.
     */
    override fun doTransform(matrix: ShapeMatrix) {
        val newMatrix = this.matrix()
        newMatrix.postScale(matrix.scaleX, matrix.scaleY)
        newMatrix.postTranslate(matrix.offsetX, matrix.offsetY)
        var rect =  matrix.rotateRect
        if(rect == null){
            rect = rect()
        }
        newMatrix.postRotate(matrix.angle, rect.centerX().toFloat(), rect.centerY().toFloat())
        rebuildPoints(newMatrix)
    }

    /**
     * Reverses transform in the opposite order: rotate by the negated angle, translate back, then
     * undo the scale.
     */
    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        val newMatrix = this.matrix()
        var rect =  shapeMatrix.rotateRect
        if(rect == null){
            rect = rect()
        }
        newMatrix.postRotate(-shapeMatrix.angle, rect.centerX().toFloat(), rect.centerY().toFloat())
        newMatrix.postTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        newMatrix.postScale(1f / shapeMatrix.scaleX, 1f / shapeMatrix.scaleY)
        rebuildPoints(newMatrix)
    }
    override fun isCanCover(): Boolean {
        return this.canCover
    }

    override fun setCanCover(canCover: Boolean) {
        this.canCover = canCover
    }

    override fun setCover(cover: Boolean) {
        this._cover = cover
    }

    override fun drawPolygon(canvas: Canvas, matrix: ShapeMatrix) {

    }
    /**
     * Maps basePoints through matrix into points. The first call saves the current points as the
     * base and the current stroke width as baseStrokeWidth, so every later call starts from the
     * same source and transforms do not pile up. The stroke width follows mapRadius, so a base of
     * 4 under a uniform scale of 2 becomes 8.
     */
    override fun rebuildPoints(matrix: Matrix) {
        if (getBasePoints() == null) {
            setBasePoints(ArrayList())
            for (p in getPoints()) {
                getBasePoints()!!.add(p.copy())
            }
        }
        val basePoints = getBasePoints()
        if (basePoints == null) {
            return
        }
        getPoints().clear()
        val points = floatArrayOf(0f, 0f)
        if (baseStrokeWidth <= 0f) {
            baseStrokeWidth = strokeWidth
        }
        strokeWidth = matrix.mapRadius(baseStrokeWidth)
        for (p in basePoints) {
            points[0] = p.x
            points[1] = p.y
            matrix.mapPoints(points)
            getPoints().add(FloatPoint(points[0], points[1]))
        }
    }

    /**
     * Takes the drag start. Three-point shapes store it and move their first vertex there. Four-
     * and ten-point shapes only store it, since setLastPoint rebuilds all their vertices from it.
     * Any other count just moves the first vertex.
     */
    override fun setFirstPoint(x: Float, y: Float) {
        when (pointSize()) {
            3 -> {
                startPoint = FloatPoint(x, y)
                getPoints()[0].x = x
                getPoints()[0].y = y
            }
            4 -> {
                startPoint = FloatPoint(x, y)
            }
            10 -> { //five-pointed star
                startPoint = FloatPoint(x, y)
            }
            else -> {
                if(getPoints().isNotEmpty()) {
                    getPoints().first().x = x
                    getPoints().first().y = y
                }
            }
        }
    }

    /**
     * Reshapes the shape for the current drag position. Cases are checked in this order: open
     * polyline with more than two points, then ten points (star), four (rectangle), three
     * (triangle) and two (line). Otherwise only the last vertex moves.
     */
    override fun setLastPoint(x: Float, y: Float) {
        var x = x
        var y = y
        val s = pointSize()
        // The snap tolerance a starts at 1.5 in angleBetween2Lines' units and shrinks once the
        // first edge is longer than 80 dp, as a = 1.5 - √(d/10)/15. So 250 px gives about 1.17,
        // and the floor of 0.3 is reached from 3240 px.
        if (!closePath && s > 2) {
            val prev = getPoints()[s - 2]
            val last = getPoints().last()
            val angle = PathPrediction.angleBetween2Lines(PointF(prev.x, prev.y), PointF(x, y), PointF(prev.x, y))
            val distance = hypot((getPoints()[0].x - getPoints()[1].x).toDouble(), (getPoints()[0].y - getPoints()[1].y).toDouble())
            var a = 1.5f
            if (distance > Utils.dpiTopixel(panelManager.context, 80f)) {
                a = 1.5f - sqrt(distance / 10).toFloat() / 15f
                if (a < 0.3) {
                    a = 0.3f
                }
            }
            // Near-horizontal keeps the previous y, and near-vertical keeps the previous x.
            val y2 = if (abs(angle) < a) {
                prev.y
            } else {
                y
            }
            last.x = if (abs(90 - angle) < a) {
                prev.x
            } else {
                x
            }
            last.y = y2
            // snap onto a point of another open shape on the same page
            if(panelManager.isFixedPageMode && panelManager.noteUserData.shapeAuxiliaryAutoClose){
                val page = panelManager.getPage(panelManager.touchDownPage)
                if(page != null) {
                    val dis = Utils.dpiTopixel(panelManager.context,3f)
                    var close = false
                    // Iterates a copy of the page's list; the first point within 3 dp replaces the
                    // last point's coordinates, and both outcomes return.
                    for (material in ArrayList(page.getMaterials())) {
                        if (material is ShapeTool) {
                            if(material.closePath == false){
                                for (p in material.getPoints()) {
                                    if(Utils.pointDistanceN(p,last) < dis){
                                        last.x = p.x
                                        last.y = p.y
                                        close = true
                                        break
                                    }
                                }
                            }
                            if(close){
                                return
                            }
                        }
                    }
                    return
                }
            }
            return
        }
        // Star: the box from startPoint to the drag point is normalized so that left and top hold
        // the smaller values. The outer radius is half the box width (the height is ignored) and
        // the inner radius is 0.38 of that. Ten vertices alternate outer and inner from the top,
        // so a width of 100 gives radii of 50 and 19.
        if (s == 10) { //five-pointed star
            val startFP = startPoint ?: return
            val left = startFP.x
            val top = startFP.y
            val right = if(x < left){startFP.x}else{x}
            x = if(x < left){x}else{left}

            val bottom = if(y < top){startFP.y}else{y}
            y = if(y < top){y}else{top}
            val rect = RectF(x, y, right, bottom)
            val width = rect.width().div(2)
            val outRadius = width * 1
            val mRadius = 0.38 * outRadius
            val centerX = rect.centerX().toDouble()
            val centerY = rect.centerY().toDouble()
            //每个点占用的角度是36度，管理每个顶部点与其相邻两点中间的一点，故总点数是10个 360/36=10
            getPoints().clear()
            for (i in 0 until 360 step 72) {
                var deg = i - 90
                val outAngle = (deg + 90.0f) * Math.PI / 180
                val px = (centerX - sin(outAngle) * outRadius).toFloat()
                val py = (centerY - cos(outAngle) * outRadius).toFloat()
                if (i == 0) {
                    addPoint(px, py)
                } else {
                    addPoint(px, py)
                }
                deg += 36
                val inAngle = (deg + 90.0f) * Math.PI / 180
                addPoint((centerX - sin(inAngle) * mRadius).toFloat(), (centerY - cos(inAngle) * mRadius).toFloat())
            }
            return
        }
        // Rectangle corners go top-left, top-right, bottom-right, bottom-left. When width and
        // height differ by under 4 dp the box becomes a square of side (w + h)/2 around the same
        // centre, so 100 × 96 becomes 98 × 98.
        if(s == 4){
            val startFP = startPoint ?: return
            val np1 = getPoints().first()
            val np2 = getPoints()[1]
            val np3 = getPoints()[2]
            val left = startFP.x
            val top = startFP.y
            val right = if(x < left){startFP.x}else{x}
            x = if(x < left){x}else{left}
            val bottom = if(y < top){startFP.y}else{y}
            y = if(y < top){y}else{top}
            val rect = RectF(x, y, right, bottom)
            val cx = rect.centerX()
            val cy = rect.centerY()
            val dis =  Utils.dpiTopixel(panelManager.context,4f)
            if((rect.width() - rect.height()).absoluteValue < dis){
                val r = ((rect.width() + rect.height()).div(4))
                rect.left = cx - r
                rect.right = cx + r
                rect.top = cy - r
                rect.bottom = cy + r
            }
            np1.x = rect.left
            np1.y = rect.top

            getPoints()[1].x = rect.right
            getPoints()[1].y = rect.top

            getPoints()[2].x = rect.right
            getPoints()[2].y = rect.bottom

            getPoints()[3].x = rect.left
            getPoints()[3].y = rect.bottom
            return
        }
        // Triangle: vertex 1 follows the drag point and vertex 2 takes its y. With equalTriangle,
        // vertex 2 mirrors x across startPoint (start 50, drag 80 gives 20); otherwise it sits at
        // startPoint's x.
        if (s == 3) {
            getPoints()[1].x = x
            getPoints()[1].y = y

            getPoints()[2].y = y

            val startFP = startPoint ?: return
            if (equalTriangle) {
                getPoints()[2].x = startFP.x - (x - startFP.x)
            } else {
                getPoints()[2].x = startFP.x
            }
            return
        }

        // Line: the first point stays fixed and the second snaps using the same tolerance rule as
        // above.
        if (s == 2) {
            val p1 = getPoints().first()
            val p2 = getPoints().last()
            val angle = PathPrediction.angleBetween2Lines(PointF(p1.x, p1.y), PointF(x, y), PointF(p1.x, y))
            val distance = hypot((getPoints()[0].x - getPoints()[1].x).toDouble(), (getPoints()[0].y - getPoints()[1].y).toDouble())
            var a = 1.5f
            if (distance > Utils.dpiTopixel(panelManager.context!!, 80f)) {
                a = 1.5f - sqrt(distance / 10).toFloat() / 15f
                if (a < 0.3) {
                    a = 0.3f
                }
            }
            val y2 = if (abs(angle) < a) {
                p1.y
            } else {
                y
            }
            val x2 = if (abs(90 - angle) < a) {
                p1.x
            } else {
                x
            }
            p2.x = x2
            p2.y = y2
        } else {
            if(getPoints().isNotEmpty()) {
                getPoints().last().x = x
                getPoints().last().y = y
            }
        }
    }

    /**
     * Moves an existing vertex and ignores indexes out of range. A line keeps its other end as the
     * anchor and snaps the moved end as setLastPoint does; other shapes take the coordinates as
     * given. Then, in fixed page mode with auto close on, the vertex jumps to the first point
     * within 3 dp on an open ShapeTool on the touched page.
     */
    open fun setPoint(index: Int, x: Float, y: Float) {
        if (index >= 0 && index < getPoints().size) {
            var target = FloatPoint(0f, 0f)
            val s = pointSize()
            var close = false
            if (s == 2) {
                // a line keeps its other end fixed and snaps to horizontal or vertical
                val anchor = getPoints()[if (index == 1) 0 else 1]
                target = getPoints()[if (index == 1) 1 else 0]
                val angle = PathPrediction.angleBetween2Lines(PointF(anchor.x, anchor.y), PointF(x, y), PointF(anchor.x, y))
                val distance = hypot(abs(anchor.x - target.x).toDouble(), abs(anchor.y - target.y).toDouble())
                val limit = Utils.dpiTopixel(panelManager.context, 80f).toDouble()
                var a = 1.5f
                if (distance > limit) {
                    a = 1.5f - sqrt(distance / 10).toFloat() / 15f
                    if (a < 0.3) {
                        a = 0.3f
                    }
                }
                val y2 = if (abs(angle) < a) {
                    anchor.y
                } else {
                    y
                }
                target.x = if (abs(90 - angle) < a) {
                    anchor.x
                } else {
                    x
                }
                target.y = y2
            } else {
                target = getPoints()[index]
                target.x = x
                target.y = y
            }
            // snap onto a point of another open shape on the same page
            if(panelManager.isFixedPageMode && panelManager.noteUserData.shapeAuxiliaryAutoClose){
                val page = panelManager.getPage(panelManager.touchDownPage)
                if(page != null) {
                    val dis = Utils.dpiTopixel(panelManager.context,3f)
                    for (material in ArrayList(page.getMaterials())) {
                        if (material is ShapeTool) {
                            if(material.closePath == false){
                                for (p in material.getPoints()) {
                                    if(Utils.pointDistanceN(p,target) < dis){
                                        target.x = p.x
                                        target.y = p.y
                                        close = true
                                        break
                                    }
                                }
                            }
                            if(close){
                                return
                            }
                        }
                    }
                    return
                }
            }
        }
    }

    /**
     * Reads fields in the order writeContent writes them: base content, move matrix, ShapeToolInfo
     * JSON, a point count, x/y float pairs, then an optional note link. The stored count is read
     * and discarded, and info.pointSize decides how many pairs are read. JSON that does not parse
     * falls back to a default ShapeToolInfo. A failure while reading the link block is caught and
     * logged, so data that ends after the points still loads.
     */
    @Throws(IOException::class)
    override fun readContentV2(c: DataReader?, msis: MaterialStorageInfoShort): Boolean {
        if(!super.readContentV2(c, msis)){
            return false
        }
        // With a null reader only the base content is handled, and true is returned.
        c?:return true
        setMoveMatrix(c)
        resetMoveMatrix()
        val s = Utils.readInputStreamString(c)
        var info =  Utils.stringToGson(s, ShapeToolInfo::class.java) as? ShapeToolInfo
        if(info == null){
            info = ShapeToolInfo()
        }
        setByInfo(info)
        val a = ByteArray(4)
        Utils.readInputStreamInt(c,a)
        for (i in 0 until info.pointSize) {
            val x = Utils.readInputStreamFloat(c,a)
            val y = Utils.readInputStreamFloat(c,a)
            addPoint(x,y)
        }
        try{
            val flag = Utils.readInputStreamInt(c, a)
            // Link JSON is read only when the flag equals Material.noteLinkFlag(); any other value
            // skips it.
            if(flag == Material.noteLinkFlag()){
                val nmii = Utils.stringToGson(Utils.readInputStreamString(c),NoteMaterialInfo::class.java) as? NoteMaterialInfo
                if(nmii != null){
                    this.noteMaterialInfo = nmii
                }
            }
        }catch (e:Exception){
            XLog.error("steel pen no links info")
        }
        return true
    }

    override fun setWidth(width: Float) {
        setStrokeWidth(width)
    }

    /**
     * A fillColor of 0 means no fill, as in draw and drawToPdf.
     */
    fun hasFillColor():Boolean {
        return fillColor != 0
    }

    /**
     * Copies width, alpha, colours, square and bottom from the given shape. dotted, closePath and
     * arrow are not copied, so split sets them on each piece where it needs them.
     */
    fun setupInfo(rect1Poly: ShapeTool){
        setStrokeWidth(rect1Poly.strokeWidth)
        setAlpha(rect1Poly.alpha)
        color = rect1Poly.color
        fillColor = rect1Poly.fillColor
        square = rect1Poly.square
        _bottom = rect1Poly.isBottom()
    }

    /**
     * Writes base content, move matrix, info JSON, the point count, each point as x then y, and a
     * link flag (0 or noteLinkFlag), followed by the link JSON only when there is one.
     * readContentV2 depends on this exact order. The method always returns an empty string, and a
     * null writer writes nothing.
     */
    @Throws(IOException::class)
    override fun writeContent(writer: DataWriter?): String {
        writer?:return ""
        super.writeContent(writer)
        saveMoveMatrix(writer)
        val info = ShapeToolInfo()
        info.alpha = alpha
        info.closePath = closePath
        info.color = color
        info.fillColor = fillColor
        info.dotted = dotted
        info.pointSize = pointSize()
        info.width = strokeWidth
        info.square = square
        info.arrow = arrow
        info.bottom = isBottom()
        if(mindMapTarget != null){
            info.mapUuid = mindMapTarget!!.topic
            info.cardUuid = mindMapTarget!!.label
            info.itemUuid = mindMapTarget!!.note
        }
        Utils.writeOutputStreamString(writer,Utils.gsonToString(info))
        Utils.writeToStream(pointSize(), writer)
        if(getPoints().isNotEmpty()) {
            for(p in getPoints()){
                Utils.writeToStream(p.x, writer)
                Utils.writeToStream(p.y, writer)
            }
        }

        val link = if(noteMaterialInfo != null){
            Material.noteLinkFlag()
        }else{
            0
        }
        Utils.writeToStream(link, writer)
        noteMaterialInfo?.also {
            Utils.writeOutputStreamString(writer,Utils.gsonToString(it))
        }
        return ""
    }
}

/**
 * Sets this rect to the bounds spanned by two points.
 */
fun Rect.setRectFromPoints(
    p0: FloatPoint, p1: FloatPoint
) {
    // toInt truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2; equal coordinates take
    // the else branch with the same result.
    if (p0.x < p1.x) {
        left = p0.x.toInt()
        right = p1.x.toInt()
    } else {
        left = p1.x.toInt()
        right = p0.x.toInt()
    }

    if (p0.y < p1.y) {
        top = p0.y.toInt()
        bottom = p1.y.toInt()
    } else {
        top = p1.y.toInt()
        bottom = p0.y.toInt()
    }
}
