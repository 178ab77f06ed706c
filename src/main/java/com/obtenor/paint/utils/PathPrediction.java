/*
 * Predicts where a stylus stroke is heading so a point ahead of the pen can be drawn. onTouch
 * drops non-stylus events, hands the event to the vivo engine on vivo devices, keeps copies of the
 * last ten events for calAgain, and otherwise runs onTouch2. onTouch2 keeps a nine-point window of
 * positions and reads the turn angle, step lengths, speed ratios and pressure ratios. From these
 * it derives an offset and stores the result in mTargetX/mTargetY, which callers read through
 * getTargetX/getTargetY after canPrediction reports true. The static init and setRefreshRate calls
 * set state that every instance shares; the nested LeastSquare and PolynomialSoluter classes fit
 * polynomials through the normal equations.
 */
package com.obtenor.paint.utils;

import app.paint.steel.PenPoint;

import android.app.Application;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.vivo.penengine.impl.VivoAlgorithmManagerImpl;

import android.view.MotionPredictor;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

import vivo.VivoEngineInitializer;

public class PathPrediction {

    /**
     * Number of buffered events calAgain needs before it replays them. It equals the nine-point
     * window onTouch2 needs before it predicts anything.
     */
    public static final int MIN_POINTS = 9;

    /**
     * Sliding window of recent pen positions, oldest first; onTouch2 trims it to nine after each
     * sample and only predicts once it is full.
     */
    private List<PointF> mHisPoints = new ArrayList<>();

    /**
     * Counts samples in a row whose speed ratio fell below 0.9; a ratio above 0.98 resets it. It
     * picks how hard tIndex is damped while the pen slows.
     */
    private int slowDownCount = 0;

    private MotionEvent mLastEvent = null;

    /**
     * Raw displacement of the previous sample (lastDx/lastDy) and the one before it (lastLast*).
     * They are NaN after ACTION_DOWN, which turns off three-sample averaging until two real values
     * exist.
     */
    private float lastDx = 0;
    private float lastDy = 0;
    private float lastLastDx = 0;
    private float lastLastDy = 0;

    /**
     * Last accepted position; onTouch2 also uses it to skip historical samples when the pen has
     * moved under 2 px.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastDelta = 0;
    /**
     * Final firstLevel of the previous sample, used to limit how fast firstLevel can rise; reset
     * to zero on ACTION_DOWN.
     */
    private float mLastLevel = 0;
    private float mLastDeltaX = 0;
    private float mLastDeltaY = 0;
    private int mLastIndex = 0;

    /**
     * Step index chosen for the previous sample; the next index may differ from it by at most one.
     */
    private float lastIndex = 0;
    /**
     * Speed from the previous predicted sample, the divisor of scaleV and scale. It starts at zero
     * and is not reset per stroke, so the first ratio can be infinite or NaN.
     */
    private double lastVelocity = 0;

    /**
     * Predicted point exposed through getTargetX/getTargetY, written by onTouch2 or onTouchVivo.
     */
    private float mTargetX = 0;
    private float mTargetY = 0;

    /**
     * Deviation from a straight line, in degrees, of the last prediction, exposed through
     * getAngle.
     */
    private float mAngle = 0;

    /**
     * Set once a prediction has been computed; onTouch, abandonPrediction and onTouch2 clear it
     * along with canPrediction.
     */
    private boolean hasPrediction = false;

    /**
     * Final answer to callers: whether mTargetX/mTargetY hold a prediction for the current event.
     */
    private boolean canPrediction = false;

    /**
     * When true, onTouch skips its own calculation for non-UP events; nothing in this class sets
     * it.
     */
    private boolean supportHonorEstimate = false;

    /**
     * Copies obtained with MotionEvent.obtain, capped at ten by onTouch, so calAgain can run them
     * through onTouch2 again.
     */
    private List<MotionEvent> motionEventStack = new ArrayList<>();

    /**
     * Public switch that keeps onTouch from calling onTouch2 for any event except ACTION_UP.
     */
    public boolean noSelf = false;

    /**
     * Last multiplier on the offset added to the newest point; 1 leaves the computed offset
     * unchanged.
     */
    public float predictionFactor = 1;

    private double mLastDistance = 0;
    /**
     * Multiplier on level for stylus events. onTouch sets it on ACTION_DOWN, and onTouch2
     * overwrites it from refreshRate on every predicted stylus sample.
     */
    private float quickFactor = 0.7f;

    /**
     * Step length of the previous predicted sample; compared with the current step to detect
     * slowing or speeding up.
     */
    private float beforeLastDistance = 0; // 上上个点的距离

    /**
     * Pressure of the previous sample; the pressure ratio is only applied while it lies strictly
     * between 0.1 and 0.99.
     */
    private float mLastPressure = 0;

    /**
     * Rises while currentIndex stays at 4 or more, falls by one at 3, resets at 2 or less and
     * never goes below zero.
     */
    private int mKeepLevelCount = 0;

    /**
     * Fed with every event onTouch2 sees; its x and y velocities are combined into
     * currentVelocity.
     */
    private XVelocityTracker velocityTracker = new XVelocityTracker();

    /**
     * Counts near-straight, moderately fast samples, capped at quickThreshold + 4 and reduced on
     * turns. Below the threshold, level and tIndex are held down.
     */
    private int quickLineCount = 0;

    private static MotionPredictor mMotionPredictor = null;

    /**
     * Created by init only on vivo devices; stays null elsewhere, which turns the vivo path off.
     */
    private static VivoAlgorithmManagerImpl vivoAlgorithmManager;

