/*
 * Turns a hand-drawn stroke, given as OpenCV points in screen coordinates, into a cleaner drawing
 * material on the panel. createMaterial is the entry point and tries each option in turn. First it
 * looks for corners and builds a polyline ShapeTool. Next it checks for a straight line or a
 * single-bend Bezier, then a least-squares curve fit. Last, it rasterises the stroke and uses
 * OpenCV contours to choose a circle, ellipse, polygon, rectangle, line or star. The instance
 * methods share the panel manager through a weak reference and convert points to image positions
 * with it. An ArrowHint carries arrow-head detection from detectLineIndex into the line and fit
 * builders.
 */
package app.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.LeastSquareMethod;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.note.FloatPoint;
import app.note.PanelHandler;
import app.paint.steel.PenAttributes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class ShapeRecognizer {

    /**
     * Width multiplier used by the circle, line and fitted-curve builders; createPenStroke uses
     * its own literal 0.8 and the polyline and Bezier tools use the width unscaled.
     */
    public static float strokeScale = 0.8f;

    /**
     * Arrow-head result written by detectLineIndex: arrowIndex is the first sharp turn (-1 when
     * none) and arrowFound confirms a head; the builders then use only the points before
     * arrowIndex as the shaft.
     */
    public static class ArrowHint {
        public int arrowIndex = -1;
        public boolean arrowFound = false;
    }

    /**
     * Weak, so the recognizer does not keep the panel alive; every instance method must handle
     * getManager returning null.
     */
    public WeakReference<PanelManager> managerRef = null;

    //-----------------------------------------------
    // compute bounding rectangle of points
    //-----------------------------------------------
    public static Rect boundingRect(List<org.opencv.core.Point> points) {
        // An empty list gives an empty Rect. Coordinates are truncated by the int cast and
        // right/bottom are the largest values, so (1.7,2.2) and (5.9,0.4) give left 1, top 0,
        // right 5, bottom 2, and one point gives a zero-size rect.
        int sz = points.size();
        if (sz <= 0) {
            return new Rect();
        }
        org.opencv.core.Point pt = points.get(0);
        int left =  (int) pt.x;
        int right = (int) pt.x;
        int top =  (int) pt.y;
        int bottom = (int) pt.y;
        for(int i=1;i<sz;i++){
            pt = points.get(i);
            if (pt.x < left) { left = (int) pt.x; }
            if (pt.x > right) { right = (int) pt.x; }
            if (pt.y < top) { top = (int) pt.y; }
            if (pt.y > bottom) { bottom = (int) pt.y; }
        }
        return new Rect(left,top,right,bottom);
    }

    //----------------------------------------------------------------
    // create interpolated points for arrow head
    //----------------------------------------------------------------
    public static List<PointF> interpolateStroke(PanelManager mgr,
                                                  float startX, float startY,
                                                  float endX, float endY,
                                                  float width)
    {
        // Barb lengths in pixels: 5 and 3 when no manager is given, otherwise 5 and 3 dp scaled by
        // width/4, so width 8 doubles them.
        double arrowHeadLen = 5.;
        double arrowHeadRidge = 3.;
        if (mgr != null) {
            arrowHeadLen = Utils.dpiTopixel(mgr.getContext(), 5.f);
            arrowHeadRidge = Utils.dpiTopixel(mgr.getContext(), 3.f);
            arrowHeadLen = arrowHeadLen * (width / 4.0f);
            arrowHeadRidge = arrowHeadRidge * (width / 4.0f);
        }
        // Multiplying and dividing by width leaves the values unchanged for any nonzero width.
        double ridge = arrowHeadRidge * width / width;
        double len = arrowHeadLen * width / width;
        // angle is the half-opening of the head and aHlen the length of each barb; ridge 3, len 5
        // give about 0.54 rad (31 degrees) and about 5.83.
        double angle = Math.atan(ridge / len);
        double aHlen = Math.sqrt(ridge * ridge + len * len);

        // Direction of the final segment; it is rotated by plus and minus angle and scaled to
        // aHlen, and subtracting the result from the tip places the two barb ends behind it.
        float slopeX = (endX - startX);
        float slopeY = (endY - startY);

        double[] rotatedLeft = rotateVector(slopeX, slopeY,   angle, true, aHlen);
        double[] rotatedRight = rotateVector(slopeX, slopeY, -angle, true, aHlen);

        double a_startLeftX = endX - rotatedLeft[0];
        double a_startLeftY = endY - rotatedLeft[1];
        double a_startRightX = endX - rotatedRight[0];
        double a_startRightY = endY - rotatedRight[1];
        // Barb end coordinates are truncated to whole pixels before interpolation.
        int ls_x = new Double(a_startLeftX).intValue();
        int ls_y = new Double(a_startLeftY).intValue();
        int rs_x = new Double(a_startRightX).intValue();
        int rs_y = new Double(a_startRightY).intValue();

        // Points are spaced 3 dp apart along each barb.
        int gapPixel = 3;
        float s_x, s_y, e_x, e_y;
        float step = 1.0f;

        List<PointF> segmentPointList = new ArrayList<>();
        e_x = (float) ls_x;
        e_y = (float) ls_y;
        s_x = (float) endX;
        s_y = (float) endY;
        // ipLen is the number of samples along the barb; it is clamped to 1 so a very short barb
        // still yields the tip. A 12 px barb at 6 px spacing gives ipLen 2 and points at the tip
        // and the midpoint, since the loop stops before reaching the far end.
        float ipLen = (float) (Utils.pointDistance(s_x, s_y, e_x, e_y) / Utils.dpiTopixel(mgr.getContext(), gapPixel));

        if (ipLen < 1.0f) {
            ipLen = 1.0f;
        }
        float dx = (e_x - s_x) / ipLen;
        float dy = (e_y - s_y) / ipLen;
        for (float ip = 0.0f; ip < ipLen; ip += step) {
            float xx = s_x + dx * ip;
            float yy = s_y + dy * ip;
            PointF pt = new PointF(xx, yy);
            segmentPointList.add(pt);
        }

        // Second run walks from the left barb end back toward the tip, so the stroke returns to
        // the tip before the right barb is drawn.
        e_x = (float) ls_x;
        e_y = (float) ls_y;
        s_x = (float) endX;
        s_y = (float) endY;

        ipLen = (float) (Utils.pointDistance(s_x, s_y, e_x, e_y) / Utils.dpiTopixel(mgr.getContext(), gapPixel));
        if (ipLen < 1.0f) {
            ipLen = 1.0f;
        }
        dx = (s_x - e_x) / ipLen;
        dy = (s_y - e_y) / ipLen;
        for (float ip = 0.0f; ip < ipLen; ip += step) {
            float xx = e_x + dx * ip;
            float yy = e_y + dy * ip;
            PointF pt = new PointF(xx, yy);
            segmentPointList.add(pt);
        }

        // Third run goes from the tip out to the right barb end, completing a tip-left-tip-right
        // sequence that is appended to the shaft points.
        e_x = (float)rs_x;
        e_y = (float)rs_y;
        s_x = (float)endX;
        s_y = (float)endY;
        ipLen = (float)(Utils.pointDistance(e_x, e_y, s_x, s_y) / Utils.dpiTopixel(mgr.getContext(), gapPixel));
        if (ipLen < 1.0f) {
            ipLen = 1.0f;
        }
        dx = (e_x - s_x) / ipLen;
        dy = (e_y - s_y) / ipLen;

        for (float ip = 0.0f; ip < ipLen; ip += step) {
            float xx =  s_x + dx*ip;
            float yy =  s_y + dy*ip;
            PointF pt = new PointF(xx, yy);
            segmentPointList.add(pt);
        }
        return segmentPointList;
    }

    //--------------------------------------------------
    // detect a corner point index (0 means straight line)
    //--------------------------------------------------
    public static int detectLineIndex(List<org.opencv.core.Point> points,
                                      ArrowHint arrowHint)
    {
        // Starting value above any angle, so the first candidate in the bend window always
        // replaces it.
        float init_angle_err = (float) 200.0;

        int firstControlPointIdx, secondControlPointIdx;
        int deviation_count = 0;

        Point startPoint, endPoint;
        float startPointX, startPointY;
        Point curPoint = null;
        Point lastPoint = null;

        int sz = points.size();
        // Returns -1 for tiny strokes, 0 when the stroke is judged straight, and otherwise the
        // index of the sharpest bend, which createMaterial uses as the Bezier control point.
        // arrowHint must be non-null because it is read after the loop.
        if (sz <= 2) return -1;

        startPoint = points.get(0);
        endPoint = points.get(sz - 1);
        startPointX = (float) startPoint.x;
        startPointY = (float) startPoint.y;
        float angle = (float) Math.atan2((endPoint.y - startPointY), (endPoint.x - startPointX));
        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            angle = 0.0f;
        }

        // Endpoints closer than 15 units also give -1, so no line or curve is built from a dot.
        double dis = pointDistance(startPoint, endPoint);

        final float sDis = 15.0f;
        if (dis < sDis) {
            return -1;
        }

        // error-threshold
        int error_count = sz / 7;
        // Tolerated deviation count is sz/7 kept within 3..5: 14 points give 3, 28 give 4, 50 give
        // 5.
        if (error_count <= 3) error_count = 3;
        else
        if (error_count > 5) error_count = 5;
        XLog.dbg("isLine: " + angle + ", " + points.size());

        float initError = init_angle_err;
        // Longer strokes skip more leading points, where the pen tends to wobble: step is 4 above
        // 30 points, 3 above 20, else 2.
        int step = 2;
        if (sz > 30) step = 4; else
        if (sz > 20) step = 3;
        // splitTo defaults to the midpoint. Bend candidates must lie at least split_double points
        // from either end (8, or 5 for strokes of 20 points or fewer). split_half keeps the
        // midpoint for the path-length test.
        int splitTo = sz/2, split_double = 8;
        if (sz <= 20) split_double = 5;
        final int split_half = splitTo;

        int vCount = 0;
        int offset = 0;
        int deviall = 0;
        double lastLineAngle = 0.0;
        for (int pi = step; pi < sz - 1; pi++) {
            curPoint = points.get(pi);
            // A point less than 1 unit from the last kept point reuses it, so jitter produces no
            // spurious angles.
            if (lastPoint != null && pointDistance(curPoint, lastPoint) < 1.0f) {
                curPoint = lastPoint;
            } else {
                // aa is the direction from the start to this point; it is compared with the chord
                // angle to count deviations.
                float aa = (float) Math.atan2((curPoint.y - startPointY), (curPoint.x - startPointX));
                if (Float.isNaN(aa) || Float.isInfinite(aa)) {
                    aa = (float) lastLineAngle;
                }
                if (lastPoint != null) {
                    double dd = Math.atan2((curPoint.y - lastPoint.y), (curPoint.x - lastPoint.x));
                    // dd is the local segment direction. After index 8, a change of more than 1
                    // rad (about 57 degrees) in absolute direction counts as a sharp turn.
                    // Comparing absolute values ignores the sign, so mirror directions across the
                    // x axis look equal.
                    if (pi > 8 && Math.abs(Math.abs(dd) - Math.abs(lastLineAngle)) > 1.0) {//vertical
                        vCount++;
                    }
                    if (pi >= split_double && pi < sz - split_double) {
                        // The angle at pi-2 formed by pi-4, pi-2 and pi; the smallest seen in the
                        // window is taken as the sharpest bend.
                        float udangle = (float) PathPrediction.angleBetween2Lines(points.get(pi - 4), points.get(pi - 2), points.get(pi));
                        if (udangle < initError) {
                            initError = udangle;
                            splitTo = pi;
                        }
                    }
                    // The first sharp turn is the candidate arrow start, and offset counts every
                    // sharp turn.
                    if (pi > 8 && Math.abs(Math.abs(dd) - Math.abs(lastLineAngle)) > 1.0) {//vertical
                        if (offset == 0 && arrowHint != null) {
                            arrowHint.arrowIndex = pi;
                        }
                        offset++;
                    }
                    lastLineAngle = dd;
                }
                // A point deviating more than 0.3 rad (about 17 degrees) from the chord counts as
                // an error. deviation_count only counts before any sharp turn; deviall counts
                // while at most one turn has been seen.
                if (Math.abs(Math.abs(angle) - Math.abs(aa)) > 0.3 && vCount <= 1) {
                    if (vCount == 0) {
                        deviation_count++;
                    }
                    deviall++;
                }
            }
            lastPoint = curPoint;
        }

        // An arrow is confirmed when there were at least two sharp turns and the first one lies
        // more than 5 units from the stroke end, meaning the head was drawn after the shaft.
        if (arrowHint.arrowIndex >= 0 && arrowHint.arrowIndex<points.size()) {
            double d = pointDistance(endPoint,points.get(arrowHint.arrowIndex));
            if (offset>=2 && d > 5.0) {
                arrowHint.arrowFound = true;
            }
        }

        boolean bLine = false;
        // With two or more sharp turns only deviations before the first turn count, so a shaft
        // followed by a head can still qualify as a line.
        if (vCount >= 2) {
            bLine = deviation_count < error_count;//Collinear
        } else {
            bLine = deviall < error_count;
        }
        // Only runs for a straight candidate without an arrow. The path through start, quarter,
        // half, three-quarter and end points must stay within 3% of the chord: a 100-unit chord
        // with 104 units of path fails. Strokes of 10 points or fewer use thirds and a 5% margin.
        if (bLine && !arrowHint.arrowFound) if (sz > 10) {
            int zheng = sz / 4;
            firstControlPointIdx = zheng;
            secondControlPointIdx = split_half;
            int theeControlPointIdx = zheng * 3;

            Point fst = points.get(firstControlPointIdx);
            Point sed = points.get(secondControlPointIdx);
            Point tht = points.get(theeControlPointIdx);
            double lth1 = pointDistance(startPoint, fst);
            double lth2 = pointDistance(fst, sed);
            double lth3 = pointDistance(sed, tht);
            double lth4 = pointDistance(tht, endPoint);
            double mf = pointDistance(startPoint, endPoint);
            if (lth1 + lth2 + lth3 + lth4 > mf * 1.03) {
                bLine = false;
            }
        } else {
            int zheng = sz / 3;
            firstControlPointIdx = zheng;
            secondControlPointIdx = zheng * 2;

            Point fst = points.get(firstControlPointIdx);
            Point sed = points.get(secondControlPointIdx);

            double lth1 = pointDistance(startPoint, fst);
            double lth2 = pointDistance(fst, sed);
            double lth3 = pointDistance(sed, endPoint);
            double mf = pointDistance(startPoint, endPoint);
            if (lth1 + lth2 + lth3 > mf * 1.05) {
                bLine = false;
            }
        }

        // Otherwise the bend is reported as splitTo-2, the middle point of the sharpest triple, or
        // sz/2-2 when no candidate beat the initial value.
        if (bLine) {
            return 0;
        }
        XLog.dbg("controlIndex: " + splitTo);

        return splitTo - 2;
    }

    //--------------------------------------------------
    // straight line check
    //--------------------------------------------------
    public static float straightLineAngle(List<PointF> pointStack, float standardError)
    {
        float startPointX, startPointY, endPointX, endPointY;
        float angle;
        int errorCount, errorCou = 0;
        int sz = pointStack.size();
        // Returns the chord angle in radians when the stroke is straight, and -101 otherwise; -101
        // lies outside the atan2 range, so callers can tell the two apart.
        if (sz <= 2) return -101.0f;

        PointF startPoint = pointStack.get(0);
        PointF endPoint = pointStack.get(sz - 1);

        PointF curPoint;
        startPointX = (float) startPoint.x;
        startPointY = (float) startPoint.y;
        endPointX = (float) endPoint.x;
        endPointY = (float) endPoint.y;

        angle = (float) Math.atan2((endPointY - startPointY), (endPointX - startPointX));
        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            angle = 0.0f;
        }
        // Allowed errors are sz/7 with a minimum of 2.
        errorCount = sz / 7;
        if (errorCount <= 2) {
            errorCount = 2;
        }
        final int start = 2;
        for (int i = start; i < sz-1; i++) {
            float aa;
            curPoint = pointStack.get(i);
            float xdiff = Math.abs(curPoint.x - startPointX);
            float ydiff = Math.abs(curPoint.y - startPointY);
            // Points within 1 unit of the start give unstable angles and are skipped.
            if (xdiff < 1.0f && ydiff < 1.0f) {
                continue;
            }
            aa = (float) Math.atan2((curPoint.y - startPointY), (curPoint.x - startPointX));
            if (Float.isInfinite(aa)) {
                continue;
            }
            if (Float.isNaN(aa)) {
                aa = 0.0f;
            }
            // The angular difference wraps around 2*PI: chord 3.1 and point -3.1 differ by 6.2,
            // whose complement of about 0.08 is used, so such a point is not an error.
            float da = Math.abs(angle - aa);
            if (Math.min(da, (float) (2.0 * Math.PI) - da) > standardError) {
                errorCou++;
            }
        }
        if (errorCou < errorCount) {
            return angle;
        }
        return -101.0f;
    }

    //-----------------------------------------------------
    // refresh arrow head shape tool
    //-----------------------------------------------------
    public static void refreshShapeTool(PanelManager mgr, ShapeTool shapetool, Object dummy)
        throws Exception
    {
        mgr.setStatus(9, true);
        mgr.setSelectMaterial(shapetool, true);
        mgr.setStatus(9, true);
        mgr.getTouchEventManager().setShapeMode(true);

        shapetool.unvalid();
        mgr.reDrawAroundMaterial(shapetool);
        shapetool.valid();
        mgr.getMessageHandler().removeMessages(PanelHandler.MSG_QUICK_AUTO_SHAPE);
    }
    public static void refreshShapeToolDelayed(PanelManager mgr, ShapeTool shapetool, Object dummy)
            throws Exception
    {
        mgr.setStatus(9, true);
        mgr.setSelectMaterial(shapetool, true);
        mgr.setStatus(9, true);
        mgr.getTouchEventManager().setShapeMode(true);

        shapetool.unvalid();
        mgr.reDrawAroundMaterial(shapetool);
        shapetool.valid();
        mgr.getMessageHandler().removeMessages(PanelHandler.MSG_QUICK_AUTO_SHAPE);
    }
    public static void refreshBezierTool(PanelManager mgr, BezierTool bezierTool, Object dummy)
            throws Exception
    {
        mgr.setStatus(9, true);
        mgr.setSelectMaterial(bezierTool, true);
        mgr.setStatus(9, true);
        mgr.getTouchEventManager().setShapeMode(true);

        mgr.getMessageHandler().removeMessages(PanelHandler.MSG_QUICK_AUTO_SHAPE);
    }

    // euclidean distance between two points
    public static double pointDistance(Point p1, Point p2) {
        return Math.hypot(p2.x - p1.x, p2.y - p1.y);
    }

    //-------------------------------------------------------------
    // it is smooth stroke or not
    //-------------------------------------------------------------
    public static boolean isSmoothStroke(List<PointF> pointStack, float standardError)
    {
        float startPointX, startPointY, endPointX, endPointY;
        float angle;
        int errorCount, errorCou = 0;
        int sz = pointStack.size();
        // Uses the same chord-direction test as straightLineAngle, plus a check that the stroke
        // keeps moving away from its start.
        if (sz <= 2) {
            return false;
        }

        PointF startPoint = pointStack.get(0);
        PointF endPoint = pointStack.get(sz - 1);
        PointF curPoint;
        startPointX = (float) startPoint.x;
        startPointY = (float) startPoint.y;
        endPointX = (float) endPoint.x;
        endPointY = (float) endPoint.y;
        angle = (float) Math.atan2((endPointY - startPointY), (endPointX - startPointX));
        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            angle = 0.0f;
        }
        // Tolerance is sz/7 deviating points, at least 2.
        errorCount = sz / 7;
        if (errorCount <= 2) {
            errorCount = 2;
        }

        double lastDis = 0;
        for (int i = 2; i < sz-1; i++) {
            float aa;
            curPoint = pointStack.get(i);
            float xdiff = Math.abs(curPoint.x - startPointX);
            float ydiff = Math.abs(curPoint.y - startPointY);
            if (xdiff < 1.0f && ydiff < 1.0f) {
                continue;
            }

            // If a point's distance from the start drops by more than 5 units from the previous
            // point, the stroke doubles back and is not smooth. lastDis is first set at index 3,
            // so the first comparison is against 0 and cannot fail.
            if (i > 2) {
                double dis = Utils.pointDistance(curPoint.x, curPoint.y, startPointX, startPointY);
                if (dis - lastDis < -5.) {
                    return false;
                }
                lastDis = dis;
            }
            aa = (float) Math.atan2((curPoint.y - startPointY), (curPoint.x - startPointX));
            if (Float.isInfinite(aa)) {
                continue;
            }
            if (Float.isNaN(aa)) {
                aa = 0.0f;
            }
            // The angle wraps the same way as in straightLineAngle; standardError is in radians.
            float da = Math.abs(angle - aa);
            if (Math.min(da, (float) (2.0 * Math.PI) - da) > standardError) {
                errorCou++;
            }
        }
        if (errorCou < errorCount) {
            return true;
        }
        return false;
    }

    /**
     * Rotates (dX, dY) by arc radians using the standard 2D rotation. When single is set the
     * result is scaled to length arrow; otherwise both components stay 0. A zero input vector
     * divides by zero and gives NaN components.
     */
    public static double[] rotateVector(float dX, float dY, double arc, boolean single, double arrow)
    {
        double[] retPoint = new double[2];

        double transD_x;
        double transD_y;
        transD_x = dX*Math.cos(arc) - dY*Math.sin(arc);
        transD_y = dX*Math.sin(arc) + dY*Math.cos(arc);

        double dis = Math.sqrt(transD_x*transD_x + transD_y*transD_y);
        if (single) {
            retPoint[0] = (transD_x / dis)*arrow;
            retPoint[1] = (transD_y / dis)*arrow;
        }
        return retPoint;
    }

    //create circle shape
    public Material createCircle(float x, float y, float radius, int color, float width, int alpha)  {
        // Builds the circle without adding it to a page; the caller decides where it goes.
        return createCircleWithAction(x, y, radius, color, width, alpha, false);
    }

    public Material createCircleWithAction(float x, float y, float radius, final int color, final float width, final int alpha, boolean addAction)
    {
        // Returns null when the panel manager has been collected.
        PanelManager mgr = getManager(); if (mgr == null) return null;
        List<PointF> filledPts = new ArrayList<>();
        double circumference = Math.sqrt(radius);
        PenInfo pInfo = new PenInfo();
        pInfo.setColor(color);
        // The stroke width passed to the tool is the pen width times strokeScale, read back
        // through the PenInfo.
        pInfo.setWidth(width * strokeScale);
        pInfo.setAlpha(alpha);
        List<Action> actions = new ArrayList<Action>();

        Action action = new PenAction();
        actions.add(action);

        CircleTool ctool = new CircleTool(mgr);
        ctool.setAlpha(alpha);
        ctool.setMarkBottom(mgr.isMarkBottom());
        ctool.setStrokeWidth(pInfo.getWidth());
        ctool.setColor(color);
        ctool.addAction(action);

        // The circle is defined by its centre and a second point one radius to the right.
        ctool.addPoint(x, y);
        ctool.addPoint(x + radius, y);

        // Only with addAction is the circle recorded in its action, inserted on the current page
        // and added to the history; without a current page neither happens, but the tool is still
        // returned.
        if (addAction) {
            action.materials.add(ctool);
            Page page = mgr.getCurrentPage();
            if (page != null) {
                mgr.getMaterialManager().insertOnPage(page, ctool);
                mgr.addAction(page, action);
            }
        }
        return ctool;
    }

    public Material createLine(List<Point> pointStack, final float width, final int color, final int alpha)
    {
        // A fresh hint has no arrow, so the whole stroke becomes the line.
        ArrowHint hint = new ArrowHint();
        return createLineShape(pointStack, width, color, alpha, hint);
    }
    public Material createLineShape(List<Point> pointStack,
                                    final float width, final int color, final int alpha, ArrowHint arrowHint)
    {
        PanelManager mgr = getManager();
        if (mgr == null) {
            return null;
        }
        List<PointF> converted = new ArrayList<>();

        int pointsCount = pointStack.size();
        // When an arrow was found only the shaft points before arrowIndex are used; fewer than 4
        // points give null.
        if (arrowHint != null && arrowHint.arrowFound && arrowHint.arrowIndex<pointsCount) {
            pointsCount = arrowHint.arrowIndex;
        }
        if (pointsCount <= 3)
        {
            return null;
        }

        Point startPoint = pointStack.get(0);
        Point endPoint = pointStack.get(pointsCount - 1);
        Point middlePoint = pointStack.get(pointsCount / 2 - 1);

        float startPtX = (float) startPoint.x, startPtY = (float) startPoint.y;
        float endPtX = (float) endPoint.x, endPtY = (float) endPoint.y;
        boolean toTouchUp = false;
        // The third point shares the start's x and the end's y. Once the finger has lifted, a
        // result within 6 of 0 makes the line horizontal by moving the start to the end's y, and
        // within 6 of 90 makes it vertical.
        double angle = PathPrediction.angleBetween2Lines(new PointF(startPtX, startPtY),
                new PointF(endPtX, endPtY), new PointF(startPtX, endPtY));
        MotionEvent event = mgr.getTouchEventManager().getLastEvent();
        if (event  != null && event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            toTouchUp = true;
        }
        if (toTouchUp && Math.abs(angle) < 6.0)
        {
            //level
            startPtY = endPtY;
        }
        if (toTouchUp && Math.abs(90.0 - angle) < 6.0)
        {
            startPtX = endPtX;
        }
        double distance = Utils.pointDistance(startPtX, startPtY,
                endPtX, endPtY);
        // Lines shorter than 6 dp after snapping are rejected.
        if (distance < Utils.dpiTopixel(mgr.getContext(), 6))
        {
            return null;
        }

        int interpolateStep = 3;
        float step = 1.0f;

        float ipLen = (float) (distance / Utils.dpiTopixel(mgr.getContext(), interpolateStep));

        if (ipLen < 1.0f) {
            ipLen = 1.0f;
        }
        float dx = (endPtX - startPtX) / ipLen;
        float dy = (endPtY - startPtY) / ipLen;

        for (float ip = 0.0f; ip < ipLen; ip += step) {
            float xx = startPtX + dx * ip;
            float yy = startPtY + dy * ip;

            PointF pt = new PointF(mgr.toImagePosX(xx), mgr.toImagePosY(yy));
            converted.add(pt);
        }

        PenInfo lineInfo = Pen.createPenInfo(width * strokeScale, color, alpha, 0);

        List<Action> actions = new ArrayList<Action>();

        Action action = new PenAction();
        actions.add(action);

        // The shape is a two-point open path in image coordinates, drawn with an arrow head when
        // the hint found one.
        ShapeTool shapetool = new ShapeTool(mgr);
        shapetool.setStrokeWidth(width * strokeScale);
        shapetool.setColor(color);
        shapetool.setAlpha(alpha);
        shapetool.addAction(action);
        if (arrowHint != null && arrowHint.arrowFound) {
            shapetool.setArrow(1);
        }
        shapetool.setMarkBottom(mgr.isMarkBottom());

        shapetool.addPoint(mgr.toImagePosX(startPtX), mgr.toImagePosY(startPtY));
        shapetool.addPoint(mgr.toImagePosX(endPtX), mgr.toImagePosY(endPtY));
        // Square style is set only for PenType.TYPE_NITE_WRITER with sub type 0.
        if (mgr.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER && mgr.getSubPenType() == 0) {
            shapetool.setSquare(true);
        }
        shapetool.setClosePath(false);
        // While the gesture is still in progress, a refresh runs on the UI thread 50 ms later to
        // select and redraw the new tool. This assumes getLastEvent is non-null whenever
        // isTouching is true.
        if (mgr.isTouching()  && !PanelManager.isUpEvent(mgr.getTouchEventManager().getLastEvent().getActionMasked()))
        {
            PanelManager mgr2 = mgr;
            Utils.runInUIThread(50, (dummy) -> refreshShapeTool(mgr2, shapetool, dummy));
        }
        return shapetool;
    }

    public Material createPenStroke(List<Point> pointStack, float width,
                                    int color, int alpha)
    {
        PanelManager mgr = getManager();
        if (mgr == null) return null;

        List<PointF> converted = new ArrayList<>();

        int pointsCount = pointStack.size();
        // Returns null for two points or fewer. Every point is converted to image position, and
        // the stroke uses 0.8 times the width.
        if (pointsCount <= 2) return null;
        for(Point pt : pointStack) {
            converted.add(new PointF(mgr.toImagePosX((float) pt.x), mgr.toImagePosY((float) pt.y)));
        }

        PenInfo penInfo = Pen.createPenInfo(width * 0.8f, color, alpha, 0);
        ArrayList<Action> actions = new ArrayList<>();
        Action action = new PenAction();
        actions.add(action);
        return Pen.createFromPoints(mgr.getContext(), mgr, penInfo, converted, actions);
    }

    public PanelManager getManager() {
        // Null once the panel manager has been garbage collected.
        return managerRef.get();
    }
    public ShapeRecognizer(PanelManager mgr) {
        managerRef = new WeakReference<>(mgr);
    }
    /**
     * Returns indices of corner points for a polyline, or an empty list when the stroke looks like
     * one straight or curved segment. The hint parameter is not read here.
     */
    public List<Integer> findCorners(List<Point> pStack, ArrowHint hint) {
        ArrayList<Integer> corners = new ArrayList<>();
        int sz = pStack.size();
        if (sz <= 2) return corners;

        Point startPoint = pStack.get(0);
        Point endPoint = pStack.get(sz - 1);
        float startPointX = (float) startPoint.x;
        float startPointY = (float) startPoint.y;
        float angle = (float) Math.atan2((endPoint.y - startPointY), (endPoint.x - startPointX));

        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            angle = 0.0f;
        }
        // Minimum segment and chord length: 15 units converted with toScreenWidth, so it scales
        // with the panel.
        final float sDis = getManager().toScreenWidth(15);
        double dis = pointDistance(startPoint, endPoint);
        if (dis < sDis) {
            return corners;
        }

        int errorCount = sz / 7;
        int split_half = sz / 2;
        // start of the current segment
        Point segmentStart = pStack.get(0);
        int segmentStartIdx = 3;
        int turnCount = 0;
        Point lcPoint = null;
        int unstraightSegments = 0;
        boolean lastStraight = true;
        int straightCount = 0;
        int lastStraightIdx = 0;
        int sharpestIdx = 0;
        boolean bigTurn = false;
        float initError = (float) 200.0;
        int step = 2;
        if (sz > 30) step = 4; else if (sz > 20) step = 3;
        for (int i = step; i < sz - 1; i++)
        {
            Point curPoint = pStack.get(i);
            // Points within 1 unit of the last kept point are skipped without updating lcPoint.
            if (lcPoint != null && pointDistance(curPoint, lcPoint) < 1.0) {
                continue;
            }
            // Starts at index 5 so i-3 is valid. Angles within 8 of 180 count as straight; any
            // angle below 150 marks that a big turn exists.
            if (lcPoint != null && i >= 5 && i < sz - 1) {
                float udangle = (float) PathPrediction.angleBetween2Lines(pStack.get(i - 3), pStack.get(i - 1), pStack.get(i));
                if (udangle < 150.0f) {
                    bigTurn = true;
                }
                boolean straight;
                if (Math.abs(udangle - 180.0f) < 8.0f && !Float.isNaN(udangle)) {
                    straightCount++;
                    if (--turnCount < 0) {
                        turnCount = 0;
                    }
                    lastStraightIdx = i;
                    straight = true;
                    initError = 200.0f;
                } else {
                    // Hysteresis: a single bent reading keeps the previous state, and only a
                    // second one in a row marks the stroke as bent, so one noisy sample does not
                    // split a segment.
                    if (turnCount >= 1) {
                        straight = false;
                        turnCount = 0;
                    } else {
                        turnCount++;
                        straight = lastStraight;
                    }
                    // Tracks the sharpest bend since the last straight reading; that index becomes
                    // the corner.
                    if (udangle < initError) {
                        sharpestIdx = i;
                        initError = udangle;
                    }
                }
                // When a straight run begins after a bent one, the corner is accepted if at least
                // 4 straight readings have come since the last such transition and the segment is
                // longer than sDis. A long segment with fewer straight readings counts as curved.
                if (!lastStraight && straight) {
                    // a new straight segment begins
                    float segLen = (float) pointDistance(segmentStart, pStack.get(i));
                    if (straightCount >= 4) {
                        int segmentEndIdx = lastStraightIdx - 3;
                        PathPrediction.angleBetween2Lines(segmentStart, pStack.get((segmentEndIdx + segmentStartIdx) / 2), pStack.get(segmentEndIdx));
                        if (segLen > sDis) {
                            corners.add(Integer.valueOf(sharpestIdx));
                            initError = 200.0f;
                        }
                    } else if (segLen > sDis && i < sz - 1) {
                        unstraightSegments++;
                    }
                    // The next segment starts here, and the straight-reading count restarts from
                    // zero.
                    segmentStart = pStack.get(i);
                    segmentStartIdx = i;
                    lastStraight = straight;
                    straightCount = 0;
                } else {
                    lastStraight = straight;
                }
            }
            lcPoint = curPoint;
        }

        // Filters: two or fewer corners with any curved segment, more curved segments than half
        // the corners (4 corners and 3 curved segments: 2 < 3), or five or more corners all clear
        // the list. At most 4 corners survive.
        if (corners.size() <= 2 && unstraightSegments >= 1) {
            corners.clear();
        } else if (corners.size() / 2 < unstraightSegments) {
            corners.clear();
        } else if (corners.size() >= 5) {
            corners.clear();
        }
        // A single corner almost collinear with the ends (over 170) is only pen noise on a line.
        if (corners.size() == 1 && (float) PathPrediction.angleBetween2Lines(pStack.get(0),
                pStack.get(corners.get(0).intValue()), pStack.get(pStack.size() - 1)) > 170.0f) {
            corners.clear();
        }
        // A corner within sDis of the end is dropped because the caller always appends the end
        // point.
        if (corners.size() > 0 && pointDistance(pStack.get(corners.get(corners.size() - 1)), endPoint) < sDis) {
            corners.remove(corners.size() - 1);
        }
        XLog.dbg("## BIG: " + bigTurn);
        // Without any angle under 150 the stroke is a gentle curve, and no corners are reported.
        if (!bigTurn) {
            corners.clear();
        }
        return corners;
    }

    public Material createFittedShape(List<Point> ppStack, float w, double dis,
                                       final int color, final int alpha, ArrowHint arrowHint)
    {
        PanelManager mgr = getManager();
        RectF rectF = PanelUtils.openCVPointsToRect(ppStack);
        RectF bound = new RectF(rectF);
        int sz = ppStack.size();
        // Fits a smooth curve to the stroke as either y=f(x) or x=f(y) and returns it as a pen
        // stroke, or null when neither fit follows the stroke well enough.
        if (sz < 3) {
            return null;
        }

        Point startPt, endPt, curPt;
        boolean fZheng;

        startPt = ppStack.get(0);
        // When an arrow was found only the shaft up to arrowIndex is fitted.
        if (arrowHint.arrowFound && arrowHint.arrowIndex > 0) {
            sz = arrowHint.arrowIndex;
        }
        endPt = ppStack.get(sz - 1);
        double distance = pointDistance(startPt, endPt);

        double maxLen = Math.max(rectF.width(), rectF.height());
        float minDis = Utils.dpiTopixel(mgr.getContext(), 15);
        // The chord must be at least 15 dp, or a quarter of the larger bounding-box side when that
        // is longer: a 200x80 box with 15 dp = 30 px gives 50.
        if (maxLen > 4.0f * minDis) minDis = (float) (maxLen / 4.0);

        if (distance < minDis) {
            return null;
        }
        double[] xx = new double[sz];
        for (int i = 0; i < sz; i++) {
            curPt = ppStack.get(i);
            xx[i] = (float) curPt.x;
        }

        double[] yy = new double[sz];
        for (int i = 0; i < sz; i++) {
            curPt = ppStack.get(i);
            yy[i] = (float) curPt.y;
        }

        PathPrediction.LeastSquare squareFitter = new PathPrediction.LeastSquare();
        squareFitter.generateFormula(xx, yy, 5);
        PanelUtils.rectF2Rect(bound);

        List<PointF> fitted_Open = new ArrayList<>();
        List<PointF> fitted_Close = new ArrayList<>();

        float maxError = Utils.dpiTopixel(mgr.getContext(), 5);

        // fit y = f(x)
        PanelUtils.rectFAddWidth(bound, (int) (bound.width() / 2));
        // Least-squares fit of y against x over the points.
        LeastSquareMethod ls = new LeastSquareMethod(xx, yy, 6);
        fZheng = (endPt.x > startPt.x) ? true : false;
        int fittedCount = 0;
        int visitedCount = 0;
        // fZheng is the travel direction along x. bestX starts one unit behind the start so the
        // first point passes, and points that move backward past the last accepted x are skipped,
        // keeping the sampled x monotonic.
        float bestX = (float)(startPt.x + (fZheng ? -1 : 1));
        double fittedError = 0.0;
        int errorCou = 0;
        boolean horiStraight = true;

        for (Point pt : ppStack) {
            visitedCount++;
            float px = (float) pt.x;

            if (fZheng ? px < bestX : px > bestX) continue;
            float y = (float) ls.fit(px);
            double err = Math.abs(y - pt.y);

            // Errors over 5 dp count, except within 4 points of the end. Four of them mean y is
            // not a function of x along this stroke, and the pass stops.
            if (err > maxError && Math.abs(sz - visitedCount) > 4) {
                errorCou++;
                if (errorCou >= 4) {
                    horiStraight = false;
                    break;
                }
            }

            // Only fitted points inside the bound are kept, converted to image positions and added
            // to the total error.
            if (bound.contains(px, y)) {
                fittedCount++;
                float fx = (float)mgr.toImagePosX(px);
                float fy = (float)mgr.toImagePosY(y);
                PointF pf = new PointF(fx, fy);

                fitted_Close.add(pf);

                fittedError += err;
                bestX = px;
            }
        }
        // With no kept points this fit's error becomes maximal, so the other fit wins the
        // comparison.
        if (fittedCount == 0) {
            fittedError = Double.MAX_VALUE;
        }

        // fit x = f(y)
        PanelUtils.rectFAddWidth(bound, (int) (bound.height() / 2));
        // Same procedure with the axes swapped: x fitted against y, walking in the y direction.
        LeastSquareMethod ls2 = new LeastSquareMethod(yy, xx, 6);
        fZheng = (endPt.y > startPt.y) ? true : false;
        int fittedCount2 = 0;
        visitedCount = 0;
        float bestY = (float)(startPt.y + (fZheng ? -1 : 1));
        errorCou = 0;
        double fittedError2 = 0.0;
        boolean vertStraight = true;
        for (Point pt : ppStack)
        {
            float py = (float) pt.y;
            visitedCount++;

            if (fZheng ? py < bestY : py > bestY) continue;
            float x = (float) ls2.fit(py);
            double err = Math.abs(x - pt.x);

            if (err > maxError && Math.abs(sz - visitedCount) > 4) {
                errorCou++;
                if (errorCou >= 4) {
                    vertStraight = false;
                    break;
                }
            }

            if (bound.contains(x, py)) {
                fittedCount2++;
                float fx = (float)mgr.toImagePosX(x);
                float fy = (float)mgr.toImagePosY(py);
                PointF pf = new PointF(fx, fy);
                fitted_Open.add(pf);
                fittedError2 += err;
                bestY = py;
            }
        }
        if (fittedCount2 == 0) {
            fittedError2 = Double.MAX_VALUE;
        }

        // Choice: with only one axis fitting, that fit is used. When neither fits the result is
        // null. When both fit, x=f(y) wins only if it kept at least as many points and has lower
        // total error.
        List<PointF> pTs = fitted_Close;

        if (!horiStraight && vertStraight) {
            pTs = fitted_Open;
        } else if (vertStraight || !horiStraight) {
            if (!vertStraight && !horiStraight) {
                // neither fit is straight
                return null;
            }
            if (fittedCount2 >= fittedCount && fittedError > fittedError2) {
                pTs = fitted_Open;
                fittedError = fittedError2;
            }
        }
        // Rejects a fit whose summed error exceeds the chord length.
        if (fittedError > distance) {
            return null;
        }
        RectF fittedRect = PanelUtils.pointsToRect(pTs);
        RectF sccc = mgr.rectFToImagePos(rectF, mgr.getShapeMatrix());
        // If the stroke's box in image space is more than 2.5 times the fitted points' box area,
        // the fit covers too little of the stroke.
        if (sccc.width() * sccc.height() > fittedRect.width() * fittedRect.height() * 2.5) {
            return null;
        }
        // For an arrow with enough fitted points, a head is appended using the direction from the
        // third-to-last to the last fitted point.
        if (arrowHint.arrowFound && pTs.size() > 10) {
            if (arrowHint.arrowIndex >= 8 && arrowHint.arrowIndex < ppStack.size()) {
                PointF f = pTs.get(pTs.size() - 3);
                PointF e = pTs.get(pTs.size() - 1);
                pTs.addAll(interpolateStroke(mgr, f.x, f.y, e.x, e.y, w));
            }
        }
        PenAction action = new PenAction();
        PenInfo peninfo = Pen.createPenInfo(w* strokeScale, color, alpha, 0);
        ArrayList<Action> actions = new ArrayList<>(Collections.singletonList(action));
        peninfo.setBottom(mgr.isMarkBottom());
        return Pen.createFromPoints(mgr.getContext(), mgr, peninfo, pTs, actions);
    }

    public Material createMaterial(List<Point> pps, float width)
    {
        PanelManager mgr = getManager(); if (mgr == null) return null;
        // Returns null without a manager or with fewer than 2 points.
        if (pps.size() < 2) return null;
        Action action;
        int color = mgr.getPenColor();
        int alpha = 255;
        // Alpha is full except for PenType.TYPE_NITE_WRITER, which uses the stroke alpha.
        if (mgr.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER) {
            alpha = mgr.getStrokeAlpha();
        }
        int sz = pps.size();
        // Width order: an explicit positive width, else 1.3 times the running steel pen's stroke
        // width, else 1.3 times the panel pen width; the result is at least 0.5.
        float w = mgr.getPenWidth() * 1.3f;
        if (width > 0) {
            w = width;
        } else if (mgr.getPenType() == PanelManager.PenType.TYPE_STEEL_PEN) {
            PenAttributes penAttributes1 = mgr.getRunningPen();
            if (penAttributes1 != null) w = penAttributes1.getStrokeWidth() * 1.3f;
        }
        if (w < 0.5) {
            w = 0.5f;
        }
        sz = pps.size();
        Point startPt = pps.get(0);
        Point endPt = pps.get(sz-1);
        double distance = Utils.pointDistance(startPt.x, startPt.y,
                endPt.x, endPt.y);

        // More than 10 points ending within 12 dp of the start is a closed loop. It skips the
        // corner, line and fit steps and goes straight to contour analysis.
        boolean bSimpleStroke = pps.size() > 10 && distance < Utils.dpiTopixel(mgr.getContext(), 12.0f);
        ArrowHint arrowHint = new ArrowHint();
        int lineIdx = -1;
        if (!bSimpleStroke) {
            // Corners produce an open polyline through the start, each corner and the end, all
            // converted to image positions; pF is reused as scratch for every vertex.
            List<Integer> cors = findCorners(pps, arrowHint);
            if (cors.size() > 0) {
                PointF pF;
                int i;
                // Snap tolerance: 20 units converted to image width.
                float _step_steady_angle_error = mgr.toImageWidth(20.0f);
                ShapeTool st = new ShapeTool(mgr);
                st.setColor(color);
                st.setClosePath(false);
                st.setAlpha(alpha);
                st.setMarkBottom(mgr.isMarkBottom());
                st.setStrokeWidth(w);
                pF = new PointF();
                pF.x = (float) pps.get(0).x; pF.y = (float) pps.get(0).y;
                pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                st.addPoint(pF.x, pF.y);
                st.getPoint(0);
                for(Integer it: cors) {
                    Point pt = pps.get(it);
                    pF.x = (float) pt.x; pF.y = (float) pt.y;
                    pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                    st.addPoint(pF.x, pF.y);
                    i = st.getPoints().size();
                    // Once three vertices exist, the middle one snaps to the previous vertex's x
                    // or y when within tolerance, then the newest snaps to the middle one. With
                    // tolerance 20, (100,100) then (110,300) becomes (100,300), a vertical edge.
                    if (i >= 3)
                    {
                        // snap nearly aligned neighbours onto the same axis
                        FloatPoint pt1 = st.getPoints().get(i-3);
                        FloatPoint pt2 = st.getPoints().get(i-2);
                        FloatPoint pt3 = st.getPoints().get(i-1);
                        if (Math.abs(pt1.getX() - pt2.getX()) < _step_steady_angle_error) {
                            pt2.setX(pt1.getX());
                        }
                        if (Math.abs(pt1.getY() - pt2.getY()) < _step_steady_angle_error) {
                            pt2.setY(pt1.getY());
                        }
                        if (Math.abs(pt2.getX() - pt3.getX()) < _step_steady_angle_error) {
                            pt3.setX(pt2.getX());
                        }
                        if (Math.abs(pt2.getY() - pt3.getY()) < _step_steady_angle_error) {
                            pt3.setY(pt2.getY());
                        }
                    }
                }
                //add last
                int lIT = pps.size();
                // The end point is added and snapped the same way as each corner.
                pF.x = (float) pps.get(lIT-1).x; pF.y = (float) pps.get(lIT-1).y;
                pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                st.addPoint(pF.x, pF.y);
                i = st.getPoints().size();
                if (i >= 3)
                {
                    FloatPoint pt1 = st.getPoints().get(i-3);
                    FloatPoint pt2 = st.getPoints().get(i-2);
                    FloatPoint pt3 = st.getPoints().get(i-1);
                    if (Math.abs(pt1.getX() - pt2.getX()) < _step_steady_angle_error) {
                        pt2.setX(pt1.getX());
                    }
                    if (Math.abs(pt1.getY() - pt2.getY()) < _step_steady_angle_error) {
                        pt2.setY(pt1.getY());
                    }
                    if (Math.abs(pt2.getX() - pt3.getX()) < _step_steady_angle_error) {
                        pt3.setX(pt2.getX());
                    }
                    if (Math.abs(pt2.getY() - pt3.getY()) < _step_steady_angle_error) {
                        pt3.setY(pt2.getY());
                    }
                }
                // A gesture still in progress gets the delayed refresh, as in createLineShape.
                if (mgr.isTouching()  && !PanelManager.isUpEvent(mgr.getTouchEventManager().getLastEvent().getActionMasked()))
                {
                    PanelManager mgr2 = mgr;
                    Utils.runInUIThread(50, (dummy) -> refreshShapeToolDelayed(mgr2, st, dummy));
                }
                return st;
            }
            // A bend index inside the stroke gives a three-point Bezier through start, bend and
            // end. It is only used when the chord is longer than the smaller box side, which
            // excludes tight hooks. Index 0 gives a straight line; -1 or a rejected Bezier falls
            // through to curve fitting.
            if ((lineIdx = detectLineIndex(pps, arrowHint)) >= 1 && lineIdx < sz) {
                RectF bound = PanelUtils.openCVPointsToRect(pps);
                if (distance > Math.min(bound.width(), bound.height())) {
                    final BezierTool btool = new BezierTool(mgr);
                    PointF pF = new PointF();
                    pF.x = (float) pps.get(0).x; pF.y = (float) pps.get(0).y;
                    pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                    btool.addPoint(pF.x, pF.y);
                    pF.x = (float) pps.get(lineIdx).x; pF.y = (float) pps.get(lineIdx).y;
                    pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                    btool.addPoint(pF.x, pF.y);
                    pF.x = (float) pps.get(sz-1).x; pF.y = (float) pps.get(sz-1).y;
                    pF.x = mgr.toImagePosX(pF.x); pF.y = mgr.toImagePosY(pF.y);
                    btool.addPoint(pF.x, pF.y);
                    btool.setColor(color);
                    btool.setClosePath(false);
                    btool.setAlpha(alpha);
                    btool.setMarkBottom(mgr.isMarkBottom());
                    btool.setStrokeWidth(w);
                    if (mgr.isTouching()  && !PanelManager.isUpEvent(mgr.getTouchEventManager().getLastEvent().getActionMasked()))
                    {
                        PanelManager mgr2 = mgr;
                        Utils.runInUIThread(50, (dummy) -> refreshBezierTool(mgr2, btool, dummy));
                    }
                    return btool;
                }
            } else if (lineIdx == 0) {
                return createLineShape(pps, w, color, alpha, arrowHint);
            }
        }
        Material polygon = null;
        Material circle = null;

        if (!bSimpleStroke) {
            polygon = createFittedShape(pps, w, distance, color, alpha, arrowHint);
            if (polygon != null) {
                return polygon;
            }
        }

        // Last resort: the stroke is drawn as a closed 2 px white outline on a transparent bitmap
        // the size of the panel, in screen coordinates, for OpenCV to analyse.
        Bitmap bitmap = Bitmap.createBitmap(mgr.getWidth(), mgr.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Path circlePath = new Path();
        circlePath.moveTo((int)startPt.x, (int)startPt.y);
        for(int i=1;i<sz;i++){
            Point pt = pps.get(i);
            circlePath.lineTo((int)pt.x, (int)pt.y);
        }
        circlePath.close();
        Paint shapePaint = new Paint();
        shapePaint.setStrokeWidth(2);
        shapePaint.setColor(Color.WHITE);
        shapePaint.setAntiAlias(true);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(circlePath, shapePaint);

        Mat gray_frame = new Mat();
        Mat bi_frame = new Mat();
        Mat bilter_frame = new Mat();
        Mat poly_frame = new Mat();

        try {
            // Conversion to grey, a 5x5 Gaussian blur and a binary threshold at 60 leave a clean
            // mask; only outer contours are extracted.
            org.opencv.android.Utils.bitmapToMat(bitmap, gray_frame);

            Imgproc.cvtColor(gray_frame, bi_frame, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(bi_frame, bilter_frame, new Size(5, 5), 0);
            Imgproc.threshold(bilter_frame, bilter_frame, 60, 255, Imgproc.THRESH_BINARY);

            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(bilter_frame, contours, poly_frame, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // first pass: circles and ellipses
            double maxD = 0;
            float cx = 0, cy = 0;
            boolean bCircle = false;
            for (MatOfPoint contour : contours) {
                Moments moment = Imgproc.moments(contour);
                // Centroid from image moments; a contour with zero area gives m00 0 and a
                // non-finite centroid.
                cx = (float) (moment.m10 / moment.m00);
                cy = (float) (moment.m01 / moment.m00);

                MatOfPoint2f approxCurve = new MatOfPoint2f();
                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());

                // Approximated at 1% of the perimeter; 10 or more vertices mark a round candidate,
                // and maxD is its furthest vertex from the centroid.
                double approxDistance = Imgproc.arcLength(contour2f, true) * 0.01f;
                Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);
                double area = Imgproc.contourArea(approxCurve, false);

                boolean circleD = false;
                if (approxCurve.toList().size() >= 10) {
                    maxD = 0;
                    for(Point pt: approxCurve.toList()) {
                        double d = Math.hypot(pt.x-cx,pt.y-cy);
                        if (d>maxD) maxD = d;
                    }
                    circleD = true;
                }
                if (circleD) {
                    // Area divided by the circle of radius maxD: a circle gives about 1, and an
                    // ellipse gives about its minor/major axis ratio, so 100 by 50 gives 0.5. A
                    // ratio from 0.25 to 0.7 is an ellipse; 0.7 or more is a circle.
                    double fillRatio = Imgproc.contourArea(approxCurve) / (Math.PI * maxD * maxD);
                    if (fillRatio > 0.25 && fillRatio < 0.7) {
                        // fitEllipse gives full axes, which are halved for ellipse2Poly. The step
                        // in degrees is 360/sqrt(perimeter)*0.7, floored at 1: a perimeter of 400
                        // gives 12 degrees, about 30 points.
                        RotatedRect ellipseBox = Imgproc.fitEllipse(approxCurve);
                        MatOfPoint dst = new MatOfPoint();
                        ellipseBox.size.height /= 2.0;
                        ellipseBox.size.width /= 2.0;
                        int f = (int)(360.0 / Math.sqrt(Imgproc.arcLength(approxCurve, true)) * 0.7f);
                        if (f<=0) f = 1;
                        Imgproc.ellipse2Poly(ellipseBox.center, ellipseBox.size, (int) ellipseBox.angle, 0, 360, f, dst);
                        polygon = createPenStroke(dst.toList(), w, color, alpha);
                        return polygon;
                    }
                    if (fillRatio >= 0.7) {
                        bCircle = true;
                    }
                }
            }
            // The circle uses the centroid of the last contour examined and maxD from the last
            // round candidate, converted to image position and width.
            if (bCircle) {
                float circleX = mgr.toImagePosX(cx);
                float circleY = mgr.toImagePosY(cy);
                float radius = mgr.toImageWidth((float) maxD);
                circle = createCircle(circleX, circleY, radius, color, w, alpha);
                bitmap.recycle();
                return circle;
            }

            // second pass: polygons, lines and stars
            ShapeTool st = new ShapeTool(mgr);
            for (MatOfPoint contour : contours) {
                Moments moment = Imgproc.moments(contour);
                float centerX = (int) (moment.m10 / moment.m00);
                float centerY = (int) (moment.m01 / moment.m00);

                MatOfPoint2f approxCurve = new MatOfPoint2f();
                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                Imgproc.approxPolyDP(contour2f, approxCurve, Imgproc.arcLength(contour2f, true) * 0.032, true);
                shapePaint.setAntiAlias(true);
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeCap(Paint.Cap.ROUND);

                int asize = (int)approxCurve.toList().size();
                List<PointF> pts = new ArrayList<>();
                XLog.dbg("asize: " + asize + ", true");
                boolean bShape = false;
                // Four vertices: converted to image positions, sorted clockwise and rotated to
                // start at the vertex nearest the origin. The angle at each corner is then tested
                // against 90 within 8.
                if (asize == 4) {
                    circlePath.rewind();

                    for(Point pt: approxCurve.toList()) {
                        pt.x = mgr.toImagePosX((float)pt.x);
                        pt.y = mgr.toImagePosY((float)pt.y);
                        pts.add(new PointF((float)pt.x, (float)pt.y));
                    }
                    //optimize four corners
                    List<PointF> pts2 = new ArrayList<>();
                    PointF[] pth = Utils.clockwiseSortPoints(pts);
                    float dx, dz = 1E08f;
                    int in = 0;
                    for(int i=0;i<4;i++) {
                        dx = pth[i].x * pth[i].x + pth[i].y * pth[i].y;
                        if (dx < dz) {
                            dz = dx;
                            in = i;
                        }
                    }
                    pts2.add(pth[in]);
                    pts2.add(pth[(in+1)%4]);
                    pts2.add(pth[(in+2)%4]);
                    pts2.add(pth[(in+3)%4]);
                    double angle1 = PathPrediction.angleBetween2Lines(pts2.get(0),pts2.get(1),pts2.get(2));
                    double angle2 = PathPrediction.angleBetween2Lines(pts2.get(1),pts2.get(2),pts2.get(3));
                    double angle3 = PathPrediction.angleBetween2Lines(pts2.get(2),pts2.get(3),pts2.get(0));
                    double angle4 = PathPrediction.angleBetween2Lines(pts2.get(3),pts2.get(0),pts2.get(1));
                    int fc = 0;
                    if (Math.abs(90.-Math.abs(angle1))<8.0) fc++;
                    if (Math.abs(90.-Math.abs(angle2))<8.0) fc++;
                    if (Math.abs(90.-Math.abs(angle3))<8.0) fc++;
                    if (Math.abs(90.-Math.abs(angle4))<8.0) fc++;

                    // Not all right angles: the quadrilateral keeps its vertices in contour order.
                    if (fc<4) {
                        PointF pf = pts.get(0);
                        circlePath.moveTo(pf.x, pf.y);
                        st.addPoint(pf.x, pf.y);
                        for (int i = 1;i<pts.size()-1; i++) {
                            pf = pts.get(i);
                            circlePath.lineTo(pf.x, pf.y);
                            st.addPoint(pf.x, pf.y);
                        }
                        pf = pts.get(pts.size()-1);
                        circlePath.lineTo(pf.x, pf.y);
                        st.addPoint(pf.x, pf.y);
                        circlePath.close();

                    } else {
                        // all corners are right angles: make an axis-aligned rectangle
                        float galxis = 0.0f;
                        // All right angles: vertices are split by the mean x and mean y, and each
                        // side is averaged. Corners (10,12), (98,8), (102,90), (8,94) give left 9,
                        // right 100, top 10, bottom 92. Math.max guards the division when all
                        // vertices fall on one side.
                        for(int i=0;i<4;i++) galxis += pth[i].x;
                        float xzx = galxis/4.0f;

                        galxis = 0.0f;
                        for(int i=0;i<4;i++) galxis += pth[i].y;
                        float xzy = galxis/4.0f;

                        float rfx = 0.0f, lfx = 0.0f, tfy = 0.0f, dfy = 0.0f;
                        int lc = 0, tc = 0;
                        for(int i=0;i<4;i++)
                            if (pth[i].x < xzx) { lfx += pth[i].x; lc++; } else rfx += pth[i].x;
                        for(int i=0;i<4;i++)
                            if (pth[i].y < xzy) { tfy += pth[i].y; tc++; } else dfy += pth[i].y;
                        lfx/=Math.max(lc, 1);
                        rfx/=Math.max(4 - lc, 1);
                        tfy/=Math.max(tc, 1);
                        dfy/=Math.max(4 - tc, 1);
                        circlePath.moveTo(lfx, tfy);
                        circlePath.lineTo(rfx, tfy);
                        circlePath.lineTo(rfx, dfy);
                        circlePath.lineTo(lfx, dfy);
                        circlePath.close();

                        st.addPoint(lfx, tfy);
                        st.addPoint(rfx, tfy);
                        st.addPoint(rfx, dfy);
                        st.addPoint(lfx, dfy);
                    }
                    bShape = true;
                } else if (asize >= 3 && asize <= 6) {
                    circlePath.rewind();
                    for(Point pt: approxCurve.toList()) {
                        pt.x = mgr.toImagePosX((float)pt.x);
                        pt.y = mgr.toImagePosY((float)pt.y);
                        pts.add(new PointF((float)pt.x, (float)pt.y));
                        st.addPoint((float)pt.x, (float)pt.y);
                    }

                    PointF pf = pts.get(0);
                    circlePath.moveTo(pf.x, pf.y);
                    for (int i = 1;i<pts.size()-1; i++) {
                        pf = pts.get(i);
                        circlePath.lineTo(pf.x, pf.y);
                    }
                    pf = pts.get(pts.size()-1);
                    circlePath.lineTo(pf.x, pf.y);
                    circlePath.close();
                    bShape = true;

                } else if (asize == 2) {
                    // Two vertices mean the outline collapsed to a line, which is rebuilt from the
                    // original stroke points.
                    polygon = createLine(pps, w, color, alpha);
                    return polygon;
                } else if (asize >= 7) {
                    // maxD is not reset, so it is the larger of the first-pass value and this
                    // contour's furthest vertex.
                    for(Point pt: approxCurve.toList()) {
                        double d = Math.hypot(pt.x-centerX,pt.y-centerY);
                        if (d>maxD) maxD = d;
                    }

                    // five-pointed star: outer and inner vertices
                    circlePath.rewind();
                    double innerR = 0.38 * maxD;
                    // Five outer points at radius maxD every 72 degrees, each followed by an inner
                    // point at 0.38 of the radius offset by 36 degrees. The first outer point is
                    // straight above the centroid (y grows down). With R 100 the first inner point
                    // is at (cx-22.3, cy-30.7).
                    for(int i=0;i<360;i+=72) {
                        double szDB = i - 90;
                        double szDC = Math.sin((szDB + 90.0f) * Math.PI / 180.0);
                        double szDD = Math.cos((szDB + 90.0f) * Math.PI / 180.0);
                        double arcZ = (centerX - (szDC * maxD));
                        double arcY = (centerY - (szDD * maxD));
                        float fx = mgr.toImagePosX((float)arcZ);
                        float fy = mgr.toImagePosY((float)arcY);
                        st.addPoint(fx, fy);

                        szDB += 36;

                        szDC = Math.sin((szDB + 90.0f) * Math.PI / 180.0);
                        szDD = Math.cos((szDB + 90.0f) * Math.PI / 180.0);
                        double arcDZ = (centerX - (szDC * innerR));
                        double arcDY = (centerY - (szDD * innerR));
                        fx = mgr.toImagePosX((float) arcDZ);
                        fy = mgr.toImagePosY((float)arcDY);
                        st.addPoint(fx, fy);
                    }
                    bShape = true;
                }
                // Every recognised shape is returned as a closed ShapeTool with the stroke's
                // colour, alpha and width.
                if (bShape) {
                    action = new PenAction();
                    bitmap.recycle();

                    st.setColor(color);
                    st.setAlpha(alpha);
                    st.setClosePath(true);
                    st.setMarkBottom(mgr.isMarkBottom());
                    st.setStrokeWidth(w);
                    st.addAction(action);
                    return st;
                }
            }

            // No contour matched: the bitmap is freed and null tells the caller nothing was
            // recognised.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        } finally {
            // Runs on every exit path, including the early returns, so the native Mat buffers are
            // always released.
            gray_frame.release();
            bi_frame.release();
            bilter_frame.release();
            poly_frame.release();
        }
    }

}
