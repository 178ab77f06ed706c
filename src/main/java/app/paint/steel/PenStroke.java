/*
 * Turns touch events into a stroke whose width follows pen pressure or speed, stores its points in
 * image coordinates and redraws it on the working canvas, mirroring it onto a second panel when
 * that panel shows the same page. onTouchEvent sorts each event into a down, move or up path. A
 * down resets state and calls startStroke, a move computes a width and calls renderStroke, and an
 * up computes an end width and calls endStroke, which interpolates a final Bezier run.
 * renderStroke and interpolateStroke add points and paint them through the subclass's drawRange,
 * and a PathPrediction supplies a predicted tail. The static savedCurve/savedPoint pair lets state
 * from a skipped fast event be rolled back by restoreSnapshot.
 */
package app.paint.steel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import bezier.BezierCurve;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PenStroke
        extends PenAttributes {
    /**
     * Stroke points in image coordinates. startStroke clears the list and adds the first touch,
     * addPoint and interpolateStroke append to it, and calcStrokeWidth uses index 0 as the stroke
     * origin.
     */
    public ArrayList<PenPoint> points = new ArrayList<>();
    /**
     * Most recent point given to the curve. Up and move events measure movement from it, and
     * restoreSnapshot may replace it with savedPoint.
     */
    public PenPoint lastPoint = null;
    /**
     * Bezier builder for the current stroke. interpolateStroke sets it to null after the final
     * segment, so onTouchEvent creates it again lazily.
     */
    public BezierCurve curve = null;
    /**
     * Per-stroke cache holding the start index, last image position, prediction, path helper and
     * last dirty rect. onTouchEvent creates it lazily, so startStroke and endStroke expect it to
     * be there already.
     */
    public ControlCache state = null;
    public long lastEventTime = 0L;
    /**
     * Holds the pressure flag, whether the other panel mirrors this stroke (with that panel's
     * matrix), and lastWidth, which holds the previous move's screen distance rather than a width.
     */
    public StrokeState strokeState = null;
    public Context context;
    /**
     * Obtained once in onTouchEvent and given every event. Move events compute its velocity, which
     * calcStrokeWidth and pressureWidth then read.
     */
    public VelocityTracker velocityTracker = null;
    public boolean enabled = true;
    public PanelManager panelManager;
    public boolean touching = false;
    /**
     * True on 4k or accelerated displays, read once when the class loads.
     */
    public static final boolean accelerated = PaintView.is4k || PaintView.isAccelerate();
    public static final Paint.Style fillStyle = Paint.Style.FILL;
    /**
     * Cap passed to computeCurrentVelocity; it doubles on 4k to match the doubled time unit used
     * there.
     */
    public static final int maxVelocity = PaintView.is4k ? 16 : 8;
    /**
     * Static, so it is shared by every PenStroke. saveSnapshot fills it and restoreSnapshot
     * consumes and clears it.
     */
    public static BezierCurve savedCurve = null;
    public static PenPoint savedPoint = null;
    /**
     * Screen-pixel jump distance, computed as 80dp on the first move event; -1 means not yet
     * computed.
     */
    public static float jumpThreshold = -1.0F;
    public static boolean optionFlag = false;
    /**
     * Reset on each down event from the input device name; it makes the pad pressure curve in
     * pressureWidth steeper.
     */
    public static boolean isCapacitivePen = false;
    public static boolean useRawWidth = false;

    public PenStroke(Context paramContext, PanelManager paramPanelManager) {
        this.context = paramContext;
        this.panelManager = paramPanelManager;
    }

    /**
     * The circle radius is width times the matrix scaleX at the mapped screen position, while the
     * returned bounds come from pointBounds in image coordinates. Copying the Paint keeps the FILL
     * style off the caller's paint.
     */
    public Rect drawDot(Canvas paramCanvas, Paint paramPaint, PenPoint penPoint, ShapeMatrix shapeMatrix) {
        paramPaint = new Paint(paramPaint);
        paramPaint.setStyle(fillStyle);
        float f1 = penPoint.width;
        float f2 = shapeMatrix.scaleX;
        Rect rect = pointBounds(penPoint, f2);
        paramCanvas.drawCircle(this.panelManager.toScreenPosX(penPoint.x), this.panelManager.toScreenPosY(penPoint.y), f1 * f2, paramPaint);
        return rect;
    }

    /**
     * Redraws only the segment ending at paramInt, from paramInt-1 to paramInt, at the current
     * half width.
     */
    public Rect drawLastSegment(Canvas paramCanvas, int paramInt, Paint paramPaint, ShapeMatrix matrix) {
        return drawRangeScaled(paramCanvas, paramInt - 1, paramInt, matrix, getHalfWidth());
    }

    public int getAlpha() {
        return this.penInfo.getAlpha();
    }

    @Override
    public boolean isDrawing() {
        // strokeState is null until the first touch event.
        if (this.strokeState == null) {
            return false;
        }
        return this.strokeState.active;
    }

    /**
     * Round caps and joins are set only when rendering is not accelerated.
     */
    public Paint createPaint() {
        Paint paint = FunPen.createSharedPaint();
        paint.setColor(this.penInfo.getColor());
        paint.setAlpha(this.penInfo.getAlpha());
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0F);
        if (!PaintView.isAccelerate()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        return paint;
    }

    /**
     * Returns a square in image coordinates whose half side is the point width, floored at 1; for
     * example a point at (10,10) with width 0.4 gives Rect(9,9,11,11).
     */
    public Rect pointBounds(PenPoint penPoint, float paramFloat) {
        float f1;
        f1 = penPoint.width;
        float f2 = penPoint.x;
        float f3 = penPoint.y;
        if (f1 < 1.0D) {
            f1 = 1.0F;
        }
        return new Rect((int) (f2 - f1), (int) (f3 - f1), (int) (f2 + f1), (int) (f3 + f1));
    }

    /**
     * Callback for iterateContinuousPages. When the iterated page is the same object as this
     * panel's current page, it marks the stroke as mirrored and copies that page's matrix so later
     * redraws can map rectangles into the other panel.
     */
    private boolean markOtherPageMatch(Page currentPage, Page otherPage, ShapeMatrix matrix, int index) {
        if (otherPage == currentPage) {
            strokeState.active = true;
            strokeState.matrix = new ShapeMatrix(matrix);
            return true;
        }
        return false;
    }

    @Override
    public Rect startStroke(Canvas paramCanvas, float paramFloat1, float paramFloat2, float paramFloat3, boolean paramBoolean) {
        System.currentTimeMillis();
        this.state.startIndex = 0;
        this.points.clear();
        this.curve = new BezierCurve();
        this.lastPoint = new PenPoint(0.0F, 0.0F);
        PenPoint startPoint = new PenPoint(paramFloat1, paramFloat2);
        startPoint.width = paramFloat3;
        startPoint.getBounds().set((int) (paramFloat1 - 1.0F * paramFloat3), (int) (paramFloat2 - paramFloat3), (int) (paramFloat1 + paramFloat3), (int) (paramFloat2 + paramFloat3));
        this.points.add(startPoint);
        this.lastPoint = startPoint;
        this.state.lastX = paramFloat1;
        this.state.lastY = paramFloat2;
        // The dot goes to the canvas passed in, using this panel's current shape matrix.
        drawDot(paramCanvas, createPaint(), this.points.get(0), this.panelManager.getShapeMatrix());
        Rect bounds = new Rect();
        bounds.set(this.points.get(0).getBounds());
        // Mirroring stays off unless a second panel exists. In fixed page mode its pages are
        // scanned for the current page; otherwise only equal page indexes count.
        PanelManager otherPanelManager = this.panelManager.getOtherPanelManager();
        if (otherPanelManager != null) {
            Page currentPage = this.panelManager.getCurrentPage();
            this.strokeState.active = false;
            if (otherPanelManager.isFixedPageMode()) {
                otherPanelManager.iterateContinuousPages(otherPanelManager.getCurrentPageIndex(), true, otherPanelManager.getShapeMatrix(), true, false, (page, matrix, index) -> markOtherPageMatch(currentPage, page, matrix, index)
                );
            } else {
                if (otherPanelManager.getCurrentPageIndex() == this.panelManager.getCurrentPageIndex()) {
                    this.strokeState.active = true;
                    this.strokeState.matrix = new ShapeMatrix(otherPanelManager.getShapeMatrix());
                }
            }
        } else {
            this.strokeState.active = false;
        }
        return bounds;
    }

    @Override
    public Rect drawSegment(Canvas paramCanvas, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, boolean paramBoolean) {
        return renderStroke(paramCanvas, paramFloat1, paramFloat2, paramFloat3, paramFloat4, paramBoolean, null, 0);
    }

    @Override
    public Rect onTouchEvent(PanelManager paramPanelManager, MotionEvent motionEvent, int paramInt) {
        if (this.curve == null) {
            this.curve = new BezierCurve();
        }
        if (this.lastPoint == null) {
            this.lastPoint = new PenPoint(0.0F, 0.0F);
        }
        if (this.state == null) {
            this.state = new ControlCache();
        }
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        Canvas workingCanvas = paramPanelManager.getWorkingCanvas();
        this.velocityTracker.addMovement(motionEvent);
        Rect rect = new Rect();
        int i = motionEvent.getActionMasked();
        // An event whose action belongs to another pointer is treated as a move (2 is
        // ACTION_MOVE).
        if (paramInt != motionEvent.getActionIndex()) {
            i = 2;
        }
        // before the stroke has started every event counts as a down event
        if (!this.state.touchStarted) {
            i = 0;
        } else if (i == 0 || i == 5) {
            i = 2;
        }
        if (this.state.prediction == null) {
            this.state.prediction = new PathPrediction();
        }
        if (this.state.pathHelp == null) {
            this.state.pathHelp = new PathHelp(2.0F);
        }
        if (this.strokeState == null) {
            this.strokeState = new StrokeState();
        }
        InputDevice inputDevice;
        SamplePoint samplePoint;
        switch (i) {
            // On a real down the snapshot fields are set to null first, so restoreSnapshot leaves
            // curve and lastPoint as they are and only clears the snapshot.
            case 0:
                savedPoint = null;
                savedCurve = null;
                restoreSnapshot();
                this.state.sampleCount = 0;
                inputDevice = motionEvent.getDevice();
                // Only an input device named exactly NVTCapacitivePen sets the capacitive flag; a
                // missing device clears it.
                if (inputDevice != null && "NVTCapacitivePen".equals(inputDevice.getName())) {
                    isCapacitivePen = true;
                } else {
                    isCapacitivePen = false;
                }
                // fall through
            case 5: {
                this.lastEventTime = motionEvent.getEventTime();
                this.touching = true;
                PathPrediction prediction = this.state.prediction;
                prediction.noSelf = false;
                prediction.onTouch(paramPanelManager, motionEvent);
                this.state.pathHelp.onTouch(motionEvent);
                this.state.touchStarted = true;
                // Thicker pens predict less far ahead: a screen width over 20 px gives 0.7, over 8
                // px gives 0.8 and anything else gives 1.0, so a 12 px pen gets 0.8.
                float screenWidth = paramPanelManager.toScreenWidth(paramPanelManager.getPenWidth());
                if (screenWidth > 20.0F) {
                    this.state.prediction.predictionFactor = 0.7F;
                } else {
                    if (screenWidth > 8.0F) {
                        this.state.prediction.predictionFactor = 0.8F;
                    } else {
                        this.state.prediction.predictionFactor = 1.0F;
                    }
                }
                samplePoint = toImagePoint(motionEvent, this.panelManager.getShapeMatrix(), paramInt);
                float pressure = motionEvent.getPressure();
                int toolType = motionEvent.getToolType(motionEvent.getActionIndex());
                // Without acceleration the pressure flag needs a stylus tool type (2) with
                // positive pressure. With acceleration any pressure at or below 0.999 sets it, so
                // a constant 1.0 reading counts as no pressure data.
                if (!PaintView.isAccelerate()) {
                    if (toolType == 2 && motionEvent.getPressure(motionEvent.getActionIndex()) > 0.0F) {
                        this.strokeState.pressureFlag = true;
                    } else {
                        this.strokeState.pressureFlag = false;
                    }
                } else if (pressure <= 0.999F) {
                    this.strokeState.pressureFlag = true;
                } else {
                    this.strokeState.pressureFlag = false;
                }

                this.strokeState.lastWidth = 0.0F;
                // The start width is calcWidthAt at 30% unless the width is fixed. calcWidthAt
                // passes -1 coordinates, so no distance from the origin is measured.
                float width = calcWidthAt(paramInt, this.points.size(), motionEvent) * (isFixedWidth() ? 1.0F : 0.3F);
                rect.set(startStroke(workingCanvas, samplePoint.x, samplePoint.y, width, true));
                return rect;
            }

            // A full up first releases the working canvas, then takes the same path as a
            // pointer-up.
            case 1:
                this.panelManager.releaseWorkingCanvas();
                // fall through
            case 6:
                // An empty stroke returns an empty rect; otherwise an end width is chosen and
                // endStroke draws on the panel's main canvas.
                if (this.points.size() >= 1) {
                    long elapsed = motionEvent.getEventTime() - this.lastEventTime;
                    // On displays above 90 Hz (unless the PanelUtils device flag is set), an up
                    // within 10 ms of the last drawn event restores the curve and last point saved
                    // by a skipped move.
                    if (this.panelManager.getRefreshRate() > 90.0F && !PanelUtils.isSamSungDevice && elapsed < 10L) {
                        restoreSnapshot();
                    }
                    samplePoint =
                            toImagePoint(motionEvent,
                                    this.panelManager.getShapeMatrix(), paramInt);
                    float distance =
                            (float) Math.hypot(samplePoint.x - this.lastPoint.x,
                                    samplePoint.y - this.lastPoint.y);
                    // A finger uses 30% of the half width, for example 4 gives 1.2. A stylus uses
                    // 30% of pressureWidth, and fixed-width pens use the full pressureWidth.
                    float paramFloat5 = getHalfWidth() * 0.3F;
                    if (motionEvent.getToolType(paramInt) == MotionEvent.TOOL_TYPE_STYLUS)
                        paramFloat5 = pressureWidth(motionEvent
                                .getPressure(paramInt),
                                getHalfWidth()) * 0.3F;
                    float paramFloat6 = paramFloat5;
                    if (isFixedWidth())
                        paramFloat6 = pressureWidth(motionEvent
                                .getPressure(paramInt),
                                getHalfWidth());
                    rect.set(endStroke(this.panelManager.getCanvas(), samplePoint.x, samplePoint.y, paramFloat6, distance, true));
                } else {
                    rect.setEmpty();
                }
                // When isInRoom holds and the stroke has exactly one point, an all-zero point
                // event is sent.
                if (this.panelManager.isInRoom() && this.points.size() == 1)
                    sendPointEvent(0.0F, 0.0F, 0.0F, 0.0F);
                // Clearing the prediction makes renderStroke build a fresh one for the next
                // stroke.
                if (this.state != null)
                    this.state.prediction = null;
                resetVelocity();
                return rect;

            case 2: {
                // Velocity is measured per 16 ms (32 ms on 4k), and each component is capped at
                // maxVelocity.
                velocityTracker.computeCurrentVelocity(PaintView.is4k ? 32 : 16, maxVelocity);
                float imageX = this.panelManager.toImagePosX(motionEvent.getX(paramInt));
                float imageY = this.panelManager.toImagePosY(motionEvent.getY(paramInt));
                // Distance from the last rendered image position, converted to screen pixels for
                // the thresholds below.
                float imageDistance =
                        (float) Utils.pointDistance(imageX, imageY, this.state.lastX, this.state.lastY);
                float screenDistance = this.panelManager.toScreenWidth(imageDistance);
                int size = this.points.size();
                samplePoint = toImagePoint(motionEvent, this.panelManager.getShapeMatrix(), paramInt);
                float width =
                        calcStrokeWidth(paramInt, this.points.size(),
                                samplePoint.x, samplePoint.y, motionEvent);
                // a steel pen ignores tiny movements at the start of a stylus stroke
                if (!isFixedWidth() && motionEvent.getPointerCount() == 1
                        && PanelManager.isStylusEvent(motionEvent)
                        && paramPanelManager.getPenType() == PanelManager.PenType.TYPE_STEEL_PEN) {
                    // Minimum screen distance is 40% of the width on screen. It applies only while
                    // the stroke has at most three points.
                    this.panelManager.toScreenWidth(1.0F);
                    float minDistance = this.panelManager.toScreenWidth(width) * 0.4F;
                    // Returning before state.lastX and lastWidth are updated lets small movements
                    // add up until one passes the minimum.
                    if (size <= 3 && screenDistance < minDistance)
                        return new Rect();
                }
                // Computed once and kept in the static field for every later stroke.
                if (jumpThreshold < 0.0F)
                    jumpThreshold = Utils.dpiTopixel(this.panelManager.getContext(),
                            80.0F);
                // Rendering happens when the pointer moved more than 0.03 screen px, or when the
                // distance differs from the previous move's distance by more than the jump
                // threshold.
                if (screenDistance > 0.03D || Math.abs(screenDistance -
                        this.strokeState.lastWidth) > jumpThreshold) {
                    float moved = (float) Math.hypot(samplePoint.x - this.lastPoint.x, samplePoint.y - this.lastPoint.y);
                    rect.set(renderStroke(workingCanvas, samplePoint.x,
                            samplePoint.y,
                            width, moved, true, motionEvent, paramInt));
                }
                // Stored even when nothing was rendered, so the next jump check compares against
                // this move.
                this.strokeState.lastWidth = screenDistance;
                return rect;
            }

            default:
                return super.onTouchEvent(paramPanelManager, motionEvent, paramInt);
        }
    }

    @Override
    public Rect endStroke(Canvas paramCanvas, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, boolean paramBoolean) {
        this.touching = false;
        int j = this.points.size();
        if (j > 2) {
            this.points.get(j - 1);
        }
        float f2;
        float f3;
        // The prediction target is in screen coordinates and is converted to image coordinates
        // before the distance check.
        PathPrediction prediction = this.state.prediction;
        if (prediction != null) {
            if (prediction.isHasPrediction()) {
                f2 = this.panelManager.toImagePosX(this.state.prediction.getTargetX());
                f3 = this.panelManager.toImagePosY(this.state.prediction.getTargetY());
                // use the predicted end point only when it is close to the real one
                if (!(Utils.pointDistance(f2, f3, paramFloat1, paramFloat2) < 6.0D)) {
                    f3 = paramFloat2;
                    f2 = paramFloat1;
                }
            } else {
                f3 = paramFloat2;
                f2 = paramFloat1;
            }
            this.state.prediction.clearPoints();
        } else {
            f3 = paramFloat2;
            f2 = paramFloat1;
        }
        // Setting pathHelp to null stops renderStroke from drawing a predicted tail until the next
        // down event creates a new helper.
        if (this.state.pathHelp != null) {
            this.state.pathHelp = null;
        }
        // A NaN prediction falls back to the real end coordinates.
        float endX = Float.isNaN(f2) ? paramFloat1 : f2;
        float endY = Float.isNaN(f3) ? paramFloat2 : f3;
        Rect localRect;
        // With several points the end width drops to 40%, floored at 0.2, unless the width is
        // fixed. For example 0.3 becomes 0.12 and then 0.2.
        if (this.points.size() > 1) {
            if (!isFixedWidth()) {
                paramFloat3 = paramFloat3 * 0.4f;
                if (paramFloat3 < 0.2f) {
                    paramFloat3 = 0.2f;
                }
            }
            localRect = interpolateStroke(paramCanvas, endX, endY, paramFloat3, paramFloat4);
        } else {
            // A single-point stroke was already drawn as a dot by startStroke, so only a
            // half-width square around it is reported.
            PenPoint last = this.points.get(this.points.size() - 1);
            float halfWidth = getHalfWidth();
            localRect = new Rect((int) (last.x - halfWidth), (int) (last.y - halfWidth), (int) (last.x + halfWidth), (int) (last.y + halfWidth));
        }
        finishCurve(true);
        // The sent coordinates are the real end point, not the predicted one.
        if (paramBoolean && this.panelManager.isInRoom()) {
            sendPointEvent(paramFloat1, paramFloat2, paramFloat3, paramFloat4);
        }
        return localRect;
    }

    /**
     * Returns a width as a multiple of paramFloat, the half width. Fixed-width pens, and a
     * sensitivity below 0.002, give 1.5 times the half width.
     */
    public final float pressureWidth(float pressure, float paramFloat) {
        float f2 = panelManager.getNoteUserData().getPressureSensitivity();
        if (!isFixedWidth() && !(f2 < 0.002)) {
            float f1;
            // Pads use a sigmoid-like curve with a speed correction; other devices use a plain
            // logistic curve.
            if (PaintView.isPad()) {
                double pressureValue = pressure;
                // Very light pressure (below 0.03) gives the 10% minimum width at once.
                if (pressureValue < 0.03) {
                    return paramFloat * 0.1F;
                }
                // Sensitivity is clamped to 0..1 and then boosted by 1.3 above 0.8, so the
                // effective range reaches 1.3.
                if (f2 < 0.0F) {
                    f2 = 0.0F;
                } else if (f2 > 1.0F) {
                    f2 = 1.0F;
                }
                double clamped = f2;
                if (clamped > 0.8)
                    f2 = (float) (clamped * 1.3);

                // 主调节
                float base = 0.9F * f2 + 0.4F;
                double sensitivity = f2;

                // 粗细弯曲度
                float bend = (float) (0.9 * sensitivity + 1.5);

                boolean capacitive = isCapacitivePen;
                // Computes 3/(1.9+e^(-k(pressure·bend − base))) with k=2, or k=3 and base×1.5 for
                // a capacitive pen, then scales by the half width and (1+0.3·sensitivity). For
                // example sensitivity 0.5 and pressure 0.5 give base 0.85 and bend 1.95, then
                // e^-0.25≈0.779, 3/2.679≈1.12 and ×1.15≈1.29 times the half width.
                f1 = (float) (3.0F
                        / (1.9F + Math.pow(Math.E, -(-(base * (!capacitive ? 1.0 : 1.5)) + pressure * bend) * (capacitive ? 3.0F : 2.0F))))
                        * paramFloat * (float) (sensitivity * 0.3 + 1.0) + 0.0F;

                // 计算速度 减小粗细变化
                float speedSensitivity = panelManager.getNoteUserData().getSpeedSensitivity();
                // Above 0.1 pressure, when speed sensitivity exceeds 0.005, the width shrinks by
                // 0.4·speedSensitivity·pressure times PanelUtils.getPenWidth at the tracker speed,
                // floored at 4. The tracker must already hold a computed velocity.
                if (pressureValue > 0.1) {
                    double speedValue = speedSensitivity;
                    if (speedValue > 0.005) {
                        float f3 = this.velocityTracker.getXVelocity();
                        float f4 = this.velocityTracker.getYVelocity();
                        float speed = (float) Math.sqrt(f3 * f3 + f4 * f4);
                        f1 = (float) (f1 - PanelUtils.getPenWidth(paramFloat, speed < 4.0F ? 4.0F : speed,
                                PaintView.is4k ? 24.0F : 12.0F) * 0.4 * speedValue * pressureValue);
                    }
                }
                // The speed correction can never push the width below 10% of the half width.
                if (f1 < paramFloat * 0.1) {
                    f1 = paramFloat * 0.1F;
                }
            } else {
                // Logistic in pressure centered at 0.4; for example pressure 0.4 gives an exponent
                // of 0, so 2.5/2×2 = 2.5 times the half width.
                f1 = (float) (2.5 / (Math.pow(Math.E, -(pressure * 2.0F + -0.8) * 2.0) + 1.0)) * paramFloat * 2.0F;
            }
            return f1;
        }
        return 1.5F * paramFloat;
    }

    /**
     * Converts the chosen pointer's screen position to image coordinates through panelManager and
     * keeps its pressure and tool type.
     */
    public SamplePoint toImagePoint(MotionEvent paramMotionEvent, ShapeMatrix paramShapeMatrix, int paramInt) {
        float paramFloat2 = paramMotionEvent.getX(paramInt);
        float paramFloat3 = paramMotionEvent.getY(paramInt);
        float paramFloat1 = this.panelManager.toImagePosX(paramFloat2);
        paramFloat2 = this.panelManager.toImagePosY(paramFloat3);
        return new SamplePoint(paramFloat1, paramFloat2, paramMotionEvent.getPressure(paramInt),
                paramMotionEvent.getToolType(paramInt));
    }

    /**
     * drawLastSegment calls this with a start index, end index and the half width.
     */
    public abstract Rect drawRangeScaled(Canvas paramCanvas, int paramInt1, int paramInt2, ShapeMatrix paramShapeMatrix, float paramFloat);

    @Override
    public float getHalfWidth() {
        float f = this.penInfo.getWidth();
        if (f <= 0.09F) {
            return 0.1F;
        }
        return f / 2.0F;
    }

    /**
     * Per-stroke flags shared by onTouchEvent, startStroke, calcStrokeWidth and renderStroke.
     */
    public static class StrokeState {
        public boolean pressureFlag = false;
        public float lastWidth = 0.0F;
        public boolean active = false;
        public ShapeMatrix matrix = null;
    }

    @Override
    public PointF getPointAt(int paramInt) {
        if ((this.points == null) || (paramInt < 0) || (paramInt >= this.points.size())) {
            return null;
        }
        PenPoint penPoint = this.points.get(paramInt);
        return new PointF(penPoint.x, penPoint.y);
    }

    /**
     * Gives the point to the curve, starting the curve from lastPoint while fewer than two points
     * exist and extending it afterwards. A new point at the same position then goes to appendPoint
     * together with the distance paramFloat4. The given point becomes lastPoint and is returned.
     */
    public PenPoint addPoint(PenPoint paramPenPoint, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, MotionEvent paramMotionEvent, int paramInt) {
        if (this.points.size() < 2) {
            paramPenPoint.width = paramFloat3;
            this.curve.start(this.lastPoint, paramPenPoint);
        } else {
            getHalfWidth();
            float previousWidth = this.lastPoint.width;
            paramPenPoint.width = paramFloat3;
            this.curve.addPoint(paramPenPoint);
        }
        // A stroke with one point gets a midpoint of averaged width: a first point at (0,0) with
        // width 2 and a new point at (10,4) with width 4 add (5,2) with width 3.
        if (this.points.size() == 1) {
            PenPoint first = this.points.get(0);
            PenPoint middle = new PenPoint((first.x + paramFloat1) / 2.0F, (first.y + paramFloat2) / 2.0F);
            middle.width = (first.width + paramPenPoint.width) / 2.0F;
            this.points.add(middle);
        }
        // appendPoint receives a separate PenPoint from the one kept as lastPoint and given to the
        // curve.
        PenPoint appended = new PenPoint(paramFloat1, paramFloat2);
        appended.width = paramPenPoint.width;
        appendPoint(paramFloat4, appended);
        this.lastPoint = paramPenPoint;
        return paramPenPoint;
    }

    /**
     * addPoint calls this with the movement distance and a new point at the sampled position.
     */
    public abstract void appendPoint(float paramFloat, PenPoint paramPenPoint);

    /**
     * Adds a sample, redraws the new segment, clears and redraws the dirty screen area for all
     * active pens, mirrors it to the other panel and may draw a predicted tail. It returns the
     * dirty image rect with a margin.
     */
    public Rect renderStroke(Canvas paramCanvas, float x, float y, float paramFloat3, float paramFloat4, boolean paramBoolean, MotionEvent motionEvent, int paramInt) {
        // Records the count before adding, so drawRange starts from the previous last point.
        this.state.startIndex = this.points.size();

        // -1 when called without an event, as drawSegment does.
        int i = motionEvent != null ? motionEvent.getActionMasked() : -1;
        if (this.state.prediction == null) {
            this.state.prediction = new PathPrediction();
        }
        // The prediction learns only from single-pointer events; otherwise its points are cleared.
        if (motionEvent != null && motionEvent.getPointerCount() == 1) {
            this.state.prediction.onTouch(this.panelManager, motionEvent);
        } else {
            this.state.prediction.clearPoints();
        }
        long l = motionEvent != null ? motionEvent.getEventTime() : SystemClock.uptimeMillis();
        long elapsed = l - this.lastEventTime;
        boolean saved;
        boolean skipUiDraw;
        // on high refresh rate screens events arriving too quickly only update the prediction
        if (this.panelManager.getRefreshRate() > 90.0F && !PanelUtils.isSamSungDevice && elapsed < 12L && i == 2
                && motionEvent.getEventTime() - motionEvent.getDownTime() > 33L) {
            // saveSnapshot returns false, so these events keep skipUiDraw true, while the curve
            // and last point are saved for restoreSnapshot.
            saved = saveSnapshot();
            skipUiDraw = true;
        } else {
            saved = false;
            skipUiDraw = false;
        }
        if (!skipUiDraw) {
            // The default angle of 180 passes the 15-degree test. Strokes with ten or fewer
            // points, or a cornerIndex of 5 or less, therefore always restore any snapshot.
            float f = 180.0f;
            if (this.points.size() > 10) {
                int cornerIndex = this.state.cornerIndex;
                if (cornerIndex > 5) {
                    PenPoint penPoint = this.points.get(cornerIndex - 2);
                    f = (float) PathPrediction.angleBetween2Lines(new PointF(penPoint.x, penPoint.y),
                            new PointF(this.lastPoint.x, this.lastPoint.y), new PointF(x, y));
                }
            }
            // The angle is taken at lastPoint, between the point two before cornerIndex and the
            // new position.
            if (Math.abs(f) >= 15.0F)
                restoreSnapshot();
            // Advanced only on drawn events, so elapsed measures the time since the last drawn
            // event.
            this.lastEventTime = l;
        }
        if (saved) {
            skipUiDraw = false;
        }
        PenPoint penPoint = new PenPoint(x, y);
        Rect rect1;
        // drawRange covers the previous last point to the new end. An empty result falls back to a
        // half-width square around the sample.
        if (!skipUiDraw) {
            PenPoint added = addPoint(penPoint, x, y, paramFloat3, paramFloat4, motionEvent, paramInt);
            int k = this.state.startIndex;
            rect1 = drawRange(paramCanvas, k > 0 ? k - 1 : 0, this.points.size() - 1, createPaint(),
                    this.panelManager.getShapeMatrix());
            if (rect1.isEmpty()) {
                float halfWidth = getHalfWidth();
                rect1.set((int) (x - halfWidth), (int) (y - halfWidth), (int) (x + halfWidth), (int) (halfWidth + y));
            }
            // The bounds are stored on the added point, which is now lastPoint.
            added.getBounds().set(rect1);
        } else {
            rect1 = new Rect();
        }
        // Updated on skipped events too, so move distances are measured from the latest sample.
        this.state.lastX = x;
        this.state.lastY = y;
        new Rect().set(rect1);
        new Rect();
        // Screen-space copy used for clearing and redrawing.
        Rect rect4 = new Rect(rect1);
        this.panelManager.rectToScreenPos(rect4);
        // Called with false for an intermediate segment; endStroke calls it with true.
        if (!skipUiDraw)
            finishCurve(false);
        paramCanvas.save();
        // The predicted target in screen coordinates, or the current sample when there is no
        // prediction.
        float f4 = this.state.prediction.getTargetX();
        float f = this.state.prediction.getTargetY();
        PenPoint penPoint1 = this.points.get(this.points.size() - 1);
        this.panelManager.toScreenPosX(penPoint1.x);
        this.panelManager.toScreenPosY(penPoint1.y);
        if (!this.state.prediction.isHasPrediction()) {
            f4 = this.panelManager.toScreenPosX(x);
            f = this.panelManager.toScreenPosY(y);
        }
        // Including the target means the region of any tail drawn now is cleared on the next call.
        rect4.union((int) f4, (int) f);
        // Taken before the previous dirty area is joined; it becomes the next lastDirtyRect.
        Rect rect5 = new Rect(rect4);
        // Joining the previous frame's area erases a tail drawn last time.
        rect4.union(this.state.lastDirtyRect);
        Rect lastImageRect = new Rect(this.state.lastDirtyRect);
        this.panelManager.rectToImagePos(lastImageRect);
        rect1.union(lastImageRect);
        // Padding by 8dp covers round caps and antialiasing at the edges.
        PanelUtils.rectAddWidth(rect4, Utils.dpiTopixel(this.context, 8));
        paramCanvas.clipRect(rect4);
        Paint xP = new Paint();
        // CLEAR wipes the clipped region to transparent; then every pen in
        // FunPenAction.paintingPens redraws into it.
        xP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paramCanvas.drawRect(rect4, xP);
        for (PenAttributes penAttributes : FunPenAction.paintingPens)
            penAttributes.draw(paramCanvas, this.panelManager.getShapeMatrix());
        PanelManager panelManager1 = this.panelManager.getOtherPanelManager();
        // Mirrors only when startStroke matched the page. The rect goes back to image coordinates
        // and then into the other panel's screen through the stored matrix, and it is redrawn only
        // if it reaches that panel's screen.
        if (this.strokeState.active && panelManager1 != null && this.strokeState.matrix != null) {
            Rect rect6 = new Rect(rect4);
            this.panelManager.rectToImagePos(rect6);
            if (this.panelManager.getCurrentPage() != null) {
                ShapeMatrix shapeMatrix = this.strokeState.matrix;
                panelManager1.rectToScreenPos(rect6, shapeMatrix);
                Rect screenRect = new Rect(0, 0, panelManager1.getWidth(), panelManager1.getHeight());
                if (Rect.intersects(screenRect, rect6) || screenRect.contains(rect6)) {
                    Canvas otherCanvas = panelManager1.getWorkingCanvas();
                    otherCanvas.save();
                    otherCanvas.clipRect(rect6);
                    otherCanvas.drawRect(rect6, xP);
                    for (PenAttributes penAttributes : FunPenAction.paintingPens)
                        penAttributes.draw(otherCanvas, shapeMatrix);
                    otherCanvas.restore();
                    // Shows the other panel's updated working canvas.
                    panelManager1.drawScreen();
                }
            }
        }
        int size = this.points.size();
        // The predicted tail is drawn only for opaque pens with more than 20 points and one
        // pointer, and only while pathHelp exists; endStroke sets pathHelp to null.
        if (!isTransparent()) {
            PathPrediction prediction = this.state.prediction;
            if (prediction != null
                    && prediction.canPrediction()
                    && size > 20
                    && motionEvent != null
                    && motionEvent.getPointerCount() == 1
                    && this.state.pathHelp != null
            ) {
                // draw the predicted tail of the stroke
                Paint paint = createPaint();
                // Stroke width is 1.1 times the last point's width, converted to screen units.
                paint.setStrokeWidth(this.panelManager.toScreenWidth(penPoint1.width * 1.1F));
                paint.setStyle(Paint.Style.STROKE);
                // The tail runs from the third-last point through the current sample to the
                // predicted target.
                int startIndex = size - 3;
                this.points.get(size - 1);
                PenPoint penPoint3 = this.points.get((startIndex < 0) ? 0 : startIndex);
                float f1 = this.panelManager.toScreenPosX(penPoint3.x);
                float f2 = this.panelManager.toScreenPosY(penPoint3.y);
                this.state.pathHelp.onTouch(f1, f2, 0);
                float f3 = this.panelManager.toScreenPosX(x);
                float screenY = this.panelManager.toScreenPosY(y);
                this.state.pathHelp.midFactor = 0.5F;
                Path path = new Path();
                PointF p11 = new PointF(f1, f2);
                PointF p21 = new PointF(f3, screenY);
                PointF p31 = new PointF(f4, f);
                path.moveTo(f1, f2);
                // Samples t = 0, 0.2 … 1.0; the 1.01 bound lets the float sum near 1.0 still
                // count, giving six samples.
                for (float t = 0.0F; t < 1.01F; t += 0.2F) {
                    PointF p = BezierCurve.pointAt(t, p11, p21, p31);
                    path.lineTo(p.x, p.y);
                }
                paramCanvas.drawPath(path, paint);
                // On a skipped event only the tail was drawn. The returned rect becomes the tail
                // bounds with a quarter-width margin, converted to image coordinates, and rect5
                // gets those bounds joined with the last dirty area.
                if (skipUiDraw) {
                    RectF rect = new RectF();
                    path.computeBounds(rect, true);
                    rect1 = PanelUtils.rectFtoRect(rect, rect1, (int) (getHalfWidth() / 2.0F));
                    rect5.set(rect1);
                    rect5.union(this.state.lastDirtyRect);
                    this.panelManager.rectToImagePos(rect1);
                }
            }
        }
        // Saved so the next call clears this frame's area, tail included.
        this.state.lastDirtyRect.set(rect5);
        paramCanvas.restore();
        // The margin is half the half width at the panel scale.
        if (!rect1.isEmpty()) {
            PanelUtils.rectAddWidth(rect1, (int) (getHalfWidth() / 2.0F * this.panelManager.getScale()));
        }
        return rect1;
    }

    /**
     * Adds the final end point, samples the curve on pads or appends the end point elsewhere,
     * draws from the former last point and releases the curve. It returns an empty rect when there
     * is no curve or fewer than two points.
     */
    public Rect interpolateStroke(Canvas paramCanvas, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4) {
        Rect rect = new Rect();
        if (this.curve == null) {
            return rect;
        }
        int i = this.points.size() - 1;
        if (i < 1) {
            return rect;
        }
        PenPoint localPoint = this.points.get(i);
        PenPoint penPoint = new PenPoint(paramFloat1, paramFloat2);
        float f1 = (float) Utils.pointDistanceC(localPoint, penPoint);
        // For fixed-width strokes with at least four points, an end within 1 unit of the last
        // point drops that point and measures from the one before.
        if ((i >= 3) &&
                (isFixedWidth()) && (f1 < 1.0F)) {
            this.points.remove(i);
            i--;
            f1 = (float) Utils.pointDistanceC(penPoint, this.points.get(i));
        }
        penPoint.width = paramFloat3;
        this.curve.addPoint(penPoint);
        float f2 = getHalfWidth();
        // longer segments are sampled with a smaller step
        float step;
        // For example a 20-unit segment with half width 3 gives step 0.35, so t = 0, 0.35, 0.70
        // (three samples). With half width 6 the step becomes 0.28 and gives four samples.
        if (f1 < 2.0F) {
            step = 1.0F;
        } else if (f1 < 5.0F) {
            step = 0.5F;
        } else if (f1 < 10.0F) {
            step = 1.0F / (f1 / 5.0F);
        } else if (f1 < 30.0F) {
            step = 1.0F / (f1 / 7.0F);
            if (f2 > 5.9F)
                step *= 0.8F;
        } else {
            step = 1.0F / (f1 / 8.0F);
            if (f2 > 5.9F) {
                step *= 0.7F;
            }
        }
        // The curve must be prepared before pointAt is sampled.
        this.curve.prepare();
        float lastWidth = this.points.get(this.points.size() - 1).width;
        // Pads add curve samples, skipping any within 0.1 in both x and y of the last one kept.
        // The NaN start makes sure the first sample is kept.
        if (PaintView.isPad() && this.points.size() > 1) {
            float lastX = Float.NaN;
            float lastY = Float.NaN;
            for (float t = 0.0f; t < 1.0f; t += step) {
                PenPoint curvePoint = this.curve.pointAt(t);
                if (!(Math.abs(lastX - curvePoint.x) < 0.1f) || !(Math.abs(lastY - curvePoint.y) < 0.1f)
                        || Float.isNaN(lastX) || Float.isNaN(lastY)) {
                    lastX = curvePoint.x;
                    lastY = curvePoint.y;
                    this.points.add(curvePoint);
                }
            }
        } else {
            // Other devices add only the end point with the end width.
            PenPoint endPoint = new PenPoint(paramFloat1, paramFloat2);
            endPoint.width = paramFloat3;
            this.points.add(endPoint);
        }
        // A short final segment (1 to 4 units) halves the width of the point it starts from.
        if ((f1 > 1.0F) && (f1 < 4.0F)) {
            localPoint.width /= 2.0F;
        }
        // Drawing starts at the former last point so the new samples join it.
        this.state.startIndex = i;
        rect.set(drawRange(paramCanvas, i, this.points.size() - 1, createPaint(), this.panelManager.getShapeMatrix()));
        penPoint.getBounds().set(rect);

        // onTouchEvent creates a new curve on the next event.
        this.curve.reset();
        this.curve = null;

        return rect;
    }

    /**
     * Clears tracked movement at the end of a stroke; the tracker itself is kept.
     */
    public final void resetVelocity() {
        if (this.velocityTracker != null) {
            this.velocityTracker.clear();
        }
    }

    /**
     * Called with start and end indexes into points (end being the last index) and must return the
     * drawn image bounds.
     */
    public abstract Rect drawRange(Canvas paramCanvas, int start, int end, Paint paramPaint, ShapeMatrix shapeMatrix);

    /**
     * When a subclass returns true, calcStrokeWidth gives twice the half width for every point
     * past the third.
     */
    public boolean isFastMode() {
        return false;
    }

    /**
     * Receives false after each drawn move and true when the stroke ends.
     */
    public abstract void finishCurve(boolean paramBoolean);

    /**
     * Chooses a half width for the next point, checking in order: fixed width, start taper, fast
     * mode, pressure for the steel pen, and then speed.
     */
    public float calcStrokeWidth(int pointerIndex, int pointSize, float x, float y, MotionEvent event) {
        float halfWidth = getHalfWidth();
        float pressure = event.getPressure(pointerIndex);
        // Fixed-width pens always follow the pressure curve.
        if (isFixedWidth()) {
            return pressureWidth(pressure, halfWidth);
        }
        // For the first three points, non-pad devices taper to 10%. Pads use 50% when pressure
        // reads exactly 1 or is nearly 0.
        if (pointSize <= 3) {
            if (!PaintView.isPad()) return 0.1f * halfWidth;
            if (Utils.isFloatEqual(1.0F, pressure) || pressure < 0.001) return halfWidth * 0.5f;
        }

        if (isFastMode()) {
            return getHalfWidth() * 2.0f;
        }
        if (isFixedWidth()) {
            return getHalfWidth() / 2.0f;
        }
        // A steel pen with real pressure uses pressureWidth unless speed-based curves are enabled;
        // pressure is floored at 0.05 for pointer index 0 or 1.
        if ((panelManager != null ? !panelManager.getNoteUserData().isUseSpeedForPenCurve() : true) && getPenType() ==
                PanelManager.PenType.TYPE_STEEL_PEN && strokeState.pressureFlag) {
            if (pointerIndex <= 1 && pressure < 0.05D)
                pressure = 0.05F;
            return pressureWidth(pressure, halfWidth);
        }
        // Speed comes from the tracker's last computed velocity and is floored at 4.
        float f3 = velocityTracker.getXVelocity();
        float yVelocity = velocityTracker.getYVelocity();
        float speed = (float) Math.sqrt((f3 * f3 + yVelocity * yVelocity));
        float defSpeed = PaintView.is4k ? 4.0F : 4.0F;
        if (speed < defSpeed) {
            speed = defSpeed;
        }
        // On pads a faster pen is thinner: speed 4 gives (1.2/(e^-3.33+0.28))−2 ≈ 1.8 times the
        // half width, and speed 8 gives ≈ 1.43.
        if (PaintView.isPad()) {
            return ((float) (1.2F / (Math.pow(Math.E, -((12.0F - speed) / 12.0F + 1.0F) * 2.0F) + 0.28F)) - 2.0F)
                    * halfWidth;
        }
        PenPoint localPoint = this.points.get(0);
        float factor = widthFactor(getHalfWidth());
        // Negative coordinates, as calcWidthAt passes, use factor+1 as the distance from the first
        // point.
        float af2 = (localPoint != null && !(x < 0.0F) && !(y < 0.0F))
                ? (float) Math.hypot(x - localPoint.x, y - localPoint.y)
                : factor + 1.0F;
        // Below factor·2.5·speed/6 from the start the stroke stays tapered. For example half width
        // 4, factor 2 and speed 4 give a threshold of 3.33.
        if (!(af2 < factor * 2.5F * speed / 6.0F)) {
            if (getPenType() == PanelManager.PenType.TYPE_BRUSH) {
                return Math.abs(PanelUtils.getBrushWidth(halfWidth, speed, maxVelocity * 2)) * 2.5F;
            }
            boolean is4k = PaintView.is4k;
            // Pen width is |1.6·half width − getPenWidth(half width, speed−1 or speed−2 on 4k, 12
            // or 24)|, floored at half width/2.2.
            float abs = Math.abs(1.6F * halfWidth - PanelUtils.getPenWidth(halfWidth, speed - (is4k ? 2.0F : 1.0F), is4k ? 24.0F : 12.0F));
            float min = halfWidth / 2.2F;
            return abs < min ? min : abs;
        }
        // Near the start, thin pens get 50%, pens of half width 5 or more get the widthFactor
        // value, and the rest get 70%.
        if (halfWidth < 3.1D) {
            return halfWidth * 0.5F;
        }
        if (!(halfWidth < 5.0F)) {
            return factor * 1.0F;
        }
        return halfWidth * 0.7F;
    }

    /**
     * Passing -1 coordinates makes calcStrokeWidth skip measuring the distance from the first
     * point.
     */
    public final float calcWidthAt(int paramInt1, int paramInt2, MotionEvent paramMotionEvent) {
        return calcStrokeWidth(paramInt1, paramInt2, -1.0F, -1.0F, paramMotionEvent);
    }

    /**
     * Scales a half width by 0.5 below 5, 0.6 below 8 and 0.7 otherwise; for example 4→2, 6→3.6
     * and 10→7.
     */
    public static float widthFactor(float paramFloat) {
        float f = paramFloat;
        if (paramFloat < 5.0F) {
            f = paramFloat * 0.5F;
        } else {
            if (paramFloat < 8.0F) {
                f = paramFloat * 0.6F;
            } else {
                f = paramFloat * 0.7F;
            }
        }
        return f;
    }

    /**
     * Any alpha other than 255 turns off the predicted tail in renderStroke.
     */
    public boolean isTransparent() {
        return getAlpha() != 255;
    }

    /**
     * The curve is replaced by a clone, so the saved curve is not shared; lastPoint gets the saved
     * reference. Both static fields are then cleared, so a snapshot is restored at most once.
     */
    public void restoreSnapshot() {
        BezierCurve cached = savedCurve;
        if (cached != null) {
            this.curve = cached.clone();
        }
        PenPoint penPoint = savedPoint;
        if (penPoint != null) {
            this.lastPoint = penPoint;
        }
        savedCurve = null;
        savedPoint = null;
    }

    /**
     * Clones the curve and keeps a reference to lastPoint; a null field leaves the earlier saved
     * value in place. It returns false.
     */
    public boolean saveSnapshot() {
        BezierCurve cached = this.curve;
        if (cached != null) {
            savedCurve = cached.clone();
        }
        PenPoint penPoint = this.lastPoint;
        if (penPoint != null) {
            savedPoint = penPoint;
        }
        return false;
    }

    /**
     * Sends a JSON object with keys id, x, y, w and d to panelManager.handleEventListener with
     * event code 28. Any exception is caught and ignored.
     */
    public final void sendPointEvent(float x, float y, float paramFloat3, float paramFloat4) {
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            localByteArrayOutputStream.write(Utils.intToByteArray(this.id));
            localByteArrayOutputStream.write(Utils.floatToByte(x));
            localByteArrayOutputStream.write(Utils.floatToByte(y));
            localByteArrayOutputStream.write(Utils.floatToByte(paramFloat3));
            localByteArrayOutputStream.write(Utils.floatToByte(paramFloat4));
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put("id", this.id);
            localJSONObject.put("x", x);
            localJSONObject.put("y", y);
            localJSONObject.put("w", paramFloat3);
            localJSONObject.put("d", paramFloat4);
            this.panelManager.handleEventListener(28, null, localJSONObject);
        } catch (Exception e) {
        }
    }
}
