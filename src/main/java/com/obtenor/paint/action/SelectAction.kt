/*
 * Handles touch input for the selection tool of a paint panel. A stroke drawn with the Selector
 * picks the materials it crosses or collects, and a drag inside the selection rectangle hands off
 * to MoveAndZoomAction. A drag on an edge handle rescales the selection, and a single selected
 * shape or text gets its own handling. onTouch drives the touch part from DOWN, MOVE and UP,
 * keeping state between events (down points, the hit handle in clickEvent, the active sub-action)
 * in fields set on DOWN and read later. Selected materials live in the inherited materials list
 * and, per source page, as SelectionMaterialRecord entries holding original index, layer and
 * shift, which clearSelectionMaterials uses to put materials pulled from other pages back.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.util.ArrayMap
import android.view.MotionEvent
import app.note.createPageFromMaterial
import app.note.findPageForMaterial
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.BezierTool
import com.obtenor.paint.drawable.CircleTool
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.drawable.WaveTool
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.lang.ref.WeakReference

/**
 * Selection action bound to one PanelManager, held through a WeakReference in the inherited
 * mManager, and one Selector. Its own undo and redo do nothing; only the MoveAndZoomAction and
 * MultiTextWidthAction objects it records through addAction carry undoable changes.
 */
class SelectAction(
    manager: PanelManager,
    private var mSelector: Selector?
) : Action() {

    /**
     * Number of recorded actions when the last selection ended, set on UP when something was
     * selected. clearSelectionMaterials compares it with the current count to tell whether any
     * action was added after the selection was made.
     */
    var beforeActionIndex: Int = 0
    /**
     * Selection records grouped by the page each material came from, keyed by Page in an ArrayMap.
     * addSelection fills it and clearSelectionMaterials empties it, using the stored index, layer
     * and offsets to return each material.
     */
    var selectionMaterials: MutableMap<Page, MutableList<SelectionMaterialRecord>> = ArrayMap()

    /**
     * Set whenever addSelection runs or a tapped material is found; cleared on a fresh selection
     * DOWN and by reset.
     */
    private var mHasSelected = false
    /**
     * Whether the selection changed during this gesture, so the selector must be refreshed and its
     * area redrawn on UP.
     */
    private var mRefresh = false
    /**
     * Drag handler for moving the selection; recreated on each DOWN inside the selection and
     * reused for the following MOVE and UP events.
     */
    private var mMoveAction: MoveAndZoomAction? = null
    /**
     * Accumulated scale and offset of the current edge drag, reset by checkEdgeScale on DOWN; an
     * axis that is not scaled on a MOVE keeps the value stored here.
     */
    private val mShapeMatrix = ShapeMatrix() // 用于形状变换

    /**
     * Result of Selector.hitTestEdge on DOWN, -1 when nothing was hit. Codes below 99 are buttons
     * passed to the listener. The bits 0x80, 0x100, 0x200 and 0x400 are the left, top, right and
     * bottom edges tested in handleEdgeScale, which is why onTouch treats 128..2047 as an edge
     * drag.
     */
    var clickEvent = -1
        private set
    /**
     * Selection rectangle at the DOWN that started an edge drag; all scales in handleEdgeScale are
     * relative to its width and height.
     */
    private val mDownRect = Rect()
    private val mLastShapeMatrix = ShapeMatrix()
    /**
     * True from a DOWN inside the selection rectangle until UP, so later events keep moving the
     * selection even after the finger leaves the rectangle.
     */
    private var mInAction = false
    /**
     * Image-space point of the edge-drag DOWN, set in checkEdgeScale and used as the fixed
     * reference for every MOVE of that drag.
     */
    private var mDownX = 0f
    private var mDownY = 0f
    /**
     * Selector rectangle captured on each DOWN by prepareStatus and passed to
     * MoveAndZoomAction.handleTransform as the base of the transform.
     */
    private val mBaseRect = Rect()
    private var mOnButtonClickListener: OnButtonClickListener? = null
    /**
     * Previous image-space and screen-space touch points; each MOVE tests the segment from here to
     * the new point, then overwrites them.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    private var mLastScreenX = 0f
    private var mLastScreenY = 0f
    /**
     * Handler for a single selected ShapeTool, created on DOWN and kept only if it consumed that
     * DOWN.
     */
    private var shapeSelectAction: ShapeSelectAction? = null
    /**
     * Undo record for a text-width drag, opened on DOWN with the old width and completed and
     * recorded on UP or CANCEL.
     */
    private var multiTextWidthAction: MultiTextWidthAction? = null
    /**
     * Whether the touch manager reported a selection under the DOWN point; it gates double-tap
     * editing and the empty-tap menu on UP.
     */
    private var beforeHasSelection = false
    /**
     * Tap tolerance in pixels, computed from 10 dp on the first tap check; -1 means not yet
     * computed.
     */
    private var downUpMaxDistance = -1f
    /**
     * Time of the last qualifying tap on a text selection, or 0 after a double tap or a non-tap,
     * so a third quick tap does not count as a second double tap.
     */
    private var lastDownUpTime = 0L

    /**
     * Screen rectangle of the selection under the DOWN point, used on UP to redraw the area of a
     * selection that was dropped.
     */
    val downSelectionRect = Rect()
    /**
     * Screen point of the DOWN, used to measure the down-to-up distance when detecting taps.
     */
    private var downX = 0f
    private var downY = 0f

    init {
        mManager = WeakReference(manager)
    }

    /**
     * Marks the material selected and, if it is not yet in materials, adds it to materials, to the
     * Selector and to the page's record list. index is the material's position on its source page;
     * a negative value means look it up in page's current materials, which yields -1 when it is
     * absent. The offsets are the shift applied when the material was moved into the current page.
     * The layer is the manager's current layer at call time. A duplicate call only sets the flags
     * again and adds no second record.
     */
    fun addSelection(material: Material, page: Page, offsetX: Float = 0f, offsetY: Float = 0f, index: Int = -1) {
        material.setSelected(true)
        if (!materials.contains(material)) {
            val mIdx = if (index < 0) page.getCurrentMaterials().indexOf(material) else index
            val layerIdx = getPanelManager().currentLayerIndex
            materials.add(material)
            mSelector!!.addMaterial(material)

            if (selectionMaterials.containsKey(page)) {
                selectionMaterials[page]?.add(SelectionMaterialRecord(material, mIdx, offsetX, offsetY, layerIdx))
            } else {
                val records = ArrayList<SelectionMaterialRecord>()
                records.add(SelectionMaterialRecord(material, mIdx, offsetX, offsetY, layerIdx))
                selectionMaterials[page] = records
            }
        }
        mHasSelected = true
    }

    /**
     * Hit-tests the selector handles at the screen point and stores the result in clickEvent. A
     * code below 99 other than -1, with a listener set, is reported and consumes the DOWN. In
     * every other case the down rectangle, a reset mShapeMatrix and the image-space down point are
     * saved as the base for handleEdgeScale, and false lets onTouch carry on.
     */
    private fun checkEdgeScale(screenX: Float, screenY: Float, imageX: Float, imageY: Float): Boolean {
        clickEvent = mSelector!!.hitTestEdge(screenX, screenY)
        val click = clickEvent
        XLog.dbg("click: $click , ${mSelector!!.getRect()}")
        if (clickEvent < 99 && clickEvent != -1) {
            val listener = mOnButtonClickListener
            if (listener != null) {
                listener.onButtonClickLisener(clickEvent)
                return true
            }
        }
        mDownRect.set(mSelector!!.getRect())
        mShapeMatrix.reset()
        mDownX = imageX
        mDownY = imageY
        return false
    }

    /**
     * Turns an edge drag into a per-axis scale and offset relative to the down rectangle and
     * applies it to the selection. For each dragged edge the offset makes the down point follow
     * the finger: scale * mDownX + offset = imageX. Example: width 100, right edge (0x200) dragged
     * from x 200 to 250 gives scaleX 1.5 and offsetX 250 - 300 = -50. A scale of 0.1 or less is
     * rejected, so an axis never goes below a tenth of its down size. On UP the final matrix is
     * recorded with addAction as a MoveAndZoomAction.
     */
    private fun handleEdgeScale(manager: PanelManager, eventType: Int, imageX: Float, imageY: Float) {
        val mShapeMatrix1 = ShapeMatrix()
        var scaleX = 1f
        var scaleY = 1f
        var scaleXDirection = false
        val offsetX = imageX - mDownX
        val offsetY = imageY - mDownY
        var isX = false
        var isY = false
        // true while the right edge is not dragged
        var isLRScale = true
        // true while the bottom edge is not dragged
        var isLTScale = true

        // Left edge: a positive offset (moving right) shrinks the width, e.g. width 100 moved 20
        // right gives scale 0.8.
        if (clickEvent and 0x80 != 0) {
            scaleX = (mDownRect.width() - offsetX) / mDownRect.width()
            if (!(scaleX <= 0.1f)) {
                mShapeMatrix1.scaleX = scaleX
                mShapeMatrix1.offsetX = imageX - mDownX * scaleX
                isX = true
            }
        }
        // Top edge works the same way on the y axis.
        if (clickEvent and 0x100 != 0) {
            scaleY = (mDownRect.height() - offsetY) / mDownRect.height()
            if (!(scaleY <= 0.1f)) {
                mShapeMatrix1.scaleY = scaleY
                mShapeMatrix1.offsetY = imageY - mDownY * scaleY
                isY = true
            }
        }
        // Right edge: a positive offset grows the width.
        if (clickEvent and 0x200 != 0) {
            isLRScale = false
            scaleX = (mDownRect.width() + offsetX) / mDownRect.width()
            if (!(scaleX <= 0.1f)) {
                mShapeMatrix1.scaleX = scaleX
                mShapeMatrix1.offsetX = imageX - mDownX * scaleX
                isX = true
            } else {
                isX = false
            }
        }
        // Bottom edge: a positive offset grows the height.
        if (clickEvent and 0x400 != 0) {
            isLTScale = false
            scaleY = (mDownRect.height() + offsetY) / mDownRect.height()
            if (!(scaleY <= 0.1f)) {
                mShapeMatrix1.scaleY = scaleY
                mShapeMatrix1.offsetY = imageY - mDownY * scaleY
                isY = true
            } else {
                isY = false
            }
        }

        if (!isX && isY && clickEvent and 0x500 == 0) isY = false
        if (!isY && isX && clickEvent and 0x280 == 0) isX = false
        if (isX && isY) {
            // keep the aspect ratio, using the smaller of both scales
            scaleXDirection = scaleX < scaleY
            if (scaleXDirection) {
                mShapeMatrix1.scaleY = scaleX
                mShapeMatrix1.scaleX = scaleX
                // The offset of the axis whose scale was replaced keeps the opposite edge fixed,
                // taking that edge to lie one down-rectangle height from the down point; with the
                // top dragged, s * (mDownY + h) + offsetY equals mDownY + h.
                mShapeMatrix1.offsetY =
                    (if (isLTScale) mDownRect.height() - scaleX * mDownRect.height() else scaleX * mDownRect.height() - mDownRect.height()) + mDownY - mDownY * mShapeMatrix1.scaleY
                mShapeMatrix1.offsetX = imageX - mDownX * mShapeMatrix1.scaleX
            } else {
                mShapeMatrix1.scaleY = scaleY
                mShapeMatrix1.scaleX = scaleY
                // Same rule on x: the opposite vertical edge, one down-rectangle width from the
                // down point, stays where it was.
                mShapeMatrix1.offsetX =
                    (if (isLRScale) mDownRect.width() - scaleY * mDownRect.width() else scaleY * mDownRect.width() - mDownRect.width()) + mDownX - mDownX * mShapeMatrix1.scaleX
                mShapeMatrix1.offsetY = imageY - mDownY * mShapeMatrix1.scaleY
            }
        }
        // An axis that was not dragged or whose scale was rejected keeps the last accepted value
        // (identity right after checkEdgeScale), so a too-small scale freezes that axis instead of
        // resetting it.
        if (!isX) {
            mShapeMatrix1.offsetX = mShapeMatrix.offsetX
            mShapeMatrix1.scaleX = mShapeMatrix.scaleX
        }
        if (!isY) {
            mShapeMatrix1.offsetY = mShapeMatrix.offsetY
            mShapeMatrix1.scaleY = mShapeMatrix.scaleY
        }
        mLastShapeMatrix.set(mShapeMatrix1)
        mShapeMatrix.set(mShapeMatrix1)
        // The transform is pushed only when an axis changed, but UP always passes so the release
        // is reported to the manager.
        if (isX || isY || eventType == MotionEvent.ACTION_UP) {
            MoveAndZoomAction.handleTransform(manager, mBaseRect, eventType, null, mShapeMatrix1)
            if (eventType != MotionEvent.ACTION_UP) {
                manager.handleSelectedMove(mSelector!!.getRect())
            } else {
                manager.handleSelectedRelease(mSelector!!.getRect())
            }
        }
        // A fresh MoveAndZoomAction holding the final matrix and the selected materials is
        // recorded on the selector's page, or on the current page if the selector has none.
        if (eventType == MotionEvent.ACTION_UP) {
            val moveAndZoomAction = MoveAndZoomAction(manager)
            moveAndZoomAction.setShapeMatrix(mShapeMatrix)
            moveAndZoomAction.materials.addAll(getSelections())
            manager.addAction(if (mSelector!!.getPage() != null) mSelector!!.getPage() else manager.getCurrentPage(),
                moveAndZoomAction)
        }
    }

    /**
     * Handles a width drag on a single selected MultiText, which applies only when both the 0x200
     * and 0x100 bits are hit; otherwise returns false so handleEdgeScale scales instead. The new
     * width is the down width plus the x drag, at least 10, divided by the text's scale. Example:
     * down width 200, drag from x 500 to 460, scale 2: w = 160 and setTextWidth(80). During the
     * drag text and selector are drawn on the cleared working canvas. On UP or CANCEL the open
     * MultiTextWidthAction gets the final width and is recorded.
     */
    private fun handleTextEdgeScale(manager: PanelManager, eventType: Int, imageX: Float, imageY: Float): Boolean {
        val list = manager.getSelectedMaterials()
        if (list.size != 1) return false
        val m = list[0]
        if (m !is MultiText) return false
        if (clickEvent and 0x200 != 0 && clickEvent and 0x100 != 0) {
            var w = imageX - mDownX + mDownRect.width()
            if (w < 10f) w = 10f
            m.setTextWidth(w / m.scale)
            mSelector!!.setRect(m.rect())
            val canvas = manager.getWorkingCanvas()
            PanelUtils.cleanCanvas(canvas)
            val matrix = manager.getShapeMatrix()
            m.draw(canvas, matrix)
            mSelector!!.draw(canvas, matrix)
            if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL) {
                if (multiTextWidthAction != null) {
                    multiTextWidthAction!!.afterWidth = m.getTextWidth()
                    multiTextWidthAction!!.text = m
                    manager.addAction(manager.getCurrentPage(), multiTextWidthAction)
                    multiTextWidthAction = null
                }
                m.valid()
                mSelector!!.valid()
                manager.setDrawSelector(true)
                manager.reDrawWidthPadding(mSelector!!.getRect())
            } else {
                manager.drawScreen()
            }
            return true
        }
        return false
    }

    /**
     * Returns the selected material when exactly one is selected and it is a MultiText, else null.
     */
    private fun isTextMode(manager: PanelManager): MultiText? {
        val list = manager.getSelectedMaterials()
        if (list.size != 1) return null
        return if (list[0] is MultiText) list[0] as MultiText else null
    }

    /**
     * Per-DOWN reset: no handle hit, and the base rectangle taken from the selector, or empty
     * without one.
     */
    private fun prepareStatus() {
        clickEvent = -1
        if (mSelector != null) mBaseRect.set(mSelector!!.getRect())
        else mBaseRect.setEmpty()
    }

    /**
     * Drops the recorded selection after clearing each material's selected flag. In a continuous
     * fixed-page view showing more than one page, materials pulled in from other pages are
     * returned. When actions were recorded after the selection ended, each goes to the page
     * findPageForMaterial now reports for it. Otherwise each goes back to its source page at its
     * recorded index with its shift undone. In other views the records are simply cleared. With no
     * records nothing else happens.
     */
    fun clearSelectionMaterials() {
        for (page in selectionMaterials.keys) {
            val materials = selectionMaterials[page]
            if (materials != null) {
                for (record in materials) {
                    record.material.setSelected(false)
                }
            }
        }

        if (!selectionMaterials.isEmpty()) {
            // Action count now, compared with beforeActionIndex below.
            val curIndex = getPanelManager().getActions().size()
            val newPage = getPanelManager().getCurrentPage()
            // Without a current page there is nowhere to take materials from, so the records are
            // just dropped.
            if (newPage == null) {
                selectionMaterials.clear()
                return
            }
            val pageIndex = getPanelManager().getCurrentPageIndex()
            if (getPanelManager().isFixedPageMode()
                && getPanelManager().isContinuousFixedPages()
                && !getPanelManager().isSinglePageView()
            ) {
                // Actions were added after the selection ended, so materials may no longer sit
                // where the records say.
                if (curIndex != beforeActionIndex) {
                    newPage.setReady(true)
                    // No current layer: records are dropped without moving anything.
                    val curLayer = newPage.getCurrentLayer() ?: run {
                        selectionMaterials.clear(); return
                    }
                    val clearMatrix = ShapeMatrix(getPanelManager().getShapeMatrix())
                    for (onPage in selectionMaterials.keys) {
                        // Pages the manager no longer knows are skipped.
                        if (getPanelManager().pageIndexOf(onPage) < 0) continue
                        val mts = selectionMaterials[onPage]
                        if (mts == null || mts.isEmpty()) continue
                        // A group whose first record has index -2 or -3 is a reorder to the head
                        // or tail of the layer; the inserts below put -2 first and -3 last.
                        val isMoveToHeader =
                            mts[0].materialIndex == -2 || mts[0].materialIndex == -3
                        for (record in mts) {
                            // Index of the page the material belongs to now, compared below with
                            // the index of the page that currently holds it.
                            val recordPage = getPanelManager()
                                .findPageForMaterial(pageIndex, record.material, false)
                            var recordPageIndex = pageIndex
                            var pageFoundForRecord = false
                            var anotherPage: Page? = null
                            // Finds the holder: the current layer first, then the selector's page,
                            // then the page createPageFromMaterial returns.
                            if (curLayer.materials.contains(record.material)) {
                                pageFoundForRecord = true
                                recordPageIndex = pageIndex
                                anotherPage = newPage
                            }
                            if (!pageFoundForRecord && mSelector != null && mSelector!!.getPage() != null && mSelector!!.getPage()!!.getCurrentMaterials().contains(record.material)) {
                                pageFoundForRecord = true
                                recordPageIndex = getPanelManager().pageIndexOf(mSelector!!.getPage())
                                anotherPage = mSelector!!.getPage()
                            }
                            if (!pageFoundForRecord) {
                                anotherPage = getPanelManager().createPageFromMaterial(record.material, pageIndex)
                                XLog.dbg("fp: " + getPanelManager().pageIndexOf(anotherPage))
                                if (anotherPage != null) {
                                    pageFoundForRecord = true
                                    recordPageIndex = getPanelManager().pageIndexOf(anotherPage)
                                }
                            }
                            // Only a material whose target page differs from its holder is moved;
                            // the rest go to the reorder branch.
                            if (recordPage != recordPageIndex) {
                                val targetPage = getPanelManager().getPage(recordPage)
                                if (targetPage != null) {
                                    val targetLayer =
                                        targetPage.getLayers().getOrNull(record.layerIndex)
                                    if (targetLayer != null) {
                                        // clearMatrix1 ends up as the matrix of the page the
                                        // material was removed from, defaulting to the panel
                                        // matrix.
                                        val clearMatrix1 = ShapeMatrix(clearMatrix)
                                        var removed = false
                                        if (pageFoundForRecord && anotherPage != null) {
                                            clearMatrix1.set(anotherPage.getMatrixFor(getPanelManager()))
                                            anotherPage.getCurrentMaterials().remove(record.material)
                                            removed = true
                                        }
                                        // If no holder was found, removal is tried on the current
                                        // layer, then on the page createPageFromMaterial returns,
                                        // then on the recorded source page, stopping at the first
                                        // success.
                                        var result = removed
                                        if (!removed) {
                                            result = curLayer.materials.remove(record.material)
                                            XLog.dbg("remove result: " + result)
                                            if (!result) {
                                                val findPage = getPanelManager()
                                                    .createPageFromMaterial(record.material, pageIndex)
                                                result = findPage?.getCurrentMaterials()?.remove(record.material) ?: false
                                                if (result && findPage != null) clearMatrix1.set(findPage.getMatrixFor(getPanelManager()))
                                                XLog.dbg("findPage: $findPage, $result, ${getPanelManager().pageIndexOf(findPage)}")
                                                if (!result) {
                                                    result = onPage.getCurrentMaterials().remove(record.material)
                                                    if (result) clearMatrix1.set(onPage.getMatrixFor(getPanelManager()))
                                                }
                                            }
                                        }
                                        // Shift by the difference between the target page's and
                                        // the holder page's matrix offsets, converted with
                                        // toImageWidth: both axes in double-page mode, y when
                                        // pages scroll vertically, x otherwise.
                                        val offsetMatrix = ShapeMatrix()
                                        if (getPanelManager().isDoublePageMode()) {
                                            offsetMatrix.offsetY = targetPage.getMatrixFor(getPanelManager()).offsetY - clearMatrix1.offsetY
                                            offsetMatrix.offsetY = getPanelManager().toImageWidth(offsetMatrix.offsetY)
                                            offsetMatrix.offsetX = targetPage.getMatrixFor(getPanelManager()).offsetX - clearMatrix1.offsetX
                                            offsetMatrix.offsetX = getPanelManager().toImageWidth(offsetMatrix.offsetX)
                                        } else if (getPanelManager().actualSwipeVertical()) {
                                            offsetMatrix.offsetY = targetPage.getMatrixFor(getPanelManager()).offsetY - clearMatrix1.offsetY
                                            offsetMatrix.offsetY = getPanelManager().toImageWidth(offsetMatrix.offsetY)
                                        } else {
                                            offsetMatrix.offsetX = targetPage.getMatrixFor(getPanelManager()).offsetX - clearMatrix1.offsetX
                                            offsetMatrix.offsetX = getPanelManager().toImageWidth(offsetMatrix.offsetX)
                                        }
                                        // The material is added to the target layer only if it was
                                        // actually removed, so it is never listed on two pages;
                                        // index 0 on a non-empty layer and -2 insert it first,
                                        // anything else appends.
                                        if (result) {
                                            if (record.materialIndex == 0 && !targetLayer.materials.isEmpty()) {
                                                targetLayer.materials.add(0, record.material)
                                            } else if (record.materialIndex == -2) {
                                                if (!targetLayer.materials.isEmpty()) {
                                                    targetLayer.materials.add(0, record.material)
                                                } else {
                                                    targetLayer.materials.add(record.material)
                                                }
                                            } else {
                                                targetLayer.materials.add(record.material)
                                            }
                                            targetPage.setReady(true)
                                            record.material.doTransform(offsetMatrix)
                                        }
                                    }
                                }
                            } else {
                                // Same page: only reorder groups are moved, within the holder
                                // page's current materials, to the front for -2 or the end
                                // otherwise.
                                if (!isMoveToHeader) continue
                                if (onPage.getCurrentMaterials().contains(record.material)) {
                                    onPage.getCurrentMaterials().remove(record.material)
                                    if (record.materialIndex == -2) {
                                        onPage.getCurrentMaterials().add(0, record.material)
                                    } else {
                                        onPage.getCurrentMaterials().add(record.material)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No action since the selection: each material returns to its source page.
                    for (page in selectionMaterials.keys) {
                        val records = selectionMaterials[page]
                        if (records == null || records.isEmpty()) continue
                        XLog.dbg("Current: " + getPanelManager().getCurrentPageIndex() + " @ " + getPanelManager().pageIndexOf(page))
                        val isMoveToHeader =
                            records[0].materialIndex == -2 || records[0].materialIndex == -3
                        // Materials whose source is the current page never moved, so they are
                        // skipped unless the group is a reorder.
                        if (!(newPage == page && !isMoveToHeader)) {
                            for (record in records) {
                                val layer = page.getLayers().getOrNull(record.layerIndex)
                                if (layer == null) continue
                                // Undo the shift applied when the material was pulled into the
                                // current page, which the record's offsets hold; e.g. a recorded
                                // offsetY of -600 becomes a +600 shift here.
                                val offsetMatrix = ShapeMatrix()
                                if (getPanelManager().isDoublePageMode()) {
                                    offsetMatrix.offsetY = -record.offsetY
                                    offsetMatrix.offsetX = -record.offsetX
                                } else if (getPanelManager().actualSwipeVertical()) {
                                    offsetMatrix.offsetY = -record.offsetY
                                } else {
                                    offsetMatrix.offsetX = -record.offsetX
                                }
                                record.material.doTransform(offsetMatrix)
                                // An index outside the layer, including -1 from a failed lookup,
                                // appends, or puts the material first for -2 on a non-empty layer;
                                // a valid index restores its original position.
                                if (record.materialIndex < 0 || record.materialIndex >= layer.materials.size) {
                                    // For reorders the material is first taken out of its layer,
                                    // or out of the page createPageFromMaterial returns, so it is
                                    // not listed twice after the insert.
                                    if (isMoveToHeader) {
                                        val rIndex = layer.materials.indexOf(record.material)
                                        XLog.dbg("#remove rIndex: $rIndex")
                                        if (rIndex >= 0) {
                                            layer.materials.removeAt(rIndex)
                                        } else {
                                            val rPage = getPanelManager().createPageFromMaterial(record.material, pageIndex)
                                            if (rPage != null) XLog.dbg("remove >> " + rPage.getCurrentMaterials().remove(record.material))
                                        }
                                    }
                                    if (record.materialIndex == -2 && !layer.materials.isEmpty()) {
                                        layer.materials.add(0, record.material)
                                    } else {
                                        layer.materials.add(record.material)
                                    }
                                } else {
                                    if (isMoveToHeader) {
                                        val rIndex = layer.materials.indexOf(record.material)
                                        if (rIndex >= 0) {
                                            layer.materials.removeAt(rIndex)
                                        } else {
                                            val rPage = getPanelManager().createPageFromMaterial(record.material, pageIndex)
                                            if (rPage != null) XLog.dbg("remove >> " + rPage.getCurrentMaterials().remove(record.material))
                                        }
                                    }
                                    layer.materials.add(record.materialIndex, record.material)
                                }
                                newPage.setReady(true)
                                page.setReady(true)
                                // For normal records the copy held by the current page is removed,
                                // starting with the layer at the recorded layer index and falling
                                // back when it is not there.
                                if (!isMoveToHeader) {
                                    val hit = newPage.getLayers().getOrNull(record.layerIndex)
                                    var result = hit?.materials?.remove(record.material)
                                    if (result != true) {
                                        val findPage = getPanelManager()
                                            .createPageFromMaterial(record.material, pageIndex)
                                        result = findPage?.getCurrentMaterials()?.remove(record.material)
                                        if (result != true) {
                                            result = page.getCurrentMaterials().remove(record.material)
                                        }
                                    }
                                    XLog.dbg("remove: $result")
                                }
                            }
                        }
                    }
                }
                selectionMaterials.clear()
            } else {
                selectionMaterials.clear()
            }
            // Flags the panel as changed whenever records were handled.
            getPanelManager().setDirty(true)
        }
    }

    /**
     * Forwards to the current move handler, if a drag inside the selection has created one.
     */
    fun dragSelection() {
        mMoveAction?.handleDrag()
    }

    /**
     * Returns the inherited materials list itself, so later changes to the selection show through.
     */
    fun getSelections(): List<Material> = materials
    fun hasSelected(): Boolean = mHasSelected

    /**
     * Routes one touch event through the cases in order: a locked single image, a single shape's
     * ShapeSelectAction, handle hits, a drag inside the current selection, and finally a new
     * selection stroke. The first case that applies returns true and the rest are skipped. Returns
     * false only without a Selector, when ShapeSelectAction is not set up for a later non-DOWN
     * event, or without a current page while a stroke is processed.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        val list = manager.getMaterials()
        val action = event.actionMasked
        val sx = event.x
        val sy = event.y
        if (mSelector == null) return false
        val x = manager.toImagePosX(sx)
        val y = manager.toImagePosY(sy)
        val ms = manager.getSelectedMaterials()
        // A locked image selected alone swallows every event; an UP outside its rectangle drops
        // the selection and redraws around it.
        if (ms != null && ms.size == 1) {
            val image = ms[0]
            if (image is Image) {
                if (image.isLocked()) {
                    if (PanelManager.isUpEvent(action) && !image.rect().contains(x.toInt(), y.toInt())) {
                        manager.getSelectionManager().clearSelection()
                        manager.handleSelectedRelease(null)
                        manager.reDrawAroundMaterial(image)
                        manager.drawScreen()
                    }
                    return true
                }
            }
        }
        // On DOWN, state from the previous gesture is reset and the selection under the finger, if
        // any, is remembered in screen coordinates.
        if (action == MotionEvent.ACTION_DOWN) {
            shapeSelectAction = null
            prepareStatus()
            beforeHasSelection = manager.getTouchEventManager().hasSelectionAtTouch()
            if (beforeHasSelection) {
                downSelectionRect.set(manager.getSelectionManager().getSelectionRect())
                manager.rectToScreenPos(downSelectionRect)
            }
            downX = sx
            downY = sy
            val ms = manager.getSelectedMaterials()
            if (ms.size == 1) {
                val drawable = ms[0]
                if (drawable is ShapeTool) {
                    // decide whether this shape is handled by ShapeSelectAction
                    var useShapeSelect = true
                    // Bezier and circle shapes always use it. Other shapes skip it when the event
                    // has a device name, the path is closed or it has fewer than two points,
                    // unless it is a WaveTool or an open two-point line. Example: an open
                    // five-point polyline from a named device skips it; a closed polygon skips it
                    // from any device.
                    if (drawable !is BezierTool && drawable !is CircleTool) {
                        if ((event.device?.name != null || drawable.closePath || drawable.pointSize() < 2)
                            && drawable !is WaveTool
                            && (drawable.closePath || drawable.pointSize() != 2)
                        ) {
                            useShapeSelect = false
                        }
                    }
                    if (useShapeSelect) {
                        shapeSelectAction = ShapeSelectAction(manager)
                        // ShapeSelectAction is kept only if it consumes the DOWN; later events
                        // then go to it first.
                        if (shapeSelectAction!!.onTouch(manager, event)) return true
                        shapeSelectAction = null
                    }
                }
            }
        }
        if (action == MotionEvent.ACTION_MOVE && manager.isSelected()) manager.removeLongMessage()
        if (shapeSelectAction != null) {
            if (shapeSelectAction!!.onTouch(manager, event)) {
                // When the shape gesture ends and the mode is not 3, the shape is deselected and
                // the area around it redrawn; the list is copied before clearing so its first
                // entry can still be read.
                if (PanelManager.isUpEvent(action) && manager.getMode() != 3) {
                    val selectedMaterials = ArrayList(manager.getSelectedMaterials())
                    manager.getSelectionManager().clearSelection()
                    manager.handleSelectedRelease(null)
                    if (selectedMaterials.size >= 1) {
                        val material = selectedMaterials[0]
                        if (material is ShapeTool) {
                            manager.reDrawWidthPadding(material.rect())
                        }
                    }
                }
                return true
            }
        }
        // Handles are hit-tested only on DOWN with an active selector, and never for an event
        // whose source is -1.
        if (event.source != -1 && action == MotionEvent.ACTION_DOWN && mSelector != null && mSelector!!.isActive()) {
            if (checkEdgeScale(sx, sy, x, y)) return true
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // 128..2047 covers the edge bits 0x80 to 0x400 in any mix; a text-width drag takes
            // priority over scaling.
            if (clickEvent > 127 && clickEvent < 2048) {
                val isText = handleTextEdgeScale(manager, action, x, y)
                if (isText) return true
                handleEdgeScale(manager, action, x, y)
            }
        }
        // Any handle hit owns the rest of the gesture: DOWN prepares the width drag or the move
        // and zoom, UP clears the hit, and every event is consumed.
        if (clickEvent != -1) {
            mLastX = x; mLastY = y; mLastScreenX = sx; mLastScreenY = sy
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // For the text-width handle the text and selector are marked invalid and drawn
                    // on the working canvas, the old width is saved for undo, and the panel is
                    // redrawn around the text with selector drawing switched off for that one
                    // call.
                    if (isTextMode(manager) != null && clickEvent and 0x200 != 0 && clickEvent and 0x100 != 0) {
                        manager.handleSelectedRelease(null)
                        val mt = manager.getSelectedMaterials()[0] as MultiText
                        mt.unvalid(); mSelector!!.unvalid()
                        val canvas = manager.getWorkingCanvas()
                        PanelUtils.cleanCanvas(canvas)
                        val matrix = manager.getShapeMatrix()
                        mt.draw(canvas, matrix); mSelector!!.draw(canvas, matrix)
                        multiTextWidthAction = MultiTextWidthAction()
                        multiTextWidthAction!!.beforeWidth = mt.getTextWidth()
                        manager.setDrawSelector(false)
                        manager.reDrawWidthPadding(mt.rect())
                        manager.setDrawSelector(true)
                    } else {
                        MoveAndZoomAction.preHandle(manager, action)
                    }
                }
                MotionEvent.ACTION_UP -> clickEvent = -1
            }
            return true
        }
        // A touch inside the selection, in screen coordinates, starts a drag; in continuous
        // multi-page views the rectangle is mapped with the selected page's matrix and that page
        // becomes current.
        if (mSelector != null && mSelector!!.isActive()) {
            val rect = Rect(mSelector!!.getRect())
            if (manager.isContinuousFixedPages() && !manager.isSinglePageView()) {
                val page = manager.getPage(mSelector!!.getSelectedPageIndex())
                if (page != null) {
                    manager.rectToScreenPos(rect, page.getMatrixFor(manager))
                    manager.setPageAndDirty(mSelector!!.getSelectedPageIndex())
                } else manager.rectToScreenPos(rect)
            } else manager.rectToScreenPos(rect)
            if (mInAction || rect.contains(sx.toInt(), sy.toInt())) {
                mInAction = true
                manager.setStatus(9)
                // A new MoveAndZoomAction per DOWN, seeded with the current selection.
                if (mMoveAction == null || action == MotionEvent.ACTION_DOWN) {
                    mMoveAction = MoveAndZoomAction(manager).also { it.setSelected(materials) }
                }
                mMoveAction!!.onTouch(manager, event)
                if (action == MotionEvent.ACTION_UP) {
                    mInAction = false
                    val mt = isTextMode(manager)
                    // Double-tap detection on a single text that was already selected: a tap stays
                    // within 10 dp of the DOWN and lasts under 800 ms, and two taps within 800 ms
                    // open the editor. Example: taps ending at 1000 and 1500 both qualify, so the
                    // second opens editing and lastDownUpTime returns to 0.
                    if (beforeHasSelection && manager.getStatus() == 9 && mt != null) {
                        val distance = Utils.pointDistance(sx, sy, downX, downY)
                        if (downUpMaxDistance < 0f) downUpMaxDistance = Utils.dpiTopixel(manager.getContext(), 10).toFloat()
                        val time = if (distance < downUpMaxDistance && event.eventTime - event.downTime < 800) {
                            val ct = Utils.currentTime()
                            if (ct - lastDownUpTime < 800) {
                                manager.getOnEditTextListener()?.let { listener ->
                                    manager.getTouchEventManager().dismissEdit()
                                    listener.onEditText(mt, 0)
                                }
                                0L
                            } else ct
                        } else 0L
                        lastDownUpTime = time
                    } else {
                        XLog.dbg("select : " + manager.pageIndexOf(if (mSelector != null) mSelector!!.getPage() else null))
                        manager.handleSelectedRelease(mSelector!!.getRect())
                    }
                } else manager.handleSelectedReleaseWithoutSetPage(null)
                return true
            }
        }
        // A DOWN outside the selection starts over: records are cleared, and a previous
        // selection's area is redrawn, widened to at least four edge sizes, when the touch went
        // down on the selected page, or the whole panel otherwise.
        if (action == MotionEvent.ACTION_DOWN) {
            materials.clear()
            clearSelectionMaterials()
            if (mSelector != null && manager.isSelected()) {
                manager.getSelectionManager().clearSelection()
                val rect = Rect(mSelector!!.getRect())
                if (rect.width() < mSelector!!.getEdgeSize() * 4) rect.right = rect.left + mSelector!!.getEdgeSize() * 4
                mSelector!!.clearSelection()
                if (manager.getTouchDownPage() == mSelector!!.getSelectedPageIndex()) manager.reDrawWidthPadding(rect)
                else manager.reDraw()
            }
            mSelector!!.reset()
            mHasSelected = false
            mRefresh = false
            manager.getSelectionManager().clearSelection()
        }
        // Every event goes to the selector so it can extend the stroke; DOWN only records the
        // start point.
        mSelector!!.onTouchDown(sx, sy, event)
        if (action == MotionEvent.ACTION_DOWN) {
            mLastX = x; mLastY = y; mLastScreenX = sx; mLastScreenY = sy
            return true
        }
        val len = list.size
        // Each MOVE and the UP test the segment from the previous point to the current one against
        // materials.
        val rect = PanelUtils.buildRect(mLastX.toInt(), mLastY.toInt(), x.toInt(), y.toInt())
        val srect = Rect()
        val currentPage = manager.getCurrentPage() ?: return false
        val sm = ShapeMatrix(manager.getShapeMatrix())
        // Continuous fixed-page view showing several pages: materials on every visited page are
        // tested, each in that page's own image space.
        val fixedPages = manager.isFixedPageMode() && !manager.isSinglePageView() && manager.isContinuousFixedPages()
        if (fixedPages) {
            val sx1 = mLastScreenX; val sy1 = mLastScreenY
            val sx2 = manager.toScreenPosX(x); val sy2 = manager.toScreenPosY(y)
            val sselectRect = Rect(rect)
            manager.rectToScreenPos(sselectRect)
            val curLayerIndex = manager.getCurrentLayerIndex()
            val currentPageIndex = manager.getCurrentPageIndex()
            val matrix = manager.getShapeMatrix()
            manager.iterateContinuousPages(currentPageIndex, true, matrix, true, true) { p, matrixNew, delta ->
                val removingList = ArrayList<Pair<Material, Int>>()
                // Screen endpoints are mapped through each page's matrix so the same stroke is
                // tested on every page.
                val ix1 = manager.toImagePosX(sx1, matrixNew); val iy1 = manager.toImagePosY(sy1, matrixNew); val ix2 = manager.toImagePosX(sx2, matrixNew); val iy2 = manager.toImagePosY(sy2, matrixNew)
                val rect2 = Rect(sselectRect)
                manager.rectToImagePos(rect2, matrixNew)
                val materials = p.getCurrentMaterials()
                for (m in materials) {
                    if (!m.isSelected() && manager.canBeSelected(m) && (true || m !is Pen) && m.isValid() && !m.isSelected() && (m !is Pen || m.intersect(rect2)) && m.isCross(ix1, iy1, ix2, iy2)) {
                        mRefresh = true
                        val sm2 = ShapeMatrix()
                        var offsetX2 = 0f; var offsetY2 = 0f; var mi2 = -1
                        // A hit on another page is added to the current page and shifted by the
                        // offset difference between the pages; its old index and the shift go into
                        // the record for clearSelectionMaterials. Removal from the source page
                        // waits until after the loop so the list being iterated is not changed.
                        if (currentPage != p) {
                            mi2 = p.getCurrentMaterials().indexOf(m)
                            removingList.add(Pair(m, mi2))
                            currentPage.getCurrentMaterials()?.add(m)
                            p.setReady(true)
                            // Example of the shift: with the current matrix offsetY 0 and the
                            // other page's at 1200, sm2.offsetY is -1200 before toImageWidth
                            // converts it.
                            if (getPanelManager().isDoublePageMode()) {
                                sm2.offsetY -= matrixNew.offsetY - sm.offsetY
                                sm2.offsetY = manager.toImageWidth(sm2.offsetY)
                                sm2.offsetX -= matrixNew.offsetX - sm.offsetX
                                sm2.offsetX = manager.toImageWidth(sm2.offsetX)
                                offsetY2 = sm2.offsetY; offsetX2 = sm2.offsetX
                            } else if (getPanelManager().actualSwipeVertical()) {
                                sm2.offsetY -= matrixNew.offsetY - sm.offsetY
                                sm2.offsetY = manager.toImageWidth(sm2.offsetY)
                                offsetY2 = sm2.offsetY
                            } else {
                                sm2.offsetX -= matrixNew.offsetX - sm.offsetX
                                sm2.offsetX = manager.toImageWidth(sm2.offsetX)
                                offsetX2 = sm2.offsetX
                            }
                            m.doTransform(sm2)
                        }
                        addSelection(m, p, offsetX2, offsetY2, mi2)
                        val r = m.rect(); manager.rectToScreenPos(r); manager.rectToImagePos(r, sm)
                    }
                }
                for (entry in removingList) {
                    p.getCurrentMaterials().remove(entry.first)
                }
                false
            }
        } else {
            // Single-page case: current-page materials are tested from the last in the list to the
            // first, in image coordinates.
            for (i in len - 1 downTo 0) {
                val m = list[i]
                if (m.isValid() && !m.isSelected() && (m !is Pen || m.intersect(rect)) && manager.canBeSelected(m) && m.isCross(mLastX, mLastY, x, y)) {
                    addSelection(m, currentPage); val r = m.rect(); srect.union(r)
                    r.left = manager.toScreenPosX(r.left.toFloat()).toInt(); r.top = manager.toScreenPosY(r.top.toFloat()).toInt()
                    r.right = manager.toScreenPosX(r.right.toFloat()).toInt(); r.bottom = manager.toScreenPosY(r.bottom.toFloat()).toInt()
                    mHasSelected = true; mRefresh = true
                }
            }
        }
        // On UP the stroke is finished and the collected result decides the selection.
        if (action == MotionEvent.ACTION_UP) {
            MoveAndZoomAction.release()
            val selectNow = ArrayList<Material>()
            var selected: List<Material> = selectNow
            var page = manager.getTouchDownPage()
            var onSelectedPage = false
            // When isOnSelectedPage is false, materials come from collectMaterialsByPage, keyed by
            // page index.
            if (!mSelector!!.isOnSelectedPage(manager)) {
                val retMap = mSelector!!.collectMaterialsByPage(manager)
                if (retMap.isNotEmpty()) {
                    // Fixed multi-page view: every page's materials are pulled into the current
                    // page with the same shift as on MOVE.
                    if (fixedPages) {
                        for (i in retMap.keys) {
                            val p = manager.getPage(i) ?: continue
                            val sm2 = ShapeMatrix(p.getMatrixFor(manager))
                            for (m in retMap[i] ?: continue) {
                                val sm3 = ShapeMatrix()
                                var offsetX2 = 0f; var offsetY2 = 0f; var mi2 = -1
                                if (currentPage != p) {
                                    mi2 = p.getCurrentMaterials().indexOf(m)
                                    p.getCurrentMaterials().remove(m)
                                    currentPage.getCurrentMaterials()?.add(m)
                                    p.setReady(true)
                                    if (getPanelManager().isDoublePageMode()) {
                                        sm3.offsetX -= sm2.offsetX - sm.offsetX
                                        sm3.offsetX = manager.toImageWidth(sm3.offsetX)
                                        offsetX2 = sm3.offsetX
                                        sm3.offsetY -= sm2.offsetY - sm.offsetY
                                        sm3.offsetY = manager.toImageWidth(sm3.offsetY)
                                        offsetY2 = sm3.offsetY
                                    } else if (getPanelManager().actualSwipeVertical()) {
                                        sm3.offsetY -= sm2.offsetY - sm.offsetY
                                        sm3.offsetY = manager.toImageWidth(sm3.offsetY)
                                        offsetY2 = sm3.offsetY
                                    } else {
                                        sm3.offsetX -= sm2.offsetX - sm.offsetX
                                        sm3.offsetX = manager.toImageWidth(sm3.offsetX)
                                        offsetX2 = sm3.offsetX
                                    }
                                    m.doTransform(sm3)
                                }
                                selectNow.add(m); addSelection(m, p, offsetX2, offsetY2, mi2)
                            }
                        }
                    } else {
                        // Otherwise one page's list is used: the current page's if something is
                        // already selected; else the touch-down page, the current page, or the
                        // first key, switching to that page where needed.
                        if (mHasSelected) {
                            if (retMap.containsKey(manager.getCurrentPageIndex())) selected = retMap[manager.getCurrentPageIndex()]!!
                        } else {
                            if (retMap.containsKey(page)) {
                                selected = retMap[page]!!; mSelector!!.setSelectedPageIndex(page); mSelector!!.setPage(manager.getPage(page)); manager.setPageAndDirty(page)
                            } else if (retMap.containsKey(manager.getCurrentPageIndex())) {
                                selected = retMap[manager.getCurrentPageIndex()]!!
                            } else if (retMap.isNotEmpty()) {
                                val keyIter = retMap.keys.iterator()
                                if (keyIter.hasNext()) {
                                    page = keyIter.next()
                                    selected = retMap[page]!!
                                    mSelector!!.setSelectedPageIndex(page)
                                    mSelector!!.setPage(manager.getPage(page))
                                    manager.setPageAndDirty(page)
                                }
                            }
                        }
                    }
                } else {
                    // Nothing collected: the touch-down page becomes the selector's page.
                    mSelector!!.setSelectedPageIndex(page)
                }
            } else {
                onSelectedPage = true
            }
            if (selected.size > 0) {
                if (!fixedPages) {
                    for (material in selected) {
                        addSelection(material, currentPage)
                    }
                }
                mHasSelected = true; mRefresh = true
            }
            // With nothing selected yet, or on the selected page, findMaterial looks for a tapped
            // material. A continuous fixed-page view tries the touch-down page, then the page
            // before and after, the neighbours only when page is at least 1.
            if (!mHasSelected || onSelectedPage) {
                var m = mSelector!!.findMaterial(manager, page)
                XLog.dbg("find first: $page, ${manager.getCurrentLayerIndex()}, $m")
                if (!manager.isSinglePageView() && manager.isFixedPageMode()) {
                    if (manager.isContinuous() && m != null) {
                        manager.setPageAndDirty(page)
                    } else if (manager.isContinuous() && m == null && page >= 1) {
                        m = mSelector!!.findMaterial(manager, page - 1)
                        if (m != null) { manager.setPageAndDirty(page - 1) }
                        else if (page + 1 < manager.pageCount()) {
                            m = mSelector!!.findMaterial(manager, page + 1)
                            if (m != null) { manager.setPageAndDirty(page + 1) }
                        }
                    }
                }
                if (m != null && m !is Selector) {
                    // On the selected page a tap replaces the selection with the found material
                    // alone.
                    if (onSelectedPage) {
                        for (material in getSelections()) material.setSelected(false)
                        m.setSelected(true); setSelect(listOf(m))
                    }
                    mHasSelected = true; mRefresh = true
                    manager.getCurrentPage()?.let { addSelection(m, it) }
                    mSelector!!.refresh()
                }
            }
            mSelector!!.setDrawing(true)
            // Redraw on a new thread when the panel draws slowly, marking it busy meanwhile.
            if (mRefresh) {
                mSelector!!.refresh()
                if (manager.isSlowDraw()) {
                    Utils.runInNewThread {
                        manager.setBusy(true)
                        manager.reDrawWidthPadding(mSelector!!.getRect())
                        manager.setBusy(false)
                    }
                } else manager.reDrawWidthPadding(mSelector!!.getRect())
            }
            // Nothing selected: a stroke no wider or taller than 13 dp, with no prior selection,
            // counts as a tap on empty space. It calls handleSelectedMenu at the touch point, or
            // sets panel mode 0 when selectedClick is 1, skipped while document OCR runs in the
            // background. Any other empty stroke resets the selector and redraws where the old
            // selection was.
            if (!mHasSelected) {
                manager.setOperating(false)
                val it = mSelector!!.getRealRect()
                val dotsize = Utils.dpiTopixel(manager.getContext(), 13)
                if (!beforeHasSelection && it.width() <= dotsize && it.height() <= dotsize) {
                    val menuMode = manager.getNoteUserData().selectedClick
                    val documentSelectAction = manager.getDocumentSelectAction()
                    if (documentSelectAction == null || !documentSelectAction.getOcrInBackground()) {
                        if (menuMode == 1) manager.setAllPanelMode(0)
                        else manager.handleSelectedMenu(event.x, event.y)
                    }
                } else {
                    mSelector!!.reset()
                    it.set(downSelectionRect)
                    manager.rectToImagePos(it)
                    manager.reDrawWidthPadding(it)
                    manager.drawScreen()
                }
            } else {
                // Baseline for clearSelectionMaterials: any action recorded after this raises the
                // count past it.
                beforeActionIndex = getPanelManager().getActions().size()
                manager.handleSelectedRelease(mSelector!!.getRect())
            }
        } else mSelector!!.moveSelector(manager, sx, sy)
        mLastX = x; mLastY = y; mLastScreenX = sx; mLastScreenY = sy
        return true
    }

    /**
     * Selecting is not an undoable step; both return an empty rectangle.
     */
    override fun undo(manager: PanelManager): Rect = Rect()
    override fun redo(manager: PanelManager): Rect = Rect()
    override fun doAction(manager: PanelManager, `object`: Material) {}

    /**
     * Clears the selection state; clearSelectionMaterials returns or drops the recorded materials.
     */
    fun reset() {
        materials.clear(); mHasSelected = false; clearSelectionMaterials()
    }

    /**
     * Receives button codes below 99 from a handle hit on DOWN; its return value is not read here.
     */
    interface OnButtonClickListener { fun onButtonClickLisener(event: Int): Boolean }

    fun setOnButtonClickListener(l: OnButtonClickListener?) { mOnButtonClickListener = l }

    /**
     * Replaces the selection with the given materials. Each is searched for on pages pageIndex-3
     * to pageIndex+2 (e.g. 2..7 for page 5), skipping indexes outside the document, and the first
     * page holding it wins. If that page is not the current one, the material is moved into the
     * current page and shifted as in onTouch. Materials outside that window are not selected,
     * though the selector is still marked selected. Returns early without a manager or current
     * page.
     */
    fun setSelect(materials: List<Material>) {
        val pm = getPanelManager() ?: return
        val current = pm.getCurrentPage() ?: return
        mSelector!!.clearSelection()
        mSelector!!.setSelected(true)
        this.materials.clear()
        mHasSelected = true
        val pageIndex = pm.getCurrentPageIndex()
        if (!materials.isEmpty()) {
            mSelector!!.setPage(current)
            mSelector!!.setSelectedPageIndex(pageIndex)
        }
        val sm = ShapeMatrix(getPanelManager().getShapeMatrix())
        for (m in materials) {
            for (page in pageIndex - 3 until pageIndex + 3) {
                if (page < 0 || page >= pm.pageCount()) continue
                val found = pm.getPage(page)
                if (found != null && found.getCurrentMaterials().contains(m)) {
                    val sm2 = ShapeMatrix()
                    var offsetX2 = 0f; var offsetY2 = 0f; var dpIndex2 = -1
                    if (current != found) {
                        dpIndex2 = found.getCurrentMaterials().indexOf(m)
                        found.getCurrentMaterials().remove(m)
                        val ma = found.getMatrixFor(pm)
                        current.getCurrentMaterials()?.add(m)
                        found.setReady(true)
                        if (getPanelManager().isDoublePageMode()) {
                            sm2.offsetY -= ma.offsetY - sm.offsetY; sm2.offsetY = pm.toImageWidth(sm2.offsetY); offsetY2 = sm2.offsetY
                            sm2.offsetX -= ma.offsetX - sm.offsetX; sm2.offsetX = pm.toImageWidth(sm2.offsetX); offsetX2 = sm2.offsetX
                        } else if (getPanelManager().actualSwipeVertical()) {
                            sm2.offsetY -= ma.offsetY - sm.offsetY; sm2.offsetY = pm.toImageWidth(sm2.offsetY); offsetY2 = sm2.offsetY
                        } else {
                            sm2.offsetX -= ma.offsetX - sm.offsetX; sm2.offsetX = pm.toImageWidth(sm2.offsetX); offsetX2 = sm2.offsetX
                        }
                        m.doTransform(sm2)
                    }
                    addSelection(m, found, offsetX2, offsetY2, dpIndex2)
                    // Stops at the first page holding the material so it is recorded only once.
                    break
                }
            }
        }
        mSelector!!.refresh()
    }

    companion object {
        const val RECT_PADDING = 5
        const val SELECT_ALL = 0
        const val SELECT_ONLY_PEN = 1
        const val SELECT_ONLY_IMAGE = 2
        const val SELECT_ONLY_TEXT = 3
    }
}
