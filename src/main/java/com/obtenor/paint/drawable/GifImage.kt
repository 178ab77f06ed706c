/*
 * Shows an animated image file as a material on a page, copied into the page's image resource
 * folder, and toggles playback when clicked. While it plays, start() and postNext() run playAction
 * on a background thread over and over. Each pass redraws the material's screen area on the UI
 * thread and schedules the next pass, or ends the loop once playback stops or the material stays
 * off screen too long. draw() composes the material's move and shape matrices with the view's, and
 * overlays a play icon while stopped. writeContent and readContentV2 use one field order: the
 * path, or the raw file bytes when there is no resource path, then the move matrix, color,
 * note-link flag and link JSON.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import binary.DataReader
import binary.DataWriter
import com.obtenor.paint.core.MaterialDispatcher
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.NoteMaterialInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.toRectF
import ja.VectorIcon
import la.VectorDrawableParser
import java.awt.geom.AffineTransform
import app.resids.DrawableRes
import com.lowagie.text.pdf.PdfContentByte
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * GIF drawable
 */
@Keep
class GifImage : Material, MaterialDispatcher.ClickListener {

    /**
     * iconVector is shared by every instance and parsed at most once, on the first draw that needs
     * it. iconSize is both the play icon's target size in image units and the box size rect() uses
     * when no drawable is loaded.
     */
    companion object {
        const val DIR_NAME = "image"

        private var iconVector: VectorIcon ?= null
        private val iconSize: Float = 40f
    }

    /**
     * Stays null when the file cannot be decoded as an AnimatedImageDrawable; draw() then paints
     * nothing and rect() falls back to an iconSize square.
     */
    private var gif: AnimatedImageDrawable ?= null
    /**
     * Set by start(); playAction allows a restart only within 1000 ms of this time.
     */
    private var startTime: Long = 0
    private var dismissCount: Int = 0
    /**
     * start() increments this, and each postNext captures the current value, so passes scheduled
     * by an earlier start() find a mismatch and do nothing. It is volatile because it is read on
     * worker threads.
     */
    @Volatile private var loopId: Int = 0

    /**
     * The intended playback state, which may differ from gif.isRunning. stop() and onAnimationEnd
     * clear it.
     */
    var running = false
        private set
    var gifPath: String = ""
        private set

    /**
     * Only the end hook acts: clearing running makes the next playAction pass skip the redraw
     * branch.
     */
    val callback: Animatable2.AnimationCallback = object : Animatable2.AnimationCallback() {
        override fun onAnimationStart(drawable: Drawable?) {
        }

        override fun onAnimationEnd(drawable: Drawable?) {
            running = false
        }
    }

