package com.obtenor.ocr

import android.graphics.Rect

/**
 * 笔记marker
 * result: 每一行的结果
 */
data class NoteOcrModel(val path:String, val rect: Rect, val result: MutableList<OcrSingleModel>, val date:Long)
