/*
 * Holds the content-to-screen transform of a mind map view and drives how it pans, zooms, flings
 * and fits to content. Gestures call transformMap and transformPickedUp, which edit mapMatrix and
 * pickupMatrix directly. centerAt, transformToRect and startFling instead hand a target to a
 * spring or fling animation, whose listeners rewrite mapMatrix each frame and ask the owner's
 * drawer to clear. Content bounds are rebuilt between startMindMapLayoutUpdate and
 * finishMindMapLayoutUpdate, which hold layoutLock, and those bounds limit panning and zooming
 * out. Subclasses draw the background and picked-up layers, and the transform and auto-fit flag
 * round-trip through XML.
 */
package mindmap

import app.scheduling.ParallelUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Looper
import android.util.Log
import app.diagnostics.XmlSerializable
import app.diagnostics.joinFloats
import app.diagnostics.parseFloatArray
import app.diagnostics.DimensionUtils
import app.rallara.RallaRaLayout2
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

abstract class MindMapAppearance(initialOwner: MindMap?) : XmlSerializable {

    /**
     * Card closest to the view center among those passed to considerNearest since the last
     * clearNearest; scaleMatrix uses its size to cap zooming in.
     */
    private var nearestAppearance: CardAppearance? = null
    /**
     * True while a fit-to-content spring runs, so that an uncancelled finish turns auto-fit back
     * on.
     */
    private var autoFitting = false
    /**
     * Reciprocal of the spring's end value, turning the spring position into a 0..1 interpolation
     * fraction.
     */
    private var inverseScale = 0f
    /**
     * Last gesture velocity in pixels per millisecond, set by transformMap and consumed by
     * startFling.
     */
    private var flingX = 0f
    private var flingY = 0f

    var owner: MindMap? = initialOwner
    var baseScale = 25f
    var margin = 25f
    /**
     * NaN until setSize is called; transformToRect does nothing while either size is NaN.
     */
    var width = Float.NaN
        private set
    var height = Float.NaN
        private set
    private var nearestDistance = Float.NaN
    /**
     * Maps content coordinates to view pixels; the getters hand out copies, so callers can't
     * change it by accident.
     */
    private val mapMatrix = Matrix()
    private val autoFitFlag = AtomicBoolean(false)
    /**
     * Start and end values of the matrix being animated, captured by animateToMat.
     */
    private val startValues = FloatArray(9)
    private val endValues = FloatArray(9)
    private val animator = SpringAnimation(FloatValueHolder())
    private val zoomListener = ZoomListener()
    /**
     * Map matrix at the start of a fling; each fling frame restarts from it, so offsets don't pile
     * up.
     */
    private val pickupStartMatrix = Matrix()
    /**
     * Unit direction of the current fling, multiplied by the scalar fling distance on every frame.
     */
    private var flingDirX = 1f
    private var flingDirY = 1f
    private val flingAnimator = FlingAnimation(FloatValueHolder())
    private val panListener = PanListener()
    private val pickupMatrix = Matrix()
    /**
     * Content bounds in content coordinates; NaN means no card has been included since the last
     * clear.
     */
    var contentLeft = Float.NaN
        private set
    var contentTop = Float.NaN
        private set
    private var contentRight = Float.NaN
    private var contentBottom = Float.NaN
    /**
     * Held from a successful startMindMapLayoutUpdate until finishMindMapLayoutUpdate, so layout
     * passes don't overlap.
     */
    private val layoutLock = ReentrantLock()

    var isAutoFit: Boolean
        get() = autoFitFlag.get()
        set(value) {
            autoFitFlag.set(value)
        }

    val innerBottom: Float
        get() {
            // The inner rectangle insets the view by 2.5% on each side; for a width of 1000 it
            // spans 25..975, so centerX is 500.
            return height * 0.975f
        }

    val innerLeft: Float
        get() {
            return width * 0.05f / 2.0f
        }

    val innerRight: Float
        get() {
            return width * 0.975f
        }

    val innerTop: Float
        get() {
            return height * 0.05f / 2.0f
        }

