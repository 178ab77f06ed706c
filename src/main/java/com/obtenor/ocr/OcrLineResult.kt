/*
 * One recognized text line: its text, bounding box and outline points.
 */
package com.obtenor.ocr

import android.graphics.Point
import android.graphics.RectF

data class OcrLineResult(
    val label: String,                        // 标签
    val rect: RectF,                          // 边框
    val points: List<Point>                   // 坐标点
)
