/*
 * Holds the split state for a two-pane reader and draws a drag handle, a divider and a shadow
 * image, each tagged with a layout ID so an outer layout can place them. A press inside the
 * handle's inner area picks a side and sets expanded. A long-press drag then moves the fraction by
 * horizontal pixels over the reader's screen width, and on release it snaps to 0, 1 or 0.5. A tap
 * instead collapses toward an edge or restores the last fraction. Every fraction write goes
 * through the setter, which pushes pane flags to the reader, and both release paths clear expanded
 * and dragging.
 */
package app.storage

import android.content.Context

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import app.ui.VerticalDivider

import kotlin.math.max
import kotlin.math.min

import theme.getAltColor
import theme.getSecondaryColor

import app.diagnostics.DimensionUtils
import app.diagnostics.IdGenerator

import net.britefen.reader.reading.ReadingManager

/**
 * 双窗口分割条，支持拖拽调节比例与吸附折叠。
 */
class WindowsSplitter(
    private var reader: ReadingManager?,
) {

    companion object {
        /**
         * Keeps a value in 0..1, e.g. -0.2 becomes 0 and 1.3 becomes 1.
         */
        private fun clampFraction(value: Float): Float = min(max(0f, value), 1f)
    }

    /**
     * Last mid-range fraction recorded by settleFraction; snapBack and snapForward restore it when
     * the split sits collapsed at an edge.
     */
    private var lastFraction = 0.5f

    /**
     * Backed by Compose state so the handle recomposes when a drag starts or ends.
     */
    private val _dragging = mutableStateOf(false)
    private var dragging: Boolean
        get() = _dragging.value
        set(value) {
            _dragging.value = value
        }

    // 各组件的布局 ID
    val leftTag = IdGenerator.randomId()
    /**
     * Tags the divider drawn by SplitterLine, while leftTag tags the handle box.
     */
    val rightTag = IdGenerator.randomId()
    /**
     * Tags the shadow image drawn by SplitterLineShadow.
     */
    val splitTag = IdGenerator.randomId()
    // 常量
    private val MIN_DRAG: Float
        get() = 0f

    /**
     * True from an accepted press until release; updateDragOffset, settleFraction and endDrag all
     * act only while it is set.
     */
    private val _expanded = mutableStateOf(false)
    private var expanded: Boolean
        get() = _expanded.value
        set(value) {
            _expanded.value = value
        }

    // 当前边缘
    private enum class SplitSide { Left, Right }
    /**
     * Chosen by beginDrag from which half of the handle was pressed; it picks the highlighted icon
     * and the snap direction of a tap.
     */
    private var side: SplitSide = SplitSide.Left

    // 缓存当前渲染尺寸（px）
    private val _size = mutableStateOf(IntSize.Zero)
    /**
     * Handle size in pixels, written by onSizeChanged and used to hit-test presses.
     */
    private var size: IntSize
        get() = _size.value
        set(value) {
            _size.value = value
        }
    /**
     * Is 0 when reader is null, which makes drags leave the fraction unchanged.
     */
    private val width: Float
        get() = reader?.getScreenWidth() ?: 0f

    private val _fraction = mutableStateOf(0.5f)
    /**
     * Reads are clamped because updateDragOffset may store values outside 0..1.
     */
    var fraction: Float
        get() = clampFraction(_fraction.value)
        private set(value) {
            _fraction.value = value
            // Each write, even of an unchanged value, resyncs the reader panes.
            syncReaderState(value)
        }

    /**
     * Null without a reader, so beginDrag falls back to a raw 5-pixel margin.
     */
    private val context: Context?
        get() = reader?.context

    /**
     * 根据分割比例同步阅读器两侧窗格的状态。
     * @param f 当前分割比例。
     */
    private fun syncReaderState(f: Float) {
        // Flags change only on a crossing: at f >= 1 the editor content is marked not ready and
        // below 1 ready again; a null reader or state skips both branches.
        val ready = reader?.editorState?.isContentReady()
        if (ready == true && f >= 1f) {
            reader?.editorState?.setContentReady(false)
        } else if (ready == false && f < 1f) {
            reader?.editorState?.setContentReady(true)
        }
        // Tips are hidden at f <= 0 and shown for any f above 0.
        val tipsVisible = reader?.paneState?.isTipsVisible()
        if (tipsVisible == true && f <= 0f) {
            reader?.paneState?.setTipsVisible(false)
        } else if (tipsVisible == false && f > 0f) {
            reader?.paneState?.setTipsVisible(true)
        }
    }

    // ---------- Compose API ----------

    @Composable
    fun SplitterController() {
        // Reading these through state makes the handle recompose when a press or drag toggles
        // them.
        val expandedNow = this.expanded
        val isDragging = this.dragging
        // While expanded the handle dims slightly and the shadow width animates from 4dp down to
        // 2dp.
        val splitAlpha by animateFloatAsState(targetValue = if (expandedNow) 0.9f else 1f)
        val splitWidth by animateDpAsState(targetValue = if (expandedNow) 2.dp else 4.dp)

        Box(
            modifier = androidx.compose.ui.Modifier
                .layoutId(leftTag)
                .height(60.dp)
                .width(55.dp)
                .onSizeChanged { size = it }
                .pointerInput(leftTag) {
                    // After a long press, onDragStart sets dragging and onDrag passes each pixel
                    // delta; both ending and cancelling settle the fraction.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { offsetAt -> startDraggingAt(offsetAt) },
                        onDrag = { _, dragAmount ->
                            updateDragOffset(dragAmount)
                        },
                        onDragEnd = { settleFraction() },
                        onDragCancel = { settleFraction() },
                    )
                }
                .pointerInput(leftTag) {
                    // onPress runs on touch-down, so expanded is already set when a long-press
                    // drag begins.
                    detectTapGestures(
                        onPress = { beginDrag(it) },
                        onTap = { endDrag(it) },
                    )
                }
                .padding(5.dp),
        ) {
            Row(
                modifier = androidx.compose.ui.Modifier
                    .align(Alignment.Center)
                    .fillMaxSize()
                    .alpha(splitAlpha)
                    .graphicsLayer {
                        // 按下时阴影变浅，圆角随阴影大小放大
                        val cornerRadius = 10.dp + splitWidth / 2
                        // With the idle width of 4dp the corner radius is 12dp and the shadow is
                        // 4dp in pixels; expanded gives 11dp and 2dp.
                        alpha = 0.95f
                        shadowElevation = splitWidth.toPx()
                        shape = RoundedCornerShape(cornerRadius)
                        clip = false
                    }
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colors.getAltColor()),
            ) {
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(start = 0.dp, end = 8.dp, top = 0.dp, bottom = 0.dp),
                ) {
                    // The left icon takes the theme secondary colour only while expanded on the
                    // left side and not dragging.
                    val leftTint by animateColorAsState(
                        if (expandedNow && side == SplitSide.Left && !isDragging) MaterialTheme.colors.secondary else MaterialTheme.colors.getSecondaryColor()
                    )
                    Icon(
                        ImageVector.vectorResource(2131231083),
                        contentDescription = null,
                        modifier = androidx.compose.ui.Modifier
                            .align(Alignment.CenterEnd)
                            .width(8.dp),
                        tint = leftTint,
                    )
                }
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(start = 8.dp, end = 0.dp, top = 0.dp, bottom = 0.dp),
                ) {
                    // Mirrors the left icon for the right side.
                    val rightTint by animateColorAsState(
                        if (expandedNow && side == SplitSide.Right && !isDragging) MaterialTheme.colors.secondary else MaterialTheme.colors.getSecondaryColor()
                    )
                    Icon(
                        ImageVector.vectorResource(2131231085),
                        contentDescription = null,
                        modifier = androidx.compose.ui.Modifier
                            .align(Alignment.CenterStart)
                            .width(8.dp),
                        tint = rightTint,
                    )
                }
            }
        }
    }

    @Composable
    internal fun SplitterLine() {
        Box(
            modifier = androidx.compose.ui.Modifier.layoutId(rightTag),
        ) {
            VerticalDivider()
        }
    }

    @Composable
    internal fun SplitterLineShadow() {
        // Stretched to fill a 10dp-wide full-height box so it spans the split line.
        Image(
            modifier = androidx.compose.ui.Modifier
                .layoutId(splitTag)
                .fillMaxHeight()
                .width(10.dp),
            imageVector = ImageVector.vectorResource(2131231084),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
        )
    }

    // ---------- Gesture Helpers ----------
    private fun startDraggingAt(position: Offset) {
        // The position is not used; this only marks the drag as active.
        dragging = true
    }

    private fun updateDragOffset(dragAmount: Offset) {
        // A press in the border strip never sets expanded, so a drag begun there moves nothing.
        if (!expanded || !dragging) return
        val diff = dragAmount.x
        val maxRange = width - MIN_DRAG
        // With MIN_DRAG at 0 the range is the screen width: at 1000px, a 100px move right from 0.5
        // gives 0.6.
        val next = if (maxRange > 0f) fraction + diff / maxRange else fraction
        fraction = next
    }

    private fun beginDrag(position: Offset) {
        val wPx = size.width.toFloat()
        val hPx = size.height.toFloat()
        val handleThickness = context?.let { DimensionUtils.dpToPx(5f, it) } ?: 5f
        // Presses within the margin of any edge are ignored, e.g. a 150px-wide handle with a 15px
        // margin accepts x from 15 to 135.
        if (position.x < handleThickness || position.x > wPx - handleThickness) return
        if (position.y < handleThickness || position.y > hPx - handleThickness) return

        side = if (position.x < wPx / 2) SplitSide.Left else SplitSide.Right
        expanded = true
    }

    private fun endDrag(position: Offset) {
        if (expanded) {
            val wPx = size.width.toFloat()
            // A left-side tap released on the left half snaps back, and one released on the right
            // half changes nothing; a right-side tap always snaps forward wherever it lands.
            if (position.x < wPx / 2f && side == SplitSide.Left) {
                snapBack()
            } else if (side == SplitSide.Right) {
                snapForward()
            }
        }
        // Cleared unconditionally so a tap outside the inner area also resets state.
        expanded = false
        dragging = false
    }

    private fun settleFraction() {
        // Acts only after a drag that followed an accepted press.
        if (expanded && dragging) {
            var next = fraction
            when {
                // Worked cases: 0.03 becomes 0, 0.97 becomes 1, 0.49 is saved to lastFraction and
                // then becomes 0.5, and 0.7 is saved and kept.
                next < 0.05f -> next = 0f
                next > 0.95f -> next = 1f
                else -> {
                    lastFraction = next
                    if (next > 0.475f && next < 0.525f) {
                        next = 0.5f
                    }
                }
            }
            fraction = clampFraction(next)
        }
        expanded = false
        dragging = false
    }

    private fun snapBack() {
        val current = fraction
        // From the right edge (above 0.95) it restores lastFraction, from the middle it collapses
        // to 0, and below 0.05 it stays put; e.g. 0.6 becomes 0.
        fraction = clampFraction(
            when {
                current > 0.95f -> {
                    lastFraction
                }

                current >= 0.05f -> {
                    0f
                }

                else -> {
                    current
                }
            }
        )
    }

    private fun snapForward() {
        val current = fraction
        // Mirror of snapBack: below 0.05 restores lastFraction, the middle collapses to 1, and
        // above 0.95 stays put; e.g. 0.3 becomes 1.
        fraction = clampFraction(
            when {
                current < 0.05f -> {
                    lastFraction
                }

                current <= 0.95f -> {
                    1f
                }

                else -> {
                    current
                }
            }
        )
    }
}
