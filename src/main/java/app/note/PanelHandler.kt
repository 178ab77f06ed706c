/*
 * Runs a panel's deferred and debounced work on the main looper: touch follow-ups, auto-shape
 * commits, redraws, background changes, laser fading and the snap-back of a continuous page list
 * after scrolling. The schedule and cancel methods post or remove messages keyed by the MSG_
 * constants, and handleMessage dispatches each one to the PanelManager it reaches through a weak
 * reference, doing nothing once that panel is gone. Most schedule methods remove a pending message
 * of the same kind first, so repeated calls push the work later instead of queuing copies. The
 * continuous-scroll branch shares topY, bottomY, pending and the two height fields with
 * updateContinuousBounds, which fills them during a page iteration before the branch reads them.
 */
package app.note

import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.obtenor.paint.PaintView
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.AddMaterialAction
import com.obtenor.paint.action.FunPenAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.CircleTool
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isUp
import app.ocr.ShapeRecognizer
import java.lang.ref.WeakReference

@Suppress("UNUSED_PARAMETER")
class PanelHandler(panel: PanelManager) : Handler(Looper.getMainLooper(), null) {
    var panelRef: WeakReference<PanelManager> = WeakReference(panel)
    /**
     * Screen y of the first page's top, written by updateContinuousBounds only when page 0 is the
     * first page visited and its top lies below the screen top; otherwise it keeps the -1 set
     * before each pass.
     */
    var topY = 0f
    /**
     * Set true before the second continuous-scroll iteration; the first page the runner visits
     * clears it, so it is still true afterwards only if no page was visited.
     */
    var pending = false
    /**
     * Set each continuous-scroll pass to three quarters of the view height, e.g. 1500 for a 2000
     * px tall view.
     */
    var pageThirdHeight = 0f
    /**
     * Set each continuous-scroll pass to a quarter of the view height, e.g. 500 for a 2000 px tall
     * view.
     */
    var pageHalfHeight = 0f
    /**
     * Screen y of the last page's bottom when that bottom is at or below the screen top, else the
     * -1 set before the pass.
     */
    var bottomY = 0f

    fun scheduleClearNetPens() {
        // Removing first makes this a debounce: the clear runs 2000 ms after the latest call, so
        // calls at 0 ms and 1500 ms clear once, at 3500 ms.
        removeMessages(MSG_CLEAR_NET_PENS)
        sendEmptyMessageDelayed(MSG_CLEAR_NET_PENS, 2000)
    }

    fun clearNetPensNow() {
        // Replaces any delayed clear so the clear runs on the next turn of the main loop instead.
        removeMessages(MSG_CLEAR_NET_PENS)
        sendEmptyMessage(MSG_CLEAR_NET_PENS)
    }

    fun schedulePageManagerUpdate() {
        removeMessages(MSG_PAGE_MANAGER_UPDATE)
        // Debounced like the others: the page manager updates only after DELAY_UPDATE_MS (10 s)
        // pass with no further call.
        sendEmptyMessageDelayed(MSG_PAGE_MANAGER_UPDATE, DELAY_UPDATE_MS.toLong())
    }

    fun scheduleLaserFade() {
        // Handling MSG_LASER_FADE calls this again, so the fade steps about every 16 ms until
        // cancelLaserFade removes the pending tick.
        cancelLaserFade()
        sendEmptyMessageDelayed(MSG_LASER_FADE, 16)
    }

    fun cancelLaserFade() {
        removeMessages(MSG_LASER_FADE)
    }

    fun scheduleDragSelection() {
        // Unlike the other schedule methods it does not remove an earlier pending message, so two
        // calls queue two; cancelDragSelection removes all of them.
        sendEmptyMessageDelayed(MSG_DRAG_SELECTION, 1300)
    }

    fun cancelDragSelection() {
        removeMessages(MSG_DRAG_SELECTION)
    }

    fun scheduleMultiTap(arg1: Int) {
        removeMessages(MSG_HANDLE_MULTI_TAP_FUNCTION)
        // arg1 reaches handleMultiTap unchanged after 250 ms, unless a newer call replaces the
        // message first.
        val msg = obtainMessage(MSG_HANDLE_MULTI_TAP_FUNCTION)
        msg.arg1 = arg1
        sendMessageDelayed(msg, 250)
    }

