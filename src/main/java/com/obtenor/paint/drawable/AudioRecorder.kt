/*
 * Places an audio clip on a page as a fixed-size vector icon. The audio file is copied into the
 * page's resource directory under an audio subfolder, and only its file name is serialized. The
 * icon's geometry comes from the move matrix composed with the shape matrix. draw adds the view
 * transform and the canvas matrix on top, while rect uses only the first two, so hit tests work in
 * page coordinates. readContentV2 must consume fields in the order writeContent writes them: base
 * content, file name, move matrix, color, link flag and optional link JSON.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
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
import ja.VectorIcon
import la.VectorDrawableParser
import app.resids.DrawableRes
import java.io.File
import java.io.IOException

@Keep
class AudioRecorder : Material, MaterialDispatcher.ClickListener {

    /**
     * Bare file name of the audio, as written by writeContent; audioPath holds the full path built
     * from the resource directory.
     */
    private var audioFile = ""
        private set
    var audioPath: String = ""
        private set

    companion object {
        const val AUDIO_DIR_NAME = "audio"

        /**
         * Parsed on the first draw and reused by every instance. If inflation throws, it stays
         * null and the next draw tries again.
         */
        private var iconVector: VectorIcon? = null

        /**
         * Side length of the square that the icon is scaled into and that rect maps; e.g. an icon
         * 35 units wide gets a scale of 2.
         */
        private val iconSize = 70f

        /**
         * Matches on the lowercased name, so "Clip.MP3" counts, but ".wav" or a name with no
         * extension does not.
         */
        fun isAudioFile(path: String): Boolean {
            val name = FileUtils.getFileName(path).lowercase()
            return name.endsWith(".m4a") || name.endsWith(".mp3")
        }
    }

    constructor()

    constructor(manager: PanelManager) : super(manager)

    /**
     * Copies the given file into the page's resource directory under a random 8-character UUID
     * name and keeps the source extension; e.g. a.m4a becomes <dir>/audio/note_audio_xxxxxxxx.m4a.
     */
    constructor(manager: PanelManager, page: Page, audio: String) : super(manager) {

        val dir = page.getResourceDir()
        val oldAudio = File(audio)

        val ext = oldAudio.extension
        val audioPath = "$dir/$AUDIO_DIR_NAME/note_audio_${Utils.getUUID(8)}.${ext}"

        val newAudio = File(audioPath)
        val audioDir = newAudio.parentFile
        try {
            // mkdir creates only the last level, so the resource directory itself must already
            // exist for the copy to succeed.
            if (!audioDir.exists()) {
                audioDir.mkdir()
            }

            FileUtils.copyFile(oldAudio, newAudio)
            MaterialDispatcher.AudioRecorderHolder.writeAudioFileInfo(newAudio.absolutePath)
            XLog.dbg("audio path: ${newAudio.absolutePath}")
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }

        // These are set even when the copy failed and was only logged, so audioPath may name a
        // file that does not exist.
        setResPath(dir)
        this.audioPath = audioPath
        this.audioFile = FileUtils.getFileName(audioPath)
    }

    override fun doTransform(shapeMatrix: ShapeMatrix?) {
        super.doTransform(shapeMatrix)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {

        val baseRotate = shape.scaleY
        val baseSize = shape.scaleX
        val matrix = Matrix()
        val bitmapMatrix = Matrix()
        // Composes the move matrix, then this material's offset and scale (preScale applies the
        // scale before the translate), then the view's negative offset and scale, then the
        // canvas's existing matrix.
        bitmapMatrix.postConcat(getMoveMatrix())
        matrix.reset()
        val shapeMatrix = getShapeMatrix()
        matrix.setTranslate(
                shapeMatrix.offsetX,
                shapeMatrix.offsetY
        )
        matrix.preScale(
                shapeMatrix.scaleX, shapeMatrix.scaleY
        )
        bitmapMatrix.postConcat(matrix)
        matrix.reset()
        matrix.setTranslate(-shape.offsetX, -shape.offsetY)
        matrix.preScale(baseSize, baseRotate)
        bitmapMatrix.postConcat(matrix)

        canvas.save()

        val canvasMatrix = canvas.matrix
        bitmapMatrix.postConcat(canvasMatrix)
        // setMatrix replaces the canvas matrix, which is why the canvas's own matrix was folded in
        // first; save and restore bracket this change.
        canvas.setMatrix(bitmapMatrix)

        val context = panelManager.getContext()

        try {
            if (iconVector == null) {
                val xml = context.resources.getXml(DrawableRes.ic_audio_normal)
                val vectorIcon = VectorIcon()
                VectorDrawableParser.inflate(vectorIcon, xml, context)
                iconVector = vectorIcon
            }

            // 缩放到预设的尺寸
            iconVector?.let { icon ->

                val scale = iconSize / icon.width
                canvas.scale(scale, scale)

                val inColor =
                        Selector.alpha()

                // True when the holder reports this instance as the current recorder; this
                // switches which paths use the highlight color.
                val isInRecorder = MaterialDispatcher.AudioRecorderHolder.isCurrentRecorder(this)

                // 绘制矢量路径
                for (path in icon.paths) {
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isDither = true

                    var fillColor = path.getFillColorWithAlpha()
                    // When this recorder is current, the "inner" fill takes inColor and the
                    // "audio" glyph turns white. Otherwise the glyph takes inColor and "inner"
                    // keeps its own fill.
                    if ("inner" == path.getName() && isInRecorder) {
                        fillColor = inColor
                    }

                    if ("audio" == path.getName()) {
                        fillColor = if (isInRecorder) {
                            Color.WHITE
                        } else {
                            inColor
                        }
                    }

                    paint.color = fillColor
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(path, paint)

                    paint.clearShadowLayer()
                    paint.color = path.getStrokeColorWithAlpha()

                    // The "edge" path's stroke uses inColor whatever the recorder state.
                    if ("edge" == path.getName()) {
                        paint.color = inColor
                    }

                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = path.getStrokeWidth()
                    canvas.drawPath(path, paint)

                    // 得到path对应矩形
                    val pRectF = RectF()
                    path.computeBounds(pRectF, true)
                }
            }

        } catch (e: Exception) {
        }

        // Reached even when parsing or drawing throws, because the catch above drops the
        // exception, so the save is balanced.
        canvas.restore()
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * Hit-tests against the page-space box from rect(), not against the icon's path shapes.
     */
    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Checks the segment against each of the four edges of rect() and stops at the first hit. A
     * segment lying wholly inside the box touches no edge and returns false.
     */
    override fun isCross(startX: Float, startY: Float, endX: Float, endY: Float): Boolean {

        val rect = rect()

        val leftTop = PointF(rect.left.toFloat(), rect.top.toFloat())
        val bottomLeft = PointF(rect.left.toFloat(), rect.bottom.toFloat())
        val topRight = PointF(rect.right.toFloat(), rect.top.toFloat())
        val rightBottom = PointF(rect.right.toFloat(), rect.bottom.toFloat())

        val leftLine = PanelUtils.isIntersectLine(
                startX,
                startY,
                endX,
                endY,
                leftTop.x,
                leftTop.y,
                bottomLeft.x,
                bottomLeft.y
        )

        if (leftLine) {
            return true
        }

        val topLine = PanelUtils.isIntersectLine(
                startX,
                startY,
                endX,
                endY,
                leftTop.x,
                leftTop.y,
                topRight.x,
                topRight.y
        )
        if (topLine) {
            return true
        }

        val rightLine = PanelUtils.isIntersectLine(
                startX,
                startY,
                endX,
                endY,
                topRight.x,
                topRight.y,
                rightBottom.x,
                rightBottom.y
        )
        if (rightLine) {
            return true
        }

        val bottomLine = PanelUtils.isIntersectLine(
                startX,
                startY,
                endX,
                endY,
                bottomLeft.x,
                bottomLeft.y,
                rightBottom.x,
                rightBottom.y
        )

        return bottomLine
    }

    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        // rect() is in page coordinates, so a copy is converted to screen space before it is
        // tested against the region.
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    @Throws(IOException::class)
    override fun readContentV2(input: DataReader?, msis: MaterialStorageInfoShort?): Boolean {

        // Fields after the base content are read in the order writeContent writes them; a mismatch
        // shifts every later read.
        if (!super.readContentV2(input, msis)) return false

        // A null reader counts as success, with no audio fields read.
        if (input == null) return true

        var audioFilePath = Utils.readInputStreamString(input)
        // 读取的时候判断是否还有 "/", 如果有的话只取 name
        if (audioFilePath.contains("/")) {
            audioFilePath = FileUtils.getFileName(audioFilePath)
            this.audioFile = audioFilePath
        }

        // 拼接, 得到压缩包里对应的音频路径
        this.audioPath = "$resPath/$AUDIO_DIR_NAME/${audioFilePath}"

        val audioFile = File(this.audioPath)

        // If the file is not in the resource directory, a file with the same name in the temp
        // resource directory is copied there. If neither exists, nothing is copied.
        if (!audioFile.exists()) {
            val tempFilePath = "${PanelManager.getResourceTempDirectory()}/${audioFile.name}"
            val tempFile = File(tempFilePath)
            if (tempFile.exists()) {
                FileUtils.copyFile(tempFile, audioFile)
            }
        }

        // 2.本身的MoveMatrix
        setMoveMatrix(input)

        // 计算 MoveMatrix
        resetMoveMatrix()

        val intByDataType = ByteArray(4)

        // 3.颜色索引
        var color = Utils.readInputStreamInt(input, intByDataType)
        setColor(color)

        // 4.笔记链接信息
        try {
            // The link block is optional. A read failure here, such as data that ends after the
            // color, is logged and the material still loads. The JSON string is read only when the
            // flag equals noteLinkFlag().
            val otherDataType = Utils.readInputStreamInt(input, intByDataType)

            if (otherDataType == noteLinkFlag()) {
                val stringContent = Utils.readInputStreamString(input)
                val obj = Utils.stringToGson(stringContent, NoteMaterialInfo::class.java)
                if (obj != null && obj is NoteMaterialInfo) {
                    this.noteMaterialInfo = obj
                }
            }
        } catch (e: Exception) {
            // 没有链接信息
            XLog.error("steel pen no links info")
        }

        return true
    }

    override fun rect(): Rect {

        // Uses only the move and shape matrices, with no view transform, so the box is in page
        // coordinates.
        val bitmapMatrix = Matrix()
        val matrix = Matrix()
        bitmapMatrix.postConcat(getMoveMatrix())
        matrix.reset()
        val shapeMatrix = getShapeMatrix()
        matrix.setTranslate(
                shapeMatrix.offsetX,
                shapeMatrix.offsetY
        )
        matrix.preScale(
                shapeMatrix.scaleX, shapeMatrix.scaleY
        )
        bitmapMatrix.postConcat(matrix)

        // The icon's local square. E.g. with an identity move matrix, shape scale 2 and offset
        // (100, 50), it maps to (100, 50)-(240, 190) before the stroke margin.
        val srcRectF = RectF(0f, 0f, iconSize, iconSize)
        bitmapMatrix.mapRect(srcRectF)

        val resultRect = Rect()

        // The margin is stroke width plus one, scaled by the matrix when a panel manager is set;
        // e.g. width 3 at scale 2 gives 8, and half of it, 4, is passed to rectFtoRect.
        val mapRadius = getStrokeWidth() + 1
        val strokeWidth = panelManager?.let {
            bitmapMatrix.mapRadius(mapRadius)
        } ?: mapRadius

        val halfStrokeWidth = strokeWidth.toInt() / 2

        return PanelUtils.rectFtoRect(srcRectF, resultRect, halfStrokeWidth)
    }

    /**
     * Matrix transforms are ignored; only the ShapeMatrix overload below changes this material.
     */
    override fun transform(matrix: Matrix) {
    }

    override fun transform(shapeMatrix: ShapeMatrix) {
        // Passes the new geometry to the material's own shape matrix via set; draw and rect both
        // read that matrix.
        getShapeMatrix().set(shapeMatrix)
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix?) {
        super.undoTransform(shapeMatrix)
    }

    @Throws(IOException::class)
    override fun writeContent(output: DataWriter?): String {

        // With no writer, nothing is written; the return value is an empty string on every path.
        if (output == null) {
            return ""
        }

        super.writeContent(output)

        val audioFile = File(this.audioPath)

        // An audio file that lives outside the resource directory is copied in under a fresh
        // random name before saving. If the copy fails, the old path is kept and the error is only
        // logged.
        if (audioFile.exists() && !this.audioPath.contains(getResPath())) {
            val ext = audioFile.extension
            val audioPath = "${getResPath()}/$AUDIO_DIR_NAME/note_audio_${Utils.getUUID(8)}" +
                    ".${ext}"

            try {
                FileUtils.copyFile(audioFile, File(audioPath))
                MaterialDispatcher.AudioRecorderHolder.ensureAudioName(audioPath)
                this.audioPath = audioPath
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }
        }

        // Only the bare file name is serialized; readContentV2 rebuilds the full path from the
        // resource directory.
        this.audioFile = FileUtils.getFileName(this.audioPath)
        Utils.writeOutputStreamString(output, this.audioFile)

        // 2.本身的MoveMatrix
        saveMoveMatrix(output)

        // 3.颜色索引
        Utils.writeToStream(getColor(), output)

        // 4.笔记链接标记
        Utils.writeToStream(
                if (noteMaterialInfo == null) 0 else noteLinkFlag(),
                output
        )

        // The JSON is written only when the flag is nonzero, matching the reader, which reads it
        // only after seeing noteLinkFlag().
        noteMaterialInfo?.let { info ->
            Utils.writeOutputStreamString(output, Utils.gsonToString(info))
        }

        return ""
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun onClicked() {
    }

    override fun isSupportNoteLink(): Boolean {
        return true
    }

    fun start() {
    }

    fun pause() {
    }

    fun stop() {
    }

}
