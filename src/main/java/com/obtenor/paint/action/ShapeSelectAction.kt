/*
 * Lets the user drag one vertex of the first selected ShapeTool, and records that point's
 * coordinates before and after the drag so undo and redo can reapply them. On ACTION_DOWN, onTouch
 * hit-tests each point of the shape, snapshots the grabbed point and its base point, and starts a
 * live preview on the working canvas. Later events move the point by the pen's offset from the
 * down position, and the up event commits the change. For shapes whose path is not closed,
 * handleBrokenLine sees each non-down event first and, when manager.mode is 0, takes it over
 * completely: it drags the last point, adds or removes points after a pressured hold, draws an
 * angle label and dashed alignment guides, and closes the path near its first point. undo and redo
 * read touchPointIndex and the saved points, so a touch sequence must have filled them before the
 * action reaches history.
 */
package com.obtenor.paint.action

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent

import androidx.annotation.Keep

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.BezierTool
import com.obtenor.paint.drawable.CircleTool
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.isZero
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.PathPrediction
import com.obtenor.paint.utils.Utils

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections

import app.note.FloatPoint

import kotlin.math.abs

/**
 * 绘图状态下点击图形的改变
 */
@Keep
class ShapeSelectAction(panelManager: PanelManager) : Action() {

    /**
     * 保存改变图形前的点
     */
    private val beforePoint = FloatPoint(0f, 0f)
    /**
     * Base-point snapshot taken together with beforePoint; undo only uses it when hasBasePoint is
     * true.
     */
    private val beforeBasePoint = FloatPoint(0f, 0f)

    /**
     * 保存改变图形后的点
     */
    private val afterPoint = FloatPoint(0f, 0f)
    /**
     * Base-point value after the drag; redo only applies it when hasBasePoint is true.
     */
    private val afterBasePoint = FloatPoint(0f, 0f)

    /**
     * Index of the grabbed point in the shape. It is -1 when the down event hit no point, and the
     * move and up branches of onTouch only run while it is within 0 until pointSize().
     */
    private var touchPointIndex: Int = 0
    /**
     * Set to true on down when the grabbed point has a base point; handleBrokenLine recomputes it
     * whenever it retargets the last point.
     */
    private var hasBasePoint: Boolean = false
    /**
     * Holds the last five image-space pen positions since the down event. On up the oldest one is
     * used instead of the lift position, so the final point is where the pen was a few samples
     * earlier.
     */
    private val storePoints = ArrayList<PointF>()

    init {
        // Held through a WeakReference, so an action kept in history does not by itself keep the
        // manager reachable.
        mManager = WeakReference(panelManager)
    }