    fun cancelMultiTap() {
        removeMessages(MSG_HANDLE_MULTI_TAP_FUNCTION)
    }

    fun scheduleHandWriteAi() {
        removeMessages(MSG_HAND_WRITE_AI)
        // Recognition starts 800 ms after the latest call; each call restarts the wait.
        sendEmptyMessageDelayed(MSG_HAND_WRITE_AI, 800)
    }

    fun cancelHandWriteAi() {
        removeMessages(MSG_HAND_WRITE_AI)
    }

    /** Recognises the pending strokes now instead of after the delay. */
    fun convertToText() {
        removeMessages(MSG_HAND_WRITE_AI)
        sendEmptyMessage(MSG_HAND_WRITE_AI)
    }

    fun scheduleSingleClick(x: Float, y: Float, delay: Long) {
        removeMessages(MSG_SINGLE_CLICK)
        val msg = obtainMessage(MSG_SINGLE_CLICK)
        // A Message carries only ints, so coordinates travel as tenths: x = 123.47 becomes 1234
        // and is read back as 123.4, dropping digits past one decimal toward zero.
        msg.arg1 = (x * 10).toInt()
        msg.arg2 = (y * 10).toInt()
        sendMessageDelayed(msg, delay)
    }

    fun cancelSingleClick() {
        removeMessages(MSG_SINGLE_CLICK)
    }

    /**
     * Turns the points collected for auto shape into a material, places it on the page judged
     * suitable, records it as an action and redraws the touched area; returns false when nothing
     * is added. The panel must still be reachable, as the reference is read with !!.
     * snapshotSelection is handed to createMaterial unchanged.
     */
    fun commitAutoShape(snapshotSelection: Float): Boolean {
        // Removes a queued quick auto-shape message so the same stroke is not committed a second
        // time from handleMessage.
        removeMessages(MSG_QUICK_AUTO_SHAPE)
        val panel = panelRef.get()!!
        val points = panel.getTouchEventManager().getAutoShapePoints().map { org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()) }
        val bounds = ShapeRecognizer.boundingRect(points)
        // Outside quick mode a stroke whose box is under 10 px in both directions is dropped: 8x9
        // is rejected, 8x12 is kept.
        if (!panel.isQuickAutoShape() && bounds.width() < 10 && bounds.height() < 10) return false
        val material: Material =
            panel.documentHandle.createMaterial(
                points,
                snapshotSelection
            ) ?: return false

        // Pads the stroke box for redraw; only the 4 dp term is multiplied by 4, e.g. pen 3, scale
        // 2 and 4 dp = 8 px give 6 + 32 = 38.
        PanelUtils.rectAddWidth(
            bounds,
            (panel.getPenWidth() * panel.getScale()).toInt() + Utils.dpiTopixel(
                panel.getContext(), 4
            ).toInt() * 4
        )
        val action: Action = AddMaterialAction(material)
        // Links action and material both ways before the material is inserted, so each can reach
        // the other.
        material.addAction(action)
        action.materials.add(material)
        val materialRect = material.rect()
        // The stroke box is moved to screen coordinates before the union with the material's rect,
        // then padded again by penWidth * 2 / scale, e.g. pen 3 at scale 2 adds 3.
        panel.rectToScreenPos(bounds)
        bounds.union(materialRect)
        PanelUtils.rectAddWidth(bounds, (panel.getPenWidth() * 2 / panel.getScale()).toInt())
        Rect()
        action.setAuto()

