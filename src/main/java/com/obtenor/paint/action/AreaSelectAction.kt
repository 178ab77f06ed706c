/*
 * Turns touches into a rectangular area selection on a note page: it draws the box, resizes it by
 * its corner handles, saves its pixels as a bitmap and lets the user drag it out as a global
 * drag-and-drop item. The first touch sequence builds the box from startPoint to endPoint, and
 * later down events are hit-tested against the handles or the box body to decide what the gesture
 * does. The shared areaSelector is added to the page's current materials once a large enough area
 * is released, and release() removes it again. Captures always call unvalid(), redraw, copy the
 * background and current bitmaps, then call valid() and redraw again. undo() and redo() switch the
 * selector angle between beforeAngle and afterAngle.
 */
package com.obtenor.paint.action

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.annotation.Keep

import app.note.LinkSession

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.clean
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.leftBottomPoint
import com.obtenor.paint.utils.leftTopPoint
import com.obtenor.paint.utils.rightBottomPoint
import com.obtenor.paint.utils.rightTopPoint
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF
import com.obtenor.paint.utils.Utils

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

import kotlin.math.min

@Keep
class AreaSelectAction : Action {
    /**
     * Role chosen on each down event: nc when no handle applies (the initial build), a corner for
     * resizing, dragDrop when the touch is inside the box, and outside to decline the gesture.
     */
    enum class DragCorner {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        nc,
        outside,
        dragDrop
    }

    /**
     * False until the first down event starts building a box; after that, down events are
     * hit-tested against the existing box instead of starting a new one.
     */
    private var hasDown = false
    private var dragCorner = DragCorner.leftTop
    /**
     * Stays true while the box being built is under minSize in both screen dimensions, so the area
     * menu is not fed a tiny rectangle.
     */
    private var noArea = true

    /**
     * Angles restored by undo() and redo(), with doAction() also applying afterAngle.
     */
    var beforeAngle: Float = 0.toFloat()
    var afterAngle: Float = 0.toFloat()

    /******* not use *********************************/
    /** x 方向的添加控制变量  */
    private var offsetTagX = 0f
    /** y 方向的添加控制   */
    private var offsetTagY = 0f
    /**
     * Copy of the selector rect taken at each hit-tested down event.
     */
    private val downAreaRect = Rect()
    val areaSelector: AreaSelector
    /**
     * 10 dp in pixels, resolved on first use, so panelManager must be available by then.
     */
    private val minSize: Float by lazy {
        Utils.dpiTopixel(panelManager.context, 10f)
    }
    /**
     * Set once a drag-and-drop is started from the box body and reported by handling().
     */
    private var moveNothing = false

    /**
     * Read from the user's note settings each time, so a change takes effect on the next release.
     */
    private val falseWithSelectNothing: Boolean
        get() = panelManager.noteUserData.isExitWhileAreaSelectNothing

    /**
     * Builds an AreaSelector without a manager and assigns no mManager.
     */
    constructor() {
        this.areaSelector = AreaSelector()
    }

    constructor(manager: PanelManager) {
        this.mManager = WeakReference<PanelManager>(manager)
        this.areaSelector = AreaSelector(panelManager)
    }


    override fun doAction(manager: PanelManager, material: Material) {
        material.angle = afterAngle
    }

    /**
     * Captures the selected area at screen resolution: the image-space rect is mapped to screen
     * pixels, and both the background and current bitmaps are copied from that region. For
     * example, a screen rect of 120x80 gives a 120x80 ARGB_8888 bitmap. The unvalid()/redraw
     * before the copy and the valid()/redraw after it match the capture done on release.
     */
    fun getBitmap() : Bitmap {
        val rectF = areaSelector.rect().toRectF()
        val saveRect =  RectF(rectF).toRect()

        this.panelManager.rectToScreenPos(saveRect)
        val saveWidth = saveRect.width()
        val saveHeight = saveRect.height()

        val bitmap = Bitmap.createBitmap(saveWidth, saveHeight, Bitmap.Config.ARGB_8888)
        val canvas =  Canvas()
        canvas.setBitmap(bitmap)

        val saveBRect =  Rect(0, 0, saveWidth, saveHeight)



        areaSelector.unvalid()
        this.panelManager.reDrawWidthPadding(rectF.toRect())

        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawFilter =  PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

        canvas.drawBitmap(this.panelManager.currentBackgroundBitmap, saveRect, saveBRect, paint)

        canvas.drawBitmap(this.panelManager.currentBitmap, saveRect, saveBRect, paint)

        areaSelector.valid()
        this.panelManager.reDrawWidthPadding(rectF.toRect())
        return bitmap
    }