    /**
     * Returns true when the event was consumed. Returns false when nothing is selected, when the
     * selection is not a ShapeTool, or when the down event hit no point, so other handlers can
     * take the event.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {

        // Only the first selected material is considered; an empty selection returns false at
        // once.
        val material = manager.selectedMaterials.firstOrNull()
                ?: return false

        if (material !is ShapeTool) {
            return false
        }

        val tool = material

        // Pen position is converted to image coordinates, because shape points are stored in that
        // space.
        val offsetX = manager.toImagePosX(event.x)
        val offsetY = manager.toImagePosY(event.y)
        // Hit tolerance is 6 dp converted to image units, so the grab area stays the same size on
        // screen at any zoom; with density 2 it starts as 12 screen pixels.
        val contains = manager.toImageWidth(manager.context.resources.displayMetrics.density * 6f)

        if (event.isDown()) {
            // A new down event starts a fresh sample buffer, so the up delta never uses positions
            // from an earlier stroke.
            storePoints.clear()
            storePoints.add(PointF(offsetX, offsetY))

            // Reset to "no point grabbed" until the loop below finds a hit.
            touchPointIndex = -1
            val last = tool.pointSize() - 1
            for (i in 0..last) {
                val point = tool.getPoint(i) ?: continue
                // Hit square for point i is built from the point with a side of 2 * contains.
                val drawablePoint = PanelUtils.newRectF(point.x, point.y, contains * 2, contains * 2)
                // The first index whose square contains the pen wins. When event.device is null,
                // the last point is taken even without a hit.
                if ((drawablePoint).contains(offsetX, offsetY) || event.device == null && i == last) {
                    // downX/downY are the anchor that later events subtract to get the drag delta.
                    downX = offsetX
                    downY = offsetY
                    touchPointIndex = i

                    // saveX/saveY are the point's origin, to which every later delta is added;
                    // beforePoint keeps the same value for undo.
                    saveX = point.x
                    saveY = point.y
                    beforePoint.x = point.x
                    beforePoint.y = point.y

                    // Not every point has a base point, so the base snapshot and the hasBasePoint
                    // flag are only set when one exists.
                    val basePoint = tool.getBasePoint(i)

                    if (basePoint != null) {
                        saveBaseX = basePoint.x
                        saveBaseY = basePoint.y
                        beforeBasePoint.x = basePoint.x
                        beforeBasePoint.y = basePoint.y
                        hasBasePoint = true
                    }

                    // The selector is hidden during the drag and shown again on up.
                    manager.setDrawSelector(false)

                    // Starts as the shape's bounds before the move; on up it is united with the
                    // new bounds, so the redraw covers both the old and the new position.
                    downRect.set(tool.rect())

                    // Selection handling that leaves the current page unchanged, run before the
                    // preview is drawn.
                    manager.handleSelectedReleaseWithoutSetPage(null)

                    // The shape is drawn once onto the cleared working canvas, which shows the
                    // live preview until releaseWorkingCanvas on up.
                    val canvas = manager.workingCanvas
                    PanelUtils.cleanCanvas(canvas)
                    val shapeMatrix = manager.shapeMatrix
                    tool.draw(canvas, shapeMatrix)

                    // 临时取消缓存属性
                    if (tool.isValid) {
                        // Cached state is dropped while points change; tool.valid() restores it on
                        // up.
                        tool.unvalid()
                    }

                    // Redraws the shape's own area with padding so the static copy is refreshed
                    // under the preview.
                    manager.reDrawWidthPadding(tool.rect())
                    return true
                }
            }

            // The down event was not on any point, so it is left to other handlers.
            return false
        }
        else
        {
            // 处理折线
            if (!tool.closePath) {
                // Only open paths go through handleBrokenLine. It returns true only when
                // manager.mode is 0 and it could read the dragged point; otherwise control falls
                // through to the plain drag below.
                if (handleBrokenLine(manager, event)) {
                    return true
                }
            }

            // Sliding window of at most five samples; the sixth add drops the oldest.
            storePoints.add(PointF(offsetX, offsetY))
            if (storePoints.size > 5)
                storePoints.removeAt(0)

            // The range check also stops a stale index from touching a shape that has fewer points
            // than when the drag began.
            if (touchPointIndex >= 0 && touchPointIndex < tool.pointSize()) {
                // Delta from the down position. For example, down at (100, 100) and oldest kept
                // sample (130, 120) on up give dx = 30 and dy = 20, so the point moves from
                // (saveX, saveY) to (saveX + 30, saveY + 20).
                val dx = (if (event.isUp() && storePoints.isNotEmpty()) storePoints.first().x else offsetX) - downX
                val dy = (if (event.isUp() && storePoints.isNotEmpty()) storePoints.first().y else offsetY) - downY

                tool.setPoint(touchPointIndex, saveX + dx, saveY + dy)
                // The base point gets the same delta, so it keeps its offset from the point.
                tool.setBasePoint(touchPointIndex, saveBaseX + dx, saveBaseY + dy)

                if (event.isUp()) {

                    // downRect now covers both the start and the end position for the redraw.
                    downRect.union(tool.rect())

                    manager.reDrawWidthPadding(downRect)
                    // The preview canvas is released only after the final redraw has been
                    // requested.
                    manager.releaseWorkingCanvas()

                    val currentPageIndex = manager.currentPageIndex
                    // During a multi-page gesture the shape may belong to another page. If
                    // findSuitPage picks a different page, a pending AddMaterialAction for this
                    // tool is retargeted to that page and its current layer.
                    if (manager.touchEventManager.isGesturing) {
                        val page = manager.findSuitPage(manager.currentPageIndex, tool)
                        if (page != currentPageIndex) {
                            val p = manager.getPage(page)
                            if (p != null) {
                                val lastAction = manager.actions.current()
                                if (lastAction != null) {
                                    if (lastAction is AddMaterialAction && lastAction.target == tool) {
                                        lastAction.page = p
                                        lastAction.layer = p.currentLayer
                                    }
                                }
                            }
                        }
                    }

                    // When mode is 3 the shape stays selected and its selection is refreshed; any
                    // other mode clears the selection and the tool's selected flag.
                    if (manager.mode == 3) {
                        manager.handleSelectedRelease(tool.rect())
                    } else {
                        manager.selectionManager.releaseSelection()
                        tool.isSelected = false
                    }

                    // After-values are built from the same delta that was just applied, so redo
                    // reproduces this exact position.
                    afterPoint.x = saveX + dx
                    afterPoint.y = saveY + dy
                    if (hasBasePoint) {
                        afterBasePoint.x = dx + saveBaseX
                        afterBasePoint.y = dy + saveBaseY
                    }

                    // valid() undoes the unvalid() from the down event. Adding the tool to
                    // materials is what undo and redo later read through index 0.
                    tool.valid()
                    materials.add(tool)

                    // The action goes into history only when no gesture is running; during a
                    // gesture the action that was already current stays current.
                    if (!manager.touchEventManager.isGesturing) {
                        manager.addAction(manager.currentPage, this@ShapeSelectAction)
                    }
                    manager.setDrawSelector(true)


                    // If the current action's first material is this tool, a two-point straight
                    // line (not a CircleTool) whose suitable page differs from the current one is
                    // moved onto that page.
                    if (manager.touchEventManager.isGesturing) {
                        val lastAction = manager.actions.current()
                        if (lastAction != null && lastAction.materials.firstOrNull() == tool) {
                            val curPage = manager.currentPage
                            if (curPage != null) {
                                // 找出临近页
                                val oldPageIndex = manager.currentPageIndex
                                val newPageIndex = manager.findSuitPage(oldPageIndex, tool)

                                val straightLine = tool !is CircleTool && tool.pointSize() == 2
                                if (oldPageIndex != newPageIndex && straightLine) {

                                    val screenPos = ShapeMatrix()
                                    // Walks the continuous pages from the old index with a
                                    // callback that always returns false; the offsets of screenPos
                                    // are then set below.
                                    manager.iterateContinuousPages(oldPageIndex, true, screenPos, true, true) { _, _, _ -> false }

                                    // 拖动
                                    val np = manager.getPage(newPageIndex)
                                    if (np != null) {
                                        val npMatrix = np.getMatrixFor(manager)
                                        val curMatrix = curPage.getMatrixFor(manager)

                                        // Difference between the two pages' on-screen offsets,
                                        // converted to image units. Both axes use toImageWidth, so
                                        // the same scale applies to x and y.
                                        val dx = npMatrix.offsetX - curMatrix.offsetX
                                        val dy = npMatrix.offsetY - curMatrix.offsetY
                                        val imageDx = manager.toImageWidth(dx)
                                        val imageDy = manager.toImageWidth(dy)
                                        screenPos.offsetX = imageDx
                                        screenPos.offsetY = imageDy
                                        // Shifts every point of the tool by that difference, so
                                        // the line keeps its visual place after moving to the new
                                        // page.
                                        tool.doTransform(screenPos)

                                        // The tool is moved from the old page's material list and
                                        // the current page's list into the new page's list, and
                                        // the current action is pointed at the new page and layer
                                        // so undo targets the right place.
                                        lastAction.page?.currentMaterials?.remove(tool)
                                        curPage.currentMaterials.remove(tool)
                                        lastAction.page = np
                                        lastAction.layer = np.currentLayer
                                        lastAction.layerIndex = manager.currentLayerIndex
                                        np.currentMaterials.add(tool)
                                    }
                                }
                            }
                        }
                    }

                    // A BezierTool finished during a gesture is selected again and its selection
                    // refreshed.
                    if (manager.touchEventManager.isGesturing && tool is BezierTool) {
                        manager.selectionManager.selectMaterials(Collections.singletonList(tool))
                        manager.handleSelectedRelease(tool.rect())
                    }
                    // Final redraw of the area around the shape's committed position.
                    manager.reDrawAroundMaterial(tool)

                } else {
                    // During a move the working canvas is cleared and redrawn with the shape and
                    // the selector at their current positions.
                    val canvas = manager.workingCanvas
                    PanelUtils.cleanCanvas(canvas)
                    tool.draw(canvas, manager.shapeMatrix)
                    manager.selector.draw(canvas, manager.shapeMatrix)
                }

                // Pushes the result to the screen for both the preview and the commit paths.
                manager.drawScreen()

                return true
            }
        }
        return false
    }

    /**
     * Minimum hold time in milliseconds for the strict hold test in handleBrokenLine.
     */
    private var minHoldTime = 1000L
    /**
     * The last five end positions in image space, used on up to snap to the oldest one when it is
     * close.
     */
    private var lastEndPoints = ArrayList<PointF>()

