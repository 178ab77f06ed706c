/*
 * Keeps a stroke as a list of sampled pen points and turns it into a filled outline whose edges
 * sit at a fixed offset across the main direction of travel. Points come in by reading, appending
 * or splitting. refreshPoints passes each neighbouring pair through drawRangeScaled and
 * buildSegmentPath, which add edge points to the left and right lists of pointCache and set each
 * point's bounds. In pad mode, finishCurve then joins those lists into path, and it sets the pen
 * bounds in every mode. The enabled flag records whether path is current, and ensurePath rebuilds
 * it before drawing. The same data is drawn to a Canvas or a PDF stream, transformed, hit-tested,
 * saved in two binary layouts and cut into new pens around an erased area.
 */
package app.paint.steel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import bezier.BezierCurve
import binary.DataReader
import binary.DataWriter
import app.ocr.PdfRenderer
import com.obtenor.paint.PaintView
import com.obtenor.paint.action.Action
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.FunPen
import com.obtenor.paint.drawable.MarkFunPen
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.NoteLinks
import com.obtenor.paint.gson.NoteMaterialInfo
import com.obtenor.paint.gson.PenInfo
import com.obtenor.paint.gson.material.FunPenInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.LeastSquareMethod
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.atan
import java.awt.geom.AffineTransform
import java.awt.Color
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfGState

/**
 * Relies on PenStroke for points, enabled, state, curve and the halfWidth, alpha and color
 * accessors. The secondary constructor applies a PenInfo after the primary constructor has run.
 */
class SteelPen(context: Context, manager: PanelManager) : PenStroke(context, manager) {
    /**
     * Page-space bounds of the whole stroke. Inside this class it is changed only through
     * setBounds, and getBounds returns a copy of it.
     */
    @JvmField
    val bounds = Rect()

    /**
     * Outline in page coordinates, filled with the winding rule. finishCurve(true) replaces this
     * object and finishCurve(false) rewinds it, so a reference held elsewhere goes stale after a
     * per-point rebuild.
     */
    @JvmField
    var path = Path().apply {
        fillType = Path.FillType.WINDING
    }

    /**
     * Copy of path taken at the first transform call and not updated after that. Every later
     * transform maps this first outline rather than building on the previous result.
     */
    @JvmField
    var transformedPath: Path? = null

    /**
     * Bounds captured at the first transform call. Like transformedPath, it is the fixed source
     * that each new matrix is applied to.
     */
    @JvmField
    var cachedBounds: Rect? = null

    /**
     * Link data. writeToStream serializes it after the stroke only when it is non-null.
     */
    @JvmField
    var noteInfo: NoteMaterialInfo? = null

    /**
     * Holds the left and right edge lists that buildSegmentPath appends to and that finishCurve
     * and exportToPdf read. Both readers drop it after use, and it is created again on demand.
     */
    @JvmField
    var pointCache: BezierState? = null

    constructor(context: Context, manager: PanelManager, info: PenInfo) : this(context, manager) {
        setPenInfo(info)
    }

    /**
     * Rebuilds the edge lists from scratch by clearing them and calling drawRangeScaled for each
     * pair (i, i + 1). On the last call the end index equals the point count, which
     * drawRangeScaled rejects, so 3 points give segments 0–1 and 1–2 only. path is not built here;
     * finishCurve must follow.
     */
    @Synchronized
    fun refreshPoints() {
        if (pointCache == null) {
            pointCache = BezierState()
        }
        pointCache?.let {
            it.leftPoints?.clear()
            it.rightPoints?.clear()
        }
        // enabled is set before the early return, so an empty pen also counts as built.
        enabled = true
        val totalPoints = points.size
        if (totalPoints <= 0) {
            return
        }
        val firstPoint = points[0]
        // A first point narrower than half of halfWidth gets widthFactor(halfWidth) instead. For
        // example, with halfWidth 6 any first width under 3 is replaced.
        if (firstPoint.width < halfWidth / 2) {
            firstPoint.width = widthFactor(halfWidth)
        }
        // Only the side effects of buildSegmentPath matter here, so a default ShapeMatrix and no
        // canvas are passed.
        val dummyShape = ShapeMatrix()
        var i = 0
        while (i < totalPoints) {
            val start = i
            i += 1
            drawRangeScaled(null, start, i, dummyShape, halfWidth)
        }
    }

    override fun getColor(): Int = penInfo.color

    /**
     * Returns penInfo's width as is, with no halving.
     */
    override fun getHalfWidth(): Float = penInfo.getWidth()

    override fun getPenType(): PanelManager.PenType = PanelManager.PenType.TYPE_STEEL_PEN

    /**
     * Only isFastMode() decides the alpha; the type argument is not read. readFromStream calls
     * this and then assigns its own alpha, which replaces the value set here.
     */
    override fun setPenType(type: PanelManager.PenType) {
        if (isFastMode()) {
            penInfo.alpha = 0x78 // 120
        } else {
            penInfo.alpha = 0xFF
        }
    }

    override fun getPointCount(): Int = points.size

    /**
     * Creates the link data lazily. Once it exists, writeToStream adds the note-link flag and the
     * JSON after the stroke.
     */
    override fun ensureNoteInfo() {
        if (noteInfo == null) {
            noteInfo = NoteMaterialInfo()
            noteInfo?.let {
                it.link = NoteLinks()
            }
        }
    }

    override fun getNoteInfo(): NoteMaterialInfo? {
        return noteInfo
    }

    /**
     * Rect.set copies the four values, so later changes to r do not reach the pen.
     */
    override fun setBounds(r: Rect) {
        bounds.set(r)
    }

    /**
     * Write order: alpha, halfWidth, color, point count, the 12-byte points, id, the constant 18,
     * order, group, a 1/0 bottom flag, a type mask and, when noteInfo exists, its JSON string.
     * readFromStream takes its fixed 12-byte header branch when storageInfo.i equals the "1"
     * returned here.
     */
    @Throws(IOException::class)
    override fun writeToStream(dataWriter: DataWriter): String {
        Utils.writeToStream(alpha, dataWriter)
        Utils.writeToStream(halfWidth, dataWriter)
        Utils.writeToStream(color, dataWriter)
        Utils.writeToStream(points.size, dataWriter)
        writePoints(dataWriter)
        // An id of 0 is replaced before writing, and the new id stays on the pen.
        if (id == 0) {
            id = Material.generateId(panelManager)
        }
        Utils.writeToStream(id, dataWriter)
        // format version
        Utils.writeToStream(18, dataWriter)
        Utils.writeToStream(order, dataWriter)
        Utils.writeToStream(group, dataWriter)
        Utils.writeToStream(if (penInfo.isBottom) 1 else 0, dataWriter)
        // types is a bit mask in which only the note-link flag is ever set here. readFromStream
        // compares the whole int with that flag.
        var types = 0
        if (noteInfo != null) {
            types = types or Material.noteLinkFlag()
        }
        Utils.writeToStream(types, dataWriter)
        if (noteInfo != null) {
            val gson = Utils.gsonToString(noteInfo)
            Utils.writeOutputStreamString(dataWriter, gson)
        }
        return "1"
    }

