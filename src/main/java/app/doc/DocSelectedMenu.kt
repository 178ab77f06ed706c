/*
 * Shows a floating row menu above a document selection and turns that selection into mind-map
 * cards, or acts on an excerpt that is already selected. Callers report the selection through
 * setSelection, which stores the mode, page rect and page index in selectionState. The targetRect
 * getter converts that state into screen coordinates so the superclass can place the menu. With no
 * excerpt selected, the menu inserts a card: it builds an excerpt from the text or area selection,
 * places the card through a fallback chain, and submits the action. Otherwise the menu offers copy
 * and send, and Compose state fields drive recomposition.
 */
package app.doc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.floating.WalkAroundFloating
import app.note.createAreaSelectionShapes
import app.note.createDocumentSelectionShapes
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MindMapTarget
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.toRectF
import mindmap.AssetKind
import mindmap.CardContentWindow
import mindmap.MindCard
import mindmap.MindMapWindow
import mindmap.menu.CardSelectedMenu
import mindmap.excerpted.actions.AddShapeToolAction
import doc.action.ExcerptToMindMapAction
import doc.action.DeleteDocMarkerAction
import valdevio.ActionManager
import app.rallara.TreeCardInteraction
import excerpt.ExcerptedItem
import excerpt.ExcerptedImage
import excerpt.MaterialLink
import excerpt.RecentMarkTracker
import excerpt.ShapeToolExcerptSource
import excerpt.StringItem
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import net.britefen.reader.R
import app.diagnostics.StorageUtils
import app.scheduling.ParallelUtils
import theme.menuBackground

// 文档选区浮动菜单：把选中的文字或区域摘录为思维导图卡片。