    /**
     * Time the current hold started; 0 means no hold is being timed.
     */
    private var holdTime = 0L
    /**
     * Screen position where the hold started, used to cancel the hold when the pen drifts.
     */
    private var holdX = 0f
    private var holdY = 0f
    private var holdPointX = 0f
    private var holdPointY = 0f

    private var minHoldDistance = 0f
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    private var saveX: Float = 0.toFloat()
    private var saveY: Float = 0.toFloat()
    private var saveBaseX: Float = 0.toFloat()
    private var saveBaseY: Float = 0.toFloat()

    /**
     * Pressure when the hold started; the hold test compares later pressure against it.
     */
    private var startPressure: Float = 0.toFloat()
    private var lastHoldDistance: Float = 0.toFloat()
    /**
     * Bounds that must be redrawn on up; set on down and united with the final bounds.
     */
    private var downRect = Rect()

    /**
     * Handles non-down events for open paths. Returns true, after drawing or committing, only when
     * manager.mode is 0 and the dragged point can be read; otherwise returns false and onTouch
     * does the plain drag.
     */
    private fun handleBrokenLine(manager: PanelManager, event: MotionEvent): Boolean {
        val material = manager.selectedMaterials.firstOrNull()
                ?: return false

        // The caller has already checked that the first selected material is a ShapeTool.
        val tool = material as ShapeTool

        var x = manager.toImagePosX(event.x)
        var y = manager.toImagePosY(event.y)

        val density = manager.context.resources.displayMetrics.density
        // targetDistance is 10 dp in screen pixels; image distances are converted with
        // toScreenWidth before being compared with it.
        val targetDistance = Utils.dpiTopixel(manager.context, 10f)
        // 折线向直线过渡：如果有目标点存在，优先连接
        if (event.isUp()) {
            // On up, the end snaps to the oldest recorded end position if the two are less than
            // half of targetDistance apart on screen; with density 2 that is 10 of 20 pixels.
            val endPoint = PointF(x, y)
            val bottom = lastEndPoints.firstOrNull()
            if (bottom != null) {
                val screenDistance = Utils.pointDistance(bottom, endPoint)
                if (manager.toScreenWidth(screenDistance.toFloat()) < targetDistance / 2) {
                    x = bottom.x
                    y = bottom.y
                }
            }
        }

        // Same five-entry sliding window as storePoints, fed with the possibly snapped position.
        lastEndPoints.add(PointF(x, y))
        if (lastEndPoints.size > 5) {
            lastEndPoints.removeAt(0)
        }

        // Only mode 0 gets polyline handling; any other mode returns false at the end.
        val isPenEvent = manager.mode == 0
        if (isPenEvent) {
            // Polyline drags always work on the last point. When switching to it, the
            // before-snapshot is retaken so undo restores that point and not the one grabbed on
            // down.
            if (this.touchPointIndex != tool.pointSize() - 1) {
                this.touchPointIndex = tool.pointSize() - 1
                tool.getPoint(touchPointIndex)?.let { beforePoint.x = it.x; beforePoint.y = it.y }
                val base = tool.getBasePoint(touchPointIndex)
                hasBasePoint = base != null
                if (base != null) { beforeBasePoint.x = base.x; beforeBasePoint.y = base.y }
            }
            // A null end point ends the handling with false.
            val endPoint = tool.getPoints()[this.touchPointIndex]
            var anchorPoint: FloatPoint = endPoint ?: return false

            val action = event.actionMasked

            // The press-and-hold step is skipped for BezierTool and when isEnableFingerPen is
            // true.
            if (isPenEvent && tool !is BezierTool && !manager.isEnableFingerPen) {
                // 在按住一段时间且压感足够大的情况下，绘制另外一条线段
                if (holdTime > 0) {
                    // 无法定位，取消
                    val screenHoldDistance = Utils.pointDistance(event.x, event.y, holdX, holdY)
                    // The pen moved more than half of targetDistance on screen from where the hold
                    // began, so the hold is cancelled and restarts on a later event.
                    if (screenHoldDistance > targetDistance / 2) {
                        holdTime = 0
                    } else {
                        // Second-to-last point; this line reads index pointSize() - 2, so it needs
                        // at least two points.
                        val lastLastPoint = tool.getPoints()[tool.pointSize() - 2]
                        val distance = Utils.pointDistance(endPoint.x, endPoint.y, lastLastPoint.x, lastLastPoint.y).toFloat()

                        // A pressure below 0.01 is treated as full pressure 1, so the pressure
                        // test is met whenever the device reports almost no pressure.
                        var p = event.getPressure(0)
                        if (p < 0.01) {
                            p = 1f
                        }

                        val isXiaomi = PanelUtils.isXiaomiDevice
                        // The three thresholds take different values depending on
                        // PanelUtils.isXiaomiDevice.
                        val distanceStrict: Double = if (isXiaomi) 0.2 else 0.3
                        val strictPressure: Double = if (isXiaomi) 0.75 else 0.95
                        val msStrictPressure: Double = if (isXiaomi) 0.92 else 0.99

                        // Strict test: the hold has lasted longer than minHoldTime and pressure is
                        // above strictPressure or has risen by more than distanceStrict. For
                        // example, 1200 ms at pressure 0.96 passes when the thresholds are 1000 ms
                        // and 0.95.
                        var result = Utils.currentTime() - holdTime > minHoldTime && (p > strictPressure || p - startPressure > distanceStrict)
                        // 放宽当前的条件
                        if (!result) {
                            // Looser test: after only 500 ms, pressure above msStrictPressure or a
                            // rise above distanceStrict + 0.1 also passes.
                            result = (p > msStrictPressure || p - startPressure > distanceStrict + 0.1) && Utils.currentTime() - holdTime > 500
                        }
                        if (result) {
                            // If the last segment is longer than targetDistance, the end point is
                            // duplicated with addPoint, and the new copy becomes the dragged
                            // point, so the pen now starts a new segment.
                            if (distance > targetDistance) {
                                val holdPx = manager.toImagePosX(holdX)
                                val holdPy = manager.toImagePosY(holdY)
                                tool.addPoint(endPoint.x, endPoint.y)
                                // 到下个点
                                anchorPoint = tool.getPoints().last()
                                this.touchPointIndex = tool.pointSize() - 1

                                this.holdTime = 0
                                // resetTouchState on the touch event manager is called once a
                                // point has been added.
                                manager.touchEventManager.resetTouchState()
                            } else if (tool.getPoints().size >= 3) {
                                // 去掉最后一个点
                                tool.getPoints().removeLast()
                                // 到最后的点
                                anchorPoint = tool.getPoints().last()
                                // A short last segment with at least three points makes the hold
                                // remove the last point instead, and the drag continues from the
                                // previous point.
                                this.touchPointIndex = tool.pointSize() - 1

                                this.holdTime = 0

                                manager.touchEventManager.resetTouchState()
                            }
                        }
                    }
                } else {
                    // Starts timing a hold by recording the screen position, the point position,
                    // the time and the starting pressure.
                    holdX = event.x
                    holdY = event.y
                    holdPointX = endPoint.x
                    holdPointY = endPoint.y
                    holdTime = Utils.currentTime()
                    startPressure = event.getPressure(0)
                }
            }
            if (minHoldDistance < 1f) {
                minHoldDistance = targetDistance
            }

            // The working canvas is cleared on every event; guides, the angle label and the shape
            // are redrawn on it below.
            val currentSize = tool.pointSize()
            val canvas = manager.workingCanvas
            PanelUtils.cleanCanvas(canvas)
            // The angle label is drawn only on ACTION_MOVE in mode 0 for shapes other than
            // BezierTool.
            if (isPenEvent && action == MotionEvent.ACTION_MOVE && tool !is BezierTool) {
                var angle = 0.0
                var screenX = 0f
                var screenY = 0f
                // With three or more points, the angle between the last two segments is shown at
                // their shared vertex, the second-to-last point.
                if (currentSize >= 3) {
                    val p1 = tool.getPoints()[currentSize - 1].toPointF()
                    val p2 = tool.getPoints()[currentSize - 2].toPointF()
                    val p3 = tool.getPoints()[currentSize - 3].toPointF()
                    angle = PathPrediction.angleBetween2Lines(p1, p2, p3)
                    screenX = manager.toScreenPosX(p2.x)
                    screenY = manager.toScreenPosY(p2.y)
                } else {
                    // With two points, the angle is measured against a helper point level with the
                    // first point and shown at the second point. A vertical segment, where the two
                    // x values are equal, is fixed at 90.
                    val p2 = tool.getPoints()[0].toPointF()
                    val p3 = tool.getPoints()[1].toPointF()
                    val p1 = PointF(p3.x, p2.y)
                    if (!(p3.x - p2.x).isZero()) {
                        angle = 90 - PathPrediction.angleBetween2Lines(p2, p3, p1)
                    } else {
                        angle = 90.0
                    }
                    screenX = manager.toScreenPosX(p3.x)
                    screenY = manager.toScreenPosY(p3.y)
                }

                // A new Paint in the shape's color, 12 dp text; the label starts two text sizes
                // left of the vertex in screen coordinates.
                val rectF = Paint()
                rectF.color = tool.color
                rectF.strokeWidth = Utils.dpiTopixel(manager.context, 1.8f)
                rectF.textSize = Utils.dpiTopixel(manager.context, 12f)
                // The angle is truncated to an integer, so 45.9 is shown as 45.
                canvas.drawText("%d".format(angle.toInt()), screenX - rectF.textSize * 2, screenY, rectF)
            }

            // In polyline mode the point follows the pen directly instead of a delta from down,
            // and its base point is set to the same position.
            tool.setPoint(touchPointIndex, x, y)
            tool.setBasePoint(touchPointIndex, x, y)

            // On up, close-together points are merged and the path may close.
            if (event.isUp() && isPenEvent) {
                holdTime = 0

                // Point just before the dragged end; the end used is anchorPoint, which may have
                // changed during the hold step.
                val lastPoint = tool.getPoints()[tool.pointSize() - 2]
                val newEndPoint = anchorPoint
                val screenDistance = manager.toScreenWidth(Utils.pointDistance(newEndPoint.x, newEndPoint.y, lastPoint.x, lastPoint.y).toFloat())
                // With more than two points, a last segment shorter than targetDistance on screen
                // is removed; at density 2 a 15-pixel segment is removed because it is under 20.
                if (tool.getPoints().size > 2 && screenDistance < targetDistance) {
                    // 点与点之间相隔太小时，需要去除一个点
                    tool.getPoints().removeLast()
                    this.touchPointIndex = tool.pointSize() - 1
                }

                // 自动吸附到起点
                if (manager.toScreenWidth(Utils.pointDistanceN(tool.getPoints().first(), newEndPoint).toFloat()) < targetDistance) {
                    // Once closePath is true, later touches no longer go through handleBrokenLine
                    // and are treated as plain vertex drags.
                    tool.closePath = true
                }
            }

            val pointSize = tool.getPoints().size
            // Guide tolerance of 4 dp in pixels; it is compared directly with differences in image
            // coordinates.
            val auxTargetDistance = Utils.dpiTopixel(manager.context, 4)
            val paint = Paint()
            paint.strokeWidth = Utils.dpiTopixel(manager.context, 1f)
            paint.color = tool.color
            val effects = FloatArray(4)
            effects[0] = 2 * 4f
            effects[1] = 4 * 4f
            effects[2] = 2 * 4f
            effects[3] = 4 * 4f
            // Dashed guide lines with a pattern of 8 on and 16 off, twice, at phase 1.
            paint.pathEffect = DashPathEffect(effects, 1f)
            val p = tool.getPoints().getOrNull(this.touchPointIndex)

            // 绘制参考线
            var aux1 = false
            // Guides against the shape's own points need the auxiliary-line setting, more than two
            // points and a readable dragged point.
            if (manager.noteUserData.shapeAuxiliaryLine && pointSize > 2 && p != null) {
                // With auto-close off, snapping moves only a copy. With it on, checkPoint is the
                // same object returned by getPoints(), so the snaps below write into that object.
                val checkPoint = if (!manager.noteUserData.shapeAuxiliaryAutoClose) p.copy() else p
                // Checks points 0 to pointSize - 2 against the dragged point.
                for (i in 0..pointSize - 2) {
                    val findAux = tool.getPoint(i) ?: continue
                    // If the x values are within tolerance, a guide is drawn to that point and
                    // checkPoint takes its x; the y test below does the same for y.
                    if (abs(checkPoint.x - findAux.x) < auxTargetDistance) {
                        canvas.drawLine(manager.toScreenPosX(checkPoint.x), manager.toScreenPosY(checkPoint.y), manager.toScreenPosX(findAux.x), manager.toScreenPosY(findAux.y), paint)
                        checkPoint.x = findAux.x
                        aux1 = true
                    }
                    if (abs(checkPoint.y - findAux.y) < auxTargetDistance) {
                        canvas.drawLine(manager.toScreenPosX(checkPoint.x), manager.toScreenPosY(checkPoint.y), manager.toScreenPosX(findAux.x), manager.toScreenPosY(findAux.y), paint)
                        checkPoint.y = findAux.y
                        aux1 = true
                    }

                    // Midpoint test: when the line from findAux through the segment's midpoint
                    // meets checkPoint within 0.5 degrees of a right angle, the point is a
                    // candidate for alignment with that midpoint.
                    val nextPosition = tool.getPoint(i + 1)
                    if (nextPosition != null) {
                        val center = PointF((findAux.x + nextPosition.x) / 2, (findAux.y + nextPosition.y) / 2)
                        val angle = abs(PathPrediction.angleBetween2Lines(findAux.toPointF(), center, checkPoint.toPointF()) - 90)
                        // 1°范围
                        if (angle < 0.5) {
                            val w = Utils.dpiTopixel(manager.context, 2f)
                            // Within 2 dp of the midpoint's x, a guide is drawn to the midpoint
                            // and x snaps to it, converted back from screen to image position.
                            if (abs((nextPosition.x + findAux.x) / 2 - checkPoint.x) < w) {
                                val sx = manager.toScreenPosX(checkPoint.x)
                                val sy = manager.toScreenPosY(checkPoint.y)
                                val ex = manager.toScreenPosX((nextPosition.x + findAux.x) / 2)
                                val ey = manager.toScreenPosY((nextPosition.y + findAux.y) / 2)
                                canvas.drawLine(sx, sy,
                                        ex, ey, paint)
                                checkPoint.x = manager.toImagePosX(ex)
                                aux1 = true
                            }
                            // Same check and snap for y against the midpoint.
                            if (abs((nextPosition.y + findAux.y) / 2 - checkPoint.y) < w) {
                                val sx = manager.toScreenPosX(checkPoint.x)
                                val sy = manager.toScreenPosY(checkPoint.y)
                                val ex = manager.toScreenPosX((nextPosition.x + findAux.x) / 2)
                                val ey = manager.toScreenPosY((nextPosition.y + findAux.y) / 2)
                                canvas.drawLine(sx, sy,
                                        ex, ey, paint)
                                checkPoint.y = manager.toImagePosY(ey)
                                aux1 = true
                            }
                        }
                    }

                }

            }

            // 绘制捕捉点
            if (manager.noteUserData.shapeAuxiliaryLine && !aux1) {
                // Guides against other materials on the touch-down page are searched only when no
                // guide was found among the shape's own points.
                val auxPoints = ArrayList<PointF>()
                val curPage = manager.getPage(manager.touchDownPage)
                if (curPage != null) {
                    val virtualManagerWidth = manager.width
                    val virtualManagerHeight = manager.height
                    // Screen bounds used to skip materials that are fully off screen.
                    val screenRect = Rect(0, 0, virtualManagerWidth, virtualManagerHeight)
                    val captureDegreeDistance = Utils.dpiTopixel(manager.context, 5)
                    val screenX = event.x
                    val screenY = event.y
                    // Same copy-or-alias rule as checkPoint, applied to the end point.
                    val auxReferencePoint = if (!manager.noteUserData.shapeAuxiliaryAutoClose) anchorPoint.copy() else anchorPoint
                    // Iterates over a copy of the page's material list.
                    for (material in ArrayList(curPage.materials)) {
                        // Skips selected materials and the shape being edited.
                        if (material.isSelected || material == tool) {
                            continue
                        }
                        // Only shapes, images and multi-line text offer snap points.
                        if (material !is ShapeTool && material !is Image && material !is MultiText) {
                            continue
                        }
                        // 在下面的rectToScreenPos被置换
                        val rect = material.rect()
                        // destRect keeps the unconverted bounds, from which the corners below are
                        // built.
                        val destRect = Rect(rect)
                        manager.rectToScreenPos(rect, curPage.getMatrixFor(manager))
                        // Skips materials that neither lie inside nor intersect the screen.
                        if (!screenRect.contains(rect) && !Rect.intersects(screenRect, rect)) {
                            // 不在该屏幕内
                            continue
                        }

                        val shapePoints = ArrayList<FloatPoint>()
                        if (material is ShapeTool) {
                            shapePoints.addAll(material.getPoints())
                        } else {
                            // Corners are added in the order left-top, left-bottom, right-top,
                            // right-bottom. With the wrap below, the pairs tested for midpoints
                            // are left edge, the diagonal from left-bottom to right-top, right
                            // edge, and the diagonal from right-bottom to left-top.
                            val left = destRect.left.toFloat()
                            val right = destRect.right.toFloat()
                            val top = destRect.top.toFloat()
                            val bottom = destRect.bottom.toFloat()
                            shapePoints.add(FloatPoint(left, top))
                            shapePoints.add(FloatPoint(left, bottom))
                            shapePoints.add(FloatPoint(right, top))
                            shapePoints.add(FloatPoint(right, bottom))
                        }

                        val last = shapePoints.size - 1
                        for (i in 0..last) {
                            val auxPoint = shapePoints.getOrNull(i) ?: continue
                            // Same x and y snapping as for the shape's own points, applied to
                            // auxReferencePoint.
                            if (abs(auxReferencePoint.x - auxPoint.x) < auxTargetDistance) {
                                canvas.drawLine(manager.toScreenPosX(auxReferencePoint.x), manager.toScreenPosY(auxReferencePoint.y), manager.toScreenPosX(auxPoint.x), manager.toScreenPosY(auxPoint.y), paint)
                                auxReferencePoint.x = auxPoint.x
                            }
                            if (abs(auxReferencePoint.y - auxPoint.y) < auxTargetDistance) {
                                canvas.drawLine(manager.toScreenPosX(auxReferencePoint.x), manager.toScreenPosY(auxReferencePoint.y), manager.toScreenPosX(auxPoint.x), manager.toScreenPosY(auxPoint.y), paint)
                                auxReferencePoint.y = auxPoint.y
                            }

                            var nextPosition = i + 1
                            // For four-corner materials the index wraps from 4 to 0. For shapes
                            // the last point has no next point, because getOrNull returns null.
                            if (material !is ShapeTool && nextPosition == 4) {
                                nextPosition = 0
                            }
                            val nextPoint = shapePoints.getOrNull(nextPosition)
                            if (nextPoint != null) {
                                val center = PointF((auxPoint.x + nextPoint.x) / 2, (auxPoint.y + nextPoint.y) / 2)
                                val angle = abs(PathPrediction.angleBetween2Lines(auxPoint.toPointF(), center, auxReferencePoint.toPointF()) - 90)
                                // 1°范围
                                if (angle < 0.5) {
                                    val w = Utils.dpiTopixel(manager.context, 2f)
                                    if (abs((nextPoint.x + auxPoint.x) / 2 - auxReferencePoint.x) < w) {
                                        val sx = manager.toScreenPosX(auxReferencePoint.x)
                                        val sy = manager.toScreenPosY(auxReferencePoint.y)
                                        val ex = manager.toScreenPosX((nextPoint.x + auxPoint.x) / 2)
                                        val ey = manager.toScreenPosY((nextPoint.y + auxPoint.y) / 2)
                                        canvas.drawLine(sx, sy,
                                                ex, ey, paint)
                                        auxReferencePoint.x = manager.toImagePosX(ex)
                                    }
                                    if (abs((nextPoint.y + auxPoint.y) / 2 - auxReferencePoint.y) < w) {
                                        val sx = manager.toScreenPosX(auxReferencePoint.x)
                                        val sy = manager.toScreenPosY(auxReferencePoint.y)
                                        val ex = manager.toScreenPosX((nextPoint.x + auxPoint.x) / 2)
                                        val ey = manager.toScreenPosY((nextPoint.y + auxPoint.y) / 2)
                                        canvas.drawLine(sx, sy,
                                                ex, ey, paint)
                                        auxReferencePoint.y = manager.toImagePosY(ey)
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Commit on up follows the same steps as onTouch, after the polyline edits above.
            if (event.isUp()) {
                val deltaX: Float
                val deltaY: Float
                // The deltas come from the oldest stored sample, or from the current position when
                // there are no samples. They are only used as a fallback below.
                if (event.isUp() && !storePoints.isEmpty()) {
                    deltaX = storePoints.first().x - downX
                } else {
                    deltaX = x - downX
                }
                if (event.isUp() && !storePoints.isEmpty()) {
                    deltaY = storePoints.first().y - downY
                } else {
                    deltaY = y - downY
                }

                // Covers the bounds from the down event and the final bounds in one redraw.
                downRect.union(tool.rect())

                manager.reDrawWidthPadding(downRect)
                manager.releaseWorkingCanvas()

                val currentPageIndex = manager.currentPageIndex
                // Retargets a pending AddMaterialAction for this tool to the page chosen by
                // findSuitPage, as in onTouch.
                if (manager.touchEventManager.isGesturing) {
                    val page = manager.findSuitPage(manager.currentPageIndex, tool)
                    if (page != currentPageIndex) {
                        val p = manager.getPage(page)
                        if (p != null) {
                            val lastAction = manager.actions.current()
                            if (lastAction != null) {
                                if (lastAction is AddMaterialAction && lastAction.target == tool) {
                                    lastAction.page = p
                                    lastAction.layer = p.currentLayer
                                }
                            }
                        }
                    }
                }

                // Mode 3 keeps the selection; any other mode clears it.
                if (manager.mode == 3) {
                    manager.handleSelectedRelease(tool.rect())
                } else {
                    manager.selectionManager.releaseSelection()
                    tool.isSelected = false
                }

                // After-values are read back from the point itself, so they include the snapping
                // and point merging above; the delta sum is used only when the point cannot be
                // read.
                val finalPoint = tool.getPoint(touchPointIndex)
                afterPoint.x = finalPoint?.x ?: (saveX + deltaX)
                afterPoint.y = finalPoint?.y ?: (saveY + deltaY)
                if (hasBasePoint) {
                    val finalBase = tool.getBasePoint(touchPointIndex)
                    afterBasePoint.x = finalBase?.x ?: (deltaX + saveBaseX)
                    afterBasePoint.y = finalBase?.y ?: (deltaY + saveBaseY)
                }

                // Restores cached state and registers the tool for undo and redo.
                tool.valid()
                materials.add(tool)

                // Recorded in history only outside a gesture.
                if (!manager.touchEventManager.isGesturing) {
                    manager.addAction(manager.currentPage, this@ShapeSelectAction)
                }

                manager.setDrawSelector(true)

                // Moves a two-point straight line to a neighboring page during a gesture, exactly
                // as in onTouch.
                if (manager.touchEventManager.isGesturing) {
                    val lastAction = manager.actions.current()
                    if (lastAction != null && lastAction.materials.firstOrNull() == tool) {
                        val curPage = manager.currentPage
                        if (curPage != null) {
                            // 找出临近页
                            val oldPageIndex = manager.currentPageIndex
                            val newPageIndex = manager.findSuitPage(oldPageIndex, tool)

                            val straightLine = tool !is CircleTool && tool.pointSize() == 2
                            if (oldPageIndex != newPageIndex && straightLine) {

                                val screenPos = ShapeMatrix()
                                manager.iterateContinuousPages(oldPageIndex, true, screenPos, true, true) { _, _, _ -> false }

                                // 拖动
                                val np = manager.getPage(newPageIndex)
                                if (np != null) {
                                    val npMatrix = np.getMatrixFor(manager)
                                    val curMatrix = curPage.getMatrixFor(manager)

                                    val dx = npMatrix.offsetX - curMatrix.offsetX
                                    val dy = npMatrix.offsetY - curMatrix.offsetY
                                    val imageDx = manager.toImageWidth(dx)
                                    val imageDy = manager.toImageWidth(dy)
                                    screenPos.offsetX = imageDx
                                    screenPos.offsetY = imageDy
                                    tool.doTransform(screenPos)

                                    lastAction.page?.currentMaterials?.remove(tool)
                                    curPage.currentMaterials.remove(tool)
                                    lastAction.page = np
                                    lastAction.layer = np.currentLayer
                                    lastAction.layerIndex = manager.currentLayerIndex
                                    np.currentMaterials.add(tool)
                                }
                            }
                        }
                    }
                }

                // A BezierTool is selected again after a gesture.
                if (manager.touchEventManager.isGesturing && tool is BezierTool) {
                    manager.selectionManager.selectMaterials(Collections.singletonList(tool))
                    manager.handleSelectedRelease(tool.rect())
                }

                // Final redraw around the committed shape.
                manager.reDrawAroundMaterial(tool)
            } else {
                // Preview: shape and selector are drawn over the guides already on the canvas.
                tool.draw(canvas, manager.shapeMatrix)
                manager.selector.draw(canvas, manager.shapeMatrix)
            }
            manager.drawScreen()
            return true
        }
        // Returned when manager.mode is not 0, so onTouch applies the plain drag.
        return false
    }

    /**
     * Puts the grabbed point, and its base point if one was recorded, back to the before-snapshot.
     * Returns the union of the bounds before and after the change so the caller can redraw both,
     * or an empty Rect when no ShapeTool was recorded.
     */
    override fun undo(manager: PanelManager): Rect {
        val tool = materials.getOrNull(0) as? ShapeTool
        if (tool != null) {
            val rect = tool.rect()
            tool.setPoint(touchPointIndex, beforePoint.x, beforePoint.y)
            if (hasBasePoint) {
                tool.setBasePoint(touchPointIndex, beforeBasePoint.x, beforeBasePoint.y)
            }
            rect.union(tool.rect())
            return rect
        }
        return Rect()
    }

    override fun doAction(manager: PanelManager?, material: Material) {

    }

    /**
     * Mirror of undo that applies the after-snapshot at the same index and returns the union of
     * both bounds, or an empty Rect when no ShapeTool was recorded.
     */
    override fun redo(manager: PanelManager): Rect {
        val tool = materials.getOrNull(0) as? ShapeTool
        if (tool != null) {
            val rect = tool.rect()
            tool.setPoint(touchPointIndex, afterPoint.x, afterPoint.y)
            if (hasBasePoint) {
                tool.setBasePoint(touchPointIndex, afterBasePoint.x, afterBasePoint.y)
            }
            rect.union(tool.rect())
            return rect
        }
        return Rect()
    }

}
