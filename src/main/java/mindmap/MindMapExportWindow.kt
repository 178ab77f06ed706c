/*
 * Shows the mind map's export dialog as a screen mask and ties its visibility to Compose state, so
 * the composition redraws when it changes. The toast host shows and hides the mask:
 * registerListener adds it, dismiss reports its release, and leaving composition removes it. The
 * dialog's first button closes the window and every later button runs the matching share action
 * from eventListener. The dialog's size is measured after layout, from the root width and the mind
 * map window's page value, then fed back through state.
 */
package mindmap

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import app.ui.DialogScaffold
import app.ui.HintDialog
import app.ui.ScreenMask
import app.ui.ScreenMaskManager
import net.britefen.reader.MainActivity
import net.britefen.reader.R

/**
 * Export dialog shown as a screen mask over the mind map window. The window is only visible while
 * windowVisible is true, and it is driven through MainActivity.getToastHost().
 */
class MindMapExportWindow(
    private val mindMapWindow: MindMapWindow
): ScreenMask {

    override fun attachManager(mask: ScreenMaskManager) {
        dismiss()
    }

    /**
     * The mask's alpha is kept in this Compose state, so setting alpha recomposes whatever reads
     * it.
     */
    private val scale = mutableStateOf(0f)
    override var alpha: Float
        get() = scale.value
        set(value) {
            scale.value = value
        }

    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.MindMapExportWindowLayout()
    }

    private val windowVisible = mutableStateOf(false)
    var isMaskVisible: Boolean
        get() = windowVisible.value
        set(value) {
            windowVisible.value = value
        }

    val eventListener = ExportAsImage(this)

    @Composable
    fun BoxScope.MindMapExportWindowLayout() {
        // Keyed on the BoxScope, so the window is marked visible once when this layout enters
        // composition, and again only if the scope changes.
        LaunchedEffect(this) {
            isMaskVisible = true
        }
        val paddings = PaddingValues(
            horizontal = dimensionResource(R.dimen.common_padding),
            vertical = dimensionResource(R.dimen.min_padding)
        )

        val cornerRadius = dimensionResource(R.dimen.window_rounded_corner_radius)
        // Starts at Size.Zero, so the first frame has a zero-sized dialog until
        // onGloballyPositioned computes a real size in pixels; the next line converts it to dp.
        val windowSize = remember { mutableStateOf(Size.Zero) }
        val windowDpSize = with(LocalDensity.current) { windowSize.value.toDpSize() }

        with(eventListener) {
            // A single title, which matches the single-entry titleIsHighlight list passed below.
            val titles = listOf(title)
            // Index 0 is the export label. Index n maps to shareLabels, shareStates and
            // callbacks at n - 1, so these lists must stay in the same order.
            val buttonLabels = listOf(
                stringResource(R.string.export)) + shareLabels
            // NORMAL styles the export button, then shareStates follow in the same order as
            // shareLabels.
            val styles = listOf(
                HintDialog.ButtonStyle.NORMAL) + shareStates

            DialogScaffold(
                showDialogBorder = isMaskVisible,
                titles = titles,
                titleIsHighlight = listOf(true),
                buttonTexts = buttonLabels,
                buttonsHighlight = styles,
                dialogPadding = paddings,
                dialogCornerRadius = cornerRadius,
                noBackgroundColor = false,
                onButtonClick = { index ->
                    // The first button closes the window, the rest are the share actions
                    if (index == 0) {
                        dismiss()
                    } else {
                        // For example, index 2 runs callbacks[1]; getOrNull turns a button with no
                        // matching callback into a no-op.
                        callbacks.getOrNull(index - 1)?.invoke()
                    }
                },
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(windowDpSize)
                    .onGloballyPositioned { coordinates ->
                        // Size the dialog from the root width and the mind map window's height
                        val rootWidth = coordinates.findRootCoordinates().size.width.toFloat()
                        // Uses the mind map window's page value as the height, next to the root
                        // width in pixels; if context is null the previous windowSize is kept.
                        val height = mindMapWindowValue.getPageFloat()
                        context?.let { context ->
                            windowSize.value = HintDialog.computeDialogSize(
                                context,
                                Size(rootWidth, height)
                            )
                        }
                    },
            ) {
                // Keeps the horizontal dialog padding at start and end, but uses the corner radius
                // as top and bottom padding so content stays clear of the rounded corners; start
                // and end follow the layout direction.
                Box(
                    modifier = Modifier.padding(
                        start = paddings.calculateStartPadding(LocalLayoutDirection.current),
                        top = cornerRadius,
                        end = paddings.calculateEndPadding(LocalLayoutDirection.current),
                        bottom = cornerRadius
                    )
                ) {
                    // The inner content is drawn by Layout, with the padded box's scope passed in.
                    Layout(this)
                }
                // When the dialog content leaves composition, this removes the mask from the toast
                // host and clears visibility, even if dismiss was never called.
                DisposableEffect(this) {
                    onDispose {
                        MainActivity.getToastHost().removeMask(this@MindMapExportWindow)
                        isMaskVisible = false
                    }
                }
            }
        }
    }

    /**
     * Only hides the window and releases the scrim. The mask itself is released when the content
     * leaves composition.
     */
    fun dismiss() {
        // Reports the release to the toast host first, then clears isMaskVisible, which also turns
        // off the dialog border.
        MainActivity.getToastHost().onMaskReleased(this)
        isMaskVisible = false
    }

    val context: Context?
        get() = mindMapWindow.context
    val mindMapWindowValue: MindMapWindow
        get() = mindMapWindow
    /**
     * Counterpart of dismiss, which releases the mask again.
     */
    fun registerListener() {
        // Adds the mask to the toast host; the DisposableEffect in the layout calls removeMask
        // later.
        MainActivity.getToastHost().addMask(this)
    }

}
