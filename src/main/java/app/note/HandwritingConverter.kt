/*
 * Turns handwritten pen strokes on a note page into editable text boxes, and tracks the most
 * recent text box so that later strokes can extend or edit it. recognize() takes the pending
 * recognition strokes from the touch manager and first tries to read a short one- or two-stroke
 * gesture over an existing text box as an edit: a space, a line break, a join or a deletion.
 * Otherwise it recognizes the strokes, either through OLHCT on a point array or through OcrManager
 * on a bitmap drawn by renderMaterials. The result is merged into a box the strokes land on, into
 * the tracked box, or inserted as a new box, and the strokes are removed from the page. The fields
 * lastAiText, lastPage, lastMaterials, lastResult and lastConfidence carry state between calls,
 * and onAction, clear2 and onPageChanged reset that state; edits are recorded as UpdateTextAction
 * and reported to the listener on the UI thread.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import app.ocr.StrokeAnalyzer
import com.obtenor.ocr.OcrManager
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.CleanAction
import com.obtenor.paint.action.DeleteAction
import com.obtenor.paint.action.EraseMaterialAction
import com.obtenor.paint.action.MoveAndZoomAction
import com.obtenor.paint.action.UpdateTextAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.utils.CASIA
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.tencent.olhct2soLibrary.OLHCT

/**
 * 手写转文字转换控制器
 */
class HandwritingConverter(private val panelManager: PanelManager) {
    /**
     * Callbacks from the converter: onTextChanged comes from the lastAiText setter, onTextAdded
     * after text is merged or inserted or the tracked box is moved, onClear from clear2, and
     * onRecognized from notifyRecognized.
     */
    interface ConverterListener {
        fun onTextChanged(text: MultiText?, page: Page?)
        fun onTextAdded(panelManager: PanelManager, multiText: MultiText)
        fun onClear()
        fun onRecognized(panelManager: PanelManager, materials: List<Material>, result: String)
    }

    /**
     * Companion object named BitmapRenderer, holding the engine switch shared by every converter
     * and the bitmap rendering used by the OCR path.
     */
    companion object BitmapRenderer {
        /**
         * When true, recognize() renders the strokes to a bitmap for OcrManager instead of calling
         * OLHCT; being in the companion, the switch applies to all instances at once.
         */
        var useOcrEngine = false

        /**
         * Draws the given materials into a new ARGB_8888 bitmap sized to their union bounds after
         * widening. With blackText the background is white and each material is drawn in black,
         * then given back its own color; the caller owns the returned bitmap, and recognize()
         * recycles it after OCR.
         */
        fun renderMaterials(
                panelManager: PanelManager,
                materials: List<Material>,
                blackText: Boolean = false): Bitmap {
            var totalRect = Rect()
            for (material in materials) {
                totalRect.union(material.rect())
            }
            val pos = ShapeMatrix()
            // A fresh matrix is passed with the union rect to rectToScreenPos and then copied into
            // pos2, which becomes the drawing matrix below.
            panelManager.rectToScreenPos(totalRect, pos)

            val totalRectCopy = Rect(totalRect)
            // The copy is widened with rectAddWidth by 30 and its size becomes the bitmap size,
            // while totalRect itself is left as it is; the offsets below use 15, half of that
            // value.
            PanelUtils.rectAddWidth(totalRectCopy, 30)

            val bitmapWidth = totalRectCopy.width()
            val bitmapHeight = totalRectCopy.height()

            val pos2 = ShapeMatrix(pos)
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Shifts the drawing matrix by the widened rect's left plus 15 and its top minus 15;
            // for example, a widened left of 100 and top of 50 add 115 to offsetX and 35 to
            // offsetY.
            pos2.offsetX += (totalRectCopy.left + 15) * 1.0f
            pos2.offsetY += (totalRectCopy.top - 15) * 1.0f

            if (blackText) {
                canvas.drawColor(Color.WHITE)
            }

            // Only a plain page, not a document page, not an image page and without a custom
            // background, gets its background color painted, and never in black-text mode;
            // otherwise the bitmap stays transparent unless it was filled white above.
            panelManager.selector?.let { selector ->
                selector.page?.let { currentPage ->
                    if (!currentPage.isDocumentPage &&
                                    !currentPage.isImagePage &&
                                    !currentPage.hasCustomBackground() &&
                                    !blackText
                    ) {
                        canvas.drawColor(currentPage.backgroundColor)
                    }
                }
            }

            for (material in materials) {
                // The color is saved and restored around the draw so that recoloring for the
                // bitmap does not change the stroke shown on the page.
                val saveColor = material.color
                if (blackText) {
                    material.color = Color.BLACK
                }
                material.draw(canvas, pos2)
                if (blackText) {
                    material.color = saveColor
                }
            }
            return bitmap
        }
    }

