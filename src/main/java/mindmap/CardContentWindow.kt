package mindmap

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import app.diagnostics.DimensionUtils
import app.ui.ScalableBox
import app.ui.ScalableIconButton
import app.ui.thenIf
import excerpt.ExcerptItem
import excerpt.ImageItem
import excerpt.StringItem
import mindmap.excerpted.actions.AddExcerptedItemAction
import mindmap.excerpted.actions.DeleteExcerptedItemAction
import mindmap.excerpted.actions.ExcerptedStringChangeAction
import valdevio.ActionManager
import reorder.DragReorderState
import reorder.DragReorderableItem
import reorder.ReorderListController
import reorder.ReorderableItem
import reorder.dragHandle
import theme.inactiveContent
import theme.smallButton
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 卡片内容窗口，显示并编辑卡片的摘录内容
 */
class CardContentWindow(
    private val actionManager: ActionManager?,
    private val reorderController: ReorderListController?
) {
    // 防止同一次删除点击被重复处理
    private val isDeleting = AtomicBoolean(false)
    private val isManaging = mutableStateOf(false)
    private val windowOffset = mutableStateOf(Offset.Zero)
    private val isMovingWindow = mutableStateOf(false)

    @Composable
    fun Content(
        card: MindCard,
        index: Int,
        items: List<ReorderableItem<ExcerptItem>>,
        dragState: DragReorderState?,
        newPhotoUri: () -> Uri?
    ) {
        ExcerptedItemsPanel(visible = true) {
            Column {
                // Manage mode shows the drag handles and delete buttons on every row.
                ManageButton(isManaging.value, onClick = { isManaging.value = !isManaging.value })
                EditableExcerptedItemsList(card, index, items, dragState)
                AddExcerptedItemButtons(card, index, MaterialTheme.colors.primary, newPhotoUri)
            }
        }
    }

    /**
     * Marks a move in progress on every delta; the flag is cleared when a drag starts and when it
     * ends.
     */
    private fun moveWindowBy(dragAmount: Offset) {
        isMovingWindow.value = true
        windowOffset.value += dragAmount
    }

    private fun resetWindowMove() {
        isMovingWindow.value = false
    }

    /**
     * New items go directly after the given position.
     */
    private fun insertIndexAfter(index: Int): Int = index + 1

    private fun addExcerptedImage(card: MindCard, uri: Uri, index: Int) {
        // The URI is stored as its string form in the image item.
        val action = AddExcerptedItemAction(ImageItem(uri.toString()), card, insertIndexAfter(index))
        actionManager?.execute(action)
    }

    @Composable
    private fun ExcerptedItemsPanel(visible: Boolean, content: @Composable () -> Unit) {
        val panelAlpha by animateFloatAsState(if (visible) 1f else 0f)
        val panelElevation by animateDpAsState(if (visible) 6.dp else 0.dp)
        Box(
            modifier = Modifier
                .offset { windowOffset.value.round() }
                .graphicsLayer {
                    alpha = panelAlpha
                    shadowElevation = panelElevation.toPx()
                    shape = RoundedCornerShape(13.dp)
                    clip = false
                }
                .pointerInput(Unit) {
                    // Dragging anywhere on the panel moves the whole window by the raw drag delta.
                    detectDragGestures(
                        onDragStart = { resetWindowMove() },
                        onDragEnd = { resetWindowMove() },
                        onDrag = { _, dragAmount -> moveWindowBy(dragAmount) }
                    )
                }
        ) {
            content()
        }
    }

    @Composable
    private fun ManageButton(isManaging: Boolean, onClick: () -> Unit = {}) {
        ScalableBox(onClick = onClick) {
            val context = LocalContext.current
            val labelFontSize = MaterialTheme.typography.smallButton.fontSize.value
            // 右侧留白随标签字号变化，最小 4dp
            val endPadding = max(
                (DimensionUtils.pxToDp(DimensionUtils.spToPx(labelFontSize, context), context) + 8f) / 2f,
                4f
            )
            val targetColor = if (isManaging) {
                MaterialTheme.colors.primary
            } else {
                MaterialTheme.colors.inactiveContent
            }
            val contentColor by animateColorAsState(targetColor)
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .height(IntrinsicSize.Max)
                    .border(0.6.dp, contentColor, CircleShape)
                    .padding(start = 4.dp, top = 4.dp, end = endPadding.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val icon = if (isManaging) {
                    ImageVector.vectorResource(2131230928)
                } else {
                    ImageVector.vectorResource(2131230929)
                }
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(2131165670)),
                    tint = contentColor
                )
                val label = if (isManaging) {
                    stringResource(2131820657)
                } else {
                    stringResource(2131820658)
                }
                Text(
                    text = label,
                    color = contentColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.smallButton
                )
            }
        }
    }

    @Composable
    private fun EditableExcerptedItemsList(
        card: MindCard,
        index: Int,
        items: List<ReorderableItem<ExcerptItem>>,
        dragState: DragReorderState?
    ) {
        LazyColumn {
            // Rows are keyed by item.key, so a row keeps its state and animation while items are
            // reordered.
            itemsIndexed(items, key = { _, item -> item.key }) { _, reorderableItem ->
                DragReorderableItem(dragState, reorderableItem) { isDragging ->
                    EditableExcerptedItem(card, index, reorderableItem.item, isDragging, dragState)
                }
            }
        }
    }

    @Composable
    private fun LazyItemScope.EditableExcerptedItem(
        card: MindCard,
        index: Int,
        item: ExcerptItem,
        isDragging: Boolean,
        dragState: DragReorderState?
    ) {
        val elevation by animateDpAsState(if (isDragging) 4.dp else 0.dp)
        Row(
            modifier = Modifier
                .fillParentMaxWidth()
                .graphicsLayer {
                    // Corners grow with the lift: 6dp at rest, 8dp at the full 4dp drag elevation.
                    val cornerSize = 6.dp + elevation / 2f
                    shadowElevation = elevation.toPx()
                    shape = RoundedCornerShape(cornerSize)
                    clip = false
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            ItemDragHandle(isManaging.value, Icons.Filled.Menu, dragState)
            // Only text items get an editor; other items show just the handle and the delete
            // button.
            if (item is StringItem) {
                BasicTextField(
                    value = item.text,
                    onValueChange = {
                        val action = ExcerptedStringChangeAction(item, it)
                        actionManager?.execute(action)
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            // Same as the 22dp delete button, so the button slides fully out of view.
            val slideOffsetX = with(LocalDensity.current) { 22.dp.roundToPx() }
            ItemDeleteButton(isManaging.value, Icons.Filled.Delete, item, slideOffsetX)
        }
    }

    @Composable
    private fun ItemDeleteButton(visible: Boolean, icon: ImageVector, item: ExcerptItem, slideOffsetX: Int) {
        AnimatedVisibility(
            visible = visible,
            enter = slideIn { IntOffset(slideOffsetX, 0) },
            exit = slideOut { IntOffset(slideOffsetX, 0) }
        ) {
            ScalableIconButton(
                imageVector = icon,
                size = 22.dp,
                tint = MaterialTheme.colors.primary,
                onClick = {
                    if (!isDeleting.compareAndSet(false, true)) {
                        return@ScalableIconButton
                    }
                    val action = DeleteExcerptedItemAction(item)
                    actionManager?.execute(action)
                    reorderController?.notifyItemsChanged()
                    isDeleting.set(false)
                }
            )
        }
    }

    @Composable
    private fun ItemDragHandle(visible: Boolean, icon: ImageVector, dragState: DragReorderState?) {
        // Set from the handle's measured width, so the handle slides by exactly its own width. It
        // is 0 until the first measurement.
        var hiddenOffsetX = 0
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .onSizeChanged { hiddenOffsetX = it.width }
                .thenIf(dragState != null) { dragHandle(dragState!!) },
            enter = slideIn { IntOffset(hiddenOffsetX, 0) },
            exit = slideOut { IntOffset(hiddenOffsetX, 0) }
        ) {
            // The click does nothing; dragging comes from the dragHandle modifier on the wrapper.
            ScalableBox(onClick = {}) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colors.primary
                )
            }
        }
    }

    @Composable
    private fun AddExcerptedItemButtons(
        card: MindCard,
        index: Int,
        borderColor: Color,
        newPhotoUri: () -> Uri?
    ) {
        // The camera result callback reads this. It must be set before the launch and is cleared
        // after every result, so a later result never reuses an old target.
        var capturedPhotoUri: Uri? = null
        val takePictureLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
                val uri = capturedPhotoUri
                // Only added when the camera reports success and a target URI was prepared; a
                // cancelled capture adds nothing.
                if (success && uri != null) {
                    addExcerptedImage(card, uri, index)
                }
                capturedPhotoUri = null
            }
        val pickImageLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) {
                    addExcerptedImage(card, uri, index)
                }
            }
        // A new text item starts empty, right after index.
        val onAddText = {
            val item = StringItem(text = "")
            val action = AddExcerptedItemAction(item, card, insertIndexAfter(index))
            actionManager?.execute(action)
        }
        val onAddImage = {
            try {
                // Launching can throw when no activity handles the request. The error is logged
                // and no item is added.
                pickImageLauncher.launch("image/*")
            } catch (e: Exception) {
                Log.i("touch_mind", "AddingExcerptedImage.launch() Exception: $e")
                Log.i("touch_mind", e.stackTraceToString())
            }
        }
        val onTakePhoto = {
            capturedPhotoUri = newPhotoUri()
            capturedPhotoUri?.let { takePictureLauncher.launch(it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(36.dp).dashedBorder(borderColor).clickable(onClick = onAddText))
            Box(Modifier.size(36.dp).dashedBorder(borderColor).clickable(onClick = onAddImage))
            Box(Modifier.size(36.dp).dashedBorder(borderColor).clickable(onClick = onTakePhoto))
        }
    }

    private fun Modifier.dashedBorder(color: Color): Modifier = drawBehind {
        val cornerRadius = 6.dp.toPx()
        // 圆角矩形的周长，使虚线段能均匀分布
        val perimeter = (size.width + size.height - 4 * cornerRadius + cornerRadius * PI) * 2f
        // Each dash and each gap take half of one of N equal steps, with N being how many 10dp
        // steps fit around the border. This makes the pattern close with no partial dash. For a
        // 36dp box at density 1: perimeter ≈ 133.7, 133.7 / 10 rounds to 13, and 133.7 / 26 ≈
        // 5.14px per dash.
        val dashLength = (perimeter / ((perimeter / 10.dp.toPx()).roundToInt() * 2)).toFloat()
        drawRoundRect(
            color = color,
            cornerRadius = CornerRadius(cornerRadius),
            style = Stroke(
                width = 0.6.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
            )
        )
    }
}
