package net.britefen.reader.bookshelf

import android.annotation.SuppressLint
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintSet

import g1.f_2
import g1.l_2
import j0.e0_2
import units.j_2
import v1.r_2

import java.text.SimpleDateFormat

import model.BaseItem
import bookshelf.Bookshelf
import model.BookshelfStore
import bookshelf.BookshelfStuffInfo
import model.DocItem
import model.ScalableBoxState
import model.SortOrder

import net.britefen.reader.R

import theme.contentTextVisibility
import theme.normalTextBackground
import theme.normalTextVisibility
import theme.smallContentTextSize
import theme.smallTitleTextSize
import theme.unselectedThemeIconColor
import theme.warningTextColor

import widget.IconImageButton
import widget.ImageHintText

/**
 * Holds the bookshelf UI state, mostly as Compose MutableState. The lateinit fields must be
 * assigned before any accessor here reads them, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class BookshelfManager {
    private var bookshelfStore: BookshelfStore? = null
    private var layoutCoordinates: r_2? = null
    private lateinit var pointerOffset: MutableState<f_2>
    private lateinit var context: Context
    private lateinit var items: MutableState<Bookshelf>
    private lateinit var currentFolder: MutableState<SortOrder?>
    private lateinit var bookPath: String
    private lateinit var coverPath: String
    private lateinit var section: MutableState<ShelfSection>
    private lateinit var margin: MutableState<j_2>
    private lateinit var currentPath: String
    private lateinit var scrollState: e0_2
    private lateinit var layoutInfo: MutableState<ScalableBoxState>
    private lateinit var columnCount: MutableState<Int>
    private lateinit var addingMenuVisible: MutableState<Boolean>
    private lateinit var itemSpacing: MutableState<l_2>
    private lateinit var currentTitle: String
    private lateinit var dialogState: MutableState<Boolean>
    private lateinit var drawerOpen: MutableState<Boolean>
    /**
     * The lint check for SimpleDateFormat without an explicit Locale is suppressed on this field.
     */
    @SuppressLint("SimpleDateFormat")
    private lateinit var dateFormat: SimpleDateFormat
    private lateinit var selectedItem: MutableState<BaseItem?>
    private lateinit var gridColumns: MutableState<Int>
    private lateinit var dragging: MutableState<Boolean>
    private  var lastClickTime = 0L
    private  var lastItemTime = 0L
    private lateinit var folderName: String
    private lateinit var selectionMode: MutableState<Boolean>
    private lateinit var searchQuery: String
    private lateinit var loading: MutableState<Boolean>
    private lateinit var currentTitle2: String

    enum class ShelfSection {
        MIND_MAP,
        DOC,
        FAVORITES,
        RECYCLE_BIN
    }

    private fun selectSection(s: ShelfSection) {
        // The section state is written only when it differs from the current one.
        if (getSection() != s) {
            setSection(s)
        }
    }

    fun setSortOrder(folderType: SortOrder?) {
        val cur = currentFolder.value
        currentFolder.value = folderType
        // The new folder is always stored, but refreshing is reset only when the folder actually
        // changes. Setting the same value again leaves the current refreshing state alone.
        if (cur != folderType) {
            setRefreshing(false)
        }
    }

    @Composable
    private fun EmptyRecycleBinHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.ic_bookshelf_empty_recyclebin),
            stringResource(R.string.empty_title),
            stringResource(R.string.empty_rubbish)
        )
    }

    @Composable
    private fun EmptyValdeVioHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.ic_bookshelf_empty_valdevio),
            stringResource(R.string.empty_title),
            stringResource(R.string.empty_valdevio)
        )
    }

    @Composable
    private fun EmptyFavoritesHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.ic_bookshelf_empty_favorites),
            stringResource(R.string.empty_title),
            stringResource(R.string.empty_favorite)
        )
    }

    @Composable
    private fun EmptyHints() {
        // Picks the empty-state art and message for the current section. All four sections share
        // the same title string.
        when (getSection()) {
            ShelfSection.MIND_MAP ->
                EmptyValdeVioHints()

            ShelfSection.FAVORITES ->
                EmptyFavoritesHints()

            ShelfSection.RECYCLE_BIN ->
                EmptyRecycleBinHints()

            ShelfSection.DOC ->
                EmptyDocHints()

            else -> {}
        }
    }

    fun isSelectionMode(): Boolean = selectionMode.value

    fun setColumnCount(i: Int) {
        columnCount.value = i
    }

    @Composable
    private fun EmptyHintsWithImage(
        img: ImageVector,
        title: String,
        content: String,
        action: (() -> Unit)? = null
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.normalTextBackground)
        ) {
            // The hint image is fixed at 250 by 250 dp. action defaults to null and is passed
            // straight through as the title click handler.
            ImageHintText(
                img,
                DpSize(250.dp, 250.dp),
                title = title,
                titleVisibility = MaterialTheme.colors.normalTextVisibility,
                titleSize = MaterialTheme.typography.smallTitleTextSize,
                content = content,
                contentVisibility = MaterialTheme.colors.contentTextVisibility,
                contentSize = MaterialTheme.typography.smallContentTextSize,
                onTitleClick = action
            )
        }
    }

    fun getSearchQuery2(): String {
        return searchQuery
    }

    fun setRefreshing(status: Boolean) {
        dragging.value = status
    }

    fun isLoading(): Boolean = loading.value

    fun setItemSpacing(spacing: l_2) {
        itemSpacing.value = spacing
    }

    fun getCurrentShelf(): Bookshelf {
        return items.value
    }

    fun setCoverStyle(item: BaseItem?) {
        selectedItem.value = item
    }

    @Composable
    private fun BoxScope.FavoriteButton(
        size: Int,
        item: BookshelfStuffInfo,
        alignment: Alignment,
        offset: DpOffset,
        iconSize: Dp
    ) {
        // A favourite item uses the warning colour. Any other item uses the unselected icon
        // colour.
        val color = if (item.isFavorite()) {
            MaterialTheme.colors.warningTextColor
        } else {
            MaterialTheme.colors.unselectedThemeIconColor
        }

        Box(Modifier.align(alignment).offset(offset.x, offset.y)) {
            IconImageButton(
                img = ImageVector.vectorResource(id = R.drawable.ic_bookshelf_favorite),
                width = iconSize,
                height = iconSize,
                tint = color,
                onClick = FavoriteButtonAction(item,this@BookshelfManager)
            )
        }
    }

    fun getLayoutInfo(): ScalableBoxState {
        return layoutInfo.value
    }

    fun setGridColumns(gridColumns: Int) {
        this.gridColumns.value = gridColumns
    }

    @Composable
    private fun FrameShadow() {
        drawShadow()
    }

    fun createConstraintSet(): ConstraintSet = ConstraintSet {
        val folderIcon = createRefFor(getShelfTitle())
        val folderTag = createRefFor(getSearchQuery())
        val fileName = createRefFor(getTitle())
        val nameTag = createRefFor(getCurrentTitle())
        val topBar = createRefFor(getFolderName())
        val folderName = createRefFor(getSearchQuery2())
        val sortIcon = createRefFor(getTagText())
        // Each ref is keyed by the string its getter returns, so the composables must use the same
        // ids. folderIcon is the anchor that folderTag, fileName and sortIcon chain from, and the
        // later refs build on the earlier ones.
        constrain(folderIcon, DefaultConstraintSet())
        constrain(folderTag, SingleCoverConstraintSet(folderIcon))
        constrain(fileName, CoverTitleConstraintSet(folderIcon, folderTag))
        constrain(nameTag, IconConstraintSet(getContext(), fileName))
        constrain(topBar, LabelConstraintSet(fileName))
        constrain(folderName, ChipConstraintSet(topBar))
        constrain(sortIcon, CoverLabelConstraintSet(folderIcon, folderTag))

    }

    fun setSection(section: ShelfSection) {
        this.section.value = section
    }

    @Composable
    private fun BoxScope.ItemCover(item: BaseItem) {
        // Only a DocItem gets a thumbnail cover. Every other BaseItem falls back to an icon cover.
        if (item is DocItem) {
            itemCoverWithThumb(item)
        } else {
            itemCoverWithIcon(item)
        }
    }

    fun getContext(): Context {
        return context
    }

    fun setScrollOffset(margin: j_2) {
        this.margin.value = margin
    }

    fun getFolderName(): String = folderName

    // Detaches the previous store before attaching the new one.
    fun setBookshelfStore(store: BookshelfStore?) {
        // Passing the store that is already attached does nothing, so setManager is not called
        // again for it. Passing null only detaches the current store and leaves the field null.
        if (bookshelfStore != store) {
            bookshelfStore?.setManager(null)
            store?.setManager(this)
            // The field is assigned only after both stores have been relinked, so it never points
            // at a store whose manager is still unset.
            bookshelfStore = store
        }
    }

}