        // targetPage starts as the current page and is replaced only when the material moves;
        // selectedPage is the same page, required non-null.
        var targetPage = panel.getCurrentPage()
        val selectedPage = panel.getCurrentPage() ?: return false
        val currentIndex = panel.getCurrentPageIndex()
        val pageIndex = panel.findSuitPage(currentIndex, material)
        // two-point shapes stay on the current page while the pen is still down
        var skipTransform = material is ShapeTool && material !is CircleTool && (material as ShapeTool).pointSize() == 2
        // A two-point shape may move to another page only once the last event is an up; a missing
        // last event also keeps it in place.
        if (skipTransform) {
            val lastEvent = panel.getTouchEventManager().getLastEvent()
            skipTransform = lastEvent == null || !lastEvent.isUp()
        }
        // The material moves only when findSuitPage chose another page; the iteration runs
        // ignorePage, which returns false and leaves each page as it is.
        if (currentIndex != pageIndex && !skipTransform) {
            val delta = ShapeMatrix()
            panel.iterateContinuousPages(
                currentIndex, true, delta, true, true,
                PanelManager.ContinuousPageRunner { page, matrix, index ->
                    ignorePage(
                        page, matrix, index
                    )
                })
            val newTarget = panel.getPage(pageIndex)
            if (newTarget != null) {
                val endMatrix = newTarget.getMatrixFor(panel)
                val startMatrix = selectedPage.getMatrixFor(panel)
                // The shift is the difference between the two pages' matrices, converted by
                // toImageWidth; the vertical offset uses the same width conversion.
                val offX = panel.toImageWidth(endMatrix.offsetX - startMatrix.offsetX)
                val offY = panel.toImageWidth(endMatrix.offsetY - startMatrix.offsetY)
                delta.offsetX = offX
                delta.offsetY = offY
                material.doTransform(delta)
                targetPage = newTarget
            }
        }

