/*
 * Shows a floating window over a canvas with the selected MindCard's title and its excerpted text
 * and image items, and turns each edit into an action sent to the ActionManager returned by
 * getEditor. Card listeners feed changes back: list updates rebuild itemList, title changes bump
 * revision, and item content changes bump currentZoom, and composables read each of these so they
 * recompose. The window's place is kept in panOffset as a center fraction of the canvas size in
 * dp, turned into a top-left offset and clamped at layout, and drag ends and canvas resizes write
 * the clamped place back. Cards must be switched through setSelectedCard so listeners move from
 * the old card to the new one.
 */
package mindmap

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import net.britefen.reader.R
import net.britefen.reader.reading.ReadingManager
import app.diagnostics.UniqueArrayList
import com.obtenor.paint.utils.KeyUtils
import app.diagnostics.IdGenerator
import app.diagnostics.DimensionUtils
import app.diagnostics.applyIf
import mindmap.excerpted.actions.AddExcerptedItemAction
import mindmap.excerpted.actions.DeleteExcerptedItemAction
import mindmap.excerpted.actions.ExcerptedStringChangeAction
import mindmap.excerpted.actions.MoveExcerptedItemAction
import actions2.CardTitleChangeAction
import excerpt.ExcerptedImage
import excerpt.ExcerptedItem
import excerpt.StringItem
import excerpt.ExcerptedImageListener
import excerpt.ContentListener
import valdevio.ActionManager
import app.ui.LineEditText
import app.ui.MultilineEditText
import app.ui.showLoadingIconText
import app.ui.ClickableIcon
import app.ui.ScalableBox
import app.ui.HorizontalDivider
import org.burnoutcrew.reorderable.ItemPosition
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorder
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable
import theme.addButtonTint
import theme.editableText
import theme.handleBar
import theme.itemBackground
import theme.itemTextStyle
import theme.readOnlyText
import theme.windowBackground
import theme.windowButtonTint

/**
 * Holds the Compose state for one window; readingManager supplies both the Context used for
 * px-to-dp conversion and the ActionManager, and when it is null, size measurements are not stored
 * and edits are dropped.
 */