    /**
     * ensurePath runs first so the outline and per-point bounds exist, though only version, header
     * values and raw points are written.
     */
    @Throws(IOException::class)
    override fun writeLegacy(out: DataWriter): Boolean {
        // The write order must match the non-zero version branch of loadLegacy.
        ensurePath()
        // The header is five 4-byte values: version, count, color, halfWidth as float bytes and
        // alpha.
        out.write(Utils.intToByteArray(version))
        out.write(Utils.intToByteArray(points.size))
        out.write(Utils.intToByteArray(color))
        out.write(Utils.floatToByte(halfWidth))
        out.write(Utils.intToByteArray(alpha))
        writePoints(out)
        return true
    }

    /**
     * Reads one of two older layouts, chosen by version. Version 0 holds count, color and width,
     * then per point x, y, width and one extra int, then a second point list with x, y and two
     * ints that is read and discarded. Any other version holds a leading int, count, color, width
     * and alpha, then x, y and width per point. Points are appended to the existing list.
     */
    @Throws(IOException::class)
    override fun readLegacyStream(inputStream: DataReader): Boolean {
        val buffer = ByteArray(4)
        var alpha: Int
        val size: Int
        val color: Int
        val width: Float
        if (version == 0) {
            size = Utils.readInputStreamInt(inputStream, buffer)
            color = Utils.readInputStreamInt(inputStream, buffer)
            width = Utils.readInputStreamFloat(inputStream, buffer)
            var i = 0
            while (i < size) {
                val point = PenPoint()
                point.x = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                point.y = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                point.width = Utils.readInputStreamFloat(inputStream, buffer)
                // The fourth value of each point is read only to move the stream forward.
                Utils.readInputStreamInt(inputStream, buffer)
                points.add(point)
                i += 1
            }
            // the backward points of this format are read and skipped
            val backwardSize = Utils.readInputStreamInt(inputStream, buffer)
            var i2 = 0
            while (i2 < backwardSize) {
                val point = PenPoint()
                point.x = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                point.y = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                Utils.readInputStreamInt(inputStream, buffer)
                Utils.readInputStreamInt(
                    inputStream,
                    buffer
                )
                i2 += 1
            }
            // This layout carries no alpha, so the stroke becomes fully opaque.
            alpha = 255
        } else {
            // This skips the leading int that saveLegacy writes from version.
            inputStream.read(buffer)
            size = Utils.readInputStreamInt(inputStream, buffer)
            color = Utils.readInputStreamInt(inputStream, buffer)
            width = Utils.readInputStreamFloat(inputStream, buffer)
            alpha = Utils.readInputStreamInt(inputStream, buffer)
            // When isImmediate() is true, bounds are left to finishCurve, which unions the
            // per-point rects. Otherwise they come from the raw positions.
            val deferBounds = isImmediate()
            var left = 0f
            var right = 0f
            var top = 0f
            var bottom = 0f
            var i = 0
            while (i < size) {
                val point = PenPoint()
                point.x = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                point.y = Utils.readInputStreamFloat(
                    inputStream,
                    buffer
                )
                // top holds the smallest x, left the largest x, bottom the smallest y and right
                // the largest y, so the Rect below is (minX, minY, maxX, maxY). Points (5, 9) then
                // (2, 12) give Rect(2, 9, 5, 12). setBounds runs after every point, so the last
                // call covers them all.
                if (!deferBounds) {
                    if (i == 0) {
                        top = point.x
                        left = top
                        bottom = point.y
                        right = bottom
                    } else {
                        if (point.x < top) {
                            top = point.x
                        } else if (point.x > left) {
                            left = point.x
                        }
                        if (point.y < bottom) {
                            bottom = point.y
                        } else if (point.y > right) {
                            right = point.y
                        }
                    }
                    setBounds(
                        Rect(
                            top.toInt(),
                            bottom.toInt(),
                            left.toInt(),
                            right.toInt()
                        )
                    )
                }
                // Width is read after the bounds update, so these bounds ignore stroke thickness.
                point.width = Utils.readInputStreamFloat(inputStream, buffer)
                points.add(point)
                i += 1
            }
        }
        path.fillType = Path.FillType.WINDING
        penInfo.color = color
        penInfo.width = width
        penInfo.alpha = alpha
        createPaint().color = color
        var needsFinish = false
        // In immediate mode the outline is built now and enabled ends true. Otherwise enabled
        // stays false, so ensurePath builds the outline on the first draw.
        if (isImmediate()) {
            refreshPoints()
            finishCurve(true)
            needsFinish = true
        }
        enabled = needsFinish
        return true
    }

    @Throws(IOException::class)
    fun writePoints(output: DataWriter) {
        // Each point is 12 bytes: x, y, and a width multiplied by getPenScale() when that is not 1.
        // Width 3 at scale 2 is stored as 6, and positions are never scaled. All points go out in
        // one write.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val curScale = getPenScale()
        if (Utils.isFloatEqual(1f, curScale)) {
            for (point in points) {
                byteArrayOutputStream.write(Utils.floatToByte(point.x))
                byteArrayOutputStream.write(Utils.floatToByte(point.y))
                byteArrayOutputStream.write(Utils.floatToByte(point.width))
            }
        } else {
            for (point in points) {
                byteArrayOutputStream.write(Utils.floatToByte(point.x))
                byteArrayOutputStream.write(Utils.floatToByte(point.y))
                byteArrayOutputStream.write(Utils.floatToByte(point.width * curScale))
            }
        }
        output.write(byteArrayOutputStream.toByteArray())
    }

