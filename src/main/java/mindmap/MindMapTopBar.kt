/*
 * Builds the mind map window's top toolbar as a Compose row with a side menu button, home, undo,
 * redo, an editable document name filling the remaining width, and export. Each button reads its
 * state on every composition through getters on the MindMapWindow, so nothing is cached here. A
 * rename arrives through a callback that bumps a Compose state counter, and the name field reads
 * that counter so it recomposes. getBarWidth estimates the bar's width from the same dimension
 * resources outside composition.
 */
package mindmap

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import valdevio.ActionManager
import androidx.compose.runtime.DisposableEffect
import valdevio.ValdeVioInfo
import valdevio.ValdeVioInfoCallback

import actions.ValdeVioTitleChangeAction

import app.diagnostics.IdGenerator
import app.diagnostics.DimensionUtils

import app.storage.Screen

import theme.disabledIconTint
import theme.iconTint
import theme.topBarBackground

import app.ui.LineEditText
import app.ui.ScalableIconButton
import app.ui.HorizontalDivider

import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.reading.ReadingManager

/**
 * Supplies the context, reading manager and scroll state that every button and getter reads.
 */
class MindMapTopBar(var mindMapWindow: MindMapWindow) {

    /**
     * A random id per instance, set as the layoutId of the bar's root Box.
     */
    var title = IdGenerator.randomId()
    /**
     * Backing Compose state for revisionNumber; a write invalidates the composables that read it,
     * which is how a rename reaches the screen.
     */
    private val revision: MutableState<Int> = mutableStateOf(0)
    /**
     * A single instance, so the object passed to addListener is the same one later passed to
     * removeListener; the change details are ignored and only a redraw is requested.
     */
    val listener = object : ValdeVioInfoCallback {
        override fun onInfoChanged(
            noteInfo: ValdeVioInfo,
            oldName: String,
            newName: String
        ) {
            bumpRevision()
        }
    }

    var revisionNumber: Int
        get() = revision.value
        set(value) {
            revision.value = value
        }

    fun bumpRevision() {
        revisionNumber += 1
    }

    @Composable
    fun TopBarLayout() {
        Box(
            Modifier.layoutId(title)
                .background(MaterialTheme.colors.topBarBackground)
                .fillMaxWidth()
        ) {
            HorizontalDivider(Alignment.BottomCenter)

            // padding goes on the start and end of the Row and timeWidth on its top and bottom.
            val padding = dimensionResource(2131165677)
            val timeWidth = dimensionResource(2131165678)

            Row(
                Modifier.align(Alignment.Center)
                    .fillMaxHeight()
                    .padding(padding, timeWidth, padding, timeWidth),
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(2131165674)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MainActivity.getBookshelfManager().SideMoreButton()

                HomeButton()

                // Undo
                UndoButton()


                // Redo
                RedoButton()

                // The weight lets the name field take whatever width the fixed-size buttons leave.
                Box(Modifier.weight(1f)) {
                    EditableValdeVioName(mindMapWindow.getReadingManager()?.openDoc)
                }

                ExportButton()

            }

        }

    }

    @Composable
    fun UndoButton() {
        // Re-read on each composition; enable only picks the tint, and the click still calls undo
        // whenever a resetHelper exists.
        val controller = controller
        val enable = controller?.canUndo == true
        val tint = if (enable) MaterialTheme.colors.iconTint else MaterialTheme.colors.disabledIconTint
        ScalableIconButton(
            imageVector = ImageVector.vectorResource(
                R.drawable.undo
            ),
            onClick = {
                readingManager?.resetHelper?.undo()
            },
            tint = tint,
            iconSize = dimensionResource(2131165670)
        )

    }

    @Composable
    fun RedoButton() {
        val controller = controller
        val enable = controller?.canRedo == true
        val tint = if (enable) MaterialTheme.colors.iconTint else MaterialTheme.colors.disabledIconTint
        ScalableIconButton(
            imageVector = ImageVector.vectorResource(
                R.drawable.redo
            ),
            onClick = {
                readingManager?.resetHelper?.redo()
            },
            tint = tint,
            iconSize = dimensionResource(2131165670)
        )

    }

    @Composable
    private fun EditableValdeVioName(valdeVioInfo: ValdeVioInfo?) {
        // Read so that a rename triggers recomposition
        val revision = revisionNumber
        // Keyed on the document info, so when the open document changes or the field leaves
        // composition, onDispose detaches the listener from the old info before it is attached to
        // the new one.
        DisposableEffect(valdeVioInfo) {
            valdeVioInfo?.addListener(listener)
            onDispose { valdeVioInfo?.removeListener(listener) }
        }
        // With no open document the name falls back to a string resource and editing is disabled.
        val noteName = valdeVioInfo?.noteName ?: stringResource(2131820796)
        LineEditText(valdeVioInfo, noteName, valdeVioInfo != null) {
            // A commit becomes a ValdeVioTitleChangeAction on the same ActionManager whose canUndo
            // and canRedo set the undo and redo tints.
            valdeVioInfo ?: return@LineEditText
            val action = ValdeVioTitleChangeAction(valdeVioInfo, it)
            controller?.addAction(action)
        }

    }

    @Composable
    private fun ExportButton() {
        // Captured at composition, so the click toggles from the state on screen: a visible mask
        // is dismissed, a hidden one gets registerListener, and the tint is primary while the mask
        // is visible.
        val enabled = mindMapWindow.getScrollState().isMaskVisible
        val tint = if (enabled) MaterialTheme.colors.primary else MaterialTheme.colors.iconTint
        ScalableIconButton(
            imageVector = ImageVector.vectorResource(
                R.drawable.export2
            ),
            iconSize = dimensionResource(2131165670),
            tint = tint,
            onClick = {
                if (enabled) {
                    mindMapWindow.getScrollState().dismiss()
                } else {
                    mindMapWindow.getScrollState().registerListener()
                }
            }
        )

    }

    @Composable
    fun HomeButton() {
        ScalableIconButton(
            imageVector = ImageVector.vectorResource(
                R.drawable.home
            ),
            onClick = {
                val context = context
                if (context is MainActivity) context.switchFragment(Screen.BOOK_SHELF)
            },
            tint = MaterialTheme.colors.iconTint,
            iconSize = dimensionResource(2131165670)
        )

    }

    private val context: Context?
        get() = mindMapWindow.context

    private val controller: ActionManager?
        get() {
            val readingManager = readingManager
            return readingManager?.resetHelper
        }

    private val readingManager: ReadingManager?
        get() = mindMapWindow.getReadingManager()

    /**
     * Returns 0 without a context; otherwise sums five icon sizes, five gaps, the home dimension
     * and two row paddings in pixels, then passes the total to DimensionUtils.pxToDp.
     */
    fun getBarWidth(): Float {
        val c = context ?: return 0f
        val home = c.resources.getDimension(2131165676)
        val padding = c.resources.getDimension(2131165670)
        val spaceInRow = c.resources.getDimension(2131165674)
        val rowPadding = c.resources.getDimension(2131165677)

        // Example with 24 px icons, 8 px gaps, a 40 px home and 12 px row padding: 120 + 40 + 40 +
        // 24 = 224 px before conversion.
        val sum = padding * 5 + spaceInRow * 5 + home + rowPadding * 2
        return DimensionUtils.pxToDp(sum, c)
    }
}