class CardContentWindow(
    private var readingManager: ReadingManager?
) {
    companion object

    /**
     * Set by EditableExcerptedItemsList on each composition so ItemDeleteButton can hide itself
     * while any row is being dragged.
     */
    private var reorderState: ReorderableLazyListState? = null

    /**
     * Drives the window's show and hide animations and decides whether the window is composed at
     * all.
     */
    var isAddSheetVisible by mutableStateOf(false)

    /**
     * Not a zoom level in this class: it goes up whenever a registered item's text or bitmap
     * changes, and the window body reads it only to force recomposition.
     */
    var currentZoom by mutableStateOf(0f)

    /**
     * Canvas size in dp as measured by CardContentWindowLayout; it stays zero until the first
     * measurement, a case defaultSize handles with fallback values.
     */
    private val canvasSizeState = mutableStateOf(Size(0f, 0f))

    /**
     * While true the window ignores panOffset and uses maximizedOffset and maximizedSize instead.
     */
    private var maximized by mutableStateOf(false)

    /**
     * Top-left place in dp while maximized; together with maximizedSize's 20 dp reduction it
     * leaves a 10 dp margin on each side.
     */
    private val maximizedOffset = Offset(10f, 10f)

    // Window center relative to the canvas size
    var panOffset by mutableStateOf(Offset(0.5f, 0.5f))

    /**
     * Shows the per-row delete buttons and drag handles; ManageButton toggles it and CloseButton
     * clears it.
     */
    var isManageMode by mutableStateOf(false)

    /**
     * Backing state for the selected card; change it only through setSelectedCard so the listeners
     * move with it.
     */
    private val selectedCardState = mutableStateOf<MindCard?>(null)

    /**
     * Registered on the selected card; a title change bumps revision, which EditableTitle reads.
     */
    private val titleListener = object : NameChangeListener {
        override fun onNameChanged(oldTitle: String, newTitle: String) {
            bumpStateRevision()
        }
    }

    /**
     * Guards onUpdate against re-entry: if an update arrives while itemList is being rebuilt,
     * compareAndSet fails and that update is dropped.
     */
    private val isUpdatingItems = AtomicBoolean(false)

    private val isDeleting = AtomicBoolean(false)

    /**
     * Replaces itemList, including its trailing add row, with one built from the card's new item
     * list.
     */
    private val itemsListener = object : MindMapStateListener {
        override fun onUpdate(itemsList: UniqueArrayList<ExcerptedItem>) {
            if (!isUpdatingItems.compareAndSet(false, true)) {
                return
            }
            itemList = buildItemList(itemsList)
            isUpdatingItems.set(false)
        }
    }

    /**
     * Added to each StringItem and ExcerptedImage the selected card holds when listeners are
     * registered; text and bitmap changes both call onZoomStep so the window recomposes.
     */
    private val itemChangeListener = object : ExcerptedImageListener, ContentListener {
        override fun onContentChanged(oldBitmap: Bitmap?, newBitmap: Bitmap?) {
            onZoomStep()
        }

        override fun onTextChanged(oldString: String, newString: String) {
            onZoomStep()
        }

        override fun onFileNameChanged(oldName: String?, newName: String?) {}
    }

    /**
     * Used as the layoutId of the outer Box in CardContentWindowLayout and starts as a fresh
     * random id for each instance.
     */
    var contentKey: String = IdGenerator.randomId()

    /**
     * Height of the TopBar in dp, updated on each TopBar measurement; clampOffset uses it to keep
     * the bar inside the canvas, and 42 applies until the first measurement.
     */
    var topInset by mutableStateOf(42f)
        private set

    /**
     * One entry per excerpted item keyed by its uuid, plus a final entry with a null item for the
     * add row; it starts empty and is filled only when itemsListener reports an update.
     */
    private var itemList by mutableStateOf<List<KeyedItem<ExcerptedItem>>>(emptyList())

    private val dragActive = AtomicBoolean(false)

    /**
     * Counter that EditableTitle reads so a title change recomposes it.
     */
    var revision by mutableStateOf(0)

    fun getCanvasSize(): Size = canvasSizeState.value

    /**
     * Top-left place in dp before clamping.
     */
    private val displayOffset: Offset
        get() = if (maximized) maximizedOffset else computeCenteredOffset()

    private val displaySize: Size
        get() = if (maximized) maximizedSize else defaultSize

    fun bumpStateRevision() {
        revision = revision + 1
    }

    fun increaseZoom() {
        currentZoom = currentZoom + 1f
    }

    /**
     * Commits a finished drag: it takes the item at index from the card's own item list, which
     * moveItem does not touch, clamps direction into 0..lastIndex and queues a
     * MoveExcerptedItemAction. With three items, a drop reported at 3, the add row, clamps to 2.
     * Nothing happens without a card, an item at index, or an editor.
     */
    private fun selectItemAt(index: Int, direction: Int) {
        val card = getSelectedCard() ?: return
        val item = card.excerptedItems.getOrNull(index) ?: return
        val items = card.excerptedItems
        val clampedIndex = direction.coerceAtLeast(0).coerceAtMost(items.lastIndex)
        val action = MoveExcerptedItemAction(item, card, clampedIndex)
        getEditor()?.addAction(action)
    }

    /**
     * Reorders only the displayed itemList during a drag so rows follow the finger; the card
     * itself changes in selectItemAt when the drag ends. Example: [A, B, C, add] has lastIndex 3,
     * so moving 0 to 2 gives [B, C, A, add], while any move from or to index 3 is ignored.
     */
    private fun moveItem(from: ItemPosition, to: ItemPosition) {
        val size = itemList.size
        // the last entry is the "add item" row and never moves
        val lastIndex = size - 1
        if (from.index in 0 until lastIndex && to.index in 0 until lastIndex) {
            val mutableList = itemList.toMutableList()
            // The removal runs first, so to.index is read against the shortened list.
            mutableList.add(to.index, mutableList.removeAt(from.index))
            itemList = mutableList
        }
    }

    /**
     * Turns a drag delta from pixels into dp and adds it to panOffset as a fraction of the canvas:
     * on a 1000 dp wide canvas, a 50 dp drag to the right adds 0.05 to x. Nothing is clamped here;
     * the offset modifier clamps what is drawn and centerContent stores a clamped value when the
     * drag ends. Does nothing without a Context.
     */
    private fun panByDrag(dragAmount: Offset) {
        val canvas = getCanvasSize()
        val currentOff = panOffset
        val ctx = getContext() ?: return
        val dx = DimensionUtils.pxToDp(dragAmount.x, ctx)
        val dy = DimensionUtils.pxToDp(dragAmount.y, ctx)
        panOffset = Offset(currentOff.x + dx / canvas.width, currentOff.y + dy / canvas.height)
    }

    /**
     * Writes the clamped place back into panOffset so a window dragged past the canvas edges stays
     * where it is drawn.
     */
    private fun centerContent() {
        setCenteredOffset(clampOffset(computeCenteredOffset(), defaultSize))
    }

    fun showAddSheet() {
        isAddSheetVisible = true
    }

    /**
     * Adds this window's listeners to the selected card and to each of its StringItem and
     * ExcerptedImage items; items of other types get none. Remove them with unregisterListeners
     * while the same card is still selected.
     */
    fun registerListeners() {
        val card = getSelectedCard()
        if (card != null) {
            card.addTitleListener(titleListener)
            card.addItemListener(itemsListener)
            for (item in card.excerptedItems) {
                if (item is StringItem) {
                    item.addListener(itemChangeListener)
                    continue
                }
                if (item is ExcerptedImage) {
                    item.addListener(itemChangeListener)
                }
            }
        }
    }

    /**
     * Switching to a different card, null included, first unregisters from the old card and then
     * registers on the new one; setting the same card again does nothing, so listeners are never
     * added twice this way.
     */
    fun setSelectedCard(card: MindCard?) {
        if (card != selectedCardState.value) {
            unregisterListeners()
            selectedCardState.value = card
            registerListeners()
        }
    }

    /**
     * Stores a top-left offset in dp as the window's center fraction, using defaultSize for the
     * half extents. Example: a 1000 x 800 canvas gives defaultSize 550 x 720, so offset (100, 40)
     * becomes ((100 + 275) / 1000, (40 + 360) / 800) = (0.375, 0.5), and computeCenteredOffset
     * turns that back into (100, 40).
     */
    fun setCenteredOffset(offset: Offset) {
        val size = defaultSize
        val canvas = getCanvasSize()
        panOffset = Offset(
            (offset.x + size.width * 0.5f) / canvas.width,
            (offset.y + size.height * 0.5f) / canvas.height
        )
    }

    /**
     * After a resize, the place derived from the old fractions is clamped against the new size and
     * stored again.
     */
    private fun setCanvasSize(size: Size) {
        canvasSizeState.value = size
        setCenteredOffset(clampOffset(computeCenteredOffset(), defaultSize))
    }

    /**
     * Camera path: an empty MediaStore image entry is inserted first, its Uri is kept in photoUri,
     * and TakePicture writes the photo there; the image is added only when the result reports
     * success. photoUri is remembered per card and index.
     */
    @Composable
    private fun AddingExcerptedCamera(card: MindCard, index: Int) {
        var photoUri: Uri? by remember(card, index) { mutableStateOf(null) }
        val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = photoUri
            if (success && uri != null) {
                addExcerptedImage(card, uri, index)
            }
        }
        val icon = ImageVector.vectorResource(2131230923)
        val tint = MaterialTheme.colors.addButtonTint
        ClickableIcon(
            icon = icon,
            size = 20.dp,
            tint = tint,
            onClick = {
                val context = getContext() ?: return@ClickableIcon
                val uri = context.contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
                if (uri != null) {
                    // Stored before launching because the result callback receives only a success
                    // flag, not the Uri.
                    photoUri = uri
                    try {
                        cameraLauncher.launch(uri)
                    } catch (e: Exception) {
                        Log.i("touch_mind", "AddingExcerptedCamera.launch() Exception: $e")
                        Log.i("touch_mind", e.stackTraceToString())
                    }
                }
            }
        )
    }

    @Composable
    private fun AddingExcerptedImage(card: MindCard, index: Int) {
        val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                addExcerptedImage(card, uri, index)
            }
        }
        val icon = ImageVector.vectorResource(2131230924)
        val tint = MaterialTheme.colors.addButtonTint
        ClickableIcon(
            icon = icon,
            size = 20.dp,
            tint = tint,
            onClick = { imageLauncher.launch("image/*") }
        )
    }

    /**
     * The add row: buttons for text, gallery image and camera photo inside a dashed rounded
     * outline in the add-button tint, shown only with a card. Its index is the row's position,
     * which equals the item count, so new items are requested at the end, for example index 3
     * after three items.
     */
    @Composable
    private fun BoxScope.AddingExcerptedItem(card: MindCard?, index: Int) {
        if (card == null) {
            return
        }
        val tint = MaterialTheme.colors.addButtonTint
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
                .clip(RoundedCornerShape(6.dp))
                .drawBehind {
                    // Dashes are 10 px on and 10 px off, with the same 6 dp corner radius as the
                    // clip so the outline follows the clipped edge.
                    drawRoundRect(
                        color = tint,
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                        ),
                        cornerRadius = CornerRadius(6.dp.toPx())
                    )
                }
                .padding(6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AddingExcerptedString(card, index)
            AddingExcerptedImage(card, index)
            AddingExcerptedCamera(card, index)
        }
    }

    /**
     * Adds an empty StringItem at index through AddExcerptedItemAction; nothing is added when the
     * card's board is null.
     */
    @Composable
    private fun AddingExcerptedString(card: MindCard, index: Int) {
        val icon = ImageVector.vectorResource(2131230925)
        val tint = MaterialTheme.colors.addButtonTint
        ClickableIcon(
            icon = icon,
            size = 20.dp,
            tint = tint,
            onClick = {
                card.board ?: return@ClickableIcon
                val item = StringItem()
                getEditor()?.addAction(AddExcerptedItemAction(item, card, index))
            }
        )
    }

    /**
     * Keys come from each item's uuid so the LazyColumn and the reorder state follow items as they
     * move.
     */
    private fun buildItemList(itemsList: UniqueArrayList<ExcerptedItem>): List<KeyedItem<ExcerptedItem>> {
        val result = ArrayList<KeyedItem<ExcerptedItem>>()
        itemsList.forEach { item ->
            result.add(KeyedItem(item, item.uuid))
        }
        // trailing entry for the row with the add buttons
        result.add(KeyedItem(null, "add_item"))
        return result.toList()
    }

    /**
     * Outer layer: it measures the canvas in dp on each size change and animates the window's
     * elevation, its scale from 0.6 to 1 and its alpha from isAddSheetVisible, all with one shared
     * duration.
     */
    @Composable
    fun CardContentWindowLayout() {
        Box(
            modifier = Modifier
                .layoutId(contentKey)
                .onSizeChanged { size ->
                    val context = getContext()
                    if (context != null) {
                        setCanvasSize(
                            Size(
                                DimensionUtils.pxToDp(size.width, context),
                                DimensionUtils.pxToDp(size.height, context)
                            )
                        )
                    }
                }
        ) {
            val duration = integerResource(2131427337)
            val windowElevation by animateDpAsState(
                if (isAddSheetVisible) dimensionResource(2131165367) else 0.dp,
                tween(duration)
            )
            val windowScale by animateFloatAsState(if (isAddSheetVisible) 1f else 0.6f, tween(duration))
            // This fraction is both the alpha animation's visibility threshold and the cutoff
            // below which the window is not composed, so the window leaves composition once it has
            // faded out.
            val fraction = LocalContext.current.resources.getFraction(2131296260, 1, 1)
            val windowAlpha by animateFloatAsState(
                if (isAddSheetVisible) 1f else 0f,
                tween(duration),
                visibilityThreshold = fraction
            )
            if (windowAlpha >= fraction) {
                // The size is read at composition, while the offset lambda reads the place at
                // layout and clamps it against the current displaySize.
                val size = displaySize
                Box(
                    modifier = Modifier
                        .offset {
                            // Clamps in dp, then converts to pixels for IntOffset.
                            val offset = clampOffset(displayOffset, displaySize)
                            IntOffset(offset.x.dp.roundToPx(), offset.y.dp.roundToPx())
                        }
                        .size(DpSize(size.width.dp, size.height.dp))
                        .scale(windowScale)
                        .graphicsLayer {
                            alpha = windowAlpha
                            shadowElevation = windowElevation.toPx()
                        }
                        .clip(RoundedCornerShape(10.dp))
                        // swallows clicks so they do not reach what lies below the window
                        .clickable(interactionSource = MutableInteractionSource(), indication = null) {}
                        .background(MaterialTheme.colors.windowBackground)
                ) {
                    // read so the window recomposes when item content changes
                    currentZoom
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        TopBar()
                        HorizontalDivider()
                        EditableContent()
                    }
                }
            }
        }
    }

    /**
     * Mirror of registerListeners; it must run while the same card is still selected, which
     * setSelectedCard ensures by calling it before the switch.
     */
    fun unregisterListeners() {
        val card = getSelectedCard()
        if (card != null) {
            card.removeTitleListener(titleListener)
            card.removeItemListener(itemsListener)
            for (item in card.excerptedItems) {
                if (item is StringItem) {
                    item.removeListener(itemChangeListener)
                    continue
                }
                if (item is ExcerptedImage) {
                    item.removeListener(itemChangeListener)
                }
            }
        }
    }

    /**
     * Closing hides the window and also leaves manage mode, so it reopens without delete buttons
     * or handles.
     */
    @Composable
    private fun CloseButton() {
        val icon = ImageVector.vectorResource(2131230903)
        val tint = MaterialTheme.colors.windowButtonTint
        ClickableIcon(
            icon = icon,
            size = dimensionResource(2131165268),
            tint = tint,
            onClick = {
                hideAddSheet()
                isManageMode = false
            }
        )
    }

    /**
     * Puts the manage toggle at the top right and, centred, the title above the item list; the
     * list's box takes the remaining height through weight.
     */
    @Composable
    private fun EditableContent() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
        ) {
            Box(modifier = Modifier.align(Alignment.TopEnd)) {
                ManageButton()
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxHeight()
            ) {
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 80.dp, vertical = 0.dp)
                    ) {
                        EditableTitle()
                    }
                    Box(
                        modifier = Modifier
                            .wrapContentSize()
                            .weight(1f)
                            .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 0.dp)
                    ) {
                        EditableExcerptedItemsList()
                    }
                }
            }
        }
    }

    /**
     * Shows the bitmap scaled to the row width, or a loading indicator from showLoadingIconText
     * while the image has no bitmap.
     */
    @Composable
    private fun EditableExcerptedImage(card: MindCard?, index: Int, image: ExcerptedImage) {
        val imageBitmap = image.bitmap?.asImageBitmap()
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colors.itemBackground),
                contentScale = ContentScale.FillWidth,
                filterQuality = FilterQuality.High
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colors.itemBackground)
                    .padding(6.dp)
            ) {
                showLoadingIconText(image)
            }
        }
    }

    /**
     * While dragged, the item grows to 1.025 and its shadow rises from 2 to 4 dp, both animated.
     * When reorderState is given, the lambda passed to applyIf adds detectReorder, so the item
     * body can start a drag as well. Types other than StringItem and ExcerptedImage render
     * nothing.
     */
    @Composable
    private fun BoxScope.EditableExcerptedItem(
        card: MindCard?,
        index: Int,
        item: ExcerptedItem,
        isDragging: Boolean,
        reorderState: ReorderableLazyListState?
    ) {
        val itemElevation by animateDpAsState(if (isDragging) 4.dp else 2.dp)
        val itemScale by animateFloatAsState(if (isDragging) 1.025f else 1f)
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentHeight()
                .fillMaxWidth()
                .scale(itemScale)
                .graphicsLayer { shadowElevation = itemElevation.toPx() }
                .clip(RoundedCornerShape(6.dp))
                .applyIf(reorderState != null) {
                    reorderState?.let { detectReorder(it) } ?: this
                }
        ) {
            when (item) {
                is StringItem -> EditableExcerptedString(card, index, item)
                is ExcerptedImage -> EditableExcerptedImage(card, index, item)
                else -> {}
            }
        }
    }

    /**
     * The image is imported by the map's window and handed to the action. Returns null when the
     * card has no mind map or window, when the image cannot be created, or when there is no editor.
     */
    private fun addExcerptedImage(card: MindCard, uri: Uri, index: Int): ExcerptedImage? {
        val mindMap = card.board
        var result: ExcerptedImage? = null
        if (mindMap != null) {
            val factory = mindMap.owner
            if (factory != null) {
                val image = factory.loadImageFromUri(uri) ?: return null
                val action = AddExcerptedItemAction(image, card, index)
                val editor = getEditor()
                // The image is returned only after its action is queued, so a non-null result
                // means the add was sent to the editor.
                if (editor != null) {
                    editor.addAction(action)
                    result = image
                }
            }
        }
        return result
    }

    /**
     * A drop is allowed only over a row whose key is a String that KeyUtils.isValidKey accepts;
     * any other key refuses it.
     */
    private fun canDragOver(position: ItemPosition): Boolean {
        val key = position.key
        return key is String && KeyUtils.isValidKey(key)
    }

    /**
     * Row layout: for a card item, a delete button slides in on the left and, when a reorder state
     * exists, a drag handle on the right, both placed 37 dp outside the content, which the row's
     * 37 dp side padding makes room for. A null item makes this the add row, and the placeholder
     * shown without a card gets neither button.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun LazyItemScope.EditableExcerptedItemRow(
        card: MindCard?,
        index: Int,
        item: ExcerptedItem?,
        isDragging: Boolean,
        reorderState: ReorderableLazyListState?
    ) {
        Box(
            modifier = Modifier
                .animateItemPlacement()
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 37.dp, vertical = 0.dp)
        ) {
            if (card != null && item != null) {
                ItemDeleteButton(card, index, item)
                if (reorderState != null) {
                    ItemDragHandle(card, index, item, isDragging, reorderState)
                }
            }
            Box(modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp)) {
                if (item != null) {
                    EditableExcerptedItem(card, index, item, isDragging, reorderState)
                } else {
                    AddingExcerptedItem(card, index)
                }
            }
        }
    }

    /** The open window follows the card the map selects. */
    fun refreshSelection(card: MindCard?) {
        if (isAddSheetVisible && card != null) setSelectedCard(card)
    }

    fun hideAddSheet() {
        isAddSheetVisible = false
    }

    /**
     * Creates the reorder state, whose moves change only itemList and whose drag end commits
     * through selectItemAt, and publishes it in the reorderState field for ItemDeleteButton. The
     * 420 dp wide list gets its rows from LazyListBuilder.
     */
    @Composable
    private fun EditableExcerptedItemsList() {
        val card = getSelectedCard()
        val state = rememberReorderableLazyListState(
            onMove = { from, to -> moveItem(from, to) },
            canDragOver = { over, _ -> canDragOver(over) },
            onDragEnd = { fromIndex, toIndex -> selectItemAt(fromIndex, toIndex) }
        )
        reorderState = state
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .width(420.dp)
                .reorderable(state),
            state = state.listState,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = LazyListBuilder(card, state)
        )
    }

    /**
     * Builds the LazyColumn content as a function object. Without a card it shows one read-only
     * placeholder text; otherwise it shows one row per itemList entry, keyed by KeyedItem.key and
     * wrapped in ReorderableItem, which supplies the dragging flag.
     */
    private inner class LazyListBuilder(
        private val mindCard: MindCard?,
        private val reorderState: ReorderableLazyListState,
    ) : (LazyListScope) -> Unit {
        override fun invoke(lazyColumn: LazyListScope) {
            when (mindCard) {
                // Without a card, a single placeholder item is shown
                null -> {
                    lazyColumn.item {
                        val placeholderText = stringResource(R.string.reader_title)
                        // Remembered so the placeholder keeps the same StringItem across
                        // recompositions.
                        val placeholderItem = remember { StringItem(string = placeholderText) }
                        EditableExcerptedItemRow(null, 0, placeholderItem, false, null)
                    }
                }

                else -> {
                    // Read once so the count, the key lambda and the row content all use the same
                    // list.
                    val list = itemList
                    lazyColumn.items(
                        count = list.size,
                        key = { index: Int -> list[index].key },
                        contentType = { index: Int -> list[index].let { null } },
                    ) { index: Int ->
                        val item = list[index]
                        // Uses the same key as the LazyColumn item so the reorder library can
                        // match the dragged row.
                        ReorderableItem(reorderState, key = item.key) { isDragging ->
                            EditableExcerptedItemRow(
                                card = mindCard,
                                index = identity(index),
                                item = item.item,
                                isDragging = isDragging,
                                reorderState = reorderState,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from itemChangeListener; raising currentZoom makes the window body recompose with the
     * new content.
     */
    internal fun onZoomStep() {
        increaseZoom()
    }

    @Composable
    private fun EditableExcerptedString(card: MindCard?, index: Int, item: StringItem) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.itemBackground)
                .padding(6.dp)
        ) {
            // The placeholder row has no card, so it gets the read-only colour and its text cannot
            // be edited.
            val textColor = if (card != null) {
                MaterialTheme.colors.editableText
            } else {
                MaterialTheme.colors.readOnlyText
            }
            // Text edits go through the editor as an ExcerptedStringChangeAction and are enabled
            // only when a card is selected.
            MultilineEditText(
                item,
                item.text,
                MaterialTheme.typography.itemTextStyle.copy(color = textColor),
                card != null
            ) { newText ->
                getEditor()?.addAction(ExcerptedStringChangeAction(item, newText))
            }
        }
    }

    /**
     * Clamps a top-left offset in dp. Example: on a 1000 x 800 canvas with a 550 wide window and
     * topInset 42, x = -600 becomes 67 - 550 = -483 and x = 950 becomes 933; y = 780 becomes 800 -
     * 10 - 42 = 748, and any y below 10 becomes 10. The top check runs last, so it wins on a
     * canvas too short for both margins.
     */
    private fun clampOffset(offset: Offset, size: Size): Offset {
        val canvas = getCanvasSize()
        // keep at least 67 of the window's width inside the canvas
        var clampedX = offset.x
        if (size.width + clampedX < 67f) {
            clampedX = 67f - size.width
        }
        if (clampedX > canvas.width - 67f) {
            clampedX = canvas.width - 67f
        }
        // keep the top bar inside the canvas with a margin of 10
        val barHeight = topInset
        var clampedY = offset.y
        if (clampedY + barHeight > canvas.height - 10f) {
            clampedY = canvas.height - 10f - barHeight
        }
        return Offset(clampedX, if (clampedY < 10f) 10f else clampedY)
    }

    /**
     * Shows the selected card's title, or a placeholder string in angle brackets when there is no
     * card or no title; editing is enabled only with a card. Each edit becomes a
     * CardTitleChangeAction on the card selected when the edit happens.
     */
    @Composable
    fun EditableTitle() {
        // read so the title recomposes when the card's title changes
        revision
        val card = getSelectedCard()
        val title = card?.title
        val displayTitle = title ?: ("<" + stringResource(2131820660) + ">")
        LineEditText(card, displayTitle, card != null) {
            val selected = getSelectedCard() ?: return@LineEditText
            val action = CardTitleChangeAction(selected, it)
            getEditor()?.addAction(action)
        }
    }

    /**
     * Every edit in this class goes through this manager; when it or readingManager is null, edits
     * are dropped.
     */
    private fun getEditor(): ActionManager? = readingManager?.resetHelper

    /**
     * Visible only in manage mode while no row is being dragged; it sits 37 dp left of the row and
     * slides in from 47 dp further left. A click queues a DeleteExcerptedItemAction for the item.
     */
    @Composable
    private fun BoxScope.ItemDeleteButton(card: MindCard, index: Int, item: ExcerptedItem) {
        val icon = ImageVector.vectorResource(2131230926)
        val visible = isManageMode && reorderState?.draggingItemKey == null
        val offsetX = -(37.dp)
        val slideOffset = with(LocalDensity.current) { (-offsetX + 10.dp).roundToPx() }
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = offsetX),
            enter = slideInHorizontally(initialOffsetX = { -slideOffset }),
            exit = slideOutHorizontally(targetOffsetX = { -slideOffset })
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.clickable {
                    // 防止同一次删除点击被重复处理
                    if (!isDeleting.compareAndSet(false, true)) return@clickable
                    getEditor()?.addAction(DeleteExcerptedItemAction(item))
                    isDeleting.set(false)
                }
            )
        }
    }

    fun getSelectedCard(): MindCard? = selectedCardState.value

    /**
     * Visible only in manage mode; it sits 37 dp right of the row, slides in from 47 dp further
     * right, and acts as a reorder handle through detectReorder.
     */
    @Composable
    private fun BoxScope.ItemDragHandle(
        card: MindCard,
        index: Int,
        item: ExcerptedItem,
        isDragging: Boolean,
        reorderState: ReorderableLazyListState
    ) {
        val icon = ImageVector.vectorResource(2131230927)
        val visible = isManageMode
        val offsetX = 37.dp
        val slideOffset = with(LocalDensity.current) { (-offsetX - 10.dp).roundToPx() }
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = offsetX)
                .detectReorder(reorderState),
            enter = slideInHorizontally(initialOffsetX = { -slideOffset }),
            exit = slideOutHorizontally(targetOffsetX = { -slideOffset })
        ) {
            Icon(imageVector = icon, contentDescription = null)
        }
    }

    /**
     * Context used for px-to-dp conversion and for the content resolver; it is null whenever
     * readingManager is.
     */
    fun getContext(): Context? = readingManager?.context

    /**
     * The mode is captured at composition, so a click flips that value; the icon shows Check while
     * managing and Edit otherwise.
     */
    @Composable
    private fun ManageButton() {
        val manageMode = isManageMode
        ScalableBox(onClick = { isManageMode = !manageMode }) {
            Icon(
                imageVector = if (manageMode) Icons.Default.Check else Icons.Default.Edit,
                contentDescription = null
            )
        }
    }

    /**
     * Toggles maximized, with a different icon for each state.
     */
    @Composable
    private fun MaximizeButton() {
        val icon = if (maximized) {
            ImageVector.vectorResource(2131230931)
        } else {
            ImageVector.vectorResource(2131230930)
        }
        val tint = MaterialTheme.colors.windowButtonTint
        ClickableIcon(
            icon = icon,
            size = dimensionResource(2131165268),
            tint = tint,
            onClick = { maximized = !maximized }
        )
    }

    /**
     * Canvas size minus 20 dp in each direction, but never smaller than defaultSize. Example: a
     * 1000 x 800 canvas with defaultSize 550 x 720 gives 980 x 780; on a 1000 x 150 canvas the
     * height gap of 130 is below defaultSize's 135, so 135 is used.
     */
    val maximizedSize: Size
        get() {
            val canvas = getCanvasSize()
            val def = defaultSize
            val horizontalGap = canvas.width - 20f
            val verticalGap = canvas.height - 20f
            val maxW = if (horizontalGap >= def.width) horizontalGap else def.width
            val maxH = if (verticalGap >= def.height) verticalGap else def.height
            return Size(maxW, maxH)
        }

    /**
     * Title bar: its measured height becomes topInset, and dragging it pans the window through
     * panByDrag, consuming each move so nothing below reacts; letting go stores a clamped place
     * through centerContent. The small handle bar is drawn only when the window is not maximized.
     */
    @Composable
    private fun TopBar() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .onSizeChanged { size ->
                    val context = getContext()
                    if (context != null) {
                        // Converted to dp to match the canvas units clampOffset works in.
                        topInset = DimensionUtils.pxToDp(size.height, context)
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { dragActive.set(true) },
                        onDragEnd = {
                            dragActive.set(false)
                            centerContent()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            panByDrag(dragAmount)
                        }
                    )
                }
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp)
        ) {
            Row(
                modifier = Modifier.height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MaximizeButton()
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                )
                CloseButton()
            }
            if (!maximized) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.15f)
                        .height(4.dp)
                        .align(Alignment.TopCenter)
                        .offset(0.dp, 4.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colors.handleBar)
                )
            }
        }
    }

    /**
     * Inverse of setCenteredOffset: turns the center fraction into an unclamped top-left offset in
     * dp, using defaultSize.
     */
    fun computeCenteredOffset(): Offset {
        val center = panOffset
        val canvas = getCanvasSize()
        val def = defaultSize
        return Offset(
            canvas.width * center.x - def.width * 0.5f,
            canvas.height * center.y - def.height * 0.5f
        )
    }

    /**
     * Window size in dp when not maximized: 55% of the width and 90% of the height on a landscape
     * or square canvas, 85% and 55% on a portrait one. Example: 1000 x 800 gives 550 x 720, and
     * 600 x 1000 gives 510 x 550. Before the canvas is measured, each zero side falls back to 800
     * or 700 px converted to dp, or to 400 and 350 without a Context.
     */
    val defaultSize: Size
        get() {
            val canvas = getCanvasSize()
            val w = canvas.width
            val h = canvas.height
            val defaultW = if (w == 0f) {
                val context = getContext()
                if (context != null) DimensionUtils.pxToDp(800f, context) else 400f
            } else {
                if (w >= h) w * 0.55f else 0.85f * w
            }
            val defaultH = if (h == 0f) {
                val context = getContext()
                if (context != null) DimensionUtils.pxToDp(700f, context) else 350f
            } else {
                if (w >= h) h * 0.9f else h * 0.55f
            }
            return Size(defaultW, defaultH)
        }

    private fun identity(value: Int): Int = value
}

/**
 * Pairs a list entry with its stable key; a null item marks the add row.
 */
class KeyedItem<T>(val item: T?, val key: Any)
