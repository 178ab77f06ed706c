package net.britefen.reader.bookshelf

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import coroutine.launchDefault
import net.britefen.reader.R
import notes.MindNoteStore
import bookshelf.AbstractItemFilter
import shelf.Bookshelf
import bookshelf.BookshelfItem
import bookshelf.BookshelfValdeVio
import theme.coverBackground
import theme.listBackground

class BookshelfManager {

    companion object

    val items = mutableStateOf<Bookshelf?>(null)

    private val searchFilter = mutableStateOf<AbstractItemFilter?>(null)

    private val scrollState = LazyGridState()

    lateinit var listLayoutId: String

    private var context: Context? = null

    @Composable
    fun BookshelfItemList() {
        Box(
            Modifier
                .layoutId(listLayoutId)
                .fillMaxSize()
                .onSizeChanged { updateListWidth(it.width) }
                .pointerInput(Unit) {
                    // Any tap on the list area hides the item menu.
                    detectTapGestures(onTap = { setItemMenuVisible(false) })
                }
                .onGloballyPositioned { updateListCoordinates(it) }
        ) {
            observeItemChanges()
            // A null result means there is no current folder. An empty list means the folder
            // exists but nothing passes the filter.
            val shelfItems = getCurrentFolder()?.let { getItemFilter().filterItems(it) }
            if (shelfItems == null) {
                NoFolderHints()
            } else if (shelfItems.isEmpty()) {
                EmptyFolderHints()
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.listBackground),
                    state = scrollState,
                    contentPadding = PaddingValues(20.dp, listTopPadding().dp, 20.dp, 102.dp),
                    verticalArrangement = Arrangement.spacedBy(30.dp),
                    horizontalArrangement = Arrangement.spacedBy(25.dp),
                ) {
                    items(shelfItems.size) { index ->
                        BookshelfGridItem(index, shelfItems[index])
                    }
                }
                GridOverlay()
            }
        }
    }

    fun addItemToCurrentFolder(newItem: BookshelfItem): Boolean {
        // Returns false without adding when no bookshelf or no current folder is set.
        val bookshelf = getBookshelf() ?: return false
        val folder = getCurrentFolder() ?: return false
        // Items are reordered and the bookshelf is saved only when the folder accepts the item. On
        // false nothing else changes.
        val added = folder.addItem(newItem)
        if (added) {
            reOrderItems()
            // The save runs in the background, so the call returns before the bookshelf is
            // written.
            launchDefault {
                getStorage()?.saveBookshelf(bookshelf)
            }
        }
        return added
    }

    /**
     * Passing the instance already shown does nothing. Otherwise the old bookshelf is detached
     * from this manager before the new one is attached, and the sort order is reset from the new
     * root folder (null when the source is null).
     */
    fun setCurrentBookshelf(source: Bookshelf?) {
        if (source != items.value) {
            items.value?.setManager(null)
            source?.setManager(this)
            items.value = source
            setSortOrder(source?.rootFolder)
        }
    }

    @Composable
    fun BookshelfLayout() {
        ConstraintLayout(
            constraintSet = bookshelfConstraints(),
            modifier = Modifier.fillMaxSize(),
        ) {
            MainTopBar()
            FolderPathBar()
            BookshelfItemList()
            addingPanel()
            ItemMenu()
            DialogHost()
        }
    }

    /**
     * The menu is hidden first, then items are reordered, then all storage is saved in the
     * background.
     */
    fun afterItemMenuClick() {
        setItemMenuVisible(false)
        reOrderItems()
        launchDefault {
            getStorage()?.saveAll()
        }
    }

    fun setSearchFilter(filter: AbstractItemFilter?) {
        searchFilter.value = filter
    }

    @Composable
    private fun CoverBox(content: @Composable BoxScope.() -> Unit) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.coverBackground),
            content = content
        )
    }

    /**
     * The note is created and added to the current folder, not only looked up. Returns null when
     * the uuid is not in the store or the folder refuses the item.
     */
    private fun findItemByUuid(uuid: String): BookshelfValdeVio? {
        val info = MindNoteStore.find(uuid) ?: return null
        val item = BookshelfValdeVio(title = info.title, uuid = uuid)
        val added = addItemToCurrentFolder(item)
        item.setSelected(false)
        return if (added) item else null
    }

    fun setContext(context: Context) {
        this.context = context
    }

    @Composable
    private fun EmptyDocHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(R.drawable.repeat_string),
            stringResource(R.string.cd),
            stringResource(R.string.ii)
        )
    }

}
