/*
 * Turns touch events into pen strokes on a PanelManager's canvases and records each finished
 * stroke as an undoable action. onTouch throttles fast move events and splits a MotionEvent by
 * pointer, then passes each pointer to handleTouch. handleTouch smooths points through a
 * per-pointer slot in the static TouchPaintData, previews the growing path on a working canvas,
 * and on release commits the Pen to the material manager along with a new PenAction. During moves,
 * onTouch also draws a short predicted curve ahead of the stroke. undo and redo remove or re-add
 * the action's materials and return the area to repaint.
 */
package com.obtenor.paint.action;

import app.paint.steel.PenAttributes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

import bezier.BezierCurve;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves two roles: the live touch handler that builds strokes, and the committed record of one
 * finished Pen held in the inherited materials list.
 */
public class PenAction extends Action {
    public static boolean mNormalDraw = false;
    private static int mScreenWidth = 1920;
    private static int mScreenHeight = 1080;
    /**
     * Takes a copy of the rectangle's values from setForegroundBitmap, while the bitmap itself is
     * kept by reference.
     */
    private static Rect forcegroundRect = new Rect();
    private static boolean sDrawCoverLayout = false;
    private static int sCoverLayoutColor = -2007454025;
    public static Bitmap s4kBitmap = null;
    private static Bitmap foregroundBitmap = null;
    /**
     * Holds this action's color, width and alpha; getPenWidth, getPenColor and getAlpha read it,
     * and handleTouch writes the current alpha back into it.
     */
    private PenInfo mInfo = new PenInfo();
    public long serialVersionUID = 1L;
    /**
     * Static, so every PenAction instance shares the same per-pointer slots; onTouch creates it
     * lazily on the first event.
     */
    private static TouchPaintData mPointDatas;
    private Canvas mWorkingCanvas = null;
    /**
     * Set on each down when the other panel manager shows the same page; while it holds, previews
     * and committed strokes are mirrored there using drawOtherShapeMatrix.
     */
    private boolean drawOtherPanelManager = false;
    private ShapeMatrix drawOtherShapeMatrix = null;
    /**
     * Reset to empty on each down.
     */
    private transient Rect mAllUpdateRect = null;
    private boolean mForceMultiPen = false;
    private PathPrediction pathPrediction = null;
    private PathHelp pathHelp = null;
    private boolean doPrediction = false;
    private boolean down = false;
    /**
     * Event time of the last event that passed the move throttle; throttled moves do not update
     * it.
     */
    private long lastEventTime = 0;

    /**
     * Wraps one finished Pen so that undo and redo can remove or re-add it.
     */
    private PenAction(Pen pen) {
        materials.add(pen);
        initPaintBase();
    }

    public static PenAction createAction(Pen pen) {
        return new PenAction(pen);
    }

    public static Pen createPen(PanelManager panelManager, Path path, PenInfo penInfo) {
        return new Pen(panelManager, path, penInfo);
    }

    public static void drawAcc(PanelManager panelManager, Rect rect) {
        PenAction.drawAcc(panelManager, rect, null);
    }

