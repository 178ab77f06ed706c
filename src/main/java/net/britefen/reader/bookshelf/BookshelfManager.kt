/*
 * Keeps the state and draws the Compose UI of a bookshelf screen. The screen has a top bar with a
 * folder path, a side bar of four sections, a grid of the current folder's items, a floating
 * adding button with its menu, and a pop-up menu for each item. A side bar click resets selection,
 * swaps the item filter and sets the section. The grid then reads the current folder through that
 * filter, and bumpRevision makes it redraw after folder edits. Imports, new folders and item menu
 * actions change the folder in memory first, then save through the attached BookshelfStorage in a
 * background coroutine. The small callable classes at the top wrap manager calls so they can serve
 * as click, gesture, layout and coroutine callbacks.
 */
package net.britefen.reader.bookshelf

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme as Material3Theme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Dimension
import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.PermissionUtils
import app.diagnostics.UriUtils
import app.diagnostics.DimensionUtils
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import app.storage.Screen
import app.ui.LineEditText
import app.ui.ScalableBox
import app.ui.ShadowedIcon
import app.ui.HorizontalDivider
import bookshelf.AbstractItemFilter
import bookshelf.BookItem
import bookshelf.Bookshelf
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.BookshelfPathBar
import bookshelf.BookshelfStorage
import bookshelf.BookshelfStuffInfo
import bookshelf.BookshelfValdeVio
import bookshelf.RecursiveFolderFilter
import bookshelf.RecursiveNoteFilter
import bookshelf.Thumbnailable
import bookshelf.VisibleFolderFilter
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import menu.ColumnMenu
import menu.MenuItemDivider
import menu.RippleIconTextMenuItem
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.docres.DocResManager
import shelf.BookshelfIcons
import theme.contentTextVisibility
import theme.coverBackground
import theme.itemSubtitle
import theme.itemTitle
import theme.listBackground
import theme.menuBackground
import theme.moreButtonTint
import theme.normalTextBackground
import theme.normalTextVisibility
import theme.primaryText
import theme.secondaryText
import theme.sideBarBackground
import theme.sideBarContent
import theme.sideBarLabel
import theme.sideBarSelectedBackground
import theme.smallContentTextSize
import theme.smallTitleTextSize
import theme.topBarBackground
import theme.unselectedThemeIconColor
import theme.warningTextColor
import touch.margin.isOutsideCircle
import util.isPdfFile
import valdevio.ValdeVioInfoFileManager
import widget.IconImageButton
import widget.ImageHintText
import widget.ItemCard
import widget.MoreButtonIcon
import java.text.SimpleDateFormat

class BookshelfManager(private var context: Context? = null) {

    /**
     * Layer block that sets the shadow elevation from the animated Dp state, converted to pixels
     * with the layer's density, and casts the shadow as a circle without clipping the content to
     * that shape.
     */
    internal class ElevationLayerAction(private val elevation: State<Dp>) : (GraphicsLayerScope) -> Unit {
        override fun invoke(scope: GraphicsLayerScope) {
            with(scope) {
                shadowElevation = elevation.value.toPx()
                shape = CircleShape
                clip = false
            }
        }}

    /**
     * Stores the loaded cover bitmap on the book item, then passes the item to the optional
     * listener. The label argument is not read.
     */
    internal class CoverLoadedCallback(
        private val item: BookItem, private val onLoaded: ((BookshelfStuffInfo) -> Unit)?
    ) : (Bitmap, String) -> Unit {
        override fun invoke(bitmap: Bitmap, label: String) {
            item.thumbCover = bitmap
            onLoaded?.invoke(item)
        }}

    /**
     * Receives the title the import produced, writes it as the item's display name and then runs
     * onDone. importPdfFileToFolder passes a CoverSaveAction as onDone, so the new name is saved
     * with the shelf.
     */
    internal class TitleInputCallback(
        private val item: BookItem, private val onDone: () -> Unit
    ) : (String) -> Unit {
        override fun invoke(title: String) { item.displayName = title; onDone() }
    }


    /**
     * Press handler that marks the adding button pressed through enterSelectionMode. The scope and
     * position are not read.
     */
    internal class AddingButtonCoroutine(private val manager: BookshelfManager) :
        suspend (PressGestureScope, Offset) -> Unit {
        override suspend fun invoke(scope: PressGestureScope, pos: Offset){
            runSuspendWithDrag(scope,pos)
        }
        private suspend fun runSuspendWithDrag(scope: PressGestureScope, pos: Offset){
            manager.enterSelectionMode()
        }}

    /**
     * Drag callback: any drag movement clears the adding button's pressed flag through
     * leaveSelectionMode.
     */
    internal class AddingButtonDragAction(private val manager: BookshelfManager) : (Offset) -> Unit{
        override fun invoke(p1: Offset) { onAddingDrag(p1) }
        private fun onAddingDrag(pos: Offset){
            manager.leaveSelectionMode()
        }
    }

