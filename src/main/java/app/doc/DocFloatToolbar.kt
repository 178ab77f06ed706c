/*
 * A floating, collapsible toolbar that picks one of three drawing tools: pen, eraser or excerpt
 * selection. Each tool's state lives in Compose state, so a change recomposes the buttons. The
 * setters keep the tools mutually exclusive by resetting the other two to NONE. After each click,
 * applyCurrentMode sends the active tool to the reader's PanelManager as a mode number plus text
 * and rect selection flags. The toolbar's context and sizes also come from the reader, and default
 * to null or NaN without one.
 */
package app.doc

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import app.floating.CollapsibleDraggingToolbar
import com.obtenor.paint.core.PanelManager
import net.britefen.reader.R
import theme.activePenColorTint
import theme.inactivePenColorTint
import theme.inactivePenTint

class DocFloatToolbar(private var reader: DocWindow?) : CollapsibleDraggingToolbar() {
    /**
     * These three states are kept so that at most one is not NONE, as long as they change only
     * through the setters below.
     */
    private val excerptType = mutableStateOf(ExcerptType.AUTO)
    private val penType = mutableStateOf(DrawMode.NONE)
    private val eraserMode = mutableStateOf(EraserMode2.NONE)

    /**
     * The pen palette, indexed by colorIndex; the pen button cycles through it in order.
     */
    private val penColors = listOf(
        Color(0xFF010002),
        Color(0xFFF11C46),
        Color(0xFF2585EE),
    )
    /**
     * Index into penColors. setColorIndex does not check its range, so the value must stay within
     * 0 until penColors.size for getPenColor to work.
     */
    private val colorIndex = mutableStateOf(0)

    @Composable
    fun MainToolbar() {
        // Expanded only when a reader is attached and reports its content ready; a null reader
        // keeps the toolbar collapsed.
        CollapsibleDraggingBox(
            isExpanded = reader?.isContentReady() == true
        ) {
            // Only the pen group is enabled. Only the excerpt group gets a highlight, which
            // ExcerptTypeSelectorGroup passes to its last button.
            PenSelectorGroup(true, false)
            EraserSelectorGroup(false, false)
            ExcerptTypeSelectorGroup(false, true)
        }
    }

    @Composable
    private fun RowScope.PenSelectorGroup(
        isEnabled: Boolean = false,
        isHighlighted: Boolean = false
    ) {
        // The pen type is read during composition, and onClick uses this captured value to choose
        // between activating the pen and cycling its colour.
        val penType = getPenType()
        ToolbarItemBox(
            isEnabled,
            isHighlighted,
            onClick = {
                if (penType == DrawMode.NONE) {
                    setPenType(DrawMode.PEN)
                    getPanelManager()?.setMode(0)
                } else {
                    // 循环切换到下一个笔颜色
                    setColorIndex((getColorIndex() + 1).mod(getPenColors().size))
                }
                getPanelManager()?.let { applyCurrentMode(it) }
            },
        ) {
            val iconSize = dimensionResource(id = R.dimen.float_tool_bar_icon_height)
            val penIcon = ImageVector.vectorResource(id = R.drawable.doc_toolbar_pen_seletct_color)
            // The pen body is tinted with the selected colour while the pen is active, and grey
            // from the theme otherwise; changes animate.
            val penTint by animateColorAsState(
                if (penType == DrawMode.PEN) {
                    getPenColor()
                } else {
                    MaterialTheme.colorScheme.inactivePenTint
                }
            )
            Icon(penIcon, null, Modifier.size(iconSize), penTint)
            val penColorIcon = ImageVector.vectorResource(id = R.drawable.doc_toolbar_pen_seletct_stroke)
            val penColorTint by animateColorAsState(
                if (penType == DrawMode.PEN) {
                    MaterialTheme.colorScheme.activePenColorTint
                } else {
                    MaterialTheme.colorScheme.inactivePenColorTint
                }
            )
            Icon(penColorIcon, null, Modifier.size(iconSize), penColorTint)
        }
    }

    @Composable
    private fun RowScope.EraserSelectorGroup(
        isEnabled: Boolean = false,
        isHighlighted: Boolean = false
    ) {
        // Tapping always selects ERASE_SIZE; this button cannot switch the eraser off.
        val eraserType = getEraserMode()
        ToolBarButton(
            ImageVector.vectorResource(id = R.drawable.doc_toolbar_eraser),
            eraserType == EraserMode2.ERASE_SIZE,
            enabled = isEnabled,
            highlighted = isHighlighted,
            onClick = {
                setEraserMode(EraserMode2.ERASE_SIZE)
                getPanelManager()?.let { applyCurrentMode(it) }
            },
        )
    }

    @Composable
    fun RowScope.ExcerptTypeSelectorGroup(
        isEnabled: Boolean = false,
        isHighlighted: Boolean = false
    ) {
        // isEnabled reaches only the AUTO button and isHighlighted only the RECT button; TEXT uses
        // the ToolBarButton defaults.
        val excerptType = getExcerptType()
        ToolBarButton(
            ImageVector.vectorResource(id = R.drawable.doc_toolbar_select_type_auto),
            excerptType == ExcerptType.AUTO,
            enabled = isEnabled,
            onClick = {
                setExcerptType(ExcerptType.AUTO)
                getPanelManager()?.let { applyCurrentMode(it) }
            },
        )
        ToolBarButton(
            ImageVector.vectorResource(id = R.drawable.doc_toolbar_select_text_only),
            excerptType == ExcerptType.TEXT,
            onClick = {
                setExcerptType(ExcerptType.TEXT)
                getPanelManager()?.let { applyCurrentMode(it) }
            },
        )
        ToolBarButton(
            ImageVector.vectorResource(id = R.drawable.doc_toolbar_select_rect_only),
            excerptType == ExcerptType.RECT,
            highlighted = isHighlighted,
            onClick = {
                setExcerptType(ExcerptType.RECT)
                getPanelManager()?.let { applyCurrentMode(it) }
            },
        )
    }

