/*
 * Turns the OCR output stored for a PDF into the result for one page. parse walks the models of a
 * PdfOcrModel and picks the one whose first result index equals pageIndex, or simply the first
 * model when matchIndex is false. Each result of that model becomes an OcrLineResult whose rect is
 * the bounding box of its points. The page keeps the model's rect, the PDF path and the given
 * OcrPageResult, and null comes back when no model matches.
 */
package com.obtenor.ocr

import android.graphics.Rect
import android.graphics.RectF
import app.ocr.OcrPageResult
import com.obtenor.paint.utils.toRectF

data class DocumentPageOcrResult(
    val index: Int, val rect: RectF, val labels: List<OcrLineResult>,
    val path:String, var ocrInfos:OcrPageResult?
) {

    companion object{
        /**
         * 解析一个页面的ocr
         */
        fun parse(pdfMode: PdfOcrModel, pageIndex: Int, ocrInfos: OcrPageResult?,
                  matchIndex:Boolean=true, extra:Boolean=true
        ): DocumentPageOcrResult? {
            var labels: MutableList<OcrLineResult>
            var index: Int

            for(model in pdfMode.models) {
                // Only the first result's index decides which page a model belongs to; an empty
                // result list gives null here.
                val result = model.result.getOrNull(0)

                //初始化数据
                if(result == null) {
                    // A model with no results is skipped when matching by index; otherwise an
                    // empty page is returned.
                    if (matchIndex) continue
                    return DocumentPageOcrResult(pageIndex, rect = model.rect.toRectF(),
                        labels = mutableListOf(),pdfMode.path, ocrInfos)
                }
                index = result.index
                if (matchIndex && index != pageIndex) {
                    continue
                }

                labels = mutableListOf()
                for (res in model.result) {
                    //生成文字
                    var rect = Rect()

                    // Seeding the box from the first point keeps it from stretching to the origin;
                    // points (10,20), (30,5), (15,40) give left 10, top 5, right 30, bottom 40,
                    // and a result with no points keeps an all-zero rect.
                    val point = res.points.firstOrNull()
                    if(point != null) {
                        rect.left = point.x
                        rect.right = point.x
                        rect.top = point.y
                        rect.bottom = point.y
                    }
                    for (point in res.points) {
                        if(point.x < rect.left) rect.left = point.x
                        if(point.x > rect.right) rect.right = point.x
                        if(point.y < rect.top) rect.top = point.y
                        if(point.y > rect.bottom) rect.bottom = point.y
                    }

                    //生成结果
                    labels.add(OcrLineResult(res.label, rect.toRectF(), res.points))
                }

                return DocumentPageOcrResult(pageIndex, rect = model.rect.toRectF(), labels = labels,
                    pdfMode.path, ocrInfos)
            }

            return null
        }

    }
}
