package net.britefen.reader.bookshelf

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.docres.DocResManager
import popup.MenuBoxCompat
import bookshelf.BookItem
import bookshelf.BookshelfFolder
import shelf.BookshelfIcons
import bookshelf.BookshelfItem
import bookshelf.BookshelfValdeVio
import bookshelf.BookshelfStorage
import bookshelf.RecursiveFolderFilter
import bookshelf.RecursiveNoteFilter
import bookshelf.Thumbnailable
import bookshelf.VisibleFolderFilter
import theme.menuBackground
import widget.MoreButtonIcon
import app.ui.ShadowedIcon

class BookshelfManager(private var context: Context? = null) {

    var storage: BookshelfStorage? = null

    /** Position of the button the item menu is anchored to. */
    private var anchorPosition: MutableState<Offset>? = null

    /** Size of the button the item menu is anchored to. */
    private var anchorSize: MutableState<Size>? = null

    private var currentFolder: MutableState<BookshelfFolder?> = mutableStateOf(null)

    private var currentTitle: String? = null

    /**
     * -1 means no item is selected.
     */
    var selectedIndex: Int by mutableStateOf(-1)

    private var menuLayoutId: String = "ItemMoreMenu"

    private var menuSize: IntSize = IntSize.Zero

    private var menuOffset: IntOffset = IntOffset.Zero

    enum class ShelfSection {
        MIND_MAP,
        DOC,
        FAVORITES,
        RECYCLE_BIN
    }

    @Composable
    fun BoxScope.ItemCoverWithIcon(item: BookshelfItem) {
        // Items of any other type draw no cover icon.
        val icon = when (item) {
            is BookshelfFolder -> ImageVector.vectorResource(2131230866)
            is BookItem -> ImageVector.vectorResource(2131230868)
            is BookshelfValdeVio -> ImageVector.vectorResource(2131230867)
            else -> null
        } ?: return
        Box(Modifier.align(Alignment.Center)) {
            ShadowedIcon(icon, 3.dp, 87.36.dp)
        }
    }

    fun getCurrentShelf(): BookshelfFolder? = currentFolder.value

    fun selectItem(item: BookshelfItem, index: Int) {
        selectedItem = item
        selectedIndex = index
        isMenuOpen = true
    }