    /**
     * Display refresh rate in Hz shared by all instances; above 90 it selects bigQuickFactor and
     * larger thresholds, below 50 it selects quickFactor 1.
     */
    private static float refreshRate = 60;
    private static float bigQuickFactor = 2.1f;

    private static boolean setOppoDpi;

    /**
     * Returns true in every case, so each quickRefresh() test in this class takes its true branch:
     * factor 4, halved speed thresholds and the higher base levels.
     */
    public static boolean quickRefresh() {
        return true;
    }

    /**
     * True only on a vivo device whose engine was created by init and reports itself ready through
     * b().
     */
    public static boolean isVivoAlgorithm() {
        return PanelUtils.isVivoDevice && vivoAlgorithmManager != null && vivoAlgorithmManager.b();
    }

    public PathPrediction() {
        if (PanelUtils.SHOW_COMSUME) {
        }
    }

    /**
     * Static, so one call changes the thresholds and factors of every PathPrediction instance.
     */
    public static void setRefreshRate(float refreshRate) {
        PathPrediction.refreshRate = refreshRate;
    }

    /**
     * Has to run before onTouch can use the vivo engine; on other devices it does nothing and the
     * generic path is used.
     */
    static public void init(Application application) {
        if (PanelUtils.isVivoDevice) {
            VivoEngineInitializer.init(application);
            vivoAlgorithmManager = new VivoAlgorithmManagerImpl(application);
        }
    }

    /**
     * The body is empty, so messages are dropped; string concatenation at the call sites still
     * runs.
     */
    private static void dbg(String fmt, Object... args) {
    }

    /**
     * Entry point per touch event. It returns false for events it ignores (non-stylus tools, edge
     * flag bit 0x800) and true once the event has been handled.
     */
    public boolean onTouch(PanelManager panelManager, final MotionEvent event) {
        // Clears both flags first so a prediction from the previous event is never reported for
        // this one.
        canPrediction = false;
        hasPrediction = false;

        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        if ((event.getEdgeFlags() & 0x800) != 0) {
            return false;
        }

        // vivo 用自带算法
        if (PanelUtils.isVivoDevice) {
            // If the vivo engine gives a point, the event is finished here and is neither buffered
            // nor passed to onTouch2; otherwise the generic path runs.
            if (vivoAlgorithmManager != null) {
                if (PanelManager.isStylusEvent(event)) {
                    if (onTouchVivo(panelManager, event)) {
                        return true;
                    }
                }
            }
        }

        // Removes the oldest copy before adding, so the buffer holds at most ten events.
        if (motionEventStack.size() > 9) {
            motionEventStack.remove(0);
        }
        motionEventStack.add(MotionEvent.obtain(event));

        int action = event.getActionMasked();

        // Whatever the device, the value is replaced by 2.5 at the end of this block.
        if (action == MotionEvent.ACTION_DOWN) {
            if (event.getDevice() != null && PanelUtils.isXiaomiDevice) {
                quickFactor = 1.6f;
            } else {
                if (PanelUtils.isHonorDevice) {
                    quickFactor = 2.1f;
                } else {
                    quickFactor = 2.1f;
                }
            }

            quickFactor = 2.5f;
        }

        // ACTION_UP always goes through onTouch2 and returns its result, even when noSelf or
        // supportHonorEstimate would skip other events.
        if (action == MotionEvent.ACTION_UP) {
            return onTouch2(panelManager, event);
        }

        boolean hasPrediction = false;
        float targetX = 0, targetY = 0;
        if (this.hasPrediction && canPrediction) {
            hasPrediction = true;

            targetX = getTargetX();
            targetY = getTargetY();
        }

        // The generic prediction runs unless one of the two switches turns it off.
        if (!supportHonorEstimate && !noSelf) {
            onTouch2(panelManager, event);
        }

        if (hasPrediction) {
            mTargetX = targetX;
            mTargetY = targetY;
        }

        return true;
    }

    /**
     * Replays the buffered events through onTouch2 when at least MIN_POINTS exist and returns
     * whether it did. The replayed events are added again to the point window and the velocity
     * tracker.
     */
    public boolean calAgain(PanelManager panelManager) {
        if (motionEventStack.size() >= MIN_POINTS) {
            for (MotionEvent event : motionEventStack) {
                onTouch2(panelManager, event);
            }

            return true;
        }

        return false;
    }

    /**
     * Records the event as the last sample, as a normal finish would, but clears both flags and
     * returns false, so the caller reports no prediction.
     */
    private boolean abandonPrediction(MotionEvent event, float x, float y) {
        mLastEvent = MotionEvent.obtain(event);
        mLastX = x;
        mLastY = y;
        mLastPressure = event.getPressure();
        this.hasPrediction = false;
        canPrediction = false;
        return false;
    }

