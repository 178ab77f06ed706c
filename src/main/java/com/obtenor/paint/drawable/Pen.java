/*
 * Holds one freehand stroke as a list of sampled points plus its style in a PenInfo, and turns the
 * points into a smoothed Path through PathHelp, with a rectangle per point whose union is the
 * stroke bounds. The valid flag gates that work: readObject and free clear it, and ensureUpdated,
 * called first by most queries and draws, rebuilds through rebuildPath when it is false.
 * Transforms snapshot the points once and map that snapshot through a Matrix in applyMatrix,
 * scaling the width as well. Drawing goes to an Android Canvas or a PDF content stream, eraser
 * tests and splitting work on the points, and readObject and writeObject keep a versioned binary
 * layout.
 */
package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import java.awt.geom.AffineTransform;


import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;

import app.ocr.PdfRenderer;

/**
 * 画笔
 */
public class Pen extends Material {
    /**
     * Smoothed outline built by PathHelp in rebuildPath or applyMatrix from the points; the
     * drawing code transforms copies of it, not this object.
     */
    public Path path = null;
    public int order = 0;
    public int group = 0;
    public PenInfo penInfo = new PenInfo();
    /**
     * Current stroke points in page coordinates; applyMatrix swaps in a new list rather than
     * editing this one, and code that needs a stable view copies it while holding its lock.
     */
    public ArrayList<PenDataPoint> points = null;
    /**
     * Snapshot taken on the first applyMatrix and kept afterwards, so every later matrix is
     * applied to these points rather than to already-moved ones; a matrix passed in must therefore
     * describe the whole transform from the snapshot.
     */
    public List<PenDataPoint> originalPoints = null;
    /**
     * Stroke width at the moment of the snapshot; applyMatrix scales it with mapRadius each time,
     * e.g. a base of 2 under a uniform scale of 3 gives 6.
     */
    public float baseStrokeWidth = 2.0F;
    /**
     * Union of the per-point rectangles; rect() hands out copies and, when this is empty, rebuilds
     * it from those rectangles.
     */
    public Rect bounds = null;
    public Rect tempRect = new Rect();
    /**
     * False after readObject or free; ensureUpdated then rebuilds the path and bounds before use,
     * and rebuildPath sets it back to true.
     */
    public Boolean valid = true;
    /**
     * 重叠橡皮+--> true
     */
    public boolean cover = false;
    /**
     * 能否橡皮擦
     */
    public boolean canCover = true;

    public Pen() {
        initialize();
    }

    public Pen(PanelManager panelManager) {
        super(panelManager);
        initialize();
    }

    /**
     * Each PointF becomes a PenDataPoint with no bounds; rebuildPath then fills in the per-point
     * rectangles, the overall bounds and the path in one pass.
     */
    public static Pen createFromPoints(Context context, PanelManager panelManager, PenInfo penInfo, List<PointF> points, ArrayList<Action> actions) {
        Pen pen = new Pen(panelManager, penInfo, actions);

        int size = points.size();
        pen.bounds = new Rect();
        for (int i = 0; i < size; i++) {
            PointF p = points.get(i);
            pen.points.add(new PenDataPoint(p.x, p.y));
        }

        pen.rebuildPath(true);
        return pen;
    }

    public static PenInfo createPenInfo(float width, int color, int alpha, int id) {
        PenInfo mPenInfo = new PenInfo();
        mPenInfo.setWidth(width);
        mPenInfo.setColor(color);
        mPenInfo.setAlpha(alpha);
        mPenInfo.id = id;
        return mPenInfo;
    }


    /**
     * Actions are copied into this material's own list, and the style goes through penInfo.set on
     * the pen's own PenInfo instead of keeping the argument; initialize runs last and resets
     * points and bounds.
     */
    public Pen(PanelManager panelManager, PenInfo penInfo, ArrayList<Action> actions) {
        super(panelManager);
        this.mManager = new WeakReference<>(panelManager);
        this.actions().clear();
        this.actions().addAll(actions);
        this.penInfo.set(penInfo);
        initialize();
    }

    /**
     * The given path is kept while valid stays true; the point list starts empty, so a rebuild
     * after invalidation replaces it with a path from whatever points have been added by then.
     */
    public Pen(PanelManager panelManager, Path path, PenInfo penInfo) {
        super(panelManager);
        this.mManager = new WeakReference<>(panelManager);
        this.path = path;
        this.penInfo.set(penInfo);
        initialize();
    }

    /**
     * An empty rectangle leaves the stroke bounds unchanged because Rect.union ignores empty
     * input; splitOutsideRegion relies on this when adding sampled points. The bounds field must
     * already exist, which initialize provides.
     */
    public void addPoint(float x, float y, Rect rect, Path path) {
        if (points == null) {
            points = new ArrayList<>();
        }
        PenDataPoint p = new PenDataPoint();
        p.pointX = x;
        p.pointY = y;
        p.bounds = rect;

        points.add(p);
        bounds.union(rect);
    }

    /**
     * 用于修改单个笔画
     */
    public void addDataPoint(PenDataPoint point) {
        // The point object itself is stored, so a piece built this way shares it with its source
        // stroke; points without bounds are dropped without notice.
        if (point == null || point.bounds == null) {
            return;
        }
        if (points == null) {
            points = new ArrayList<>();
        }
        points.add(point);

        if (bounds == null) {
            bounds = new Rect();
        }
        bounds.union(point.bounds);
    }

