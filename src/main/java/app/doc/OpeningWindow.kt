/*
 * Drives a dialog that sits over the doc window, in which a document to open is picked from one of
 * two contents, with one header tab for each content. Compose state holds four values: whether the
 * dialog is visible, the doc window's height, a version counter for the item list, and the
 * selected tab. WindowLayout reads that state on each composition. It takes the selected content
 * and builds a DialogScaffold whose top margin and greatest height are fractions of the height.
 * The dialog shows a path bar and the items of the content's current folder. The header tabs, path
 * bar, items and buttons all report back to the selected content or to this state.
 */
package app.doc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.DialogScaffold
import app.ui.HintDialog
import bookshelf.BookshelfPathBar
import net.britefen.reader.R
import theme.mutedContentColor

/**
 * The window over the doc window in which a document is picked for a new tab: the bookshelf's
 * documents or a TouchNotes note, one header tab each.
 */
class OpeningWindow(val window: DocWindow) {
    /**
     * WindowLayout reads this only as showDialogBorder; show, hide and the cancel button write it.
     */
    var visible by mutableStateOf(false)
    /**
     * It starts at 0 dp, so the top margin and the greatest height derived from it stay 0 until
     * setHeight is called.
     */
    private var height by mutableStateOf(0.dp)
    private var itemsVersion by mutableStateOf(0)
    /**
     * An index into contents and into the header tabs; 0 selects OpenInBookshelf.
     */
    private var selectedContent by mutableStateOf(0)
    /**
     * The order of this list fixes the order of the header tabs and the meaning of
     * selectedContent.
     */
    private val contents: List<DocOpeningContent> = listOf(OpenInBookshelf(this), OpenInTouchNotes(this))

    /** The doc window's height, of which the window takes its ratio. */
    @JvmName("setWindowHeight")
    fun setHeight(value: Dp) {
        height = value
    }

    fun show() {
        visible = true
    }

    fun hide() {
        visible = false
    }

    /** Makes the item list compose again, after a document was added to the shown folder. */
    fun increment() {
        itemsVersion++
    }

    @Composable
    fun BoxScope.WindowLayout() {
        val resources = LocalContext.current.resources
        // selectedContent is state, so a header tab click recomposes with the other content and
        // its open actions.
        val content = contents[selectedContent]
        val actions = content.openActions
        // Both fractions are taken of height with base 1; with a height of 800 dp and a ratio of
        // 0.75, the dialog grows to at most 600 dp. Button index n past 0 runs actions[n - 1];
        // with two open actions the buttons are cancel, import, import, and a click on index 2
        // runs actions[1].
        DialogScaffold(
            Modifier.align(Alignment.TopCenter)
                .padding(top = height * resources.getFraction(R.fraction.doc_opening_window_target_margin_ratio, 1, 1))
                .widthIn(min = dimensionResource(R.dimen.doc_opening_window_min_width))
                .heightIn(
                    min = dimensionResource(R.dimen.doc_opening_window_min_height),
                    max = height * resources.getFraction(R.fraction.doc_opening_window_ratio, 1, 1)
                ),
            showDialogBorder = visible,
            titles = contents.map { it.title },
            titleIsHighlight = contents.indices.map { it == selectedContent },
            onHeaderTabClick = { selectedContent = it },
            // The first button closes the window; the content's open actions follow it.
            buttonTexts = listOf(stringResource(R.string.doc_open_window_cancel)) +
                actions.map { stringResource(R.string.doc_open_window_import) },
            buttonsHighlight = listOf(HintDialog.ButtonStyle.NORMAL) + content.getSections(),
            onButtonClick = { if (it == 0) visible = false else actions[it - 1]() },
            dialogPadding = PaddingValues(
                dimensionResource(R.dimen.dialog_scaffold_horizontal_padding),
                dimensionResource(R.dimen.dialog_scaffold_vertical_padding)
            ),
            dialogCornerRadius = dimensionResource(R.dimen.dialog_scaffold_content_margin),
            noBackgroundColor = false
        ) {
            content.WindowRecompose()
            Column {
                Box(Modifier.fillMaxWidth().heightIn(min = dimensionResource(R.dimen.doc_opening_window_min_height))) {
                    // Clicks on a folder in the path bar go to the selected content, which decides
                    // the new current folder.
                    BookshelfPathBar(content.currentFolder, content.title) { content.onFolderClick(it) }
                }
                // Reading the state here subscribes this scope, so an increment rebuilds the list
                // even when the folder stays the same.
                itemsVersion
                val folder = content.currentFolder
                // A null folder or a null folderSource gives an empty list, which shows the
                // content's hints instead.
                val items = folder?.let { content.folderSource?.getItems(it) }.orEmpty()
                LazyColumn(Modifier.fillMaxWidth()) {
                    if (items.isEmpty()) {
                        // A null emptyList shows nothing at all.
                        itemsIndexed(content.emptyList.orEmpty()) { _, hint ->
                            Text(hint, Modifier.padding(16.dp), MaterialTheme.colors.mutedContentColor)
                        }
                    }
                    // Each row hands its item to the content on click; containsItem gets the index
                    // as well as the item.
                    itemsIndexed(items.toList()) { index, item ->
                        // Items already open in a tab are shown in the primary colour.
                        Text(
                            item.displayName,
                            Modifier.fillMaxWidth().clickable { content.onItemClick(item) }.padding(16.dp),
                            if (content.containsItem(index, item)) MaterialTheme.colors.primary else Color.Unspecified,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