    val playAction: Consumer<Any> = object : Consumer<Any> {
        override fun accept(value: Any) {
            if (gif != null) {
                // A drawable that stopped while playback is still wanted gets restarted inside the
                // first second, and the original startTime is restored so the window does not
                // move. For example, with a start at t=0 and a stop seen at t=300, the drawable
                // restarts, but a stop at t=1200 does not. start() schedules its own chain, so
                // this pass returns.
                if (!gif!!.isRunning && running) {
                    if (Utils.currentTime() - startTime < 1000) {
                        val time = startTime
                        start()
                        startTime = time
                        return
                    }
                }
            }

            // Otherwise a stopped drawable ends playback: stop() clears running, so no further
            // pass is posted below.
            if (gif != null) {
                if (!gif!!.isRunning) {
                    stop()
                }
            }

            // dismissCount is reset only by start(), so after 16 passes that failed to find this
            // material on screen, playback stops until it is started again.
            if (dismissCount > 15) {
                stop()
                return
            }

            // When not running, nothing is posted and the loop ends here.
            if (running) {
                val status = getPanelManager().getStatus()
                // Only these panel statuses redraw. Other statuses retry after 1000 ms without
                // counting a miss.
                if (status == 3 || status == 4 || status == 5) {
                    // 循环模式，整页包含即可
                    if (getPanelManager().isSinglePageView() || !getPanelManager().isFixedPageMode()) {
                        // In single-page or non-fixed mode the material's rect is already in the
                        // manager's coordinates. It redraws on the UI thread, along with the area
                        // around it in the other panel, if there is one.
                        if (getPanelManager().getMaterials().contains(this@GifImage)) {
                            Utils.runInUIThread {
                                getPanelManager().reDrawWidthPadding(rect())
                                getPanelManager().otherPanelManager?.reDrawAroundMaterial(this@GifImage)
                            }
                        } else {
                            // Not on screen: retry in a second and count the miss toward the limit
                            // of 15.
                            postNext(1000)
                            dismissCount++
                            return
                        }
                    } else {
                        // In fixed multi-page mode, visible pages are walked from the current one.
                        // The callback returns true for the page holding this material, whose
                        // page-local rect is mapped to screen and then image coordinates before
                        // the redraw.
                        var hasDraw = false
                        getPanelManager().iterateContinuousPages(
                                getPanelManager().getCurrentPageIndex(),
                                true,
                                getPanelManager().getShapeMatrix(),
                                true,
                                false
                        ) { page, pageRect, _ ->
                            if (page.getCurrentMaterials().contains(this@GifImage)) {
                                hasDraw = true
                                Utils.runInUIThread {
                                    val r = rect()
                                    getPanelManager().rectToScreenPos(r, pageRect)
                                    getPanelManager().rectToImagePos(r)
                                    getPanelManager().reDrawWidthPadding(r)
                                    getPanelManager().otherPanelManager?.reDrawAroundMaterial(this@GifImage)
                                }
                                true
                            } else {
                                false
                            }
                        }

                        if (!hasDraw) {
                            postNext(1000)
                            dismissCount++
                            return
                        }
                    }

                    // After the redraw is queued, the screen is refreshed and the next pass
                    // follows at the default delay.
                    getPanelManager().drawScreen()
                    postNext()
                } else {
                    postNext(1000)
                }
            }
        }
    }

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    /**
     * Copies the source into the page's resource folder under a random name and loads it. If an
     * exception is thrown, it is logged, gif stays null, and gifPath keeps its old value when the
     * copy itself failed. setResPath runs in every case.
     */
    constructor(manager: PanelManager, page: Page, path: String) : super(manager) {
        val gifDir = page.getResourceDir()
        val file = File(path)
        val newFilePath = gifDir + "/" + DIR_NAME + "/" + "note_gif_" + Utils.getUUID(8) + ".png"
        val newFile = File(newFilePath)
        val dir = newFile.parentFile
        try {
            // mkdir creates only the last folder level, so the resource folder itself must already
            // exist.
            if (!dir.exists()) {
                dir.mkdir()
            }
            FileUtils.copyFile(file, newFile)
            gifPath = newFile.absolutePath
            val drawable = Drawable.createFromPath(gifPath)
            if (drawable != null && drawable is AnimatedImageDrawable) {
                gif = drawable
            }
            XLog.dbg("gif path: ${newFile.absolutePath}")
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }
        setResPath(gifDir)
    }

    /**
     * The default delay of 41 ms spaces frames while playing, and 1000 ms is used for waiting. The
     * captured id ties the pass to the start() that began the chain.
     */
    private fun postNext(delay: Int = 41) {
        val id = loopId
        Utils.runInNewThread(delay.toLong(), Consumer<Any> { if (id == loopId) playAction.accept(it) })
    }

    override fun doTransform(matrix: ShapeMatrix?) {
        super.doTransform(matrix)
    }