    /**
     * Core predictor: it updates per-stroke state from one stylus event and, once nine points
     * exist, writes mTargetX/mTargetY. It returns whether a target was produced.
     */
    public boolean onTouch2(PanelManager panelManager, final MotionEvent event) {
        boolean hasPrediction = false;

        if (panelManager == null) {
            return false;
        }

        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        velocityTracker.addMovement(event);

        // Speed is the x and y velocity combined by Utils.pointDistance; it feeds scaleV and scale
        // further down.
        double currentVelocity = Utils.pointDistance(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());

        int action = event.getActionMasked();

        // Because quickRefresh returns true, factor is always 4 and the factor < 2 branches below
        // never run.
        int factor = 2;

        if (quickRefresh()) {
            factor = 4;
        }

        float x = event.getX();
        float y = event.getY();

        // A new stroke resets step history, smoothing, levels and pressure so nothing carries over
        // from the previous stroke.
        if (action == MotionEvent.ACTION_DOWN) {
            slowDownCount = 0;
            lastDx = lastDy = lastLastDx = lastLastDy = Float.NaN;
            mHisPoints.clear();
            mKeepLevelCount = 0;

            mLastDelta = 0;
            mLastDeltaX = 1;
            mLastDeltaY = 1;
            mLastEvent = MotionEvent.obtain(event);

            beforeLastDistance = 0;

            mLastIndex = 1;

            mLastX = x;
            mLastY = y;

            mLastDistance = 0;
            mLastLevel = 0;

            mLastPressure = event.getPressure();
        }

        dbg("history: " + event.getHistorySize());

        // Historical samples are only taken while the window has fewer than four points. On
        // ACTION_DOWN the first one is always kept; the others are kept only when the current
        // point is at least 2 px from the last accepted point.
        if (event.getHistorySize() > 0) {
            if (mHisPoints.size() < 4) {
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float historicalX = event.getHistoricalX(i);
                    float historicalY = event.getHistoricalY(i);
                    if (action == MotionEvent.ACTION_DOWN && i == 0) {
                        mHisPoints.add(new PointF(historicalX, historicalY));
                    } else {
                        mLastDelta = (float) Utils.pointDistance(x, y, mLastX, mLastY);

                        if (!(mLastDelta < 2)) {
                            mLastX = historicalX;
                            mLastY = historicalY;

                            mHisPoints.add(new PointF(historicalX, historicalY));
                        }
                    }
                }
            }

            // The current position is always appended, with or without history.
            mHisPoints.add(new PointF(event.getX(), event.getY()));
        }
        else {
            mHisPoints.add(new PointF(event.getX(), event.getY()));
        }

        // Drops the oldest entries until nine remain; for example, 12 points lose their first 3.
        int count = mHisPoints.size();
        if (count >= 9) {
            for ( ; count > 9; count--) {
                PointF removed = mHisPoints.remove(0);
            }
        }
        dbg("COUNT = " + mHisPoints.size());

        // Prediction needs a previous event and a full nine-point window; otherwise only the
        // bookkeeping at the end runs.
        if (mLastEvent != null && mHisPoints.size() >= 9) {
            this.hasPrediction = true;

            // Displacement since the previous event, averaged with the two previous raw
            // displacements when both are set. For example, raw dx 6 with earlier 4 and 5 gives (4
            // + 6 + 5) / 3 = 5.
            float dx = event.getX() - mLastEvent.getX();
            float dy = event.getY() - mLastEvent.getY();

            if (!Float.isNaN(lastDx) && !Float.isNaN(lastDy)
                    && !Float.isNaN(lastLastDx) && !Float.isNaN(lastLastDy)) {
                dx = (lastDx + dx + lastLastDx) / 3;
                dy = (lastDy + dy + lastLastDy) / 3;
            }

            // The raw displacement is stored rather than the averaged one, so smoothing never
            // compounds over samples.
            lastLastDx = lastDx;
            lastLastDy = lastDy;
            lastDx = event.getX() - mLastEvent.getX();
            lastDy = event.getY() - mLastEvent.getY();

            // Spreads the displacement over the number of batched samples; zero history counts as
            // 1 to avoid dividing by zero. For example, dx 12 with 3 historical samples gives
            // avgDx 4.
            int history = event.getHistorySize();
            if (history <= 0) {
                history = 1;
            }
            float avgDx = dx / history;
            float avgDy = dy / history;

            // p1 is the newest point and p2 starts as the third newest; the angle at p2 measures
            // how much the stroke bends.
            int index = mHisPoints.size() - 1;
            PointF p1 = mHisPoints.get(index);
            index = mHisPoints.size() - 3;
            PointF p2 = mHisPoints.get(index);
            int n1 = 4;

            // 坚决不用相同点的评估
            while (Utils.pointDistance(p1, p2) < 0.01) {
                // On a coincident point, p2 moves back to the fifth newest and then one further
                // each pass. If it runs past the oldest point, the sample is abandoned.
                n1++;

                index = mHisPoints.size() - n1;

                if (index < 0) {
                    return abandonPrediction(event, x, y);
                }

                p2 = mHisPoints.get(index);
            }

            // p3 starts two positions behind p2's search position, clamped to the oldest point,
            // and steps back the same way while it coincides with p2.
            index = mHisPoints.size() - (n1 + 2);
            if (index < 0) {
                index = 0;
            }

            PointF p3 = mHisPoints.get(index);
            while (Utils.pointDistance(p2, p3) < 0.01) {
                n1++;

                index = mHisPoints.size() - (n1 + 2);
                if (index < 0) {
                    return abandonPrediction(event, x, y);
                }

                p3 = mHisPoints.get(index);
            }

            dbg("DDD %.2f, %.2f", Utils.pointDistance(p1, p2), Utils.pointDistance(p2, p3));

            float distance = (float) Utils.pointDistance(p1, p2);
            // Angle at p2 between p1 and p3: 180 means the three points lie on a straight line,
            // smaller values mean a sharper bend.
            float angle = (float) angleBetween2Lines(p1, p2, p3);

            // Speed thresholds given in dp and converted to pixels so they scale with screen
            // density; three of them are halved because quickRefresh is true.
            float unqualified = Utils.dpiTopixel(panelManager.getContext(), 3);
            float slowDown = Utils.dpiTopixel(panelManager.getContext(), 8);
            float speedUp = Utils.dpiTopixel(panelManager.getContext(), 15);
            float speedUp2 = Utils.dpiTopixel(panelManager.getContext(), 23);
            float extremelyFast = Utils.dpiTopixel(panelManager.getContext(), 34);

            if (quickRefresh()) {
                slowDown /= 2;
                speedUp /= 2;
                speedUp2 /= 2;
            }

            // Step length from the previous event to this one, used by all the speed bands below.
            mLastDelta = (float) Utils.pointDistance(x, y, mLastEvent.getX(), mLastEvent.getY());

            dbg("angle: %.2f, delta=%.2f  @@@ %.2f  <> %.2f (%.2f, %.2f @ %.2f, %.2f)",
                angle, mLastDelta,
                speedUp, speedUp2,
                x, y,
                mLastEvent.getX(), mLastEvent.getY());

            boolean stylus = false;
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                stylus = true;
            }