    /**
     * Handler for the first adding-menu entry. With a folder open it creates a new note and opens
     * it through openReader, and then closes the menu. With no folder open it only closes the
     * menu.
     */
    internal class OnDeleteClickAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { onDeleteClick() }
        private fun onDeleteClick(){
            // While the menu is disabled every button here closes it instead of acting.
            if (manager.isMenuEnabled()) {
                manager.openReader()
                manager.setAddingMenuVisible(false)
            } else { manager.setAddingMenuVisible(false) }
        }}

    /**
     * Launches the content picker with the PDF MIME type while a folder is open; otherwise it only
     * closes the adding menu.
     */
    internal class PdfPickAction(
        private val manager: BookshelfManager, private val launcher: ManagedActivityResultLauncher<String, Uri?>
    ) : () -> Unit{
        override fun invoke() { onPickPdf() }
        private fun onPickPdf(){
            if (manager.isMenuEnabled()) { launcher.launch("application/pdf") }
            else { manager.setAddingMenuVisible(false) }
        }}

    /**
     * With a folder open, adds a new folder to it and closes the adding menu; without one, only
     * closes the menu.
     */
    internal class OnToggleClickAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { onToggleClick() }
        private fun onToggleClick(){
            if (manager.isMenuEnabled()) {
                manager.onCreateNewFolderClicked(); manager.setAddingMenuVisible(false)
            } else { manager.setAddingMenuVisible(false) }
        }}

    /**
     * Clears the adding button's pressed flag.
     */
    internal class ClearSelectionAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { clearSelection() }
        private fun clearSelection(){ manager.leaveSelectionMode() }
    }

    /**
     * Delegates to toggleSelection, which flips the adding menu only when the button is marked
     * pressed.
     */
    internal class ExitSelectionAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { exitSelection() }
        private fun exitSelection(){ manager.toggleSelection() }
    }

    /**
     * Places an element below refs, separated by the small spacing resource, and centres it
     * horizontally on refs. Resources.getDimension returns pixels. Without a context both lookups
     * fall back, so the gap is 0.
     */
    internal class IconConstraintSet(private val context: Context?, private val refs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            val spacingPx = context?.resources?.getDimension(R.dimen.spacing_small) ?: 0f
            // The dimension resource is in pixels; convert it back to dp when a context is available.
            val spacingDp = context?.let { DimensionUtils.pxToDp(spacingPx, it) } ?: spacingPx
            scope.top.linkTo(refs.top, spacingDp.dp)
            scope.centerHorizontallyTo(refs)
        }}

    /**
     * Side bar placement: from under the top bar (refs) down to the parent's bottom, at the start
     * edge, stretched to fill that height. Its width comes from the side bar's own modifiers.
     */
    internal class SingleCoverConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.bottom.linkTo(scope.parent.bottom)
            scope.start.linkTo(scope.parent.start)
            scope.height = Dimension.fillToConstraints
        }}

    /**
     * List placement: below the top bar, between the side bar's end (titleRefs) and the parent's
     * end, and down to the parent's bottom, filling both directions.
     */
    internal class CoverTitleConstraintSet(private val refs: ConstrainedLayoutReference, private val titleRefs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.bottom.linkTo(scope.parent.bottom)
            scope.start.linkTo(titleRefs.end)
            scope.end.linkTo(scope.parent.end)
            scope.width = Dimension.fillToConstraints
            scope.height = Dimension.fillToConstraints
        }}

    /**
     * Top bar shadow placement: directly under the top bar, stretched from the side bar's end
     * (labelRefs) to the top bar's end.
     */
    internal class CoverLabelConstraintSet(private val refs: ConstrainedLayoutReference, private val labelRefs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.start.linkTo(labelRefs.end)
            scope.end.linkTo(refs.end)
            scope.width = Dimension.fillToConstraints
        }}

    /**
     * Saves the bookshelf a folder belongs to. importPdfFileToFolder runs it once right after
     * adding an item, and again when the item's title arrives.
     */
    internal class CoverSaveAction(
        private val item: BookshelfFolder, private val manager: BookshelfManager
    ) : () -> Unit {
        override fun invoke() { saveCover() }
        private fun saveCover(){
            // The folder's own shelf wins; if both it and the current shelf are null, or there is
            // no storage, nothing is saved.
            val shelf = item.resolveBookshelf() ?: manager.getCurrentShelf()
            if (shelf != null) { manager.storage?.save(shelf) }
        }}

    /**
     * Click on the favourite star. For an item not in the recycle bin it flips the flag and saves
     * in an IO coroutine; for a recycled item the click does nothing.
     */
    internal class FavoriteToggleAction(
        private val item: BookshelfStuffInfo, private val manager: BookshelfManager
    ) : () -> Unit {
        override fun invoke() { toggleFavorite() }
        private fun toggleFavorite(){
            if (!item.isRecycled) {
                // The flag flips in memory first, so it shows at once; the background save
                // persists it only if a storage exists.
                item.favorite = !item.favorite
                ParallelUtils.launchIO(action = FavoriteSaveTask(manager))
            }
        }}

    /**
     * Saves the whole storage; with no storage attached it does nothing.
     */
    internal class FavoriteSaveTask(private val manager: BookshelfManager) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            manager.storage?.save()
        }}

    /**
     * Coroutine body that only runs onDone, on whatever dispatcher launches it.
     */
    internal class ImportDoneTask(private val onDone: () -> Unit) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            onDone()
        }}

    /**
     * Adding menu placement: its end is pinned to the button's start and its bottom to the
     * button's top, so the menu sits above and to the left of the button at its own wrapped size.
     */
    internal class ChipConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.end.linkTo(refs.start)
            scope.bottom.linkTo(refs.top)
            scope.width = Dimension.wrapContent
            scope.height = Dimension.wrapContent
        }}

    /**
     * Adding button placement: 25 dp in from the list's end and 32 dp up from the list's bottom.
     */
    internal class LabelConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.end.linkTo(refs.end, 25.dp)
            scope.bottom.linkTo(refs.bottom, 32.dp)
        }}

    /**
     * Top bar placement: at the top of the parent, stretched between the parent's start and end.
     */
    object DefaultConstraintSet : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(scope.parent.top)
            scope.start.linkTo(scope.parent.start)
            scope.end.linkTo(scope.parent.end)
            scope.width = Dimension.fillToConstraints
        }}

    /**
     * Updates the adding button's pressed flag while a pointer moves. maxDist is the larger side
     * of the input area; for a 100 px area the second argument to isOutsideCircle is about 5.6
     * while the menu is open and -5 while it is closed. With the menu open, leaving that circle
     * clears the flag; with it closed, staying inside sets it.
     */
    internal class SwipeThresholdListener(
        private val scope: PointerInputScope, private val menuOpen: Boolean,
        private val manager: BookshelfManager
    ) : (PointerInputChange, Offset) -> Unit {
        override fun invoke(change: PointerInputChange, delta: Offset) { onSwipeChange(change, delta) }
        private fun onSwipeChange(change: PointerInputChange, delta: Offset){
            val maxDist = maxOf(scope.size.width, scope.size.height).toFloat()
            if (menuOpen) {
                if (change.isOutsideCircle(maxDist, (maxDist/0.9f - maxDist)/2)) {
                    manager.isAddingButtonPressed = false
                }
            } else if (!change.isOutsideCircle(maxDist, (maxDist*0.9f - maxDist)/2)) {
                manager.isAddingButtonPressed = true
            }
        }}

    /**
     * Result of the document picker. A null Uri, which the picker returns when dismissed, only
     * closes the adding menu. Otherwise the file is imported into the current folder with a no-op
     * result callback, and then the menu closes.
     */
    internal class UriPickedCallback(private val manager: BookshelfManager) : (Uri?) -> Unit {
        override fun invoke(uri: Uri?) { onUriPicked(uri) }
        private fun onUriPicked(uri: Uri?){
            uri?.let { manager.importBookFromUri(it, null) {} }
            manager.setAddingMenuVisible(false)
        }}

    /**
     * Sections of the side bar. Each show method pairs a section with a filter: MIND_MAP with
     * VisibleFolderFilter(true, false), DOC with VisibleFolderFilter(true, true), FAVORITES with
     * RecursiveNoteFilter and RECYCLE_BIN with RecursiveFolderFilter. EmptyHints picks the
     * empty-list hint by section.
     */
    enum class ShelfSection {
        MIND_MAP,
        DOC,
        FAVORITES,
        RECYCLE_BIN
    }

    /**
     * Storage the bookshelf is loaded from and saved to. Replace it through setBookshelfStore so
     * the manager link moves with it. While it is null, saves and reloads do nothing.
     */
    var storage: BookshelfStorage? = null

    /** Position of the button the item menu is anchored to. */
    private var anchorPosition: MutableState<Offset>? = null

    /** Size of the button the item menu is anchored to. */
    private var anchorSize: MutableState<Size>? = null

    /**
     * Folder whose items the grid shows. The path bar, the adding menu and the new-item code read
     * it, and setSortOrder replaces it. While it is null, the grid shows the locked hint and the
     * adding menu is disabled.
     */
    private var currentFolder: MutableState<BookshelfFolder?> = mutableStateOf(null)

    private var currentTitle: String? = null

    /**
     * Index of the row whose item menu was last chosen; -1 after resetSelection. Together with
     * selectedItem, it tells ItemMoreButton whether a tap should close the open menu.
     */
    var selectedIndex: Int by mutableStateOf(-1)

    private var menuLayoutId: String = "ItemMoreMenu"

    /**
     * Size of the item menu as measured by ColumnMenu. computeMenuOffset uses it to keep the menu
     * inside the list.
     */
    private var menuSize: IntSize = IntSize.Zero

    /**
     * Last computed menu position. It is returned unchanged while no menu is open, so a closing
     * menu stays where it was.
     */
    private var menuOffset: IntOffset = IntOffset.Zero

    /**
     * Coordinates of the list box. ItemMoreButton measures anchor positions relative to them.
     */
    private var rootCoordinates: LayoutCoordinates? = null
    /**
     * Size of the list box in pixels; computeMenuOffset keeps the menu within it.
     */
    private var containerSize: Size = Size.Zero
    /**
     * The open bookshelf. Change it through setCurrentBookshelf so its manager link and the
     * current folder follow.
     */
    val items = mutableStateOf<Bookshelf?>(null)
    /**
     * Layout ids generated for each manager. createConstraintSet looks up the same fields, so each
     * composable stays paired with its constraint.
     */
    var topBarLayoutId: String = IdGenerator.randomId()
    var sideBarLayoutId: String = IdGenerator.randomId()
    /**
     * The section starts as MIND_MAP, which matches the initial searchFilter; showMindMaps sets
     * that same filter.
     */
    private val section = mutableStateOf(ShelfSection.MIND_MAP)
    /**
     * Measured side bar size in dp, written by SideBar through setScrollOffset.
     */
    private var layoutSize: DpSize by mutableStateOf(DpSize.Unspecified)
    var listLayoutId: String = IdGenerator.randomId()
    /**
     * Grid scroll state held by the manager, so the scroll position lasts as long as the manager
     * instead of one composition.
     */
    private val scrollState = LazyGridState()
    /**
     * Filter that turns the current folder into grid items. Null makes the list show LockedHints.
     */
    private val searchFilter = mutableStateOf<AbstractItemFilter?>(VisibleFolderFilter(true, false))
    private var currentIndex: Int by mutableStateOf(0)
    /**
     * Used in dp as the grid's top content padding; 20 by default.
     */
    var itemSpacing: Float by mutableStateOf(20.0f)
    var itemSize: Size by mutableStateOf(Size.Unspecified)
    private var folderId: String = IdGenerator.randomId()
    private var visibleCount: Int by mutableStateOf(0)
    private var totalCount: Int by mutableStateOf(0)

    /**
     * Formats an item's last-modified time for the grid subtitle, from year first down to minutes.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
    /**
     * Item the item menu belongs to. selectItem and setCoverStyle set it, and it is kept after the
     * menu closes.
     */
    var selectedItem: BookshelfItem? by mutableStateOf(null)
        private set
    /**
     * Whether the item menu is open. selectItem opens it; setRefreshing and computeMenuOffset
     * close it.
     */
    private var isMenuOpen: Boolean by mutableStateOf(false)
    var addingButtonId: String = IdGenerator.randomId()
    var topBarShadowId: String = IdGenerator.randomId()
    var addingMenuLayoutId: String = IdGenerator.randomId()
    private var dialogId: String = IdGenerator.randomId()
    var searchVisible: MutableState<Boolean> = mutableStateOf(false)
    private var highlightId: String = IdGenerator.randomId()

    private var hintDialogTitle : String? = null
    private var hintDialogText : String? = null

    private var doFullRedraw by mutableStateOf(false)
    private var subtitle : String? = null
    private var addingItem by mutableStateOf<BookshelfItem?>(null)
    private var showSideBar by mutableStateOf(false)

    private var scrolling by mutableStateOf(false)
    private var initScroll by mutableStateOf(true)
    private var lastScrollTime = 0L

    var pinchControlEnabled = mutableStateOf(false)
    private var commentText : String? = null

    /**
     * Time of the last throttled click.
     */
    private var lastClickTime = 0L

    /**
     * Time of the last item selection click.
     */
    private var lastItemClickTime = 0L

    var createdTime: Long = 0L

    /** Read by the item list, so bumping it redraws the list after the folder's items change. */
    private var revision by mutableStateOf(0)

    /**
     * True while the adding button is held. It drives the button's shrink and shadow animation,
     * and toggleSelection reads it to decide whether a tap flips the menu.
     */
    var isAddingButtonPressed by mutableStateOf(false)

    /**
     * Whether the adding menu is shown. It also turns the button's plus by 135 degrees.
     */
    var isAddingMenuExpanded by mutableStateOf(false)

    /**
     * Multi-select mode, in which item taps toggle selection instead of opening the item. A long
     * press enters it; a back press or setSelectionActive(false) leaves it.
     */
    private var selectionMode by mutableStateOf(false)

    lateinit var currentPath: String
    private val dialogState = mutableStateOf(false)
    private lateinit var coverPath: String
    private lateinit var bookPath: String

    private val folderItems    = mutableStateOf(emptyList<BookshelfFolder>())
    private val columnCount = mutableStateOf(2)
    private val loading = mutableStateOf(false)

    private val hasPermission = mutableStateOf(false)

    private val errorState = mutableStateOf<String?>(null)

    private lateinit var bookshelfFilePath : String

    private val drawerOpen = mutableStateOf(false)

    var searchQuery: String? = null

    /** The item the open menu is for; null while the menu is closed. */
    private val menuTarget: BookshelfItem? get() = if (isMenuOpen) selectedItem else null

    /**
     * Hint shown when the grid has no item list, meaning there is no current folder or no filter.
     * Tapping its title opens the side panel through showPermissionHint.
     */
    @Composable
    fun LockedHints() {
        EmptyHintsWithImage(
            img = ImageVector.vectorResource(R.drawable.bookshelf_list_storage_locked),
            title = stringResource(R.string.bookshelf_locked_hint),
            content = stringResource(R.string.bookshelf_locked_opera_hint),
            action = { showPermissionHint() },
        )
    }

    @Composable
    private fun ColumnScope.SideBarDoc() {
        SideBarItem(
            icon = ImageVector.vectorResource(R.drawable.bookshelf_side_bar_doc),
            text = stringResource(R.string.bookshelf_type_select_doc),
            selected = getSection() == ShelfSection.DOC,
            onClick = { showDocs() }
        )
    }

    @Composable
    private fun ColumnScope.SideBarFavorites() {
        SideBarItem(
            icon = ImageVector.vectorResource(R.drawable.bookshelf_side_bar_favorites),
            text = stringResource(R.string.bookshelf_favorites),
            selected = getSection() == ShelfSection.FAVORITES,
            onClick = { showFavorites() }
        )
    }

    /**
     * Column that sizes itself to its content, never narrower than the minimum side bar width, and
     * reports its measured size in dp through setScrollOffset. The four section rows each take
     * weight 1, so they share the height left below the head.
     */
    @Composable
    fun SideBar() {
        Column(
            modifier = Modifier
                .layoutId(sideBarLayoutId)
                .widthIn(min = dimensionResource(R.dimen.bookshelf_sidebar_min_width))
                .width(IntrinsicSize.Min)
                .height(IntrinsicSize.Max)
                .onSizeChanged { size ->
                    // Report the measured side bar size converted from pixels to dp.
                    context?.let {
                        setScrollOffset(DpSize(DimensionUtils.pxToDp(size.width, it).dp, DimensionUtils.pxToDp(size.height, it).dp))
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SideBarHead()
            SideBarMindMap()
            SideBarDoc()
            SideBarFavorites()
            SideBarRecycleBin()
        }
    }

    /**
     * Head of the side bar: a filler box in the side bar colour takes the remaining width,
     * followed by a fixed-size image on the selected background.
     */
    @Composable
    fun ColumnScope.SideBarHead() {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
            verticalAlignment = Alignment.CenterVertically
        ) {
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

    /**
     * Icon with a 3 dp shadow at 60 dp, over a label kept to one line with no wrapping.
     */
    @Composable
    fun SideBarIconText(icon : ImageVector, text : String) {
        Column(
            modifier = Modifier.wrapContentSize(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShadowedIcon(rememberVectorPainter(icon), 3.dp, 60.dp)
            Text(
                text,
                color = MaterialTheme.colors.sideBarContent,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.sideBarLabel
            )
        }
    }

    /**
     * One side bar row: a divider, then the icon and label centred on the row's background, which
     * uses the selected colour when selected. The interaction source is remembered per icon, text
     * and handler, so the press state ScalableBox reacts to belongs to this row. A click passes
     * the row's label to onClick. The right edge shows the foreshore when the row is selected and
     * a shadow otherwise.
     */
    @Composable
    fun ColumnScope.SideBarItem(icon : ImageVector, text : String, selected : Boolean,
                                onClick : (String) -> Unit) {
        val background = if (selected) {
            MaterialTheme.colors.sideBarSelectedBackground
        } else {
            MaterialTheme.colors.sideBarBackground
        }
        val interactionSource = remember(icon, text, onClick) { MutableInteractionSource() }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .height(IntrinsicSize.Max)
                .clickable(interactionSource = interactionSource, indication = null) {
                    onClick(text)
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.fillMaxSize().weight(1f)) {
                HorizontalDivider()
                Box(Modifier.fillMaxSize().background(background)) {
                    Box(Modifier.align(Alignment.Center).wrapContentSize()) {
                        // The press state of the whole item drives the scaling of the icon
                        ScalableBox(interactionSource.collectIsPressedAsState()) {
                            SideBarIconText(icon, text)
                        }
                    }
                    if (selected) {
                        SideBarSelectedMark()
                    }
                }
            }
            if (selected) {
                SideBarItemForeshore()
            } else {
                SideBarItemShadow()
            }
        }
    }

    /**
     * Without storage access the permission hint is shown, false is returned and onResult is not
     * called. Otherwise the call goes to importBookFromUri with a null folder and its result is
     * returned.
     */
    fun openUri(uri: Uri, onResult: (BookshelfStuffInfo) -> Unit) : Boolean
            = if (isStorageAuthorized()) importBookFromUri(uri,
                                    null, onResult)
    else {showPermissionHint();false}

    /**
     * Draws the foreshore of a side bar item.
     */
    @Composable
    fun SideBarItemForeshore() {
        // From top to bottom: a 1 dp strip holding the shadow, a 3 dp image, a flexible gap that
        // fills the rest, and a 3 dp image at the bottom. All of them share one dimension-resource
        // width.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(dimensionResource(id = 2131165650))
                .background(MaterialTheme.colors.sideBarBackground)
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp)) {
                SideBarItemShadow()
            }
            Image(
                painter = painterResource(id = 2131230884),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(3.dp),
                contentScale = ContentScale.FillBounds
            )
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

    /**
     * Clears the row index, closes the item menu and leaves multi-select. Every show method runs
     * this before it swaps the filter.
     */
    fun resetSideBar() {
        resetSelection()
        setSelectionActive(false)
    }

    // Draws the MIND_MAP row in the shelf side bar.
    @Composable
    fun ColumnScope.SideBarMindMap() {
        SideBarItem(
            ImageVector.vectorResource(id = 2131230880),
            stringResource(id = 2131820612),
            getSection() == ShelfSection.MIND_MAP
        ) {
            showMindMaps()
        }
    }

    /**
     * setGridColumns(-1) clears selectedIndex, and setRefreshing(false) closes the item menu.
     */
    fun resetSelection() {
        setGridColumns(-1)
        setRefreshing(false)
    }

    // Draws the RECYCLE_BIN row in the shelf side bar.
    @Composable
    fun ColumnScope.SideBarRecycleBin() {
        SideBarItem(
            ImageVector.vectorResource(id = 2131230879),
            stringResource(id = 2131820609),
            getSection() == ShelfSection.RECYCLE_BIN
        ) {
            showRecycleBin()
        }
    }

    // Only PDF files are imported; anything else is rejected.
    fun importFile(filePath: String, folder: BookshelfFolder, onDone: ((BookItem) -> Unit)?): Boolean {
        // Returns false for a non-PDF path without touching the folder; otherwise returns the
        // result of importPdfFileToFolder.
        return isPdfFile(filePath) && importPdfFileToFolder(filePath, folder, onDone)
    }

    // Draws selected marker for the opened sidebar section.
    @Composable
    fun BoxScope.SideBarSelectedMark() {
        // Marks the selected row: 3 dp images along the top and bottom edges, plus a 2 dp rounded
        // stripe in the primary colour along the start edge.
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
        // Opens the side panel (account, settings, agreements, exit).
        val interactionSource = remember { MutableInteractionSource() }
        // The click does nothing when the context is not a MainActivity or has no side panel.
        Box(Modifier.clickable(interactionSource, null) { (context as? MainActivity)?.getSidePanel()?.show() }) {
        MoreButtonIcon(
            interactionSource.collectIsPressedAsState(),
            painterResource(id = 2131230887),
            size = dimensionResource(id = 2131165670),
            tint = MaterialTheme.colors.moreButtonTint
        )
        }
    }

    // Imports a PDF file into a bookshelf folder.
    fun importPdfFileToFolder(filePath: String, folder: BookshelfFolder, onDone: ((BookItem) -> Unit)?): Boolean {
        // The item is added with its importing flag set before any work starts, so it appears in
        // the folder at once. The background job gives addNewPdfFile the item's uuid, a title
        // callback that renames the item and saves its shelf, and a cover callback that stores the
        // thumbnail. Then it calls onDone.
        val item = BookItem()
        item.isImporting = true
        val added = folder.addItem(item)
        val saveCover: () -> Unit = CoverSaveAction(folder, this)
        ParallelUtils.launchIO {
            getDocResManager().addNewPdfFile(
                filePath,
                item.uuid,
                TitleInputCallback(item, saveCover),
                onCover = CoverLoadedCallback(item, null)
            )
            onDone?.invoke(item)
            // The importing flag is cleared only after addNewPdfFile returns, so anything
            // watching it sees the item as importing until then.
            item.isImporting = false
        }
        // When the add succeeds, the shelf is saved on the main thread without waiting for the IO
        // job. The title callback saves it again later.
        if (added) {
            ParallelUtils.launchMain {
                saveCover()
            }
        }
        // Returns the result of the folder add; it does not wait for the background import.
        return added
    }

    // Draws the top bar.
    @Composable
    fun TopBar() {
        // Top bar row: at least the minimum bar height, with background and padding taken from
        // resources. It holds the side panel button, the path (which takes the free width) and the
        // buttons row.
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
            TopBarPath()
            TopBarButtons()
        }
    }

    /**
     * Returns false without importing when there is no context, no target folder (the given one,
     * else the current one), or no file path for the Uri. On success it switches the side bar to
     * DOC and bumps the revision so the grid shows the new item. recipientResolver is passed on as
     * importFile's onDone, so it receives the BookItem when the import job finishes.
     */
    fun importBookFromUri(uri: Uri, referenceSiblingByFilename: BookshelfFolder?, recipientResolver: (BookshelfStuffInfo) -> Unit): Boolean {
        val ctx = context ?: return false
        val dest = referenceSiblingByFilename ?: getCurrentFolder() ?: return false
        val path = with(UriUtils) { uri.getFilePath(ctx) } ?: return false
        val result = importFile(path, dest, recipientResolver)
        if (result) {
            showDocs()
            bumpRevision()
        }
        return result
    }

    @Composable
    fun RowScope.TopBarButtons() {
    }

    /**
     * Attaches a new storage for the given info file and loads it; setBookshelfStore detaches the
     * previous storage.
     */
    fun openBookshelf(bookshelfFilePath: String) {
        setBookshelfStore(BookshelfStorage(bookshelfInfoFilePath = bookshelfFilePath))
        reloadBookshelf()
    }

    @Composable
    fun TopBarHorizontalShadow() {
        // Full-width shadow image under the top bar. The topBarShadowId constraint places it, and
        // FrameShadow draws it.
        Image(
            imageVector = ImageVector.vectorResource(2131230890),
            contentDescription = null,
            modifier = Modifier
                .layoutId(topBarShadowId)
                .height(dimensionResource(2131165679))
                .fillMaxWidth(),
            contentScale = ContentScale.FillBounds
        )
    }

    /**
     * Does nothing while no storage is attached.
     */
    fun reloadBookshelf() {
        storage?.load()
    }

    @Composable
    fun RowScope.TopBarPath() {
        Box(
            modifier = Modifier.wrapContentWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Tapping a folder in the path bar makes it the current folder.
            BookshelfPathBar(
                currFolder = getCurrentFolder(),
                rootName = stringResource(2131820610),
                onClick = { setSortOrder(it) }
            )
        }
    }

    /**
     * The grid reads revision through observeItemChanges, so each increment recomposes the grid
     * and runs the filter again on the current folder.
     */
    fun bumpRevision() {
        revision = revision + 1
    }

    /**
     * Runs [action] unless the previous throttled click was less than 200 ms ago.
     */
    fun runIfNotRecent(action: () -> Unit) {
        // Example: a call at t=1000 runs and stores about 1000; a call at 1150 is dropped because
        // 1150 < 1200; a call at 1250 runs. The time is stored after action runs, so a slow action
        // pushes the window forward. onItemClick, onItemLongClick and onItemSelected share this
        // window.
        if (System.currentTimeMillis() < lastClickTime + 200L) return
        action()
        lastClickTime = System.currentTimeMillis()
    }

    /**
     * Marks only the adding button as pressed; multi-select mode is not touched.
     */
    fun enterSelectionMode() {
        isAddingButtonPressed = true
    }

    /**
     * Tap on the adding button. The menu flips only if the press was registered, and then the
     * pressed flag is cleared. onPress sets the flag before the tap arrives, so a normal tap opens
     * or closes the menu.
     */
    fun toggleSelection() {
        if (isAddingButtonPressed) {
            isAddingMenuExpanded = !isAddingMenuExpanded
        }
        isAddingButtonPressed = false
    }

    fun leaveSelectionMode() {
        isAddingButtonPressed = false
    }

    /**
     * Returns true when the back press was handled here. Multi-select and an open adding menu are
     * closed first, both at once. Otherwise it moves up to the current folder's parent. At the
     * root, or with no folder, it returns false.
     */
    fun handleBackPress(): Boolean {
        if (!selectionMode && !isAddingMenuExpanded) {
            val folder: BookshelfItem? = getCurrentFolder()
            val parent = folder?.parent
            if (parent != null) {
                setSortOrder(parent)
                return true
            }
            return false
        }
        selectionMode = false
        isAddingMenuExpanded = false
        return true
    }

    /**
     * Creates a note titled from a string resource and adds it to the current folder. Only with a
     * MainActivity context is the note opened and the reading screen shown. When the note cannot
     * be created, the method returns before it closes the adding menu.
     */
    fun openReader() {
        val title = context?.getString(2131820608) ?: ""
        val valdeVio = createValdeVio(title) ?: return
        val activity = context
        if (activity is MainActivity) {
            valdeVio.openReading()
            activity.switchFragment(Screen.READING)
        }
        setAddingMenuVisible(false)
    }

    /**
     * Needs both a current folder and a storage; otherwise nothing happens. The new folder takes
     * its name from a string resource (empty without a context) and is marked as not edited. It is
     * added in memory and drawn at once, and the storage is saved on the IO dispatcher.
     */
    fun onCreateNewFolderClicked() {
        val folder = getCurrentFolder() ?: return
        val storage = storage ?: return
        val name = context?.getString(2131820607) ?: ""
        val newFolder: BookshelfItem = BookshelfFolder(name = name)
        newFolder.isEdited = false
        folder.addItem(newFolder)
        bumpRevision()
        ParallelUtils.launchIO {
            storage.save()
        }
    }

    @Composable
    fun AddingButton() {
        // While pressed, a very stiff spring makes the shrink to 0.9 and the drop to a 2 dp shadow
        // nearly instant. On release, the softer 400 spring eases the button back.
        val pressed = isAddingButtonPressed
        val stiffness = if (pressed) 10000f else 400f
        val elevation = animateDpAsState(if (pressed) 2.dp else 4.dp, spring(stiffness = stiffness))
        val scale by animateFloatAsState(if (pressed) 0.9f else 1f, spring(stiffness = stiffness))
        // While the menu is open, the plus turns 135 degrees over 400 ms, which leaves both bars
        // diagonal.
        val rotation by animateFloatAsState(if (isAddingMenuExpanded) 135f else 0f, tween(durationMillis = 400))
        // sizePx is the 50 dp side in pixels. The gradient runs from 15% to 85% of it on both
        // axes, e.g. from (15, 15) to (85, 85) for a 100 px button.
        val sizePx = DimensionUtils.dpToPx(50f, LocalContext.current)
        val brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFD6E40), Color(0xFFFFD8AC)),
            start = Offset(0.15f * sizePx, 0.15f * sizePx),
            end = Offset(sizePx * 0.85f, sizePx * 0.85f)
        )
        Box(
            modifier = Modifier
                .layoutId(addingButtonId)
                .size(50.dp)
                .scale(scale)
                .rotate(rotation)
                .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(elevation) {
                    {
                        // This block reads the animated elevation when the layer updates, so a
                        // shadow change touches only the layer. Remembering the lambda per state
                        // object keeps the same block across recompositions.
                        shadowElevation = elevation.value.toPx()
                        shape = CircleShape
                    }
                })
                .clip(CircleShape)
                .background(brush)
                .pointerInput(addingButtonId) {
                    // onPress marks the button pressed, and clears the flag again if the press is
                    // cancelled. A tap then reaches toggleSelection with the flag still set. A
                    // long press clears the flag instead and no tap follows, so the menu stays as
                    // it was.
                    detectTapGestures(
                        onLongPress = { leaveSelectionMode() },
                        onPress = {
                            enterSelectionMode()
                            if (!tryAwaitRelease()) leaveSelectionMode()
                        },
                        onTap = { toggleSelection() }
                    )
                }
                .pointerInput(addingButtonId) {
                    // After a long press, drag events are consumed so the button keeps the
                    // gesture; a cancelled drag clears the pressed flag.
                    detectDragGesturesAfterLongPress(
                        onDragCancel = { leaveSelectionMode() },
                        onDrag = { change, _ -> change.consume() }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The two white bars form the "+" sign.
            val longSide = 22.5.dp
            val shortSide = 3.dp
            val barPadding = 0.dp
            Box(
                Modifier
                    .size(longSide, shortSide)
                    .padding(barPadding)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .align(Alignment.Center)
            )
            Box(
                Modifier
                    .size(shortSide, longSide)
                    .padding(barPadding)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .align(Alignment.Center)
            )
        }
    }

    /**
     * Throttled. Only folders respond, by becoming the current folder.
     */
    fun onItemClick(item: BookshelfItem) {
        runIfNotRecent {
            if (item is BookshelfFolder) setSortOrder(item)
        }
    }

    /**
     * Uses its own timestamp and a strict 200 ms gap, so two quick taps in multi-select toggle an
     * item only once.
     */
    fun onItemSelectionClick(item: BookshelfItem) {
        if (System.currentTimeMillis() > lastItemClickTime + 200L) {
            toggleItemSelection(item)
            lastItemClickTime = System.currentTimeMillis()
        }
    }

    /**
     * The new name is set in memory first. A folder is saved with the whole storage, a
     * BookshelfStuffInfo saves itself, and other item types keep the new name only in memory.
     */
    fun renameItem(item: BookshelfItem, name: String) {
        item.displayName = name
        if (item is BookshelfFolder) {
            storage?.save()
        } else if (item is BookshelfStuffInfo) {
            item.save()
        }
    }

    /**
     * Enters multi-select and toggles the pressed item in one throttled step. It shares the click
     * window, so a tap within 200 ms of it is dropped.
     */
    fun onItemLongClick(item: BookshelfItem) {
        runIfNotRecent {
            selectionMode = true
            toggleItemSelection(item)
        }
    }

    @Composable
    fun AddingMenu() {
        Box(modifier = Modifier.layoutId(addingMenuLayoutId)) {
            // Every entry gets isMenuEnabled as its enabled flag. The first and third handlers
            // check it again themselves and close the menu in both cases; the second launches the
            // picker directly.
            ColumnMenu(
                isAddingMenuExpanded,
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
                    onClick = OnDeleteClickAction(this@BookshelfManager),
                )
                MenuItemDivider()
                // The picker is limited to the PDF MIME type. Its result goes to
                // UriPickedCallback, which imports the file and closes the menu.
                val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), UriPickedCallback(this@BookshelfManager))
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
                    onClick = OnToggleClickAction(this@BookshelfManager),
                )
            }
        }
    }

    /**
     * Throttled open of an item through handleItemClick.
     */
    fun onItemSelected(item: BookshelfItem) =
        runIfNotRecent { handleItemClick(item) }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyGridItemScope.BookshelfItem(
        index: Int,
        item: BookshelfItem,
        ) {
        Column(
            modifier = Modifier.animateItemPlacement(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 112 dp width matches the grid's adaptive cell minimum. At a width-to-height
            // ratio of 0.707, the cover is about 158 dp tall.
            Box(modifier = Modifier.width(112.dp).aspectRatio(0.7070707f)) {
                // In multi-select a tap toggles the item; otherwise it opens the item. The star is
                // drawn only on BookshelfStuffInfo items.
                ItemCard(onClick = { if (selectionMode) onItemSelectionClick(item) else onItemSelected(item) }, onLongClick = { onItemLongClick(item) }) {
                    ItemCover(item)
                    if (item is BookshelfStuffInfo) FavoriteButton(0, item, Alignment.TopEnd, DpOffset.Zero, 24.dp)
                }
            }
            Row(
                modifier = Modifier.animateContentSize().width(112.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Alignment of the title is reset whenever the item changes
                var textAlign by remember(item) { mutableStateOf(TextAlign.Center) }
                // The title starts centred and switches to start alignment once it wraps to a
                // second line.
                Text(
                    text = item.displayName,
                    modifier = Modifier.weight(1f).padding(start = 4.dp, end = 0.dp),
                    color = MaterialTheme.colors.primaryText,
                    textAlign = textAlign,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    onTextLayout = { if (it.lineCount > 1) textAlign = TextAlign.Start },
                    style = MaterialTheme.typography.itemTitle,
                )
                ItemMoreButton(index, item)
            }
            Text(
                text = dateFormat.format(item.lastModified),
                color = MaterialTheme.colors.secondaryText,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.itemSubtitle,
            )
        }
    }




    /**
     * A folder in the recycle bin does not open. Notes and books open in IO coroutines, and any
     * other item type is ignored.
     */
    fun handleItemClick(item: BookshelfItem) {
        when (item) {
            is BookshelfFolder -> if(!item.isRecycled)    setSortOrder(item)
            is BookshelfValdeVio -> ParallelUtils.launchIO { item.openReading() }
            is BookItem -> ParallelUtils.launchIO { item.getReadingManager().addAndOpenBookshelfItem(item) }
        }
    }

    fun setAddingMenuVisible(isVisible: Boolean) { isAddingMenuExpanded = isVisible }

    /**
     * Opens the side panel only when the context is a MainActivity.
     */
    fun showPermissionHint() {
        val context = context
        if (context is MainActivity) {
            context.getSidePanel().show()
        }
    }




    /**
     * Also closes the item menu.
     */
    fun setSelectionActive(active: Boolean) {
        selectionMode = active

        setRefreshing(false)
    }


    @Composable
    fun BookshelfItemList() {
        // The list's size and coordinates form the frame that computeMenuOffset and ItemMoreButton
        // measure against.
        Box(
            Modifier
                .layoutId(listLayoutId)
                .fillMaxSize()
                .onSizeChanged { updateListWidth(it.width) }
                .pointerInput(Unit) {
                    // A tap on empty list space closes the item menu.
                    detectTapGestures(onTap = { setRefreshing(false) })
                }
                .onGloballyPositioned { updateListCoordinates(it) }
        ) {
            // Reading the revision here makes bumpRevision recompose this content.
            observeItemChanges()
            // Null when there is no current folder or no filter. The filter result is copied into
            // a list so it can be indexed by position.
            val shelfItems = getCurrentFolder()?.let { searchFilter.value?.getItems(it)?.toList() }
            if (shelfItems == null) {
                LockedHints()
            } else if (shelfItems.isEmpty()) {
                EmptyHints()
            } else {
                // Adaptive columns of at least 112 dp, with the top padding taken from itemSpacing
                // and a fixed 102 dp at the bottom.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Material3Theme.colorScheme.listBackground),
                    state = scrollState,
                    contentPadding = PaddingValues(20.dp, listTopPadding().dp, 20.dp, 102.dp),
                    verticalArrangement = Arrangement.spacedBy(30.dp),
                    horizontalArrangement = Arrangement.spacedBy(25.dp),
                ) {
                    items(shelfItems.size) { index ->
                        BookshelfItem(index, shelfItems[index])
                    }
                }
            }
        }
    }

    /**
     * Needs both an open shelf and a current folder. When the add succeeds, the grid redraws at
     * once and the shelf is saved on the default dispatcher. A refused add changes nothing.
     */
    fun addItemToCurrentFolder(newItem: BookshelfItem): Boolean {
        val bookshelf = getCurrentShelf() ?: return false
        val folder = getCurrentFolder() ?: return false
        val added = folder.addItem(newItem)
        if (added) {
            bumpRevision()
            ParallelUtils.launchDefault {
                storage?.save(bookshelf)
            }
        }
        return added
    }

    /**
     * Unlinks the old shelf from this manager before linking the new one, then opens the new
     * shelf's root folder. Passing the current shelf again does nothing; passing null clears the
     * current folder.
     */
    fun setCurrentBookshelf(source: Bookshelf?) {
        if (source != items.value) {
            items.value?.setManager(null)
            source?.setManager(this)
            items.value = source
            setSortOrder(source?.getRootFolder())
        }
    }

    @Composable
    fun BookshelfLayout() {
        // Each child carries a layout id that createConstraintSet constrains. The item menu is
        // moved by its own offset, and FrameShadow draws the top bar shadow.
        ConstraintLayout(
            constraintSet = createConstraintSet(),
            modifier = Modifier.fillMaxSize(),
        ) {
            TopBar()
            SideBar()
            BookshelfItemList()
            AddingMenu()
            AddingButton()
            ItemMoreMenu()
            FrameShadow()
        }
    }

    /**
     * Shared ending of the item menu actions: close the menu, redraw the grid, and save the whole
     * storage on the default dispatcher.
     */
    fun afterItemMenuClick() {
        setRefreshing(false)
        bumpRevision()
        ParallelUtils.launchDefault {
            storage?.save()
        }
    }

    internal fun setSearchFilter(filter: AbstractItemFilter?) {
        searchFilter.value = filter
    }

    @Composable
    private fun CoverBox(content: @Composable BoxScope.() -> Unit) {
        // The offscreen layer renders the cover into its own buffer, which is then clipped to 6 dp
        // corners.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .clip(RoundedCornerShape(6.dp))
                .background(Material3Theme.colorScheme.coverBackground),
            content = content
        )
    }

    /**
     * Loads the note info file for uuid, wraps the note as a BookshelfValdeVio and adds it to the
     * current folder. Returns null when there is no file, the info fails to load, or the folder
     * refuses the item. The selected flag is cleared in every case that reaches the add.
     */
    private fun findItemByUuid(uuid: String): BookshelfValdeVio? {
        val info = AppStorage.getNoteFile(uuid)?.let { ValdeVioInfoFileManager(null, it).load() } ?: return null
        val item = BookshelfValdeVio(name = info.noteName, noteUuid = uuid)
        val added = addItemToCurrentFolder(item)
        item.selected.value = false
        return if (added) item else null
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    @Composable
    private fun EmptyDocHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(R.drawable.bookshelf_list_empty_doc),
            stringResource(R.string.bookshelf_empty_hint),
            stringResource(R.string.bookshelf_empty_create_hint)
        )
    }

    /**
     * Writes the section only when it differs from the current one.
     */
    private fun selectSection(s: ShelfSection) {
        if (getSection() != s) {
            setSection(s)
        }
    }

    /**
     * Makes the given folder current. The item menu closes only when the folder actually changes;
     * setting the same folder leaves the menu open.
     */
    fun setSortOrder(folderType: BookshelfFolder?) {
        val cur = currentFolder.value
        currentFolder.value = folderType
        if (cur != folderType) {
            setRefreshing(false)
        }
    }

    @Composable
    private fun EmptyRecycleBinHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.bookshelf_list_empty_recycle_bin),
            stringResource(R.string.bookshelf_empty_hint),
            stringResource(R.string.bookshelf_empty_recycle_hint)
        )
    }

    @Composable
    private fun EmptyValdeVioHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.bookshelf_list_empty_mind_note),
            stringResource(R.string.bookshelf_empty_hint),
            stringResource(R.string.bookshelf_empty_create_hint)
        )
    }

    @Composable
    private fun EmptyFavoritesHints() {
        EmptyHintsWithImage(
            ImageVector.vectorResource(id = R.drawable.bookshelf_list_empty_favorites),
            stringResource(R.string.bookshelf_empty_hint),
            stringResource(R.string.bookshelf_empty_favorite_hint)
        )
    }

    @Composable
    private fun EmptyHints() {
        // Picks the empty-list hint for the shown section. The mind map and document hints share
        // their texts but use different images.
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

    fun isSelectionMode(): Boolean = selectionMode

    fun setColumnCount(i: Int) {
        columnCount.value = i
    }

    /**
     * A 250 dp image with a title and text. When action is given, tapping the title runs it.
     */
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


    /**
     * Sets the item menu's open flag. Every call shown here passes false; selectItem does the
     * opening.
     */
    fun setRefreshing(status: Boolean) {
        isMenuOpen = status
    }

    fun isLoading(): Boolean = loading.value

    /**
     * Writes the given size to itemSize.
     */
    fun setItemSpacing(spacing: Size) {
        itemSize = spacing
    }

    fun getCurrentShelf(): Bookshelf? {
        return items.value
    }

    /**
     * Writes selectedItem, the item the item menu refers to.
     */
    fun setCoverStyle(item: BookshelfItem?) {
        selectedItem = item
    }

    @Composable
    private fun BoxScope.FavoriteButton(
        size: Int,
        item: BookshelfStuffInfo,
        alignment: Alignment,
        offset: DpOffset,
        iconSize: Dp
    ) {
        val color = if (item.favorite) {
            MaterialTheme.colors.warningTextColor
        } else {
            MaterialTheme.colors.unselectedThemeIconColor
        }

        Box(Modifier.align(alignment).offset(offset.x, offset.y)) {
            IconImageButton(
                img = ImageVector.vectorResource(id = R.drawable.bookshelf_item_favorite_button),
                width = iconSize,
                height = iconSize,
                tint = color,
                onClick = FavoriteToggleAction(item, this@BookshelfManager)
            )
        }
    }


    /**
     * Writes selectedIndex; resetSelection passes -1.
     */
    fun setGridColumns(gridColumns: Int) {
        selectedIndex = gridColumns
    }

    @Composable
    private fun FrameShadow() {
        TopBarHorizontalShadow()
    }

    fun createConstraintSet(): ConstraintSet = ConstraintSet {
        // By layout id, these refs are, in order: the top bar, the side bar, the list, the element
        // with folderId, the adding button, the adding menu and the top bar shadow.
        val folderIcon = createRefFor(topBarLayoutId)
        val folderTag = createRefFor(sideBarLayoutId)
        val fileName = createRefFor(listLayoutId)
        val nameTag = createRefFor(folderId)
        val topBar = createRefFor(addingButtonId)
        val folderName = createRefFor(addingMenuLayoutId)
        val sortIcon = createRefFor(topBarShadowId)
        // Each ref is keyed by a layout id field, so the composables must use the same ids. folderIcon is the anchor that folderTag, fileName and sortIcon chain from, and the
        // later refs build on the earlier ones.
        constrain(folderIcon, DefaultConstraintSet)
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
    private fun BoxScope.ItemCover(item: BookshelfItem) {
        // Only a BookItem gets a thumbnail cover. Every other item falls back to an icon cover.
        if (item is BookItem) {
            ItemCoverWithThumb(item)
        } else {
            ItemCoverWithIcon(item)
        }
    }

    fun getContext(): Context? {
        return context
    }

    /**
     * Stores the side bar's measured size in dp in layoutSize.
     */
    fun setScrollOffset(margin: DpSize) {
        layoutSize = margin
    }


    // Detaches the previous store before attaching the new one.
    fun setBookshelfStore(store: BookshelfStorage?) {
        if (storage != store) {
            storage?.manager = null
            store?.manager = this
            storage = store
        }
    }

    @Composable
    fun BoxScope.ItemCoverWithIcon(item: BookshelfItem) {
        // Picks the icon by item type; any other type returns without drawing.
        val icon = when (item) {
            is BookshelfFolder -> ImageVector.vectorResource(2131230866)
            is BookItem -> ImageVector.vectorResource(2131230868)
            is BookshelfValdeVio -> ImageVector.vectorResource(2131230867)
            else -> null
        } ?: return
        Box(Modifier.align(Alignment.Center)) {
            ShadowedIcon(rememberVectorPainter(icon), 3.dp, 87.36.dp)
        }
    }

    fun getCurrentFolder(): BookshelfFolder? = currentFolder.value

    /**
     * Opens the item menu for item at index; ItemMoreMenu then shows its entries.
     */
    fun selectItem(item: BookshelfItem, index: Int) {
        selectedItem = item
        selectedIndex = index
        isMenuOpen = true
    }

    @Composable
    fun BoxScope.ItemCoverWithThumb(item: BookshelfItem) {
        // Items that are not Thumbnailable draw nothing.
        if (item !is Thumbnailable) return
        val bitmap = item.thumbCover

        var coverLoadAttempted by remember(item) { mutableStateOf(false) }

        // Once per item, a missing thumbnail prompts a hasCover call on the IO dispatcher, and the
        // flag is set when that call returns. Until then an empty cover box is drawn. After it,
        // the icon cover replaces the box if there is still no usable bitmap.
        LaunchedEffect(item) {
            withContext(Dispatchers.IO) { if (item.thumbCover == null) item.hasCover() }
            coverLoadAttempted = true
        }

        // Falls back to the type icon once there is no usable thumbnail
        if (!(bitmap != null && !bitmap.isRecycled) && coverLoadAttempted) {
            ItemCoverWithIcon(item)
        } else {
            CoverBox {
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
            // The cover bitmap is released once the cell leaves the list.
            onDispose { ParallelUtils.launchDefault { if (item is AccessChecker) item.isRestricted() } }
        }
    }

    fun getDocResManager(): DocResManager = MainActivity.getDocResManager()

    /**
     * Each show method resets the side bar state first, then sets the section's filter and selects
     * the section; the grid filters again from the new filter state.
     */
    fun showDocs() {
        resetSideBar()
        setSearchFilter(VisibleFolderFilter(true, true))
        selectSection(ShelfSection.DOC)
    }

    fun showFavorites() {
        resetSideBar()
        setSearchFilter(RecursiveNoteFilter())
        selectSection(ShelfSection.FAVORITES)
    }

    fun isSelectionActive(): Boolean = selectionMode

    fun showMindMaps() {
        resetSideBar()
        setSearchFilter(VisibleFolderFilter(true, false))
        selectSection(ShelfSection.MIND_MAP)
    }

    @Composable
    fun ItemMoreButton(index: Int, item: BookshelfItem) {
        // Position and size are kept per row. Opening the menu hands these state objects to
        // anchorPosition and anchorSize, so the menu follows this button when it moves.
        val positionState = remember(item, index) { mutableStateOf(Offset.Zero) }
        val sizeState = remember(item, index) { mutableStateOf(Size.Zero) }
        val interactionSource = remember(item) { MutableInteractionSource() }

        Box(
            Modifier
                .clickable(interactionSource = interactionSource, indication = null) {
                    // A second tap on the button of the open menu closes it
                    if (isMenuOpen && selectedItem == item && selectedIndex == index) {
                        setRefreshing(false)
                    } else {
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
            // A row that leaves the list while its menu is open closes the menu.
            onDispose { if (isMenuOpen && selectedIndex == index) setRefreshing(false) }
        }
    }

    fun showRecycleBin() {
        resetSideBar()
        setSearchFilter(RecursiveFolderFilter())
        selectSection(ShelfSection.RECYCLE_BIN)
    }

    @Composable
    fun ItemMoreMenu() {
        val isOpen = isMenuOpen
        // Keeps showing the last item while the menu closes
        var lastBookshelfFolder by remember { mutableStateOf(selectedItem) }
        menuTarget?.let { lastBookshelfFolder = it }

        // The offset runs during placement. computeMenuOffset returns a position relative to the
        // list, and the list's position in its parent is added to move the menu into the layout's
        // space. A detached list adds nothing.
        Box(
            Modifier
                .layoutId(menuLayoutId)
                .offset { computeMenuOffset(this) + (rootCoordinates?.takeIf { it.isAttached }?.positionInParent()?.round() ?: IntOffset.Zero) }
                .zIndex(1f)
                .widthIn(max = 220.dp)
        ) {
            // onVisibleChange resets the remembered item to the current selection.
            ColumnMenu(
                isOpen,
                160.dp,
                20.dp,
                12.dp,
                24.dp,
                backgroundColor = MaterialTheme.colors.menuBackground,
                onSizeChanged = { size -> menuSize = size },
                onVisibleChange = { lastBookshelfFolder = selectedItem }
            ) {
                ItemMenuEntries(lastBookshelfFolder)
            }
        }
    }

    fun getTitle(): String? = currentTitle

    fun computeMenuOffset(density: Density): IntOffset {
        // Without a menu target, an anchor position or an anchor size, the last offset is
        // returned.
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
        val marginPx = context?.resources?.getDimension(R.dimen.float_menu_margin) ?: 0f
        val edgePaddingPx = context?.resources?.getDimension(R.dimen.float_menu_edge_padding) ?: 0f

        // Beside the anchor, on its left when the right side has no room
        var x = position.x + size.width + marginPx
        // Example: with the list 1000 px wide, a 16 px edge padding and an 8 px margin, an anchor
        // at x 900 that is 40 px wide puts a 200 px menu at 948. Its end, 1148, passes 984, so the
        // menu moves left to 900 - 8 - 200 = 692.
        if (menu.width + x > container.width - edgePaddingPx) {
            x = position.x - marginPx - menu.width
        }
        if (x < edgePaddingPx) {
            x = edgePaddingPx
        }

        // The menu is centred on the anchor's top edge. With the anchor at y 100, a 300 px menu
        // starts at -50; that is above the 16 px padding, so it is moved down to 16.
        var y = position.y - menu.height / 2
        val bottom = menu.height + y
        // The anchor has left the screen
        if (bottom < edgePaddingPx || y > container.height - edgePaddingPx) {
            // Closing from inside placement hides the menu once its anchor scrolls out, while this
            // call still returns a clamped position.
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

    fun getSection(): ShelfSection = section.value

    /**
     * Both read and write permission are needed.
     */
    fun isStorageAuthorized(): Boolean = PermissionUtils.isReadGranted && PermissionUtils.isWriteGranted

    /** The adding menu acts only while a folder is open. */
    fun isMenuEnabled(): Boolean = getCurrentFolder() != null

    /**
     * Flips the item's selected state. In multi-select, grid taps reach this through
     * onItemSelectionClick.
     */
    fun toggleItemSelection(item: BookshelfItem) {
        item.selected.value = !item.selected.value
    }

    /** Makes a new note and adds it to the current folder; null when either step fails. */
    fun createValdeVio(title: String): BookshelfValdeVio? {
        val info = ValdeVioInfoFileManager.newNote(title) ?: return null
        return findItemByUuid(info.uuid)
    }

    private fun observeItemChanges(): Int = revision

    private fun listTopPadding(): Float = itemSpacing

    /**
     * Only the width changes; the height stays at the last value from updateListCoordinates.
     */
    fun updateListWidth(width: Int) {
        containerSize = Size(width.toFloat(), containerSize.height)
    }

    fun updateListCoordinates(coordinates: LayoutCoordinates) {
        rootCoordinates = coordinates
        containerSize = coordinates.size.toSize()
    }

    /**
     * Only the flag changes and the item stays in its folder. afterItemMenuClick then closes the
     * menu, redraws the grid and saves.
     */
    fun recycleItem(item: BookshelfItem) {
        item.isRecycled = true
        afterItemMenuClick()
    }

    fun restoreItem(item: BookshelfItem) {
        item.isRecycled = false
        afterItemMenuClick()
    }

    /** Removing the item also deletes its files, so it runs off the main thread. */
    fun deleteItem(item: BookshelfItem) {
        // The menu closes on the calling thread before removal starts. The redraw and save follow
        // once the removal returns.
        setRefreshing(false)
        ParallelUtils.launchIO {
            item.parent?.removeItem(item)
            afterItemMenuClick()
        }
    }

    /**
     * The item menu's entries: the name field, then recycle, or restore and delete for an item in
     * the recycle bin.
     */
    @Composable
    private fun ColumnScope.ItemMenuEntries(item: BookshelfItem?) {
        // Nothing is drawn until an item has been chosen.
        if (item == null) return
        Box(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            // The name field starts with the item's display name, and edits are passed to
            // RenameTextCallback.
            LineEditText(item, item.displayName, onTextChanged = RenameTextCallback(this@BookshelfManager))
        }
        MenuItemDivider()
        // Read once per item, so the entries do not change while the menu closes.
        val recycled by remember(item) { mutableStateOf(item.isRecycled) }
        if (!recycled) {
            RippleIconTextMenuItem(
                null,
                stringResource(R.string.bookshelf_item_menu_recycle),
                isLast = true,
                onClick = DeleteAction2(this@BookshelfManager)
            )
        } else {
            RippleIconTextMenuItem(
                null,
                stringResource(R.string.bookshelf_item_menu_restore),
                onClick = ToggleAction(this@BookshelfManager)
            )
            MenuItemDivider()
            RippleIconTextMenuItem(
                null,
                stringResource(R.string.bookshelf_item_menu_delete),
                isLast = true,
                onClick = PinAction(this@BookshelfManager)
            )
        }
    }

    companion object
}