    fun getEraserMode(): EraserMode2 {
        return eraserMode.value
    }

    fun getExcerptType(): ExcerptType {
        return excerptType.value
    }

    private fun getPanelManager(): PanelManager? {
        return reader?.getPanelManager()
    }

    fun getPenColor(): Color {
        return penColors[getColorIndex()]
    }

    fun getColorIndex(): Int {
        return colorIndex.value
    }

    fun getPenColors(): List<Color> {
        return penColors
    }

    fun getPenType(): DrawMode {
        return penType.value
    }

    /**
     * The setters call each other only with NONE, which does not recurse further. So
     * setPenType(PEN) runs setExcerptType(NONE) and setEraserMode(NONE), then stores PEN.
     */
    fun setEraserMode(eraserMode: EraserMode2) {
        if (eraserMode != EraserMode2.NONE) {
            setPenType(DrawMode.NONE)
            setExcerptType(ExcerptType.NONE)
        }
        this.eraserMode.value = eraserMode
    }

    fun setExcerptType(excerptType: ExcerptType) {
        if (excerptType != ExcerptType.NONE) {
            setPenType(DrawMode.NONE)
            setEraserMode(EraserMode2.NONE)
        }
        this.excerptType.value = excerptType
    }

    fun setColorIndex(index: Int) {
        colorIndex.value = index
    }

    fun setPenType(penType: DrawMode) {
        if (penType != DrawMode.NONE) {
            setExcerptType(ExcerptType.NONE)
            setEraserMode(EraserMode2.NONE)
        }
        this.penType.value = penType
    }

    /**
     * Priority is excerpt, then pen, then eraser. When all three are NONE, the PanelManager is
     * left unchanged.
     */
    fun applyCurrentMode(docManager: PanelManager) {
        if (getExcerptType() != ExcerptType.NONE) {
            applyExcerptMode(docManager)
        } else if (getPenType() != DrawMode.NONE) {
            applyPenMode(docManager)
        } else if (getEraserMode() != EraserMode2.NONE) {
            applyEraserMode(docManager)
        }
    }

    /**
     * Only ERASE_SIZE maps to a panel mode, mode 1 with flags false and true; NONE leaves the
     * panel untouched.
     */
    private fun applyEraserMode(panelManager: PanelManager) {
        when (getEraserMode()) {
            EraserMode2.ERASE_SIZE -> {
                panelManager.setMode(
                    1,
                    false,
                    true
                )
            }

            else -> {}
        }
    }

    /**
     * All three excerpt types use mode 3 and turn off the highlight material jump. They differ
     * only in which of text and rect selection they enable, and AUTO enables both.
     */
    private fun applyExcerptMode(panelManager: PanelManager) {
        when (getExcerptType()) {
            ExcerptType.AUTO -> {
                panelManager.setMode(3, false, false)
                panelManager.getTouchEventManager().setTextSelectEnabled(true)
                panelManager.getTouchEventManager().setRectSelectEnabled(true)
                panelManager.getNoteUserData().setHighlightMaterialJump(false)
            }

            ExcerptType.TEXT -> {
                panelManager.setMode(3, false, false)
                panelManager.getTouchEventManager().setTextSelectEnabled(true)
                panelManager.getTouchEventManager().setRectSelectEnabled(false)
                panelManager.getNoteUserData().setHighlightMaterialJump(false)
            }

            ExcerptType.RECT -> {
                panelManager.setMode(3, false, false)
                panelManager.getTouchEventManager().setTextSelectEnabled(false)
                panelManager.getTouchEventManager().setRectSelectEnabled(true)
                panelManager.getNoteUserData().setHighlightMaterialJump(false)
            }

            else -> {}
        }
    }

    /**
     * The pen's settings come from the steel pen slot in the note's pens list. If that slot is
     * empty, the reader configures pens and the lookup is repeated.
     */
    private fun applyPenMode(panelManager: PanelManager) {
        when (getPenType()) {
            DrawMode.PEN -> {
                var pen = panelManager.getNoteUserData().pens
                    .getOrNull(PanelManager.PenType.TYPE_STEEL_PEN.toValue())
                if (pen == null) {
                    reader?.configurePens(panelManager)
                    pen = panelManager.getNoteUserData().pens
                        .getOrNull(PanelManager.PenType.TYPE_STEEL_PEN.toValue())
                }

                // If the pen is still missing after configuring, the mode and pen type are still
                // set, but the colour steps below are skipped by the safe calls.
                panelManager.setMode(0, false, false)
                panelManager.setMainPenType(PanelManager.PenType.TYPE_STEEL_PEN)
                pen?.setColorIndex(getColorIndex())
                pen?.setColor(getPenColor().toArgb())
                panelManager.getTouchEventManager().setTextSelectEnabled(false)
                panelManager.getTouchEventManager().setRectSelectEnabled(false)
                // The pen turns the highlight material jump on, while every excerpt mode turns it
                // off.
                panelManager.getNoteUserData().setHighlightMaterialJump(true)
            }

            else -> {}
        }
    }

    /**
     * Taken from the reader's readingManager; null when there is no reader or no manager.
     */
    override val context: Context? get() = reader?.readingManager?.context

    /**
     * Without a reader, both are NaN.
     */
    override val anchorWidth: Float get() = reader?.pdfScale ?: Float.NaN

    override val containerWidth: Float get() = reader?.viewScale ?: Float.NaN
}
