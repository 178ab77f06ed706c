package net.britefen.reader.bookshelf

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.britefen.reader.MainActivity
import bookshelf.BookItem
import bookshelf.BookshelfFolder
import bookshelf.BookshelfStuffInfo
import task.launchIo
import task.launchMain
import theme.moreButtonTint
import theme.sideBarBackground
import theme.topBarBackground
import util.isPdfFile

class BookshelfManager {

    /**
     * Which top-level shelf section is selected.
     */
    enum class ShelfSection {
        MIND_MAP,
        DOC,
        FAVORITES,
        RECYCLE_BIN
    }

    /**
     * Draws the foreshore of a side bar item.
     */
    @Composable
    fun SideBarItemForeshore() {
        // This uses the same width resource as SideBarItemShadow, so the shadow image lines up
        // with this column.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(dimensionResource(id = 2131165650))
                .background(MaterialTheme.colors.sideBarBackground)
        ) {
            // The shadow is confined to a 1dp strip above the top edge image.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp)) {
                SideBarItemShadow()
            }
            Image(
                painter = painterResource(id = 2131230884),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(3.dp),
                contentScale = ContentScale.FillBounds
            )
            // This weighted spacer takes all leftover height, pinning the second strip to the
            // bottom edge.
            Box(modifier = Modifier.fillMaxWidth().weight(1.0f))
            Image(
                painter = painterResource(id = 2131230882),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(3.dp),
                contentScale = ContentScale.FillBounds
            )
        }
    }

    /**
     * Draws the shadow of a side bar item.
     */
    @Composable
    fun SideBarItemShadow() {
        Box(modifier = Modifier.background(MaterialTheme.colors.sideBarBackground)) {
            Image(
                painter = painterResource(id = 2131230885),
                contentDescription = null,
                modifier = Modifier.fillMaxHeight().width(dimensionResource(id = 2131165650)),
                contentScale = ContentScale.FillBounds
            )
        }
    }

    fun resetSideBar() {
        // The selection state is reset before selection mode is switched off.
        resetSelection()
        setSelectionActive(false)
    }

    // Draws the MIND_MAP row in the shelf side bar.
    @Composable
    fun ColumnScope.SideBarMindMap() {
        sideBarItem(
            painterResource(id = 2131230880),
            stringResource(id = 2131820612),
            getSection() == ShelfSection.MIND_MAP
        ) {
            invokeOnRecycleSearch()
        }
    }

    fun resetSelection() {
        setGridColumns(-1)
        setRefreshing(false)
    }

    // Draws the RECYCLE_BIN row in the shelf side bar.
    @Composable
    fun ColumnScope.SideBarRecycleBin() {
        sideBarItem(
            painterResource(id = 2131230879),
            stringResource(id = 2131820609),
            getSection() == ShelfSection.RECYCLE_BIN
        ) {
            invokeOnTagSearch()
        }
    }

    // Only PDF files are imported; anything else is rejected.
    fun importFile(filePath: String, folder: BookshelfFolder, onDone: ((BookItem) -> Unit)?): Boolean {
        // The && short-circuits, so a non-PDF path never touches the folder and simply returns
        // false.
        return isPdfFile(filePath) && importPdfFileToFolder(filePath, folder, onDone)
    }

    // Draws selected marker for the opened sidebar section.
    @Composable
    fun BoxScope.SideBarSelectedMark() {
        Image(
            painter = painterResource(id = 2131230883),
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(3.dp),
            contentScale = ContentScale.FillBounds
        )
        Image(
            painter = painterResource(id = 2131230881),
            contentDescription = null,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
            contentScale = ContentScale.FillBounds
        )
        // This is a 2dp accent bar on the start edge; the circle clip rounds its ends.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .width(2.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colors.primary)
        )
    }

    // Draws the sidebar more button.
    @Composable
    fun SideMoreButton() {
        MainActivity.icons.MoreButton(
            size = dimensionResource(id = 2131165670),
            tint = MaterialTheme.colors.moreButtonTint
        )
    }

    // Imports a PDF file into a bookshelf folder.
    fun importPdfFileToFolder(filePath: String, folder: BookshelfFolder, onDone: ((BookItem) -> Unit)?): Boolean {
        // The item is created and added to the folder right away, before its document exists; the
        // actual import runs later on the IO dispatcher.
        val item = BookshelfStuffInfo()
        val added = folder.addItem(item)
        val saveCover: () -> Unit = { updateFolderCover(folder) }
        // The import is launched whether or not the folder accepted the item.
        launchIo {
            getDocResManager().importDocument(
                filePath,
                item.id,
                { saveCover() },
                onComplete = { onDone?.invoke(item) }
            )
            // The importing flag is cleared only after importDocument returns, so anything
            // watching it sees the item as importing until then.
            item.isImporting = false
        }
        // The cover is refreshed on the main thread only when the item was added; the import also
        // refreshes it through its own callback.
        if (added) {
            launchMain {
                saveCover()
            }
        }
        // This reports only whether the folder accepted the item, not whether the import
        // succeeded, which is not known yet.
        return added
    }

    // Draws the top bar.
    @Composable
    fun TopBar() {
        // The fixed height(IntrinsicSize.Max) lets children that fill the height match the tallest
        // child, while heightIn keeps the bar at least the minimum dimension tall. The layoutId
        // lets an enclosing layout find this bar.
        Row(
            modifier = Modifier
                .layoutId(topBarLayoutId)
                .heightIn(min = dimensionResource(id = 2131165675))
                .height(IntrinsicSize.Max)
                .background(MaterialTheme.colors.topBarBackground)
                .wrapContentHeight()
                .padding(
                    horizontal = dimensionResource(id = 2131165677),
                    vertical = dimensionResource(id = 2131165678)
                ),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = 2131165674)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SideMoreButton()
            invokeDrawSideBarFooter()
            invokeDrawSideBarDivider()
        }
    }
}