    val centerX: Float
        get() {
            return (this.innerLeft + this.innerRight) / 2.0f
        }

    val centerY: Float
        get() {
            return (this.innerTop + this.innerBottom) / 2.0f
        }

    // Screen distance from the view center to the mapped bounds of the card (0 if the center lies inside).
    fun getDistanceTo(appearance: CardAppearance): Float {
        val fArr = floatArrayOf(
            appearance.centerX - appearance.width / 2.0f,
            appearance.centerY - appearance.height / 2.0f,
            appearance.centerX + appearance.width / 2.0f,
            appearance.centerY + appearance.height / 2.0f
        )
        mapMatrix.mapPoints(fArr)
        val f = width / 2.0f
        val f2 = height / 2.0f
        val f3: Float
        val f4: Float
        if (fArr[0] > f) {
            f3 = fArr[0] - f
        } else if (fArr[2] < f) {
            f3 = f - fArr[2]
        } else {
            f3 = 0.0f
        }
        if (fArr[1] > f2) {
            f4 = fArr[1] - f2
        } else if (fArr[3] < f2) {
            f4 = f2 - fArr[3]
        } else {
            f4 = 0.0f
        }
        return hypot(f3, f4)
    }

    /**
     * Drives the spring animation that moves mapMatrix from startValues to endValues.
     */
    private inner class ZoomListener :
        DynamicAnimation.OnAnimationEndListener, DynamicAnimation.OnAnimationUpdateListener {
        override fun onAnimationEnd(
            b_: DynamicAnimation<*>,
            z: Boolean,
            f: Float,
            f2: Float
        ) {
            // The second argument is the canceled flag, so only a fit that runs to its end
            // restores auto-fit; a gesture that cancels the spring leaves it off.
            if (!z && autoFitting) {
                isAutoFit = true
            }
            autoFitting = false
        }

        override fun onAnimationUpdate(
            b_: DynamicAnimation<*>,
            f: Float,
            f2: Float
        ) {

            // The spring value f goes from 0 to timeS, so f * inverseScale goes from 0 to 1. For
            // example, with timeS 200 and f 100, each of the nine entries sits halfway between its
            // start and end value.
            val fArr = FloatArray(9)
            for (i in 0..8) {
                fArr[i] = ((endValues[i] - startValues[i]) * inverseScale * f
                        + startValues[i])
            }
            mapMatrix.setValues(fArr)
            owner?.owner?.clearDrawer()

        }
    }

    /**
     * Listener of the fling animation: moves the map while it runs and resets the fling velocity when it ends.
     */
    private inner class PanListener :
        DynamicAnimation.OnAnimationEndListener, DynamicAnimation.OnAnimationUpdateListener {
        // Register with DynamicAnimation to receive EndActions
        override fun onAnimationEnd(
            b_: DynamicAnimation<*>, z: Boolean,
            f: Float, f2: Float
        ) {
            flingX = 0f
            flingY = 0f
        }

        // Register with DynamicAnimation to receive UpdateActions
        override fun onAnimationUpdate(
            b_: DynamicAnimation<*>, f: Float,
            f2: Float
        ) {
            // f is the distance the fling has covered so far; splitting it along the unit
            // direction gives the x and y offsets from the starting matrix.
            val f_x = f * flingDirX
            val f_y = f * flingDirY
            mapMatrix.set(pickupStartMatrix)

            // Constrained, so a fling can't push the content out past the edge limits that
            // translateMatrix enforces.
            translateMatrix(mapMatrix, f_x, f_y, true)
            owner?.owner?.clearDrawer()

        }
    }

    companion object {

        fun createDefault(): RallaRaLayout2 {
            return RallaRaLayout2()
        }

        fun createFromXml(parser: XmlPullParser): MindMapAppearance? {
            val type = parser.getAttributeValue(null, "type")
            // Only "RallaRaMap" is recognized; any other or missing type yields null.
            if (type == "RallaRaMap") {
                return RallaRaLayout2()
            }
            return null
        }
    }

