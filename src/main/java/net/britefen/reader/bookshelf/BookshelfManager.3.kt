package net.britefen.reader.bookshelf

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import bookshelf.Bookshelf
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.BookshelfStorage
import bookshelf.BookshelfStuffInfo
import theme.sideBarBackground
import theme.sideBarContent
import theme.sideBarLabel
import theme.sideBarSelectedBackground
import ui.ScalableBox
import app.ui.ShadowedIcon
import ui.Splitter

class BookshelfManager {

    /**
     * Reading storage before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var storage : BookshelfStorage
    lateinit var offsetState : MutableState<Offset>
    private val bookshelfState = mutableStateOf(Bookshelf())
    private var currentFolderState = mutableStateOf<BookshelfFolder?>(null)

    private var hintDialogTitle : String? = null
    private var hintDialogText : String? = null

    var docShelfSection by mutableStateOf(ShelfSection.MIND_MAP)
    private var doFullRedraw by mutableStateOf(false)
    private var subtitle : String? = null
    private val gridState = LazyGridState()
    private var addingItem by mutableStateOf<BookshelfItem?>(null)
    private var showSideBar by mutableStateOf(false)

    var title : String? = null

    private var moreMenuExpanded by mutableStateOf(false)
    private var addMenuExpanded by mutableStateOf(false)
    private var scrolling by mutableStateOf(false)
    private var initScroll by mutableStateOf(true)

    private var lastClickTime = 0L
    private var lastLongClickTime = 0L
    private var lastScrollTime = 0L

    var pinchControlEnabled = mutableStateOf(false)
    private var commentText : String? = null

    @Composable
    fun ColumnScope.SideBarHead() {
        // IntrinsicSize.Max lets the fillMaxHeight filler match the image height instead of
        // stretching to the parent.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted filler takes all width the image leaves, which pushes the image to the
            // row's end.
            Box(
                Modifier.fillMaxHeight().weight(1f)
                    .background(MaterialTheme.colors.sideBarBackground)
            )
            Box(Modifier.background(MaterialTheme.colors.sideBarSelectedBackground)) {
                Image(
                    imageVector = ImageVector.vectorResource(2131230889),
                    contentDescription = null,
                    modifier = Modifier.size(
                        dimensionResource(2131165650),
                        dimensionResource(2131165679)
                    ),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    @Composable
    fun SideBarIconText(icon : ImageVector, text : String) {
        Column(
            modifier = Modifier.wrapContentSize(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShadowedIcon(icon, 3.dp, 60.dp)
            Text(
                text,
                color = MaterialTheme.colors.sideBarContent,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.sideBarLabel
            )
        }
    }

    @Composable
    fun ColumnScope.SideBarItem(icon : ImageVector, text : String, selected : Boolean,
                                onClick : (String) -> Unit) {
        val background = if (selected) {
            MaterialTheme.colors.sideBarSelectedBackground
        } else {
            MaterialTheme.colors.sideBarBackground
        }
        // Keyed on icon, text and onClick, so a change to any of them creates a new interaction
        // source and drops any press in progress.
        val interactionSource = remember(icon, text, onClick) { MutableInteractionSource() }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .height(IntrinsicSize.Max)
                .clickable(interactionSource = interactionSource, indication = null) {
                    // The callback receives the item's label, so callers tell items apart by their
                    // text.
                    onClick(text)
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighted so the end piece keeps its own width and this part takes the rest.
            Column(Modifier.fillMaxSize().weight(1f)) {
                Splitter()
                Box(Modifier.fillMaxSize().background(background)) {
                    Box(Modifier.align(Alignment.Center).wrapContentSize()) {
                        // The press state of the whole item drives the scaling of the icon
                        ScalableBox(interactionSource.collectIsPressedAsState()) {
                            SideBarIconText(icon, text)
                        }
                    }
                    if (selected) {
                        // Drawn after the icon box, so the mark sits on top of it.
                        SelectedSideBarItemMark()
                    }
                }
            }
            if (selected) {
                SelectedSideBarItemEnd()
            } else {
                SideBarItemEnd()
            }
        }
    }

    /**
     * When canOpenUri() refuses, onUriRefused() runs, false is returned and onResult is not
     * called. Otherwise the call goes to openUriInFolder with a null folder and its result is
     * returned.
     */
    fun openUri(uri: Uri, onResult: (BookshelfStuffInfo) -> Unit) : Boolean
            = if (canOpenUri()) openUriInFolder(uri,
                                    null, onResult)
    else {onUriRefused();false}

    enum class ShelfSection {
        MIND_MAP, DOC, FAVORITES, RECYCLE_BIN
    }
}
