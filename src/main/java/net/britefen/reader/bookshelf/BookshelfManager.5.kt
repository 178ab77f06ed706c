package net.britefen.reader.bookshelf

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import bookshelf.Bookshelf
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.BookshelfStuffInfo
import bookshelf.FolderPathBar
import net.britefen.reader.MainActivity
import app.storage.Screen
import tasks.launchTask
import app.diagnostics.UriUtils
import utils.dpToPx

class BookshelfManager {

    var bookshelf: Bookshelf? = null
    var context: Context? = null

    /**
     * Time of the last throttled click.
     */
    private var lastClickTime = 0L

    /**
     * Time of the last item selection click.
     */
    private var lastItemClickTime = 0L

    lateinit var addingButtonId: String
    lateinit var topBarShadowId: String

    fun importBookFromUri(uri: Uri, referenceSiblingByFilename: BookshelfFolder?, recipientResolver: (BookshelfStuffInfo) -> Unit): Boolean {
        val ctx = context ?: return false
        // An explicit target folder wins over the current one. Any missing input returns false and
        // imports nothing.
        val dest = referenceSiblingByFilename ?: currentFolder ?: return false
        val path = UriUtils.getFilePath(uri, ctx) ?: return false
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

    fun openBookshelf(bookshelfFilePath: String) {
        bookshelf = Bookshelf(filePath = bookshelfFilePath)
        reloadBookshelf()
    }

    @Composable
    fun TopBarHorizontalShadow() {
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

    fun reloadBookshelf() {
        bookshelf?.load()
    }

    @Composable
    fun RowScope.TopBarPath() {
        Box(
            modifier = Modifier.wrapContentWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            FolderPathBar(
                folder = currentFolder,
                rootName = stringResource(2131820610),
                onFolderClick = { openFolder(it) }
            )
        }
    }

    fun bumpRevision() {
        revision = revision + 1
    }

    /**
     * Runs [action] unless the previous throttled click was less than 200 ms ago.
     */
    fun runIfNotRecent(action: () -> Unit) {
        // The stamp is taken after the action runs, so the 200 ms window starts when the action
        // ends. Clicks inside the window are dropped, not queued. A click exactly 200 ms later
        // still runs.
        if (System.currentTimeMillis() < lastClickTime + 200L) return
        action()
        lastClickTime = System.currentTimeMillis()
    }

    fun enterSelectionMode() {
        isAddingButtonPressed = true
    }

    /**
     * The menu toggles only if a press was registered. Pressed is always cleared afterwards.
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
     * Returns true when the back press is handled. An open selection mode and an open menu are
     * both closed in one press. Otherwise the app goes to the parent folder, and returns false at
     * the root.
     */
    fun handleBackPress(): Boolean {
        if (!isSelectionMode && !isAddingMenuExpanded) {
            val folder: BookshelfItem? = currentFolder
            val parent = folder?.parent
            if (parent != null) {
                openFolder(parent)
                return true
            }
            return false
        }
        isSelectionMode = false
        isAddingMenuExpanded = false
        return true
    }

    fun openReader() {
        val title = context?.getString(2131820608) ?: ""
        // If no note is created, the menu stays open. It navigates only when the context is a
        // MainActivity.
        val valdeVio = createValdeVio(title) ?: return
        val activity = context
        if (activity is MainActivity) {
            valdeVio.open()
            activity.navigateTo(Screen.READING)
        }
        closeAddingMenu()
    }

    fun onCreateNewFolderClicked() {
        val folder = currentFolder ?: return
        val storage = folder.storage ?: return
        val name = context?.getString(2131820607) ?: ""
        val newFolder: BookshelfItem = BookshelfFolder(name = name)
        newFolder.isEdited = false
        // The folder is added and shown before the save, which runs in the background.
        folder.addItem(newFolder)
        bumpRevision()
        launchTask {
            bookshelf?.saveStorage(storage)
        }
    }

    @Composable
    fun AddingButton() {
        val pressed = isAddingButtonPressed
        // The high stiffness while pressed makes the shrink near instant. Release eases back at
        // 400.
        val stiffness = if (pressed) 10000f else 400f
        val elevation = animateDpAsState(if (pressed) 2.dp else 4.dp, spring(stiffness = stiffness))
        val scale by animateFloatAsState(if (pressed) 0.9f else 1f, spring(stiffness = stiffness))
        // Turning the plus by 135° makes it look like an ×.
        val rotation by animateFloatAsState(if (isAddingMenuExpanded) 135f else 0f, tween(durationMillis = 400))
        val sizePx = dpToPx(50f, LocalContext.current)
        // The gradient runs from 15% to 85% of the button size. With sizePx = 100, it goes from
        // (15,15) to (85,85).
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
                        shadowElevation = elevation.value.toPx()
                        shape = CircleShape
                    }
                })
                .clip(CircleShape)
                .background(brush)
                .pointerInput(addingButtonId) {
                    // Pressed is set on touch-down and cleared if the press is cancelled. A tap
                    // then toggles the menu through toggleSelection.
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
                    // Drags after a long press are consumed here, so they do not reach parent
                    // gestures. Cancelling the drag clears the pressed state.
                    detectDragGesturesAfterLongPress(
                        onDragCancel = { leaveSelectionMode() },
                        onDrag = { change, _ -> change.consume() }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The two white bars form the "+" sign.
            val longSide = 22.5.dp
            // Both bars are centred, so they cross at the middle. A 50% corner radius fully rounds
            // their ends.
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

    fun onItemClick(item: BookshelfItem) {
        runIfNotRecent {
            if (item is BookshelfFolder) openFolder(item)
        }
    }

    fun onItemSelectionClick(item: BookshelfItem) {
        // This keeps its own stamp apart from runIfNotRecent, so selection clicks and item clicks
        // do not block each other. The check is strict, so a click exactly 200 ms later is
        // dropped.
        if (System.currentTimeMillis() > lastItemClickTime + 200L) {
            toggleItemSelection(item)
            lastItemClickTime = System.currentTimeMillis()
        }
    }

    fun renameItem(item: BookshelfItem, name: String) {
        item.title = name
        // Folders are saved through the whole bookshelf, and stuff entries save themselves. Other
        // item types change only in memory.
        if (item is BookshelfFolder) {
            bookshelf?.save()
        } else if (item is BookshelfStuffInfo) {
            item.save()
        }
    }

    /**
     * This shares lastClickTime with onItemClick, so an item click within 200 ms of a long click
     * is ignored.
     */
    fun onItemLongClick(item: BookshelfItem) {
        runIfNotRecent {
            isSelectionMode = true
            toggleItemSelection(item)
        }
    }
}