    public void applyMatrix(Matrix matrix) {
        ensureUpdated();

        ArrayList<PenDataPoint> newPenPoints = new ArrayList<>();
        if (this.points == null) {
            this.points = new ArrayList<>();
        }

        // The snapshot is taken once, after ensureUpdated has brought the points and width up to
        // date; later calls reuse it.
        if (this.originalPoints == null) {
            originalPoints = new ArrayList<>();
            originalPoints.addAll(this.points);
            baseStrokeWidth = getStrokeWidth();
        }
        int size = originalPoints.size();

        int switcher;

        this.bounds.setEmpty();
        float[] mappedPoint = new float[2];
        float[] src;

        // penInfo.width is changed before the loop, so the per-point margin below already uses the
        // new width.
        float strokeWidth = matrix.mapRadius(baseStrokeWidth);
        PathHelp pathHelp = new PathHelp(strokeWidth);
        penInfo.width = strokeWidth;

        for (int i = 0; i < size; i++) {
            PenDataPoint penPoint = new PenDataPoint();
            PenDataPoint origPoint = originalPoints.get(i);

            src = new float[]{origPoint.pointX, origPoint.pointY};

            matrix.mapPoints(mappedPoint, src);
            penPoint.pointX = mappedPoint[0];
            penPoint.pointY = mappedPoint[1];

            // PathHelp learns from the switcher whether a point starts (0), ends (1) or continues
            // (2) the stroke; a single point counts as a start.
            if (i == 0) {
                switcher = 0;
            } else if (i == size - 1) {
                switcher = 1;
            } else {
                switcher = 2;
            }

            pathHelp.onTouch(penPoint.pointX, penPoint.pointY, switcher);

            penPoint.bounds = new Rect();
            // The first point has no preceding segment, so its rectangle stays empty and adds
            // nothing to the bounds.
            if (i != 0) {
                pathHelp.pointsToRect(penPoint.bounds, (int) getStrokeWidth() / 2 + 3);
            }

            bounds.union(penPoint.bounds);

            newPenPoints.add(penPoint);
        }

        synchronized (points) {
            points = newPenPoints;
        }

        path = pathHelp.getPath();
    }

    @Override
    public void doTransform(ShapeMatrix shapeMatrix) {
        // Scale, translate and rotation are posted onto the material's stored matrix, so they
        // accumulate there across calls; applyMatrix then maps the snapshot through the combined
        // matrix. Rotation pivots on the ShapeMatrix rotate rectangle, or on the centre of the
        // current bounds when there is none.
        Matrix matrix = this.matrix();
        matrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        matrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        Rect center = shapeMatrix.getRotateRect();
        if (center == null) {
            center = new Rect(rect());
        }
        matrix.postRotate(shapeMatrix.angle, center.centerX(), center.centerY());
        applyMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix shapeMatrix) {
        // A fresh Paint is built from penInfo on every draw, so nothing set on it by selection
        // styling carries over.
        Paint penPaint = createPaint(penInfo);
        drawStroke(canvas, shapeMatrix, penPaint);
    }