        // The bottom flag is set before the insert choice below so a marked shape takes the
        // insertMarkMaterial path.
        if (panel.isMarkBottom() && material.isMark() && material is ShapeTool) {
            (material as ShapeTool).setMarkBottom(true)
        }
        // Bottom marks go through insertMarkMaterial; every other material is inserted onto the
        // target page directly.
        if (material.isMark() && material.isBottom()) {
            panel.getMaterialManager().insertMarkMaterial(material, targetPage!!)
        } else {
            panel.getMaterialManager().insertOnPage(targetPage!!, material)
        }
        panel.addAction(targetPage!!, action)
        panel.getCurrentPenAction().clearStatus()
        PaintView.touchUp()
        // Selection and touch indices follow the target page, which may differ from the page the
        // stroke began on.
        val newPageIndex = panel.pageIndexOf(targetPage!!)
        panel.setSelectedPageIndex(newPageIndex)
        panel.setTouchedPageIndex(newPageIndex)
        panel.reDrawWidthPadding(bounds)
        // Quick-mode commits leave setActionDone uncalled.
        if (!panel.isQuickAutoShape()) {
            panel.setActionDone()
        }
        panel.getWorkingCanvas()
        panel.releaseWorkingCanvas()
        // The other panel releases its working canvas and redraws so it shows the new material
        // too.
        if (panel.getOtherPanelManager() != null) {
            panel.getOtherPanelManager()!!.releaseWorkingCanvas()
            panel.getOtherPanelManager()!!.reDraw()
        }
        return true
    }

    override fun handleMessage(msg: Message) {
        // Once the panel is collected, messages are dropped without reaching super.handleMessage.
        val panel = panelRef.get() ?: return
        val what = msg.what
        if (what == MSG_CLEAR_FLAG) {
            val status = panel.getStatus()
            // pendingFlag is cleared only in status 0 or 5 and only when no move animation is
            // running.
            if (status == 0 || status == 5) {
                if (!panel.isInMoveAnimation()) {
                    panel.pendingFlag = false
                }
            }
        } else if (what == MSG_CHECK_LOCK) {
            if (!panel.animating) {
                panel.clearPendingFlag()
            }
        } else if (what == MSG_LOCK_TOUCH) {
            if (!panel.animating && !panel.documentNoteFlag) {
                panel.scheduleReDraw(true)
            }
        } else if (what == MSG_HANDLE_MULTI_TAP_FUNCTION) {
            if (!panel.isTouching()) {
                panel.handleMultiTap(msg.arg1)
            }
        } else if (what == MSG_UPDATE_NOTE_INFO) {
            // The note info is read and applied on an IO thread rather than the main thread.
            Utils.runInIOThread(1) { refreshNoteInfo(panel, it) }
        } else if (what == MSG_DRAG_SELECTION) {
            panel.getSelectAction().dragSelection()
        } else if (what == MSG_ENTER_IDLE) {
            panel.setStatus(5)
            panel.hasFixedBitmap = false
            panel.pendingFlag = false
            panel.reDrawBackground()
            panel.reDraw()
        } else if (what == MSG_OPEN_TEXT_EDITOR) {
            panel.getActionHistory("")?.discardSaved()
        } else if (what == MSG_LASER_FADE) {
            // Each tick subtracts 12, so an alpha of 240 reaches 0 after 20 ticks, about 320 ms at
            // the 16 ms spacing.
            panel.laserAlpha = panel.laserAlpha - 12
            scheduleLaserFade()
            panel.drawScreen()
        } else if (what == MSG_HAND_WRITE_AI) {
            // Removing a queued duplicate means a convertToText call and a scheduled run do not
            // both recognize; any exception from recognize is caught and ignored.
            cancelHandWriteAi()
            try {
                panel.getHandWriteAi().recognize()
            } catch (e: Exception) {
            }
        } else if (what == MSG_TOUCH_CONTROL) {
            panel.getTouchEventManager().setMaxPointers(0)
        } else if (what == MSG_RESET_DRAW) {
            // While animating this returns early, which also skips super.handleMessage; arg1 == 1
            // restores the shape matrix saved at touch start.
            if (panel.animating) return
            if (msg.arg1 == 1) {
                panel.getShapeMatrix().set(panel.getTouchEventManager().getStartMatrix())
            }
            panel.getMaterialRender().setPreviewMode(false)
            if (!panel.isDocumentNote()) {
                panel.reDrawBackground()
            }
            panel.clearFixedBitmap()
            panel.clearHasFixedBitmap()
            panel.reDraw()
            panel.drawScreen()
        } else if (what == MSG_SINGLE_CLICK) {
            // Undoes the tenths packing done by scheduleSingleClick.
            panel.handleSingleClick(msg.arg1 / 10f, msg.arg2 / 10f)
        } else if (what == MSG_PAUSE_OPERATING) {
            panel.setOperating(false)
            panel.setStatus(5, true)
            panel.defaultZoomLimit = 50
        } else if (what == MSG_RESUME_OPERATING) {
            // Resumes only if the status is still 5, so a status changed since the pause is left
            // alone.
            if (panel.getStatus() == 5) {
                panel.setStatus(0)
                panel.setOperating(true)
            }
        } else if (what == MSG_CANCEL_TOUCH) {
            panel.getTouchEventManager().setEraseOnly(false)
        } else if (what == MSG_CLEAR_NET_PENS) {
            panel.netPens.clear()
        } else if (what == MSG_QUICK_AUTO_SHAPE) {
            // Auto shape is skipped on a non-editable current layer and while the laser pen is in
            // use.
            val currentPage = panel.getCurrentPage()
            if (currentPage != null) {
                val layer = currentPage.getCurrentLayer()
                if (layer != null && !layer.editable) {
                    return
                }
            }
            if (panel.usingLaserPen()) {
                return
            }
            val status = panel.getStatus()
            // On devices flagged by PanelUtils, a last touch event older than 300 ms cancels the
            // commit.
            if (PanelUtils.isHonorDevice && panel.getTouchEventManager().getLastEvent() != null && Utils.currentTime() - panel.getTouchEventManager()
                    .getLastEventTime() > 300
            ) {
                return
            }
            if (panel.isTouching() && status == 6) {
                return
            }
            // && binds tighter than ||, so this commits in quick mode, or while touching in status
            // 0 or 5.
            if (panel.isQuickAutoShape() || panel.isTouching() && (status == 0 || status == 5)) {
                commitAutoShape(-1f)
            }
        } else if (what == MSG_DRAW_FIXED_BITMAP) {
            // Draws the cached fixed bitmap only while touching and only when one is marked
            // present.
            if (panel.hasFixedBitmap == true && panel.isTouching()) {
                val matrixA = ShapeMatrix(panel.getShapeMatrix())
                val scaleX = matrixA.scaleX
                val scaleY = matrixA.scaleY
                val matrixB = Matrix()
                val matrixC = Matrix()
                val canvas = panel.getCanvas()
                if (canvas != null) {
                    canvas.save()
                    panel.clipCanvas(canvas)
                    // In PDF page mode the layers are drawn first, under the fixed bitmap.
                    if (panel.isPdfPageMode()) {
                        panel.drawLayers(
                            canvas,
                            ShapeMatrix(panel.getShapeMatrix()),
                            panel.getCurrentPageIndex()
                        )
                    }
                    canvas.setDrawFilter(panel.drawFilter)
                    // The lock on fixedBitmap is held while the matrix is built and the bitmap
                    // drawn.
                    synchronized(panel.fixedBitmap) {
                        matrixB.reset()
                        val shapeMatrix = panel.cachedShapeMatrix
                        matrixB.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
                        matrixB.postScale(1f / shapeMatrix.scaleX, 1f / shapeMatrix.scaleY)
                        matrixC.set(matrixB)
                        matrixB.reset()
                        matrixB.setTranslate(-matrixA.offsetX, -matrixA.offsetY)
                        matrixB.preScale(scaleX, scaleY)
                        // matrixC maps a point p to ((p + cachedOffset) / cachedScale) *
                        // currentScale - currentOffset; with cached offset 100, scale 2 and
                        // current offset 50, scale 4, p = 0 lands at 150.
                        matrixC.postConcat(matrixB)
                        // The matrix is still built when redraw is stopped; only the draw is
                        // skipped.
                        if (!panel.isStopReDrawBitmap()) {
                            canvas.drawBitmap(panel.fixedBitmap, matrixC, panel.bitmapPaint)
                        }
                    }
                    canvas.restore()
                }
            }
        } else if (what == MSG_PAGE_MANAGER_UPDATE) {
            panel.getPageManager().update()
        } else if (what == MSG_TOUCH_END) {
            // Touch-end work waits while a touch or selection is active; this message does not
            // retry by itself.
            if (panel.isTouching() || panel.isSelected()) {
                return
            }
            panel.inNetPaint = false
            val netDrawManager = panel.netManager
            if (netDrawManager != null) {
                // The delayed net-drawing area is redrawn once and then emptied, so a later touch
                // end does not redraw it again.
                val rect = netDrawManager.getDelayUpdateScreenRect()
                if (!rect.isEmpty) {
                    panel.reDraw(rect)
                }
                rect.setEmpty()
            }
            FunPenAction.setWorking(false)
            PaintView.touchUp()
            panel.layerHelper.onTouchEnd()
        } else if (what == MSG_REPLAY_DOWN_EVENT) {
            panel.getTouchEventManager().handleLongPress(panel.getCurrentEvent())
        } else if (what == MSG_APPLY_SHAPE_MATRIX) {
            // While touching, working or selected, the content matrix goes to
            // postShapeMatrixUpdate instead of being applied; otherwise offset and scale are
            // applied and the panel redraws.
            if (panel.isTouching() || panel.isWorking() || panel.isSelected()) {
                panel.postShapeMatrixUpdate(panel.contentMatrix)
            } else {
                val contentMatrix = panel.contentMatrix
                panel.offset(contentMatrix.offsetX, contentMatrix.offsetY)
                panel.scale(panel.contentMatrix.scaleX)
                panel.reDraw()
            }
        } else if (what == MSG_CHANGE_BACKGROUND_COLOR) {
            // While touching, this retries in 1000 ms with the same arg1 and arg2.
            if (panel.isTouching()) {
                val message = panel.messageHandler.obtainMessage(MSG_CHANGE_BACKGROUND_COLOR, msg.arg1, msg.arg2)
                panel.messageHandler.sendMessageDelayed(message, 1000)
            } else {
                panel.layerHelper.onBackgroundChange()
                val mode = msg.arg1
                val pageIndex = msg.arg2
                // A pageIndex above 0 redraws the background only when that page is current; 0 or
                // below applies mode through the background manager and redraws the whole panel.
                if (pageIndex > 0) {
                    if (pageIndex == panel.getCurrentPageIndex()) {
                        panel.drawBackground()
                    }
                } else {
                    panel.getBackgroundManager().applyBackgroundColor(mode, false, false)
                    panel.reDraw(null)
                }
            }

        } else if (what == MSG_PENDING) {
            // nothing to do here; only the base handler sees it
        } else if (what == MSG_REFRESH_PAGE) {
            panel.layerHelper.refresh(null)
        } else if (what == MSG_ASYNC_CHECK_PAGE) {
            // onPageSelected runs on a new thread; drawScreen runs here at once without waiting,
            // and an OutOfMemoryError there is caught in reDrawCurrentPage.
            Utils.runInNewThread { reDrawCurrentPage(panel, it) }
            panel.drawScreen()
        } else if (what == MSG_CLEAR_STATE) {
            PanelPluginRegistry.notifyModeQuery(panel)
        } else if (what == MSG_CONTINUOUS_SCROLL) {
            // Horizontal continuous mode, mode 6 and status 4 return without notifying; a
            // selection notifies panel ready and returns.
            if (panel.isHorizontalContinuous() || panel.getMode() == 6) {
                return
            }
            if (panel.isSelected()) {
                PanelPluginRegistry.notifyPanelReady(panel)
                return
            }
            if (panel.getStatus() == 4) {
                return
            }
            // If any of these four checks fails, control falls through to notifyPanelReady below.
            if (panel.getCurrentPage() != null && panel.isContinuousFixedPages() && !panel.isSinglePageView() && !panel.isInMoveAnimation()) {
                // -1 marks both edges as not found until updateContinuousBounds writes them.
                topY = -1f
                val pageHeight = panel.getHeight().toFloat()
                pageHalfHeight = pageHeight / 4f
                pageThirdHeight = 3f * pageHeight / 4f
                bottomY = -1f
                pending = true
                val matrixA = ShapeMatrix()
                val matrixB = ShapeMatrix()
                val currentPageIndex = panel.getCurrentPageIndex()
                // The pages on screen take the places the current page gives them, as a frame does;
                // the page then found at the top of the view becomes the current page.
                panel.iterateContinuousPages(currentPageIndex, true, panel.getShapeMatrix(), true, false) { page, matrix, index ->
                    if (index != currentPageIndex) page.getMatrixFor(panel).set(matrix)
                    false
                }
                // The page found at the horizontal centre of the view's top edge becomes the
                // current page.
                panel.findSuitPage(
                    currentPageIndex, panel.getWidth() / 2f, 0f
                ).also { panel.setPageAndDirty(it) }
                val lastPageIndex = panel.pageCount() - 1
                // The page being rendered wins when its index is non-negative; e.g. with 10 pages,
                // index 4 gives 4 < 6 (near first page) while index 5 gives 5 < 5 (near last
                // page).
                val targetIndex =
                    if (panel.getMaterialRender().getRenderingPageIndex() >= 0) panel.getMaterialRender()
                        .getRenderingPageIndex() else panel.getCurrentPageIndex()
                // true when the target page lies closer to the first page than to the last
                val nearFirstPage = targetIndex < Math.abs(panel.pageCount() - targetIndex)
                val shapeMatrix = panel.getShapeMatrix()
                val topMatrix = matrixA
                val bottomMatrix = matrixB
                val continuousPageRunner =
                    PanelManager.ContinuousPageRunner { page, matrix, index ->
                        updateContinuousBounds(
                            panel,
                            this,
                            topMatrix,
                            lastPageIndex,
                            bottomMatrix,
                            page,
                            matrix,
                            index
                        )
                    }
                // This second pass fills topY, bottomY and the two matrices through
                // updateContinuousBounds.
                panel.iterateContinuousPages(
                    panel.getCurrentPageIndex(), true, shapeMatrix, true, false, continuousPageRunner
                )
                // First page top and last page bottom both inside the view: nothing to snap, and
                // this returns without notifying or calling super.
                if (topY > 0.0f && bottomY < panel.getHeight()) {
                    return
                }
                val pagesCount = panel.pageCount()
                var shouldContinue = false
                // With three pages or fewer whose ends lie within 4 px of the view, a snap happens
                // only under the three conditions below; in any other layout it always proceeds.
                if (topY > -4.0f && bottomY < 4f + pageHeight && pagesCount <= 3) {
                    if (!nearFirstPage && Utils.isFloatEqual(topY, -1f)) {
                        shouldContinue = true
                    }
                    if (nearFirstPage && pending) {
                        shouldContinue = true
                    }
                    if (topY > 0.0f && Utils.isFloatEqual(bottomY, -1f)) {
                        shouldContinue = true
                    }
                } else {
                    shouldContinue = true
                }
                // Offsets closer than 3 dp to the target do not start an animation.
                val threshold = Utils.dpiTopixel(panel.getContext(), 3).toFloat()
                if (shouldContinue) {
                    val scaleFactor = panel.getScale()
                    // Near the first page with no page visited, or with its top below a quarter of
                    // the view, the target comes from page 0's matrix and pageHalfHeight; page 0
                    // becomes current and the move keeps x and scale over 100 ms.
                    if (nearFirstPage && (pending || topY > pageHalfHeight)) {
                        val targetYForPage = panel.getOffsetYForScreen(
                            matrixA, pageHalfHeight
                        )
                        if (Math.abs(panel.getOffsetY() - targetYForPage) > threshold) {
                            if (currentPageIndex != 0) {
                                panel.setPageAndDirty(0)
                            }
                            panel.moveAnimation(
                                panel.getOffsetX(),
                                panel.getOffsetY(),
                                panel.getOffsetX(),
                                targetYForPage,
                                scaleFactor,
                                scaleFactor,
                                false,
                                100,
                                false
                            )
                        }
                        return
                    }
                    // First page top between 0 and a quarter of the view: the target comes from
                    // page 0's matrix with screen y 0.
                    if (nearFirstPage && topY > 0.0f && topY < pageHalfHeight) {
                        val targetYForPage = panel.getOffsetYForScreen(matrixA, 0f)
                        if (Math.abs(panel.getOffsetY() - targetYForPage) > threshold) {
                            if (panel.getCurrentPageIndex() != 0) {
                                panel.setPageAndDirty(0)
                            }
                            panel.moveAnimation(
                                panel.getOffsetX(),
                                panel.getOffsetY(),
                                panel.getOffsetX(),
                                targetYForPage,
                                scaleFactor,
                                scaleFactor,
                                false,
                                100,
                                false
                            )
                        }
                        return
                    }
                    // Near the last page with no page visited, or its bottom above three quarters
                    // of the view: the target is taken from the current page's height on screen
                    // subtracted from pageThirdHeight, the last page becomes current, and the move
                    // passes -1 for both scales over 200 ms.
                    if (!nearFirstPage && (pending || bottomY > 0.0f && bottomY < pageThirdHeight)) {
                        val targetYForPage = panel.getOffsetYForScreen(
                            panel.getShapeMatrix(),
                            pageThirdHeight - panel.toScreenWidth(
                                panel.getFixedPageHeight(
                                    panel.getCurrentPage(), 0
                                )
                            )
                        )
                        if (Math.abs(panel.getOffsetY() - targetYForPage) > threshold) {
                            panel.setPageAndDirty(panel.pageCount() - 1)
                            panel.moveAnimation(
                                panel.getOffsetX(),
                                panel.getOffsetY(),
                                panel.getOffsetX(),
                                targetYForPage,
                                -1f,
                                -1f,
                                false,
                                200,
                                false
                            )
                        }
                        return
                    }
                    // Last page bottom between three quarters and the full view height: the same
                    // move, with pageHeight in place of pageThirdHeight.
                    if (!nearFirstPage && bottomY > pageThirdHeight && bottomY < pageHeight) {
                        val targetYForPage = panel.getOffsetYForScreen(
                            panel.getShapeMatrix(),
                            pageHeight - panel.toScreenWidth(
                                panel.getFixedPageHeight(
                                    panel.getCurrentPage(), 0
                                )
                            )
                        )
                        if (Math.abs(panel.getOffsetY() - targetYForPage) > threshold) {
                            panel.setPageAndDirty(panel.pageCount() - 1)
                            panel.moveAnimation(
                                panel.getOffsetX(),
                                panel.getOffsetY(),
                                panel.getOffsetX(),
                                targetYForPage,
                                -1f,
                                -1f,
                                false,
                                200,
                                false
                            )
                        }
                        return
                    }
                }
            }
            // Reached when no snap branch returned, including every case where the continuous-page
            // checks failed.
            PanelPluginRegistry.notifyPanelReady(panel)
        }
        // Every message reaches the base handler except those whose branch returns early.
        super.handleMessage(msg)
    }

    companion object {
        /**
         * Runner for the first iteration in commitAutoShape; returns false for every page and
         * changes nothing.
         */
        private fun ignorePage(
            targetPage: Page?,
            cursor: ShapeMatrix?,
            pageIndex: Int
        ): Boolean {
            return false
        }

        /**
         * Runner for the second continuous-scroll pass: records the first page's top and the last
         * page's bottom on screen, with their matrices, into the handler fields and the two
         * matrices passed in. Returns false for every page.
         */
        private fun updateContinuousBounds(
            panel: PanelManager,
            handler: PanelHandler,
            topMatrix: ShapeMatrix,
            lastPageIndex: Int,
            bottomMatrix: ShapeMatrix,
            page: Page?,
            matrix: ShapeMatrix?,
            pageIndex: Int
        ): Boolean {
            val pageHeight = panel.getFixedPageHeight(page, pageIndex)
            val pageTopScreen = panel.toScreenPosY(0f, matrix)
            val pageBottomScreen = panel.toScreenPosY(pageHeight, matrix)
            if (handler.pending) {
                handler.pending = false
                // topY is taken only from page 0, only when it is the first page visited and its
                // top lies below the screen top.
                if (pageIndex == 0 && pageTopScreen > 0f) {
                    handler.topY = pageTopScreen
                    topMatrix.set(matrix)
                }
            }
            // bottomY takes the last page's bottom whenever it is at or below the screen top.
            if (pageIndex == lastPageIndex && pageBottomScreen >= 0f) {
                handler.bottomY = pageBottomScreen
                bottomMatrix.set(matrix)
            }
            return false
        }

        fun refreshNoteInfo(panel: PanelManager, value: Any?) {
            panel.updateNoteInfo(panel.getNoteInfo())
        }

        /**
         * Runs off the main thread; an OutOfMemoryError from onPageSelected is caught and ignored.
         */
        fun reDrawCurrentPage(panel: PanelManager, value: Any?) {
            try {
                panel.onPageSelected(panel.getCurrentPageIndex(), false)
            } catch (oom: OutOfMemoryError) {
            }
        }

        /**
         * Milliseconds; schedulePageManagerUpdate waits this long after its latest call.
         */
        const val DELAY_UPDATE_MS = 10000

        const val MSG_PAUSE_OPERATING: Int = 1
        const val MSG_RESUME_OPERATING: Int = 2
        const val MSG_CANCEL_TOUCH: Int = 3
        const val MSG_TOUCH_END: Int = 4
        const val MSG_RESERVED: Int = 5
        const val MSG_REPLAY_DOWN_EVENT: Int = 6
        const val MSG_APPLY_SHAPE_MATRIX: Int = 7
        const val MSG_REFRESH_PAGE: Int = 8
        /**
         * No branch work beyond reaching super.handleMessage.
         */
        const val MSG_PENDING: Int = 9
        const val MSG_DRAW_FIXED_BITMAP: Int = 10
        const val MSG_CHANGE_BACKGROUND_COLOR: Int = 11
        const val MSG_CLEAR_NET_PENS: Int = 12
        const val MSG_QUICK_AUTO_SHAPE: Int = 13
        const val MSG_ASYNC_CHECK_PAGE: Int = 14
        const val MSG_CONTINUOUS_SCROLL: Int = 15
        const val MSG_PAGE_MANAGER_UPDATE: Int = 16
        const val MSG_SINGLE_CLICK: Int = 17
        const val MSG_RESET_DRAW: Int = 18
        const val MSG_TOUCH_CONTROL: Int = 19
        const val MSG_OPEN_TEXT_EDITOR: Int = 20
        const val MSG_ENTER_IDLE: Int = 21
        const val MSG_LOCK_TOUCH: Int = 22
        const val MSG_CLEAR_FLAG: Int = 23
        const val MSG_CHECK_LOCK: Int = 24
        const val MSG_UPDATE_NOTE_INFO: Int = 25
        const val MSG_HANDLE_MULTI_TAP_FUNCTION: Int = 26
        const val MSG_HAND_WRITE_AI: Int = 27
        const val MSG_CLEAR_STATE: Int = 28
        const val MSG_DRAG_SELECTION: Int = 29
        const val MSG_LASER_FADE: Int = 30
    }
}
