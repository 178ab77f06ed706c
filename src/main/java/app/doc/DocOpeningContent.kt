/*
 * Describes the content a document-opening window shows and handles: a provider and current folder
 * to browse, a title, a per-item membership check, a composable hook and click callbacks.
 */
package app.doc

import androidx.compose.runtime.Composable
import app.ui.HintDialog
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.ItemProvider

interface DocOpeningContent {
    val folderSource: ItemProvider?
    val title: String
    val emptyList: List<String>?
    val currentFolder: BookshelfFolder?
    fun containsItem(index: Int, item: BookshelfItem): Boolean
    val openActions: List<() -> Unit>
    fun getSections(): List<HintDialog.ButtonStyle>
    @Composable
    fun WindowRecompose()
    fun onFolderClick(folder: BookshelfFolder)
    fun onItemClick(item: BookshelfItem)
}
