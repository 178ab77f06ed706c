/*
 * Lets an item carry an optional cover bitmap, plus a check for whether it has one.
 */
package bookshelf

import android.graphics.Bitmap

interface Thumbnailable {
    var thumbCover: Bitmap?
    fun hasCover(): Boolean
}