    /**
     * Clamps the rectangle in place to the bitmap bounds, so the caller's Rect is changed; for
     * example, (-5, 10, 2000, 50) on a 1920x1080 bitmap becomes (0, 10, 1920, 50).
     */
    public static void drawEraser(PanelManager panelManager, Rect rect, Bitmap bitmap) {
        int touchOffsetX = panelManager.getTouchOffsetX();
        int touchOffsetY = panelManager.getTouchOffsetY();
        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.right > bitmap.getWidth()) {
            rect.right = bitmap.getWidth();
        }
        if (rect.bottom > bitmap.getHeight()) {
            rect.bottom = bitmap.getHeight();
        }
        // Hands the clamped area and the panel's touch offsets to PaintView.
        PaintView.handleOffset(rect.left, rect.top, rect.right, rect.bottom, touchOffsetX, touchOffsetY, bitmap);
    }

    /**
     * Round caps make single points and stroke ends draw as dots instead of squares.
     */
    public static void initPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static void setCoverLayoutColor(boolean drawCoverLayout, int coverLayoutColor) {
        PenAction.sDrawCoverLayout = drawCoverLayout;
        PenAction.sCoverLayoutColor = coverLayoutColor;
    }

    public static void setForegroundBitmap(Bitmap bitmap, Rect rect) {
        foregroundBitmap = bitmap;
        forcegroundRect.set(rect);
    }

    /**
     * Returns the working canvas to the panel manager, if this action has one.
     */
    public void clearStatus() {
        PanelManager panelManager = this.getPanelManager();
        if (panelManager != null) {
            panelManager.releaseWorkingCanvas();
        }
    }

    /**
     * Attaches this action to the material's own action list rather than changing any canvas.
     */
    @Override
    public void doAction(PanelManager panelManager, Material material) {
        material.actions().add(this);
    }

    public int getAlpha() {
        return this.mInfo.alpha;
    }

    /**
     * Always returns a new empty list, whatever rectangle is passed.
     */
    public List<Integer> getEffectedRect(Rect rect) {
        return new ArrayList<Integer>();
    }

    public Paint getPaint(PenInfo penInfo) {
        return Pen.createPaint(penInfo);
    }

    public int getPenColor() {
        return this.mInfo.color;
    }

    public float getPenWidth() {
        return this.mInfo.width;
    }

    public List<PenAttributes> getPens() {
        return new ArrayList<PenAttributes>();
    }

    /**
     * Falls back to the steel pen type when no panel manager is given.
     */
    public PanelManager.PenType getType(PanelManager panelManager) {
        if (panelManager == null) {
            return PanelManager.PenType.TYPE_STEEL_PEN;
        }
        return panelManager.getPenType();
    }

    /**
     * Sets color and width only; alpha is set later by handleTouch.
     */
    public void init(int color, float width) {
        XLog.info("init PenAction");
        this.mInfo.color = color;
        this.mInfo.width = width;
        this.initPaintBase();
    }

    public boolean isForceMultiPen() {
        return this.mForceMultiPen;
    }

    public boolean isLaserLine(PanelManager panelManager) {
        return panelManager.getPenType() == PanelManager.PenType.TYPE_LASER_LINE;
    }

    public boolean isNiteWriter(PanelManager panelManager) {
        return panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER;
    }

    /**
     * Always returns true, so the event is treated as consumed even when it is throttled or
     * ignored.
     */
    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent motionEvent) {
        int i;
        int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        int actionMasked = motionEvent.getActionMasked();
        // This branch and every other accelerate branch are skipped, because isAccelerate returns
        // false.
        if (PenAction.isAccelerate() && actionMasked != 2 && actionMasked != 1) {
            PaintView.doTouch(0.0f, 0.0f, actionMasked, 0);
        }
        // On ACTION_DOWN (0), prediction and smoothing helpers are rebuilt for the new stroke, and
        // prediction is turned on for every pen type except nite writer.
        if (!PenAction.isAccelerate() && actionMasked == 0) {
            if (panelManager.getPenType() == PanelManager.PenType.TYPE_LASER_LINE){
                panelManager.getMessageHandler().cancelLaserFade();
                // A laser stroke that starts again cancels the pending fade and restarts the
                // laser's alpha value.
                panelManager.laserAlpha = 1020;
            }
            this.pathPrediction = new PathPrediction();
            this.pathHelp = new PathHelp(2.0f);
            this.pathHelp.midFactor = 0.6f;
            if (!this.isNiteWriter(panelManager)) {
                this.doPrediction = true;
            }
        }
        if (PenAction.mPointDatas == null) {
            mPointDatas = new TouchPaintData();
        }
        // With more than one finger down, prediction is turned off for the rest of the stroke; it
        // only comes back on the next down.
        if (motionEvent.getPointerCount() != 1) {
            this.doPrediction = false;
            this.pathHelp = null;
        }
        if (!PenAction.isAccelerate()) {
            panelManager.drawScreen();
        }
        if (this.doPrediction && this.pathPrediction != null) {
            this.pathPrediction.noSelf = false;
            this.pathPrediction.onTouch(panelManager, motionEvent);
        }



        long eventTime = motionEvent.getEventTime();

        // Example with a refresh rate above 90 on a device that is not flagged as Samsung: moves
        // at 0, 8 and 14 ms keep 0, drop 8 (8 < 13) and keep 14 (14 - 0 >= 13).
        float refreshRate = panelManager.getRefreshRate();
        // 节流算法，高刷新率下每13毫秒最多处理一次移动事件
        if ((refreshRate > 90 && !PanelUtils.isSamSungDevice && eventTime - this.lastEventTime < 13) && actionMasked == 2) {
            return true;
        }
        this.lastEventTime = eventTime;
        boolean multiPen = false;
        // Multi-pen mode gives each pointer id its own stroke; otherwise only slot 0 is used.
        if(panelManager.isSupportMultiPen() || this.isForceMultiPen()) {
            multiPen = true;
        }else {
            multiPen = false;
        }
        long downTime = motionEvent.getEventTime();
        motionEvent.getFlags();
        // The loop exits at once when multi-pen is off. Otherwise every pointer is fed in turn.
        for (i = 0; i < motionEvent.getPointerCount(); ++i) {
            int id = motionEvent.getPointerId(i);
            if (!multiPen) {
                break;
            }
            // Only the pointer that caused the event gets the real action; every other pointer is
            // passed as a move (2), so it keeps extending its stroke.
            int pointerAction = pointerId == id ? actionMasked : 2;
            this.handleTouch(panelManager, id, pointerAction, motionEvent.getX(i), motionEvent.getY(i), downTime, i, motionEvent.getSize(i), motionEvent);
        }
        if (!multiPen) {
            int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
            int actionIndex = motionEvent.getActionIndex();
            // Pointer down and up (5, 6) and any other action are folded into a move, so a
            // single-pen stroke only sees down, move and up.
            if (actionMasked != 0 && actionMasked != 2 && actionMasked != 1) {
                actionMasked = 2;
            }
            // The event is handled only when it comes from pointer id 0 or is an up event, and it
            // is always recorded in slot 0 using the acting pointer's coordinates.
            if ((actionPointerId == 0 || PanelManager.isUpEvent(actionMasked)) && (actionMasked == 0 || actionMasked == 1 || actionMasked == 2 || actionMasked == 5 || actionMasked == 6)) {
                this.handleTouch(panelManager, 0, actionMasked, motionEvent.getX(actionIndex), motionEvent.getY(actionIndex), downTime, actionIndex, motionEvent.getSize(actionIndex), motionEvent);
            }
        }

        // Prediction reads slot 0's pen, so it follows the first stroke only.
        if (this.doPrediction && actionMasked == 2) {
            Pen pen = PenAction.mPointDatas.get(0).pen;
            if (pen != null && !this.isNiteWriter(panelManager) && this.pathPrediction != null && this.pathPrediction.canPrediction()) {
                int pointCount = pen.getPointCount();
                // Needs at least five recorded points. The curve starts at the second-to-last
                // point, uses the last point as control point and ends at the predicted target, or
                // at the raw touch point when there is no prediction.
                if (pointCount > 4) {
                    float targetX = 0;
                    float targetY = 0;
                    int index = pointCount - 2;
                    PointF pointF = pen.getPoint(index);
                    PointF pointF2 = pen.getPoint(index + 1);
                    float startX = panelManager.toScreenPosX(pointF.x);
                    float startY = panelManager.toScreenPosY(pointF.y);
                    float endX = panelManager.toScreenPosX(pointF2.x);
                    float endY = panelManager.toScreenPosY(pointF2.y);
                    if (this.pathPrediction.isHasPrediction()) {
                        targetX = this.pathPrediction.getTargetX();
                        targetY = this.pathPrediction.getTargetY();
                    } else {
                        targetX = motionEvent.getX();
                        targetY = motionEvent.getY();
                    }
                    Path path = new Path();
                    int maxT = 1;
                    PointF pointF3 = new PointF(startX, startY);
                    PointF pointF4 = new PointF(endX, endY);
                    PointF pointF5 = new PointF(targetX, targetY);
                    path.moveTo(startX, startY);
                    // Samples t = 0, 0.2, 0.4, 0.6, 0.8 and about 1.0; the 0.01 margin keeps the
                    // last sample despite float rounding.
                    for (float t = 0; t < (float) maxT + 0.01f; t += 0.2f) {
                        float pointT = t;
                        PointF pointF6 = BezierCurve.pointAt(pointT, pointF3, pointF4, pointF5);
                        path.lineTo(pointF6.x, pointF6.y);
                    }
                    PenInfo penInfo = new PenInfo();
                    penInfo.set(this.mInfo);
                    penInfo.setColor(panelManager.getPenColor());
                    float penWidth = panelManager.getPenWidth();
                    // The points are already in screen space, so the width is scaled to screen
                    // unless the user data keeps the pen width unscaled.
                    if (!panelManager.getNoteUserData().isNoScalePenWidth()) {
                        penWidth = panelManager.toScreenWidth(penWidth);
                    }
                    penInfo.setWidth(penWidth);
                    if (this.isNiteWriter(panelManager)) {
                        penInfo.setAlpha(panelManager.getStrokeAlpha());
                    } else {
                        penInfo.setAlpha(255);
                    }
                    Paint paint = this.getPaint(penInfo);
                    // An identity ShapeMatrix is used because the curve is already in screen
                    // coordinates.
                    Pen.drawScaledPath(panelManager.getWorkingCanvas(), new ShapeMatrix(), path, paint);
                }
            }
        }
        // On ACTION_UP the prediction helpers are dropped; the next down rebuilds them.
        if (actionMasked == 1) {
            this.pathPrediction = null;
            this.pathHelp = null;
        }
        return true;
    }

    /**
     * Handles one pointer's action against its slot. A down starts a pen and draws a dot. A move
     * or up smooths the point and redraws the whole preview path. An up, or a pointer up in
     * multi-pen mode, stores the stroke as a material and as an undo action.
     */
    private void handleTouch(PanelManager panelManager, int pointerId, int action, float x, float y, long time, int pointerIndex, float size, MotionEvent motionEvent) {
        int toolType = motionEvent.getToolType(pointerIndex);
        // When finger drawing is off, only stylus input (tool type 2) draws.
        if (!panelManager.isEnableFingerPen() && toolType != 2) {
            return;
        }
        if (this.mAllUpdateRect == null) {
            this.mAllUpdateRect = new Rect();
        }
        // Points are stored in image coordinates, so the stroke does not depend on the current
        // zoom or scroll.
        float imageX = panelManager.toImagePosX(x);
        float imageY = panelManager.toImagePosY(y);
        Rect rect = new Rect();
        // A pointer id of 50 or more is past the 50 slots and makes get throw
        // IndexOutOfBoundsException.
        BasePointData basePointData = PenAction.mPointDatas.get(pointerId);
        PathHelp pathHelp = basePointData.pathHelp;
        ShapeMatrix shapeMatrix = panelManager.getShapeMatrix();
        pathHelp.action = action;
        pathHelp.setPenWidth(this.getPenWidth());
        // Each new stroke gets a fresh working canvas; any canvas held from an earlier stroke is
        // released first so it is not leaked.
        if (action == 0) {
            if (this.mWorkingCanvas != null) {
                panelManager.releaseWorkingCanvas();
                this.mWorkingCanvas = null;
            }
            this.mWorkingCanvas = panelManager.getWorkingCanvas();
            this.mAllUpdateRect.setEmpty();
            PanelManager panelManager2 = panelManager.getOtherPanelManager();
            this.drawOtherPanelManager = false;
            if (panelManager2 != null) {
                // In fixed page mode the other panel can show several pages, so its visible pages
                // are walked to find this panel's current page and the matrix it is drawn with
                // there.
                if (panelManager2.isFixedPageMode()) {
                    Page page = panelManager.getCurrentPage();
                    this.drawOtherPanelManager = false;
                    panelManager2.iterateContinuousPages(panelManager2.getCurrentPageIndex(), true, panelManager2.getShapeMatrix(), true, false, (iterPage, iterShapeMatrix, iterY) -> {
                        if (iterPage == page) {
                            drawOtherPanelManager = true;
                            drawOtherShapeMatrix = new ShapeMatrix(iterShapeMatrix);
                            return true;
                        }
                        return false;
                    });
                } else if (panelManager2.getCurrentPageIndex() == panelManager.getCurrentPageIndex()) {
                    this.drawOtherPanelManager = true;
                    this.drawOtherShapeMatrix = new ShapeMatrix(panelManager2.getShapeMatrix());
                }
            } else {
                this.drawOtherPanelManager = false;
            }
        }
        // Covers move or up events that arrive without a down having set the canvas.
        if (this.mWorkingCanvas == null) {
            this.mWorkingCanvas = panelManager.getWorkingCanvas();
        }
        // The working canvas holds only the preview, so it is wiped on every event before the full
        // path is drawn again.
        PanelUtils.cleanCanvas(this.mWorkingCanvas);
        PenInfo penInfo = new PenInfo();
        penInfo.set(this.mInfo);
        penInfo.setColor(panelManager.getPenColor());
        float penWidth = panelManager.getPenWidth();
        // With unscaled pen width, the panel width is taken as screen units and converted to image
        // units.
        if (panelManager.getNoteUserData().isNoScalePenWidth()) {
            penWidth = panelManager.toImageWidth(penWidth);
        }
        penInfo.setWidth(penWidth);
        // The chosen alpha is copied into mInfo so getAlpha and the final nite-writer pen use the
        // same value.
        if (this.isNiteWriter(panelManager)) {
            penInfo.setAlpha(panelManager.getStrokeAlpha());
            this.mInfo.setAlpha(penInfo.alpha);
        } else {
            penInfo.setAlpha(255);
            this.mInfo.setAlpha(255);
        }

        // A new pen is started on down, on pointer down, or when none exists yet.
        if (action == 0 || action == 5 || basePointData.pen == null) {
            // A new pen is built from this event's PenInfo copy, so later changes to color or
            // width do not affect strokes already started.
            basePointData.valid = true;
            basePointData.pen = PenAction.createPen(panelManager, new Path(), penInfo);
        }
        Pen pen = basePointData.pen;
        Path path = basePointData.path;
        Rect rect2 = basePointData.rect;
        float currentPenWidth = this.getPenWidth();

        // The smoothing argument grows with width: below 10 it is fixed at 3.2; width 15 gives 15
        // / 2.5 = 6; width 30 gives 30 / 3 = 10. The width comes from mInfo, not from the panel.
        if (currentPenWidth < 10.0f) {
            pathHelp.onTouch(imageX, imageY, action, 3.2f);
        } else if (currentPenWidth < 20.0f) {
            pathHelp.onTouch(imageX, imageY, action, currentPenWidth / 2.5f);
        } else {
            pathHelp.onTouch(imageX, imageY, action, currentPenWidth / 3.0f);
        }
        // A down paints a single dot and records its first point, then returns before any preview
        // path is drawn.
        if (action == 0 || (action & 5) == 5) {
            basePointData.valid = true;
            // Radius in screen pixels; width 8 at scale 1.5 gives radius 6, so the dirty area is a
            // 12 x 12 square around the touch.
            int radius = (int) ( (penInfo.width/2f) * panelManager.getScale() );
            int screenX = (int) x;
            int screenY = (int) y;
            rect.set(screenX - radius, screenY - radius, screenX + radius, screenY + radius);
            Paint paint = this.getPaint(penInfo);
            boolean layerVisible = true;
            if (panelManager.getCurrentPage() != null) {
                Page.Layer layer = panelManager.getCurrentPage().getCurrentLayer();
                if (layer != null) {
                    layerVisible = layer.show;
                }
            }
            // The dot goes straight onto the panel canvas, except for nite writer, laser or a
            // hidden layer.
            if (!this.isNiteWriter(panelManager) && !this.isLaserLine(panelManager) && layerVisible) {
                paint.setStrokeWidth(penInfo.width * panelManager.getScale());
                panelManager.getCanvas().drawPoint(x, y, paint);
                if (PenAction.isAccelerate()) {
                    PenAction.drawAcc(panelManager, rect, this);
                } else {
                    panelManager.drawScreen(rect);
                }
            }
            // The tiny 0.1 segment gives the first point non-empty bounds for the pen's rectangle.
            Path path2 = new Path();
            path2.moveTo(imageX, imageY);
            path2.lineTo(imageX + 0.1f, imageY + 0.1f);
            RectF rectF = new RectF();
            path2.computeBounds(rectF, true);
            PanelUtils.rectFtoRect(rectF, rect, 0);
            pen.addPoint(imageX, imageY, rect, path2);
            // Clears the slot's running dirty area and path for the new stroke.
            rect2.setEmpty();

            path.rewind();
            return;
        }

        Path path3 = new Path();
        // No new smoothed segment means nothing to record or redraw, and this event triggers no
        // screen refresh.
        if (!pathHelp.addToPath(path3)) {
            return;
        }
        // Padding is half the width plus 3, computed after truncating the width; width 7.5 gives 7
        // / 2 + 3 = 6.
        pathHelp.pointsToRect(rect, (int) penInfo.width / 2 + 3);
        // The pen gets its own copy in image coordinates, because the next line converts rect to
        // screen space for the refresh.
        pen.addPoint(imageX, imageY, new Rect(rect), path3);
        panelManager.rectToScreenPos(rect);
        rect2.union(rect);
        Path path4 = pathHelp.getPath();
        Paint paint = this.getPaint(penInfo);
        // Wiped again so the preview shows only the current full smoothed path.
        PanelUtils.cleanCanvas(this.mWorkingCanvas);
        if (this.isLaserLine(panelManager)) {
            // The laser line always draws 5 dp wide, whatever the pen width is.
            paint.setStrokeWidth(Utils.dpiTopixel(panelManager.getContext(), 5));
        }
        if (this.isNiteWriter(panelManager)) {
            Pen.drawScaledPath(this.mWorkingCanvas, shapeMatrix, path4, paint);
        } else {
            Pen.drawWithEffect(this.mWorkingCanvas, shapeMatrix, path4, paint, this.isLaserLine(panelManager));
        }
        // The other panel's preview is mirrored only for non-laser pens, and that panel refreshes
        // its whole screen.
        if (this.drawOtherPanelManager) {
            PanelManager panelManager3 = panelManager.getOtherPanelManager();
            if (panelManager3 != null && !this.isLaserLine(panelManager)) {
                PanelUtils.cleanCanvas(panelManager3.getWorkingCanvas());
                Pen.drawWithEffect(panelManager3.getWorkingCanvas(), this.drawOtherShapeMatrix, path4, paint, false);
                panelManager3.drawScreen();
            }
        }
        // Ends the stroke. A laser stroke is moved to the second working canvas and set to fade,
        // and no material is kept. Any other pen is committed.
        if (action == 1 || (action & 6) == 6) {
            if (this.isLaserLine(panelManager)) {
                Pen.drawWithEffect(panelManager.getWorkingCanvas2(), shapeMatrix, path4, paint, this.isLaserLine(panelManager));
                panelManager.releaseWorkingCanvas();
                panelManager.getMessageHandler().scheduleLaserFade();
            } else {
                // The pen gets its own copy of the full smoothed path, because the slot's PathHelp
                // is reused by the next stroke.
                pen.path = new Path(pathHelp.getPath());
                PenAction penAction = PenAction.createAction(pen);
                pen.actions().add(penAction);
                penAction.setTime(time);
                PanelManager panelManager4 = panelManager.getOtherPanelManager();
                // Only on a full up are the working canvases released and the pen drawn onto the
                // panel canvases; a pointer up stores the material without painting it here.
                if (!PenAction.isAccelerate() && action == 1) {
                    panelManager.releaseWorkingCanvas();
                    if (this.drawOtherPanelManager && panelManager4 != null) {
                        panelManager4.releaseWorkingCanvas();
                    }
                    if(this.isNiteWriter(panelManager)) {
                        boolean markBottom = panelManager.isMarkBottom();
                        pen.getPenInfo().setBottom(markBottom);
                        pen.getPenInfo().setAlpha(this.mInfo.getAlpha());
                        pen.draw(panelManager.getCanvas(), shapeMatrix);
                    } else {
                        pen.getPenInfo().setAlpha(255);
                        pen.draw(panelManager.getCanvas(), shapeMatrix);
                    }
                    if (this.drawOtherPanelManager && panelManager4 != null) {
                        pen.draw(panelManager4.getCanvas(), this.drawOtherShapeMatrix);
                    }
                    // The refresh area is widened to the whole pen, so the final render replaces
                    // every preview pixel.
                    Rect penScreenRect = new Rect(pen.rect());
                    panelManager.rectToScreenPos(penScreenRect);
                    rect.union(penScreenRect);
                }
                Page page = null;
                // Nite-writer pens are placed by z-order and the area is redrawn with padding on
                // both panels; other pens are simply appended to the page.
                if (this.isNiteWriter(panelManager)) {
                    Rect refreshRect = new Rect(pen.rect());
                    page = panelManager.getMaterialManager().placeByZOrder(pen);
                    panelManager.reDrawWidthPadding(refreshRect);
                    if (this.drawOtherPanelManager && panelManager4 != null) {
                        panelManager4.reDrawWidthPadding(refreshRect);
                    }
                } else {

                    page = panelManager.getMaterialManager().appendMaterial(pen);
                }
                // Only pens not flagged as marks are queued for text recognition.
                if (panelManager.isAutoCovertToText() && !pen.isMark()) {
                    panelManager.getTouchEventManager().getTextRecognitionPens().add(pen);
                }
                // The stored bitmap is cleared because a new material changes the page.
                panelManager.clearHasFixedBitmap();
                panelManager.addAction(page, penAction);
                // Down and event times are cast from long to int, so large values are truncated;
                // strokes from the same gesture share a group.
                pen.setGroup( (int)motionEvent.getDownTime());
                pen.setOrder( (int)motionEvent.getEventTime());
                path.rewind();
            }
        }
        // Refreshes the dot, preview segment or committed pen area gathered above.
        panelManager.drawScreen(rect);
    }

    /**
     * Puts this action's materials back into the target list and returns their combined bounds to
     * repaint; the result is empty when the action belongs to a page other than the current one.
     */
    @Override
    public Rect redo(PanelManager panelManager) {
        Rect rect;
        rect = new Rect();
        List<Material> list = this.getTargeMaterials(panelManager);
        list.addAll(this.materials);
        Page page = panelManager.getCurrentPage();
        Iterator<Material> iter = this.materials.iterator();
        while (iter.hasNext()) {
            Material mat = iter.next();
            rect.union(mat.rect());
        }
        if (page == this.page || this.page == null) {
            return rect;
        }
        rect.setEmpty();
        return rect;
    }

    public void setForceMultiPen(boolean b) {
        this.mForceMultiPen = b;
    }

    public void setNormalDraw(boolean normalDraw) {
        PenAction.mNormalDraw = normalDraw;
    }

    public void setPenColor(int color) {
        this.mInfo.color = color;
    }

    public int setPenWidth(float width) {
        this.mInfo.width = width;
        return 0;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        Rect rect;
        rect = new Rect();
        List<Material> list = this.getTargeMaterials(panelManager);
        // Mirror of redo: the materials are removed, and the same rule picks what area is
        // returned.
        list.removeAll(this.materials);
        Page page = panelManager.getCurrentPage();
        Iterator<Material> iter = this.materials.iterator();
        while (iter.hasNext()) {
            Material mat = iter.next();
            rect.union(mat.rect());
        }
        if (page == this.page || this.page == null) {
            return rect;
        }
        rect.setEmpty();
        return rect;
    }

    public void clearPens(PanelManager panelManager, boolean release) {
    }

    public void releasePens(PanelManager panelManager, boolean release) {
    }

    /**
     * Returns false, so onTouch and handleTouch always take the non-accelerated drawing path.
     */
    public static boolean isAccelerate() {
        return false;
    }

    /**
     * Because isAccelerate returns false, this returns early and the screen size stays at 1920 x
     * 1080.
     */
    public static void init(int screenWidth, int screenHeight) {
        if (!PenAction.isAccelerate()) {
            return;
        }
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public static void destory() {
    }

    public static void captrueScreen() {
    }

    public static void drawAcc(PanelManager panelManager, Rect rect, Object action) {
    }

    public static void resetCanvas() {
    }

    public void initPaintBase() {
    }


    public PenAction() {
        this.initPaintBase();
    }

    public PenAction(PanelManager panelManager) {
        this.setPanelManager(panelManager);
        this.initPaintBase();
    }


    /**
     * Fixed binary record of five 4-byte values: a leading int (written as 0, read and discarded),
     * then color, width as float, id and multiTouch.
     */
    public static class PenActionInfo implements BinaryObject {
        public int color;
        public float width;
        public int id = 0;
        public int multiTouch = 1;

        @Override
        public boolean readObject(DataReader dataReader) throws IOException {
            // One 4-byte buffer is reused for every field read.
            byte[] buffer = new byte[4];
            Utils.readInputStreamInt(dataReader, buffer);
            this.color = Utils.readInputStreamInt(dataReader, buffer);
            this.width = Utils.readInputStreamFloat(dataReader, buffer);
            this.id = Utils.readInputStreamInt(dataReader, buffer);
            this.multiTouch = Utils.readInputStreamInt(dataReader, buffer);
            return false;
        }

        @Override
        public String toString() {
            // %04x pads the color to at least four hex digits; a full ARGB color prints all eight.
            return String.format("color=0x%04x, width=%f", Integer.valueOf(this.color), Float.valueOf(this.width));
        }

        @Override
        public boolean writeObject(DataWriter dataWriter) throws IOException {
            dataWriter.write(Utils.intToByteArray(0));
            dataWriter.write(Utils.intToByteArray(this.color));
            dataWriter.write(Utils.floatToByte(this.width));
            dataWriter.write(Utils.intToByteArray(this.id));
            dataWriter.write(Utils.intToByteArray(this.multiTouch));
            return true;
        }
    }

    /**
     * Inner class, so it reads the pen width of the PenAction that created it; as the static
     * mPointDatas is made once, every slot's PathHelp starts with that first width.
     */
    public class TouchPaintData {
        public ArrayList<BasePointData> mPointDatas = null;
        public transient Rect rect = new Rect();
        public int maxCount = 50;

        public TouchPaintData() {
            this.mPointDatas = new ArrayList<>();
            // Builds 50 slots up front, indexed by pointer id, so pointer ids 0 to 49 each have
            // their own smoothing state, path, dirty area and pen.
            for (int i = 0; i < this.maxCount; ++i) {
                this.mPointDatas.add(new BasePointData(new PathHelp(PenAction.this.getPenWidth()), new Path(), new Rect()));
            }
        }

        public BasePointData get(int index) {
            return this.mPointDatas.get(index);
        }
    }

    /**
     * Per-pointer stroke state: pathHelp smooths the points, path and rect are reset at each down,
     * and pen is the stroke being built until it is committed.
     */
    public static class BasePointData {
        public PathHelp pathHelp;
        public Path path;
        public Rect rect;
        public Pen pen;
        public boolean valid;

        public BasePointData(PathHelp pathHelp, Path path, Rect rect) {
            this.pathHelp = pathHelp;
            this.path = path;
            this.rect = rect;
        }
    }

}