    @Override
    public void drawToPdf(PdfContentByte canvas, float pageHeight, ShapeMatrix shapeMatrix, Page page) {
        boolean temp = valid;
        canvas.saveState();
        // AffineTransform calls concatenate on the right, so a point is first scaled, then shifted
        // by -offsetX, then flipped so y counts from the page bottom: x' = scaleX*x - offsetX, y'
        // = pageHeight - scaleY*y. With pageHeight 800, scaleY 1 and y 100 the point lands at y
        // 700.
        AffineTransform pdfMatrix = new AffineTransform();
        pdfMatrix.scale(1, -1);
        pdfMatrix.translate(0, -pageHeight);
        pdfMatrix.translate(-shapeMatrix.offsetX, 0);
        pdfMatrix.scale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        canvas.transform(pdfMatrix);

        // While PdfRenderer.savingPdf is set, stroke and fill both take the grey-inverted pen
        // colour; otherwise the stroke uses the opaque pen colour and the fill uses getFillColor.
        int strokeColor = PdfRenderer.savingPdf ? BitmapUtils.toGreyAndInverse(getColor()) : getColor();
        canvas.setColorStroke(new java.awt.Color(strokeColor, true));
        int fillColor = PdfRenderer.savingPdf ? BitmapUtils.toGreyAndInverse(getColor()) : getFillColor();
        canvas.setColorFill(new java.awt.Color(fillColor, true));
        canvas.setLineWidth(getStrokeWidth());
        PdfGState paintParams = new PdfGState();
        getAlpha();
        // Multiply blending is used only for bottom marker strokes on document pages, so they
        // darken what lies under them instead of covering it.
        if (page.isDocumentPage() && isBottom() && isMark()) {
            paintParams.setBlendMode(PdfGState.BM_MULTIPLY);
        }
        // Opacity comes from the pen alpha, e.g. 128 gives about 0.5 for both fill and stroke.
        paintParams.setFillOpacity(getAlpha() / 255.F);
        paintParams.setStrokeOpacity(getAlpha() / 255.F);

        canvas.setGState(paintParams);
        canvas.newPath();
        // This PathHelp only supplies control and midpoints for the curves; its width of 2 does
        // not affect the line width set above.
        PathHelp pathHelp = new PathHelp(2);
        int count = getPointCount();
        int lastIndex = count - 1;
        PointF lastPoint = null;
        float lastDist = 0;
        for (int i = 0; i < count; i++) {
            PointF p = getPoint(i);
            if (i == 0) {
                canvas.moveTo(p.x, p.y);
                pathHelp.onTouch(p.x, p.y, 0);
            } else {
                // Skip points that lie too close to the previous one, except the last point
                if (i < lastIndex && lastPoint != null) {
                    float dist = (float) Utils.pointDistance(lastPoint, p);
                    float distMin;

                    // Distances are measured from the last point actually emitted, since skipped
                    // points never become lastPoint, while lastDist tracks every tested point. A
                    // point is skipped when dist * 0.4 falls below the limit, i.e. below about
                    // 1.304 after a short step (lastDist under 0.6) and below 3.0 otherwise.
                    if (lastDist < 0.6F) {
                        distMin = 0.5217392f;
                    } else {
                        distMin = 1.2f;
                    }

                    if (dist * 0.4f < distMin) {
                        lastDist = dist;
                        continue;
                    }
                    lastDist = dist;
                }
                pathHelp.onTouch(p.x, p.y, 2);
                // The final point is reached with a straight segment so the stroke ends exactly on
                // it; earlier points get curves through PathHelp's control point and midpoint.
                if (i == lastIndex) {
                    canvas.lineTo(p.x, p.y);
                } else {
                    canvas.curveTo(pathHelp.cx, pathHelp.cy, pathHelp.midx, pathHelp.midy);
                }
            }
            lastPoint = p;
        }
        // Value 1 selects round caps and round joins in the PDF line style, matching the round
        // ends of the screen Paint.
        canvas.setLineCap(1);
        canvas.setLineJoin(1);
        canvas.stroke();
        canvas.restoreState();
        valid = temp;
    }

    public void rebuildPath(boolean addBound) {
        if (bounds == null) {
            bounds = new Rect();
        }

        // The loop works on a copy of the list taken under its lock, so points added meanwhile do
        // not disturb it.
        synchronized (points) {

            List<PenDataPoint> tempPoints = new ArrayList<>(points);

            // The cast happens before the division, so the margin is an integer: width 5.0 gives
            // 5/2+3 = 5, and width 4.8 gives 4/2+3 = 5 too.
            int strokeW = (int) getStrokeWidth() / 2 + 3;
            int size = tempPoints.size();
            bounds.setEmpty();
            PathHelp pathHelp = new PathHelp(this.getStrokeWidth());

            if (!tempPoints.isEmpty()) {
                for (int i = 0; i < size; i++) {
                    PenDataPoint p = tempPoints.get(i);
                    // Null entries are skipped but still take an index, so the start and end
                    // switchers follow list positions.
                    if (p == null) {
                        continue;
                    }
                    int switcher;
                    if (i == 0) {
                        switcher = 0;
                    } else if (i == size - 1) {
                        switcher = 1;
                    } else {
                        switcher = 2;
                    }
                    pathHelp.onTouch(p.pointX, p.pointY, switcher);

                    // Each rebuild gives every point a new rectangle, replacing any narrowed or
                    // earlier one.
                    p.bounds = new Rect();
                    if (i != 0) {
                        pathHelp.pointsToRect(p.bounds, strokeW);
                    }
                    bounds.union(p.bounds);
                }
            }

            // With no points the path comes from an untouched PathHelp and the bounds stay empty.
            path = pathHelp.getPath();
            valid = true;
        }
    }

