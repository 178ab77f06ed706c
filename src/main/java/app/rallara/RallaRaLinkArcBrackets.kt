/*
 * Draws a group of links as one bracket: a horizontal stem from the group's shared start, a
 * vertical trunk at a chosen x, and a rounded branch out to each link's end point. Each instance
 * is a link appearance. Its draw calls collect itself plus every same-type appearance in the
 * batch, flag them dirty, and pass the group to drawArcsInGroup, which maps all points through the
 * given matrix before building one path. The line color follows the source card's style, while
 * highlight, pickup and dot drawing use fixed paints.
 */
package app.rallara

import android.graphics.Canvas
import android.graphics.Matrix
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import mindmap.MindCard
import mindmap.MindCardListener
import mindmap.MindLink
import mindmap.MindLinkAppearance
import app.diagnostics.UniqueArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class RallaRaLinkArcBrackets(link: MindLink? = null) : NodeBase(link), MindCardListener {
    companion object {
        /**
         * The start x is the leftmost start and the start y is the average of all start y values,
         * so links with different starts still share one stem. The caller's paint has its stroke
         * width changed only while the path is drawn.
         */
        fun drawArcsInGroup(
            linksAppearances: UniqueArrayList<RallaRaLinkArcBrackets>,
            paint: Paint,
            transformMat: Matrix,
            canvas: Canvas
        ) {
            val count = linksAppearances.size
            // An empty group draws nothing, which also avoids dividing by count and calling minOf
            // on empty collections below.
            if (count <= 0) {
                return
            }

            val startXList = FloatArray(2).apply {
                this[0] = linksAppearances.minOf { it.startX }
                this[1] = (linksAppearances.sumOf { it.startY.toDouble() } / count).toFloat()
            }
            // Both arrays hold x,y pairs so that one mapPoints call maps each of them. Each trunk
            // x is paired with the average start y so that it maps as a point on the stem row.
            val endXY = FloatArray(2 * count)
            val arcValue = FloatArray(2 * count)
            linksAppearances.forEachIndexed { index, it ->
                val offset = index * 2
                endXY[offset] = it.endX
                endXY[offset + 1] = it.endY
                arcValue[offset] = it.arcValue
                arcValue[offset + 1] = startXList[1]
            }

            transformMat.mapPoints(startXList)
            transformMat.mapPoints(endXY)
            transformMat.mapPoints(arcValue)

            // The corner radius is 12 model units scaled by the matrix, and it caps every curve
            // below.
            val radius = transformMat.mapRadius(12f)

            val startX = startXList[0]
            val startY = startXList[1]
            var endX = endXY[0]
            var xRoot = arcValue[0]
            // Kotlin's min returns NaN when either side is NaN, so one link with an unset arcValue
            // makes xRoot NaN, and the check below then falls back to the midpoint.
            for (xI in 2 until endXY.size step 2) {
                endX = min(endXY[xI], endX)
                xRoot = min(arcValue[xI], xRoot)
            }

            // This is the horizontal room between the stem start and the nearest end, and it is
            // never negative.
            val arcMaxX = max(0f, endX - startX)
            var rootMid = -1
            // Each link gets one vertical offset from clampOffset: half the distance from startY
            // to its end y, capped at ±radius. With start 100 and radius 12, an end at 150 gives
            // 12, at 110 gives 5 and at 50 gives -12. Equal offsets collapse in the set. rootMid
            // ends as the index of the last link with a negative offset, or -1 if there is none.
            val targets = HashSet<Float>().let {
                endXY.forEachIndexed { index, value ->
                    if (index % 2 == 1) {
                        val offset = clampOffset(startY, value, radius)
                        if (offset < 0f) {
                            rootMid = index / 2
                        }
                        it.add(offset)
                    }
                }
                it
            }
            // arcMin sets where the stem stops before its first curve; arcMax is the widest curve.
            val arcMin = targets.minOf { abs(it) }
            val arcMax = targets.maxOf { abs(it) }

            // A given trunk x is kept only if the widest curve still fits before the nearest end;
            // otherwise, or when it is NaN, the trunk goes to the middle of the span. For example,
            // with start 0, nearest end 100 and arcMax 12 the limit is 88, so 40 is kept and 95
            // becomes 50.
            xRoot = when (xRoot < (startX + arcMaxX - arcMax)) {
                true -> xRoot
                else -> startX + arcMaxX / 2
            }

            // The stem runs from the start to just before the trunk, followed by one quarter
            // circle per distinct offset joining the stem and the trunk. Passing true to arcTo
            // starts each arc as its own contour.
            val path = Path().apply {
                moveTo(startX, startY)
                lineTo(xRoot - arcMin, startY)
                targets.forEach {
                    arcTo(
                        makeBounds(xRoot - abs(it), startY + it, it),
                        if (it > 0f) 270f else 0f,
                        90f,
                        true
                    )
                }
            }
            // rootY tracks how far the trunk has been drawn, starting one radius above the stem,
            // where the upward curves end.
            var rootY = startY - radius

            for (index in 0 until count) {
                val xI = index * 2
                val x = endXY[xI]
                var y = endXY[xI + 1]

                // After the last upward link the trunk restarts one radius below the stem, so
                // lower branches grow from the lower curve's end. When rootMid is -1 this happens
                // at the first link.
                if (index == rootMid + 1) {
                    rootY = startY + radius
                }
                // y becomes the point on the trunk where this branch's corner begins, one offset
                // back toward the stem.
                val offset = clampOffset(startY, y, radius)
                y -= offset
                // The trunk is extended only when a branch lies farther from the stem than
                // anything drawn so far on that side.
                if (abs(y - startY) > abs(rootY - startY)) {
                    path.moveTo(xRoot, rootY)
                    path.lineTo(xRoot, y)
                    rootY = y
                }

                // The corner is a quarter circle of half-size |offset| beside the trunk, joining
                // it to the row at the link's end y; the sign of the offset picks the start angle.
                val arc = makeBounds(xRoot + abs(offset), y, offset)
                path.arcTo(arc, if (offset > 0f) 90f else 180f, 90f, true)
                // The branch runs from the corner's end to the link's mapped end point at the
                // original end y.
                path.moveTo(xRoot + abs(offset), endXY[xI + 1])
                path.lineTo(x, endXY[xI + 1])
            }

            // scaleRadius scales the stroke width with the matrix and clamps it, then the width is
            // restored so the shared paint keeps its model width.
            val strokeWidth = paint.strokeWidth
            paint.strokeWidth = scaleRadius(strokeWidth, transformMat)
            canvas.drawPath(path.asAndroidPath(), paint.asFrameworkPaint())
            paint.strokeWidth = strokeWidth
            path.reset()
        }

        private fun drawDot(
            arrow: MindLinkAppearance, paint: Paint, radius: Float, transformMat: Matrix, canvas: Canvas ) {
            // A NaN or non-positive radius draws no dot.
            if (radius.isNaN() || radius <= 0) return

            // The dot is centered on the link's mapped end point, with its radius scaled by the
            // same matrix.
            val centerXY = floatArrayOf(arrow.endX, arrow.endY)
            transformMat.mapPoints(centerXY)

            val mappedRadius = transformMat.mapRadius(radius)

            canvas.drawCircle(centerXY[0], centerXY[1], mappedRadius, paint.asFrameworkPaint())
        }

        /**
         * (left, top) is the center: the result is a square of half-side |arc| around it, so (10,
         * 20, -3) gives the rectangle from (7, 17) to (13, 23).
         */
        fun makeBounds(left: Float, top:Float, arc: Float): Rect = abs(arc).let {
            val bounds = floatArrayOf(left - it, top - it, left + it, top + it)
            Rect(bounds[0], bounds[1], bounds[2], bounds[3])
        }


        /**
         * The dot paint fills, while the pickup paint below strokes in the same color.
         */
        fun createDotPaint() = Paint().apply {
            color = Color(4280649198L)
            style = PaintingStyle.Fill
        }

        fun createLinePaint() = Paint().apply {
            color = Color.Black
            style = PaintingStyle.Stroke
            strokeWidth = 4f
            strokeCap = StrokeCap.Square
        }

        fun createPickupPaint() = Paint().apply {
            color = Color(4280649198L)
            style = PaintingStyle.Stroke
            strokeWidth = 2f
            strokeCap = StrokeCap.Square
        }

        // util
        fun clampOffset(start: Float, end: Float, radius: Float): Float =
            max(-radius, min(radius , (end - start) / 2f))

        /**
         * Keeps only links whose appearance is this bracket type, in link order.
         */
        fun filterArcs(links: UniqueArrayList<MindLink>): UniqueArrayList<RallaRaLinkArcBrackets> =
            UniqueArrayList<RallaRaLinkArcBrackets>(links.size).apply {
                links.forEach {
                    if (it.appearance is RallaRaLinkArcBrackets) {
                        add(it.appearance as RallaRaLinkArcBrackets)
                    }
                }
            }

        /**
         * Returns the smallest trunk x, or NaN for an empty group. NaN entries count as
         * Float.MAX_VALUE so they never beat a set value.
         */
        fun minArcValue(linksAppearances: UniqueArrayList<RallaRaLinkArcBrackets>): Float {
            var value = Float.NaN
            if (linksAppearances.isNotEmpty()) {
                value = linksAppearances.minOf {
                    if (it.arcValue.isNaN()) Float.MAX_VALUE else it.arcValue
                }
            }
            return value
        }

        /** The minimum of an all-NaN list (Float.MAX_VALUE) means no trunk x. */
        fun normalizeArcDist(value: Float): Float = if (value == Float.MAX_VALUE) Float.NaN else value

        /**
         * Maps a model length through the matrix and clamps it to 2..18, so at scale 3 a width of
         * 4 gives 12 and at scale 10 it gives 18.
         */
        fun scaleRadius(radius: Float, transformMat: Matrix): Float =
            max(min(transformMat.mapRadius(radius), 18f), 2f)
    }

    /**
     * Colors the line from the source card; the target card's hook does nothing.
     */
    override fun onLinkChanged(link: MindLink?) {
        onCardAdded(link?.sourceCard)
        onCardRemoved(link?.targetCard)
    }

    private val linePaint = createLinePaint()
    private val pickupPaint = createPickupPaint()
    private val dotPaint = createDotPaint()

    /**
     * This is the trunk x in model coordinates; NaN makes drawArcsInGroup center the trunk.
     */
    var arcValue = Float.NaN

    /**
     * This block follows the paint fields because initializers run in declaration order, so
     * linePaint exists before setPaintColor writes to it.
     */
    init {
        onLinkChanged(link)
    }

    /**
     * Only cards drawn as RallaRaRoundRectCard change the color, through their styleId; null or
     * other cards leave it unchanged.
     */
    override fun onCardAdded(card: MindCard?) {
        (card?.appearance as? RallaRaRoundRectCard)?.let {
            setPaintColor(it.styleId)
        }
    }

    override fun onCardRemoved(card: MindCard?) {
        // do nothing
    }

    /**
     * Draws this link and the batch's same-type appearances as one bracket with the styled line
     * paint, and always returns true.
     */
    override fun drawLink( nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, mapTransform: Matrix): Boolean {
        val links = UniqueArrayList<RallaRaLinkArcBrackets>(appearanceBatch.size).apply {
            add(this@RallaRaLinkArcBrackets)
        }
        dirty = true
        appearanceBatch.forEach {
            if (it is RallaRaLinkArcBrackets) {
                links.add(it)
                it.dirty = true
            }
        }
        drawArcsInGroup(links, linePaint, mapTransform, nativeCanvas)
        return true
    }

    /**
     * Draws only when this link is active, grouped with the batch's active same-type appearances,
     * and returns true even when nothing is drawn.
     */
    override fun drawLinkHighlight(
        nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, pickupTransform: Matrix): Boolean {
        val activeLink = link?.state?.active == true
        if (activeLink) {
            // select all active links
            val activeAppearances = UniqueArrayList<RallaRaLinkArcBrackets>(appearanceBatch.size).apply {
                add(this@RallaRaLinkArcBrackets)
            }
            dirty = true
            appearanceBatch.forEach {
                val active = it.link?.state?.active == true
                if (it is RallaRaLinkArcBrackets && active) {
                    activeAppearances.add(it)
                    it.dirty = true
                }
            }
            drawArcsInGroup(activeAppearances, pickupPaint, pickupTransform, nativeCanvas)
        }
        return true
    }

    /**
     * The copy has no link, so its line stays black and its arcValue stays NaN.
     */
    override fun copy(): MindLinkAppearance {
        // not implement now
        return RallaRaLinkArcBrackets(null)
    }

    /**
     * Dots are drawn only after drawLinks returns true and for a positive radius; drawLinks'
     * result is returned.
     */
    fun drawWithRadius(nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, radius: Float, mapTransform: Matrix): Boolean {
        val done = drawLinks(nativeCanvas, appearanceBatch, mapTransform)
        if (done && !radius.isNaN() && radius > 0) {
            drawCircles(nativeCanvas, appearanceBatch, radius, mapTransform)
        }
        return done
    }

    /**
     * Groups like drawLink does, but strokes with the pickup paint.
     */
    open fun drawLinks(nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, mapTransform: Matrix): Boolean {
        val links = UniqueArrayList<RallaRaLinkArcBrackets>(appearanceBatch.size).apply {
            add(this@RallaRaLinkArcBrackets)
        }
        dirty = true
        appearanceBatch.forEach {
            if (it is RallaRaLinkArcBrackets) {
                links.add(it)
                it.dirty = true
            }
        }
        drawArcsInGroup(links, pickupPaint, mapTransform, nativeCanvas)
        return true
    }

    /**
     * Returns false, drawing and flagging nothing, when the radius is NaN or not positive.
     */
    fun drawCircles(nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, radius: Float, transformMat: Matrix): Boolean {
        if (!radius.isNaN() && radius > 0) {
            val links = UniqueArrayList<RallaRaLinkArcBrackets>(appearanceBatch.size).apply {
                add(this@RallaRaLinkArcBrackets)
            }
            dirty = true
            appearanceBatch.forEach {
                if (it is RallaRaLinkArcBrackets) {
                    links.add(it)
                    it.dirty = true
                }
            }
            links.forEach {
                drawDot(it, dotPaint, radius, transformMat, nativeCanvas)
            }
            return true
        }
        return false
    }

    /**
     * Only the line paint changes, so pickup and dot drawing keep their own color.
     */
    fun setPaintColor(color: Color) {
        linePaint.color = color
    }
}
