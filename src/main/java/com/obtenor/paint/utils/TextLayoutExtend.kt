/*
 * Maps EditText layout lines to pixel heights, either relative to the visible view or in raw
 * layout coordinates, and finds the cursor's line; each returns -1 while there is no layout yet,
 * and the cursor lookup also returns -1 with no selection.
 */
package com.obtenor.paint.utils

import android.widget.EditText

fun EditText.getLineBottom(line: Int): Int {
    // Layout coordinates are shifted by the scroll and the top padding: for example, a layout
    // bottom of 120 with scrollY 40 and paddingTop 8 gives 88.
    return if (null == layout) -1 else layout.getLineBottom(line) - scrollY + paddingTop
}

fun EditText.getLineTop(line: Int): Int {
    return if (null == layout) -1 else layout.getLineTop(line) - scrollY + paddingTop
}

fun EditText.getLineTopForCoordinate(line: Int): Int {
    return if (null == layout) -1 else layout.getLineTop(line)
}

fun EditText.getLineBottomForCoordinate(line: Int): Int {
    return if (null == layout) -1 else layout.getLineBottom(line)
}

fun EditText.getCursorLine(): Int {
    return if (null == layout || selectionStart < 0) -1 else layout.getLineForOffset(selectionStart)
}
