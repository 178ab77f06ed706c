package app.ocr

import android.graphics.Point
import android.graphics.Rect

/** Search hits shown over a page: groups of text boxes, in the coordinates of the group's bounds. */
object HighlightSet {
    /** Set while a PDF is exported, so that no hit is drawn into it. */
    @JvmField
    @Volatile
    var exporting = false

    class HighlightGroup {
        @JvmField val bounds = Rect()
        @JvmField var index = 0
        @JvmField val paths: MutableList<HighlightPath> = ArrayList()
    }

    class HighlightPath {
        @JvmField var label: String = ""
        @JvmField val points: MutableList<Point> = ArrayList()
    }
}