    /**
     * Reads the layout written by writeToStream. When storageInfo.i is "1", the header is the
     * fixed 12 bytes alpha, width and color. Otherwise storageInfo.i is parsed as FunPenInfo JSON,
     * and if that does not yield a FunPenInfo, the whole stream goes to readLegacyStream instead.
     */
    @Throws(IOException::class)
    override fun readFromStream(
        inputStream: DataReader,
        storageInfo: MaterialStorageInfoShort
    ): Boolean {
        val buffer = ByteArray(4)
        var alpha: Int
        var funPenInfo: FunPenInfo? = null
        if ("1" == storageInfo.i) {
            val gsonInfoBuffer = ByteArray(12)
            inputStream.read(gsonInfoBuffer)
            // ByteBuffer reads big-endian by default and advances with each get, so the three
            // values come out in order.
            val gsonBuffer = ByteBuffer.wrap(gsonInfoBuffer)
            alpha = gsonBuffer.int
            penInfo.width = gsonBuffer.float
            penInfo.color = gsonBuffer.int
        } else {
            val gsonObj = Utils.stringToGson(
                storageInfo.i, FunPenInfo::class.java
            )
            if (gsonObj !is FunPenInfo) {
                return readLegacyStream(inputStream)
            }
            funPenInfo = gsonObj
            // This branch starts at full alpha. The FunPenInfo color, width and alpha are applied
            // after the points have been read.
            alpha = 255
        }
        var left = 0f
        var right = 0f
        var top = 0f
        var bottom = 0f
        val deferBounds = isImmediate()
        val size = Utils.readInputStreamInt(inputStream, buffer)
        // A negative count is rejected before any point is read. A count of zero skips the loop
        // but still reads the trailing fields.
        if (size < 0) {
            throw IOException("invalid point count: $size")
        }
        val pointBuffer = ByteArray(12)
        var i = 0
        while (i < size) {
            // Each point is 12 bytes read into one reused buffer and decoded as x, y and width.
            // The width is used as stored, including any pen-scale multiplication done by
            // writePoints.
            inputStream.read(pointBuffer)
            val buffer2 = ByteBuffer.wrap(pointBuffer)
            val point = PenPoint()
            point.x = buffer2.float
            point.y = buffer2.float
            point.width = buffer2.float
            if (!deferBounds) {
                if (i == 0) {
                    top = point.x
                    left = top
                    bottom = point.y
                    right = bottom
                } else {
                    if (point.x < top) {
                        top = point.x
                    } else if (point.x > left) {
                        left = point.x
                    }
                    if (point.y < bottom) {
                        bottom = point.y
                    } else if (point.y > right) {
                        right = point.y
                    }
                }
            }
            points.add(point)
            i += 1
        }
        val integerBuffer = ByteArray(4)
        id = Utils.readInputStreamInt(inputStream, integerBuffer)
        // Ids of 0 and 255 are both replaced by a generated id.
        if (id == 0 || id == 255) {
            id = Material.generateId(panelManager)
        }
        // Order and group are read only for versions above 17, and the bottom flag only from 18.
        // For integer versions these two tests accept the same values.
        val matVersion = Utils.readInputStreamInt(inputStream, integerBuffer)
        if (matVersion > 17) {
            order = Utils.readInputStreamInt(inputStream, integerBuffer)
            group = Utils.readInputStreamInt(inputStream, integerBuffer)
        }
        if (matVersion >= 18) {
            penInfo.isBottom = Utils.readInputStreamInt(
                inputStream,
                integerBuffer
            ) == 1
        }
        // The type mask and note JSON are read inside try, so a stream that ends here or holds bad
        // JSON only logs a message. The stroke already read is kept.
        try {
            if (Utils.readInputStreamInt(
                    inputStream,
                    integerBuffer
                ) == Material.noteLinkFlag()
            ) {
                val gsonObj = Utils.stringToGson(
                    Utils.readInputStreamString(inputStream),
                    NoteMaterialInfo::class.java
                )
                if (gsonObj is NoteMaterialInfo) {
                    noteInfo = gsonObj
                }
            }
        } catch (e: Exception) {
            XLog.error("steel pen no links info")
        }
        if (!deferBounds) {
            setBounds(Rect(top.toInt(), bottom.toInt(), left.toInt(), right.toInt()))
        }
        path.fillType = Path.FillType.WINDING
        if (funPenInfo != null) {
            penInfo.color = funPenInfo.color
            penInfo.width = funPenInfo.width
            alpha = funPenInfo.alpha
        }
        // The type passed depends on alpha, but setPenType sets alpha from isFastMode() alone, and
        // the next line overwrites penInfo.alpha with the read value.
        setPenType(
            if (alpha != 255) PanelManager.PenType.TYPE_NITE_WRITER else PanelManager.PenType.TYPE_STEEL_PEN
        )
        penInfo.alpha = alpha
        var flag2 = false
        if (isImmediate()) {
            refreshPoints()
            finishCurve(true)
            flag2 = true
        }
        enabled = flag2
        return true
    }

    /**
     * A one-point stroke gets a rect built from its position and width through PanelUtils.newRect.
     * Any other count returns a copy of bounds, so callers cannot change the field.
     */
    override fun getBounds(): Rect {
        if (points.size == 1) {
            val point = points[0]
            return PanelUtils.newRect(
                point.x.toInt(), point.y.toInt(),
                point.width.toInt(), point.width.toInt()
            )
        }
        return Rect(bounds)
    }

    /**
     * Empties path without touching enabled or pointCache, so ensurePath will not rebuild the
     * outline by itself afterwards.
     */
    fun clearPath() {
        path.reset()
    }

    /**
     * Writes the filled outline to a PDF content stream. It rebuilds the edge lists through
     * refreshPoints and emits them between saveState and restoreState. It then discards the edge
     * cache and puts enabled back to its earlier value, because refreshPoints sets it to true.
     * Strokes of zero or one point are skipped.
     */
    override fun exportToPdf(
        canvas: PdfContentByte,
        pageHeight: Float,
        matrix: ShapeMatrix,
        page: Page
    ) {
        if (points.size <= 1) {
            return
        }
        val previous = enabled
        refreshPoints()
        val refreshed = Rect()
        canvas.saveState()
        val curParams = PdfGState()
        // Bottom pens on document pages use multiply blending, which darkens the page content
        // beneath instead of covering it.
        if (page.isDocumentPage() && penInfo.isBottom) {
            curParams.setBlendMode(PdfGState.BM_MULTIPLY)
        }
        // alpha 255 gives opacity 1.0; alpha 120 gives about 0.47.
        curParams.setFillOpacity((alpha / 255f))
        curParams.setStrokeOpacity((alpha / 255f))
        canvas.setGState(curParams)
        var usedColor = color
        if (PdfRenderer.savingPdf) {
            usedColor = BitmapUtils.toGreyAndInverse(usedColor)
        }
        canvas.setColorFill(Color(usedColor, true))
        canvas.setColorStroke(Color(usedColor, true))
        // AffineTransform appends each call on the right, so a point is scaled first, then shifted
        // by -offsetX, then moved by -pageHeight in y and negated. The result is x' = scaleX*x -
        // offsetX and y' = pageHeight - scaleY*y. With pageHeight 800, scaleY 1 and y 100, y' is
        // 700, matching PDF's bottom-left origin.
        val curMatrix = AffineTransform()
        curMatrix.scale(1.0, -1.0)
        curMatrix.translate(0.0, -(pageHeight.toDouble()))
        curMatrix.translate(-(matrix.offsetX.toDouble()), 0.0)
        curMatrix.scale(matrix.scaleX.toDouble(), matrix.scaleY.toDouble())
        canvas.transform(curMatrix)
        canvas.newPath()
        val cache = pointCache ?: BezierState().apply {
            pointCache = this
        }
        var lastX = 0f
        var lastY = 0f
        val now = Utils.currentTime()
        val factor = getPenScale()
        // An outline is emitted only in pad mode. Otherwise the graphics state is saved and
        // restored with nothing drawn.
        if (PaintView.isPad()) {
            // The left edge is walked forward from the stroke start. Each curve uses the points
            // 40% and 50% of the way from the previous edge point, so moving from x 10 to x 20
            // gives 14 and 15.
            val forward = ArrayList<PointF?>(cache.leftPoints)
            val forwardCount = forward.size
            val inputCount = points.size
            for (index in 0 until forwardCount) {
                val ref = forward[index]
                if (ref != null) {
                    if (index == 0) {
                        canvas.moveTo(ref.x, ref.y)
                        cache.endX = ref.x
                        cache.startX = ref.x
                        cache.endY = ref.y
                        cache.startY = ref.y
                    } else {
                        cache.ctrlX1 = lastX + (ref.x - lastX) * 0.4f
                        cache.ctrlY1 = lastY + (ref.y - lastY) * 0.4f
                        cache.ctrlX2 = lastX + (ref.x - lastX) * 0.5f
                        cache.ctrlY2 = lastY + (ref.y - lastY) * 0.5f
                        canvas.curveTo(
                            cache.ctrlX1, cache.ctrlY1,
                            cache.ctrlX2, cache.ctrlY2
                        )
                    }
                    lastX = ref.x
                    lastY = ref.y
                }
            }
            // The right edge is walked backwards so the outline returns along the other side. At
            // index 0 the exact point replaces the halfway point, so the path ends on the right
            // edge's start before closePath.
            val backward = ArrayList<PointF?>(cache.rightPoints)
            var index = backward.size - 1
            while (index >= 0) {
                val ref = backward[index]
                if (ref != null) {
                    cache.ctrlX1 = (ref.x - lastX) * 0.4f + lastX
                    cache.ctrlY1 = (ref.y - lastY) * 0.4f + lastY
                    if (index == 0) {
                        cache.ctrlX2 = ref.x
                        cache.ctrlY2 = ref.y
                    } else {
                        cache.ctrlX2 = lastX + (ref.x - lastX) * 0.5f
                        cache.ctrlY2 = lastY + (ref.y - lastY) * 0.5f
                    }
                    canvas.curveTo(
                        cache.ctrlX1, cache.ctrlY1,
                        cache.ctrlX2, cache.ctrlY2
                    )
                    lastX = ref.x
                    lastY = ref.y
                }
                index--
            }
            canvas.closePath()
            canvas.setLineWidth(20f)
            canvas.fill()
            val total = points.size
            for (index in 0 until total) {
                val ref = points[index]
                refreshed.union(ref.bounds)
            }
            // The cache is discarded after export, so the next draw or export must rebuild it.
            cache.leftPoints.clear()
            cache.rightPoints.clear()
            state = null
            pointCache = null
        }
        enabled = previous
        canvas.restoreState()
    }

