/*
 * Converts OCR results into mutable records that carry an index: toOcrResult copies label,
 * confidence and points from each input entry in order and gives all of them the same index. Empty
 * input yields an empty list.
 */
package com.obtenor.ocr

import android.graphics.Point
import com.baidu.paddle.lite.demo.ocr.OcrResultModel

data class OcrSingleModel(
  var label: String,
  var index: Int,
  var confidence: Float,
  var points: List<Point>) {

  companion object {
    fun toOcrResult(index:Int,models: List<OcrResultModel>): MutableList<OcrSingleModel> {
      val result = ArrayList<OcrSingleModel>()
      for (model in models) {
        result.add(
          OcrSingleModel(
            model.label,
            index,
            model.confidence,
            model.points
          )
        )
      }
      return result
    }
  }
}
