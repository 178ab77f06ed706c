package net.britefen.reader.bookshelf

import android.annotation.SuppressLint
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import bookshelf.BookItem
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.BookshelfValdeVio
import bookshelf.BookshelfStorage
import bookshelf.Bookshelf
import menu.ColumnMenu
import menu.MenuItemDivider
import menu.RippleIconTextMenuItem
import net.britefen.reader.MainActivity
import theme.itemSubtitle
import theme.itemTitle
import theme.menuBackground
import theme.primaryText
import theme.secondaryText
import utils.io
import widget.ItemCard
import java.text.SimpleDateFormat

class BookshelfManager {
    lateinit var document: BookshelfStorage
    private lateinit var selectedItem: MutableState<g1.f_2>
    private var context: Context? = null

    private val items = mutableStateOf(Bookshelf())

    private lateinit var currentFolder:   MutableState<BookshelfFolder?>
    private lateinit var currentTitle:    String

    lateinit var currentPath: String
    private val section = mutableStateOf(ShelfSection.LOCAL)
    private val dialogState = mutableStateOf(PdfImportState())
    private lateinit var coverPath: String

    val scrollState: LazyGridState

    private val folderItems    = mutableStateOf(emptyList<BookshelfFolder>())
    private val columnCount = mutableStateOf(2)
    private val loading = mutableStateOf(false)
    private var          currentTitle2    = ""

    private val hasPermission = mutableStateOf(false)

    private val coverStyle = mutableStateOf(CoverStyle.STYLE_0)

    @SuppressLint("SimpleDateFormat")
    private val dateFormat: SimpleDateFormat

    private val errorState = mutableStateOf<String?>(null)

    private lateinit var bookshelfFilePath : String

    var lastClickTime: Long = 0L
    var createdTime: Long = 0L
    var lastItemTime: Long = 0L

    /**
     * This is backed by snapshot state, so calling setAddingMenuVisible recomposes whatever reads
     * this flag.
     */
    private var addingMenuVisible by mutableStateOf(false)

    lateinit var addingMenuLayoutId: String

    private lateinit var pane: MutableState<Boolean>


    @Composable
    fun AddingMenu() {
        // addingMenuLayoutId is lateinit, so it must be assigned before this is composed, or
        // reading it throws.
        Box(modifier = Modifier.layoutId(addingMenuLayoutId)) {
            ColumnMenu(
                isAddingMenuVisible(),
                180.dp,
                20.dp,
                12.dp,
                24.dp,
                backgroundColor = MaterialTheme.colors.menuBackground,
                animationDuration = 400,
            ) {
                RippleIconTextMenuItem(
                    ImageVector.vectorResource(2131230864),
                    stringResource(2131820593),
                    isFirst = true,
                    enabled = isMenuEnabled(),
                    onClick = { },
                )
                MenuItemDivider()
                // The launcher is registered during composition, as
                // rememberLauncherForActivityResult requires, so it cannot be created inside
                // onClick. Tapping the item opens the picker limited to the "application/pdf" MIME
                // type.
                val launcher = rememberLauncherForActivityResult(p.b_2()) { }
                RippleIconTextMenuItem(
                    ImageVector.vectorResource(2131230865),
                    stringResource(2131820600),
                    enabled = isMenuEnabled(),
                    onClick = { launcher.launch(arrayOf("application/pdf")) },
                )
                MenuItemDivider()
                RippleIconTextMenuItem(
                    ImageVector.vectorResource(2131230863),
                    stringResource(2131820592),
                    isLast = true,
                    enabled = isMenuEnabled(),
                    onClick = { },
                )
            }
        }
    }

    fun onItemSelected(item: BookshelfItem) =
        runIfNotRecent { onItemOpen(item) }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyGridItemScope.BookshelfItem(
        index: Int,
        item: BookshelfItem,
        ) {
        // animateItemPlacement needs the ExperimentalFoundationApi opt-in above. It only animates
        // moves when the grid gives each item a key.
        Column(
            modifier = Modifier.animateItemPlacement(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // aspectRatio is width over height, so a 112.dp wide card is about 112 / 0.7070707 ≈
            // 158.4.dp tall.
            Box(modifier = Modifier.width(112.dp).aspectRatio(0.7070707f)) {
                ItemCard(onClick = { openItem(item) }) {
                }
            }
            Row(
                modifier = Modifier.animateContentSize().width(112.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Alignment of the title is reset whenever the item changes
                var textAlign by remember(item) { mutableStateOf(TextAlign.Center) }
                // The title starts centered. Once layout reports more than one line, it switches
                // to Start alignment, which causes one extra recomposition. Titles longer than two
                // lines are cut off with an ellipsis.
                Text(
                    text = item.name,
                    modifier = Modifier.weight(1f).padding(start = 4.dp, end = 0.dp),
                    color = MaterialTheme.colors.primaryText,
                    textAlign = textAlign,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    onTextLayout = { if (it.lineCount > 1) textAlign = TextAlign.Start },
                    style = MaterialTheme.typography.itemTitle,
                )
                ItemOptions(index, item)
            }
            // SimpleDateFormat is not thread-safe, so this shared instance should only be used
            // from one thread at a time.
            Text(
                text = dateFormat.format(item.lastModified),
                color = MaterialTheme.colors.secondaryText,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.itemSubtitle,
            )
        }
    }




    fun handleItemClick(item: BookshelfItem) {
        // Recycled folders are not opened. An item that is not a folder, mind note or book matches
        // no branch and is ignored.
        when (item) {
            is BookshelfFolder -> if(!item.isRecycled())    setParent(item)
            is BookshelfValdeVio -> io {item.load()}
            is BookItem -> io {item.save()}
        }
    }

    fun setAddingMenuVisible(isVisible: Boolean) { addingMenuVisible = isVisible }

    fun showPermissionHint() {
        // context is a mutable property, so it is copied to a local first to let the MainActivity
        // smart cast compile. When it is null or some other Context, nothing is shown.
        val context = context
        if (context is MainActivity) {
            context.sidePanel.show()
        }
    }




    fun setSelectionActive(active: Boolean) {

        // pane is lateinit and throws if it is used before being assigned.
        pane.value = active

        setRefreshing(false)
    }


    var searchQuery: String? = null

    companion object

}
