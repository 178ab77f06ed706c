/*
 * Holds the selection mode plus a rectangle and an index whose getters hide the stored values
 * while the mode is UNSELECTED.
 */
package app.doc

import android.graphics.Rect

class SelectionState {

    var mode: SelectionMode = SelectionMode.UNSELECTED
        set(value) { field = value }

    var rect: Rect? = null
        set(value) { field = value }
        get() = if (mode == SelectionMode.UNSELECTED) {
            null
        } else {
            field
        }

    /**
     * Setters always store, so values survive UNSELECTED: index 3 reads -1 while unselected and 3
     * again once mode becomes TEXT or AREA.
     */
    var index: Int = -1
        set(value) { field = value }
        get() = if (mode == SelectionMode.UNSELECTED) {
            -1
        } else {
            field
        }

}
