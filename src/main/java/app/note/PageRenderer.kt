/*
 * Declares an abstract contract with no state or shared logic: subclasses map tile coordinates to
 * indices and bounds, hit-test a point under an offset, scale and rotation, report link layers and
 * an id, and draw one tile.
 */
package app.note

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import link.TextLink

/**
 * Base class for page renderers that draw into bitmaps.
 */
abstract class PageRenderer {

    abstract fun getPageType(): Int

    abstract fun getZoomLevel(): Int

    abstract fun getTileIndex(tileX: Int, tileY: Int): Int

    abstract fun hitTestIndex(x: Double, y: Double, offsetX: Double, offsetY: Double, scale: Double, rotation: Double): Int

    abstract fun getBoundsForPage(pageIndex: Int, width: Double, height: Double): RectF

    abstract fun getTileBounds(tileIndex: Int, tileX: Int, tileY: Int): RectF

    abstract fun getTileCount(): Int

    abstract fun getLayers(): List<TextLink>

    abstract fun getDocumentId(): String

    /**
     * The parameter named canvas is a Bitmap, not a Canvas, and tileRect may be null.
     */
    abstract fun drawTile(canvas: android.graphics.Bitmap, tileRect: Rect?, matrix: Matrix, isEink: Boolean)
}