            // level is a base gain chosen by v15, the deviation from straight. With quickRefresh,
            // v15 under 2 (or a NaN angle) gives 5, plus 4 inside the slowDown–speedUp band, plus
            // 2 for a stylus, for 11. v15 of 3 gives 4, or 6 inside that band.
            float level = 1.5f;

            float v15 = Math.abs(angle - 180);
            if (v15 < 2 || Float.isNaN(angle)) {
                level = quickRefresh() ? 5 : 2f;
                if (mLastDelta > slowDown && mLastDelta < speedUp) {
                    level += 3f;

                    if (quickRefresh()) {
                        level += 1;
                    }

                    if (stylus) level += 2f;
                }
            }
            else if (v15 < 4) {
                level = quickRefresh() ? 4 : 2;

                if (mLastDelta > slowDown && mLastDelta < speedUp) {
                    level += 2;
                }
            }
            else if (v15 < 12) {
                if (mLastDelta > slowDown && mLastDelta < speedUp) {
                    level = 2.5f;
                }
                else {
                    level = 1;
                }
            }
            else if (v15 < 18) {
                level = 1.5f;
            }
            else if (v15 < 22) {
                level = 1f;
            }
            else {
                level = 0.4f;
            }

            // Skipped because quickRefresh returns true.
            if (!quickRefresh()) {
                if (mLastDelta > speedUp2) {
                    level = 0.5f;
                } else if (mLastDelta > extremelyFast) {
                    level = 0.08f;
                }
            }

            // Compares the previous step with this one. Previous 10 and current 8 gives a ratio of
            // 1.25, so the pen is slowing and level drops by 1, with a negative result reset to
            // 0.5. Previous 8 and current 10 adds 3. On the first predicted sample the previous
            // step is 0, so any movement adds 3.
            double previousDistance = beforeLastDistance;
            double rate = Math.abs(previousDistance) / Math.abs(mLastDelta);
            dbg("xxx : " + rate + ", " + previousDistance + ", " + level);

            beforeLastDistance = mLastDelta;

            boolean acceleration = false;
            if ((Math.abs(previousDistance) / Math.abs(mLastDelta) > 1.2)
                && Math.abs(mLastDelta) < Math.abs(previousDistance)) {
                acceleration = true;
                level -= quickRefresh() ? 1f : 2f;
                if (level < 0) {
                    level = 0.5f;
                }
            }
            else if ((Math.abs(previousDistance) / Math.abs(mLastDelta) > 1.3)
                    && Math.abs(mLastDelta) < Math.abs(previousDistance)) {
                acceleration = true;
                level -= 2f;
                if (level >= 1) {
                    level = 1;
                }
            }
            else if ((Math.abs(previousDistance) / Math.abs(mLastDelta) > 1.5)
                && Math.abs(mLastDelta) < Math.abs(previousDistance)) {
                acceleration = true;
                level -= 2f;
                if (level >= 1) {
                    level = 1;
                }
            }
            else {
                if ((Math.abs(mLastDelta) / Math.abs(previousDistance) > 1.0)
                        && mLastDelta > previousDistance) {
                    level += 3f;
                }
                else if (mLastDelta - previousDistance < -2) {
                    level *= 0.8f;
                }
            }

            PanelManager.isStylusEvent(event);
            // Stylus samples scale level by a factor chosen from refreshRate (2.1 above 90 Hz, 1
            // below 50, otherwise 2), or by 0.6 when slowing down.
            if (PanelManager.isStylusEvent(event)) {
                if (refreshRate > 90) {
                    quickFactor = bigQuickFactor;
                } else if (refreshRate < 50) {
                    quickFactor = 1f;
                } else {
                    quickFactor = 2f;
                }

                level *= acceleration ? 0.6f : quickFactor;
            }

            // The lift-off sample predicts only a short distance.
            if (action == MotionEvent.ACTION_UP) {
                level = 0.5f;
            } else if (factor < 2 && level > 1) {
                acceleration = true;
                level = 1;
            }

            dbg("firstLevel: " + level + ", " + acceleration);

            float firstLevel;