    /**
     * A point goes through the move matrix, then the material's own shape matrix (scale, then add
     * its offset), then the view shape (scale, then subtract the view offset), then the canvas's
     * existing matrix. setMatrix replaces the canvas matrix, so the old one is concatenated in.
     * Example: own scale 2 and offset (10,0) take (5,0) to (20,0); a view offset of (5,0) then
     * gives (15,0).
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        gif ?: return
        val scale = shape.scaleX
        val scaleY = shape.scaleY
        val matrix = Matrix()
        val matrix1 = Matrix()
        matrix1.postConcat(getMoveMatrix())
        matrix.reset()
        matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix1.postConcat(matrix)

        matrix.reset()
        matrix.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix.preScale(scale, scaleY)
        matrix1.postConcat(matrix)

        val cm = canvas.matrix
        matrix1.postConcat(cm)
        canvas.save()
        canvas.setMatrix(matrix1)

        gif!!.draw(canvas)

        // A stopped GIF shows the play icon in its top-left corner.
        if (!running) {
            try {
                val ctx = getPanelManager().getContext()
                if (iconVector == null) {
                    val parser = ctx.resources.getXml(DrawableRes.ic_gif_play)
                    val vectorIcon = VectorIcon()
                    VectorDrawableParser.inflate(vectorIcon, parser, ctx)
                    iconVector = vectorIcon
                }

                // The early return must restore to balance the save above.
                iconVector ?: kotlin.run {
                    canvas.restore()
                    return
                }

                val iconSize = iconSize
                val gifWidth = gif!!.intrinsicWidth.toFloat()
                val gifHeight = gif!!.intrinsicHeight.toFloat()
                // The icon aims for 40 units, unless either side of the image is under 160 units;
                // then it gets a quarter of the shorter side. A 100×300 image gives 25. Dividing
                // by the icon's own width turns that into a scale factor.
                var scaleFactor = iconSize
                if (gifWidth < 4 * iconSize || gifHeight < 4 * iconSize) {
                    scaleFactor = Math.min(gifWidth, gifHeight) / 4
                }
                scaleFactor /= iconVector!!.width
                canvas.scale(scaleFactor, scaleFactor)
                // The translation comes after the scale, so the 3 dp offset is scaled as well.
                val offset = Utils.dpiTopixel(ctx, 3f)
                canvas.translate(offset, offset)

                for (path in iconVector!!.paths) {
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isDither = true

                    var color = path.getFillColorWithAlpha()

                    // A non-zero material color replaces the fill of the path named "main", forced
                    // to full alpha.
                    if (getColor() != 0) {
                        val name = path.getName()
                        if ("main".equals(name)) {
                            color = getColor() or 0xFF000000.toInt()
                        }
                    }

                    paint.color = color
                    paint.style = Paint.Style.FILL

                    // Each path is filled first and then stroked with its own stroke color.
                    canvas.drawPath(path, paint)
                    paint.clearShadowLayer()
                    paint.color = path.getStrokeColorWithAlpha()
                    paint.style = Paint.Style.STROKE
                    canvas.drawPath(path, paint)

                    val rect = RectF()
                    path.computeBounds(rect, true)
                }
            } catch (e: Exception) {}
        }


        // Matches the save() above, undoing both the matrix and the icon transforms.
        canvas.restore()
    }

    /**
     * Exports the file at path gifPath as a static image. Its position and size come from rect()
     * scaled by the view shape, and the view offset is applied as a translation on the PDF canvas.
     * PDF y grows upward, so the bottom edge is pageHeight - top - height. Example: top 100,
     * height 50, scale 1 and pageHeight 800 give y = 650.
     */
    override fun drawToPdf(canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page) {
        try {
            canvas.saveState()

            val rct = rect().toRectF()

            val scale = shape.scaleX
            val scaleY = shape.scaleY

            // 位移，下边会把 shape 的值去掉
            val translateMatrix = AffineTransform()
            translateMatrix.translate(-shape.offsetX.toDouble(), -shape.offsetY.toDouble())
            canvas.transform(translateMatrix)

            rct.left = rct.left * scale
            rct.right = rct.right * scale
            rct.top = rct.top * scaleY
            rct.bottom = rct.bottom * scaleY

            val bmp = com.lowagie.text.Image.getInstance(gifPath)
            val rct2 = rect()
            val left = rct2.left * scale
            val top = rct2.top * scaleY
            val height = rct2.height() * scaleY
            bmp.setAbsolutePosition(left, pageHeight - top - height)

            // Percent scaling stretches the image's pixel size to the scaled rect, separately on
            // each axis.
            val scaleW = rct.width() / bmp.getWidth()
            val scaleH = rct.height() / bmp.getHeight()
            bmp.scalePercent(scaleW * 100, scaleH * 100)

            // Rotation is applied only when angle is non-zero, using the negated
            // androidRotationAngle.
            if (!Utils.isZero(angle.toDouble())) {
                bmp.setRotationDegrees(-androidRotationAngle)
            }
            canvas.addImage(bmp)

            canvas.restoreState()
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }
    }

    /**
     * Detaches any animation callbacks from the drawable when the material is released.
     */
    override fun free() {
        super.free()
        if (gif != null) {
            gif!!.clearAnimationCallbacks()
        }
    }

