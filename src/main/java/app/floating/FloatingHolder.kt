/*
 * Holds a floating box's drag offset as Compose state and clamps it inside a container, keeping a
 * padding taken from the spacing_larger dimension. Callers move the box with offsetBy or
 * setOffset. cornerOffset then picks startOffset or endOffset by baseCorner; each of these
 * combines a horizontal clamp with computeOffsetY, and cornerOffset remembers the last specified
 * result in lastOffset. updateOffset writes that clamped value back into offsetX and offsetY.
 * holderSide decides which bound wins when the box cannot fit and, through layoutDirection,
 * whether children are mirrored.
 */
package app.floating

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import net.britefen.reader.R

/*
 *线上布局的轮廓状态定义
 * */
abstract class FloatingHolder(baseCorner: BaseCorner, holderSide: HolderSide) {

    /**
     * When null, every padding below falls back to 0.
     */
    internal abstract val context: Context?

    enum class HolderSide {
        START,
        END,
        FLOAT
    }

    enum class BaseCorner {
        TOP_START,
        TOP_END
    }

    /**
     * Backed by snapshot state, so Compose readers of these properties see each assignment and
     * re-run.
     */
    var baseCorner: BaseCorner by mutableStateOf(baseCorner) // 上布在右，上布局在左

    var holderSide: HolderSide by mutableStateOf(holderSide) // 布局在哪侧

    var offsetX: Float by mutableStateOf(0f)
    var offsetY: Float by mutableStateOf(0f)

    /**
     * Adds a delta per axis; a NaN delta leaves that axis untouched, as setOffset does for
     * absolute values.
     */
    internal fun offsetBy(x: Float, y: Float) {
        if (!x.isNaN()) {
            offsetX += x
        }
        if (!y.isNaN()) {
            offsetY += y
        }
    }

    /**
     * Stores the clamped position back, so later drags start from a position inside the bounds.
     */
    internal fun updateOffset() {
        val offset = cornerOffset
        setOffset(offset.x, offset.y)
    }

    internal fun setOffset(x: Float, y: Float) {
        if (!x.isNaN()) {
            offsetX = x
        }
        if (!y.isNaN()) {
            offsetY = y
        }
    }

    /****************************逻辑***********************************/

    /*
    * 容器的高度
    * */
    internal abstract val anchorWidth: Float

    /*
    * 悬浮窗的高度
    * */
    internal abstract val anchorHeight: Float

    /*
    * 容器的宽度
    * */
    internal abstract val containerWidth: Float

    val endOffset: Offset
        get() {
            return Offset(computeOffsetX(), computeOffsetY())
        }

    val startOffset: Offset
        get() {
            return Offset(computeStartX(), computeOffsetY())
        }

    internal val cornerOffset: Offset
        get() {
            val path = when (baseCorner) {
                BaseCorner.TOP_START -> {
                    startOffset
                }
                BaseCorner.TOP_END -> {
                    endOffset
                }
            }
            // A specified result is cached in lastOffset, and an unspecified one is replaced by
            // the last cached value, so reading this getter has a side effect.
            if (path.isSpecified) {
                lastOffset = path
            }
            return lastOffset
        }

    /*
    * 悬浮窗的宽度
    * */
    internal abstract val containerHeight: Float

    companion object

    /**
     * Fallback returned by cornerOffset while no specified offset has been computed yet.
     */
    var lastOffset: Offset = Offset(0f, 0f)