            // Predicts only when the averaged per-sample motion exceeds 0.1 px on some axis;
            // otherwise the pen is treated as still.
            if (mLastEvent != null && (Math.abs(avgDx) > 0.1 || Math.abs(avgDy) > 0.1)) {
                PointF now2 = new PointF(event.getX(), event.getY());

                // With nine points this is index 3. v measures how far the bend at that middle
                // point, between the current and oldest points, is from straight.
                PointF distance0 = mHisPoints.get(mHisPoints.size() / 2 - 1);
                // 小拐角度数
                float v = Math.abs(180 - (float)angleBetween2Lines(now2, distance0, mHisPoints.get(0)));

                dbg("................................... %.2f, %.2f ( " + quickRefresh(), v, level);

                quickRefresh();

                float currentIndex;

                // onTouch2 returns early for non-stylus tools, so only the else branch can run
                // here.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                    currentIndex = 3;
                    firstLevel = level / 3;
                }
                else {
                    // Picks the step index and a first gain from the wider bend v. A v of exactly
                    // 5 or 10 falls to the last case.
                    if (!acceleration && v < 5) {
                        firstLevel = level;
                        currentIndex = 5;
                    }
                    else if (!acceleration && v > 10 && v < 40) {
                        firstLevel = level * 0.5f;
                        currentIndex = 3;
                    }
                    else if (v > 5 && v < 10) {
                        firstLevel = level * 0.6f;
                        currentIndex = 3;
                    } else if (v >= 49) {
                        firstLevel = level * 0.6f;
                        currentIndex = 2;
                    } else {
                        firstLevel = level;
                        currentIndex = 3;
                    }

                    // Short steps limit the index; for example, a step under 2 px caps it at 2,
                    // and a step under 15 px caps it at 3.
                    if (mLastDelta < 2 && currentIndex > 2) {
                        currentIndex = 2;
                    } else if (mLastDelta < 15 && currentIndex > 3) {
                        currentIndex = 3;
                    } else if ((Math.abs(mLastDelta) > 40 && currentIndex > 3 && v > 5)
                            || (Math.abs(mLastDelta) > 40 && currentIndex > 4)
                            || (Math.abs(mLastDelta) > 20 && currentIndex > 4 && v > 5)) {
                        currentIndex = 3;
                    }

                    // A visible bend over the whole window forces index 2 and caps the gain.
                    if (v > 8) {
                        if (firstLevel > 4) {
                            firstLevel = 4;
                        }

                        currentIndex = 2;
                    } else if (v > 5) {
                        if (firstLevel > 8) {
                            firstLevel = 8;
                        }

                        currentIndex = 2;
                    }

                    if (mLastDelta > 55 && currentIndex > 3) {
                        currentIndex = 3;
                    }

                    // 防止距离变化过大
                    if (currentIndex - lastIndex > 1) {
                        currentIndex = lastIndex + 1;
                    }
                    else if (lastIndex - currentIndex > 1) {
                        currentIndex = lastIndex - 1;
                    }
                }

                dbg("V: " + currentVelocity + ", " + firstLevel + ", " + currentIndex + ", " + quickRefresh());
                lastIndex = currentIndex;

                // Only an index held at 4 or more for more than four samples raises the gain by
                // 1.5.
                if (currentIndex >= 4) {
                    mKeepLevelCount++;
                } else if (currentIndex <= 2) {
                    mKeepLevelCount = 0;
                } else {
                    mKeepLevelCount--;
                }

                if (mKeepLevelCount < 0) {
                    mKeepLevelCount = 0;
                }

                if (mKeepLevelCount > 4) {
                    firstLevel *= 1.5f;
                }

                float pressure = event.getPressure();

                // previous/current pressure above 1 means the pen is lifting. For example, 0.6
                // then 0.4 gives 1.5, which is not above 1.5, so the 1.2 band applies: ×0.7 and
                // index at most 2. A ratio under 0.7 means pressing harder and halves the gain.
                if (mLastPressure > 0.1f && mLastPressure < 0.99f) {
                    float pressureRatio = mLastPressure/ pressure;

                    dbg("pressureRatio: " + pressureRatio);

                    if (pressureRatio > 1.5) {
                        firstLevel *= 0.6f;
                        if (currentIndex > 2) {
                            currentIndex = 2;
                        }
                    } else if (pressureRatio > 1.2) {
                        firstLevel *= 0.7f;
                        if (currentIndex > 2) {
                            currentIndex = 2;
                        }
                    } else if (pressureRatio > 1.1) {
                        firstLevel *= 0.8f;
                        if (currentIndex > 3) {
                            currentIndex = 3;
                        }
                    } else if (pressureRatio < 0.7) {
                        firstLevel *= 0.5f;
                        if (currentIndex > 2) {
                            currentIndex = 2;
                        }
                    }
                }
                mLastPressure = pressure;

                dbg("### >2@@@@@@:  " + firstLevel + ", " + currentIndex);

                // The per-sample displacement is the direction and size of the predicted step
                // before scaling.
                float deltaX = avgDx;
                float deltaY = avgDy;

                float tFactor = 1.5f;

                // Device-specific base values for tFactor (step multiplier) and tFactor2 (gain
                // multiplier); the 1.5 and 1.4 initializers are always overwritten.
                if (PanelUtils.isLenovoDevice) {
                    tFactor = 1.1f;
                }
                else {
                    tFactor = 1.3f;
                }

                float tFactor2 = 1.4f;

                if (PanelUtils.isLenovoDevice) {
                    tFactor2 = 1.2f;
                } else {
                    tFactor2 = 1.4f;
                }

                float defaultTFactor = tFactor;
                float defaultTFactor2 = tFactor2;

