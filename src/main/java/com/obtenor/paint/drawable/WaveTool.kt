/*
 * Draws a two-point ShapeTool as a wavy line instead of a straight one. generalWavePoints turns
 * the segment between the first two points into a chain of cubic Bézier steps whose bulges
 * alternate sides. draw maps that path through the move, shape and view matrices onto a Canvas,
 * and drawToPdf writes the same curves in flipped PDF space. isBottom and isMark are always false
 * here, so the multiply blend in initPdfContentByte never applies.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.annotation.Keep
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.Utils
import app.note.FloatPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import com.lowagie.text.pdf.PdfContentByte
import java.awt.geom.AffineTransform

@Keep
open class WaveTool : ShapeTool {

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    init {
        building = false
    }

    override fun isBottom(): Boolean {
        return false
    }

    override fun isMark(): Boolean {
        return false
    }

    open fun calculateAngle(p1: PointF, p2: PointF): Double {
        return atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble())
    }

    /**
     * Draws only with exactly two points. Stroke width, cap and alpha are set as in
     * ShapeTool.draw, and only the wave path is stroked; there is no fill, arrow, cover or
     * selection handling.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix, flag: Boolean) {
        val points = ArrayList(points)
        if (points.size != 2) {
            return
        }

        val flipX = shape.scaleX
        val flipY = shape.scaleY

        var tmpMatrix = Matrix()
        val shapeMatrix = Matrix()

        // moving matrix.
        shapeMatrix.postConcat(moveMatrix)

        // relative matrix.
        tmpMatrix.reset()
        val relativeMatrix = getShapeMatrix()
        tmpMatrix.setTranslate(relativeMatrix.offsetX, relativeMatrix.offsetY)
        tmpMatrix.preScale(relativeMatrix.scaleX, relativeMatrix.scaleY)
        shapeMatrix.postConcat(tmpMatrix)

        // apply flipping matrix.
        tmpMatrix.reset()
        tmpMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        tmpMatrix.preScale(flipX, flipY)
        shapeMatrix.postConcat(tmpMatrix)

        val paint: Paint = getPaint(shapeMatrix)
        val path: Path = getPath(true)
        path.transform(shapeMatrix)
        paint.strokeWidth = shapeMatrix.mapRadius(strokeWidth)
        if (!square || pointSize() != 2) {
            paint.strokeCap = Paint.Cap.ROUND
        } else {
            paint.strokeCap = Paint.Cap.BUTT
        }
        paint.alpha = alpha

        if (points.size == 2) {
            var paint2 = Paint()
            paint2.color = Color.BLUE
            paint2.strokeWidth = 4f
            paint2.style = Paint.Style.FILL
            var path = Path()

            val points = generalWavePoints()

            if (points.isEmpty()) return
            val firstPoint = points.first()
            path.moveTo(firstPoint.anchor.x, firstPoint.anchor.y)
            for (i in 1..<points.size) {
                val point = points.getOrNull(i) ?: continue
                path.cubicTo(
                    point.bcpOut.x, point.bcpOut.y,
                    point.bcpIn.x, point.bcpIn.y,
                    point.anchor.x, point.anchor.y,
                )
            }

            path.transform(shapeMatrix)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Uses the same y-flip as ShapeTool.drawToPdf and strokes the wave with the state from
     * initPdfContentByte; nothing is drawn when generalWavePoints returns no points.
     */
    override fun drawToPdf(
        canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page
    ) {
        if (pointSize() < 2) {
            return
        }
        isBottom()
        canvas.saveState()
        val flipMatrix = AffineTransform()
        // 镜像翻转
        flipMatrix.scale(1.0, -1.0)
        // 上下翻转
        flipMatrix.translate(0.0, -pageHeight.toDouble())
        // 偏移
        flipMatrix.translate(-shape.offsetX.toDouble(), 0.0)
        // 缩放
        flipMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
        canvas.transform(flipMatrix)

        canvas.newPath()

        initPdfContentByte(canvas, page)

        val points = generalWavePoints()

        // the wave is drawn as a chain of cubic curves.
        if (points.isNotEmpty()) {
            val firstPoint = points.first()
            canvas.moveTo(firstPoint.anchor.x, firstPoint.anchor.y)
            for (i in 1..<points.size) {
                val point = points.getOrNull(i) ?: continue
                canvas.curveTo(
                    point.bcpOut.x,
                    point.bcpOut.y,
                    point.bcpIn.x,
                    point.bcpIn.y,
                    point.anchor.x,
                    point.anchor.y
                )
            }
            canvas.stroke()
        }

        canvas.restoreState()
    }

    /**
     * Needs at least two points, since first() throws on an empty list. The wavelength is 20 ×
     * stroke and the height 4 × stroke, and each step advances length/2, where length works out to
     * waveLength/3. For example, stroke 3 and distance 200 give count 10, length 20 and 20 steps
     * of 10 units. A zero distance gives count 0 and an empty result. When 2·count is not whole,
     * the final partial step is dropped.
     */
    fun generalWavePoints(): List<WigglePoint> {

        val startPoint = points.first()
        val endPoint = points[1] as FloatPoint

        val distance = Utils.pointDistance(startPoint.toPointF(), endPoint.toPointF())
        val angle = calculateAngle(startPoint.toPointF(), endPoint.toPointF())
        val waveLength = strokeWidth * 20
        val waveHeight = strokeWidth * 12 / 3

        val count = distance / (waveLength / 3)
        val length = distance / count

        // Control points sit at 0.57 of the distance to the quarter-wave peak; for length 20 and
        // height 12 that is √(25 + 36) · 0.57 ≈ 4.45.
        val radius = sqrt(
            (length / 4) * (length / 4) + (waveHeight / 2.0) * (waveHeight / 2.0)
        ) * 0.57

        // This is the angle of that peak relative to the line, atan2(6, 5) ≈ 0.876 rad for the
        // same numbers.
        val relativeAngle = calculateAngle(
            PointF(0f, 0f), PointF((length / 4).toFloat(), (waveHeight / 2.0).toFloat())
        )

        var points = ArrayList<WigglePoint>()

        var center = startPoint.toPointF()
        var idx = 1
        for (i in 0..(count * 2 - 1).toInt()) {
            // The out control point leans forward from the old centre and the in control point
            // leans back from the new one; flipping idx on each step moves the bulge to the other
            // side.
            val c1Angle = angle + relativeAngle * idx
            val c1 = PointF(
                (center.x + radius * cos(c1Angle)).toFloat(),
                (center.y + radius * sin(c1Angle)).toFloat()
            )
            center = PointF(
                (center.x + cos(angle) * length / 2.0).toFloat(),
                (center.y + sin(angle) * length / 2.0).toFloat()
            )
            val c2Angle = (Math.PI - relativeAngle) * idx + angle
            val c2 = PointF(
                (center.x + radius * cos(c2Angle)).toFloat(),
                (center.y + radius * sin(c2Angle)).toFloat()
            )
            points.add(WigglePoint(c1, c2, center))

            idx = 0 - idx
        }

        return points
    }
}