    fun handling() : Boolean{
         return moveNothing
    }

    /**
     * Maps the touch into image coordinates with the page's matrix, and returns false when the
     * touched page index has no page so the gesture goes elsewhere.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        val touchIndex = panelManager.touchDownPage
        val insertPage = panelManager.getPage(touchIndex) ?: return false

        val cMatrix = insertPage.getMatrixFor(manager)

        val x = panelManager.toImagePosX(event.x, cMatrix)
        val y = panelManager.toImagePosY(event.y, cMatrix)

        // Every down event starts as nc, and only the hit test below can change that.
        if (event.isDown()) {
            dragCorner = DragCorner.nc
        }

        // With a box already present, a new down event chooses between resizing, dragging it out
        // or declining the gesture.
        if (event.isDown() && hasDown) {
            val handlerRoundWidth = areaSelector.crossWidth
            downAreaRect.set(areaSelector.rect())

            val rect = areaSelector.rect().toRectF()
            // The inward reach of a handle may be capped at half the box size. With crossWidth 40
            // and a box 50 wide, the cap is min(40, 25) = 25, so the left and right handles meet
            // in the middle instead of overlapping. The outward reach always uses the full handle
            // width.
            val widthLeft =
                panelManager.toImageWidth(
                    if (AreaSelector.getLimitHandlerSize()) min(
                        handlerRoundWidth,
                        rect.width() / 2
                    ) else handlerRoundWidth
                )
            val heightLeft =
                panelManager.toImageWidth(
                    if (AreaSelector.getLimitHandlerSize()) min(
                        handlerRoundWidth,
                        rect.height() / 2
                    ) else handlerRoundWidth
                )
            val widthRight =
                panelManager.toImageWidth(handlerRoundWidth)
            val heightRight =
                panelManager.toImageWidth(handlerRoundWidth)
            val lT = RectF(rect.left - widthRight, rect.top - heightRight, rect.left + widthLeft, rect.top + heightLeft)
            val rT = RectF(rect.right - widthLeft, rect.top - heightRight, rect.right + widthRight, rect.top + heightLeft)
            val lB = RectF(rect.left - widthRight, rect.bottom - heightLeft, rect.left + widthLeft, rect.bottom + heightRight)
            val rB =
                RectF(rect.right - widthLeft, rect.bottom - heightLeft, rect.right + widthRight, rect.bottom + heightRight)

            // A touch on a page other than the one holding the selection is declined. In fixed
            // page mode the selector's old page area is first redrawn between unvalid() and
            // valid().
            if (areaSelector.selectedPageIndex != manager.touchDownPage) {
                dragCorner = DragCorner.outside
                if (panelManager.isFixedPageMode && panelManager.touchDownPage != areaSelector.selectedPageIndex && areaSelector.selectedPageIndex >= 0) {
                    // 这里结束框选
                    val exitPage = panelManager.getPage(areaSelector.selectedPageIndex)
                    if (exitPage != null) {
                        areaSelector.unvalid()

                        panelManager.reDrawAroundMaterial(areaSelector)
                        areaSelector.valid()
                    }
                }
                return false
            }

            // Handles are tested in the order left-top, right-top, left-bottom, right-bottom, so
            // where two handle zones overlap on a small box, the earlier one wins.
            if (lT.contains(x, y)) {
                dragCorner = DragCorner.leftTop
            } else if (rT.contains(x, y)) {
                dragCorner = DragCorner.rightTop
            } else if (lB.contains(x, y)) {
                dragCorner = DragCorner.leftBottom
            } else if (rB.contains(x, y)) {
                dragCorner = DragCorner.rightBottom
            } else {
                if (rect.contains(x, y)) {
                    dragCorner = DragCorner.dragDrop
                } else {
                    dragCorner = DragCorner.outside
                    if (panelManager.isFixedPageMode && panelManager.touchDownPage != areaSelector.selectedPageIndex && areaSelector.selectedPageIndex >= 0) {
                        // 这里结束框选
                        val exitPage = panelManager.getPage(areaSelector.selectedPageIndex)
                        if (exitPage != null) {
                            areaSelector.unvalid()
                            panelManager.reDrawAroundMaterial(areaSelector)
                            areaSelector.valid()
                        }
                    }
                    return false
                }
            }

            // On a corner grab, the box is redrawn and the area menu is cleared, and control then
            // falls through to the corner update below. This makes the grabbed corner jump to the
            // touch point on the down event itself.
            if (dragCorner != DragCorner.dragDrop) {
                areaSelector.unvalid()

                // 这里做一次刷新
                this.panelManager.reDrawWidthPadding(areaSelector.rect())

                this.panelManager.handleAreaMenu(null)
            } else {
                // dragdrop
                val viewImg =  ImageView(panelManager.context)
                val saveRect = RectF(rect).toRect()
                moveNothing = true
                val context = panelManager.context
                if (context is Activity) {
                    this.panelManager.rectToScreenPos(saveRect)

                    val rootView = this.panelManager.view.rootView
                    val rootViewGroup = rootView as ViewGroup

                    val saveWidth = saveRect.width()
                    val saveHeight = saveRect.height()

                    val vp =
                        ViewGroup.LayoutParams(saveWidth, saveHeight)

                    var bitmap: Bitmap? = null
                    val canvasRect = Rect(0, 0, this.panelManager.width, this.panelManager.height)

                    val selectedBitmap = areaSelector.selectedBitmap
                    val tmpBitmapPath = areaSelector.selectedBitmapPath
                    val file = tmpBitmapPath?.let { File(it) }

                    // The drag image comes from the first source that works: a copy of the
                    // selector's in-memory bitmap if it is not recycled, then the saved file at
                    // selectedBitmapPath. Only if neither exists is the area re-rendered, and only
                    // when its screen rect lies fully inside the panel bounds. Otherwise bitmap
                    // stays null and the touch is declined.
                    if (selectedBitmap != null && !selectedBitmap.isRecycled) {
                        bitmap = selectedBitmap.copy(Bitmap.Config.ARGB_8888, false)
                    } else if (file != null && file.exists()) {
                        val createFromPath = BitmapUtils.getBitmapFromFile(tmpBitmapPath)
                        if (createFromPath != null) {
                            bitmap = createFromPath
                        }
                    } else {
                        if (canvasRect.contains(saveRect)) {
                            bitmap = Bitmap.createBitmap(saveWidth, saveHeight, Bitmap.Config.ARGB_8888)

                            val canvas =  Canvas()
                            canvas.setBitmap(bitmap)
                            canvas.drawFilter =  PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                            val paint = Paint()
                            paint.isAntiAlias = true

                            val saveBRect =  Rect(0, 0, saveWidth, saveHeight)


                            areaSelector.unvalid()
                            this.panelManager.reDrawWidthPadding(rect.toRect())

                            // When materials are shown, they are drawn onto the background canvas
                            // first so that they appear in the rendered capture.
                            if (this.panelManager.isShowMaterials) {
                                this.panelManager.materialRender.drawMaterialsOnPageView(this.panelManager.backgroundCanvas)
                            }

                            canvas.drawBitmap(this.panelManager.currentBackgroundBitmap, saveRect, saveBRect, paint)
                            canvas.drawBitmap(this.panelManager.currentBitmap, saveRect, saveBRect, paint)

                            areaSelector.valid()
                            this.panelManager.reDrawWidthPadding(rect.toRect())
                        }
                    }

                    val a = bitmap ?: return false

                    viewImg.setImageBitmap(a)
                    // The image view is placed one width to the left, outside the visible area. It
                    // only exists to be laid out so a drag shadow can be built from it.
                    viewImg.x = -saveWidth.toFloat()

                    rootViewGroup.addView(viewImg, vp)

                    // DragShadowBuilder takes its size from the view, so the drag waits until the
                    // view has been laid out. The listener removes itself so it runs only once.
                    viewImg.viewTreeObserver
                        .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                            viewImg.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // Saving the PNG and building the clip data run off the UI thread.
                            // Only startDragAndDrop and the cleanup go back to the UI thread.
                            Utils.runInNewThread {
                                val shadowBuilder = View.DragShadowBuilder(viewImg)
                                val path = PanelManager.TEMP_IMAGE_DIR + "/" + Utils.getUUID(6) + "bmp.png"
                                BitmapUtils.saveBitmapToPngFile(bitmap, path)
                                val imageUri = Utils.getImageContentUri(context, File(path))
                                val linkInfo =  LinkInfo()
                                linkInfo.noteId = panelManager.noteInfo.id
                                linkInfo.pageId = panelManager.currentPage?.getPageId()
                                // The link records the box's top-left position and its four
                                // corners, clockwise from top-left, in image coordinates.
                                linkInfo.x = rect.left
                                linkInfo.y = rect.top
                                val points = ArrayList<Point>()
                                val leftTopPoint = rect.leftTopPoint()
                                val rightTopPoint = rect.rightTopPoint()
                                val rightBottomPoint = rect.rightBottomPoint()
                                val leftBottomPoint = rect.leftBottomPoint()
                                points.add(leftTopPoint)
                                points.add(rightTopPoint)
                                points.add(rightBottomPoint)
                                points.add(leftBottomPoint)
                                linkInfo.points = points
                                linkInfo.position = true

                                val intent =  Intent()
                                intent.putExtra("link", Utils.gsonToString(linkInfo))
                                val clipItem =  ClipData.Item(null, intent, imageUri)
                                // Offering both an image type and the link-info type lets a drop
                                // target take either the picture or the note link.
                                val mimeTypes = arrayOf("image/*", "application/touchnotes.linkinfo")

                                val clipData =  ClipData("note", mimeTypes, clipItem)

                                // The LinkSession is passed as the drag's local state and carries
                                // the saved file path and the link.
                                val shareData =  LinkSession(panelManager, false)
                                shareData.linkText = path
                                shareData.linkInfo = linkInfo
                                Utils.runInUIThread {
                                    viewImg.startDragAndDrop(
                                        clipData,
                                        shadowBuilder,
                                        shareData, View.DRAG_FLAG_GLOBAL
                                    )
                                    // The helper view and the bitmap are dropped right after the
                                    // drag starts.
                                    rootViewGroup.removeView(viewImg)
                                    bitmap?.recycle()
                                }
                            }

                            }
                        })


                    return true
                }
            }

        }

        // A decline chosen by the hit test returns at once, and a dragDrop touch is consumed
        // without changing the box.
        if (dragCorner == DragCorner.outside) {
            return false
        } else if (dragCorner == DragCorner.dragDrop) {
            return true
        }

        // The first down event anchors startPoint, marks the selector as building and tells the
        // manager a selection has started.
        if (!hasDown) {
            areaSelector.startPoint.x = x
            areaSelector.startPoint.y = y
            hasDown = true
            areaSelector.building = true
            noArea = true
            this.panelManager.handleAreaSelectStarted(x, y)
            return true
        }

        // Each corner moves only the coordinates it owns, with startPoint as top-left and endPoint
        // as bottom-right. For example, leftBottom takes x into startPoint and y into endPoint.
        // During the first build (nc), moves and the up event only set endPoint.
        when (dragCorner) {
            DragCorner.outside -> return false
            DragCorner.nc -> {
                areaSelector.endPoint.x = x
                areaSelector.endPoint.y = y
            }
            DragCorner.leftTop -> {
                areaSelector.startPoint.x = x
                areaSelector.startPoint.y = y
            }
            DragCorner.leftBottom -> {
                areaSelector.startPoint.x = x
                areaSelector.endPoint.y = y
            }
            DragCorner.rightTop -> {
                areaSelector.startPoint.y = y
                areaSelector.endPoint.x = x
            }
            DragCorner.rightBottom -> {
                areaSelector.endPoint.x = x
                areaSelector.endPoint.y = y
            }
            else -> {
            }
        }

        // On release, the corners are swapped so that startPoint is never right of or below
        // endPoint. For example, start (100,50) and end (40,80) become start (40,50) and end
        // (100,80).
        if (event.isUp()) {
            if (areaSelector.startPoint.x > areaSelector.endPoint.x) {
                val temp = areaSelector.startPoint.x
                areaSelector.startPoint.x = areaSelector.endPoint.x
                areaSelector.endPoint.x = temp
            }
            if (areaSelector.startPoint.y > areaSelector.endPoint.y) {
                val temp = areaSelector.startPoint.y
                areaSelector.startPoint.y = areaSelector.endPoint.y
                areaSelector.endPoint.y = temp
            }
            areaSelector.building = false
            areaSelector.valid()

            // 有 区域被选中的情况  录入到材质中
            val saveRect = areaSelector.rect()
            this.panelManager.rectToScreenPos(saveRect)
            // The check is done in screen pixels and reads as (both sides under minSize) or either
            // side 4 px or less. For example, at minSize 30, 20x20 counts as nothing, 200x40 does
            // not, and 200x4 does.
            val isNothing =
                saveRect.width() < minSize && saveRect.height() < minSize ||  saveRect.width() <= 4 || saveRect.height() <= 4
            // A new, large enough box is registered on the touched page. A new but tiny box is
            // dropped, and the manager clears the area-select action.
            if (!insertPage.getMaterials().contains(areaSelector)) {
                if (!isNothing) {
                    areaSelector.selectedPageIndex = touchIndex
                    insertPage.getCurrentMaterials().add(areaSelector)

                    this.panelManager.reDrawWidthPadding(areaSelector.rect())
                } else {
                    this.panelManager.reDrawWidthPadding(areaSelector.rect())
                    areaSelector.selectedPageIndex = -1
                    this.panelManager.clearAreaSelectAction()
                }
            } else {
                // An existing box that is resized down to nothing is removed from the page's
                // materials.
                if (isNothing) {
                    insertPage.getCurrentMaterials().remove(areaSelector)
                }

                val saveRect2 = areaSelector.rect()
                // In fixed page mode on another page, the redraw rect is mapped through the
                // selector's own page matrix to screen, then back to image space.
                if (panelManager.isFixedPageMode && panelManager.touchDownPage != areaSelector.selectedPageIndex && areaSelector.selectedPageIndex >= 0) {
                    // 这里结束框选
                    val exitPage = panelManager.getPage(areaSelector.selectedPageIndex)
                    if (exitPage != null) {
                        this.panelManager.rectToScreenPos(saveRect2, exitPage.getMatrixFor(this.panelManager))
                        this.panelManager.rectToImagePos(saveRect2)
                    }
                }

                this.panelManager.reDrawWidthPadding(saveRect2)
            }

            // An empty result clears the saved bitmap. The touch is declined only if the user
            // setting asks to leave area selection when nothing was selected.
            if (isNothing) {
                areaSelector.setAndSaveSelectedBitmap(null, null)

                if (falseWithSelectNothing) {
                    return false
                }

            }else{
                // Otherwise the area is captured as in getBitmap(), and with the drag-with-marks
                // option materials are first drawn onto the background. The capture is saved under
                // a random 6-character name in the temp image directory and handed to the manager
                // with the rect.
                val saveSelectorWidth = saveRect.width()
                val saveSelectorHeight = saveRect.height()
                val bitmap = Bitmap.createBitmap(saveSelectorWidth, saveSelectorHeight, Bitmap.Config.ARGB_8888)
                val canvas =  Canvas()
                canvas.setBitmap(bitmap)

                areaSelector.unvalid()
                // 这里做一次刷新
                this.panelManager.reDrawWidthPadding(areaSelector.rect())

                val paint =  Paint()
                paint.isAntiAlias = true
                canvas.drawFilter =  PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                val saveBRect =  Rect(0, 0, saveSelectorWidth, saveSelectorHeight)

                if (this.panelManager.isShowMaterials && this.panelManager.isDragAreaWithMarks) {
                    this.panelManager.materialRender.drawMaterialsOnPageView(this.panelManager.backgroundCanvas)
                }

                canvas.drawBitmap(this.panelManager.currentBackgroundBitmap, saveRect, saveBRect, paint)

                canvas.drawBitmap(this.panelManager.currentBitmap, saveRect, saveBRect, paint)

                areaSelector.valid()
                // 这里做一次刷新
                this.panelManager.reDrawWidthPadding(areaSelector.rect())
                val path = PanelManager.TEMP_IMAGE_DIR + "/" + Utils.getUUID(6) + "_area_bmp.png"
                areaSelector.setAndSaveSelectedBitmap(bitmap, path)

                this.panelManager.handleAreaSelectReleased(areaSelector.rect(), bitmap)

            }


        } else {
            // While moving, the box stops counting as empty once either screen dimension reaches
            // minSize. The selected-item menu is hidden only at that point, which happens once per
            // build.
            if (noArea) {
                val rect = areaSelector.rect()
                this.panelManager.rectToScreenPos(rect)
                if (!(rect.width() < minSize && rect.height() < minSize)) {
                    noArea = false
                    this.panelManager.hideSelectedMenu()
                }
            }
            if (noArea) {
                this.panelManager.handleAreaSelecting(null)
            } else {
                this.panelManager.handleAreaSelecting(areaSelector.rect())
            }

            // The working canvas is cleared and only the selector is drawn on it, then the screen
            // is refreshed.
            val workingCanvas = this.panelManager.workingCanvas
            workingCanvas.clean()
            areaSelector.draw(workingCanvas, cMatrix)
            this.panelManager.drawScreen()
        }

        return true
    }


    /**
     * Each rect is unioned before and after the angle change, so the returned region covers both
     * the old and the new extent. With no materials, an empty Rect is returned.
     */
    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return  Rect()
        }
        val updateRect =  Rect()
        for (areaSelector in materials) {
            updateRect.union(areaSelector.rect())
            areaSelector.angle = beforeAngle
            updateRect.union(areaSelector.rect())
        }
        return updateRect
    }

    override fun linkMaterial(lists: List<Material>) {
    }

    /**
     * Tells the manager nothing is selected and clears the saved bitmap. A negative
     * selectedPageIndex or a missing page leaves the page's materials untouched.
     */
    fun release(){
        this.panelManager.handleAreaSelectReleased(null, null)
        areaSelector.setAndSaveSelectedBitmap(null, null)

        if (areaSelector.selectedPageIndex < 0) {
            return
        }

        val exitPage = this.panelManager.getPage(areaSelector.selectedPageIndex) ?: return

        exitPage.getCurrentMaterials().remove(areaSelector)
    }

    /**
     * Same union pattern as undo(), but it applies afterAngle.
     */
    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return  Rect()
        }
        val updateRect =  Rect()
        for (areaSelector in materials) {
            updateRect.union(areaSelector.rect())
            areaSelector.angle = afterAngle
            updateRect.union(areaSelector.rect())
        }
        return updateRect
    }
}