                if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                    tFactor = 1.8f;
                }

                if (PanelUtils.isOppoDevice) {
                    tFactor = refreshRate > 90 ? 1.5f : defaultTFactor;
                }

                // tIndex starts at tFactor minus a bend penalty, times 4. For example, tFactor 1.3
                // and v15 2 gives (1.3 - 0.25) × 4 = 4.2, while v15 10 gives a negative value that
                // the 0.2 floor catches.
                float tIndex;
                if (v15 < 4) {
                    tIndex = tFactor - Math.abs(v15 / 8f);
                } else if (v15 < 8) {
                    tIndex = tFactor - Math.abs(v15 / 6f);
                } else {
                    tIndex = tFactor - Math.abs(v15 / 4f);
                }
                tIndex *= 4;

                // Current speed over previous speed; below 0.9 the pen is slowing. For example,
                // 0.8 with slowDownCount 2 multiplies tIndex by 0.4.
                float scaleV = (float) (currentVelocity / lastVelocity);
                if (scaleV < 0.9) {
                    slowDownCount++;
                }
                else if (scaleV > 0.98) {
                    slowDownCount = 0;
                }

                dbg("scaleV: " + scaleV);
                if (scaleV < 0.7f) {
                    tIndex *= 0.3f;
                } else if (scaleV < 0.83f) {
                    if (slowDownCount >= 2) {
                        tIndex *= 0.4f;
                    } else {
                        tIndex *= 0.5f;
                    }
                } else if (scaleV < 0.9) {
                    if (slowDownCount < 3) {
                        tIndex *= 0.7f;
                    }
                    else {
                        tIndex *= 0.5f;
                    }
                }

                // Floors tIndex at 0.2, also when a zero or infinite speed ratio made it NaN.
                if (tIndex < 0.2 || Float.isNaN(tIndex)) {
                    tIndex = 0.2f;
                }

                float dis = (float) Utils.pointDistance(deltaX, deltaY);

                // 加速的地方需要减速比例
                float scale = (float) (currentVelocity / lastVelocity);
                // A sharp speed-up over 3 px is damped to 0.8; a smaller speed-up counts as 1.
                if (scale > 1) {
                    if (scale > 1.15f && dis > 3) {
                        scale = 0.8f;
                    } else {
                        scale = 1.0f;
                    }
                }

                if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                    tFactor2 = 1.8f;
                }

                if (PanelUtils.isOppoDevice) {
                    tFactor2 = refreshRate > 90 ? 1.5f : defaultTFactor2;
                }

                // Strong slowing shortens the step to the floor, and any scale under 0.96 is
                // reduced further.
                if (scale < 0.8) {
                    tIndex = 0.2f;
                }

                if (scale < 0.96) {
                    scale *= 0.7f;
                }

                // Replaces the gain computed above. For example, scale 1 and tFactor2 1.4 gives
                // 4.2, and scale 0.8 (reduced to 0.56) gives about 2.35.
                firstLevel = scale * 3 * tFactor2;

                dbg("dx: %.2f, dy: %.2f, firstLevel=%.2f, tIndex=%f", deltaX, deltaY, firstLevel, tIndex);

                lastVelocity = currentVelocity;

                dbg("## ###  # %.2f, %.2f", mLastDelta, unqualified);

                PointF current = mHisPoints.get(mHisPoints.size() - 1);

                // Large steps (over 12 px per sample) cap gain and step at 1.8 and shrink both
                // further on bends.
                if (dis > 12) {
                    firstLevel *= 0.8f;
                    if (firstLevel >= 1.8f) {
                        firstLevel = 1.8f;
                    }
                    if (tIndex > 1.8f) {
                        tIndex = 1.8f;
                    }
                    if (v15 > 8) {
                        tIndex *= 0.5f;
                        firstLevel *= 0.5f;
                    } else if (v15 > 4) {
                        tIndex *= 0.7f;
                        firstLevel *= 0.7f;
                    }
                }
                else if (Utils.pointDistance(deltaX, deltaY) > 3) {
                    int quickThreshold = 6;

                    if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                        quickThreshold = 15;
                    }
                    else if (refreshRate > 90) {
                        quickThreshold = 12;
                    }
                    else {
                        quickThreshold = 6;
                    }

                    if (PanelUtils.isOppoDevice) {
                        if (refreshRate > 90) {
                            quickThreshold = 15;
                        }
                    }

                    if (quickLineCount < quickThreshold) {
                        firstLevel *= 0.8;

                        if (v15 > 4) {
                            if (firstLevel >= 1.4) {
                                firstLevel = 1.4f;
                            }

                            if (tIndex > 1.6) {
                                tIndex = 1.6f;
                            }

                            if (v15 > 9) {
                                quickLineCount -= 5;
                            }
                            else if (v15 > 7) {
                                quickLineCount -= 2;
                            }

                            if (quickLineCount < 0) {
                                quickLineCount = 0;
                            }
                        } else if (quickLineCount < 3) {
                            if (firstLevel >= 2) {
                                firstLevel = 2.0f;
                            }
                            if (tIndex > 2) {
                                tIndex = 2.0f;
                            }
                        }
                    }
                    else if (v15 > 7) {
                        tIndex *= 0.7;
                        firstLevel *= 0.7;
                        if (firstLevel >= 2) {
                            firstLevel = 2.0f;
                        }
                        if (tIndex > 2) {
                            tIndex = 2.0f;
                        }

                        if (v15 > 9) {
                            quickLineCount -= quickThreshold / 2;
                        }
                        else if (v15 > 7) {
                            quickLineCount -= quickThreshold / 3;
                        }

                        if (quickLineCount < 0) {
                            quickLineCount = 0;
                        }
                    }

                    if (v15 < 4) {
                        quickLineCount++;

                        if (quickLineCount > (quickThreshold + 4)) {
                            quickLineCount = quickThreshold + 4;
                        }
                    }
                }

                // The gain is capped at 5.5 and may rise at most 1 per sample; since mLastLevel is
                // zero after ACTION_DOWN, the first prediction of a stroke has a gain of at most
                // 1.
                if (firstLevel > 5.5) {
                    firstLevel = 5.5f;
                }

                if (firstLevel - mLastLevel > 1) {
                    firstLevel = mLastLevel + 1;
                }

                // During the first 200 ms of a stroke, both gain and step are capped at 2.
                if (event.getEventTime() - event.getDownTime() - 200 < 0) {
                    if (firstLevel > 2) {
                        firstLevel = 2f;
                    }

                    if (tIndex > 2) {
                        tIndex = 2f;
                    }
                }

                // A bend over 60° almost turns prediction off by shrinking both to 0.1.
                if (v15 > 60) {
                    firstLevel = 0.1f;
                    tIndex = 0.1f;
                }

                mLastLevel = firstLevel;

                dbg("_____________ %.2f, %.2f, %.2f, angle=" + v15 + " @ " + quickLineCount, firstLevel, tIndex, Utils.pointDistance(deltaX, deltaY));
                // Target = newest point + delta × tIndex × firstLevel / 4 × predictionFactor. For
                // example, deltaX 4, tIndex 2, firstLevel 2 and factor 1 put the target 4 px ahead
                // on x.
                float offsetX = deltaX * tIndex;
                float offsetY = deltaY * tIndex;

                p1 = mHisPoints.get(mHisPoints.size() - 1);
                p2 = mHisPoints.get(mHisPoints.size() - 2);
                PointF p3_2 = mHisPoints.get(mHisPoints.size() - 3);

                mLastDeltaX = offsetX;
                mLastDeltaY = offsetY;

                hasPrediction = true;
                dbg("fake: " + hasPrediction);

                mAngle = v15;
                this.hasPrediction = true;

                mTargetX = current.x + offsetX * firstLevel / 4 * predictionFactor;
                mTargetY = current.y + offsetY * firstLevel / 4 * predictionFactor;
            }
        }

        mLastDelta = (float) Utils.pointDistance(x, y, event.getX(), event.getY());
        // Stored so the next sample's displacement is measured from this event.
        mLastEvent = MotionEvent.obtain(event);

        mLastY = y;
        mLastX = x;

        if (factor < 2 && action != MotionEvent.ACTION_UP) {
            this.hasPrediction = false;
            canPrediction = false;
            hasPrediction = false;
        } else {
            // The caller-visible flag follows this call's result.
            canPrediction = hasPrediction;
        }

        return hasPrediction;
    }

    /**
     * Converts PointF to coordinates and returns the angle at pt2 in degrees.
     */
    public static double angleBetween2Lines(PointF pt1, PointF pt2, PointF pt3) {
        return angleBetween2Lines(pt1.x, pt1.y, pt2.x, pt2.y,pt3.x,pt3.y);
    }

    /**
     * Angle at pt2 between the rays to pt1 and pt3, from the dot product and acos, in 0–180. For
     * example, (2,0), (0,0), (-2,0) gives cos -1, which is 180. It is NaN when either ray has zero
     * length.
     */
    public static double angleBetween2Lines(Point pt1, Point pt2, Point pt3) {
        double a1 = pt1.x - pt2.x;
        double a2 = pt1.y - pt2.y;
        double b1 = pt3.x - pt2.x;
        double b2 = pt3.y - pt2.y;
        double result = (a1 * b1 + a2 * b2) / (Math.sqrt(a1 * a1 + a2 * a2) * Math.sqrt(b1 * b1 + b2 * b2));
        return Math.toDegrees(Math.acos(result));
    }

    /**
     * Same dot-product angle as the Point overload, taken from raw float coordinates.
     */
    static public double angleBetween2Lines(float x1, float y1, float x2, float y2, float x3, float y3) {
        double a1 = x1 - x2;
        double a2 = y1 - y2;
        double b1 = x3 - x2;
        double b2 = y3 - y2;
        double result = (a1 * b1 + a2 * b2) / (Math.sqrt(a1 * a1 + a2 * a2) * Math.sqrt(b1 * b1 + b2 * b2));
        return Math.toDegrees(Math.acos(result));
    }

    // 要算的2条线
    static public double angleBetween2Lines(PointF pt1, PointF pt2, PointF pt3, PointF pt4) {
        double ang0 = Math.atan2(pt1.y - pt2.y, pt1.x - pt2.x);

        double ang1 = Math.atan2(pt3.y - pt4.y, pt3.x - pt4.x);

        return ang0 - ang1;
    }

    /**
     * Same angle at p1 as angleBetween2Lines, computed for PenPoint values.
     */
    static public double angleBetween2LinesC(PenPoint p0, PenPoint p1, PenPoint p2) {
        double c1 = p0.x - p1.x;
        double c2 = p0.y - p1.y;
        double b1 = p2.x - p1.x;
        double b2 = p2.y - p1.y;

        double d1 = Math.sqrt(c1 * c1 + c2 * c2);
        double d2 = Math.sqrt(b1 * b1 + b2 * b2);
        double value = (c1 * b1 + c2 * b2) / (d1 * d2);
        double ang0 = Math.acos(value);
        return Math.toDegrees(ang0);
    }

    /**
     * Once the window is non-empty, each call drops the oldest point before adding one, so its
     * size stays the same; on an empty window it simply adds one.
     */
    public void addPoint(float x, float y) {
        if (!mHisPoints.isEmpty()) {
            mHisPoints.remove(0);
        }

        mHisPoints.add(new PointF(x, y));
    }

    public boolean onTouchOppo(PanelManager panelManager, final MotionEvent event) {
        return false;
    }

    /**
     * Asks the vivo engine for a predicted point. If the engine is not ready or gives no point,
     * nothing changes and false is returned; otherwise both flags are set.
     */
    public boolean onTouchVivo(PanelManager panelManager, final MotionEvent event) {
        if (vivoAlgorithmManager == null || !vivoAlgorithmManager.b()) {
            return false;
        }

        PointF point = vivoAlgorithmManager.a(event);
        if (point == null) {
            return false;
        }

        mTargetX = point.x;
        mTargetY = point.y;

        this.hasPrediction = true;
        canPrediction = true;

        return true;
    }

    public float getAngle() {
        return mAngle;
    }

    public float getTargetX() {
        return mTargetX;
    }

    public float getTargetY() {
        return mTargetY;
    }

    public boolean canPrediction() {
        return canPrediction;
    }

    public boolean isHasPrediction() {
        return hasPrediction;
    }

    /**
     * Empties the point window and the event buffer; smoothing and level state are reset only by
     * the next ACTION_DOWN.
     */
    public void clearPoints() {
        mHisPoints.clear();
        motionEventStack.clear();
    }

    /**
     * Solves a square linear system by Gaussian elimination and back substitution. Rows are
     * swapped only when a pivot is exactly zero, and the arrays passed in are changed in place.
     */
    public static class PolynomialSoluter {
        private int order;
        private double[][] matrix;
        private double[] result;

        /**
         * The length of b sets the order, and a must be order × order. The arrays are kept by
         * reference, so callers' arrays are overwritten.
         */
        private boolean init(double[][] a, double[] b){
            order  = b.length;
            if (a.length != order){
                return false;
            }

            for (double[] row : a){
                if (row.length != order){
                    return false;
                }
            }
            matrix = a;
            result = b;
            return true;
        }

        /**
         * Swaps a row together with its right-hand value so the system stays equivalent.
         */
        private void switchRows(int a, int b){
            double[] tmp = matrix[a];
            matrix[a] = matrix[b];
            matrix[b] = tmp;

            double tmp_num = result[a];
            result[a] = result[b];
            result[b] = tmp_num;
        }

        /**
         * Returns false only when the pivot and every entry below it in that column are zero,
         * meaning the system is singular.
         */
        private boolean swithIfZero(int row){
            if(matrix[row][row] == 0){
                for (int i = row + 1; i < order; i++){
                    if (matrix[i][row] != 0){
                        switchRows(row, i);
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Returns a copy of the solution, or null when the shapes do not match or the matrix is
         * singular. For example, [[2,1],[4,3]] with [3,7] is reduced to [[2,1],[0,1]] with [3,1]
         * and gives (1,1).
         */
        public double[] getResult(double[][] a, double[] b){
            if (!init(a, b)){
                return null;
            }

            for (int i = 0; i < order; i++) {
                if (!swithIfZero(i)){
                    return null;
                }

                // Subtracts multiples of the pivot row so every entry below the diagonal in column
                // i becomes zero.
                for (int j = i + 1; j < order; j++) {
                    double temp = matrix[j][i];

                    if (temp != 0){
                        temp /= matrix[i][i];
                        for (int k = i; k < order; k++) {
                            matrix[j][k] -= matrix[i][k] * temp;
                        }
                        result[j] -= result[i] * temp;
                    }
                }
            }

            // The matrix is now upper triangular, so each unknown is solved from the bottom and
            // removed from the rows above.
            for (int i = order - 1; i >= 0; i--) {
                result[i] /= matrix[i][i];
                for (int j = i - 1; j > -1; j--) {
                    result[j] -= result[i] * matrix[j][i];
                }
            }
            return result.clone();
        }
    }

    /**
     * Least-squares polynomial fit: generateFormula builds and solves the normal equations, and
     * calculate evaluates the fitted polynomial.
     */
    public static class LeastSquare{

        /**
         * Coefficients from the constant term upward; null before a successful fit or after a
         * failed one.
         */
        private double[] factors;

        private double[] arrayB;
        private double[][] matrixA;
        private int order;

        /**
         * Returns NaN until a fit succeeds; otherwise it returns the sum of factors[i] × x^i.
         */
        public double calculate(double x) {
            if (factors == null) {
                return Double.NaN;
            }
            double result = factors[0];
            for (int i = 1; i <= order; i++) {
                result += factors[i] * Math.pow(x, i);
            }
            return result;
        }

        /**
         * Entry [r][c] of the normal matrix is the sum of x^(r+c), and arrayB[i] is the sum of
         * x^i·y. For order 1 with x {0,1,2} and y {1,3,5} this gives [[3,3],[3,5]] and [9,13],
         * which solve to y = 1 + 2x. Empty input gives a zero matrix, so the fit fails.
         */
        public boolean generateFormula(double[] x, double[] y, int polynomialOrder) {
            if (x.length != y.length) {
                return false;
            }

            order = polynomialOrder;
            int count = x.length;
            int listSize = polynomialOrder + 1;

            matrixA = new double[listSize][listSize];
            arrayB = new double[listSize];

            for (int i = 0; i < listSize; i++) {   //i为矩阵当前的行序号
                double temp = 0;
                for (int j = 0; j < count; j++) {
                    double num = Math.pow(x[j], i);
                    temp += num;
                    arrayB[i] += num * y[j];
                }

                // Fills the anti-diagonal where row + column = i with the sum of x^i.
                int r = 0;
                for (int k = i; k >= 0; k--) {
                    matrixA[r++][k] = temp;
                }
            }

            for (int i = listSize; i <= 2 * polynomialOrder; i++) {  //i为当前行与次序矩阵首行的次序差
                double temp = 0;
                for (int j = 0; j < count; j++) {
                    temp += Math.pow(x[j], i);
                }

                // Fills the remaining anti-diagonals for powers above the order, keeping each row
                // and column index inside the matrix.
                for (int k = i - polynomialOrder; k < listSize; k++) {
                    matrixA[i - k][k] = temp;
                }
            }

            PolynomialSoluter soluter = new PolynomialSoluter();

            // A singular system leaves factors null, so the method returns false and calculate
            // returns NaN.
            factors = soluter.getResult(matrixA, arrayB);
            return factors != null;
        }
    }
}