    /**
     * Changes only penInfo. The built path and any existing paint are left as they are.
     */
    override fun setColor(color: Int) {
        penInfo.color = color
    }

    /**
     * Builds a new Paint from penInfo on each call and draws through drawWithPaint.
     */
    override fun draw(canvas: Canvas, matrix: ShapeMatrix) {
        val paint = createPaint(penInfo)
        drawWithPaint(canvas, matrix, true, paint)
    }

    /**
     * Draws the page-space outline on screen. It makes sure path is current and copies the given
     * matrix. A single point is drawn as a dot; otherwise a screen-space copy of path is filled.
     * The shouldDraw argument is not read here.
     */
    override fun drawWithPaint(
        canvas: Canvas,
        matrix: ShapeMatrix,
        shouldDraw: Boolean,
        paint: Paint
    ) {
        if (points.size < 1) {
            return
        }
        ensurePath()
        val shape = ShapeMatrix(matrix)
        // One point becomes a circle whose radius is its width times scaleX, never under 1 pixel.
        // Width 0.4 at zoom 2 gives 0.8, which is raised to 1.
        if (points.size == 1) {
            paint.style = Paint.Style.FILL
            val point = points[0]
            paint.style = Paint.Style.FILL
            val radius = point.width * shape.scaleX
            canvas.drawCircle(
                panelManager.toScreenPosX(point.x, shape),
                panelManager.toScreenPosY(point.y, shape),
                if (radius < 1f) 1f else radius, paint
            )
            return
        }
        val zoom = shape.scaleX
        val inputMatrix = Matrix()
        val scaleY = shape.scaleY
        val offsetX = shape.offsetX
        val offsetY = shape.offsetY
        val matrixVals = RectF()
        // The bounds terms cancel: preScale about (left, top) combined with this translate gives
        // x' = zoom*x - offsetX and y' = scaleY*y - offsetY. With zoom 2, offsetX 50 and x 100, x'
        // is 150.
        val b = getBounds()
        matrixVals.left = b.left * zoom - b.left - offsetX
        matrixVals.top = b.top * scaleY - b.top - offsetY
        inputMatrix.setTranslate(matrixVals.left, matrixVals.top)
        inputMatrix.preScale(zoom, scaleY, b.left.toFloat(), b.top.toFloat())
        paint.style = fillStyle
        // Highlighted pens draw fully opaque; all others use the stored alpha.
        if (isHighlighted()) {
            paint.alpha = 255
        } else {
            paint.alpha = alpha
        }
        // The transform is applied to a copy, so path stays in page coordinates for the next draw.
        val screenPath = Path()
        screenPath.addPath(path)
        screenPath.transform(inputMatrix)
        paint.setStrokeWidth(halfWidth * 0.8f)
        screenPath.fillType = Path.FillType.WINDING
        // Selection styling changes the paint just before drawing, after alpha and stroke width
        // have been set.
        if (isSelected) {
            Material.setSelectedPaint(
                panelManager.getContext(),
                paint,
                color
            )
        }
        canvas.drawPath(screenPath, paint)
        recycle(screenPath)
    }

    /**
     * Draws the segments ending at startIndex + 1 through endIndex with drawLastSegment, each with
     * a new paint from createPaint(), and returns the union of their rects. When endIndex is not
     * above startIndex, the range is empty and an empty Rect is returned.
     */
    override fun drawRange(
        canvas: Canvas,
        startIndex: Int,
        endIndex: Int,
        paint: Paint,
        shape: ShapeMatrix
    ): Rect {
        val painted = Rect()
        for (i in (startIndex + 1)..endIndex) {
            painted.union(
                drawLastSegment(
                    canvas, i,
                    createPaint(), shape
                )
            )
        }
        return painted
    }

    /**
     * Any code that sets enabled to false makes the next draw run refreshPoints and
     * finishCurve(true).
     */
    override fun ensurePath() {
        if (!enabled) {
            refreshPoints()
            finishCurve(true)
            enabled = true
        }
    }

    /**
     * Returns true as soon as one point, truncated to whole units, lies in the region. An empty
     * pen never hits. Only point centres count, not widths or the outline between them.
     */
    override fun intersectsRegion(region: Region): Boolean {
        val count = points.size
        if (points.size == 0) {
            return false
        }
        val first = points[0]
        var hit = false
        for (i in 0 until count) {
            if (regionContains(points[i], region)) {
                hit = true
                break
            }
        }
        return hit
    }

    /**
     * A single point is tested by its truncated position. Longer strokes must have their whole
     * bounds inside rect.
     */
    override fun containsRect(rect: Rect): Boolean {
        if (points.size == 1) {
            val p = points[0]
            return rect.contains(p.x.toInt(), p.y.toInt())
        }
        return rect.contains(getBounds())
    }

    /**
     * Positions are truncated toward zero before the test, so x 9.9 counts as 9.
     */
    fun rectContains(point: PenPoint, rect: Rect): Boolean {
        return rect.contains(point.x.toInt(), point.y.toInt())
    }