    /**
     * All callbacks go through a null-safe call, so with no listener the converter still works but
     * reports nothing.
     */
    var listener: ConverterListener? = null
    /**
     * Counts consecutive empty OLHCT results; from the second empty result in a row, OLHCT.b() is
     * called on every further empty one, and any non-empty result sets it back to 0.
     */
    var emptyCount = 0

    /**
     * Text box that recognized text was last written into, used as the merge target for the next
     * strokes. Assigning the same reference does nothing; any other value triggers onTextChanged
     * on the UI thread with lastPage as read when the posted block runs.
     */
    var lastAiText: MultiText? = null
        set(text) {
            if (text == field) {
                return
            }
            field = text
            Utils.runInUIThread { listener?.onTextChanged(text, lastPage) }
        }
    /**
     * Page of the newest history action at the last recognize() call; it is cleared together with
     * lastAiText.
     */
    var lastPage: Page? = null
    /**
     * Previous recognized string; when it is all English, the next result is given a leading
     * space.
     */
    var lastResult = ""
    /**
     * Confidence of the first character of the previous OLHCT result; together with lastMaterials
     * it decides whether the previous batch is reported through notifyRecognized.
     */
    var lastConfidence = 0.1f
    /**
     * Strokes of the previous recognition batch; cleared by resets, by gesture edits, and when the
     * next recognize() comes after a certain pause.
     */
    var lastMaterials = mutableListOf<Material>()
    var lastRecognizeTime = 0L
    /**
     * Reacts to a page action only while auto convert is enabled and a box is tracked. Deleting
     * the tracked box, clearing its page or erasing it forgets the box, its page and
     * lastMaterials; moving or zooming it sends the box again through onTextAdded; any other
     * action changes nothing.
     */
    fun onAction(action: Action) {
        if (!panelManager.isAutoCovertToText) return

        lastAiText?.let { message ->
            val currentPage = action.page
            val actionMaterials = action.materials
            // 删除了该materials
            if (action is DeleteAction && actionMaterials.contains(message)) {
                lastPage = null
                lastAiText = null
                lastMaterials.clear()
            }
            // 清空了当前页
            else if (action is CleanAction && currentPage == lastPage) {
                lastPage = null
                lastAiText = null
                lastMaterials.clear()
            }
            // 单个擦除了
            else if (action is EraseMaterialAction && action.deleteMaterial(message)) {
                lastPage = null
                lastAiText = null
                lastMaterials.clear()
            }
            // 移动了
            else if (action is MoveAndZoomAction && actionMaterials.contains(message)) {
                listener?.onTextAdded(panelManager, message)
            }
        }
    }

    fun checkAutoConvert() {
        if (!panelManager.isAutoCovertToText) {
            return
        }
    }

    fun hasLastText(): Boolean {
        return lastAiText != null
    }

    /** Disabling drops the queued recognition. */
    fun setEnabled(enabled: Boolean) {
        if (!enabled) panelManager.messageHandler.cancelHandWriteAi()
    }

    /** The tracked text box belongs to the old page. */
    fun onPageChanged() = clear2(true)

    /**
     * Forgets the tracked box and page only when clearAll is true; lastMaterials and lastResult
     * are kept. The reset runs before the auto-convert check, so it happens even when onClear is
     * not sent.
     */
    fun clear2(clearAll: Boolean) {
        if (clearAll) {
            lastPage = null
            lastAiText = null
        }
        if (!panelManager.isAutoCovertToText) {
            return
        }
        listener?.onClear()
    }

    /**
     * Redraws rect on this panel and then the same area on the linked panel, if there is one. In
     * fixed page mode the rect goes through rectToScreenPos with this panel's matrix for the page
     * and rectToImagePos with the other panel's matrix, and only if that page is visible there;
     * otherwise the other panel redraws around lastAiText when its current page is the target
     * page.
     */
    fun refreshArea(panelManager: PanelManager, rect: Rect, targetPage: Page) {
        panelManager.reDrawWidthPadding(rect)
        val otherPanelManager = panelManager.otherPanelManager ?: return
        if (panelManager.isFixedPageMode) {
            for (page in otherPanelManager.materialRender.getVisiblePages()) {
                if (page == targetPage) {
                    // A copy, so the caller's rect is not changed by the conversions for the other
                    // panel.
                    val otherRect = Rect(rect)
                    panelManager.rectToScreenPos(otherRect, targetPage.getMatrixFor(panelManager))
                    otherPanelManager.rectToImagePos(
                            otherRect,
                            targetPage.getMatrixFor(otherPanelManager)
                    )
                    otherPanelManager.reDrawWidthPadding(otherRect)
                    break
                }
            }
        } else {
            if (targetPage == otherPanelManager.currentPage) {
                lastAiText?.let { message -> otherPanelManager.reDrawAroundMaterial(message) }
            }
        }
    }

