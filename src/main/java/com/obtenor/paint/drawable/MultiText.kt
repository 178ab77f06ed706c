/*
 * Draws, measures, hit-tests, saves and exports a block of wrapped, styled text placed on a note
 * page. The text is wrapped by a StaticLayout built from a TextPaint. Each style setter updates
 * the paint, rebuilds the layout at the current wrap width, and most of them reset the mRect
 * height to the new layout height. Positions come from mapping mRect or line boxes through
 * moveMatrix, then the shape matrix's scale and translate, then the view's ShapeMatrix when
 * drawing or exporting. writeObject writes a JSON header followed by the move matrix and an
 * optional link block, and readObject consumes them in that same order.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.annotation.Keep

import binary.ByteArrayOutput
import binary.DataReader
import binary.DataWriter

import com.obtenor.paint.core.NoteFiles
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.MaterialStorageInfo
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.NoteMaterialInfo
import com.obtenor.paint.gson.material.MultiTextInfo
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.regex.Pattern

import org.caldavan.kit.LibreOfficeKit

import com.lowagie.text.pdf.PdfContentByte

import app.ocr.PdfRenderer
import com.lowagie.text.pdf.BaseFont
import java.awt.geom.AffineTransform

/**
 * Until a text-taking constructor, readContentV2 or updateTextInfo runs, both textPaint and
 * staticLayout stay null. The no-argument constructors leave them unset, so the layout-guarded
 * queries below return empty or -1 results in that state.
 */
@Keep
class MultiText : Text {
    /**
     * Restored from stored info only when linker is true. On write it is added as a note link if
     * noteMaterialInfo holds no links yet.
     */
    var linkInfo: LinkInfo? = null

    /**
     * Set when the loaded color is 0. It lets textInfo keep 0 instead of substituting black for
     * such stored shapes.
     */
    private var oldTransparent = false

    /**
     * Layout-space box anchored at 0,0. Its width is the wrap width handed to every StaticLayout
     * rebuild, and its height follows the layout height after most rebuilds.
     */
    private var mRect = Rect()

    private var _text = ""
    /**
     * setTextSize clamps this to at least 3, but readContentV2 and updateTextInfo assign the
     * stored value without the clamp.
     */
    private var _textSize = 10f
    /**
     * A name starting with "font/" or "data" is resolved against PanelManager.NOTE_DIR by
     * loadTypeface. Any other name is treated as a family name.
     */
    private var textFont = ""
    private var _linker = false
    private var _spacingAdd = 0f

    private var textPaint: TextPaint? = null
    /**
     * Rebuilt whenever text, paint or width change. The StaticLayout API takes its text, paint and
     * width only at construction.
     */
    private var staticLayout: StaticLayout? = null
    /**
     * 0 means no background. Any other value makes draw and drawToPdf paint a rounded box, and
     * getActualRectF widens the bounds.
     */
    private var fillColor = 0


    /**
     * Returns 0 when no layout has been built.
     */
    val lineCount: Int
        get() {
            var ret = 0
            if (staticLayout != null) {
                ret = staticLayout!!.lineCount
            }
            return ret
        }

    /**
     * Combines moveMatrix with the shape matrix (scale first, then translate) and returns
     * mapRadius(1), so translation does not change the result. A uniform moveMatrix scale of 2 and
     * a shape scale of 1.5 give 3.
     */
    val scale:Float
        get() {
            val shapeMatrix = android.graphics.Matrix()
            val matrix = android.graphics.Matrix()
            shapeMatrix.postConcat(moveMatrix)
            matrix.reset()
            matrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
            matrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
            shapeMatrix.postConcat(matrix)
            return  shapeMatrix.mapRadius(1f)
        }

    override fun getContent(): String {
        return _text
    }

    override fun getEditableText(): String {
        return text
    }

    /**
     * The on-page size, for example textSize 12 times scale 3 gives 36. getActualRectF and draw
     * use it for the fill padding.
     */
    override fun getFinalTextSize(): Float {
        return textSize * scale
    }

    /**
     * One box per layout line, mapped through moveMatrix and the shape matrix into page space.
     * mapRect returns axis-aligned bounds. The list is empty without a layout. isCross, intersect,
     * inMaterial, isInRegion and suitTextWidth all test against these boxes rather than mRect.
     */
    val lineRects: List<RectF>
        get(){
            val caMatrix = android.graphics.Matrix()
            val shapeMatrix = android.graphics.Matrix()
            caMatrix.postConcat(moveMatrix)
            shapeMatrix.reset()
            shapeMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
            shapeMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
            caMatrix.postConcat(shapeMatrix)

            val result = ArrayList<RectF>()

            if (staticLayout != null) {
                for (i in 0 .. staticLayout!!.lineCount - 1) {
                    val bounds = Rect()
                    val layoutBounds = RectF()
                    staticLayout!!.getLineBounds(i, bounds)
                    // getLineBounds spans the full layout width, so the right edge is pulled in to
                    // where the glyphs end. With left 0, a width of 300 and getLineRight 120, the
                    // box becomes 0..120.
                    bounds.right = (bounds.left + staticLayout!!.getLineRight(i)).toInt()
                    PanelUtils.rectToRectF(bounds,layoutBounds, 0f)
                    caMatrix.mapRect(layoutBounds)
                    result.add(layoutBounds)
                }
            }
            return result
        }

