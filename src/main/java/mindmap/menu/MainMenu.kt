/*
 * Floating menu that shows every MarkColor as a grid of swatches; tapping one wraps the selected
 * card and that color in a ChangeExcerptedMarkAction and passes it to the edit manager. It shows
 * only when a card is selected, its own flag and mainMenu.isMenuVisible() are both true, and the
 * host card's tips are visible. An animated alpha fades it in and out, and its measured size is
 * kept in Compose state for the overridden height properties.
 */
package mindmap.menu

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.floating.WalkAroundFloating
import app.floating.WalkAroundFloating.WorkAroundAlignment
import excerpt.MarkColor
import mindmap.actions.ChangeExcerptedMarkAction
import theme.menuBackground
import app.ui.ScalableBox
import kotlin.math.min

/**
 * Passes the outside-of-anchor alignments to WalkAroundFloating in the listed order.
 */
class MainMenu(
    private var mainMenu: CardSelectedMenu
) : WalkAroundFloating(
    listOf(
        WorkAroundAlignment.START_OUT_SIDE_ALIGNMENT_TOP,
        WorkAroundAlignment.END_OUT_SIDE_ALIGNMENT_TOP,
        WorkAroundAlignment.TOP_OUT_SIDE_ALIGNMENT_CENTER,
        WorkAroundAlignment.BOTTOM_OUT_SIDE_ALIGNMENT_CENTER,
        WorkAroundAlignment.TOP_OUT_SIDE_ALIGNMENT_CENTER
    )
) {
    /**
     * Compose state, so a new size from onSizeChanged recomposes its readers; it is 0x0 until the
     * first layout.
     */
    private val offsetState = mutableStateOf(IntSize(0, 0))
    private var visibleState = mutableStateOf(false)
    /**
     * Receives the actions built by swatch clicks; while this is null, a click does nothing.
     */
    private val colorPalette get() = mainMenu.getEditManager()
    val card get() = mainMenu.getHost()
    /**
     * Written only by onSizeChanged in Content, in pixels including the padding.
     */
    var offset: IntSize
        get() = offsetState.value
        private set(value) {
            offsetState.value = value
        }
    private val selectedItem get() = mainMenu.getSelectedCard()
    /**
     * Setting true does not show the menu while mainMenu reports its menu hidden.
     */
    var isVisible: Boolean
        get() = mainMenu.isMenuVisible() && visibleState.value
        set(value) {
            visibleState.value = value
        }
    override val context: Context? get() = card?.context
    override val anchorWidth: Float get() = card?.getPageFloat() ?: Float.NaN
    override val containerWidth: Float get() = card?.getViewWidth() ?: Float.NaN
    /**
     * Both heights read the last measured menu size, so they are 0 before the first layout.
     */
    override val containerHeight: Float get() = offset.width.toFloat()
    override val anchorHeight: Float get() = offset.height.toFloat()

    @Composable
    fun Content() {
        val wrappedSelectedItem = selectedItem
        // A null card counts as tips hidden because of the == true comparison.
        val showMenu = wrappedSelectedItem != null && isVisible && card?.isTipsVisible() == true
        val isVisibleFraction =
            LocalContext.current.resources.getFraction(2131296261, 1, 1)
        // Animates toward 1 while the menu should show and toward 0 otherwise, over a duration
        // read from an integer resource.
        val isVisibleAlpha by animateFloatAsState(
            targetValue = if (wrappedSelectedItem != null && showMenu) 1f else 0f,
            animationSpec = tween(integerResource(2131427341)),
            visibilityThreshold = isVisibleFraction
        )
        // Below this fraction the menu composes nothing, so a fade-out ends by dropping it
        // entirely.
        if (isVisibleAlpha < isVisibleFraction) {
            return
        }
        WalkAroundBox {
            Box(
                modifier = Modifier
                    .wrapContentSize(Alignment.TopStart)
                    .graphicsLayer {
                        alpha = isVisibleAlpha
                        // clip = false lets the shadow draw outside the layer; the clip modifier
                        // after it rounds the content instead.
                        shadowElevation = 4.dp.toPx()
                        shape = RoundedCornerShape(10.dp)
                        clip = false
                    }
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.menuBackground)
                    .onSizeChanged { offset = it }
                    .padding(dimensionResource(2131165361))
            ) {
                val colors = MarkColor.values()
                // Lay the colors out in rows of at most four.
                val columns = min(4, colors.size)
                val rows = (colors.size + (columns - 1)) / columns
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Shared across all rows, so each color is used once, in declaration order.
                    var index = 0
                    repeat(rows) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            for (column in 0 until columns) {
                                val markColor = colors[index]
                                // Reads the selection at click time, not at composition, so the
                                // action targets the card selected when tapped.
                                ScalableBox(onClick = {
                                    val selected = selectedItem
                                    if (selected != null) {
                                        val action = ChangeExcerptedMarkAction(selected, markColor)
                                        colorPalette?.addAction(action)
                                    }
                                }) {
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp, 24.dp)
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(markColor.colorValue)
                                    )
                                }
                                // Breaking once every color is placed ends the last, partial row
                                // early.
                                index++
                                if (index >= colors.size) break
                            }
                        }
                    }
                }
            }
        }
    }
}