    fun notifyRecognized(
            panelManager: PanelManager,
            materials: List<Material>,
            result: String
    ) {
        listener?.onRecognized(panelManager, materials, result)
    }
    /**
     * Consumes the pending recognition strokes and turns them into text. A gesture edit, when one
     * applies, returns early; otherwise the strokes are recognized and merged or inserted. It ends
     * without changing text when there are no strokes, no history or last action page, when
     * OLHCT.c returns false, when the point array is malformed, or when the recognized text is
     * empty.
     */
    fun recognize() {
        val panelManager = this.panelManager

        val currentTime = Utils.currentTime()
        // A gap of more than 20,000 and less than 50,000 Utils.currentTime units since the last
        // call drops lastMaterials; for example, a previous call at 0 and a new one at 30,000
        // clears it, while one at 60,000 keeps it.
        if (currentTime - lastRecognizeTime > 20 * 1000 &&
                        currentTime - lastRecognizeTime < 50 * 1000
        ) {
            lastMaterials.clear()
        }
        lastRecognizeTime = currentTime

        // The pending strokes are copied and the shared list emptied at once, so each stroke is
        // handled by one call even when a later check returns early.
        var materials = ArrayList<Material>(panelManager.touchEventManager.textRecognitionPens)
        panelManager.touchEventManager.textRecognitionPens.clear()

        if (materials.isEmpty()) {
            return
        }

        val strokeCount = materials.size
        val lastMaterial = materials[strokeCount - 1]

        // 获取历史
        val history = panelManager.getActionHistory(panelManager.userId) ?: return
        // 获取最后一个操作
        val lastAction = history.getAction(history.size() - 1) ?: return

        val page = lastAction.page ?: return
        val lastPage = this.lastPage
        var pos = lastPage?.getMatrixFor(panelManager) ?: page.getMatrixFor(panelManager)
        val lastPos = ShapeMatrix(pos)

        // lastPage moves to the current page before recognition, and pos2 is a copy of that page's
        // matrix used for the conversions further down.
        this.lastPage = page
        pos = page.getMatrixFor(panelManager)
        val pos2 = ShapeMatrix(pos)

        val hwAi = panelManager.noteUserData.hwAi

        val totalRect = Rect()
        for (m in materials) {
            totalRect.union(m.rect())
        }

        // Text size is 85% of the stroke bounds' height: strokes 100 tall give a size of 85 and an
        // autoCommitWidth of about 14.17, the vertical tolerance for appending to a one-line box.
        val defaultTextSize = totalRect.height() * 0.85f
        val autoCommitWidth = defaultTextSize / 6

        var newText = ""
        var oldText: String? = ""
        var newMultiText: MultiText? = null
        var needExit = false
        // totalRect is later handed to rectToScreenPos and its left and bottom feed insertText, so
        // the hit tests below use this copy.
        val totalRectCopy = Rect(totalRect)

        // A do-while(false) block, so a break skips straight to recognition. A gesture is only
        // tried for one or two strokes whose last one is a Pen.
        do {
            if (strokeCount > 2) {
                break
            }

            if (lastMaterial !is Pen) {
                break
            }

            // 判断类型，看是否是迹线
            val strokeType = StrokeAnalyzer.classifyStroke(lastMaterial, 0.3f)

            // 笔画是否在上一次的文字框范围内
            val inLastText =
                    if (lastAiText != null) {
                        lastAiText!!.rect().contains(lastMaterial.rect())
                    }
                    else {
                        false
                    }

            // For an invalid stroke, shouldErase decides from the stroke, the stroke count and
            // whether the stroke lies inside the tracked box.
            val deleted: Boolean
            deleted =
                    if (strokeType.valid) {
                        false
                    }
                    else {
                        StrokeAnalyzer.shouldErase(lastMaterial, strokeCount, inLastText)
                    }

            var multiLine = false

            // 两笔都是类型0时按换行拆分
            if (strokeCount == 2 && strokeType.valid && strokeType.type == 0) {
                val material = materials[strokeCount - 2]
                if (material is Pen) {
                    val st = StrokeAnalyzer.classifyStroke(material, 0.3f)
                    if (st.valid && st.type == 0) {
                        multiLine = true
                    }
                }
            }

            // Scans the page's text boxes whose text rect contains or intersects the gesture
            // bounds; the first box that accepts the edit takes it and the scan stops.
            if (deleted || strokeType.valid) {
                val erase = lastMaterial.rect()
                val eraseCopy = Rect(erase)

                val tempRect = Rect()
                for (material in page.currentMaterials) {
                    if (material !is MultiText) {
                        continue
                    }
                    val textBound = PanelUtils.rectF2Rect(material.textRectF)
                    if (textBound.contains(eraseCopy) || Rect.intersects(textBound, eraseCopy)) {
                        // getTextIndex gives the line and offset at the gesture's left edge and
                        // vertical center; offsets below 0 or past the text length skip this box.
                        val index = material.getTextIndex(eraseCopy.left.toFloat(), eraseCopy.centerY().toFloat(), ShapeMatrix())
                        val offset = index[1]
                        val lineNumber = index[0]
                        val charRect = material.getTextLineHeight(lineNumber)
                        val text = material.editableText
                        if (offset < 0) {
                            continue
                        }
                        if (offset > text!!.length) {
                            continue
                        }
                        if (strokeType.valid) {
                            // 必须长度足够长
                            if (!(strokeType.length > charRect * 0.9f)) {
                                continue
                            }
                            // Inserts the separator at the offset: "abcd" at offset 2 becomes "ab
                            // cd", or "ab\ncd" for two strokes.
                            if (strokeType.type != 1) {
                                if (multiLine) {
                                    val text1 = text.substring(0, offset)
                                    val text2 = text.substring(offset)
                                    newText = text1 + "\n" + text2
                                }
                                else {
                                    val text1 = text.substring(0, offset)
                                    val text2 = text.substring(offset)
                                    newText = text1 + " " + text2
                                }
                                val textRect = material.rect()

                                oldText = material.editableText
                                material.updateText(newText)

                                textRect.union(material.rect())
                                tempRect.set(textRect)
                            }
                            else {
                                // A join needs an offset above 2 and a line break at offset - 1 or
                                // offset, and removes the character at offset - 1: "ab\ncd" at
                                // offset 3 checks "\nc" and becomes "abcd". oldText is set to ""
                                // for this case.
                                if (offset <= 2) {
                                    continue
                                }
                                val ts =
                                        text.substring(
                                                offset - 1,
                                                Math.min(offset + 1, text.length)
                                        )
                                if (!ts.contains("\n")) {
                                    continue
                                }
                                val text1 = text.substring(0, offset - 1)
                                val text2 = text.substring(offset)
                                newText = text1 + text2

                                val textRect = material.rect()

                                material.updateText(newText)

                                textRect.union(material.rect())
                                tempRect.set(textRect)

                                oldText = ""
                            }
                        }
                        else {
                            // Erase gesture: the right edge gives the end offset, and any queued
                            // recognition is cancelled.
                            val offset1 = material.getTextIndex(eraseCopy.right.toFloat(), eraseCopy.centerY().toFloat(), ShapeMatrix())
                            var leftOffset = offset1[1]
                            val leftLineNumber = offset1[0]
                            panelManager.messageHandler.cancelHandWriteAi()

                            // Fallbacks for the end offset: equal to the start or invalid gives
                            // start + 2, capped at the text length, and at least start + 1; a
                            // start of 5 with an invalid end gives 7.
                            if (leftOffset == offset || leftOffset < 0) {
                                leftOffset = offset + 2
                            }

                            if (leftOffset > text.length) {
                                leftOffset = text.length
                            }
                            material.getLineRect(lineNumber)
                            // 删掉最后一个，但是是包含换行的
                            val end = material.getLineVisibledEnd(lineNumber)
                            // When the end offset is the last visible position of the line and
                            // that line end lies left of the gesture's right edge plus half a line
                            // height, one more character, the line break, is removed too.
                            if (material.getOffsetForLine(lineNumber, end.toFloat()) == leftOffset &&
                                            end +
                                                    textBound.left <
                                                    eraseCopy.right +
                                                            charRect /
                                                                    2
                            ) {
                                leftOffset = material.getOffsetForLine(lineNumber, end.toFloat()) + 1
                            }

                            if (leftOffset <= offset) {
                                leftOffset = offset + 1
                            }

                            if (leftOffset <= text.length) {
                                var text1 = text.substring(0, offset)
                                val text2 = text.substring(leftOffset)
                                // If the removal leaves text ending in a line break with nothing
                                // after it, that break goes as well: "ab\ncd" with offsets 3 and 5
                                // becomes "ab", not "ab\n".
                                if (text1.endsWith("\n") && text2.isEmpty()) {
                                    XLog.dbg("delete one line")
                                    if (offset >= 1) {
                                        text1 = text.substring(0, offset - 1)
                                    }
                                }
                                newText = text1 + text2
                            }
                            else {
                                newText = text.substring(0, offset)
                            }

                            val textRect = material.rect()
                            oldText = material.editableText
                            tempRect.set(textRect)
                            // Removing all text deletes the box through selectionManager and
                            // forgets it; with empty text no UpdateTextAction is added and no
                            // onTextAdded is sent.
                            if (newText.isEmpty()) {
                                val materialList = ArrayList<Material>()
                                materialList.add(material)
                                panelManager.selectionManager.deleteMaterials(page, materialList, false)
                                lastAiText = null
                            }
                            else {
                                material.updateText(newText)

                                textRect.union(material.rect())
                            }
                        }

                        newMultiText = material

                        needExit = true
                        break
                    }
                }

                // After an edit the gesture strokes leave the page and lastMaterials is cleared.
                // The redraw area is the box before and after the edit, converted, then joined
                // with the stroke bounds.
                if (needExit) {
                    // 修改了
                    this.lastMaterials.clear()

                    page.currentMaterials.removeAll(materials)
                    materials.clear()

                    panelManager.rectToScreenPos(
                            tempRect,
                            page.getMatrixFor(panelManager)
                    )

                    // 位置修正到当前缩放状态下
                    panelManager.rectToImagePos(tempRect)
                    tempRect.union(totalRectCopy)

                    refreshArea(panelManager, tempRect, page)
                    // The edited box becomes the tracked box only if none was tracked; the undo
                    // action and the callback follow in both cases.
                    newMultiText?.takeIf { newText.isNotEmpty() }?.let {
                        // 如果原来没有文字
                        if (lastAiText == null) {
                            // 把文字插入进去
                            lastAiText = it
                        }
                        // 添加到action中可以撤销
                        panelManager.addAction(page, UpdateTextAction(it, oldText!!, newText))
                        Utils.runInUIThread { listener?.onTextAdded(panelManager, lastAiText!!) }
                    }
                    return
                }
            }
        } while (false)

        // Captured now for the color-split checks when merging.
        val brushColor = panelManager.penColor

        // If OLHCT.c returns false, recognition stops here and the strokes stay on the page.
        if (!useOcrEngine) {
            val valid = OLHCT.c(panelManager.context.assets)
            XLog.dbg("RECOGNIZE: $valid, ${materials.size}")
            if (!valid) {
                return
            }
        }

        panelManager.rectToScreenPos(totalRect, pos2)
        panelManager.toScreenWidth(defaultTextSize, pos2)

        // 保存一份
        val tempMaterials = ArrayList<Material>(materials)

        newMultiText = null

        var confidence = 0f

        val oneLineArray = CASIA.toOneLineArray(materials)

        var newText1 = ""
        // Recognition only runs for a non-empty array whose length is a multiple of three;
        // otherwise the method returns.
        if (oneLineArray.isNotEmpty() && oneLineArray.size % 3 == 0) {
            if (!useOcrEngine) {
                val parserTime = Utils.currentTime()
                val recognized = OLHCT.e(oneLineArray) ?: ""
                val endRecognize = Utils.currentTime()
                val startcon = Utils.currentTime()
                val confList = OLHCT.getConfidence(oneLineArray)
                XLog.dbg("rec: ${endRecognize - parserTime}, con: ${Utils.currentTime() - startcon}")
                // Confidences are checked only up to the shorter of the two lengths, and the text
                // is kept only if one of them is above 0.299: [0.1, 0.35] keeps it, [0.1, 0.2]
                // drops it. The first confidence is stored whatever its value.
                val len = Math.min(confList.size, recognized.length)

                if (confList.isNotEmpty()) {
                    confidence = confList[0]
                }
                val cl = StringBuilder()
                var hasValidText = false
                for (i in 0..len - 1) {
                    val c = confList[i]
                    cl.append(" %.2f ".format(c))
                    if (c > 0.299f) {
                        hasValidText = true
                        break
                    }
                }
                val validText = if (hasValidText) recognized else ""
                if (recognized.isEmpty()) {
                    emptyCount++
                    if (emptyCount >= 2) {
                        OLHCT.b()
                    }
                }
                else {
                    emptyCount = 0
                }
                // 上一次结果是英文时用空格隔开
                newText1 =
                        (if (lastResult.isNotEmpty() && Utils.isAllEnglish(lastResult)) " $validText" else validText)
                                .replace("\n", "")
            }
            else {
                // If OcrManager returns null or gives no results, newText1 stays empty and the
                // method returns below; the bitmap is recycled in every case.
                val ocrManager = OcrManager.getOcrManager(panelManager.context, 4)
                val bitmap = BitmapRenderer.renderMaterials(panelManager, materials, true)

                if (ocrManager != null) {
                    val results = ocrManager.ocr(bitmap, 0.4f)
                    if (results != null) {
                        newText1 = ""

                        results.forEach { item -> newText1 += item.label }
                    }
                }
                bitmap.recycle()
            }

            // The previous batch's values are read before being overwritten. With a non-empty new
            // result longer than one character, a previous batch whose confidence was above 0.99
            // is reported with its own result. An empty result also replaces lastResult, so the
            // next result gets no leading space.
            val tempLastMaterial = this.lastMaterials
            val tempConfidence = this.lastConfidence
            val tempResult = this.lastResult

            this.lastResult = newText1
            this.lastMaterials = ArrayList<Material>(tempMaterials)
            this.lastConfidence = confidence

            if (newText1.isNotEmpty()) {
                if (tempLastMaterial.isNotEmpty() && tempConfidence.toDouble() > 0.99 && newText1.length > 1) {
                    notifyRecognized(panelManager, tempLastMaterial, tempResult)
                }
            }
            else {
                return
            }
        }
        else {
            return
        }

        // Merge stage: the first step looks for a text box the strokes fall into.
        var intersectMultiText: Material? = null
        var sameTextView = false

        do {
            val iterator = page.currentMaterials.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item !is MultiText) {
                    continue
                }
                val multiText = item
                // The box's text rect is widened by half the text size. It is the target if it
                // contains the strokes, or if it spans them vertically while the strokes start
                // left of it and reach past left + halfSize; with halfSize 40 and box left 200,
                // strokes from 150 to 260 qualify.
                val rectOld = PanelUtils.rectF2Rect(multiText.textRectF)
                val halfSize = defaultTextSize / 2
                PanelUtils.rectAddWidth(rectOld, halfSize.toInt())
                if (rectOld.contains(totalRectCopy)) {
                    intersectMultiText = multiText
                    break
                }

                if (rectOld.top < totalRectCopy.top && rectOld.bottom > totalRectCopy.bottom) {
                    if (totalRectCopy.left < rectOld.left &&
                                    totalRectCopy.right > rectOld.left + halfSize
                    ) {
                        intersectMultiText = multiText
                        break
                    }
                }
            }