    fun regionContains(point: PenPoint, region: Region): Boolean {
        return region.contains(point.x.toInt(), point.y.toInt())
    }

    fun createPaint(info: PenInfo): Paint {
        return Pen.createPaint(info)
    }

    /**
     * The corners may arrive in either order. They are sorted so that left <= right and top <=
     * bottom before each point's bounds are tested.
     */
    override fun intersectsRect(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float
    ): Boolean {
        val x1 = startX.toInt()
        val y1 = startY.toInt()
        val x2 = endX.toInt()
        val y2 = endY.toInt()
        val rect = Rect()
        if (x1 < x2) {
            rect.left = x1
            rect.right = x2
        } else {
            rect.left = x2
            rect.right = x1
        }
        if (y1 < y2) {
            rect.top = y1
            rect.bottom = y2
        } else {
            rect.top = y2
            rect.bottom = y1
        }
        // Rect.intersect shrinks rect only when it returns true, and that case returns at once, so
        // every point is tested against the same rect. Points whose bounds are null are skipped.
        for (point in points) {
            if (point.bounds != null &&
                (rect.intersect(point.bounds) || rect.contains(
                    point.bounds
                ))
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Tests screen positions in order and returns true at the first point inside. Misses are
     * allowed only before that first hit: strokes of more than 5 points may miss twice, shorter
     * ones not at all. With 6 points, outside, outside, inside gives true; three misses in a row
     * give false.
     */
    override fun isInRegion(manager: PanelManager, region: Region): Boolean {
        region.bounds
        var mode = if (points.size > 5) 2 else 0
        for (point in points) {
            val inside = region.contains(
                manager.toScreenPosX(point.x).toInt(),
                manager.toScreenPosY(point.y).toInt()
            )
            if (inside) {
                return true
            }
            if (!inside) {
                if (mode != 0) {
                    mode--
                } else {
                    return false
                }
            }
        }
        return false
    }

    /**
     * Applies matrix as an absolute transform of the state at the first call, not on top of the
     * last result. Path, bounds and every point are recomputed from sources captured then.
     * Applying a 2x scale twice therefore leaves the stroke at 2x, not 4x.
     */
    override fun transform(matrix: Matrix) {
        val p2 = FloatArray(2)
        matrix.getValues(FloatArray(9))
        if (cachedBounds == null) {
            cachedBounds = getBounds()
        }
        val oldRect = Rect(cachedBounds!!)
        if (transformedPath == null) {
            transformedPath = Path(path)
        }
        transformedPath!!.transform(matrix, path)
        val newRect = PanelUtils.rect2RectF(oldRect)
        matrix.mapRect(newRect)
        setBounds(PanelUtils.rectF2Rect(newRect))
        for (point in points) {
            // Source position, radius and rect are read from point.extra.transform, which is set up
            // only on a point's first transform.
            if (!point.isTransformed) {
                point.extra.transform = PointTransform(point)
                point.isTransformed = true
            }
            p2[0] = point.extra.transform.x
            p2[1] = point.extra.transform.y
            matrix.mapPoints(p2)
            point.x = p2[0]
            point.y = p2[1]
            // mapRadius gives the mean radius of a mapped circle, so a non-uniform scale still
            // yields a single width.
            point.width = matrix.mapRadius(
                point.extra.transform.radius
            )
            val pointRect = PanelUtils.rect2RectF(point.extra.transform.bounds)
            matrix.mapRect(pointRect)
            point.extra.bounds = PanelUtils.rectF2Rect(pointRect)
        }
    }

    /**
     * Samples curve at steps of dotDis in its parameter and appends every sample that moved at
     * least 0.1 on either axis from the last kept one. The previous position is taken from the
     * stroke only when it has two or more points; otherwise the first sample is always kept. At
     * least one point must already exist, since points[size - 1] is read.
     */
    override fun appendPoint(width: Float, point: PenPoint) {
        val oldW = halfWidth
        PaintView.isPad()
        if (!(width < 5f) && !(width < 8f)) {
            width.compareTo(10f)
        }
        val newPoints = ArrayList<PenPoint>()
        val size = points.size
        var lastX = Float.NaN
        var lastY: Float
        if (size > 1) {
            val last = points[points.size - 1]
            lastX = last.x
            lastY = last.y
        } else {
            lastY = Float.NaN
        }
        // The step starts at 0.2, or 0.3 when halfWidth exceeds 4. A width below 2 then sets it to
        // 0.8, and a width below 4 sets it to 0.5. Width 3 gives 0.5, which samples t = 0, 0.5 and
        // 1.0.
        var dotDis = 0.2f
        if (oldW > 4f) {
            dotDis = 0.3f
        }
        if (width < 2f) {
            dotDis = 0.8f
        } else if (width < 4f) {
            dotDis = 0.5f
        }
        val sep = points.size - 1
        var xx = if (points.size == 1) {
            0.01f
        } else {
            0.0f
        }
        val cur = points[sep]
        // sample the curve, skipping points that barely move
        while (xx <= 1.0001) {
            // The bound of 1.0001 keeps the t = 1.0 sample when repeated float additions of the
            // step overshoot 1.0 slightly.
            val tt = curve.pointAt(xx)
            if (!(abs(tt.x - lastX) < 0.1f) ||
                !(abs(tt.y - lastY) < 0.1f) ||
                lastX.isNaN()
            ) {
                lastX = tt.x
                lastY = tt.y
                newPoints.add(tt)
            }
            xx += dotDis
        }
        // curve is told how many samples were kept before they are appended to the stroke.
        curve.setPointCount(newPoints.size)
        for (tt in newPoints) {
            points.add(tt)
        }
    }

    /**
     * Adds nothing to the base behaviour; the rect from PenStroke.endStroke is returned unchanged.
     */
    override fun endStroke(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        curDis: Float,
        send: Boolean
    ): Rect {
        val drawn = super.endStroke(
            canvas, x, y, width, curDis, send
        )
        return drawn
    }

    /**
     * Builds one outline segment through buildSegmentPath when both indices are in range and
     * returns its rect. An end index equal to the size, as on the last call from refreshPoints,
     * returns an empty Rect. The canvas argument is not used.
     */
    override fun drawRangeScaled(
        canvas: Canvas?,
        startIndex: Int,
        endIndex: Int,
        shape: ShapeMatrix,
        scale: Float
    ): Rect {
        val pathRect = Rect()
        val size = points.size
        if (startIndex < size && endIndex < size) {
            val firstPoint = points[startIndex]
            val lastPoint = points[endIndex]
            val scaled = Matrix()
            val zoom = shape.scaleX
            // lastShape and lastMatrix live in the companion object, so the cached screen matrix
            // is shared by every SteelPen. It is recomputed only when the shape differs from the
            // previous call's.
            if (shape != lastShape) {
                val scaleY = shape.scaleY
                val offsetX = shape.offsetX
                val offsetY = shape.offsetY
                val offsets = RectF()
                val b = getBounds()
                offsets.left = b.left * zoom - b.left - offsetX
                offsets.top = b.top * scaleY - b.top - offsetY
                scaled.setTranslate(offsets.left, offsets.top)
                scaled.preScale(zoom, scaleY, b.left.toFloat(), b.top.toFloat())
                lastMatrix.set(scaled)
            } else {
                scaled.set(lastMatrix)
            }
            lastShape.set(shape)
            createPaint(penInfo)
            pathRect.set(
                buildSegmentPath(
                    startIndex, endIndex, shape, scale
                )
            )
        }
        return pathRect
    }

    /**
     * Adds one edge point to each side for the segment from points[start] to points[end] and sets
     * the start point's bounds. Edges are offset straight up and down for horizontal strokes, or
     * straight left and right for vertical ones. strokeRadius is halfWidth times the pen scale,
     * halved: 4 at scale 1 gives 2.
     */
    fun buildSegmentPath(
        start: Int,
        end: Int,
        shape: ShapeMatrix?,
        scale: Float
    ): Rect {
        val strokeRadius = halfWidth * getPenScale() / 2
        val startPoint = points[start]
        val endPoint = points[end]
        val tempRect = Rect()
        if (state == null) {
            state = ControlCache()
        }
        val ex = endPoint.x
        val ey = endPoint.y
        // A NaN end point adds no edge points and returns an empty Rect, so the segment is left
        // out of the outline.
        if (ex.isNaN() || ey.isNaN()) {
            XLog.dbg("isNaN: $ex, $ey")
            return tempRect
        }
        if (state == null) {
            state = ControlCache()
        }
        val tempCurve: ControlCache = state!!
        if (pointCache == null) {
            pointCache = BezierState()
        }
        val tempPointCache: BezierState = pointCache!!
        // atan of the slope lies between -90 and 90 degrees. Equal dx and dy give 45, a vertical
        // segment gives ±90 through a division by zero, and coincident points give NaN.
        val rad = atan(
            ((endPoint.y - startPoint.y) / (endPoint.x - startPoint.x)).toDouble()
        )
        val deg = rad / Math.PI * 180.0
        val absX = abs(endPoint.x - startPoint.x)
        val absY = abs(endPoint.y - startPoint.y)
        val curY = endPoint.y
        val curX = endPoint.x
        // The first segment seeds both edges above and below the first point, treating travel as
        // horizontal until a direction is chosen.
        if (start == 0) {
            tempCurve.direction = 0
            tempCurve.startX = startPoint.x
            tempCurve.startY = startPoint.y
            tempPointCache.leftPoints.add(
                PointF(
                    startPoint.x,
                    startPoint.y - strokeRadius
                )
            )
            tempPointCache.rightPoints.add(
                PointF(
                    startPoint.x,
                    startPoint.y + strokeRadius
                )
            )
        }
        val dist = Utils.pointDistance(
            tempCurve.startX, tempCurve.startY,
            curX, curY
        )
        // the stroke direction is fixed once it has moved far enough from its start
        if (Utils.isZero(tempCurve.direction.toDouble()) && dist >= Utils.dpiTopixel(context, 11)) {
            // Direction 1, horizontal, is chosen when the move from the start is at least as wide
            // as it is tall. Direction -1, vertical, discards the seeded edges and seeds them
            // again beside the first point. The trigger distance is dpiTopixel(context, 11) from
            // the recorded start.
            val diffX2 = abs(tempCurve.startX - curX)
            val diffY2 = abs(tempCurve.startY - curY)
            if (!(diffY2 > diffX2)) {
                tempCurve.direction = 1
            } else {
                tempCurve.direction = -1
                tempPointCache.rightPoints.clear()
                tempPointCache.leftPoints.clear()
                val first = points[0]
                // Downward travel puts the left list at x - r and the right list at x + r; upward
                // travel swaps the two.
                if (curY - first.y > 0.0f) {
                    tempPointCache.leftPoints.add(
                        PointF(
                            first.x - strokeRadius,
                            first.y
                        )
                    )
                    tempPointCache.rightPoints.add(
                        PointF(
                            first.x + strokeRadius,
                            first.y
                        )
                    )
                } else {
                    tempPointCache.leftPoints.add(
                        PointF(
                            first.x + strokeRadius,
                            first.y
                        )
                    )
                    tempPointCache.rightPoints.add(
                        PointF(
                            first.x - strokeRadius,
                            first.y
                        )
                    )
                }
            }
        }
        if (tempCurve.direction >= 0) {
            if (absY > absX) {
                Utils.pointDistance(
                    tempCurve.startX, tempCurve.startY,
                    curX, curY
                )
            }
        } else if (absY < absX) {
            Utils.pointDistance(
                tempCurve.startX, tempCurve.startY,
                curX, curY
            )
        }
        // An undecided direction (0) takes the horizontal branch.
        val diffY3 = tempCurve.direction >= 0
        startPoint.extra.bounds = Rect()
        if (diffY3) {
            // Moving right puts the left list at y - r and the right list at y + r; moving left
            // swaps them. Example: end (50, 20) with r 2, moving right, gives left (50, 18) and
            // right (50, 22).
            if (endPoint.x - startPoint.x >= 0.0f) {
                val offset = 0.0f
                tempPointCache.leftPoints.add(
                    PointF(
                        curX + offset,
                        curY - strokeRadius
                    )
                )
                tempPointCache.rightPoints.add(
                    PointF(
                        curX - offset,
                        curY + strokeRadius
                    )
                )
            } else {
                val offset = 0.0f
                tempPointCache.leftPoints.add(
                    PointF(
                        curX + offset,
                        curY + strokeRadius
                    )
                )
                tempPointCache.rightPoints.add(
                    PointF(
                        curX - offset,
                        curY - strokeRadius
                    )
                )
            }
            // Horizontal start-point bounds run in x from 3 left of the start to the segment's
            // midpoint, and span ±strokeRadius in y.
            val rect = startPoint.bounds
            val sx = startPoint.x
            val sy = startPoint.y
            rect.set(
                (sx - 3).toInt(),
                (sy - strokeRadius).toInt(),
                ((sx + endPoint.x) / 2).toInt(),
                (sy + strokeRadius).toInt()
            )
        } else {
            // Vertical case: downward travel puts the left list at x - r, and upward travel swaps
            // the sides.
            if (endPoint.y - startPoint.y >= 0.0f) {
                val offset = 0.0f
                tempPointCache.leftPoints.add(
                    PointF(
                        curX - strokeRadius,
                        curY - offset
                    )
                )
                tempPointCache.rightPoints.add(
                    PointF(
                        curX + strokeRadius,
                        curY + offset
                    )
                )
            } else {
                val offset = 0.0f
                tempPointCache.leftPoints.add(
                    PointF(
                        curX + strokeRadius,
                        curY + offset
                    )
                )
                tempPointCache.rightPoints.add(
                    PointF(
                        curX - strokeRadius,
                        curY - offset
                    )
                )
            }
            // Vertical start-point bounds span ±strokeRadius in x and ±3 in y around the start.
            val left = startPoint.x
            val top = startPoint.y
            startPoint.bounds.set(
                (left - strokeRadius).toInt(),
                (top - 3).toInt(),
                (left + strokeRadius).toInt(),
                (top + 3).toInt()
            )
        }
        tempCurve.angle = deg
        tempRect.set(startPoint.bounds)
        // The returned rect is the start point's bounds grown by 1.5 times its width, truncated:
        // width 3 passes 4 to rectAddWidth.
        PanelUtils.rectAddWidth(tempRect, (startPoint.width * 1.5).toInt())
        return tempRect
    }

    /**
     * Turns the edge lists into the closed outline and sets the pen bounds. With perPoint true it
     * starts a new Path object and afterwards discards the edge cache and state. With false it
     * rewinds the existing path and keeps the cache. A one-point stroke returns with path empty
     * and bounds unchanged.
     */
    override fun finishCurve(perPoint: Boolean) {
        val rect = Rect()
        if (!perPoint) {
            path.rewind()
        } else {
            path = Path()
        }
        val pointsCount = points.size
        if (pointsCount == 1) {
            return
        }
        val current = pointCache
        if (current == null) {
            pointCache = BezierState()
        }
        // In pad mode the left edge is traced forward and the right edge backward, then the path
        // is closed. Outside pad mode path stays empty and only the bounds are computed.
        if (PaintView.isPad()) {
            val temp: BezierState = current!!
            // Each quadTo uses a control point 30% of the way from the previous edge point and
            // ends halfway to the current one. Moving from x 0 to x 10, the control is at 3 and
            // the curve ends at 5.
            val paths = ArrayList<PointF?>(temp.leftPoints)
            val count = paths.size
            var fx = 0.0f
            var fy = 0.0f
            for (i in 0 until count) {
                val point = paths[i]
                if (point != null) {
                    if (i == 0) {
                        path.moveTo(point.x, point.y)
                        temp.endX = point.x
                        temp.startX = point.x
                        temp.endY = point.y
                        temp.startY = point.y
                    } else {
                        temp.ctrlX1 = fx + (point.x - fx) * 0.3f
                        temp.ctrlY1 = fy + (point.y - fy) * 0.3f
                        temp.ctrlX2 = fx + (point.x - fx) * 0.5f
                        temp.ctrlY2 = fy + (point.y - fy) * 0.5f
                        path.quadTo(
                            temp.ctrlX1, temp.ctrlY1,
                            temp.ctrlX2, temp.ctrlY2
                        )
                    }
                    fx = point.x
                    fy = point.y
                }
            }
            val paths2 = ArrayList<PointF?>(temp.rightPoints)
            for (i2 in (paths2.size - 1) downTo 0) {
                val point2 = paths2[i2]
                if (point2 != null) {
                    temp.ctrlX1 = fx + (point2.x - fx) * 0.3f
                    temp.ctrlY1 = fy + (point2.y - fy) * 0.3f
                    // The last right-edge point, index 0, is reached exactly, so close() draws the
                    // straight cap from the right edge's start back to the left edge's start.
                    if (i2 == 0) {
                        temp.ctrlX2 = point2.x
                        temp.ctrlY2 = point2.y
                    } else {
                        temp.ctrlX2 = fx + (point2.x - fx) * 0.5f
                        temp.ctrlY2 = fy + (point2.y - fy) * 0.5f
                    }
                    path.quadTo(
                        temp.ctrlX1, temp.ctrlY1,
                        temp.ctrlX2, temp.ctrlY2
                    )
                    fx = point2.x
                    fy = point2.y
                }
            }
            path.close()
            // Bounds come from the per-point rects set by buildSegmentPath. With perPoint false in
            // pad mode, rect stays empty and setBounds receives an empty Rect.
            if (perPoint) {
                val total = points.size
                for (i3 in 0 until total) {
                    val point3 = points[i3]
                    rect.union(point3.bounds)
                }
                temp.leftPoints.clear()
                temp.rightPoints.clear()
                state = null
                pointCache = null
            }
        } else {
            for (i in 0 until pointsCount) {
                val point = points[i]
                rect.union(point.bounds)
            }
        }
        setBounds(rect)
    }

    /**
     * Returns false whatever eraser bounds or lists are given.
     */
    override fun supportsSplit(
        eraserBounds: Rect,
        bounds: Rect,
        pens: List<Material>,
        actions: List<Action>
    ): Boolean {
        return false
    }

    companion object {
        @JvmField
        val PATH_POOL = mutableListOf<Path>()

        /**
         * Shape of the previous drawRangeScaled call across all instances. It is compared with the
         * new shape to decide whether lastMatrix can be reused.
         */
        @JvmField
        val lastShape = ShapeMatrix()

        @JvmField
        val lastMatrix = Matrix()

        // no-op hook for paths that are no longer needed after drawing
        fun recycle(path: Path) {
        }
    }

    /**
     * Cuts the stroke around an erased rectangle and adds one new MarkFunPen to out for each
     * surviving run. A run is a stretch of consecutive points between segments that cross the
     * rect. Each piece gets copies of its points, plus an exit point where the stroke left the
     * rect before the run and an entry point where it reached the rect after it, both found by
     * sampling a Bézier. Returns true when the first point lies in region or any segment crosses
     * the rect.
     */
    override fun splitByRegion(
        parentBounds: Rect,
        dropped: Rect,
        region: Region,
        out: MutableList<Material>,
        removed: List<Action>?,
        flag: Boolean,
        offsetX: Int,
        offsetY: Int
    ): Boolean {
        val total = points.size
        if (total == 0) {
            return false
        }
        val anchor = points[0]
        Rect(dropped)
        // dropped grows to include parentBounds and then serves as the cut rect itself, so the
        // caller's Rect is changed.
        dropped.union(parentBounds)
        val parentRect = dropped
        // Only this region test subtracts offsetX and offsetY; the segment and sample tests below
        // use positions unchanged.
        var splitLeft = if (region.contains(
                (anchor.x - offsetX).toInt(), (anchor.y - offsetY).toInt()
            )
        ) 1 else 0
        val parentReg = Rect()
        // i is the first index of the current run, and left is the pending exit point carried into
        // the next piece. When the first point is inside region, the run starts at 1.
        var i = splitLeft
        var left: PenPoint? = null
        var cursor = 1
        while (cursor < total) {
            val from = points[cursor]
            val to = points[cursor - 1]
            // The segment from cursor - 1 to cursor crosses the rect, so the run i..cursor-1 ends
            // here.
            if (PanelUtils.isLineIntersectRect(to, from, parentRect)) {
                // When no points lie between cuts, the run start simply moves past this segment.
                if (i == cursor) {
                    i = i + 1
                } else {
                    // Runs of at least two points become a new pen; a single point left between
                    // cuts is dropped.
                    if (cursor - i > 1) {
                        val actionlist: ArrayList<Action>? = if (removed == null) null else ArrayList(removed)
                        val pen: FunPen = MarkFunPen(
                            panelManager,
                            penInfo,
                            actionlist
                        )
                        val steel = SteelPen(
                            panelManager.getContext(), panelManager, pen.penInfo
                        )
                        parentReg.setEmpty()
                        if (left != null) {
                            // The exit point from the previous cut is put first only when it lies
                            // more than 2 units from the run's first point, so a near-duplicate is
                            // not added.
                            val dist = Utils.pointDistanceC(
                                left, points[i]
                            )
                            if (dist > 2.0) {
                                val clone = left.clone()
                                left = null
                                steel.points.add(clone)
                            }
                        }
                        var x = i
                        while (x < cursor) {
                            val point = points[x].clone()
                            parentReg.union(point.bounds)
                            steel.points.add(point)
                            x++
                        }
                        // Entry search: a curve from the last kept point to the crossing point is
                        // sampled in steps of 4 divided by its length, so length 40 gives 0.1. The
                        // first sample inside the rect ends the piece and takes the crossing
                        // point's width.
                        if (cursor > 0) {
                            // find where the segment enters the erased area
                            val curve = BezierCurve()
                            val e1 = points[cursor - 1].clone()
                            val e2 = from.clone()
                            curve.setEndpoints(e1, e2)
                            val count = Utils.pointDistanceC(e1, e2).toFloat()
                            val step = 1.0f / count * 4
                            curve.setControl(points[cursor].clone())
                            var t = 0.0f
                            var out2: PenPoint? = null
                            while (t < 1.0f) {
                                val k2 = curve.pointAt(t)
                                if (rectContains(
                                        k2, parentRect
                                    )
                                ) {
                                    out2 = k2
                                    break
                                }
                                t += step
                            }
                            if (out2 != null) {
                                out2.width = from.width
                                if (from.extra.transform != null && out2.extra.transform != null) {
                                    out2.extra.transform.radius = from.extra.transform.radius
                                }
                                steel.points.add(out2)
                            }
                            left = null
                        }
                        // Exit search for the next piece: a curve from the crossing point toward
                        // its midpoint with the following point is sampled until it first leaves
                        // the rect at a t above 0. Segments shorter than 1 dp try only t = 0.99.
                        val next = cursor + 1
                        if (next < total) {
                            // find where the stroke leaves the erased area again
                            val curve = BezierCurve()
                            val e1 = points[next].clone()
                            e1.x = (from.x + e1.x) / 2
                            e1.y = (from.y + e1.y) / 2
                            curve.setEndpoints(from, e1)
                            val count = Utils.pointDistanceC(e1, from).toFloat()
                            val step = 1.0f / count * 4
                            curve.setControl(points[next])
                            curve.prepare()
                            var t = 0f
                            if (count < Utils.dpiTopixel(panelManager.getContext(), 1)) {
                                t = 0.99f
                            }
                            while (t < 1.0f) {
                                val k2 = curve.pointAt(t)
                                if (!rectContains(k2, parentRect) && !Utils.isFloatEqual(0.0f, t)) {
                                    left = k2
                                    break
                                }
                                t += step
                            }
                        }
                        // Each piece takes its bounds from its copied points' rects, and its
                        // outline is built at once.
                        steel.setBounds(parentReg)
                        steel.enabled = true
                        steel.refreshPoints()
                        steel.finishCurve(true)
                        pen.setContent(steel)
                        out.add(pen)
                    } else {
                        // The exit point found before this dropped run lies behind it, so the
                        // next piece gets none.
                        left = null
                    }
                    // The next run starts after the crossing point, which is not kept.
                    i = cursor + 1
                }
                // Any crossing marks the stroke as split.
                splitLeft = 1
            }
            cursor += 1
        }
        val totalNow = points.size
        // No trailing piece is built when nothing crossed and the start lay outside the region, or
        // when no points remain after the last cut.
        if (splitLeft == 0 || i >= totalNow) {
            return splitLeft != 0
        }
        val actionlist: ArrayList<Action>? = if (removed == null) null else ArrayList(removed)
        val pen: FunPen = MarkFunPen(
            panelManager,
            penInfo,
            actionlist
        )
        val steel = SteelPen(
            panelManager.getContext(), panelManager, pen.penInfo
        )
        parentReg.setEmpty()
        // When earlier pieces exist and i is above 2, the trailing piece starts one point earlier.
        // Otherwise, when this is the only piece, no exit point is pending and there are at least
        // two points, an exit point is searched for along the points before index i.
        if (i > 2 && out.isNotEmpty()) {
            i--
        } else if (left == null && out.isEmpty() && totalNow > 1) {
            val curve = BezierCurve()
            var baseX = i
            // baseX moves back 2 when it can and is capped at size - 2, so baseX + 1 stays a valid
            // index.
            if (baseX > 2) {
                baseX -= 2
            }
            if (baseX >= points.size - 2) {
                baseX = points.size - 2
            }
            val e1 = points[baseX]
            val e2 = points[baseX + 1].clone()
            curve.setEndpoints(e1, e2)
            val count = Utils.pointDistanceC(e2, e1).toFloat()
            val step = 1.0f / count * 4
            if (totalNow <= baseX + 2) {
                // no following point: extrapolate one with a least squares fit
                val xs = DoubleArray(5)
                // Five samples at t = 0, 0.19, 0.38, 0.57 and 0.76 feed the fit. The step between
                // the last two samples is added to e1 along the axis that moved more, and the fit
                // supplies the other coordinate.
                val ys = DoubleArray(5)
                var index = 0
                var t = 0f
                while (t < 1.0f) {
                    val adjusted = curve.pointAt(t)
                    if (index >= 5) {
                        break
                    }
                    xs[index] = adjusted.x.toDouble()
                    ys[index] = adjusted.y.toDouble()
                    index++
                    t += 0.19f
                }
                val dx = (xs[4] - xs[3]).toFloat()
                val dy = (ys[4] - ys[3]).toFloat()
                val fit = LeastSquareMethod(xs, ys, 2)
                Math.abs(5)
                if (abs(dx) > abs(dy)) {
                    val nx = e1.x + dx
                    curve.setPoint(nx, fit.fit(nx.toDouble()).toFloat(), e1.width)
                } else {
                    val ny = e1.y + dy
                    curve.setPoint(fit.solve(ny.toDouble()).toFloat(), ny, e1.width)
                }
            } else {
                curve.setControl(points[baseX + 2])
            }
            var t = 0.0f
            while (t < 1.0f) {
                val out2 = curve.pointAt(t)
                if (!rectContains(
                        out2, parentRect
                    ) &&
                    !Utils.isFloatEqual(0.0f, t)
                ) {
                    left = out2
                    break
                }
                t += step
            }
            // i steps back one, so the trailing piece begins one point earlier.
            i--
        }
        if (left != null) {
            val dist2 = Utils.pointDistanceC(
                left, points[i]
            )
            if (dist2 > 2.0) {
                val clone2 = left.clone()
                steel.points.add(clone2)
            }
        }
        // The trailing piece copies every point from i to the end, growing its bounds from each
        // copy's rect.
        var x2 = i
        while (x2 < totalNow) {
            val point2 = points[x2].clone()
            parentReg.union(point2.bounds)
            steel.points.add(point2)
            x2 += 1
        }
        steel.setBounds(parentReg)
        steel.enabled = true
        steel.refreshPoints()
        steel.finishCurve(true)
        pen.setContent(steel)
        out.add(pen)
        return splitLeft != 0
    }
}
