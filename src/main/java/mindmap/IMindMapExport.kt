package mindmap

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import app.ui.HintDialog

/** One way of exporting the map, hosted by MindMapExportWindow: its title, buttons and preview. */
interface IMindMapExport {
    /** Run by the buttons after the first, in the order of shareLabels and shareStates. */
    val callbacks: List<() -> Unit>
    val title: String
    val shareLabels: List<String>
    val shareStates: List<HintDialog.ButtonStyle>

    @Composable
    fun Layout(boxScope: BoxScope)
}