    /**
     * A stiff, slightly underdamped spring gives a short settle with little overshoot; the fling
     * decays at friction 1.
     */
    init {
        val spring = SpringForce()
        spring.dampingRatio = 0.9f
        spring.stiffness = 4000.0f

        animator.addEndListener(zoomListener)
        animator.addUpdateListener(zoomListener)
        animator.spring = spring

        flingAnimator.addEndListener(panListener)
        flingAnimator.addUpdateListener(panListener)
        flingAnimator.friction = 1.0f
    }

    val mapTransform: Matrix
        get() {
            return Matrix(mapMatrix)
        }

    val pickupTransform: Matrix
        get() {
            return Matrix(pickupMatrix)
        }

    val context: Context?
        get() {
            // Walks owner, then the owner's owner, then its reading manager; a null at any step
            // yields a null context.
            val owner = owner
            if (owner != null) {
                val homeCanvas = owner?.owner
                if (homeCanvas != null) {
                    val readingManager = homeCanvas.getReadingManager()
                    if (readingManager != null) {
                        return readingManager.context
                    }
                }
            }
            return null
        }

    fun invertMap(inverse: Matrix): Boolean {
        return mapMatrix.invert(inverse)

    }

    fun isSizeValid(): Boolean {
        // NaN sizes fail too, since any comparison with NaN is false.
        return width >= 0.5f && height >= 0.5f

    }

    fun draw(nativeCanvas: Canvas) {
        // The draw works on copies of both matrices, so an animation frame that changes them while
        // drawing is under way doesn't change what is drawn.
        val mapTransform = mapTransform
        val pickupTransform = pickupTransform
        // Reset before drawing, so any considerNearest calls made while the layers draw choose
        // from this frame only.
        clearNearest()
        drawLayers(nativeCanvas, mapTransform, pickupTransform)
        onDrawFinished()

    }

    fun drawLayers(
        nativeCanvas: Canvas,
        mapTransform: Matrix,
        pickupTransform: Matrix
    ): Boolean {
        // If the background fails, the pickup layer is skipped and false is returned.
        if (!drawBackground(nativeCanvas, mapTransform)) {
            return false
        }
        if (!drawPickup(nativeCanvas, mapTransform, pickupTransform)) {
            return false
        }
        return true

    }

    open fun clearNearest() {
        nearestAppearance = null

    }

    open fun considerNearest(ca: CardAppearance) {
        val distance = getDistanceTo(ca)
        // On equal distances the first card seen is kept; nearestDistance is only read once a card
        // has been set.
        if (nearestAppearance == null || distance < nearestDistance) {
            nearestAppearance = ca
            nearestDistance = distance
        }

    }

    open fun onDrawFinished() {
    }

    abstract fun drawBackground(nativeCanvas: Canvas, mapTransform: Matrix): Boolean

    abstract fun drawPickup(nativeCanvas: Canvas, mapTransform: Matrix, pickupTransform: Matrix): Boolean

    abstract fun isLayoutReady(): Boolean

    /**
     * Grows the content bounds by the card's box, centerX ± width/2 by centerY ± height/2.
     */
    open fun includeAppearance(cardAppearance: CardAppearance)
    {
        val halfW = cardAppearance.width / 2.0f
        val halfH = cardAppearance.height / 2.0f
        expandContentBounds(cardAppearance.centerX - halfW, cardAppearance.centerY - halfH,
            cardAppearance.centerX + halfW, cardAppearance.centerY + halfH)

    }

