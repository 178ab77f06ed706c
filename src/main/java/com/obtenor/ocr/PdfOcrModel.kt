/*
 * Builds a page OCR result from the first model only, taking its rect's width and height, its date
 * and its results; with no models, a default OcrPageResult comes back.
 */
package com.obtenor.ocr

import app.ocr.OcrPageResult

data class PdfOcrModel(val path:String, var models:List<NoteOcrModel>){
  fun toOcrInfos(): OcrPageResult {
    val pageResult = OcrPageResult()
    val model = models.firstOrNull()
    if(model != null){
      pageResult.width = model.rect.width()
      pageResult.height = model.rect.height()
      pageResult.time = model.date
      pageResult.results = model.result
    }
    return pageResult
  }
}
