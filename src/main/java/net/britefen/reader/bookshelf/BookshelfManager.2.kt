package net.britefen.reader.bookshelf

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import bookshelf.Bookshelf
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.BookshelfStorage
import bookshelf.VisibleFolderFilter
import net.britefen.reader.R
import app.diagnostics.IdGenerator
import util.pxToDp

class BookshelfManager(var context: Context?) {

    enum class ShelfSection {
        MIND_MAP,
        DOC,
        FAVORITES,
        RECYCLE_BIN
    }

    lateinit var storage: BookshelfStorage
    private var coordinates: LayoutCoordinates? = null
    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var pointerOffset: MutableState<Offset>
    private lateinit var containerSize: MutableState<Size>
    val bookshelf: MutableState<Bookshelf?> = mutableStateOf(null)
    var currentFolder: MutableState<BookshelfFolder?> = mutableStateOf(null)
    /**
     * Each id comes from IdGenerator per instance, so two managers never reuse one another's ids.
     */
    private var bookshelfId: String = IdGenerator.newId()
    var sideBarLayoutId: String = IdGenerator.newId()
    /**
     * Each side bar entry is marked selected by comparing against this, and assigning it
     * recomposes them.
     */
    var section: ShelfSection by mutableStateOf(ShelfSection.MIND_MAP)
    private var layoutSize: DpSize by mutableStateOf(DpSize.Unspecified)
    private var editingId: String = IdGenerator.newId()
    private val lazyState = j0.e0_2()
    private var folderFilter: VisibleFolderFilter by mutableStateOf(VisibleFolderFilter(true, false))
    private var currentIndex: Int by mutableStateOf(0)
    var itemSpacing: Float by mutableStateOf(20.0f)
    var itemSize: Size by mutableStateOf(Size.Unspecified)
    private var folderId: String = IdGenerator.newId()
    private var visibleCount: Int by mutableStateOf(0)
    private var totalCount: Int by mutableStateOf(0)

    /**
     * Pattern is year.month.day hour:minute on a 24-hour clock, using the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
    private var selectedItem: BookshelfItem? by mutableStateOf(null)
    /**
     * Starts at -1, which no list index can equal.
     */
    private var selectedPosition: Int by mutableStateOf(-1)
    private var isMenuOpen: Boolean by mutableStateOf(false)
    private var draggingId: String = IdGenerator.newId()
    private var windowSize: IntSize = IntSize.Zero
    private var dragOffset: IntOffset = IntOffset.Zero
    private var lastTapTime: Long = System.currentTimeMillis()
    private var lastUpdateTime: Long = System.currentTimeMillis()
    private var menuId: String = IdGenerator.newId()
    private var isRefreshing: Boolean by mutableStateOf(false)
    private var dialogId: String = IdGenerator.newId()
    var searchVisible: MutableState<Boolean> = mutableStateOf(false)
    private var highlightId: String = IdGenerator.newId()

    @Composable
    fun LockedHints() {
        emptyHintsWithImage(
            icon = ImageVector.vectorResource(R.drawable.ic_folder_lock_line),
            title = stringResource(R.string.bookshelf_folder_permission),
            description = stringResource(R.string.bookshelf_folder_permission_des),
            onAction = { showPermissionHint() },
        )
    }

    @Composable
    private fun ColumnScope.SideBarDoc() {
        sideBarItem(
            icon = ImageVector.vectorResource(R.drawable.icon_book),
            title = stringResource(R.string.bookshelf_doc),
            selected = section == ShelfSection.DOC,
            onClick = { showDocs() }
        )
    }

    @Composable
    private fun ColumnScope.SideBarFavorites() {
        sideBarItem(
            icon = ImageVector.vectorResource(R.drawable.icon_favorites),
            title = stringResource(R.string.bookshelf_favorites),
            selected = section == ShelfSection.FAVORITES,
            onClick = { showFavorites() }
        )
    }

    @Composable
    fun SideBar() {
        Column(
            modifier = Modifier
                .layoutId(sideBarLayoutId)
                .widthIn(min = dimensionResource(R.dimen.sidebar_bookshelf_width))
                .height(IntrinsicSize.Max)
                .onSizeChanged { size ->
                    // Report the measured side bar size converted from pixels to dp.
                    context?.let {
                        // The px-to-dp conversion needs a Context, so size reports are skipped
                        // while context is null.
                        setScrollOffset(DpSize(pxToDp(size.width, it).dp, pxToDp(size.height, it).dp))
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The order of these calls sets the top-to-bottom order of the side bar entries.
            SideBarHead()
            SideBarMindMap()
            SideBarDoc()
            SideBarFavorites()
            SideBarRecycleBin()
        }
    }

    companion object
}
