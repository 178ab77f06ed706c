package app.rallara

import android.graphics.Canvas
import android.graphics.Matrix
import h1.g0_2
import h1.i0_2
import h1.o_2
import h1.r1_2
import h1.x0_2
import h1.y0_2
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
        fun drawArcsInGroup(
            linksAppearances: UniqueArrayList<RallaRaLinkArcBrackets>,
            paint: x0_2,
            transformMat: Matrix,
            canvas: Canvas
        ) {
            val count = linksAppearances.size
            if (count <= 0) {
                return
            }

            // Holds the trunk start: the leftmost start x and the mean start y. mapPoints
            // overwrites these arrays with transformed coordinates.
            val startXList = FloatArray(2).apply {
                this[0] = linksAppearances.minOf { it.startX }
                this[1] = (linksAppearances.sumOf { it.startY.toDouble() } / count).toFloat()
            }
            val endXY = FloatArray(2 * count)
            val arcValue = FloatArray(2 * count)
            linksAppearances.forEachIndexed { index, it ->
                val offset = index * 2
                endXY[offset] = it.endX
                endXY[offset + 1] = it.endY
                arcValue[offset] = it.arcValue
                // Each arcValue is paired with the trunk y so it can be mapped as a point and read
                // back as an x.
                arcValue[offset + 1] = startXList[1]
            }

            transformMat.mapPoints(startXList)
            transformMat.mapPoints(endXY)
            transformMat.mapPoints(arcValue)

            // Corner radius of 12 map units, in screen units.
            val radius = transformMat.mapRadius(12f)

            val startX = startXList[0]
            val startY = startXList[1]
            var endX = endXY[0]
            var xRoot = arcValue[0]
            for (xI in 2 until endXY.size step 2) {
                endX = min(endXY[xI], endX)
                xRoot = min(arcValue[xI], xRoot)
            }

            val arcMaxX = max(0f, endX - startX)
            var rootMid = -1
            // A set, so links whose ends give the same clamped offset share one corner on the
            // trunk. rootMid ends as the last link whose end lies above the trunk.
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
            val arcMin = targets.minOf { abs(it) }
            val arcMax = targets.maxOf { abs(it) }

            // The trunk uses the preferred x only if the largest corner still fits before the
            // nearest end; otherwise it sits midway. A NaN arcValue makes xRoot NaN through min(),
            // so the comparison fails and the midpoint is used.
            xRoot = when (xRoot < (startX + arcMaxX - arcMax)) {
                true -> xRoot
                else -> startX + arcMaxX / 2
            }

            // j = moveTo, q = lineTo, i = arcTo
            val path = o_2.a().apply {
                j(startX, startY)
                q(xRoot - arcMin, startY)
                targets.forEach {
                    i(
                        makeBounds(xRoot - abs(it), startY + it, it),
                        if (it > 0f) 270f else 0f,
                        90f,
                        true
                    )
                }
            }
            var rootY = startY - radius

            for (index in 0 until count) {
                val xI = index * 2
                val x = endXY[xI]
                var y = endXY[xI + 1]

                // Once past the links above the trunk, the drawn extent restarts just below it.
                // With none above (rootMid = -1), this happens at index 0.
                if (index == rootMid + 1) {
                    rootY = startY + radius
                }
                val offset = clampOffset(startY, y, radius)
                // y becomes where the vertical run stops and the corner into the end begins, one
                // offset short of the end's height.
                y -= offset
                // The vertical run is only extended when this link reaches further from the trunk
                // than any earlier one, so overlapping segments are not redrawn.
                if (abs(y - startY) > abs(rootY - startY)) {
                    path.j(xRoot, rootY)
                    path.q(xRoot, y)
                    rootY = y
                }

                val arc = makeBounds(xRoot + abs(offset), y, offset)
                path.i(arc, if (offset > 0f) 90f else 180f, 90f, true)
                // Restart at the corner's end so the horizontal run to the end starts there and
                // not at the trunk.
                path.j(xRoot + abs(offset), endXY[xI + 1])
                path.q(x, endXY[xI + 1])
            }

            // The stroke width is scaled for this draw and restored afterwards, so the shared
            // paint keeps its own width.
            val strokeWidth = paint.x()
            paint.w(scaleRadius(strokeWidth, transformMat))
            // Drawing needs the path to be an h1.j_2, which supplies the platform path. Any other
            // path type throws.
            if (path is h1.j_2) {
                canvas.drawPath(path.s(), paint.j())
            } else {
                throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
            }
            paint.w(strokeWidth)
            path.reset()
        }

        private fun drawDot(
            arrow: MindLinkAppearance, paint: x0_2, radius: Float, transformMat: Matrix, canvas: Canvas ) {
            if (radius.isNaN() || radius <= 0) return

            val centerXY = floatArrayOf(arrow.endX, arrow.endY)
            transformMat.mapPoints(centerXY)

            // The radius is given in map units, so it scales with the transform like the end
            // point.
            val mappedRadius = transformMat.mapRadius(radius)

            canvas.drawCircle(centerXY[0], centerXY[1], mappedRadius, paint.j())
        }

        /**
         * A square of side 2·|arc| centred on (left, top), despite the names. For arc -12 at (50,
         * 80) it gives (38, 68, 62, 92).
         */
        fun makeBounds(left: Float, top:Float, arc: Float): g1.h_2 = abs(arc).let {
            val bounds = floatArrayOf(left - it, top - it, left + it, top + it)
            g1.h_2(bounds[0], bounds[1], bounds[2], bounds[3])
        }


        fun createDotPaint() = h1.i_2.a().apply {
            u(i0_2.c(4280649198L))
            t(y0_2.a.a())
        }

        fun createLinePaint() = h1.i_2.a().apply {
            u(g0_2.b.c())
            t(y0_2.a.b())
            w(4f)
            r(r1_2.b.c())
        }

        fun createPickupPaint() = h1.i_2.a().apply {
            u(i0_2.c(4280649198L))
            t(y0_2.a.b())
            w(2f)
            r(r1_2.b.c())
        }

        // util
        fun clampOffset(start: Float, end: Float, radius: Float): Float =
            max(-radius, min(radius , (end - start) / 2f))

        fun filterArcs(links: UniqueArrayList<MindLink>): UniqueArrayList<RallaRaLinkArcBrackets> =
            UniqueArrayList<RallaRaLinkArcBrackets>(links.size).apply {
                links.forEach {
                    if (it.appearance is RallaRaLinkArcBrackets) {
                        add(it.appearance as RallaRaLinkArcBrackets)
                    }
                }
            }

        /**
         * Returns NaN for an empty list. NaN entries count as Float.MAX_VALUE, so they lose to any
         * real value. If every entry is NaN, the result is Float.MAX_VALUE.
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

        /**
         * The result is kept within [2, 18]. A width of 4 under a 10× scale gives 40, which is
         * limited to 18.
         */
        fun scaleRadius(radius: Float, transformMat: Matrix): Float =
            max(min(transformMat.mapRadius(radius), 18f), 2f)
    }

    /**
     * Only the source card sets the line colour. Removing the target card has no effect.
     */
    override fun onLinkChanged(link: MindLink?) {
        onCardAdded(link?.sourceCard)
        onCardRemoved(link?.targetCard)
    }

    private val linePaint = createLinePaint()
    private val pickupPaint = createPickupPaint()
    private val dotPaint = createDotPaint()

    /**
     * NaN means no preferred trunk x, so the trunk is placed midway.
     */
    var arcValue = Float.NaN

    init {
        onLinkChanged(link)
    }

    override fun onCardAdded(card: MindCard?) {
        (card?.appearance as? RallaRaRoundRectCard)?.let {
            setPaintColor(it.styleId)
        }
    }

    override fun onCardRemoved(card: MindCard?) {
        // do nothing
    }

    /**
     * This link is always first, followed by every bracket link in the batch. All of them are
     * marked dirty and drawn as one group.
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

    override fun drawLinkHighlight(
        nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, pickupTransform: Matrix): Boolean {
        // Draws nothing unless this link is active. It still returns true.
        val activeLink = link?.state?.isActive == true
        if (activeLink) {
            // select all active links
            val activeAppearances = UniqueArrayList<RallaRaLinkArcBrackets>(appearanceBatch.size).apply {
                add(this@RallaRaLinkArcBrackets)
            }
            dirty = true
            appearanceBatch.forEach {
                val active = it.link?.state?.isActive == true
                if (it is RallaRaLinkArcBrackets && active) {
                    activeAppearances.add(it)
                    it.dirty = true
                }
            }
            drawArcsInGroup(activeAppearances, pickupPaint, pickupTransform, nativeCanvas)
        }
        return true
    }

    override fun copy(): MindLinkAppearance {
        // not implement now
        return RallaRaLinkArcBrackets(null)
    }

    fun drawWithRadius(nativeCanvas: Canvas, appearanceBatch: UniqueArrayList<MindLinkAppearance>, radius: Float, mapTransform: Matrix): Boolean {
        val done = drawLinks(nativeCanvas, appearanceBatch, mapTransform)
        // Dots are only drawn after the links, and only for a positive radius that is not NaN.
        if (done && !radius.isNaN() && radius > 0) {
            drawCircles(nativeCanvas, appearanceBatch, radius, mapTransform)
        }
        return done
    }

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

    fun setPaintColor(color: Long) {
        linePaint.u(color)
    }
}