            val lastText = this.lastAiText
            if (lastText != null) {
                // 如果和上一次的文字框相距太近，也是属于同一个文字框
                val rectOld = lastText.rect()
                // Strokes that end within one text size of the last box's left edge are treated as
                // the same box. Their center must also lie within half the size of top + size / 2.
                sameTextView = Math.abs(totalRectCopy.right - rectOld.left) < defaultTextSize
                if (sameTextView) {
                    sameTextView =
                            Math.abs(
                                    totalRectCopy.centerY().toFloat() - (rectOld.top + defaultTextSize / 2f)
                            ) < defaultTextSize / 2f
                }
                // A box found by the hit test has priority over the tracked box.
                if (sameTextView && intersectMultiText == null) {
                    intersectMultiText = this.lastAiText
                }
            }

            if (intersectMultiText != null) {
                val multiText = intersectMultiText as MultiText
                // 在文字上，需要判断点在哪里插入
                val index = multiText.getTextIndex(totalRectCopy.left.toFloat(), totalRectCopy.centerY().toFloat(), ShapeMatrix())
                val offset = index[1]

                val text = multiText.editableText
                // 和原来的颜色一样或者不启动分颜色才组合
                if ((offset >= 0 || sameTextView) && (!hwAi.colorSplit || multiText.color == brushColor)) {
                    newMultiText = multiText
                    // 在文字头部or行尾在这里
                    newText =
                            if (offset == 0 || sameTextView) {
                                newText1 + text
                            }
                            else {
                                if (offset == text!!.length) {
                                    text + newText1
                                }
                                else {
                                    // 在文字中间
                                    val text1 = text.substring(0, offset)
                                    val text2 = text.substring(offset, text.length)
                                    text1 + newText1 + text2
                                }
                            }

                    val tempRect = multiText.rect()
                    oldText = multiText.editableText

                    multiText.updateText(newText)

                    tempRect.union(multiText.rect())

                    page.currentMaterials.removeAll(materials)

                    tempRect.union(totalRectCopy)

                    panelManager.rectToScreenPos(tempRect, page.getMatrixFor(panelManager))

                    // 位置修正到当前缩放状态下
                    panelManager.rectToImagePos(tempRect)
                    tempRect.union(totalRectCopy)

                    refreshArea(panelManager, tempRect, page)

                    // The merged box becomes the tracked box, so the next strokes can continue in
                    // it.
                    lastAiText = multiText
                }
            }