    public final void ensureUpdated() {
        // The check and rebuild happen under the penInfo lock, so concurrent callers rebuild only
        // once and later callers see valid true.
        synchronized (penInfo) {
            if (valid) {
                return;
            }
            rebuildPath(true);
        }
    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void free() {
        // After clearing, valid is false, so the next ensureUpdated builds an empty path; points
        // must not be null here.
        super.free();
        points.clear();
        if (originalPoints != null) {
            originalPoints.clear();
        }
        valid = false;
    }

    public void refresh() {
        ensureUpdated();
    }

    @Override
    public void transform(ShapeMatrix shapeMatrix) {
        // Works on a copy of the stored matrix, so unlike doTransform this leaves the stored
        // matrix unchanged, though the points still move through applyMatrix.
        Matrix m = new Matrix();
        m.set(matrix());
        m.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        m.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        Rect center = shapeMatrix.getRotateRect();
        if (center == null) {
            center = new Rect(rect());
        }
        m.postRotate(shapeMatrix.angle, center.centerX(), center.centerY());
        applyMatrix(m);
    }

    @Override
    public void undoTransform(ShapeMatrix shapeMatrix) {
        // Posts the opposite rotation, translate and scale onto the stored matrix. A scale of zero
        // gives infinite factors.
        Matrix m = matrix();
        Rect center = shapeMatrix.getRotateRect();
        if (center == null) {
            center = new Rect(rect());
        }
        m.postRotate(-shapeMatrix.angle, center.centerX(), center.centerY());
        m.postTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        m.postScale(1.f / shapeMatrix.scaleX, 1.f / shapeMatrix.scaleY);
        applyMatrix(m);
    }

    @Override
    public int getAlpha() {
        return penInfo.alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        penInfo.alpha = alpha;
    }

    @Override
    public int getColor() {
        // Alpha is kept apart in penInfo.alpha, so the colour is reported fully opaque: 0x123456
        // becomes 0xFF123456.
        return penInfo.color | 0xFF000000;
    }

    @Override
    public void setColor(int color) {
        penInfo.color = color;
    }

    @Override
    public float getStrokeWidth() {
        return penInfo.width;
    }

    @Override
    public void setStrokeWidth(float width) {
        penInfo.width = width;
    }

    @Override
    public boolean intersect(Rect rect) {
        ensureUpdated();
        // This test and containInRect compare against the bounding rectangle from rect(), not the
        // stroke outline.
        return PanelUtils.isRectImpact(rect, rect());
    }

    @Override
    public boolean containInRect(Rect rect) {
        ensureUpdated();
        return rect.contains(rect());
    }

    @Override
    public boolean intersectRegion(Region region) {
        ensureUpdated();
        PanelManager panelManager = getPanelManager();
        // Points are in page coordinates and the region is tested in screen coordinates, so each
        // point is converted through the panel manager and truncated to int. Only the sampled
        // points are tested, not the segments between them, and a missing path or manager gives
        // false.
        if (path != null && panelManager != null) {
            List<PenDataPoint> tempPoints = points;

            float[] dst = new float[2];

            int length = tempPoints.size();
            for (int j = 0; j < length; j++) {
                PenDataPoint p = tempPoints.get(j);
                dst[0] = panelManager.toScreenPosX(p.pointX);
                dst[1] = panelManager.toScreenPosY(p.pointY);
                if (region.contains((int) dst[0], (int) dst[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCross(float a, float b, float c, float d) {
        ensureUpdated();
        // All coordinates are truncated to int, and each pair of neighbouring points forms one
        // segment checked against the segment from (a, b) to (c, d); fewer than two points, or a
        // null first point, gives false.
        int len = this.points.size();
        a = (int) a;
        b = (int) b;
        c = (int) c;
        d = (int) d;
        if (len < 2) {
            return false;
        }
        PenDataPoint lastP = this.points.get(0);
        if (lastP == null) {
            return false;
        }

        PenDataPoint thisP;
        float lastA = lastP.pointX;
        float lastB = lastP.pointY;
        for (int i = 1; i < len; i++) {
            thisP = this.points.get(i);
            if (segmentsIntersect((int) lastA, (int) lastB, (int) thisP.pointX, (int) thisP.pointY, (int) a, (int) b, (int) c, (int) d)) {
                return true;
            }
            lastA = thisP.pointX;
            lastB = thisP.pointY;
        }
        return false;
    }

    public void drawStroke(Canvas canvas, ShapeMatrix shapeMatrix, Paint penPaint) {
        ensureUpdated();
        // The stored path is copied so the transform below leaves it unchanged.
        Path newPath = new Path(path);
        PanelManager panelManager = getPanelManager();

        // Nothing is drawn without a panel manager.
        if (panelManager == null) {
            return;
        }
        Rect rect = rect();

        float scaleW = shapeMatrix.scaleX;
        float scaleH = shapeMatrix.scaleY;
        float transX = shapeMatrix.offsetX;
        float transY = shapeMatrix.offsetY;

        Matrix m = new Matrix();
        RectF translate = new RectF();
        // Translating after a scale about the top-left corner leaves the net mapping x' = scaleX*x
        // - offsetX and y' = scaleY*y - offsetY, whatever the pivot. With scaleX 2, offsetX 10 and
        // x 50 the point is drawn at 90.
        translate.left = rect.left * scaleW - rect.left - transX;
        translate.top = rect.top * scaleH - rect.top - transY;
        m.setTranslate(translate.left, translate.top);
        m.preScale(scaleW, scaleH, rect.left, (float) rect.top);

        newPath.transform(m);
        // mapRadius gives the mean scale, the square root of scaleX*scaleY, so width 3 at scale 2
        // on both axes becomes 6.
        float mappedStrokeWidth = m.mapRadius(penInfo.width);

        penPaint.setStrokeWidth(mappedStrokeWidth);
        // setColor also sets alpha from the colour's top byte, so setAlpha must follow it; cover
        // mode forces full alpha 255.
        penPaint.setColor(penInfo.color);
        if (isCover()) {
            penPaint.setAlpha(255);
        } else {
            penPaint.setAlpha(penInfo.alpha);
        }
        if (isSelected()) {
            // Selection styling is applied last so it can override colour and alpha.
            setSelectedPaint(panelManager.getContext(), penPaint, getColor());
        }
        canvas.drawPath(newPath, penPaint);
    }

    @Override
    public boolean isInRegion(PanelManager panelManager, Region region) {
        ensureUpdated();
        if (path == null) {
            return false;
        }

        // Only a prefix of the stroke is tested: with more than 5 points up to four non-null
        // points are checked, since three misses are tolerated; otherwise the first miss ends the
        // search, so only the first non-null point counts. Null entries do not use up a miss.
        int validPointCount = 0;

        List<PenDataPoint> tempPoints = this.points;
        if (tempPoints.size() > 5) {
            validPointCount = 3;
        }

        for (int i = 0; i < tempPoints.size(); i++) {
            PenDataPoint p = tempPoints.get(i);
            if (p == null) {
                continue;
            }

            float a = panelManager.toScreenPosX(p.pointX);
            float b = panelManager.toScreenPosY(p.pointY);
            boolean isIn = region.contains((int) a, (int) b);
            if (isIn) {
                return true;
            } else {
                if (validPointCount == 0) {
                    break;
                }
                validPointCount--;
            }
        }
        return false;
    }

    /**
     * 切割掉选定区域
     */
    public boolean splitOutsideRegion(Rect selectRect1, Rect selectRect2, List<Material> arrayList) throws Exception {
        ensureUpdated();
        PanelManager panelManager = getPanelManager();

        if (panelManager == null) {
            return false;
        }
        // The first piece keeps this stroke's actions; pieces started later get an empty action
        // list.
        Pen pen = new Pen(panelManager, penInfo, new ArrayList<Action>(actions()));

        // The selection rectangles are grown by a third of the pen width through
        // PanelUtils.rectAddWidth, e.g. width 9 adds 3.
        int offset = (int) (penInfo.width / 3);
        Rect outterRect1 = new Rect(selectRect1);
        Rect outterRect2 = new Rect(selectRect2);
        PanelUtils.rectAddWidth(outterRect1, offset);
        PanelUtils.rectAddWidth(outterRect2, offset);
        boolean split = false;
        int penPointCount = this.points.size();

        if (penPointCount <= 0) {
            return false;
        }

        float[] f1 = new float[2];
        float[] f2 = new float[2];

        Rect tempSelectRect = new Rect();
        tempSelectRect.union(outterRect1);
        tempSelectRect.union(outterRect2);
        Region region = PanelUtils.rectToRegion(outterRect1, outterRect2);
        PathMeasure pm = new PathMeasure();

        // The first point goes in through addDataPoint, so it is shared with this stroke and is
        // dropped if it has no bounds.
        pen.addDataPoint(this.points.get(0));
        for (int i = 1; i < penPointCount; i++) {
            PenDataPoint point = this.points.get(i);

            if (point == null) {
                continue;
            }

            if (point.bounds == null) {
                continue;
            }
            // Rect.intersect also narrows point.bounds to the overlap when the two meet.
            if (PanelUtils.isRectIntersectRegion(point.bounds, region) || point.bounds.intersect(tempSelectRect)) {
                // The segment from the previous point is sampled at each whole unit of its length,
                // so a segment shorter than 1 gives no samples yet still marks the stroke as
                // split.
                Path path = new Path();
                if (i >= 1) {
                    PenDataPoint lastP = this.points.get(i - 1);
                    path.moveTo(lastP.pointX, lastP.pointY);
                    path.lineTo(point.pointX, point.pointY);
                }
                pm.setPath(path, false);
                int l = (int) pm.getLength();
                boolean buildNew = false;
                for (int j = 0; j < l; j++) {
                    pm.getPosTan(j, f1, null);

                    // A sample inside the selection closes the current piece: the sample is added
                    // as its last point, the piece is rebuilt and emitted, and a new empty piece
                    // starts. If the piece holds only the first point and this is the first sample
                    // of the first segment, the piece is dropped instead of emitted.
                    if (region.contains((int) f1[0], (int) f1[1])
                            || tempSelectRect.contains((int) f1[0], (int) f1[1])) {
                        if (pen.getPointCount() != 0) {
                            if (!(pen.getPointCount() == 1 && j == 0 && i == 1)) {
                                pen.addPoint(f1[0], f1[1], new Rect(), null);
                                pen.rebuildPath(false);
                                // Emptying bounds makes rect() on the piece fall back to the union
                                // of its per-point rectangles.
                                pen.bounds.setEmpty();
                                arrayList.add(pen);
                            }
                            pen = new Pen(panelManager, penInfo, new ArrayList<Action>());
                            buildNew = true;
                        }
                    } else if (j >= l - 1) {
                        pen.addPoint(point.pointX, point.pointY, new Rect(), null);
                    } else if (buildNew == true || pen.getPointCount() == 0) {
                        PenDataPoint data = this.points.get(i - 1);
                        pen.addPoint(f1[0], f1[1], new Rect(), null);
                        float dx = data.pointX - f1[0];
                        pm.getPosTan(pm.getLength(), f2, null);
                        float dx2 = f2[0] - data.pointX;
                        if (dx > 0 && dx2 > 0 || dx < 0 && dx2 < 0) {
                            pen.addPoint(point.pointX, point.pointY, new Rect(), null);
                        }
                        buildNew = false;
                    }
                }
                split = true;
            } else {
                // Points outside the selection are carried over; an empty piece gets a fresh point
                // with an empty rectangle, otherwise the original point object is shared.
                if (pen.getPointCount() == 0) {
                    pen.addPoint(point.pointX, point.pointY, new Rect(), null);
                } else {
                    pen.addDataPoint(point);
                }
            }
        }
        // A trailing piece with a single point is discarded.
        if (pen.getPointCount() > 1) {
            pen.rebuildPath(false);
            pen.bounds.setEmpty();
            arrayList.add(pen);
        }

        // True when any point's rectangle touched the selection, even if no piece was emitted.
        return split;
    }

    @Override
    public boolean isCover() {
        return cover;
    }

    @Override
    public void setCover(boolean cover) {
        this.cover = cover;
    }

    @Override
    public boolean isCanCover() {
        return canCover;
    }

    @Override
    public void setCanCover(boolean canCover) {
        this.canCover = canCover;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public boolean isSupportNoteLink() {
        return true;
    }

    public PenInfo getPenInfo() {
        return penInfo;
    }

    public void setPenInfo(PenInfo penInfo) {
        this.penInfo.set(penInfo);
    }

    public PointF getPoint(int i) {
        // Returns a new PointF each time, or null for an out-of-range index, so changing it does
        // not move the stroke.
        if (points != null && i >= 0 && i < points.size()) {
            PenDataPoint penDataPoint = points.get(i);
            return new PointF(penDataPoint.pointX, penDataPoint.pointY);
        }
        return null;
    }

    public int getPointCount() {
        // Relies on initialize having created the list; free empties it but keeps it.
        return points.size();
    }

    @Override
    public boolean isBottom() {
        return penInfo.isBottom();
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int i) {
        order = i;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    @Override
    public synchronized boolean readObject(DataReader input) throws IOException {
        byte bs[] = new byte[4];
        int version = Utils.readInputStreamInt(input, bs);
        int penLineCount;
        valid = false;
        // Streams older than version 20200000 hold the id, a packed ARGB colour, the width and the
        // count, then each point as two floats read one by one. The top byte becomes the alpha and
        // the rest the colour: 0x80FF0000 gives alpha 128 and colour 0xFF0000.
        if (version < 20200000) {
            int penId = Utils.readInputStreamInt(input, bs);
            int argb = Utils.readInputStreamInt(input, bs);
            penInfo.alpha = (argb & 0xFF000000) >>> 24;
            penInfo.color = (argb & 0x00FFFFFF);
            penInfo.width = Utils.readInputStreamFloat(input, bs);
            penInfo.id = penId;
            penLineCount = Utils.readInputStreamInt(input, bs);
            // A legacy stroke with no points is rejected, and the note-link block after it is not
            // read.
            if (penLineCount > 0) {
                setId(penId);
                points.clear();
                bounds = new Rect();
                for (int i = 0; i < penLineCount; i++) {
                    PenDataPoint point = new PenDataPoint();
                    point.pointX = Utils.readInputStreamFloat(input, bs);
                    point.pointY = Utils.readInputStreamFloat(input, bs);
                    points.add(point);
                }
            } else {
                XLog.error("Pen: base datas");
                return false;
            }
        } else {
            PenInfo mPenInfo;
            float minx = 0;
            float maxx = 0;
            float miny = 0;
            float maxy = 0;
            // The style arrives as a JSON PenInfo; if parsing does not yield one, the current
            // style stays and its id is used.
            Object object = Utils.stringToGson(Utils.readInputStreamString(input), PenInfo.class);
            if (object instanceof PenInfo) {
                mPenInfo = (PenInfo) object;
                penInfo.set(mPenInfo);
            }
            setId(this.penInfo.id);

            points.clear();

            penLineCount = Utils.readInputStreamInt(input, bs);
            // Counts over 200000 are capped before sizing the buffer.
            if (penLineCount > 200000) {
                penLineCount = 200000;
            }

            if (bounds == null) {
                bounds = new Rect();
            }

            // 字节 is the size of the block read in one go: 8 bytes per point, plus 8 for order and
            // group from version 20210115, plus 4 for the bottom flag from 20210812. For 100
            // points at the latest version this is 812 bytes.
            int 字节 = penLineCount * 8;
            if (version >= 20210115) {
                字节 += 8;
            }
            if (version >= 20210812) {
                字节 += 4;
            }
            byte[] pointsBytes = new byte[字节];

            input.read(pointsBytes);
            // ByteBuffer reads big-endian by default, and fields come out in the order the block
            // holds them: points, then order and group, then the bottom flag.
            ByteBuffer byteBuffer = ByteBuffer.wrap(pointsBytes);

            for (int i = 0; i < penLineCount; i++) {
                PenDataPoint point = new PenDataPoint();
                point.pointX = byteBuffer.getFloat();
                point.pointY = byteBuffer.getFloat();
                // Points at (0, 0) are logged and left out of the list; writeObject still writes
                // such points, so they are dropped on load.
                if (Utils.isFloatEqual(point.pointX, 0) && Utils.isFloatEqual(point.pointY, 0)) {
                    XLog.dbg(" ZERO: %.2f, %.2f (%d)", point.pointX, point.pointY, i);
                } else {
                    points.add(point);
                }
                // For immediate materials the bounds are not computed here and keep their earlier
                // value; otherwise they are the min and max of the read coordinates, truncated to
                // int.
                if (isImmediate()) {
                    continue;
                }
                if (i == 0) {
                    minx = point.pointX;
                    miny = point.pointY;
                    maxx = minx;
                    maxy = miny;
                } else {
                    if (point.pointX < minx) {
                        minx = point.pointX;
                    } else if (point.pointX > maxx) {
                        maxx = point.pointX;
                    }
                    if (point.pointY < miny) {
                        miny = point.pointY;
                    } else if (point.pointY > maxy) {
                        maxy = point.pointY;
                    }
                }
            }
            if (!isImmediate()) {
                bounds = new Rect((int) minx, (int) miny, (int) maxx, (int) maxy);
            }

            if (version >= 20210115) {
                order = byteBuffer.getInt();
                group = byteBuffer.getInt();
            }
            if (version >= 20210812) {
                penInfo.setBottom(byteBuffer.getInt() == 1);
            }
        }

        // Both layouts end with a link flag; only the value of Material.noteLinkFlag() is followed
        // by a JSON NoteMaterialInfo, and a parse failure is logged while the load still succeeds.
        int link = Utils.readInputStreamInt(input, bs);
        if (link == Material.noteLinkFlag()) {
            try {
                Object linkObject = Utils.stringToGson(Utils.readInputStreamString(input), NoteMaterialInfo.class);
                if (linkObject != null && linkObject instanceof NoteMaterialInfo) {
                    noteMaterialInfo = (NoteMaterialInfo) linkObject;
                }
            } catch (Exception e) {
                XLog.error(getName() + " no links info");
            }

        }

        return true;
    }

    @Override
    public synchronized boolean writeObject(DataWriter output) throws IOException {
        ensureUpdated();

        // Always writes the latest layout, which readObject reads in its version 20210812 branch.
        int version = 20210812;
        Utils.writeToStream(version, output);
        // The material id is copied into penInfo first so the JSON carries it and readObject can
        // restore it with setId.
        penInfo.id = getId();

        String penName = Utils.gsonToString(penInfo);
        Utils.writeOutputStreamString(output, penName);

        List<PenDataPoint> tempPoints;
        // The copy taken under the list lock keeps the count and the written points from the same
        // moment.
        synchronized (points) {
            tempPoints = new ArrayList<PenDataPoint>(points);
        }

        Utils.writeToStream(tempPoints.size(), output);

        // Points, order, group and the bottom flag are collected in memory and written as one
        // block, matching the single read in readObject.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int length = tempPoints.size();
        for (int i = 0; i < length; i++) {
            PenDataPoint p = tempPoints.get(i);
            if (p == null) {
                continue;
            }

            if (Utils.isFloatEqual(0, p.pointX) && Utils.isFloatEqual(0, p.pointY)) {
                XLog.dbg("WRITE: ZERO");
            }
            Utils.writeToStream(p.pointX, bos);
            Utils.writeToStream(p.pointY, bos);
        }
        Utils.writeToStream(order, bos);
        Utils.writeToStream(group, bos);
        Utils.writeToStream(penInfo.isBottom() ? 1 : 0, bos);

        output.write(bos.toByteArray());

        boolean hasNoteLink = noteMaterialInfo != null;
        // Zero marks the absence of a link; a link flag is followed by the link's JSON.
        int linkFlag = hasNoteLink ? noteLinkFlag() : 0;
        Utils.writeToStream(linkFlag, output);
        if (hasNoteLink) {
            String noteLinkName = Utils.gsonToString(noteMaterialInfo);
            Utils.writeOutputStreamString(output, noteLinkName);
        }
        return true;
    }

    @Override
    public Rect rect() {
        int pointCount = getPointCount();
        // A single point has no segment to size a rectangle, so one is made by PanelUtils.newRect
        // from the point and the stroke width.
        if (pointCount == 1) {
            PenDataPoint p = points.get(0);
            return PanelUtils.newRect((int) p.pointX, (int) p.pointY, (int) getStrokeWidth(), (int) getStrokeWidth());
        }
        // Cached bounds are returned as a copy, so callers may change the result.
        if (bounds != null && !bounds.isEmpty()) {
            return new Rect(bounds);
        }

        ensureUpdated();
        if (bounds == null) {
            bounds = new Rect();
        }
        if (!bounds.isEmpty()) {
            return new Rect(bounds);
        }

        // Last resort when the bounds are still empty: union the per-point rectangles and store
        // the result back. With no points the result is an empty rectangle.
        Rect bounds = new Rect();
        for (PenDataPoint p : points) {
            if (p != null && p.bounds != null) {
                bounds.union(p.bounds);
            }
        }
        this.bounds.set(bounds);
        return bounds;
    }

    public final void initialize() {
        // Runs at the end of each constructor, after the fields set there, so every pen starts
        // with an empty point list and empty bounds.
        bounds = new Rect();
        points = new ArrayList<PenDataPoint>();
    }

    public static class PenPoint {
    }


    /**
     * Reconfigures the caller's Paint; round caps and joins are set only when
     * PaintView.isAccelerate() is false, whereas createPaint always sets them.
     */
    public static Paint configurePaint(PenInfo mPenInfo, Paint paint) {
        PenAction.initPaint(paint);
        paint.setColor(mPenInfo.color);
        paint.setStrokeWidth(mPenInfo.width);
        paint.setAlpha(mPenInfo.alpha);
        paint.setAntiAlias(true);
        paint.setDither(true);
        if (!PaintView.isAccelerate()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        return paint;
    }

    public static Paint createPaint(PenInfo mPenInfo) {
        Paint paint = new Paint();
        PenAction.initPaint(paint);
        paint.setColor(mPenInfo.color);
        paint.setStrokeWidth(mPenInfo.width);
        paint.setAlpha(mPenInfo.alpha);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public static void drawWithEffect(Canvas canvas, ShapeMatrix shapeMatrix, Path path, Paint paint, boolean isCover) {
        Path newPath = new Path(path);

        float scaleW = shapeMatrix.scaleX;
        float scaleH = shapeMatrix.scaleY;
        float transX = shapeMatrix.offsetX;
        float transY = shapeMatrix.offsetY;

        Matrix m = new Matrix();
        // Only copies of the path and paint are changed, never the arguments.
        Paint tempPaint = new Paint(paint);
        RectF bounds = new RectF();
        RectF translate = new RectF();
        newPath.computeBounds(bounds, true);
        // Same net mapping as drawStroke, x' = scaleX*x - offsetX, but the pivot comes from the
        // path's own bounds.
        translate.left = bounds.left * scaleW - bounds.left - transX;
        translate.top = bounds.top * scaleH - bounds.top - transY;
        m.setTranslate(translate.left, translate.top);
        m.preScale(scaleW, scaleH, bounds.left, bounds.top);

        newPath.transform(m);

        // Cover mode draws a white stroke and then a red one with a 25-pixel outer blur and
        // 10-pixel rounded corners, so the red shows only as a glow around the white; the width is
        // not scaled in this branch.
        if (isCover) {
            float safeAreaWidth = tempPaint.getStrokeWidth();
            tempPaint.setAntiAlias(true);
            tempPaint.setColor(Color.WHITE);
            canvas.drawPath(newPath, tempPaint);
            tempPaint.setColor(Color.RED);
            tempPaint.setPathEffect(new CornerPathEffect(10));
            BlurMaskFilter inner = new BlurMaskFilter(25, BlurMaskFilter.Blur.OUTER);
            tempPaint.setMaskFilter(inner);
            canvas.drawPath(newPath, tempPaint);
        } else {
            // Only the horizontal scale is applied to the width.
            tempPaint.setStrokeWidth(scaleW * tempPaint.getStrokeWidth());
            canvas.drawPath(newPath, tempPaint);
        }
    }

    /**
     * <p>Draw scaled path to the canvas.</p>
     *
     * @param canvas      The canvas to draw.
     * @param shapeMatrix The shape matrix.
     * @param path        The path.
     * @param paint       The paint.
     */
    public static void drawScaledPath(Canvas canvas, ShapeMatrix shapeMatrix, Path path, Paint paint) {
        Path newPath = new Path(path);

        float scaleW = shapeMatrix.scaleX;
        float scaleH = shapeMatrix.scaleY;
        float transX = shapeMatrix.offsetX;
        float transY = shapeMatrix.offsetY;

        Matrix m = new Matrix();
        Paint tempPaint = new Paint(paint);
        RectF bounds = new RectF();
        RectF translate = new RectF();
        // As in drawWithEffect, the pivot cancels out and points map to x' = scaleX*x - offsetX,
        // y' = scaleY*y - offsetY; the width again follows scaleX alone.
        newPath.computeBounds(bounds, true);
        translate.left = bounds.left * scaleW - bounds.left - transX;
        translate.top = bounds.top * scaleH - bounds.top - transY;
        m.setTranslate(translate.left, translate.top);
        m.preScale(scaleW, scaleH, bounds.left, bounds.top);

        newPath.transform(m);
        tempPaint.setStrokeWidth(scaleW * tempPaint.getStrokeWidth());
        canvas.drawPath(newPath, tempPaint);
    }

    /**
     * Treats (a,b)-(c,d) and (e,f)-(g,h) as lines, finds their crossing by Cramer's rule and
     * accepts it when it lies inside both segments' bounding boxes with one unit of slack; a zero
     * denominator means parallel or collinear lines and returns false. For (0,0)-(10,10) and
     * (0,10)-(10,0): denom = -200, u1 = 0, u2 = -100, giving x = y = 5, inside both boxes, so
     * true.
     */
    public static boolean segmentsIntersect(int a, int b, int c, int d, int e, int f, int g, int h) {
        int d1 = a - c;
        int d2 = e - g;
        int d3 = b - d;
        int d4 = f - h;
        long denom = d1 * d4 - d3 * d2;
        if (denom != 0) {
            long u1 = a * d - b * c;
            long u2 = e * h - f * g;
            int x = (int) ((u1 * d2 - d1 * u2) / denom);
            int y = (int) ((u1 * d4 - d3 * u2) / denom);
            if (x + 1 >= Math.min(a, c) && x - 1 <= Math.max(a, c) && x + 1 >= Math.min(e, g)
                    && x - 1 <= Math.max(e, g)) {
                if (y + 1 >= Math.min(b, d) && y - 1 <= Math.max(b, d) && y + 1 >= Math.min(f, h)
                        && y - 1 <= Math.max(f, h)) {
                    return true;
                }
            }
        }
        return false;
    }

}
