/*
 * Abstract base that draws an excerpted item for a card onto a canvas; width and height stay NaN
 * until set.
 */
package excerpt

import android.content.Context
import android.graphics.Canvas
import mindmap.CardAppearance

abstract class ExcerptDrawable(
    open val drawableCard: CardAppearance,
    open val excerptedItem: ExcerptedItem
){
    open var width: Float = Float.NaN
    open var height: Float = Float.NaN

    val context: Context?
    get() = drawableCard.card?.board?.owner?.getReadingManager()?.context

    open abstract fun draw(canvas: Canvas): Boolean
}