            // 还是没成功合并
            if (newMultiText == null) {
                // The strokes leave the page whatever the outcome below.
                page.currentMaterials.removeAll(materials)
                // 清除掉不在文字框范围内的上次操作的文字框
                lastAiText?.let { lastMultiText ->
                    val rect = PanelUtils.rectF2Rect(lastMultiText.textRectF)
                    // The tracked box is kept only if its text rect, widened by 0.7 of the first
                    // line's height, touches the strokes; a line height of 40 widens it by 28 on
                    // each side, and on top and bottom too with compactLines.
                    val enlargePixel = (lastMultiText.getLineRect(0).height() * 0.7f).toInt()
                    rect.left -= enlargePixel
                    rect.right += enlargePixel
                    if (hwAi.compactLines) {
                        rect.top -= enlargePixel
                        rect.bottom += enlargePixel
                    }

                    if (!rect.contains(totalRectCopy) && !rect.intersect(totalRectCopy)) {
                        lastAiText = null
                    }
                }

                // 上一次文字框没被删除，那就继续用它
                if (lastAiText == null || page.currentMaterials.lastIndexOf(lastAiText) == -1) {
                    // 找到要插入的文字框，一定要在一行范围内
                    for (item in page.currentMaterials) {
                        if (item !is MultiText) {
                            continue
                        }
                        val multiText = item

                        val rectOld = PanelUtils.rectF2Rect(multiText.textRectF)
                        val area = Rect(rectOld)
                        val firstLine = multiText.getLineRect(0)
                        val enlargePixel = (firstLine.height() * 0.7f).toInt()
                        area.left -= enlargePixel
                        area.right += enlargePixel
                        if (hwAi.compactLines) {
                            area.top -= enlargePixel
                            area.bottom += enlargePixel
                        }

                        if (!area.contains(totalRectCopy) && !area.intersect(totalRectCopy)) {
                            continue
                        }

                        if (totalRectCopy.top > rectOld.bottom &&
                                        Math.abs(rectOld.left - totalRectCopy.left) > firstLine.height()
                        ) {
                            continue
                        }

                        lastAiText = multiText
                        break
                    }
                }

                // 使用不同的颜色分开
                if (hwAi.colorSplit) {
                    // With colorSplit, a box in a different color than the pen is not reused, so
                    // the text starts a new box.
                    lastAiText?.let { latestText -> if (latestText.color != brushColor) lastAiText = null }
                }

                // A do-while(false) labelled block: break@combine means no merge, and a new box is
                // inserted below.
                combine@ do {
                    val rectNew = Rect(totalRectCopy)
                    // 是旧文字框，而非历史文字框
                    if (lastAiText != null && page.currentMaterials.lastIndexOf(lastAiText) != -1) {
                        val lastText = lastAiText!!
                        val rectOld = PanelUtils.rectF2Rect(lastText.textRectF)

                        val lastLineHeight = lastText.getLineRect(0).height()

                        // 如果以换行结尾,底要算上最后一行
                        if (lastText.text.endsWith("\n")) {
                            // The first line's height stands for the height of the empty last
                            // line.
                            rectOld.bottom += lastLineHeight
                        }

                        rectNew.union(rectOld)

                        val oldRectCopy = Rect(rectOld)
                        val totalText = lastText.editableText
                        // Vertical gap from the box bottom to the stroke top, divided by 3 with
                        // compactLines: 60 becomes 20. A gap over 0.3 line heights, over 12 for a
                        // line height of 40, ends the merge.
                        var space = totalRectCopy.top - oldRectCopy.bottom
                        // 密集模式会在纵向压缩一次
                        if (hwAi.compactLines) {
                            space /= 3
                        }

                        // 前一行空了太多或者超过一个字符宽度
                        if (space > lastLineHeight * 0.3f) {
                            break@combine
                        }
                        // The merge also ends when the strokes start more than 1.2 line heights
                        // right of the box's left edge and the gap is between 0 and 0.4 line
                        // heights.
                        val diff = totalRectCopy.left - oldRectCopy.left
                        if (diff > lastLineHeight * 1.2f && space > 0 &&
                                        space < lastLineHeight * 0.4
                        ) {
                            break@combine
                        }

                        // 单行且在同一行范围内，直接接在后面
                        if (lastText.lineCount == 1 &&
                                        !(totalRectCopy.bottom + autoCommitWidth < oldRectCopy.top) &&
                                        !(totalRectCopy.top > oldRectCopy.bottom + autoCommitWidth)
                        ) {
                            newText = totalText + newText1
                            oldText = lastText.editableText

                            val oldLineCount = lastText.lineCount

                            // 更新文本框
                            lastText.updateText(newText)

                            // 合并短行
                            val abs = Math.abs(oldRectCopy.centerY() - totalRectCopy.centerY())
                            if (abs < lastLineHeight / 2) {
                                val newLineCount = lastText.lineCount
                                if (oldLineCount == 1 && newLineCount >= 2) {
                                    var fixWidth = 0
                                    for (i in 0..newLineCount - 1) {
                                        fixWidth += lastText.getLineRight(i).toInt()
                                    }
                                    lastText.setTextWidth(fixWidth.toFloat())
                                }
                            }
                        }
                        else {
                            // Strokes below the box add a new line, without doubling a trailing
                            // break; strokes whose bottom is more than a sixth of a line height
                            // above the box top put the text first, on its own line; anything else
                            // is appended.
                            if (totalRectCopy.top > oldRectCopy.bottom) {
                                newText =
                                        if (totalText!!.endsWith("\n")) {
                                            totalText + newText1
                                        }
                                        else {
                                            totalText + "\n" + newText1
                                        }
                                XLog.dbg("add before")
                            }
                            // 直接顶到最上面了
                            else if (totalRectCopy.bottom - lastLineHeight / 6 < oldRectCopy.top) {
                                newText = newText1 + "\n" + totalText
                                XLog.dbg("add after")
                            }
                            else {
                                XLog.dbg("normal add")
                                newText = totalText + newText1
                            }

                            oldText = lastText.editableText

                            // 更新文本框
                            lastText.updateText(newText)
                        }

                        // The redraw area covers the box before and after the change and the
                        // strokes.
                        rectNew.union(lastText.rect())

                        panelManager.rectToScreenPos(rectNew, page.getMatrixFor(panelManager))

                        panelManager.rectToImagePos(rectNew)
                        rectNew.union(totalRectCopy)

                        refreshArea(panelManager, rectNew, page)

                        newMultiText = lastText
                    }
                } while (false)

                // No box took the text: a new one is inserted at totalRect's left and bottom with
                // the derived size, in the pen color; OLHCT text has line breaks removed, OCR text
                // is kept as it is.
                if (newMultiText == null) {
                    panelManager.rectToScreenPos(totalRectCopy, page.getMatrixFor(panelManager))

                    // 位置修正到当前缩放状态下
                    panelManager.rectToImagePos(totalRectCopy)

                    // 随着笔的颜色插入文字
                    panelManager.noteUserData.textInfo.color = panelManager.penColor

                    val text2 =
                            panelManager.insertText(
                                    if (!useOcrEngine) {
                                        newText1.replace("\n", "")
                                    }
                                    else {
                                        newText1
                                    },
                                    defaultTextSize,
                                    totalRect.left.toFloat(),
                                    totalRect.bottom.toFloat(),
                                    true
                            )
                    // A returned MultiText becomes the tracked box, and the redraw area grows to
                    // include it.
                    text2?.let {
                        // 保存当前的文本框，以供后面的笔画进行合并
                        if (it is MultiText) {
                            lastAiText = it
                            totalRectCopy.union(it.rect())
                        }
                    }

                    refreshArea(panelManager, totalRectCopy, page)

                    // newMultiText is still null in this path, so this is the only notification
                    // for a new box and no UpdateTextAction is added.
                    Utils.runInUIThread { listener?.onTextAdded(panelManager, lastAiText!!) }
                }
            }

            // For a merge into an existing box, the old and new text go into an UpdateTextAction
            // for undo, followed by one onTextAdded.
            newMultiText?.let {
                panelManager.addAction(page, UpdateTextAction(it, oldText!!, newText))
                Utils.runInUIThread { listener?.onTextAdded(panelManager, lastAiText!!) }
            }
        } while (false)
    }
}
