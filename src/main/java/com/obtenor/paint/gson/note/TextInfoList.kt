/*
 * Wraps a mutable list of TextIndexInfo entries that starts empty.
 */
package com.obtenor.paint.gson.note

class TextInfoList {
    var texts = arrayListOf<TextIndexInfo>()
}
