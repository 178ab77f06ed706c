/*
 * Pairs a text string with its RectF bounds, both starting empty.
 */
package com.obtenor.paint.gson.note

import android.graphics.RectF

class TextIndexInfo {
    var rect = RectF()
    var text = ""
}