    @Composable
    fun BoxScope.ItemCoverWithThumb(item: BookshelfItem) {
        // Items without a thumbnail draw nothing here.
        if (item !is Thumbnailable) return
        val bitmap = item.getCover()

        // False on the first frame so the icon fallback is not drawn before the cover has had a
        // chance. The effect flips it once the first composition commits.
        var coverLoadAttempted by remember(item) { mutableStateOf(false) }

        LaunchedEffect(item) {
            coverLoadAttempted = true
        }

        // Falls back to the type icon once there is no usable thumbnail
        if (!(bitmap != null && !bitmap.isRecycled) && coverLoadAttempted) {
            ItemCoverWithIcon(item)
        } else {
            CoverBoxContent {
                if (bitmap != null && !bitmap.isRecycled) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        DisposableEffect(item) {
            onDispose { }
        }
    }

    fun getDocResManager(): DocResManager = MainActivity.getDocResManager()

    fun showDocs() {
        resetSideBar()
        setItems(VisibleFolderFilter(true, true))
        repository.setFavorite(false)
        repository.setIncludeSketches(true)
        selectSection(ShelfSection.DOC)
    }

    fun showFavorites() {
        resetSideBar()
        // Unlike docs and mind maps, this leaves the favorite and sketch flags as the previous
        // section set them.
        setItems(RecursiveNoteFilter())
        selectSection(ShelfSection.FAVORITES)
    }

    fun isSelectionActive(): Boolean = selection != null

    fun showMindMaps() {
        resetSideBar()
        setItems(VisibleFolderFilter(true, false))
        repository.setFavorite(true)
        repository.setIncludeSketches(false)
        selectSection(ShelfSection.MIND_MAP)
    }

    @Composable
    fun ItemMoreButton(index: Int, item: BookshelfItem) {
        // Each row keeps its own anchor state. The menu holds the state object, not a copy, so
        // later layout passes, such as a scroll, move the open menu too.
        val positionState = remember(item, index) { mutableStateOf(Offset.Zero) }
        val sizeState = remember(item, index) { mutableStateOf(Size.Zero) }
        val interactionSource = remember(item) { MutableInteractionSource() }

        Box(
            Modifier
                .clickable(interactionSource = interactionSource, indication = null) {
                    // A second tap on the button of the open menu closes it
                    if (isMenuOpen && selectedItem == item && selectedIndex == index) {
                        closeItemMenu()
                    } else {
                        // The anchor is set before selectItem opens the menu, so the first offset
                        // uses this button and not the previous one.
                        anchorPosition = positionState
                        anchorSize = sizeState
                        selectItem(item, index)
                    }
                }
                .onGloballyPositioned { btnLayout ->
                    rootCoordinates?.let { root ->
                        positionState.value = -btnLayout.localPositionOf(root, Offset.Zero)
                        sizeState.value = btnLayout.size.toSize()
                    }
                }
                .padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 2.dp)
        ) {
            MoreButtonIcon(interactionSource.collectIsPressedAsState(), BookshelfIcons.more())
        }

        DisposableEffect(item, index) {
            onDispose { }
        }
    }

    fun showRecycleBin() {
        resetSideBar()
        // Leaves the favorite and sketch flags as they were.
        setItems(RecursiveFolderFilter())
        selectSection(ShelfSection.RECYCLE_BIN)
    }

    @Composable
    fun ItemMoreMenu() {
        val isOpen = isMenuOpen
        // Keeps showing the last item while the menu closes
        var lastBookshelfFolder by remember { mutableStateOf(selectedItem) }
        // Only a non-null target updates the shown item. A null target keeps the last one for the
        // closing animation.
        menuTarget?.let { lastBookshelfFolder = it }

        Box(
            Modifier
                .layoutId(menuLayoutId)
                .offset { computeMenuOffset(this) }
                .zIndex(1f)
                .widthIn(max = 220.dp)
        ) {
            MenuBoxCompat(
                isOpen,
                160.dp,
                20.dp,
                12.dp,
                24.dp,
                color = MaterialTheme.colorScheme.menuBackground,
                onSizeChanged = { size -> menuSize = size },
                onVisibleChange = { lastBookshelfFolder = selectedItem }
            ) {
                ItemMenuEntries(lastBookshelfFolder)
            }
        }
    }

    fun getTitle(): String? = currentTitle

    /**
     * Picks the menu's top-left in root pixels. With no target, no anchor or a closed menu it
     * returns the last offset, so a closing menu stays put. Without a context both margins are 0.
     */
    fun computeMenuOffset(density: Density): IntOffset {
        if (menuTarget == null) {
            return menuOffset
        }
        val position = (anchorPosition ?: return menuOffset).value
        val size = (anchorSize ?: return menuOffset).value
        val container = containerSize
        val menu = menuSize
        if (!isMenuOpen) {
            return menuOffset
        }
        val context = context
        val marginPx = context?.resources?.getDimension(R.dimen.readerMenuMargin) ?: 0f
        val edgePaddingPx = context?.resources?.getDimension(R.dimen.readerMenuPaddingMax) ?: 0f

        // Beside the anchor, on its left when the right side has no room
        var x = position.x + size.width + marginPx
        if (menu.width + x > container.width - edgePaddingPx) {
            x = position.x - marginPx - menu.width
        }
        if (x < edgePaddingPx) {
            x = edgePaddingPx
        }

        // Centres the menu on the anchor's top edge. Example: anchor y 100, menu height 300, so y
        // = -50 and the clamp below moves it to the edge padding.
        var y = position.y - menu.height / 2
        val bottom = menu.height + y
        // The anchor has left the screen
        if (bottom < edgePaddingPx || y > container.height - edgePaddingPx) {
            // The menu still gets a clamped offset for this frame; only the open flag is cleared.
            isMenuOpen = false
        }
        if (bottom > container.height - edgePaddingPx) {
            y = container.height - edgePaddingPx - menu.height
        }
        if (y < edgePaddingPx) {
            y = edgePaddingPx
        }
        menuOffset = IntOffset(x.roundToInt(), y.roundToInt())
        return menuOffset
    }

    companion object
}
