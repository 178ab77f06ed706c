/*
 * Keeps an ordered stack of ScreenMask objects and draws each one's content in a full-size box
 * stacked by that mask's alpha value. It also draws one shared black dimming layer. addMask and
 * removeMask build a new list, give the new top an alpha one above the mask beneath it, and point
 * index at the top. The dim layer appears only while the mask at clampedIndex has alpha above 0.5,
 * and it sits at that mask's z-index.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex

class ScreenMaskManager {
    /**
     * Opacity of the black layer only, separate from each mask's stacking alpha.
     */
    var alpha by mutableStateOf(0.3f)
    private var masks by mutableStateOf(emptyList<ScreenMask>())
    /**
     * Lowered by onMaskReleased and reset to the top by addMask and removeMask; a negative value
     * hides the dim layer.
     */
    private var index by mutableStateOf(-1)

    /**
     * Only the upper bound is clamped; a negative index passes through, so getOrNull yields null
     * and currentAlpha is 0.
     */
    val clampedIndex: Int
        get() = index.coerceAtMost(masks.lastIndex)

    private val currentAlpha: Float
        get() = masks.getOrNull(clampedIndex)?.alpha ?: 0f

    private fun computeBaseAlpha(list: List<ScreenMask>): Float =
        if (list.isEmpty()) 0f else (if (list.size > 1) list[list.size - 2].alpha else 0f) + 1f

    private fun updateTopAlpha(list: List<ScreenMask>) {
        val base = computeBaseAlpha(list)
        list.lastOrNull()?.alpha = base
    }

    @Composable
    private fun Mask() {
        AnimatedVisibility(
            visible = currentAlpha > 0.5f,
            modifier = Modifier
                .fillMaxSize()
                .zIndex(currentAlpha),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // clickable with no indication makes the layer take taps silently and passes each tap
            // to the current top mask's attachManager.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(alpha)
                    .background(Color.Black)
                    .clickable(
                        interactionSource = MutableInteractionSource(),
                        indication = null,
                        onClick = {
                            masks.lastOrNull()?.attachManager(this@ScreenMaskManager)
                        }
                    )
            )
        }
    }

    @Composable
    private fun ContentBox(mask: ScreenMask) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(mask.alpha)
        ) {
            mask.ContentOnMask(this)
        }
    }

    @Composable
    fun ScreenMask() {
        // Composed before the content boxes, so at an equal zIndex the top mask's content draws
        // above the dim layer.
        Mask()
        // Keyed: a mask removed below another must not hand its slot (and its disposal) to the next.
        for (mask in masks)
            key(mask) { ContentBox(mask) }
    }

    fun onMaskReleased(onScreenMask: ScreenMask) {
        var i = masks.indexOf(onScreenMask)
        // Only releasing the top mask moves index down one, so the dim layer follows the mask
        // beneath it; releasing any other mask changes nothing.
        if (i == masks.lastIndex) {
            --i
            index = i
        }
    }

    fun removeMask(onScreenMask: ScreenMask) {
        if (onScreenMask !in masks) return

        // A new list is assigned instead of mutating the old one, so the state change is observed
        // and recomposes.
        val newList = masks.toMutableList().apply { remove(onScreenMask) }
        updateTopAlpha(newList)
        masks = newList
        index = masks.lastIndex
    }

    fun addMask(onScreenMask: ScreenMask) {
        val newList = masks.toMutableList()
        // Re-adding an existing mask moves it to the top rather than duplicating it.
        if (onScreenMask in newList) newList.remove(onScreenMask)
        newList.add(onScreenMask)
        updateTopAlpha(newList)
        masks = newList
        index = masks.lastIndex
    }
}