    /**
     * Underline is on while either linker or textUnderline is set. The layout is rebuilt only when
     * a paint exists, and mRect is left unchanged.
     */
    var linker: Boolean
        get() = _linker
        set(linker) {
            _linker = linker
            if (textPaint != null) {
                textPaint!!.isUnderlineText = linker || textUnderline
                staticLayout = StaticLayout(
                    text,
                    textPaint,
                    mRect.width(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    spacingAdd,
                    false
                )
            }
        }

    /**
     * Builds the snapshot that writeContent serializes. A color of 0 is stored as black unless the
     * shape was loaded with color 0. Reading this property also assigns an id when id is still 0.
     */
    val textInfo: MultiTextInfo
        get() {
            val info = MultiTextInfo()
            info.width = textWidth
            info.color = getColor()
            if (!oldTransparent && info.color == 0) {
                info.color = Color.BLACK
            }
            info.fillColor = getFillColor()
            info.text = text
            info.textSize = textSize
            info.bold = isTextBold
            info.font = textFont
            info.spacingAdd = spacingAdd
            info.italic = isTextItalic
            info.underline = isTextUnderline
            info.isLinker = linker
            info.linkInfo = linkInfo
            info.font = getTextFont()
            if (id == 0) id = Material.generateId(panelManager)
            info.id = id
            return info
        }

    /**
     * Falls back to Typeface.DEFAULT when loadTypeface returns null.
     */
    override fun getTypeface(): Typeface {
        val typeface = loadTypeface(panelManager, textFont)
        if (typeface != null) return typeface
        return Typeface.DEFAULT
    }

    var spacingAdd: Float
        get() = _spacingAdd
        set(spacingAdd) {
            // A value within Utils.isFloatEqual's tolerance of the current one returns early,
            // which skips the layout rebuild.
            if (Utils.isFloatEqual(_spacingAdd, spacingAdd)) {
                return
            }
            _spacingAdd = spacingAdd
            run {
                val _staticLayout = StaticLayout(
                    text,
                    textPaint,
                    mRect.width(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    this.spacingAdd,
                    false
                )
                staticLayout = _staticLayout
                val width = mRect.width()
                // Extra line spacing changes the layout height, so the box height is refreshed
                // while the wrap width stays the same.
                mRect.set(0, 0, width, _staticLayout.height)
            }
        }

    /**
     * Returns the wrap width, not the width of the longest line.
     */
    override fun getTextWidth(): Float {
        val rect = mRect
        return rect.width().toFloat()
    }

    override fun getTextSize(): Float {
        return _textSize
    }

    override fun getTextFont(): String {
        return textFont
    }

    /**
     * Assigning here does not rebuild the layout. updateText does, and draw and the PDF export
     * render the layout, not this string.
     */
    var text: String
    get() = _text
    set(value) {
        this._text = value
    }

    /**
     * Checks the segment against the left, top, right and bottom edges in turn, stopping at the
     * first edge that PanelUtils.isIntersectLine reports.
     */
    private fun isCrossRect(rect: RectF, x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        if (PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.top, rect.left, rect.bottom)) return true
        if (PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.top, rect.right, rect.top)) return true
        if (PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.right, rect.top, rect.right, rect.bottom)) return true
        return PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.bottom, rect.right, rect.bottom)
    }

    /**
     * True when the segment meets an edge of any trimmed line box. It is false when there is no
     * layout, because lineRects is then empty.
     */
    override  fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val listRect = lineRects

        for (rect in listRect) {
            if (isCrossRect(rect, x1, y1, x2, y2)) return true
        }
        return  false
    }

    /**
     * Each line box is truncated to an integer Rect before PanelUtils.isRectImpact compares it
     * with dst.
     */
    override  fun intersect(dst: Rect): Boolean {
        val listRect = lineRects

        for (rect in listRect) {
            if (PanelUtils.isRectImpact(dst, rect.toRect())) return  true
        }
        return  false
    }

    override fun getActualRect(): Rect {
        val ret = Rect()
        return PanelUtils.rectFtoRect(actualRectF, ret, 2)
    }

    /**
     * The bounds include the horizontal fill padding when a fill color is set, so selection and
     * redraw areas cover the rounded background that draw paints.
     */
    override fun getActualRectF(): RectF {

        var tempF = RectF()
        val caMatrix = android.graphics.Matrix()
        val shapeMatrix = android.graphics.Matrix()
        caMatrix.postConcat(moveMatrix)
        shapeMatrix.reset()
        shapeMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        shapeMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
        caMatrix.postConcat(shapeMatrix)

        var rect = Rect(mRect)

        if (getFillColor() != 0) {
            // The padding is a fifth of the final text size, truncated to whole units. A final
            // size of 12 gives 2 on each side, so a 100-wide box becomes 104 before mapping.
            var offset = (finalTextSize / 5).toInt()
            rect.left -= offset
            rect.right += offset
        }

        PanelUtils.rectToRectF(rect, tempF, 0F)
        caMatrix.mapRect(tempF)
        return tempF
    }

    override fun getColor(): Int {
        return color
    }

    /**
     * Fake bold widens the glyphs and can change the line breaks, so the layout and the mRect
     * height are rebuilt at the same wrap width.
     */
    override fun setTextBold(textBold: Boolean) {
        this.textBold = textBold
        if (textPaint != null) {
            textPaint!!.isFakeBoldText = textBold
        }
        val _staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        staticLayout = _staticLayout
        val width = mRect.width()
        mRect.set(0, 0, width, _staticLayout.height)
    }

    override fun setTextSize(textSize: Float) {
        var size = textSize
        // Sizes below 3 are raised, so a request of 2 yields 3.
        if (size < 3.0f) {
            size = 3.0f
        }
        _textSize = size
        if (textPaint != null) {
            textPaint!!.textSize = size
        }
        val _staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        staticLayout = _staticLayout
        val width = mRect.width()
        mRect.set(0, 0, width, _staticLayout.height)
    }

    /**
     * Uses Text.setItalicPaint on the current paint, then rebuilds the layout, because slanted
     * glyphs may wrap differently.
     */
    override fun setTextItalic(textItalic: Boolean) {
        this.textItalic = textItalic
        Text.setItalicPaint(textPaint!!, textItalic)
        val _staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        staticLayout = _staticLayout
        val width = mRect.width()
        mRect.set(0, 0, width, _staticLayout.height)
    }

    /**
     * The paint underline stays on while linker is true, even if textUnderline is cleared.
     */
    override fun setTextUnderline(textUnderline: Boolean) {
        this.textUnderline = textUnderline
        if (textPaint != null) {
            textPaint!!.isUnderlineText = textUnderline || linker
        }
        val _staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        staticLayout = _staticLayout
        val width = mRect.width()
        mRect.set(0, 0, width, _staticLayout.height)
    }

    override fun setColor(color: Int) {
        this.color = color
        // Transparent is replaced by black. Only this setter and the constructors do the swap;
        // readContentV2 keeps a stored 0.
        if (color == Color.TRANSPARENT) {
            this.color = Color.BLACK
        }
        if (textPaint != null) {
            textPaint!!.color = this.color
            // Color does not affect line breaks, so mRect keeps its height here.
            staticLayout = StaticLayout(
                text,
                textPaint,
                mRect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                spacingAdd,
                false
            )
        }
    }

    fun setTextFont(textFont: String) {
        // When the typeface cannot be loaded, nothing changes, not even the stored font name.
        val typeface = loadTypeface(panelManager, textFont) ?: return
        this.textFont = textFont
        if (textPaint != null) {
            textPaint!!.typeface = typeface
        }
        val _staticLayout = StaticLayout(
            text,
            textPaint,
            mRect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        staticLayout = _staticLayout
        val width = mRect.width()
        mRect.set(0, 0, width, _staticLayout.height)
    }

    /**
     * Unlike actualRectF, this is the union of the trimmed line boxes with no fill padding. It
     * falls back to mRect only when there is no layout.
     */
    val textRectF: RectF
        get() {
            val shapeMatrix = android.graphics.Matrix()
            val matrix = android.graphics.Matrix()
            shapeMatrix.postConcat(moveMatrix)
            matrix.reset()
            matrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
            matrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
            shapeMatrix.postConcat(matrix)

            var retRectF = RectF()
            var tmpRect = Rect(mRect)

            if (staticLayout != null) {
                val rectTmp = Rect()
                val rectTotal = Rect()
                // The Rect starts empty, so union adopts the first line box and then grows to
                // cover the later ones.
                for (i in 0..staticLayout!!.lineCount - 1) {
                    staticLayout!!.getLineBounds(i, rectTmp)
                    rectTmp.right = (rectTmp.left + staticLayout!!.getLineRight(i)).toInt()
                    rectTotal.union(rectTmp)
                }
                tmpRect.set(rectTotal)
            }
            PanelUtils.rectToRectF(
                tmpRect,
                retRectF, 0f
            )
            shapeMatrix.mapRect(retRectF)
            return retRectF

        }

    /**
     * Same value as actualRectF, including the fill padding.
     */
    val textRectF2: RectF
        get() {

            return  actualRectF
        }

    /**
     * Restores the shape from the short storage info plus the trailing stream bytes. It returns
     * false when storageInfo is null or its JSON is not a MultiTextInfo. Most fields are assigned
     * directly rather than through their setters, and the paint and layout are built once
     * afterwards.
     */
    @Throws(IOException::class)
    override fun readContentV2(`in`: DataReader?, storageInfo: MaterialStorageInfoShort?): Boolean {
        if (storageInfo == null) {
            return false
        }
        var info = MultiTextInfo()
        val o = Utils.stringToGson(storageInfo.i, MultiTextInfo::class.java)
        if (o is MultiTextInfo) {
            info = o
            if (info.id == 0) {
                info.id = Material.generateId(panelManager)
            }
            text = info.text
            _textSize = info.textSize
            color = info.color
            linker = info.isLinker
            textFont = info.font
            _spacingAdd = info.spacingAdd
            setFillColor(info.fillColor)
            // A stored linkInfo is kept only for shapes marked as linkers.
            if (linker) {
                this.linkInfo = info.linkInfo
            }
            id = info.id
            textBold = info.bold
            textItalic = info.italic
            textUnderline = info.underline
            textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            // Remembers a stored color of 0 so that textInfo writes it back unchanged.
            if (color == 0) {
                oldTransparent = true
            }
            textPaint!!.color = color
            textPaint!!.style = Paint.Style.FILL
            textPaint!!.textSize = textSize
            textPaint!!.isFakeBoldText = textBold
            textPaint!!.isUnderlineText = textUnderline || linker
            if (info.font.isNotEmpty()) {
                val typeface = loadTypeface(panelManager, info.font)
                if (typeface != null) {
                    textPaint!!.typeface = typeface
                }
            }
            Text.setItalicPaint(textPaint!!, textItalic)
            // The layout is wrapped at the stored width, and mRect takes that width with the
            // layout height.
            val layout = StaticLayout(
                text,
                textPaint,
                info.width.toInt(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                spacingAdd,
                false
            )
            staticLayout = layout
            mRect.set(0, 0, info.width.toInt(), layout.height)
            // Reads the move matrix that saveMoveMatrix wrote first in writeContent, so it must
            // come before the link flag.
            setMoveMatrix(`in`)
            resetMoveMatrix()
            val flagBuffer = ByteArray(4)
            try {
                // A 4-byte flag equal to Material.noteLinkFlag means a JSON NoteMaterialInfo
                // string follows. Any other value, such as the 0 writeContent writes, means there
                // is no link block. Exceptions here are swallowed, so missing trailing bytes still
                // let the method return true.
                if (Utils.readInputStreamInt(`in`, flagBuffer) == Material.noteLinkFlag()) {
                    try {
                        val linkData = Utils.stringToGson(Utils.readInputStreamString(`in`), NoteMaterialInfo::class.java)
                        if (linkData != null && linkData is NoteMaterialInfo) {
                            noteMaterialInfo = linkData
                        }
                    } catch (e: Exception) {
                        XLog.error(name + " no links info")
                    }
                } else if (this.linkInfo != null) {
                    // With no stored link block, the restored linkInfo is turned into a note link.
                    addNoteLink(linkInfo!!)
                }
            } catch (e: Exception) {
            }
            return true
        }
        return false
    }

    /**
     * Reads the JSON header string that writeObject wrote first. The stream is then left
     * positioned at the body bytes that readContentV2 consumes.
     */
    @Throws(IOException::class)
    override fun readObject(`in`: DataReader): Boolean {
        val s = Utils.readInputStreamString(`in`)
        val info = MaterialStorageInfo()
        info.setInfo(s)
        return readContentV2(`in`, info.toShort())
    }

    /**
     * Returns the padded actual bounds, which drawToPdf also uses for the background box.
     */
    override fun rect(): Rect {
        return getActualRect()
    }

    // PDF输出
    override fun drawToPdf(
        canvas: PdfContentByte,
        pageHeight: Float,
        shapeMatrix: ShapeMatrix,
        page: Page
    ) {


        // Nothing is exported when there is no layout to take line breaks from.
        if (staticLayout == null) return

        // The first choice is the shape's own font file under NOTE_DIR. It is used only if
        // BaseFont can load it as an embedded Identity-H font.
        var fontPath = PanelManager.NOTE_DIR + "/" + textFont
        val fontFile = File(fontPath)
        var textFontPdf: BaseFont? = null
        if (fontFile.exists()) {
            try {
                textFontPdf = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
            } catch (e: Exception) {
            }
        }
        // Fallback path: the system font, with the bundled copy in NOTE_DIR/data/base.ttf
        // refreshed from assets when it is missing or its length differs from the fixed size
        // checked here.
        if (textFontPdf == null || !fontFile.exists() || !fontFile.isFile) {
            fontPath = "/system/fonts/DroidSansChinese.ttf"
            if (panelManager != null) {
                val baseFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
                if (!baseFont.exists() || baseFont.length() != 8258776L) {
                    if (!baseFont.exists()) {
                        FileUtils.checkAndCreateParent(baseFont)
                        baseFont.createNewFile()
                    }
                    LibreOfficeKit.copyFile(
                        panelManager.context.assets.open("DroidSansChinese.ttf"),
                        FileOutputStream(baseFont)
                    )
                }
            }
            // If the system font is absent, the bundled copy becomes the font path.
            if (!File("/system/fonts/DroidSansChinese.ttf").exists() && panelManager != null) {
                val baseFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
                if (!baseFont.exists() || baseFont.length() != 8258776L) {
                    if (!baseFont.exists()) {
                        FileUtils.checkAndCreateParent(baseFont)
                        baseFont.createNewFile()
                    }
                    LibreOfficeKit.copyFile(
                        panelManager.context.assets.open("DroidSansChinese.ttf"),
                        FileOutputStream(baseFont)
                    )
                }
                fontPath = baseFont.absolutePath
            }
        }
        // If neither path exists on disk, the export skips this shape.
        if (!File(fontPath).exists()) {
            return
        }
        // Loads the chosen font as an embedded Identity-H font.
        var pdfFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
        // the chosen font has no glyph for "0": fall back to the bundled font
        if (pdfFont.getWidth("0") <= 0) {
            val baseFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
            if (!baseFont.exists() || baseFont.length() != 8258776L) {
                if (!baseFont.exists()) {
                    FileUtils.checkAndCreateParent(baseFont)
                    baseFont.createNewFile()
                }
                LibreOfficeKit.copyFile(
                    panelManager.context.assets.open("DroidSansChinese.ttf"),
                    FileOutputStream(baseFont)
                )
            }
            pdfFont = BaseFont.createFont(baseFont.absolutePath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
        }

        val scaleY = shapeMatrix.scaleY
        val scaleX = shapeMatrix.scaleX

        // scaleNow, taken before the shape matrix is added, holds only the moveMatrix scale.
        // currentMatrix then adds the shape transform and the page's offset and scale, so rectF
        // ends up in the page's output units.
        val currentMatrix = android.graphics.Matrix()
        val caMatrix = android.graphics.Matrix()
        currentMatrix.postConcat(moveMatrix)
        var scaleNow = currentMatrix.mapRadius(1f)
        caMatrix.reset()
        caMatrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        caMatrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
        currentMatrix.postConcat(caMatrix)
        caMatrix.reset()
        caMatrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        caMatrix.preScale(scaleX, scaleY)
        currentMatrix.postConcat(caMatrix)
        var rectF = mRect.toRectF()


        currentMatrix.mapRect(rectF);

        val top = rectF.top
        val left = rectF.left


        val bgColor = getFillColor()
        var fillPdfColor: java.awt.Color? = null
        // When PdfRenderer.savingPdf is set, the fill and text colors go through
        // BitmapUtils.toGreyAndInverse. Otherwise the ARGB value is used as it is, with its alpha.
        if (bgColor != 0) {
            if (PdfRenderer.savingPdf) {
                fillPdfColor = java.awt.Color(BitmapUtils.toGreyAndInverse(bgColor), true)
            } else {
                fillPdfColor = java.awt.Color(bgColor, true)
            }

            canvas.saveState()
            // Flips y so that page-space coordinates (y growing downward) map onto PDF space (y
            // growing upward), then applies the page offset and scale. The box from rect() can
            // therefore be drawn in page units.
            val pm = AffineTransform()
            pm.scale(1.0, -1.0)
            pm.translate(0.0, -pageHeight.toDouble())
            pm.translate(-shapeMatrix.offsetX.toDouble(), -shapeMatrix.offsetY.toDouble())
            pm.scale(scaleX.toDouble(), scaleY.toDouble())
            canvas.transform(pm)
            canvas.setColorFill(fillPdfColor)
            canvas.setColorStroke(fillPdfColor)
            val radius = NoteFiles.computeThresholdPx(panelManager.context) * scaleX
            var rectTmp = rect()
            canvas.roundRectangle(
                rectTmp.left.toFloat(),
                rectTmp.top.toFloat(),
                (rectTmp.right - rectTmp.left).toFloat(),
                (rectTmp.bottom - rectTmp.top).toFloat(),
                radius
            )
            canvas.fillStroke()
            canvas.restoreState()

        }

        // With textSize 12, scaleNow 1 and page scaleX 2, the PDF font size is 24.
        val scaledTextSize = textSize * scaleNow
        val textSizec = scaledTextSize * scaleX
        canvas.setFontAndSize(pdfFont, textSizec)

        // PDF text rendering mode 2 fills and then strokes the glyphs. A stroke of 1/80 of the
        // size thickens them to imitate bold. Mode 0 only fills.
        if (isTextBold) {
            canvas.setTextRenderingMode(2)
            canvas.setLineWidth(textSizec / 80.0f)
        } else {
            canvas.setTextRenderingMode(0)
        }

        var colorF = getColor()
        if (PdfRenderer.savingPdf) {
            colorF = BitmapUtils.toGreyAndInverse(colorF)
        }

        canvas.setColorFill(java.awt.Color(colorF, true))
        canvas.setColorStroke(java.awt.Color(colorF, true))
        canvas.beginText()


        if (staticLayout!!.lineCount - 1 >= 0) {
            for (i in 0..staticLayout!!.lineCount - 1) {
                // The baseline is set one text size below the line top. A line top of 30 at scaleY
                // 2 and scaleNow 1 with textSizec 24, and top 100, gives 100 + 60 + 24 = 184.
                val lineBaseline = top + staticLayout!!.getLineTop(i) * scaleNow * scaleY + textSizec
                val lineStart = left + staticLayout!!.getLineLeft(i) * scaleX
                // The line's text is recovered from the layout: the offset at x 0 and the offset
                // just inside the line's width, plus one. The end is capped at the text length.
                val start = staticLayout!!.getOffsetForHorizontal(i, 0.0f)
                var end =
                    staticLayout!!.getOffsetForHorizontal(i, (staticLayout!!.getLineWidth(i) - 1))
                end++
                if (end > text.length) {
                    end = text.length
                }
                val textLine = text.subSequence(start, end).toString()

                // The 0.2 term shears x by 0.2 per unit of y, slanting the glyphs. Both branches
                // convert the baseline to PDF y as pageHeight minus the baseline.
                if (isTextItalic) {
                    canvas.setTextMatrix(
                        1f,
                        0f,
                        0.2f,
                        1f,
                        lineStart,
                        pageHeight - lineBaseline
                    )
                } else {
                    canvas.setTextMatrix(1f, 0f, 0f, 1f, lineStart, pageHeight - lineBaseline)
                }
                canvas.setLineWidth((scaledTextSize) / 80.0f)
                canvas.showText(textLine)
            }
        }

        canvas.endText()

        // The underline is drawn only when isTextUnderline is set; the linker flag alone does not
        // add one to the PDF.
        if (isTextUnderline) {
            if (staticLayout!!.lineCount - 1 >= 0) {
                for (i in 0..staticLayout!!.lineCount - 1) {
                    val lineBaseline = top + staticLayout!!.getLineTop(i) * scaleNow * scaleY
                    val lineStart = left + staticLayout!!.getLineLeft(i) * scaleX

                    canvas.newPath()
                    canvas.setLineJoin(1)
                    canvas.setLineCap(1)

                    canvas.setLineWidth((scaledTextSize) / 30.0f)

                    val lineEnd = left + staticLayout!!.getLineRight(i) * scaleX
                    // Places the rule a quarter of the text size below the baseline. With
                    // pageHeight 800, a line-top value of 160 and textSizec 24, y is 800 - 160 -
                    // 24 - 6 = 610.
                    val bottomy = pageHeight - lineBaseline - textSizec - textSizec / 4

                    canvas.moveTo(lineStart, bottomy)
                    canvas.lineTo(lineEnd, bottomy)

                    canvas.stroke()

                }
            }
        }

    }

    /**
     * The float width is truncated, so 120.9 becomes 120. The layout is rebuilt at that wrap width
     * and mRect takes its height.
     */
    fun setTextWidth(_width: Float) {
        val width = _width.toInt()
        staticLayout = StaticLayout(
            text,
            textPaint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        mRect.set(0, 0, width, staticLayout!!.height)
    }


    // 调整为适合的宽
    fun suitTextWidth() {
        // Shrinks the wrap width to the widest laid-out line. The union of the page-space line
        // boxes is divided by the horizontal scale, then 5 units are added. A union 240 wide at
        // scale 2 gives a width of 125.
        var rect = RectF()

        var item: RectF? = null
        for (itemn in lineRects) {
            item = itemn
            if (rect.isEmpty) {
                rect.set(item!!)
            } else {
                rect.union(item!!)
            }
        }
        setTextWidth(rect.width() / layoutScaleX() + 5)
    }

    /**
     * Maps a one-unit horizontal span through moveMatrix and the shape matrix. The width of the
     * resulting bounding box is the factor that suitTextWidth divides by.
     */
    private fun layoutScaleX(): Float {
        val m = android.graphics.Matrix()
        m.postConcat(moveMatrix)
        val s = android.graphics.Matrix()
        s.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        s.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
        m.postConcat(s)
        val r = RectF(0f, 0f, 1f, 0f)
        m.mapRect(r)
        return r.width()
    }

    /**
     * Maps a view point back to a layout position by scaling its distance from the mapped box by
     * the ratio of mRect to the mapped size. With top 100, a mapped height of 200, an mRect height
     * of 100 and y 150, toY is 25.
     */
    fun getTextByPosition(x: Float, y: Float, shapeMatrix: ShapeMatrix): String {
        if (staticLayout != null) {
            val scaleX = shapeMatrix.scaleX
            val scaleY = shapeMatrix.scaleY
            val matrix = android.graphics.Matrix()
            val currentMatrix = android.graphics.Matrix()
            currentMatrix.postConcat(moveMatrix)
            matrix.reset()
            matrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
            matrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
            currentMatrix.postConcat(matrix)
            matrix.reset()
            matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
            matrix.preScale(scaleX, scaleY)
            currentMatrix.postConcat(matrix)
            val rectF = mRect.toRectF()
            currentMatrix.mapRect(rectF)
            val toY = ((y - rectF.top) * (mRect.height() / rectF.height())).toInt()
            val offset = staticLayout!!.getOffsetForHorizontal(
                staticLayout!!.getLineForVertical(toY),
                (x - rectF.left) * (mRect.width() / rectF.width())
            )
            // An offset equal to the text length has no character there, so the method returns an
            // empty string.
            if (offset >= 0 && offset < text.length) {
                return text[offset].toString()
            }
        }
        return ""
    }

    /**
     * Returns the line and the character offset for a view point, using the same back-mapping as
     * getTextByPosition. It returns -1, -1 when there is no layout.
     */
    fun getTextIndex(x: Float, y: Float, shapeMatrix: ShapeMatrix): IntArray {
        if (staticLayout != null) {
            val scaleX = shapeMatrix.scaleX
            val scaleY = shapeMatrix.scaleY
            val matrix = android.graphics.Matrix()
            val currentMatrix = android.graphics.Matrix()
            currentMatrix.postConcat(moveMatrix)
            matrix.reset()
            matrix.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
            matrix.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
            currentMatrix.postConcat(matrix)
            matrix.reset()
            matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
            matrix.preScale(scaleX, scaleY)
            currentMatrix.postConcat(matrix)

            var rectF = mRect.toRectF()
            currentMatrix.mapRect(rectF)

            var toY = ((y - rectF.top) * (mRect.height().toFloat() / rectF.height())).toInt()
            val line = staticLayout!!.getLineForVertical(toY)
            val offset = staticLayout!!.getOffsetForHorizontal(
                line,
                (x - rectF.left) * (mRect.width().toFloat() / rectF.width())
            )
            // Unlike getTextByPosition, an offset equal to the text length is accepted, which
            // denotes the position after the last character.
            if (offset >= 0 && offset <= text.length) {
                return intArrayOf(line, offset)
            }
        }
        return intArrayOf(-1, -1)
    }

    fun getOffsetForLine(line: Int, offsetX: Float): Int {
        return if (staticLayout != null) {
            staticLayout!!.getOffsetForHorizontal(line, offsetX)
        } else -1
    }

    /**
     * Returns the x position that getPrimaryHorizontal gives for the passed index, or -1 when
     * there is no layout.
     */
    fun getOffsetHorizontal(line: Int):Float {
        return if (staticLayout != null) {
            staticLayout!!.getPrimaryHorizontal(line)
        } else -1f
    }



    /**
     * Returns an empty Rect when there is no layout or the line is out of range.
     */
    fun getLineRect(line: Int): Rect {
        val rect = Rect()
        if (staticLayout != null && line >= 0 && line < staticLayout!!.lineCount) {
            staticLayout!!.getLineBounds(line, rect)
        }
        return rect
    }

    /**
     * Returns the end offset that getLineVisibleEnd reports, which leaves out trailing whitespace.
     * It returns -1 when the line is out of range or there is no layout.
     */
    fun getLineVisibledEnd(line: Int):Int {
        val rect = Rect()
        return if (staticLayout != null && line >= 0 && line < staticLayout!!.lineCount) {
            staticLayout!!.getLineVisibleEnd(line)
        } else -1
    }


     fun getLineRight(line: Int):Float {
        return if (staticLayout != null && line >= 0 && line < staticLayout!!.lineCount) {
            staticLayout!!.getLineRight(line)
        } else -1f
    }

    /**
     * Returns 0 when the line is out of range or there is no layout.
     */
    fun getTextLineHeight(line: Int): Int {
        val rect = Rect()
        if (staticLayout != null && line >= 0 && line < staticLayout!!.lineCount) {
            staticLayout!!.getLineBounds(line, rect)
            return rect.height()
        }
        return 0
    }


    /**
     * Measures only the first line.
     */
    fun getTextLineHeight(): Int {
        if (staticLayout != null) {
            val rect = Rect()
            staticLayout!!.getLineBounds(0, rect)
            return rect.height()
        }
        return 0
    }

    /**
     * A point in the blank area past the end of a short line is outside its trimmed box, so it
     * does not count as a hit.
     */
    override fun inMaterial(x: Float, y: Float): Boolean {
        val listRect = lineRects
        for (rect in listRect) {
            if (rect.contains(x,y)) return true
        }
        return  false

    }


    /**
     * Copies the given values into the shape matrix, which every geometry method here reads.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        getShapeMatrix().set(shapeMatrix)
    }

    override fun transform(matrix: Matrix) {
    }


    override fun doTransform(shapeMatrix: ShapeMatrix) {
        super.doTransform(shapeMatrix)
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        super.undoTransform(shapeMatrix)
    }

    /**
     * 绘制自身
     *
     * @param canvas 画布
     */
    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {

        // The drawing matrix is moveMatrix, then the shape's scale and translate, then the view's
        // inverse offset and scale. The canvas's existing matrix is post-concatenated last and the
        // result replaces the canvas matrix, so all drawing below happens in layout units.
        val matrix = android.graphics.Matrix()
        val shapeMatrixTemp = android.graphics.Matrix()

        matrix.postConcat(moveMatrix)


        shapeMatrixTemp.reset()
        shapeMatrixTemp.setTranslate(getShapeMatrix().offsetX, getShapeMatrix().offsetY)
        shapeMatrixTemp.preScale(getShapeMatrix().scaleX, getShapeMatrix().scaleY)
        matrix.postConcat(shapeMatrixTemp)

        shapeMatrixTemp.reset()
        shapeMatrixTemp.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        shapeMatrixTemp.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(shapeMatrixTemp)


        //绘制文字
        canvas.save()
        var canvasM = canvas.matrix
        matrix.postConcat(canvasM)
        canvas.setMatrix(matrix)

        val pattern = panelManager.getSearchPattern()
        val bgColor = getFillColor()
        // The background is drawn in layout units, padded horizontally by a fifth of
        // finalTextSize, the same padding getActualRectF applies.
        if (bgColor != 0) {
            val paint = Paint()
            val radius = NoteFiles.computeThresholdPx(panelManager.getContext())
            paint.color = if (bgColor == 0) 0x2040C4FF else bgColor
            paint.style = Paint.Style.FILL_AND_STROKE
            var rectTmp = RectF(mRect)
            var density = finalTextSize / 5
            rectTmp.left -= density
            rectTmp.right += density
            canvas.drawRoundRect(rectTmp, radius, radius, paint)
        }
        // Highlights mRect only when the whole text, with newlines removed, matches the search
        // pattern, because matches() requires a full match rather than a substring.
        if (panelManager.isShowSearchHint() && pattern != null && pattern.length != 0) {
            val p = Pattern.compile(pattern)
            val matcher = p.matcher(text.replace("\n", ""))
            if (matcher.matches()) {
                val paint = android.graphics.Paint()
                paint.setColor(0x80FFEE58.toInt())
                paint.setStyle(Paint.Style.FILL_AND_STROKE)
                canvas.drawRect(mRect, paint)
            }
        }


        // The layout is drawn last, so the text sits above the fill and the search highlight.
        if (staticLayout != null) staticLayout!!.draw(canvas)

        // Exceptions from restore are swallowed.
        try {
            canvas.restore()
        } catch (exc:Exception) {
        }

    }

    /**
     * Region hit tests for this shape go through isInRegion; this method always returns false.
     */
    override fun intersectRegion(region: Region): Boolean {
        return false
    }

    /**
     * Converts each trimmed line box to screen coordinates and reports true when
     * PanelUtils.regionContainsRect accepts any one of them.
     */
    override fun isInRegion(manager: PanelManager, region: Region): Boolean {
        val listRect = lineRects
        for (rect in listRect) {
            val screenRect = manager.rectToScreenPos(rect.toRect())
            if (PanelUtils.regionContainsRect(region, screenRect)) return true
        }
        return false
    }



    @Throws(IOException::class)
    override fun writeContent(out: DataWriter?): String {
        // The body order is the move matrix, then a 4-byte flag, then the optional link JSON.
        // readContentV2 reads it back in exactly this order.
        saveMoveMatrix(out)
        // Reading textInfo may assign a fresh id before serialization.
        val info = textInfo
        // A set linkInfo is added to noteMaterialInfo when it holds no links yet; links and the
        // mind-map target loaded earlier are kept.
        if (linkInfo != null && noteMaterialInfo?.link?.links.isNullOrEmpty()) {
            addNoteLink(linkInfo!!)
        }
        // When there is no link block, 0 is written as the flag, so the reader finds no link
        // marker.
        if (noteMaterialInfo != null) {
            Utils.writeToStream(Material.noteLinkFlag(), out)
            Utils.writeOutputStreamString(out, Utils.gsonToString(noteMaterialInfo))
        } else {
            Utils.writeToStream(0, out)
        }
        return Utils.gsonToString(info)
    }

    /**
     * The header string must precede the body in the stream, but it is only known after
     * writeContent runs. The body is therefore collected in a buffer and appended after the
     * string.
     */
    @Throws(IOException::class)
    override fun writeObject(out: DataWriter): Boolean {
        val byteArrayOutputStream = ByteArrayOutput()
        Utils.writeOutputStreamString(out, writeContent(byteArrayOutputStream))
        out.write(byteArrayOutputStream.toByteArray())
        return true
    }


    override fun isColorable(): Boolean {
        return true
    }

    override fun isFillable(): Boolean {
        return true
    }

    override fun isImageType(): Boolean {
        return true
    }

    override fun isSupportNoteLink(): Boolean {
        return true
    }





    /**
     * Applies style values from user defaults. An empty font or "Default" becomes builtInFont. The
     * paint is updated only if it exists. The layout is rebuilt only by the final setTextFont,
     * which does nothing when the typeface cannot be loaded.
     */
    fun setTextInfo(textInfo: NoteUserData.TextInfo) {
        color = textInfo.color
        fillColor = textInfo.textUnderColor
        val font = textInfo.font
        textFont = font
        // builtInFont starts with "data", which loadTypeface resolves to the bundled font file.
        if (font.isEmpty() || "Default" == textFont) {
            textFont = builtInFont
        }
        textBold = textInfo.isBold
        textItalic = textInfo.isItalic
        textUnderline = textInfo.isUnderline

        // The paint underline follows textUnderline only here; the linker flag is not consulted.
        textPaint?.let {
            it.isFakeBoldText = textBold
            it.isUnderlineText = textUnderline
            Text.setItalicPaint(it, textItalic)
        }

        // The spacing is stored without a rebuild; it takes effect at the next layout rebuild.
        _spacingAdd = textInfo.spacingAdd

        // When called from the constructor, mRect is still empty, so this layout has width 0 and
        // is replaced right afterwards.
        setTextFont(textFont)
    }

    /**
     * Assigns an id but builds no paint or layout; readObject or updateTextInfo fill those in
     * later.
     */
    constructor() : super() {
        id = Material.generateId(null)
    }

    constructor(panelManager: PanelManager) : super(panelManager) {
        id = Material.generateId(null)
    }




    /**
     *  文本信息
     * @param panelManager
     * @param text
     * @param textInfo
     * @param x
     * @param y
     */
     constructor(panelManager: PanelManager, text: String, textInfo: NoteUserData.TextInfo, x:Float, y:Float, lineStart : Boolean = false) : super(panelManager) {
        // Builds the text at a view point with the user's style. It wraps at 80% of the panel
        // width, then narrows mRect to the widest line. With a panel width of 1000, the wrap width
        // is 800, and line ends at 320 and 410 give an mRect 410 wide.
        this.text = text
        _textSize = textInfo.size.toFloat()
        color = textInfo.color
        fillColor = textInfo.textUnderColor
        id = Material.generateId(null)
        mManager = WeakReference(panelManager)
        // Line spacing comes from the panel's user data rather than from the textInfo argument.
        _spacingAdd = panelManager.noteUserData.textInfo.spacingAdd
        this.textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        if (color == Color.TRANSPARENT) {
            color = Color.BLACK
        }
        textPaint!!.color = color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = textSize
        setTextInfo(textInfo)
        // The wrap width is 80% of the panel width, truncated to whole units.
        staticLayout = StaticLayout(
            text,
            textPaint,
            (panelManager.width * 0.8).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        var maxWidth = 0
        if (staticLayout!!.lineCount - 1 >= 0) {
            for (i in 0..staticLayout!!.lineCount - 1) {
                val h = staticLayout!!.getLineRight(i).toInt()
                if (h > maxWidth) {
                    maxWidth = h
                }
            }
        }
        // When every line ends at 0, for example with empty text, the full layout width is used
        // instead.
        if (maxWidth < 1) {
            maxWidth = staticLayout!!.width
        }
        mRect.set(0, 0, maxWidth, staticLayout!!.height)
        val shapeMatrix = ShapeMatrix()
        // View coordinates are divided by the panel scale to get page coordinates. At scale 2, x
        // 300 becomes offset 150.
        shapeMatrix.offsetX = x / panelManager.scale
        shapeMatrix.offsetY = y / panelManager.scale

        // Moves the box up by 1.1 times the layout height, so a 40-unit-tall text starts 44 units
        // above y.
        if (lineStart) {
            shapeMatrix.offsetY -= staticLayout!!.height * 1.1f
        }

        getShapeMatrixs().add(shapeMatrix)

        resetMoveMatrix()
    }

    /**
     *  文本信息
     * @param panelManager
     * @param text
     * @param color
     * @param textSize
     * @param x
     * @param y
     */
    constructor(panelManager: PanelManager, text: String, color: Int, textSize:Float, x:Float, y:Float) : super(panelManager) {
        // Variant with only a color and a size. It wraps at half the panel width and applies no
        // bold, italic, underline or font settings.
        this.text = text
        _textSize = textSize
        this.color = color
        id = Material.generateId(null)
        mManager = WeakReference(panelManager)
        _spacingAdd = panelManager.noteUserData.textInfo.spacingAdd
        this.textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        if (color == Color.TRANSPARENT) {
            this.color = Color.BLACK
        }
        textPaint!!.color = this.color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = textSize
        staticLayout = StaticLayout(
            text,
            textPaint,
            panelManager.width / 2,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        var maxWidth = 0
        if (staticLayout!!.lineCount - 1 >= 0) {
            for (i in 0..staticLayout!!.lineCount - 1) {
                val h = staticLayout!!.getLineRight(i).toInt()
                if (h > maxWidth) {
                    maxWidth = h
                }
            }
        }
        if (maxWidth < 1) {
            maxWidth = staticLayout!!.width
        }
        mRect.set(0, 0, maxWidth, staticLayout!!.height)
        val shapeMatrix = ShapeMatrix()
        shapeMatrix.offsetX = x / panelManager.scale
        shapeMatrix.offsetY = y / panelManager.scale
        getShapeMatrixs().add(shapeMatrix)
        resetMoveMatrix()
    }

    /**
     * 更新文本
     * @param text
     */
    override fun updateText(text: String) {
        // Does nothing before a layout exists. Otherwise it keeps the wrap width and recomputes
        // the height for the new text.
        if (staticLayout != null) {
            this.text = text

            // 更新文本
            val _staticLayout = StaticLayout(
                text,
                textPaint,
                mRect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                spacingAdd,
                false
            )
            staticLayout = _staticLayout
            val width = mRect.width()
            mRect.set(0, 0, width, _staticLayout.height)
        }
    }

    /**
     * Replaces the style from a stored snapshot. The paint is rebuilt from scratch, and the layout
     * is wrapped at the snapshot's width, which mRect also takes. The text itself is not changed.
     */
    fun updateTextInfo(textInfo: MultiTextInfo) {
        _textSize = textInfo.textSize
        color = textInfo.color
        linker = textInfo.isLinker
        textFont = textInfo.font
        _spacingAdd = textInfo.spacingAdd
        setFillColor(textInfo.fillColor)
        textBold = textInfo.bold
        textItalic = textInfo.italic
        textUnderline = textInfo.underline

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint!!.color = this.color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = textSize
        textPaint!!.isFakeBoldText = textBold
        textPaint!!.isUnderlineText = textUnderline || linker

        if (textInfo.font.isNotEmpty()) {
            val typeface = loadTypeface(panelManager, textInfo.font)
            if (typeface != null) {
                textPaint!!.typeface = typeface
            }
        }

        Text.setItalicPaint(textPaint!!, textItalic)

        // 更新文本
        staticLayout = StaticLayout(
            text,
            textPaint,
            textInfo.width.toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            spacingAdd,
            false
        )
        mRect.set(0, 0, textInfo.width.toInt(), staticLayout!!.height)
    }

    /**
     * Sets the text only; no layout is rebuilt, so the shape keeps showing the old lines until a
     * rebuild.
     */
    fun updateTextInfo(text: String) {
        this.text = text
    }

    override fun getFillColor(): Int {
        return fillColor
    }

    override fun setFillColor(color: Int) {
        fillColor = color
    }

    companion object {
        var defaultTextSize = 10f
        /**
         * Starts with "data", so loadTypeface maps it to NOTE_DIR/data/base.ttf.
         */
        var builtInFont = "data/base.ttf"

        /**
         * Resolves a font name to a Typeface in one of three ways depending on its prefix. It
         * returns null when a "font/" file is missing, and Typeface.DEFAULT when any exception
         * escapes.
         */
        fun loadTypeface(panelManager: PanelManager?, fontName: String): Typeface? {
            return try {
                var typeface: Typeface? = null
                // "font/" names are files under NOTE_DIR. If the file exists but cannot be loaded,
                // a typeface is created by name instead.
                if (fontName.startsWith("font/")) {
                    val path =
                        PanelManager.NOTE_DIR + "/" + fontName
                    val file = File(path)
                    if (file.exists()) {
                        typeface = try {
                            Typeface.createFromFile(file)
                        } catch (e: Exception) {
                            Typeface.create(fontName, 400)
                        }
                    }
                } else {
                    // Any name starting with "data" loads the bundled font file, whatever follows
                    // the prefix. The asset is copied there only when a panelManager is available
                    // to open it.
                    if (fontName.startsWith("data")) {
                        val file =
                            File(PanelManager.NOTE_DIR + "/data/base.ttf")
                        if (panelManager != null && (!file.exists() || file.length() != 8258776L)) { // 未复制字体数据
                            if (!file.exists()) {
                                FileUtils.checkAndCreateParent(file)
                                file.createNewFile()
                            }
                            LibreOfficeKit.copyFile(
                                panelManager.context.assets.open("DroidSansChinese.ttf"),
                                FileOutputStream(file)
                            )
                        }
                        // When createFromFile returns null, the method falls through to creating
                        // the typeface by name.
                        val fileTypeface = Typeface.createFromFile(file)
                        if (fileTypeface != null) return fileTypeface
                    }
                    // Names with neither prefix are passed to Typeface.create as a family name.
                    typeface = Typeface.create(fontName, 400)
                }
                typeface
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
        }
    }
}
