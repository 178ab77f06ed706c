/*
 * Finds a line's start and end around an index by scanning for '\n' in each direction, and
 * lineRange packs both into one Long.
 */
package app.undo

import androidx.compose.ui.util.packInts as packRange

fun CharSequence.lineEnd(index: Int): Int {
    for (i in index + 1 until length) {
        if (this[i] == '\n') return i
    }
    return this.length
}

fun CharSequence.lineStart(index: Int): Int {
    for (i in index downTo 1) {
        if (this[i - 1] == '\n') return i
    }
    return 0
}

fun CharSequence.lineRange(index: Int): Long {
    return packRange(lineStart(index), lineEnd(index))
}
