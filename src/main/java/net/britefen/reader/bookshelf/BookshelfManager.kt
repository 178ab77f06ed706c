package net.britefen.reader.bookshelf

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import app.diagnostics.DimensionUtils
import app.scheduling.ParallelUtils
import bookshelf.BookItem
import bookshelf.BookshelfFolder
import bookshelf.BookshelfStuffInfo
import kotlinx.coroutines.CoroutineScope
import net.britefen.reader.R
import touch.margin.isOutsideCircle

class BookshelfManager{

    internal class ElevationLayerAction(private val elevation: State<Dp>) : (GraphicsLayerScope) -> Unit {
        override fun invoke(scope: GraphicsLayerScope) {
            with(scope) {
                // The State is read each time the layer block runs, so elevation changes apply
                // without rebuilding this action.
                shadowElevation = elevation.value.toPx()
                shape = CircleShape
                // The shadow follows the circle shape, but the content itself is not clipped to
                // it.
                clip = false
            }
        }}

    internal class CoverLoadedCallback(
        private val item: BookItem, private val onLoaded: ((BookshelfStuffInfo) -> Unit)?
    ) : (Bitmap, String) -> Unit {
        override fun invoke(bitmap: Bitmap, label: String) {
            // The cover is stored before the callback runs, so the listener already sees the new
            // bitmap; the label is ignored.
            item.cover = bitmap
            onLoaded?.invoke(item)
        }}

    internal class TitleInputCallback(
        private val item: BookItem, private val onDone: () -> Unit
    ) : (String) -> Unit {
        /**
         * The title is assigned before onDone, so the callback observes the new name.
         */
        override fun invoke(title: String) { item.name = title; onDone() }
    }


    internal class AddingButtonCoroutine(private val manager: BookshelfManager) :
        suspend (PressGestureScope, Offset) -> Unit {
        override suspend fun invoke(scope: PressGestureScope, pos: Offset){
            runSuspendWithDrag(scope,pos)
        }
        private suspend fun runSuspendWithDrag(scope: PressGestureScope, pos: Offset){
            manager.onFolderClick()
        }}

    internal class AddingButtonDragAction(private val manager: BookshelfManager) : (Offset) -> Unit{
        override fun invoke(p1: Offset) { onAddingDrag(p1) }
        private fun onAddingDrag(pos: Offset){
            manager.onRecycleClick()
        }
    }