    fun getFillPath(): String {
        return gifPath
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * Compares in the same page coordinates that rect() returns.
     */
    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Tests the segment against the left, top, right and bottom edges in turn, stopping at the
     * first hit.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        var cross: Boolean
        val rc = rect()

        cross = PanelUtils.isIntersectLine(
            x1, y1, x2, y2,
            rc.left.toFloat(), rc.top.toFloat(), rc.left.toFloat(), rc.bottom.toFloat())

        if (cross) return cross

        cross = PanelUtils.isIntersectLine(
            x1, y1, x2, y2,
            rc.left.toFloat(), rc.top.toFloat(), rc.right.toFloat(), rc.top.toFloat())

        if (cross) return cross

        cross = PanelUtils.isIntersectLine(
            x1, y1, x2, y2,
            rc.right.toFloat(), rc.top.toFloat(), rc.right.toFloat(), rc.bottom.toFloat())

        if (cross) return cross

        return PanelUtils.isIntersectLine(
            x1, y1, x2, y2,
            rc.left.toFloat(), rc.bottom.toFloat(), rc.right.toFloat(), rc.bottom.toFloat())
    }

    /**
     * A copy of the rect is converted to screen coordinates, so the region is expected in screen
     * space.
     */
    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rc = Rect(rect())
        manager.rectToScreenPos(rc)
        return PanelUtils.regionContainsRect(region, rc)
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun isSupportNoteLink(): Boolean {
        return true
    }

    /**
     * Each click toggles between start() and stop().
     */
    override fun onClicked() {
        if (running) {
            stop()
        } else {
            start()
        }
    }

    /**
     * Reads fields in the order writeContent writes them. An empty stored name means the file
     * bytes follow, prefixed by a long length; they are written to a new file under the temp
     * folder.
     */
    override fun readContentV2(reader: DataReader?, msis: MaterialStorageInfoShort?): Boolean {
        if (!super.readContentV2(reader, msis)) {
            return false
        }

        if (reader == null) {
            return true
        }

        // gifPath
        gifPath = Utils.readInputStreamString(reader)

        if (gifPath.isEmpty()) {
            // 如果gif 路径为空，则写入到新的图片资源中。
            val fileDataLen = Utils.readInputStreamLong(reader)
            gifPath = PanelManager.TEMP_DIR + "/" + DIR_NAME + "/" + "gif_" + Utils.getUUID(9) + ".png"
            val file = File(gifPath).parentFile
            if (file != null && !file.exists()) {
                file.mkdirs()
            }
            val out = FileOutputStream(gifPath)
            // Copies at most 8192 bytes per read and stops early if the stream ends before the
            // stated length.
            var remain = fileDataLen.toInt()
            val buf = ByteArray(8192)
            while (remain > 0) {
                val bufLen = if (remain > buf.size) buf.size else remain
                val len = reader.read(buf, 0, bufLen)
                if (len <= 0) {
                    break
                }
                remain -= len
                out.write(buf, 0, len)
            }
            out.close()
        } else {
            // Only the file name is stored, so the path is rebuilt under the current resource
            // folder.
            gifPath = "$resPath/$DIR_NAME/${FileUtils.getFileName(gifPath)}"
        }

        // moveMatrix
        setMoveMatrix(reader)
        resetMoveMatrix()

        val drawable = Drawable.createFromPath(gifPath)
        if (drawable != null && drawable is AnimatedImageDrawable) {
            gif = drawable
        }

        // This 4-byte buffer is reused for each int read.
        val buffer = ByteArray(4)

        setColor(Utils.readInputStreamInt(reader, buffer))

        // If reading the flag or the JSON throws, the error is logged and the read still returns
        // true without link info.
        try {
            val noteFlag = Utils.readInputStreamInt(reader, buffer)
            if (noteFlag == Material.noteLinkFlag()) {
                val json = Utils.readInputStreamString(reader)
                val info = Utils.stringToGson(json, NoteMaterialInfo::class.java)
                if (info != null && info is NoteMaterialInfo) {
                    noteMaterialInfo = info
                }
            }
        } catch (e: Exception) {
            XLog.error("steel pen no links info")
        }

        return true
    }

    /**
     * Maps the image's intrinsic box through the move matrix and the material's own shape matrix,
     * not the view's. The stroke width plus one, mapped through the same matrix, is passed halved
     * as padding. Example: a 100×80 image at scale 2 with offset (10,20) and stroke width 1 maps
     * to (10,20,210,180), with padding 4/2 = 2.
     */
    override fun rect(): Rect {
        val matrix = Matrix()
        val matrixMove = Matrix()

        matrix.postConcat(getMoveMatrix())

        matrixMove.reset()
        matrixMove.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrixMove.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(matrixMove)

        val w = if (gif != null) gif!!.intrinsicWidth.toFloat() else iconSize
        val h = if (gif != null) gif!!.intrinsicHeight.toFloat() else iconSize

        val rect = RectF(0f, 0f, w, h)
        matrix.mapRect(rect)

        var strokeWidth = strokeWidth.toFloat() + 1f
        if (getPanelManager() != null) {
            strokeWidth = matrix.mapRadius(strokeWidth)
        }

        return PanelUtils.rectFtoRect(rect, Rect(), strokeWidth.toInt()/2)
    }

