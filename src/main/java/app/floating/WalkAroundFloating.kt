/*
 * Places a floating box next to a target rectangle by trying alignments in order. Each
 * WorkAroundAlignment turns the target and the box size into a top-left position, adding the
 * float_menu_target_margin gap, which is 0 without a context. WalkAroundBox re-runs updatePosition
 * during placement, which writes the chosen position through setOffset. It then places the box at
 * the inherited cornerOffset, so the result is still clamped inside the container's padding.
 */
package app.floating

import android.content.Context
import android.graphics.RectF

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.layoutId

import androidx.compose.ui.unit.round
import net.britefen.reader.R

import app.diagnostics.IdGenerator

/*
 * 周围悬浮窗口界面
 * */
abstract class WalkAroundFloating(workAroundList: List<WorkAroundAlignment>) :
    FloatingHolder(FloatingHolder.BaseCorner.TOP_START, FloatingHolder.HolderSide.START) {

    enum class WorkAroundAlignment {
        /**
         * Centers the box horizontally over the target. Example: target left 150 and right 250
         * with box width 100 gives x 150; y sits above the target by the box height plus the
         * margin.
         */
        TOP_OUT_SIDE_ALIGNMENT_CENTER {
            override fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float {
                return (target.left + target.right - boxSize.width) / 2f
            }

            override fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float {
                val coverOffset =
                    context?.resources?.getDimension(R.dimen.float_menu_target_margin) ?: 0f
                return target.top - boxSize.height - coverOffset
            }
        },
        BOTTOM_OUT_SIDE_ALIGNMENT_CENTER {
            override fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float {
                return (target.left + target.right - boxSize.width) / 2f
            }

            override fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float {
                val coverOffset =
                    context?.resources?.getDimension(R.dimen.float_menu_target_margin) ?: 0f
                return target.bottom + coverOffset
            }
        },
        START_OUT_SIDE_ALIGNMENT_TOP {
            override fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float {
                val coverOffset =
                    context?.resources?.getDimension(R.dimen.float_menu_target_margin) ?: 0f
                return target.left - boxSize.width - coverOffset
            }

            override fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float {
                return target.top
            }
        },
        END_OUT_SIDE_ALIGNMENT_TOP {
            override fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float {
                val coverOffset =
                    context?.resources?.getDimension(R.dimen.float_menu_target_margin) ?: 0f
                return target.right + coverOffset
            }

            override fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float {
                return target.top
            }
        },
        /**
         * Unlike the other alignments, this one places the box just inside the target's left edge
         * rather than outside it.
         */
        START_IN_SIDE_ALIGNMENT_TOP {
            override fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float {
                val coverOffset =
                    context?.resources?.getDimension(R.dimen.float_menu_target_margin) ?: 0f
                return target.left + coverOffset
            }

            override fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float {
                return target.top
            }
        };

        abstract fun computeAlignedX(target: RectF, boxSize: Size, context: Context?): Float

        abstract fun computeAlignedY(target: RectF, boxSize: Size, context: Context?): Float

    }

    /**
     * Order matters: updatePosition keeps the first candidate that fits.
     */
    val candidates: List<WorkAroundAlignment> by mutableStateOf(workAroundList)

    /**
     * Assign a new RectF to move the box; changing the existing one in place writes no state and
     * notifies no reader.
     */
    open var targetRect: RectF by mutableStateOf(RectF())

    /**
     * A fresh random key per instance, used as the layoutId so a parent layout can identify this
     * box.
     */
    val instanceKey: String =
        IdGenerator.randomId() // 作为布局 id 使用的 key

    @Composable
    fun WalkAroundBox(
        menuContent: @Composable BoxScope.() -> Unit
    ) {
        Box(
            modifier = Modifier
                .layoutId(instanceKey)
                .offset {
                    // The offset lambda runs at placement, so updatePosition must come first;
                    // cornerOffset then reads the fresh offsets, clamps them and rounds them to
                    // whole pixels.
                    updatePosition()
                    cornerOffset.round()
                }
        ) {
            menuContent()
        }
    }

    // 依次尝试候选对齐方式，取第一个能完整放入容器的位置
    open fun updatePosition() {
        val context = this.context
        val target = targetRect
        // boxSize is (containerHeight, anchorHeight) and the bounds are (containerWidth,
        // anchorWidth), matching the sizes the inherited clamps use.
        val boxSize = Size(containerHeight, anchorHeight)
        val containerSize = Size(containerWidth, anchorWidth)
        var alignedX = 0.0f
        var alignedY = 0.0f
        for (alignment in candidates) {
            alignedX = alignment.computeAlignedX(target, boxSize, context)
            alignedY = alignment.computeAlignedY(target, boxSize, context)
            // A candidate fits when the box lies fully within the bounds on both axes. Example:
            // with bounds 400x800, box 100x50, target (150, 10, 250, 60) and margin 8, top-outside
            // gives y -48 and fails, while bottom-outside gives (150, 68) and fits.
            if (alignedX >= 0f && boxSize.width + alignedX < containerSize.width &&
                alignedY >= 0f && boxSize.height + alignedY < containerSize.height
            ) {
                break
            }
        }
        // If no candidate fits, the last one's position is kept; with no candidates the offset
        // becomes (0, 0).
        setOffset(
            alignedX,
            alignedY
        )
    }

}
