/*
 * Converts chars to single bytes by keeping each char's low 8 bits, with options for a trailing
 * zero or a fixed width.
 */
package com.obtenor.paint.utils

fun CharArray.toBytes(): ByteArray {
    return ByteArray(this.size) {
        this[it].toByte()
    }
}

fun CharArray.toBytesWithEnd(): ByteArray {
    return ByteArray(this.size + 1) {
        if (it == this.size) {
            0
        } else this[it].toByte()
    }
}


fun String.toCharBytes(): ByteArray {
    return this.toCharArray().toBytes()
}

/**
 * Pads with zeros when len is at least the string length and otherwise truncates to len chars with
 * no terminator, so "GB" at 20 gives 2 chars and 18 zeros.
 */
fun String.toCharBytes(len: Int): ByteArray {
    return ByteArray(len) {
        val chars = this.toCharArray()
        if (len > chars.size - 1) {
            if (it < chars.size) chars[it].toByte() else 0
        } else {
            chars[it].toByte()
        }
    }
}