    /**
     * Resets the one-second window and the miss count, and bumps loopId so older chains stop. With
     * a repeat count of 0 the drawable plays once and then stops, which the next playAction pass
     * detects.
     */
    fun start() {
        startTime = Utils.currentTime()
        dismissCount = 0
        loopId++
        gif?.setRepeatCount(0)
        running = true
        gif?.start()
        postNext()
    }

    /**
     * loopId is left unchanged. A pass that is already scheduled sees running cleared and posts
     * nothing more. The redraw below brings back the play icon.
     */
    fun stop() {
        running = false

        gif?.stop()

        // Uses the same lookup as playAction, but runs synchronously on the caller's thread.
        if (getPanelManager().isSinglePageView() || !getPanelManager().isFixedPageMode()) {
            if (!getPanelManager().getMaterials().contains(this)) {
                return
            }

            getPanelManager().reDrawWidthPadding(rect())
        } else {
            getPanelManager().iterateContinuousPages(
                getPanelManager().getCurrentPageIndex(),
                true,
                getPanelManager().getShapeMatrix(),
                true,
                false
            ) { page, pageRect, _ ->
                if (page.getCurrentMaterials().contains(this)) {
                    val r = rect()
                    getPanelManager().rectToScreenPos(r, pageRect)
                    getPanelManager().rectToImagePos(r)
                    getPanelManager().reDrawWidthPadding(r)
                    true
                } else {
                    false
                }
            }
        }

        getPanelManager().drawScreen()
    }

    /**
     * Copies the given values into this material's own shape matrix.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        getShapeMatrix().set(shapeMatrix)
    }

    override fun undoTransform(matrix: ShapeMatrix?) {
        super.undoTransform(matrix)
    }

    /**
     * Without a resource path, the file bytes are embedded after an empty name, and a length of 0
     * is written if the file is missing. With a resource path, a file outside it is first copied
     * in under a random name, and only the file name is stored. The return value is always an
     * empty string.
     */
    override fun writeContent(writer: DataWriter?): String {
        if (writer == null) {
            return ""
        }

        super.writeContent(writer)

        /**
        1.  color (int = argb)
        2. isNoteLink (int, >0 表示要写入笔记分享的数据)
        3. note link info (json string)
         */

        val normalPath = resPath

        if (normalPath.isEmpty()) {
            Utils.writeOutputStreamString(writer, "")
            val file = File(gifPath)
            if (file.exists()) {
                Utils.writeToStream(file.length(), writer)
                val input = FileInputStream(file)
                val buf = ByteArray(8912)
                var len: Int
                do {
                    len = input.read(buf)
                    if (len > 0) {
                        writer.write(buf, 0, len)
                    }
                } while (len > 0)
                input.close()
            } else {
                Utils.writeToStream(0L, writer)
            }
        } else {
            // If the copy fails, gifPath keeps its old value and that file's name is written.
            if (!gifPath.startsWith(resPath)) {
                val file = File(gifPath)
                if (file.exists()) {
                    val ext = file.extension
                    val newFilePath = resPath + "/" + DIR_NAME + "/" + "note_gif_" + Utils.getUUID(8) + "." + ext
                    try {
                        val newFile = File(newFilePath)
                        FileUtils.copyFile(file, newFile)
                        gifPath = newFilePath
                    } catch (e: Exception) {
                        XLog.errorCurrent(e)
                    }
                }
            }
            Utils.writeOutputStreamString(writer, FileUtils.getFileName(gifPath))
        }

        saveMoveMatrix(writer)

        Utils.writeToStream(getColor(), writer)
        // The flag is 0 when there is no link info, and then no JSON follows.
        Utils.writeToStream(if (noteMaterialInfo != null) Material.noteLinkFlag() else 0, writer)
        if (noteMaterialInfo != null) {
            Utils.writeOutputStreamString(writer, Utils.gsonToString(noteMaterialInfo!!))
        }

        return ""
    }

    fun pause() {

    }

    override fun transform(matrix: Matrix) {
    }
}