    /**
     * Must follow a startMindMapLayoutUpdate that returned true; the refit runs before the lock is
     * released. If unlock throws because the lock isn't held, the exception is only logged.
     */
    open fun finishMindMapLayoutUpdate() {
        try
        {
            if (this.isAutoFit) {
                this.transformToContent()
            }
            layoutLock.unlock()

        }
        catch(e:Exception)
        {
            Log.i("touch_mind", "MindMapAppearance.finishMindMapLayoutUpdate() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }

    }

    fun panToCard(cardAppearance: CardAppearance, animated: Boolean = true)
    {
        cancelAllTranslateAnimate()

        val inverse = Matrix()
        invertMap(inverse)
        val nativeWidth = inverse.mapRadius(width)
        val nativeHeight = inverse.mapRadius(height)
        val horizOffset = if (nativeWidth > 0.0f) 0.0f else cardAppearance.width / 2 + margin
        val vertOffset = if (nativeHeight > 0.0f) 0.0f else cardAppearance.height / 2 + margin
        // Auto-fit is switched off so that a later setSize or layout finish doesn't refit away
        // from the card.
        isAutoFit = false
        centerAt(cardAppearance.centerX - horizOffset, cardAppearance.centerY - vertOffset,
            animated)

    }

    override fun readFromXml(parser: XmlPullParser) {
        // The parser must sit on the Appearance start tag; it then reads children until the
        // matching end tag or the end of the document.
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "Appearance") {
            return

        }
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                if (eventType != XmlPullParser.END_TAG || parser.name != "Appearance") {
                    eventType = parser.next()
                } else {
                    return
                }
            } else {
                val name = parser.name
                if (name == "MapTransformer") {
                    // nextText leaves the parser on the child's end tag, and the next() at the
                    // bottom of the loop moves past it.
                    val mapTransform = parser.nextText()?.let { parseFloatArray(it) }
                    if (mapTransform != null) {
                        mapMatrix.setValues(mapTransform)
                    }
                } else if (name == "AutoFit") {
                    // The strict parse accepts only "true" or "false"; anything else leaves the
                    // flag as it was.
                    var autoFit = parser.nextText()?.toBooleanStrictOrNull()
                    if (autoFit != null) {
                        this.isAutoFit = autoFit
                    }
                }

                eventType = parser.next()
            }
        }

    }

    fun saveMapToPickup() {
        pickupMatrix.set(mapMatrix)
    }

    /**
     * Writes only the child elements, the nine matrix values and the auto-fit flag, which
     * readFromXml reads back; the caller writes the enclosing tag.
     */
    override fun writeToXml(
        ser: XmlSerializer,
        extAttr: Map<String, String>
    ) {
        ser.startTag(null, "MapTransformer")
        val fArr = FloatArray(9)
        mapMatrix.getValues(fArr)
        ser.text(joinFloats(fArr))
        ser.endTag(null, "MapTransformer")
        ser.startTag(null, "AutoFit")
        ser.text(isAutoFit.toString())
        ser.endTag(null, "AutoFit")

    }

    /**
     * NaN marks an unused argument. Translation and scaling are applied separately and each turns
     * auto-fit off, while running animations are cancelled first.
     */
    fun transformMap(
        translateX: Float = Float.NaN, translateY: Float = Float.NaN,
        factorX: Float = Float.NaN, centerX: Float = Float.NaN,
        centerY: Float = Float.NaN, flingDurationMS: Long = -1
    ) {
        cancelAllTranslateAnimate()
        if (!(translateX.isNaN() && translateY.isNaN())) {
            val xOff = if (translateX.isNaN()) 0.0f else translateX
            val yOff = if (translateY.isNaN()) 0.0f else translateY
            // Shifts under 0.01 px on both axes are ignored and keep auto-fit on, but a velocity
            // is still recorded from them.
            if (abs(xOff) > 0.01f || abs(yOff) > 0.01f) {
                translateMatrix(mapMatrix, xOff, yOff, true)
                this.isAutoFit = false
            }
            if (flingDurationMS > 0) {
                // Velocity in px/ms. For example, a 50 px drag over 25 ms gives 2, which
                // startFling turns into 2000 px/s.
                val xVel = xOff / flingDurationMS
                val yVel = yOff / flingDurationMS
                flingX = xVel
                flingY = yVel
            }
        }
        if (!factorX.isNaN() && factorX != 1.0f) {
            scaleMatrix(mapMatrix, factorX, centerX, centerY)
            this.isAutoFit = false
        }

    }

    fun transformPickedUp(
        translateX: Float = Float.NaN, translateY: Float = Float.NaN,
        factorX: Float = Float.NaN, centerX: Float = Float.NaN,
        centerY: Float = Float.NaN
    ) {
        // Unconstrained, unlike map panning: a picked-up item may move anywhere.
        if (!(translateX.isNaN() && translateY.isNaN())) {
            translateMatrix(
                pickupMatrix, if (translateX.isNaN()) 0.0f else translateX,
                if (translateY.isNaN()) 0.0f else translateY, false
            )
        }
        if (!factorX.isNaN()) {
            scaleMatrix(pickupMatrix, factorX, centerX, centerY)
        }
    }

    fun centerAt(x: Float, y: Float, animated: Boolean)
    {
        // NaN is rejected here because it would make every matrix entry NaN.
        if (x.isNaN() || y.isNaN()) {
            throw IllegalArgumentException("x=$x, y=$y")
        }
        val inverse = Matrix()
        mapMatrix.invert(inverse)
        val centerPoint = floatArrayOf(centerX, centerY)
        val targetPoint = floatArrayOf(x, y)
        mapMatrix.mapPoints(targetPoint)
        // The spring's end value is the larger on-screen distance on either axis, in pixels, so
        // longer moves get a longer value range. A non-animated call, or a point already centered,
        // jumps at once.
        val maxTime = if (animated) max(
            abs(centerPoint[0] - targetPoint[0]), max(
                abs(centerPoint[1] - targetPoint[1]),
                0.0f
            )
        ) else 0.0f
        val finalMatrix = Matrix()
        finalMatrix.set(mapMatrix)
        // Moving in screen space by the gap between the mapped point and the view center leaves
        // the scale unchanged.
        finalMatrix.postTranslate(centerX - targetPoint[0], centerY - targetPoint[1])
        if (maxTime > 0.0f) {
            animateToMat(finalMatrix, maxTime)
        } else {
            mapMatrix.set(finalMatrix)
        }

    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // A resize refits the content while auto-fit is on, so it stays framed.
        if (isAutoFit) {
            transformToContent()
        }
    }

    fun transformToContent() {
        cancelAllTranslateAnimate()
        // NaN width or height means the bounds are empty, and there is nothing to fit.
        if (getContentWidth().isNaN() || getContentHeight().isNaN()) {
            return

        }
        autoFitting = true
        transformToRect(contentLeft, contentTop, contentRight, contentBottom)

    }

    fun transformToRect(left: Float, top: Float, right: Float, bottom: Float, animated: Boolean = true) {
        if (left > right || top > bottom || left.isNaN() || top.isNaN() || right.isNaN() || bottom.isNaN()) {
            throw IllegalArgumentException("left=$left, top=$top, right=$right, bottom=$bottom")
        }
        // Built from identity rather than from mapMatrix, so the result depends only on the
        // rectangle and the view size.
        val matrix = Matrix()
        if (width.isNaN() || height.isNaN()) {
            autoFitting = false
            return

        }
        val parent = floatArrayOf(innerLeft, innerTop, innerRight, innerBottom)
        val rect = floatArrayOf(left, top, right, bottom)
        mapMatrix.mapPoints(rect)
        // The animation range is the largest screen-pixel difference between the rectangle's
        // current mapped edges and the inner rectangle's edges.
        val maxD = if (animated) max(
            abs(rect[0] - parent[0]),
            max(
                abs(rect[1] - parent[1]),
                max(abs(rect[2] - parent[2]), max(abs(rect[3] - parent[3]), 0.0f))
            )
        ) else 0f
        val centerX = (left + right) / 2.0f
        val centerY = (top + bottom) / 2.0f
        // For a 1000×800 view and a 500×200 rectangle at the origin, q = min(2, 4) × 0.95 = 1.9.
        // Scaling about (250, 100) and then translating by (500−250, 400−100) places the
        // rectangle's center at the view center.
        val q = min(
            width / (right - left),
            height / (bottom - top)
        ) * 0.95f
        matrix.postScale(q, q, centerX, centerY)
        matrix.postTranslate(this.centerX - centerX, this.centerY - centerY)
        if (maxD > 0.0f) {
            animateToMat(matrix, maxD)
        } else {
            // The instant path clears autoFitting here because no end listener will run.
            autoFitting = false
            mapMatrix.set(matrix)
        }

    }

    fun translateMatrix(
        matrix: Matrix,
        translateX: Float,
        translateY: Float,
        constrain: Boolean
    ) {
        var xOff = translateX
        var yOff = translateY
        // Bounds are mapped through the moved matrix. If they are NaN, every comparison below is
        // false and the offset passes unchanged.
        if (constrain) {
            val temp = Matrix(matrix)
            temp.postTranslate(xOff, yOff)
            val bound = floatArrayOf(contentLeft, contentTop, contentRight, contentBottom)
            temp.mapPoints(bound)
            if (xOff < 0.0f) {
                val right = width * 0.1f
                // Moving left stops once the content's right edge reaches 10% of the width. For a
                // width of 1000, if the edge would land at 60, then extra = 40 and xOff grows by
                // 40, so the edge ends at 100.
                val extra = right - bound[2]
                if (extra >= 0.0f) {
                    xOff = Math.max(xOff, xOff + extra)
                }
            } else if (xOff > 0.0f) {
                // Moving right stops once the content's left edge reaches 90% of the width; the
                // vertical checks below do the same with 10% and 90% of the height.
                val right2 = width * 0.9f
                val extra2 = bound[0] - right2
                if (extra2 >= 0.0f) {
                    xOff = Math.min(xOff, xOff - extra2)
                }
            }
            if (yOff < 0.0f) {
                val under = height * 0.1f
                val extra3 = under - bound[3]
                if (extra3 >= 0.0f) {
                    yOff = Math.max(yOff, yOff + extra3)
                }
            } else if (yOff > 0.0f) {
                val over = height * 0.9f
                val extra4 = bound[1] - over
                if (extra4 >= 0.0f) {
                    yOff = Math.min(yOff, yOff - extra4)
                }
            }
        }
        matrix.postTranslate(xOff, yOff)
    }

    fun scaleMatrix(matrix: Matrix, factor: Float, focusX: Float, focusY: Float) {
        var f = factor
        val temp = FloatArray(9)
        matrix.getValues(temp)
        // temp[0] is the x scale entry, taken as the current zoom; newF is the zoom the factor
        // would produce.
        val newF = temp[0] * f
        if (f < 1.0f) {
            // The zoom-out floor is half the scale that fits the content, and never above 0.5. For
            // content 4000 wide in a 1000 px view it is 0.125, so at zoom 0.2 a factor of 0.5
            // becomes 0.625. With empty bounds the floor is NaN and nothing is clamped.
            val minScale = min(
                min(
                    width / getContentWidth(),
                    height / getContentHeight()
                ) * 0.5f, 0.5f
            )
            if (minScale > newF) {
                f = min(minScale / temp[0], 1.0f)
            }
        } else if (f > 1.0f) {
            // The zoom-in ceiling is 8, or 0.7 times the scale at which the nearest card would
            // fill the view. max with 1 stops a zoom-in gesture from ever zooming out.
            var maxScale = 8.0f
            val appearance = nearestAppearance
            if (appearance != null) {
                val nearWidth = appearance.width
                val nearHeight = appearance.height
                if (!nearWidth.isNaN() && !nearHeight.isNaN()) {
                    maxScale = 0.7f * max(
                        width / nearWidth,
                        height / nearHeight
                    )
                }
            }
            if (newF > maxScale) {
                f = max(maxScale / temp[0], 1.0f)
            }
        }

        // Scales about the gesture focus when one is given, otherwise about the origin.
        if (!focusX.isNaN() && !focusY.isNaN()) {
            matrix.postScale(f, f, focusX, focusY)
        } else {
            matrix.postScale(f, f)
        }
    }

    // Interpolates the map matrix towards endMatrix while the spring runs from 0 to timeS.
    fun animateToMat(endMatrix: Matrix, timeS: Float) {
        mapMatrix.getValues(startValues)
        endMatrix.getValues(endValues)
        // The spring runs from 0 to timeS, and ZoomListener multiplies by this reciprocal to get
        // the interpolation fraction.
        inverseScale = 1 / timeS
        animator.setStartValue(0.0f)
        val a_: () -> Unit = { animator.animateToFinalPosition(timeS) }
        // DynamicAnimation must be started from the main thread, so calls from other threads are
        // handed to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            ParallelUtils.launchMain { a_() }
        }
        else
        {
            a_()
        }

    }

    fun expandContentBounds(left: Float, top: Float, right: Float, bottom: Float) {
        // The first rectangle sets the bounds from NaN; later ones only widen them. min and max
        // let either corner order work, so (10, 0, −5, 20) adds x −5..10 and y 0..20.
        contentLeft = if (contentLeft.isNaN()) {
            min(left, right)
        } else {
            min(contentLeft, min(left, right))
        }
        contentTop = if (contentTop.isNaN()) {
            min(top, bottom)
        } else {
            min(contentTop, min(top, bottom))
        }
        contentRight = if (contentRight.isNaN()) {
            max(left, right)
        } else {
            max(contentRight, max(left, right))
        }
        contentBottom = if (contentBottom.isNaN()) {
            max(top, bottom)
        } else {
            max(contentBottom, max(top, bottom))
        }

    }

    fun getContentWidth(): Float {
        // NaN while the bounds are clear, which transformToContent uses as its empty test.
        return (contentRight - contentLeft).absoluteValue

    }

    fun getContentHeight(): Float {
        return (contentBottom - contentTop).absoluteValue

    }

    open fun startMindMapLayoutUpdate(): Boolean  {
        try
        {
            // Waits at most 100 ms for a layout already in progress. On success the bounds are
            // cleared so includeAppearance can rebuild them, and the caller must then call
            // finishMindMapLayoutUpdate.
            if (layoutLock.tryLock(100, TimeUnit.MILLISECONDS))
            {
                clearContentBounds()
                return true
            }
        }
        catch(e:Exception)
        {
            Log.i("touch_mind", "MindMapAppearance.startMindMapLayoutUpdate() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return false
    }

    fun cancelAllTranslateAnimate() {
        // Cancelling has the same main-thread rule as starting. A cancelled spring reports
        // canceled = true, so a fit cut short this way doesn't restore auto-fit.
        val a_: () -> Unit = {

            if (flingAnimator.isRunning)
                flingAnimator.cancel()
            if (animator.isRunning)
                animator.cancel()

        }
        if (Looper.myLooper() != Looper.getMainLooper())
        {

            ParallelUtils.launchMain { a_() }
        }
        else
        {
            a_()
        }

    }

    fun setContentBounds(left: Float, top: Float, right: Float, bottom: Float) {
        contentLeft = left
        contentTop = top
        contentRight = right
        contentBottom = bottom

    }

    fun clearContentBounds() {
        setContentBounds(Float.NaN, Float.NaN, Float.NaN, Float.NaN)

    }

    fun startFling() {
        cancelAllTranslateAnimate()
        // Speed in px/ms. The 0.2 threshold is compared in dp when a context is available, so slow
        // drags end without a fling.
        val hypot = hypot(flingX.toDouble(), flingY.toDouble()).toFloat()
        val context = context
        val dpMovement = if (context != null) DimensionUtils.pxToDp(hypot, context) else hypot
        if (dpMovement > 0.2f) {
            // Normalized direction. Dividing is safe here, because passing the threshold means
            // hypot is positive.
            flingDirX = flingX / hypot
            flingDirY = flingY / hypot
            pickupStartMatrix.set(mapMatrix)
            flingAnimator.setStartValue(0.0f)
            // Scaled from per-millisecond to per-second velocity, which the fling animation
            // expects.
            flingAnimator.setStartVelocity(hypot * 1000)
            flingAnimator.start()
        }

    }
}