class DocSelectedMenu(private var panel: DocWindow?) :
    WalkAroundFloating(listOf(WalkAroundFloating.WorkAroundAlignment.TOP_OUT_SIDE_ALIGNMENT_CENTER)) {

    /**
     * How a new card is placed relative to the selected card. AUTO makes no child attempt and goes
     * straight to the brother attempt, then to the below-the-viewport fallback in
     * applyCardPlacement.
     */
    enum class AnchorMode { AUTO, CHILD, BROTHER }
    companion object
    @Composable
    fun MainMenu() {
        // The value is unused, but reading it subscribes this composable to refreshCount. Each
        // bumpRefreshCount call from setSelection, clearSelection, hideMenu or showMenu therefore
        // forces a recomposition.
        getRefreshCount()

        WalkAroundBox {
            val visible = isMenuVisible()
            // The menu shows only when it is visible, a current document exists and its content is
            // ready. isMenuVisible is false whenever the selection mode is UNSELECTED.
            val canShow = visible && getPanel()?.getCurrentDocInfo() != null &&
                getPanel()?.isContentReady() == true
            val rs = getDocView()?.getSelectedCard()
            val touchState = rs?.style
            // This is a remembered local copy of the shared excerpt. The next line overwrites it
            // only with non-null values, so a cleared excerpt keeps showing the copy and send
            // items until onDismiss re-reads the shared value.
            val excerptState = remember { mutableStateOf<ExcerptedItem?>(getSelectedExcerptValue()) }
            getSelectedExcerptValue()?.let { excerptState.value = it }

            RowMenu(
                canShow,
                horizontalPadding = 12.dp,
                verticalPadding = 8.dp,
                cornerRadius = 14.dp,
                backgroundColor = MaterialTheme.colors.menuBackground,
                showShadow = false,
                onOffset = { setMenuOffsetValue(it) },
                onDismiss = { excerptState.value = getSelectedExcerptValue() }) {
                // With an excerpt, the row offers copy and send. Without one, it offers card
                // insertion, so inserting a card switches the menu to the copy and send branch on
                // the next composition.
                if (excerptState.value != null) {
                    RippleIconTextRowMenuItem(
                        null, stringResource(R.string.note_excerpt_copy),
                        allowEdgePadding = true
                    ) {
                        // 200 毫秒内的重复点击会被忽略
                        val now = System.currentTimeMillis()
                        if (now > lastClickTime + 200) {
                            lastClickTime = now
                            copySelection()
                            // The timestamp is taken again after copySelection returns, so the 200
                            // ms window counts from the end of the work rather than from the tap.
                            lastClickTime = System.currentTimeMillis()
                        }
                    }

                    RowMenuItemDivider()

                    RippleIconTextRowMenuItem(
                        null, stringResource(R.string.note_excerpt_send),
                        enable = true
                    ) {
                        val now = System.currentTimeMillis()
                        if (now > lastClickTime + 200) {
                            lastClickTime = now
                            // The send runs on a background thread. lastClickTime is refreshed
                            // there only after sendExcerpt finishes, so the write happens off the
                            // UI thread.
                            ParallelUtils.launchDefault {
                                sendExcerpt()
                                lastClickTime = System.currentTimeMillis()
                            }
                        }
                    }
                } else {
                    // When the selected card's style is a TreeCardInteraction, the plain insert
                    // item is disabled and the child-insert item is shown in its place.
                    val disableSelf = touchState is TreeCardInteraction
                    RippleIconTextRowMenuItem(
                        null, stringResource(R.string.note_excerpt_insert_card),
                        allowEdgePadding = true, enable = !disableSelf
                    ) {
                        val now = System.currentTimeMillis()
                        if (now > lastClickTime + 200) {
                            lastClickTime = now
                            ParallelUtils.launchDefault {
                                insertCard(AnchorMode.AUTO)
                                lastClickTime = System.currentTimeMillis()
                            }
                        }
                    }

                    if (disableSelf) {
                        RowMenuItemDivider()

                        RippleIconTextRowMenuItem(
                            null, stringResource(R.string.note_excerpt_insert_child_card),
                            enable = true
                        ) {
                            val now = System.currentTimeMillis()
                            if (now > lastClickTime + 200) {
                                lastClickTime = now
                                ParallelUtils.launchDefault {
                                    insertCard(AnchorMode.CHILD)
                                    lastClickTime = System.currentTimeMillis()
                                }
                            }
                        }
                    }
                }

                RecentColorButton()
            }
        }
    }

    /**
     * This starts at construction time, so a tap within 200 ms of the menu being created fails the
     * now > lastClickTime + 200 check and is ignored.
     */
    private var lastClickTime = System.currentTimeMillis()
    /**
     * This is the excerpt the menu currently acts on. It is set by insertCard and
     * setSelectedExcerpt, cleared by clearSelection, and its null or non-null value picks the menu
     * branch.
     */
    private val selectedExcerpt = mutableStateOf<ExcerptedItem?>(null)
    /**
     * This counter exists only to trigger recomposition; see bumpRefreshCount and the read at the
     * top of MainMenu.
     */
    private val refreshCount = mutableStateOf(0)
    private val actionCount = mutableStateOf(0)

    /**
     * This is the user-controlled visibility. It only matters while the selection mode is not
     * UNSELECTED.
     */
    private val menuVisible = mutableStateOf(true)
    /**
     * This holds the last offset reported by RowMenu. Its x and y feed containerHeight and
     * anchorHeight.
     */
    private val menuOffset = mutableStateOf(IntOffset(0, 0))
    /**
     * This holds the mode, page rect and page index from setSelection. targetRect reads it for
     * positioning, and isMenuVisible reads its mode.
     */
    private val selectionState = SelectionState()

    private fun bumpRefreshCount() {
        setRefreshCount(getRefreshCount() + 1)
    }

    /**
     * A document text selection takes precedence over an area selection. If a text selector exists
     * but has no text, the method returns null and never checks the area branch.
     */
    fun buildExcerptFromDocSelection(panelManager: PanelManager): ExcerptedItem? {
        if (panelManager.getDocumentSelectAction() != null) {
            val action = panelManager.getDocumentSelectAction()
            val selector = action?.getDocumentSelector()
            val selectedText = selector?.selectedText
            if (selectedText != null) {
                return StringItem(null, selectedText)
            }
        } else if (panelManager.getAreaSelectAction() != null) {
            val action = panelManager.getAreaSelectAction()
            val selector = action?.areaSelector
            val path = selector?.selectedBitmapPath
            val imageFile = path?.let { StorageUtils.getFile(it) }
            // The selector's bitmap is copied as an immutable ARGB_8888 bitmap, so the excerpt
            // keeps its own pixels independent of the selector's bitmap.
            val snapshot = selector?.selectedBitmap?.copy(Bitmap.Config.ARGB_8888, false)
            // An in-memory snapshot that has not been recycled is used first. Without one, an
            // empty image is returned and its pixels load from the file path in the background.
            // With neither, the result is null.
            val imageItem = when {
                snapshot != null && !snapshot.isRecycled -> ExcerptedImage(null, snapshot)
                imageFile != null -> ExcerptedImage(null).also { item ->
                    ParallelUtils.launchDefault { item.loadImage(imageFile.absolutePath) }
                }
                else -> null
            }
            if (imageItem != null) {
                val filesManager = getDocState()?.getImageLoader()
                if (filesManager != null) {
                    // The file name is attached asynchronously, after the item has already been
                    // returned. Callers can therefore see an image without a file name for a
                    // while. Registering the existing file as an IMAGE material is tried first,
                    // and saving the snapshot is the fallback.
                    ParallelUtils.launchDefault {
                        var fileName = imageFile?.let {
                            filesManager.addMaterialFile(it.absolutePath, AssetKind.IMAGE)
                        }
                        if (fileName == null && snapshot != null && !snapshot.isRecycled) {
                            fileName = filesManager.saveBitmap(snapshot)
                        }
                        if (fileName != null) {
                            imageItem.setFileName(File(fileName).name)
                        }
                    }
                }
                return imageItem
            }
        }
        return null
    }

    private fun findExcerptFromPanel(): ExcerptedItem? {
        val pm = getPanelManager() ?: return null
        val item = buildExcerptFromDocSelection(pm) ?: return null
        return item
    }

    /**
     * This drops the excerpt and sets the mode to UNSELECTED, which hides the menu through
     * isMenuVisible. It then bumps the counter so MainMenu recomposes.
     */
    fun clearSelection() {
        setSelectedExcerpt(null)
        selectionState.mode = SelectionMode.UNSELECTED
        bumpRefreshCount()
    }

    private fun attachMindMapTargets(
        card: MindCard,
        excerpt: ExcerptedItem,
        shapeToolExcerptSource: ShapeToolExcerptSource,
        selection: List<Pair<ShapeTool, LinkInfo>>
    ) {
        // The materials list is cleared first, so reusing a source object does not carry over
        // links from an earlier selection.
        shapeToolExcerptSource.materials.clear()
        selection.forEach { (shape, linkInfo) ->
            val link = MaterialLink(linkInfo)
            shapeToolExcerptSource.materials.add(link)
            // Every highlight shape gets its own target with the same three ids: board uuid (empty
            // when the card has no board), card uuid and excerpt uuid. This links each mark back
            // to the card and excerpt.
            val target = MindMapTarget().also {
                it.topic = card.board?.uuid ?: ""
                it.label = card.uuid
                it.note = excerpt.uuid
            }
            shape.mindMapTarget = target
        }
        // All shapes share one source object, which also becomes the excerpt's holder.
        excerpt.holder = shapeToolExcerptSource
    }

    /**
     * This builds the highlight shapes that mark the excerpted region in the card's mark color.
     * Text selections use 0.2f, area selections use 0.1f, and selectStatus is set to 11 or 12
     * respectively. It returns null with no panel manager, no selector, or an empty text shape
     * list; an empty text list does not fall through to the area branch.
     */
    fun buildDocSelectionItem(newCard: MindCard, excerpt: ExcerptedItem): AddShapeToolAction? {
        val pm = this.getPanelManager()
        if (pm == null) return null
        val docAction = pm.getDocumentSelectAction()
        val docSelector = docAction?.getDocumentSelector()
        val areaAction = pm.getAreaSelectAction()
        val areaSelector = areaAction?.areaSelector
        if (docSelector != null) {
            val shapeTools = docSelector.createDocumentSelectionShapes(
                newCard.excerptedMark.colorValue.toArgb(), 0.2f
            )
            if (shapeTools.isNotEmpty()) {
                val firstShape = shapeTools.firstOrNull()?.first
                val lastShape = shapeTools.lastOrNull()?.first
                // The down point is the first point of the first shape and the up point is the
                // last point of the last shape. If either is missing, both are left unset.
                val start = firstShape?.getPoints()?.firstOrNull()
                val end = lastShape?.getPoints()?.lastOrNull()
                val sourceSelect = ShapeToolExcerptSource()
                sourceSelect.selectStatus = 11
                if (start != null && end != null) {
                    sourceSelect.sourceSelectDown = PointF(start.x, start.y)
                    sourceSelect.sourceSelectUp = PointF(end.x, end.y)
                }
                attachMindMapTargets(newCard, excerpt,sourceSelect,shapeTools)
                return AddShapeToolAction(shapeTools,sourceSelect)
            }
        } else if (areaSelector != null) {
            val shapeTools = areaSelector.createAreaSelectionShapes(
                newCard.excerptedMark.colorValue.toArgb(), 0.1f
            )
            val sourceSelect = ShapeToolExcerptSource()
            sourceSelect.selectStatus = 12
            sourceSelect.sourceSelectDown = PointF(areaSelector.startPoint.x,areaSelector.startPoint.y)
            sourceSelect.sourceSelectUp = PointF(areaSelector.endPoint.x,areaSelector.endPoint.y)
            attachMindMapTargets(newCard, excerpt,sourceSelect,shapeTools)
            return AddShapeToolAction(shapeTools,sourceSelect)
        }
        return null
    }
    /**
     * The fallback chain runs in this order. CHILD tries child, then brother, then below the
     * viewport. BROTHER tries brother, then below. AUTO tries brother, then below. Only after a
     * successful placement does the card take the most recent mark color, before insertCard builds
     * the highlight shapes from that color.
     */
    private fun applyCardPlacement(action: ExcerptToMindMapAction, mode: AnchorMode): Boolean {
        val card = action.card
        var placed = when (mode) {
            AnchorMode.CHILD -> placeAsChild(action)
            AnchorMode.BROTHER -> placeAsBrother(action)
            AnchorMode.AUTO -> false
        }
        if (!placed && mode != AnchorMode.BROTHER) {
            placed = placeAsBrother(action)
        }
        if (!placed) {
            placed = placeBelowAnchor(action)
        }
        if (placed) {
            getExcerptCollection()?.getRecentColors()?.lastOrNull()?.let {
                card.excerptedMark = it
            }
        }
        return placed
    }

    /**
     * The viewport corners (0,0) and (width,height) are mapped through the matrix that invertMap
     * fills into map coordinates. The card is then centred horizontally and placed one card height
     * plus margin below the vertical centre. Example: visible area (100,200)-(500,600), card
     * height 80, margin 25 gives centerX 300 and centerY 80+25+400 = 505. action.map and
     * selected=false are set even when the method then returns false.
     */
    private fun placeBelowAnchor(action: ExcerptToMindMapAction): Boolean {
        val card = action.card
        val cardWindow = getDocState() ?: return false
        val mindMap = cardWindow.getCurrentPage() ?: return false
        action.map = mindMap
        card.selected = false

        val appearance = mindMap.appearance
        val cardAppearance = card.appearance
        if (appearance == null || cardAppearance == null) {
            return false
        }
        val points = floatArrayOf(0f, 0f, appearance.width, appearance.height)
        val matrix = Matrix()
        appearance.invertMap(matrix)
        matrix.mapPoints(points)
        val spanX = abs(points[2] - points[0])
        val spanY = abs(points[3] - points[1])
        val margin = appearance.margin

        // A zero span means the mapped viewport has no width. The card is then placed at the left
        // edge, offset by half its width plus the margin.
        if (spanX > 0f) {
            cardAppearance.centerX = ((points[0] + points[2]) / 2f)
        } else {
            cardAppearance.centerX = (points[0] + cardAppearance.width / 2f + margin
            )
        }
        if (spanY > 0f) {
            cardAppearance.centerY = (cardAppearance.height + margin + (points[1] + points[3]) / 2f
            )
        } else {
            cardAppearance.centerY = (cardAppearance.height + margin +
                    (margin + (points[1] + cardAppearance.height / 2f))
            )
        }
        action.arrange()
        return true
    }

    /**
     * The selected card's state is copied to the new card. A tree card with a next card delegates
     * to addBrother. Otherwise the new card is stacked below the selected one with its left edge
     * aligned. Example: selected centre (300,200), size 200x60, new size 100x40, margin 25 gives
     * centerY 200+50+25 = 275 and centerX 300-50 = 250, so both left edges sit at 200.
     */
    private fun placeAsBrother(action: ExcerptToMindMapAction): Boolean {
        val cardSelected = getDocView() ?: return false
        val selected = cardSelected.getSelectedCard() ?: return false
        val touchState = selected.style
        val newCard = action.card
        val mindMap = selected.board
        mindMap?.let { action.map = it }
        selected.copyStateTo(newCard, false)
        var placed = false
        if (touchState is TreeCardInteraction && touchState.hasNextCard()) {
            action.addBrother(selected)
            placed = true
        }
        if (!placed) {
            val myAppearance = newCard.appearance
            val selectedAppearance = selected.appearance
            if (myAppearance == null || selectedAppearance == null) {
                return placed
            }
            // A margin of 25 is used when the board or its appearance is missing.
            val margin = mindMap?.appearance?.margin ?: 25f
            myAppearance.centerY = (selectedAppearance.centerY +
                    (selectedAppearance.height + myAppearance.height) / 2f +
                    margin
            )
            myAppearance.centerX = (selectedAppearance.centerX -
                    (selectedAppearance.width - myAppearance.width) / 2f
            )
            placed = true
            action.arrange()
        }
        return placed
    }

    /**
     * This succeeds only when the selected card's style is a TreeCardInteraction. The new card
     * copies the selected card's state and is attached through addChild.
     */
    private fun placeAsChild(action: ExcerptToMindMapAction): Boolean {
        val cardSelected = getDocView() ?: return false
        val selected = cardSelected.getSelectedCard()
        val touchState = selected?.style ?: return false
        if (touchState !is TreeCardInteraction) {
            return false
        }
        val newCard = action.card
        selected.board?.let { action.map = it }
        selected.copyStateTo(newCard, false)
        action.addChild(selected)
        return true
    }

    /**
     * The method returns true once an excerpt was built, even if placement failed. In that case
     * the excerpt is still stored as selected, but nothing is submitted. The side action is built
     * after placement so the highlight shapes use the card's final mark color.
     */
    private fun insertCard(mode: AnchorMode): Boolean {
        val cardWindow = getDocState()
        if (cardWindow == null) return false
        val mindMap = cardWindow.getCurrentPage()
        if (mindMap == null) return false
        val card = MindCard(mindMap)
        card.resetDefaults()
        val excerpt = findExcerptFromPanel() ?: return false

        setSelectedExcerpt(excerpt)
        val action = ExcerptToMindMapAction(card, excerpt, mindMap)
        if (applyCardPlacement(action, mode)) {
            action.setSideAction(buildDocSelectionItem(card, excerpt))
            getActionManager()?.addAction(action)
            getExcerptCollection()?.recordMark(card.excerptedMark)
        }
        return true
    }

    /**
     * The selected excerpt is wrapped in a DeleteDocMarkerAction and submitted to the action
     * manager. With no excerpt selected, nothing happens.
     */
    private fun sendExcerpt() {
        getSelectedExcerptValue()?.let {item->
            val action = DeleteDocMarkerAction(item)
            getActionManager()?.addAction(action)
        }
    }
    /**
     * The editor selects the card that owns the excerpt, then onZoomStep is called. The method
     * returns false when there is no editor or the excerpt has no owner.
     */
    private fun copySelection(): Boolean {
        val item = getSelectedExcerptValue()?.owner
        val editor = getDocEditor() ?: return false
        if (item == null) return false
        editor.setSelectedCard(item)
        editor.onZoomStep()
        return true
    }


    /**
     * This currently emits no UI.
     */
    @Composable
    fun RecentColorButton() {
    }

    /**
     * When the start page has a matrix, a copy of the rect is converted directly with it, so the
     * caller's rect is never mutated.
     */
    private fun toScreenRect(rect: Rect, startIndex: Int, endIndex: Int): RectF? {
        val panelManager = getPanelManager() ?: return null
        val pageRect = Rect(rect)
        val startMatrix = panelManager.getPage(startIndex)?.getMatrixFor(panelManager)

        if (startMatrix != null) {
            panelManager.rectToScreenPos(pageRect, startMatrix)
            return pageRect.toRectF()
        }

        // 起始页没有矩阵时，从当前页逐页累加页高，直到换算后的位置超出屏幕
        var screenRect = pageRect
        val nextPageRect = Rect(rect)
        // Walks from the current page back toward the start page. When the current page comes
        // after the start page the offsets are negative. For example, with start 2 and current 4
        // the rect is shifted by -height(3) and then -height(2), and the loop stops at index 2.
        val step = if (endIndex > startIndex) -1 else 1
        var index = endIndex
        while (index != startIndex) {
            // Walking backward reads the height of the page before index. Walking forward reads
            // the page at index itself.
            val page = panelManager.getPage(if (step < 0) index - 1 else index) ?: break
            val yOffset = (step * page.getPageRect().height()).roundToInt()
            nextPageRect.top += yOffset
            nextPageRect.bottom += yOffset
            screenRect = Rect(nextPageRect)
            // Stops at the first shift that leaves the view vertically, keeping that rect, which
            // is converted once below. A page that cannot be fetched also ends the walk early.
            val converted = panelManager.rectToScreenPos(Rect(screenRect))
            if (converted.top < 0 || converted.bottom > getPanel()!!.pdfScale) {
                break
            }
            index += step
        }
        // Whichever rect the walk ended on is converted to screen coordinates in place and
        // returned.
        panelManager.rectToScreenPos(screenRect)
        return screenRect.toRectF()
    }

    /**
     * This returns null if no rect is stored, or if the stored index or the current page index
     * falls outside 0 until pageCount. For example, with 5 pages only indices 0 to 4 pass.
     */
    private fun toScreenRectForState(state: SelectionState): RectF? {
        val rect = state.rect ?: return null
        val pageIndex = state.index
        val panelManager = getPanelManager()
        val pageCount = panelManager?.pageCount() ?: return null
        if (pageIndex !in 0 until pageCount) {
            return null
        }
        val currentPageIndex = getPanelManager()?.getCurrentPageIndex() ?: return null
        if (currentPageIndex !in 0 until pageCount) {
            return null
        }
        return toScreenRect(rect, pageIndex, currentPageIndex)
    }
    /**
     * UNSELECTED always hides the menu. Any other mode defers to the menuVisible flag.
     */
    fun isMenuVisible(): Boolean {
        if (selectionState.mode == SelectionMode.UNSELECTED) {
            return false
        }
        return menuVisible.value
    }

    /**
     * The counter is bumped so MainMenu recomposes with the new visibility.
     */
    fun hideMenu() {
        setMenuVisible(false)
        bumpRefreshCount()
    }

    fun showMenu() {
        setMenuVisible(true)
        bumpRefreshCount()
    }
    private fun getMenuOffsetValue(): IntOffset {
        return menuOffset.value
    }

    private fun setMenuOffsetValue(value: IntOffset) {
        menuOffset.value = value
    }
    private fun getDocEditor(): CardContentWindow? {
        val readingManager = getPanel()?.readingManager
        return readingManager?.pageControl
    }
    private fun getDocState(): MindMapWindow? {
        val readingManager = getPanel()?.readingManager
        return readingManager?.paneState
    }
    /**
     * This is the object whose getSelectedCard supplies the anchor card for the placement methods
     * and the style check in MainMenu.
     */
    private fun getDocView(): CardSelectedMenu? {
        return getPanel()?.readingManager?.paneState?.getActionBarHelper()
    }

    private fun getRefreshCount(): Int {
        return refreshCount.value
    }

    fun getSelectedExcerptValue(): ExcerptedItem? {
        return selectedExcerpt.value
    }

    fun getPanel(): DocWindow? {
        return panel
    }

    private fun getPanelManager(): PanelManager? {
        return getPanel()?.getPanelManager()
    }

    /**
     * The menu's size comes from the offset that RowMenu reports through onOffset.
     */
    override val containerWidth: Float
        get() = getPanel()?.viewScale ?: Float.NaN

    override val containerHeight: Float
        get() = getMenuOffsetValue().x.toFloat()

    override val anchorWidth: Float
        get() = getPanel()?.pdfScale ?: Float.NaN

    override val anchorHeight: Float
        get() = getMenuOffsetValue().y.toFloat()

    /**
     * Recomputes the rect from the selection on every read. If conversion fails, the rect last
     * stored in the superclass is returned.
     */
    override var targetRect: RectF
        get() {
            // Each read overwrites the stored rect with a fresh conversion, so scrolling between
            // reads moves the menu without any explicit update.
            toScreenRectForState(selectionState)?.let {
                super.targetRect = it
            }
            return super.targetRect
        }
        set(value) {
            super.targetRect = value
        }
    override val context: Context?
        get() = getPanel()?.readingManager?.context
    private fun setRefreshCount(value: Int) {
        refreshCount.value = value
    }

    /**
     * Actions submitted here, the card insertion and the marker action, go through the reading
     * manager's resetHelper.
     */
    private fun getActionManager(): ActionManager? {
        return getPanel()?.readingManager?.resetHelper
    }
    private fun getExcerptCollection(): RecentMarkTracker? {
        val readingManager = getPanel()?.readingManager
        return readingManager?.getRecentMarkTracker()
    }

    fun setSelectedExcerpt(value: ExcerptedItem?) {
        selectedExcerpt.value = value
    }

    /**
     * Any mode other than UNSELECTED makes the menu eligible to show. The rect is stored as given
     * and is only copied at conversion time, inside toScreenRect.
     */
    fun setSelection(mode: SelectionMode, rect: Rect, index: Int) {
        selectionState.mode = mode
        selectionState.rect = rect
        selectionState.index = index
        bumpRefreshCount()
    }

    private fun setMenuVisible(value: Boolean) {
        menuVisible.value = value
    }

}