    internal class OnDeleteClickAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { onDeleteClick() }
        private fun onDeleteClick(){
            // Outside selection mode every button here closes the side bar instead of acting.
            if (manager.isSelectionActive()) {
                manager.onSearchClick()
                manager.onLoadingToggle(false)
            } else { manager.onSideBarClose() }
        }}

    internal class PdfPickAction(
        private val manager: BookshelfManager, private val launcher: ManagedActivityResultLauncher<String, Uri?>
    ) : () -> Unit{
        override fun invoke() { onPickPdf() }
        private fun onPickPdf(){
            // The input string is the MIME type handed to the picker.
            if (manager.isSelectionActive()) { launcher.launch("application/pdf") }
            else { manager.onSideBarClose() }
        }}

    internal class OnToggleClickAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { onToggleClick() }
        private fun onToggleClick(){
            if (manager.isSelectionActive()) {
                manager.onFavoritesClick(); manager.onLoadingToggle(false)
            } else { manager.onSideBarClose() }
        }}

    internal class ClearSelectionAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { clearSelection() }
        private fun clearSelection(){ manager.onRecycleClick() }
    }

    internal class ExitSelectionAction(private val manager: BookshelfManager) : () -> Unit{
        override fun invoke() { exitSelection() }
        private fun exitSelection(){ manager.onDocClick() }
    }

    internal class IconConstraintSet(private val context: Context?, private val refs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            // Without a context the spacing is 0, and that 0 is then used as dp unchanged.
            val spacingPx = context?.resources?.getDimension(R.dimen.spacing_small) ?: 0f
            // The dimension resource is in pixels; convert it back to dp when a context is available.
            val spacingDp = context?.let { DimensionUtils.pxToDp(spacingPx, it) } ?: spacingPx
            scope.top.linkTo(refs.top, spacingDp.dp)
            scope.centerHorizontallyTo(refs)
        }}

    internal class SingleCoverConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.bottom.linkTo(scope.parent.bottom)
            scope.start.linkTo(scope.parent.start)
            // Height stretches from the bottom of refs to the bottom of the parent.
            scope.height = Dimension.fillToConstraints
        }}

    internal class CoverTitleConstraintSet(private val refs: ConstrainedLayoutReference, private val titleRefs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.bottom.linkTo(scope.parent.bottom)
            scope.start.linkTo(titleRefs.end)
            scope.end.linkTo(scope.parent.end)
            // Both sizes fill the space right of the title and below refs.
            scope.width = Dimension.fillToConstraints
            scope.height = Dimension.fillToConstraints
        }}

    internal class CoverLabelConstraintSet(private val refs: ConstrainedLayoutReference, private val labelRefs: ConstrainedLayoutReference) :
        (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(refs.bottom)
            scope.start.linkTo(labelRefs.end)
            scope.end.linkTo(refs.end)
            scope.width = Dimension.fillToConstraints
        }}

    internal class CoverSaveAction(
        private val item: BookshelfFolder, private val manager: BookshelfManager
    ) : () -> Unit {
        override fun invoke() { saveCover() }
        private fun saveCover(){
            // The folder's own shelf wins; if both it and the current shelf are null, or there is
            // no repository, nothing is saved.
            val shelf = item.getBookshelf() ?: manager.getCurrentShelf()
            if (shelf != null) { manager.getRepository()?.saveShelf(shelf) }
        }}

    internal class FavoriteToggleAction(
        private val item: BookshelfStuffInfo, private val manager: BookshelfManager
    ) : () -> Unit {
        override fun invoke() { toggleFavorite() }
        private fun toggleFavorite(){
            // Recycled items cannot change their favourite state.
            if (!item.isRecycled) {
                // The flag flips in memory first, so it shows at once; the background save
                // persists it only if a repository exists.
                item.isFavorite = !item.isFavorite
                ParallelUtils.runInBackground(block = FavoriteSaveTask(manager))
            }
        }}

    internal class FavoriteSaveTask(private val manager: BookshelfManager) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            manager.getRepository()?.save()
        }}

    internal class ImportDoneTask(private val onDone: () -> Unit) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            onDone()
        }}

    internal class ChipConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.end.linkTo(refs.start)
            scope.bottom.linkTo(refs.top)
            scope.width = Dimension.wrapContent
            scope.height = Dimension.wrapContent
        }}

    internal class LabelConstraintSet(private val refs: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            // Fixed insets of 25dp and 32dp from the bottom-end corner of refs.
            scope.end.linkTo(refs.end, 25.dp)
            scope.bottom.linkTo(refs.bottom, 32.dp)
        }}

    /**
     * An object because it holds no state and can be shared by every caller.
     */
    object DefaultConstraintSet : (ConstrainScope) -> Unit {
        override fun invoke(scope: ConstrainScope) {
            scope.top.linkTo(scope.parent.top)
            scope.start.linkTo(scope.parent.start)
            scope.end.linkTo(scope.parent.end)
            scope.width = Dimension.fillToConstraints
        }}

    internal class SwipeThresholdListener(
        private val scope: PointerInputScope, private val menuOpen: Boolean,
        private val manager: BookshelfManager
    ) : (PointerInputChange, Offset) -> Unit {
        override fun invoke(change: PointerInputChange, delta: Offset) { onSwipeChange(change, delta) }
        private fun onSwipeChange(change: PointerInputChange, delta: Offset){
            // The larger side of the pointer area, in pixels, so the threshold does not depend on
            // orientation.
            val maxDist = maxOf(scope.size.width, scope.size.height).toFloat()
            if (menuOpen) {
                // With the menu open the margin is positive, e.g. maxDist 900 gives (1000 - 900) /
                // 2 = 50; with it closed it is negative, (810 - 900) / 2 = -45, so opening and
                // closing are checked against different thresholds.
                if (isOutsideCircle(change,maxDist, (maxDist/0.9f - maxDist)/2)) {
                    manager.onMenuToggle(false)
                }
            } else if (!isOutsideCircle(change,maxDist, (maxDist*0.9f - maxDist)/2)) {
                manager.onMenuToggle(true)
            }
        }}

    internal class UriPickedCallback(private val manager: BookshelfManager) : (Uri?) -> Unit {
        override fun invoke(uri: Uri?) { onUriPicked(uri) }
        private fun onUriPicked(uri: Uri?){
            // A null uri, as when the picker returns nothing, skips the import, but the loading
            // state is still turned off.
            uri?.let { manager.importPdfFileToFolder(it) }
            manager.onLoadingToggle(false)
        }}

}
