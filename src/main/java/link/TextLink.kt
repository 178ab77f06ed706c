package link

import android.graphics.RectF

/** A link on a document page: its bounds in page pixels, and a URI or a target page (-1 when none). */
class TextLink(val bounds: RectF, val uri: String?, val page: Int)