    /**
     * Returns the negated distance from the end edge, clamped to [p, W - p - w], where p is the
     * padding, W is containerWidth, w is containerHeight and each NaN size counts as 0. Example:
     * with p 16, W 400, w 100 and offsetX -350, the distance is 350 and its end at 450 exceeds
     * 384, so it becomes 284 and the result is -284.
     */
    fun computeOffsetX(): Float {
        // 边距
        val calculateEndPadding =
            context?.resources?.getDimension(R.dimen.spacing_larger) ?: 0f
        // 容器的内容宽度
        val contentWidth = if (containerWidth.isNaN()) {
            0f
        } else {
            containerWidth
        }
        // 悬浮窗的宽度
        val inOffset = if (containerHeight.isNaN()) {
            0f
        } else {
            containerHeight
        }
        // 计算悬浮窗偏移量
        var floatingOffset = -offsetX
        var floatingEndOffset = floatingOffset.plus(inOffset)
        // 参数偏移量计算
        val afterOffset = when (holderSide) {
            // START and FLOAT apply the lower bound first and the upper bound last, so when w
            // exceeds W - 2p the upper bound W - p - w wins.
            HolderSide.START, HolderSide.FLOAT -> {
                if (floatingOffset < calculateEndPadding) {
                    floatingEndOffset = calculateEndPadding + inOffset
                    floatingOffset = calculateEndPadding
                }
                if (floatingEndOffset > contentWidth - calculateEndPadding) {
                    contentWidth - calculateEndPadding - inOffset
                } else {
                    floatingOffset
                }
            }
            // END applies the bounds in the other order, so when the box cannot fit, the padding p
            // wins.
            HolderSide.END -> {
                if (floatingEndOffset > contentWidth - calculateEndPadding) {
                    floatingOffset = contentWidth - calculateEndPadding - inOffset
                }
                if (floatingOffset < calculateEndPadding) {
                    calculateEndPadding
                } else {
                    floatingOffset
                }
            }
        }
        return -afterOffset
    }

    // 计算起始侧的横向偏移
    fun computeStartX(): Float {
        // Same clamp, measured from the start edge and returned positive, with no NaN guards; here
        // START and FLOAT let the padding win and END lets W - p - w win when the box cannot fit.
        val calculateStartPadding =
            context?.resources?.getDimension(R.dimen.spacing_larger) ?: 0f
        var floatingOffset = offsetX
        var floatingStartOffset = containerHeight.plus(floatingOffset)
        val afterOffset = when (holderSide) {
            HolderSide.START, HolderSide.FLOAT -> {
                if (floatingStartOffset > containerWidth - calculateStartPadding) {
                    floatingOffset = containerWidth - calculateStartPadding - containerHeight
                }
                if (floatingOffset < calculateStartPadding) {
                    floatingStartOffset = calculateStartPadding + containerHeight
                    calculateStartPadding
                } else {
                    floatingOffset
                }
            }
            HolderSide.END -> {
                if (floatingOffset < calculateStartPadding) {
                    floatingStartOffset = calculateStartPadding + containerHeight
                    floatingOffset = calculateStartPadding
                }
                if (floatingStartOffset > containerWidth - calculateStartPadding) {
                    containerWidth - calculateStartPadding - containerHeight
                } else {
                    floatingOffset
                }
            }
        }
        return afterOffset
    }

    // 计算纵向偏移
    fun computeOffsetY(): Float {
        val padding = context?.resources?.getDimension(R.dimen.spacing_larger) ?: 0f
        val floatingOffset = offsetY
        val floatingEndOffset = anchorHeight.plus(floatingOffset)
        val contentHeight = if (anchorWidth.isNaN()) {
            0f
        } else {
            anchorWidth
        }
        val height = if (anchorHeight.isNaN()) {
            0f
        } else {
            anchorHeight
        }
        // Clamps offsetY to [p, H - p - h], where H is anchorWidth and h is anchorHeight; the
        // lower bound is applied last and wins. Example: with H 800, h 200 and p 16, offsetY 700
        // gives 584 and offsetY 5 gives 16.
        val result = if (floatingEndOffset > (contentHeight - padding)) {
            contentHeight - padding - height
        } else {
            floatingOffset
        }
        val finalOffsetY = if (result < padding) {
            padding
        } else {
            result
        }

        return finalOffsetY
    }

    internal val layoutDirection: LayoutDirection
        @Composable
        get() {
            val defaultDirection = LocalLayoutDirection.current
            // END mirrors the ambient layout direction so content is laid out from the opposite
            // side; START and FLOAT keep the ambient direction.
            val result = when (holderSide) {
                HolderSide.START, HolderSide.FLOAT -> {
                    defaultDirection
                }
                HolderSide.END -> {
                    when (defaultDirection) {
                        LayoutDirection.Ltr -> LayoutDirection.Rtl
                        LayoutDirection.Rtl -> LayoutDirection.Ltr
                    }
                }
            }
            return result
        }

}
