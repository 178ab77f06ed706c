/*
 * Steel-pen stroke material. It keeps a list of inherited pen points (x, y, width) and turns them
 * into one filled outline built from left and right contour points. It also draws, serializes,
 * splits, transforms and exports that outline. Points arrive from readFromStream,
 * readLegacyStream, appendPoint or splitByRegion. resetPathState replays every point pair through
 * drawRangeScaled and computeSegment to refill pathState, and then finishCurve hands off to
 * buildPath, which writes the cached Path and the bounds. drawPath calls ensurePath first, so a
 * stroke loaded with enabled false builds its outline on its first draw. The static fields (last
 * shape matrix, cached matrix, snapshot counters) are shared by every instance.
 */
package app.paint.steel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteLinks;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.gson.material.FunPenInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.LeastSquareMethod;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import bezier.BezierCurve;
import app.ocr.PdfRenderer;
import java.awt.geom.AffineTransform;
import java.awt.Color;
import binary.DataReader;
import binary.DataWriter;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;

/**
 * Relies on inherited state that it reads and writes directly: points, enabled, segmentState,
 * curve, penInfo, id, order, group and panelManager.
 */
public class SteelPen2 extends PenStroke {

    public static List<Path> tempPaths = new ArrayList<Path>();
    /**
     * Last shape matrix seen by drawRangeScaled; cachedMatrix is only rebuilt when a different
     * matrix arrives, and being static it is shared across all strokes.
     */
    public static ShapeMatrix tempShapeMatrix = new ShapeMatrix();
    /**
     * Screen mapping built by drawRangeScaled: x becomes x*scaleX - offsetX and y becomes y*scaleY
     * - offsetY.
     */
    public static Matrix cachedMatrix = new Matrix();
    public static float defaultScale = 1.0f;
    public static List<PointF> tempPoints = new ArrayList<PointF>();
    public static boolean debugFlag = false;

    //快照时记下的状态
    public static int savedPointCount = -1;
    /**
     * These counters are static, so only one snapshot exists across all instances. A
     * savedPointCount of -1 means no snapshot is pending, and restoreSnapshot sets it back to -1
     * once applied.
     */
    public static int savedPathCount = -1;
    public static int savedIndex = -1;

    /**
     * Optional link data; writeToStream only writes its JSON when this is non-null, and
     * readFromStream only fills it for version 19 or later.
     */
    public NoteMaterialInfo noteInfo = null;
    /**
     * Contour state: left and right outline points, extra corner points and the corner scan start
     * index. It is null until computeSegment or buildPath creates it, and a buildPath with
     * fromSplit true sets it back to null.
     */
    public BezierState pathState = null;
    /**
     * An empty rect here means unknown: getBounds recomputes it from the points and stores the
     * result.
     */
    public Rect cachedBounds = new Rect();
    /**
     * Outline path handed out by getPath and filled by buildPath; it is created lazily with
     * winding fill.
     */
    public Path pathCache = null;
    /**
     * Copy of the outline taken on the first transform call; every later transform maps from this
     * copy, so matrices are absolute rather than cumulative.
     */
    public Path basePath = null;
    /**
     * When true, drawRangeScaled skips both the index range check and the matrix caching.
     */
    public boolean isPreview = false;
    /**
     * Bounds captured on the first transform call; later transforms map this rect, not the current
     * bounds.
     */
    public Rect cachedRect = null;

    public SteelPen2(Context context, PanelManager panelManager) {
        super(context, panelManager);
    }

    /**
     * Builds the stroke and applies the given pen info before any points are added.
     */
    public SteelPen2(Context context, PanelManager panelManager, PenInfo pi) {
        super(context, panelManager);
        setPenInfo(pi);
    }

    /**
     * Coordinates are truncated to int before the test, and Android's Rect.contains excludes the
     * right and bottom edges. For example, (9.7, 3.2) becomes (9, 3) and lies inside (0,0,10,10),
     * but x = 10 would not.
     */
    public static boolean isPointInRect(PenPoint point, Rect rect){
        return rect.contains((int)point.x, (int)point.y);
    }

    public Paint createPaint(PenInfo second) {
        return Pen.createPaint(second);
    }

    /**
     * Rebuilds the contour lists by replaying every point. Existing lists are cleared; a missing
     * state is replaced by a new one. Each i is fed to drawRangeScaled as the pair (i, i+1). The
     * last call has end == size, so it returns without work. Three points therefore produce
     * segments (0,1) and (1,2) only. It is synchronized so that two rebuilds on one stroke cannot
     * interleave their additions to pathState.
     */
    public final synchronized void resetPathState(){
        BezierState state = pathState;
        if(state == null){
            pathState = new BezierState();
        }

        if(state != null){
            if(state.leftPoints != null){
                state.leftPoints.clear();
            }
            if(state.rightPoints != null){
                state.rightPoints.clear();
            }
            if(state.extraPoints != null){
                state.extraPoints.clear();
            }
            state.startIndex = 0;
        }

        // Set before the empty check, so even a stroke with no points counts as built.
        enabled = true;

        int cnt = points.size();
        if(cnt <= 0) return;

        PenPoint pp = points.get(0);
        //最开始的点由于没有行笔速度，需要先赋一个值
        float r = getHalfWidth();
        // Example: with a half width of 4, a first point narrower than 2 is widened via
        // widthFactor, since it has no stroke speed to derive a width from.
        if(pp.width < r / 2) {
            pp.width = PenStroke.widthFactor(getHalfWidth());
        }

        // Passed as the visible width to computeSegment, where it sets the minimum step max(2,
        // width)/10 and part of the returned dirty rect.
        float visibleCx = r;
        ShapeMatrix matrix = new ShapeMatrix();
        for (int i = 0; i < cnt; i++) {
            drawRangeScaled(null, i, i + 1, matrix, visibleCx);
        }

        // Clearing the bounds makes the next getBounds recompute from the points instead of
        // keeping stale bounds from before the rebuild.
        cachedBounds.setEmpty();
    }

    /**
     * Full rebuild: contours are recomputed, then finishCurve(true) runs buildPath with fromSplit
     * true. That path sets bounds from the points and afterwards drops pathState and segmentState.
     */
    public void refreshPath(){
        resetPathState(); //强制重绘所有的状态
        finishCurve(true);
        enabled = true;
    }

    /**
     * Two header forms exist. The literal "1" means a 12-byte binary prefix holding alpha, width
     * and color. Any other header is parsed as FunPenInfo JSON, and if that fails the stream is
     * handed to readLegacyStream. Returns false if any point width exceeds 3000, leaving the
     * points read so far in the list.
     */
    @Override
    public boolean readFromStream(final DataReader dis, MaterialStorageInfoShort h) throws IOException {
        byte[] buf = new byte[4];
        int alpha;
        FunPenInfo funPenInfo;

        if ("1".equals(h.getI())) {
            //前12个字节保存alpha值、笔粗、颜色
            int len = 3 << 2;
            byte[] dr = new byte[len];
            dis.read(dr);

            ByteBuffer bf = ByteBuffer.wrap(dr);

            alpha = bf.getInt();
            penInfo.width = bf.getFloat();
            penInfo.color = bf.getInt();
            funPenInfo = null;
        } else {
            // The header string itself is the JSON; alpha defaults to 255 here and is replaced by
            // the JSON alpha further down.
            Object w = Utils.stringToGson(h.getI(), FunPenInfo.class);
            if (w instanceof FunPenInfo) {
                funPenInfo = (FunPenInfo) w;
                alpha = 255;
            } else {
                return readLegacyStream(dis);
            }
        }

        // In immediate mode the path is built right away and buildPath sets the bounds, so min and
        // max are not tracked during the read.
        boolean c6 = isImmediate();

        int len = Utils.readInputStreamInt(dis, buf);
        float minX = 0, maxX = 0, minY = 0, maxY = 0;

        // The count is capped at 200000 points, so the buffer is at most 200000 * 12 = 2,400,000
        // bytes.
        if (len > 200000) {
            len = 200000;
        }
        // Each point is 12 bytes: x, y and width as floats.
        int st = 3 << 2;
        byte[] dr = new byte[st * len];
        dis.read(dr);

        ByteBuffer mBP = ByteBuffer.wrap(dr);

        for (int i = 0; i < len; i++) {
            PenPoint p1 = new PenPoint();
            p1.x = mBP.getFloat();
            p1.y = mBP.getFloat();
            p1.width = mBP.getFloat();

            // A width over 3000 is treated as a corrupt stream and stops the read with false.
            if (p1.width > 3000) {
                return false;
            }

            // Bounds come from point centres only; stroke width is not added. Points (5,5), (20,2)
            // and (10,30) give the rect (5,2,20,30).
            if (!c6) {
                if (i == 0) {
                    minX = p1.x;
                    maxX = minX;
                    minY = p1.y;
                    maxY = minY;
                } else {
                    if (p1.x < minX) {
                        minX = p1.x;
                    } else if (p1.x > maxX) {
                        maxX = p1.x;
                    }

                    if (p1.y < minY) {
                        minY = p1.y;
                    } else if (p1.y > maxY) {
                        maxY = p1.y;
                    }

                }
            }

            points.add(p1);
        }
        id = Utils.readInputStreamInt(dis, buf);
        // Ids 0 and 255 are replaced with a freshly generated id.
        if (id == 0 || id == 255) {
            id = Material.generateId(panelManager);
        }
        // The version code gates the trailing fields: 17 adds order and group, 18 adds the
        // bottom flag, and 19 adds the optional note-link JSON. writeToStream always writes 19.
        int versionCode = Utils.readInputStreamInt(dis, buf);
        if (versionCode >= 17) {
            order = Utils.readInputStreamInt(dis, buf);
            group = Utils.readInputStreamInt(dis, buf);
        }
        if (versionCode >= 18) {
            penInfo.setBottom(Utils.readInputStreamInt(dis, buf) == 1);
        }
        try {
            if (versionCode >= 19) {
                // The stored flag must equal Material.noteLinkFlag(); any other value means no
                // link JSON follows.
                boolean exists = Utils.readInputStreamInt(dis, buf) == Material.noteLinkFlag();
                if (exists) {
                    String string = Utils.readInputStreamString(dis);
                    final Object o;
                    o = Utils.stringToGson(string, NoteMaterialInfo.class);
                    if (o != null && o instanceof NoteMaterialInfo) {
                        noteInfo = (NoteMaterialInfo) o;
                    }
                }
            }
        } catch(Exception e) {
            XLog.error("steel pen no links info");
        }
        if (!c6) {
            Rect rect = new Rect((int) minX, (int) minY, (int) maxX, (int) maxY);
            setBounds(rect);
        }
        // For the JSON header, color, width and alpha come from the JSON, since the binary prefix
        // was never read in that branch.
        if(funPenInfo != null){
            penInfo.color = funPenInfo.color;
            penInfo.width = funPenInfo.width;
            alpha = funPenInfo.alpha;
        }
        // The overridden setPenType ignores its argument and sets alpha from fast mode; the
        // assignment that follows then overwrites alpha with the value read, so the stored alpha
        // is what remains.
        if (alpha != 255) {
            setPenType(PanelManager.PenType.TYPE_NITE_WRITER);
        } else {
            setPenType(PanelManager.PenType.TYPE_STEEL_PEN);
        }
        penInfo.alpha = alpha;

        // Immediate strokes are built now; otherwise enabled stays false and ensurePath builds on
        // first draw or legacy write.
        if (isImmediate()) {
            resetPathState();
            finishCurve(true);
            enabled = true;
        } else {
            enabled = false;
        }

        return true;
    }

    @Override
    public boolean readLegacyStream(DataReader dis) throws IOException {
        byte[] buf = new byte[4];
        int strokeState = getVersion();
        int alpha = 255;
        int color = 0;
        float width = 0;

        if(strokeState == 0) {
            int len = Utils.readInputStreamInt(dis, buf);
            color = Utils.readInputStreamInt(dis, buf);
            width = Utils.readInputStreamFloat(dis, buf);

            for(int i = 0; i < len; i++) {
                PenPoint p = new PenPoint();
                p.x = Utils.readInputStreamFloat(dis, buf);
                p.y = Utils.readInputStreamFloat(dis, buf);
                p.width = Utils.readInputStreamFloat(dis, buf);
                Utils.readInputStreamInt(dis, buf);
                points.add(p);
            }

            // 旧格式的附加点只读取，不使用
            int dd = Utils.readInputStreamInt(dis, buf);
            for(int i = 0; i < dd; i++) {
                PenPoint p = new PenPoint();
                p.x = Utils.readInputStreamFloat(dis, buf);
                p.y = Utils.readInputStreamFloat(dis, buf);
                Utils.readInputStreamInt(dis, buf);
                Utils.readInputStreamInt(dis, buf);
            }
        } else {
            // These 4 bytes are skipped unread; writeLegacy writes the version int in the matching
            // position.
            dis.read(buf);

            int len = Utils.readInputStreamInt(dis, buf);
            color = Utils.readInputStreamInt(dis, buf);
            width = Utils.readInputStreamFloat(dis, buf);
            alpha = Utils.readInputStreamInt(dis, buf);
            boolean c6 = isImmediate();
            float minX = 0, maxX = 0, minY = 0, maxY = 0;
            for(int i = 0; i < len; i++) {
                PenPoint p = new PenPoint();
                p.x = Utils.readInputStreamFloat(dis, buf);
                p.y = Utils.readInputStreamFloat(dis, buf);

                if(!c6) {
                    if (i == 0) {
                        minX = p.x;
                        maxX = minX;
                        minY = p.y;
                        maxY = minY;
                    } else {
                        if (p.x < minX) {
                            minX = p.x;
                        } else if (p.x > maxX) {
                            maxX = p.x;
                        }

                        if (p.y < minY) {
                            minY = p.y;
                        } else if (p.y > maxY) {
                            maxY = p.y;
                        }
                    }

                    // Called once per point; the call after the last point leaves bounds covering
                    // every point centre.
                    setBounds(new Rect((int)minX, (int)minY, (int)maxX, (int)maxY));
                }

                p.width = Utils.readInputStreamFloat(dis, buf);
                points.add(p);
            }
        }
        PenInfo psp = penInfo;
        psp.color = color;
        psp.width = width;
        if(alpha != 255) {
            setPenType(PanelManager.PenType.TYPE_NITE_WRITER);
        } else {
            setPenType(PanelManager.PenType.TYPE_STEEL_PEN);
        }
        penInfo.alpha = alpha;
        // The paint color is kept in step with penInfo so a paint from getPaint draws in the
        // loaded color.
        Paint p = getPaint();
        p.setColor(color);

        if(isImmediate()) {
            resetPathState();
            finishCurve(true);
            enabled = true;
        } else {
            enabled = false;
        }

        return true;
    }

    /**
     * Turns pathState contours into the cached outline. fromSplit true (from finishCurve(true) and
     * ensurePath) also clears all contour state at the end. forSplitPart true (ensurePath) leaves
     * the bounds empty, so the next getBounds recomputes them. With fewer than two points, or no
     * points list, the path is emptied and nothing else changes.
     */
    public void buildPath(boolean fromSplit, boolean forSplitPart) {
        Rect newBounds = new Rect();
        Path resultPath = getPath();
        if (!fromSplit) {
            resultPath.rewind();
        } else {
            if (pathCache != null) {
                pathCache.rewind();
            } else {
                pathCache = new Path();
                resultPath = pathCache;
            }
        }

        if (points == null) {
            return;
        }
        int cnt = points.size();
        if (cnt <= 1) {
            return;
        }

        BezierState state = this.pathState;
        float visibleCx = getHalfWidth();

        if(state == null) {
            pathState = new BezierState();
            state = pathState;
        }

        float sc = getPenScale();

        // Outline geometry is only built on pads; elsewhere the method only unions the point rects
        // into the bounds.
        boolean be = isBezierMode();
        if(PaintView.isPad()) {
            // The loops work on copies of the contour lists taken here, so later changes to
            // pathState during this call don't alter their indexing.
            List<PointF> llxc = new ArrayList<>(state.leftPoints);
            int ll = llxc.size();
            int z = points.size();

            // This reduces to "no left contour points but at least one input point", which
            // triggers a full rebuild through refreshPath.
            if((ll <= 0 || z <= 0) && z >= 1) {
                refreshPath();
            }

            PointF r;
            float singleX = 0;
            float singleY = 0;

            if(ll > 0) {
                r = llxc.get(0);
                resultPath.moveTo(r.x, r.y);
                singleX = r.x;
                state.startX = singleX;
                state.startY = singleX;
                singleY = r.y;
                state.endY = singleY;
                state.endX = singleY;
            }

            // 左侧轮廓
            for (int i = 1; i < ll; i++) {
                r = llxc.get(i);
                float ctrlx = singleX + (r.x - singleX) * 0.4f;
                float ctrly = singleY + (r.y - singleY) * 0.4f;
                state.ctrlX1 = ctrlx;
                state.ctrlY1 = ctrly;
                ctrlx = singleX + (r.x - singleX) * 0.5f;
                ctrly = singleY + (r.y - singleY) * 0.5f;
                state.ctrlX2 = ctrlx;
                state.ctrlY2 = ctrly;
                resultPath.quadTo(state.ctrlX1, state.ctrlY1, ctrlx, ctrly);
                singleX = r.x;
                singleY = r.y;
            }

            List<PointF> gg = new ArrayList<>(state.rightPoints);
            int maxSize = gg.size();

            // With no right contour the method returns before setBounds, leaving the open left
            // edge in the path and the bounds unchanged.
            if(maxSize == 0) {
                return;
            }

            // 右侧轮廓，反向连接回起点
            for (int i = maxSize - 1; i > 0; i--) {
                r = gg.get(i);
                float ctrlx = singleX + (r.x - singleX) * 0.4f;
                float ctrly = singleY + (r.y - singleY) * 0.4f;
                state.ctrlX1 = ctrlx;
                state.ctrlY1 = ctrly;
                ctrlx = singleX + (r.x - singleX) * 0.5f;
                ctrly = singleY + (r.y - singleY) * 0.5f;
                state.ctrlX2 = ctrlx;
                state.ctrlY2 = ctrly;

                resultPath.quadTo(state.ctrlX1, state.ctrlY1, ctrlx, ctrly);

                singleX = r.x;
                singleY = r.y;
            }

            r = gg.get(0);
            float ctrlx = singleX + (r.x - singleX) * 0.4f;
            float ctrly = singleY + (r.y - singleY) * 0.4f;
            state.ctrlX1 = ctrlx;
            state.ctrlY1 = ctrly;
            state.ctrlX2 = r.x;
            state.ctrlY2 = r.y;
            resultPath.quadTo(ctrlx, ctrly, r.x, r.y);
            resultPath.close();

            Math.min(maxSize, 25);

            // Tail caps: circles are placed at the centres between matching left and right points
            // for indices pj down to dr+1. A circle is added when the point lies within 1.5 times
            // the width of point dr-1 from the last point, or (in bezier mode) for the last two
            // indices. With maxs = 30, dr = 17; with maxs = 15, the half-size rule gives dr = 7.
            final int SMOOTH_RANGE = 10;
            int lrs = state.rightPoints.size();
            int lrf = state.leftPoints.size();
            int maxs = Math.min(Math.min(points.size(), lrs), lrf);

            if(maxs > 3) {
                int sp = SMOOTH_RANGE;
                int dr = maxs - sp - 3;
                if(maxs < (sp << 1) )
                    dr = maxs / 2;
                if(dr < 0)
                    dr = 0;
                PenPoint last = points.get(maxs - 1);
                PenPoint first = points.get(dr - 1);
                double max = first.width * 1.5f;
                int pj = maxs - (isBezierMode() ? 1 : 2);

                for (int i = pj; i > dr && i >= 0; i--) {
                    PenPoint c = points.get(i);
                    PointF r1 = gg.get(i);
                    PointF l = llxc.get(i);
                    if (isBezierMode() && i >= maxs - 2 || !(Utils.pointDistanceC(last, c) > max)) {
                        // Radius is 0.8 × half width in bezier mode, otherwise 0.45 × the
                        // left-to-right distance, then multiplied by the pen scale.
                        resultPath.addCircle((r1.x + l.x) / 2, (r1.y + l.y) / 2,
                                (isBezierMode() ? getHalfWidth() * 0.8f : (float) (Utils.pointDistance(r1, l) * 0.45f)) * sc, Path.Direction.CCW);
                    }
                }
            }

            // Start caps: among the first 10 points, circles are added while each stays within 4 ×
            // half width of the first point (12 for a half width of 3). The loop stops at the
            // first point farther out.
            final float limit = 4.0f * visibleCx;
            PenPoint ppStart = points.get(0);
            for (int i = 0; i < maxs; i++) {
                PenPoint p = points.get(i);
                PointF r1 = gg.get(i);
                PointF l = llxc.get(i);
                float x = (r1.x + l.x) / 2;
                float y = (r1.y + l.y) / 2;
                boolean should = false;

                if(i < 10) {
                    if(Utils.pointDistanceC(p, ppStart) > limit) {
                        break;
                    } else { //距离起始点较近时补圆
                        should = true;
                    }
                } else {
                    // From index 10 on, a circle is added where the path turns between -30 and 140
                    // degrees (or the angle is undefined) and the point is under 4 units from
                    // point i-2, which fills slow or turning spots.
                    PenPoint last = points.get(i - 4);
                    PenPoint llk = points.get(i - 2);
                    float angle = (float) PathPrediction.angleBetween2Lines(last.x, last.y, llk.x, llk.y, x, y);

                    if (((angle > -30 && angle < 140) || Float.isNaN(angle)) && Utils.pointDistanceC(p, llk) < 4) {
                        should = true;
                    }

                }

                if(should) {
                    resultPath.addCircle(x, y,
                            (be? visibleCx * 0.8f : (float) (Utils.pointDistance(r1, l) * 0.45f)) * sc, Path.Direction.CCW);
                }
            }

            // 拐角处补圆
            if(z > 5) {
                // The scan needs ik-2 and ik-1 to be valid indices, so it never starts below 4.
                if (state.startIndex < 4) {
                    state.startIndex = 4;
                }

                int gap = 2;
                int size = points.size();
                if (fromSplit) {
                    size -= 10; //为笔迹预留轨迹
                }
                for (int ik = state.startIndex; ik < size; ik ++) {
                    PenPoint c = points.get(ik - 1);
                    PenPoint b = points.get(ik);
                    double angle = PathPrediction.angleBetween2LinesC(points.get(ik - gap), c, b);
                    int ll1 = 1;
                    // An undefined angle (for example from repeated points) is retried with
                    // earlier reference points until one gives a number or the index reaches 1.
                    while ((Double.isNaN(angle)) && ik - gap - ll1 > 0) {
                        angle = PathPrediction.angleBetween2LinesC(points.get(ik - gap - ll1), c, b);
                        ll1++;
                    }
                    if(Utils.pointDistanceC(c, b) < 0.001) {
                        state.lastAngle = angle;
                    } else if(state.skipFlag && (Double.isNaN(angle) || angle < 165)) {
                        state.extraPoints.add(b);
                        state.lastAngle = Double.NaN;
                    } else {
                        state.lastAngle = angle;
                    }
                }
                int count = 10; //为笔迹预留轨迹
                // Only the last 10 points are rescanned on the next build; with 25 points the next
                // scan starts at 15, and the start never goes below 0.
                state.startIndex = points.size() - count;
                if(state.startIndex < 0) state.startIndex = 0;
            }

            for(PenPoint o : state.extraPoints) {
                resultPath.addCircle(o.x, o.y, o.width * 0.6f * sc, Path.Direction.CCW);
            }

            // After a rebuild from split or refresh, bounds are taken per point: stored extra
            // bounds narrower than 500 are used, otherwise the point rect. Then every contour list
            // and both states are dropped so the next build starts clean.
            if(fromSplit) {
                if(!forSplitPart) {
                    for (int i = 0; i < points.size(); i++) {
                        PenPoint p = points.get(i);
                        if(p.hasBounds() && p.getExtra().bounds != null && p.getExtra().bounds.width() < 500){
                            newBounds.union(p.getExtra().bounds);
                        }
                        else{
                            newBounds.union(p.getBoundingRect());
                        }
                    }
                }
                state.leftPoints.clear();
                state.rightPoints.clear();
                state.extraPoints.clear();
                state.startIndex = 0;
                this.segmentState = null;
                pathState = null;
            }
        } else {
            // Non-pad devices keep no outline; the bounds are just the union of each point's rect.
            for (int i = 0; i < cnt; i++) {
                Rect r1 = points.get(i).getBoundingRect();
                newBounds.union(r1);
            }
        }

        setBounds(newBounds);
    }

    /**
     * 返回所有点的bounds
     */
    @Override
    public Rect getBounds() {
        // An empty or null point list yields an empty rect.
        if(points == null || points.isEmpty()){
            return new Rect();
        }
        if(points.size() <= 1) {
            final PenPoint p = points.get(0);
            int x = (int) p.x;
            int y = (int) p.y;
            int r = (int) p.width;
            return PanelUtils.newRect(x, y, r, r);
        }

        // Computed only when the cache is empty, preferring each point's stored extra bounds when
        // under 500 wide. The result is returned as a new Rect, so callers can't modify the cache.
        if (cachedBounds.isEmpty()) {
            Rect r = new Rect();
            PenPoint polygonPoint = points.get(0);
            if(polygonPoint.hasBounds() && polygonPoint.getExtra().bounds != null && polygonPoint.getExtra().bounds.width() < 500){
                r.set(polygonPoint.getExtra().bounds);
            }
            else{
                r.set(polygonPoint.getBoundingRect());
            }
            for (int i=1;i<points.size();i++) {
                polygonPoint = points.get(i);
                if(polygonPoint.hasBounds() && polygonPoint.getExtra().bounds != null && polygonPoint.getExtra().bounds.width() < 500){
                    r.union(polygonPoint.getExtra().bounds);
                }
                else{
                    r.union(polygonPoint.getBoundingRect());
                }
            }
            cachedBounds.set(r);
        }

        return new Rect(cachedBounds);
    }

    /**
     * Writes 12 bytes per point (x, y, width) through one buffered write. When the pen scale isn't
     * 1, widths are multiplied by it, so width 3 at scale 2 is stored as 6.
     */
    public final void writePoints(final DataWriter tempBuffer) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        float scale = getPenScale();
        if(Utils.isFloatEqual(1, scale)) {
            for (PenPoint p : points) {
                stream.write(Utils.floatToByte(p.x));
                stream.write(Utils.floatToByte(p.y));
                stream.write(Utils.floatToByte(p.width));
            }
        } else {
            for (PenPoint p : points) {
                stream.write(Utils.floatToByte(p.x));
                stream.write(Utils.floatToByte(p.y));
                stream.write(Utils.floatToByte(p.width * scale));
            }
        }
        tempBuffer.write(stream.toByteArray());
    }

    @Override
    public void setColor(int color) {
        penInfo.color = color;
    }

    @Override
    public void setBounds(Rect newBounds) {
        cachedBounds.set(newBounds);
    }

    @Override
    public void setPenType(PanelManager.PenType penType) {
        if(isFastMode()) {
            penInfo.alpha = 120;
        } else {
            penInfo.alpha = 255;
        }
    }

    @Override
    public boolean splitByRegion(Rect insertRect, Rect insertRectEx, Region r,
                               List<Material> output_discardedParts, List<Action> history, boolean trace, int deltaX, int deltaY) {
        int cnt = points.size();
        if(cnt == 0){
            return false;
        }

        PenPoint polygonPoint = points.get(0);
        new Rect(insertRectEx);
        insertRectEx.union(insertRect);

        int firstIndex = 0;

        // A first point inside the region is dropped; a stroke of that single point reports a
        // change without producing any piece.
        if(r.contains((int) (polygonPoint.x - deltaX), (int) (polygonPoint.y - deltaY))){
            if(cnt == 1){
                return true;
            }
            firstIndex = 1;
        }

        boolean changed = firstIndex != 0;

        Rect splitBounds = new Rect();
        PenPoint s = null;

        for (int i=1;i<cnt;i++) {
            PenPoint pp = points.get(i);
            // A segment from point i-1 to point i crosses the rect. If the current run begins at
            // i, the run just moves forward. If the run has more than one point, points
            // firstIndex..i-1 become a new piece.
            if( PanelUtils.isLineIntersectRect(points.get(i-1), pp, insertRectEx)) {
                if (firstIndex == i) {
                    changed = true;
                    firstIndex++;
                    continue;
                }

                if (i - firstIndex > 1) {
                    FunPen c = new FunPen(panelManager, penInfo, new ArrayList<Action>(history));
                    SteelPen2 p = new SteelPen2(panelManager.getContext(), panelManager, c.getPenInfo());

                    //第一个点
                    splitBounds.setEmpty();

                    // The exit point saved from the previous cut is prepended when it lies more
                    // than 2 units from the run's first point, so the piece starts at the rect
                    // edge.
                    if(s != null && Utils.pointDistanceC(s, points.get(firstIndex)) > 2) {
                        PenPoint r1 = s.clone();
                        p.points.add(r1);
                        s = null;
                    }

                    for (int j = firstIndex; j < i; j++) {
                        PenPoint r1 = points.get(j).clone();

                        splitBounds.union(r1.getBoundingRect());
                        p.points.add(r1);
                    }

                    //分割第一节
                    if(i > 0){
                        // Samples the curve toward point i in t steps of 4/distance, roughly every
                        // 4 units: a 40-unit segment gives steps of 0.1. The first sample inside
                        // the rect becomes the piece's end point and takes point i's width and
                        // radius.
                        BezierCurve bc = new BezierCurve();
                        PenPoint pA = points.get(i-1).clone();
                        PenPoint pB = pp;
                        bc.setEndpoints(pA, pB.clone());
                        float dis = (float)Utils.pointDistanceC(pA, pB);
                        float pi = 1/dis * 4;
                        PenPoint cc = points.get(i);
                        bc.setControl(cc.clone());
                        float  p1 = 0;
                        PenPoint dest = null;
                        while(p1 < 1f){
                            PenPoint r1 = bc.pointAt(p1);
                            if(isPointInRect(r1, insertRectEx)){
                                dest = r1;
                                break;
                            }
                            p1 += pi;
                        }
                        if(dest != null){
                            dest.width = pp.width;
                            if(pp.hasTransform()) {
                                if (pp.getExtra().transform != null && dest.getExtra().transform != null) {
                                    dest.getExtra().transform.radius = pp.getExtra().transform.radius;
                                }
                            }
                            p.points.add(dest);
                        }
                        s = null;
                    }

                    //分割第二节
                    if( i + 1 < cnt) {
                        // Samples from point i toward the midpoint with point i+1. The first
                        // sample after t = 0 that lies outside the rect is kept in s as the start
                        // of the next piece. If that chord is under 1 dp in pixels, sampling
                        // begins at t = 0.99.
                        BezierCurve b = new BezierCurve();
                        PenPoint next = points.get(i+1).clone();
                        next.x = (pp.x + next.x)/2;
                        next.y = (pp.y + next.y)/2;
                        b.setEndpoints(pp, next);

                        float dis = (float)Utils.pointDistanceC(next, pp);
                        float pi = 1/dis * 4;
                        b.setControl(points.get(i + 1));
                        b.prepare();
                        float p1 = 0;
                        if(dis < Utils.dpiTopixel(panelManager.getContext(), 1)){
                            p1 = 0.99f;
                        }
                        for (; p1 < 1; p1 += pi) {
                            PenPoint r1 = b.pointAt(p1);
                            if(!isPointInRect(r1, insertRectEx)) {
                                if (!Utils.isFloatEqual(0, p1)) {
                                    s = r1;
                                    break;
                                }
                            }
                        }
                    }

                    // Each piece is built immediately with the same pen scale, so it can be drawn
                    // without a lazy rebuild.
                    p.setBounds(splitBounds);
                    p.setScale(getPenScale());
                    p.resetPathState();
                    p.finishCurve(true);
                    p.enabled = true;

                    c.setContent(p);

                    output_discardedParts.add(c);
                }

                firstIndex = i + 1;
                changed = true;
            }
        }

        int cj = points.size();
        // The points after the last crossing form the final piece. If earlier pieces exist and
        // firstIndex > 2, it starts one point earlier to overlap them. If nothing was cut yet and
        // no exit point is saved, an entry point is estimated on a curve near firstIndex and the
        // start also moves back by one.
        if(changed && firstIndex < cj){
            FunPen c = new FunPen(panelManager, penInfo, new ArrayList<Action>(history));
            SteelPen2 p = new SteelPen2(panelManager.getContext(), panelManager, c.getPenInfo());
            splitBounds.setEmpty();

            if(firstIndex > 2 && !output_discardedParts.isEmpty()) {
                firstIndex--;
            } else if(s == null && output_discardedParts.isEmpty() && cj > 1) {
                BezierCurve b = new BezierCurve();
                int p1 = firstIndex > 2 ? firstIndex - 2 : firstIndex;
                if(p1 >= points.size() - 2) {
                    p1 = points.size() - 2;
                }
                PenPoint pA = points.get(p1);
                PenPoint pB = points.get(p1 + 1).clone();
                b.setEndpoints(pA, pB);
                float dis = (float)Utils.pointDistanceC(pB, pA);
                float pi = 1/dis * 4;

                //没有后续点时，用最小二乘拟合出控制点
                if(cj <= p1 + 2) {
                    final int cc = 5;
                    double[] px = new double[cc];
                    double[] py = new double[cc];
                    p1 = 0;
                    for (float kk = 0; kk < 1; kk += 0.19) {
                        PenPoint ass = b.pointAt(kk);
                        if(p1 < cc) {
                            px[p1] = ass.x;
                            py[p1] = ass.y;
                            p1++;
                        } else {
                            break;
                        }
                    }

                    float xk = (float) (px[4] - px[3]);
                    float yk = (float) (py[4] - py[3]);
                    LeastSquareMethod ls = new LeastSquareMethod(px, py, 2);
                    p1 = Math.abs(cc);
                    if (Math.abs(xk) > Math.abs(yk)) {
                        double ass = ls.fit(pA.x + xk);
                        b.setPoint(pA.x + xk, (float) ass, pA.width);
                    } else {
                        double ass = ls.solve(pA.y + yk);
                        b.setPoint((float) ass, pA.y + yk, pA.width);
                    }
                } else {
                    b.setControl(points.get(p1 + 2));
                }

                float kk = 0;
                for (kk = 0; kk < 1; kk += pi) {
                    PenPoint pt = b.pointAt(kk);
                    if(!isPointInRect(pt, insertRectEx)) {
                        if (!Utils.isFloatEqual(0, kk)) {
                            s = pt;
                            break;
                        }
                    }
                }
                firstIndex--;
            }

            // As with the middle pieces, the saved exit point is only prepended when it is more
            // than 2 units from the first copied point.
            if(s != null && Utils.pointDistanceC(s, points.get(firstIndex)) > 2) {
                PenPoint pt = s.clone();
                p.points.add(pt);
                s = null;
            }

            for (int i1 = firstIndex; i1 < cj; i1++) {
                PenPoint pt = points.get(i1).clone();

                splitBounds.union(pt.getBoundingRect());
                p.points.add(pt);
            }

            p.setBounds(splitBounds);
            p.setScale(getPenScale());
            p.resetPathState();
            p.finishCurve(true);
            p.enabled = true;

            c.setContent(p);

            output_discardedParts.add(c);
        }

        return changed;
    }

    @Override
    public String writeToStream(DataWriter tempBuffer) throws IOException {
        // The field order must match readFromStream's "1" branch: alpha, width, color, count,
        // points, id, version 19, order, group, bottom flag, link flag, then the optional link
        // JSON. The returned "1" is the header that branch checks for.
        Utils.writeToStream(getAlpha(), tempBuffer);
        Utils.writeToStream(penInfo.width, tempBuffer);
        Utils.writeToStream(getColor(), tempBuffer);

        Utils.writeToStream(points.size(), tempBuffer);
        writePoints(tempBuffer);

        // An id of 0 is replaced before writing; on reading, ids 0 and 255 are both regenerated.
        if (id == 0) {
            id = Material.generateId(panelManager);
        }
        Utils.writeToStream(id, tempBuffer);
        Utils.writeToStream(19, tempBuffer);
        int la = order;
        Utils.writeToStream(la, tempBuffer);
        Utils.writeToStream(group, tempBuffer);
        // The bottom flag is stored as an int 1 or 0 and read back by comparing with 1.
        int d = penInfo.isBottom() ? 1 : 0;
        Utils.writeToStream(d, tempBuffer);

        // The link flag is noteLinkFlag() when note info exists and 0 otherwise; readFromStream
        // reads the JSON only when the flag equals noteLinkFlag().
        int the = noteInfo != null ? Material.noteLinkFlag() : 0;
        Utils.writeToStream(the, tempBuffer);
        if(noteInfo != null) {
            String right = Utils.gsonToString(noteInfo);
            Utils.writeOutputStreamString(tempBuffer, right);
        }

        return "1";
    }

    @Override
    public boolean writeLegacy(final DataWriter tempBuffer) throws IOException {
        ensurePath();
        final int matchStatus = getVersion();
        tempBuffer.write(Utils.intToByteArray(matchStatus));

        int cnt = points.size();
        tempBuffer.write(Utils.intToByteArray(cnt));
        int color = getColor();
        tempBuffer.write(Utils.intToByteArray(color));

        float visualWidthHalf = penInfo.width;
        tempBuffer.write(Utils.floatToByte(visualWidthHalf));
        tempBuffer.write(Utils.intToByteArray(getAlpha()));

        writePoints(tempBuffer);

        return true;
    }

    @Override
    public void transform(Matrix matrix) {
        float[] kl = new float[2];
        float[] ll = new float[9];
        matrix.getValues(ll);
        Path path = getPath();
        if(cachedRect == null){
            cachedRect = getBounds();
        }

        if(basePath == null){
            basePath = new Path(path);
        }

        Rect bounds = new Rect(cachedRect);
        basePath.transform(matrix, path);
        RectF rf = PanelUtils.rect2RectF(bounds);
        matrix.mapRect(rf);
        setBounds(PanelUtils.rectF2Rect(rf));

        for (PenPoint p : points) {
            if(!p.isTransformed()){
                p.getExtra().transform = new PointTransform(p);
                p.setTransformed(true);
            }

            kl[0] = p.getExtra().transform.x;
            kl[1] = p.getExtra().transform.y;
            matrix.mapPoints(kl);
            p.x = kl[0];
            p.y = kl[1];
            p.width = matrix.mapRadius(p.getExtra().transform.radius);

            RectF rectF = PanelUtils.rect2RectF(p.getExtra().transform.bounds);
            matrix.mapRect(rectF);
            if(p.getExtra().bounds == null){
                p.getExtra().bounds = new Rect();
            }
            p.getExtra().bounds = PanelUtils.rectF2Rect(rectF);
        }

        // With a pen scale other than 1, the mapped path is discarded and the outline is rebuilt
        // from the moved points.
        if(!Utils.isFloatEqual(getPenScale(), 1)) {
            refreshPath();
        }
    }

    @Override
    public Rect drawRange(Canvas canvas, int start, int end, Paint rect, ShapeMatrix sm) {
        Rect b = new Rect();
        while ((++start) <= end) {
            Rect r = drawLastSegment(canvas, start, getPaint(), sm);
            b.union(r);
        }
        return b;
    }

    @Override
    public void ensurePath(){
        if(!enabled) {
            resetPathState();
            buildPath(true, true);
            enabled = true;
        }
    }

    @Override
    public boolean containsRect(Rect range){
        // A single point counts as inside when its centre is; otherwise the whole bounds,
        // including stroke width, must fit inside range.
        if(points.size() == 1){
            PenPoint p = points.get(0);
            return range.contains((int)p.x, (int)p.y);
        }

        return range.contains(getBounds());
    }

    @Override
    public Rect drawRangeScaled(Canvas canvas, int start, int end, ShapeMatrix shapeMatrix, float visibleCx) {
        Rect rect = new Rect();
        if(points == null){
            return rect;
        }

        if(!isPreview) {
            int cnt = points.size();
            // Both indices must be valid points; end == size returns an empty rect, which is how
            // resetPathState's last call becomes a no-op.
            if (start >= cnt || end >= cnt) {
                return rect;
            }
        }

        float minVisibleWidth = visibleCx;
        float scale = shapeMatrix.scaleX;
        //用绘图矩阵的变换替代当前path的变换
        if (!isPreview && !shapeMatrix.mathEquals(tempShapeMatrix)) {
            Matrix sc= new Matrix();

            float sy = shapeMatrix.scaleY;
            float offsetX = shapeMatrix.offsetX;
            float offsetY = shapeMatrix.offsetY;
            RectF rr = new RectF();
            Rect bounds = getBounds();
            rr.left = (bounds.left * scale - bounds.left) - offsetX;
            rr.top = (bounds.top * sy - bounds.top) - offsetY;
            sc.setTranslate(rr.left, rr.top);
            sc.preScale(scale, sy, bounds.left, bounds.top);
            cachedMatrix.set(sc);
        }

        tempShapeMatrix.set(shapeMatrix);
        rect.set(computeSegment(start, end, shapeMatrix, minVisibleWidth));
        return rect;
    }

    @Override
    public void ensureNoteInfo(){
        if(noteInfo == null){
            noteInfo = new NoteMaterialInfo();
            if(noteInfo.link == null){
                noteInfo.link = new NoteLinks();
            }
        }
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix screenMatrix) {
        // Passing no paint makes drawPath create a new paint from the pen info.
        drawPath(canvas, screenMatrix, null);
    }

    @Override
    public void appendPoint(float distance, PenPoint point) {
        getHalfWidth();
        PaintView.isPad();
        if (!(distance < 5.0f) && !(distance < 8.0f)) {
            int order = distance < 10.0f ? -1 : distance == 10.0f ? 0 : 1;
        }
        List<PenPoint> added = new ArrayList<>();
        if (points.size() > 1) {
            float lastX = points.get(points.size() - 1).x;
        }
        int size = points.size();
        float t;
        if (points.size() == 1) {
            t = 0.01f;
        } else {
            t = 0.0f;
        }
        PenPoint last = points.get(size - 1);
        PenPoint prev = null;
        BezierCurve.Anchor start = curve.getStartAnchor();
        BezierCurve.Anchor control = curve.getControlAnchor();
        BezierCurve.Anchor end = curve.getEndAnchor();
        // 沿当前曲线取点，跳过与上一个点过近的点
        for (; t <= 0.8001; t += 0.2f) {
            PenPoint pt = BezierCurve.interpolate(t, start, control, end);
            if (prev == null || !(Utils.pointDistanceC(pt, prev) < 1.0)) {
                pt.width = curve.widthAt(t);
                added.add(pt);
                prev = pt;
            }
        }
        PenPoint tail = BezierCurve.interpolate(0.9f, start, control, end);
        tail.width = curve.widthAt(0.9f);
        added.add(tail);
        // The curve records how many points this call appended, including the 0.9 tail.
        curve.setPointCount(added.size());
        for (PenPoint pt : added) {
            points.add(pt);
        }
    }

    @Override
    public void drawWithPaint(Canvas canvas, ShapeMatrix screenMatrix,
                              boolean round, Paint paint) {
        // Same as draw, but with the caller's paint in place of a new one.
        drawPath(canvas, screenMatrix, paint);
    }

    @Override
    public void exportToPdf(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix matrix, Page page) {
        if (points == null) {
            return;
        }
        int cnt = points.size();
        if (cnt <= 1) {
            return;
        }
        boolean wasEnabled = this.enabled;
        resetPathState();
        Rect newBounds = new Rect();
        pdfCanvas.saveState();
        AffineTransform transform = new AffineTransform();
        // 翻转y轴并按页面高度平移，再套用屏幕的偏移与缩放
        transform.scale(1.0, -1.0);
        transform.translate(0.0, -pageHeight);
        transform.translate(-matrix.offsetX, 0.0);
        transform.scale(matrix.scaleX, matrix.scaleY);
        pdfCanvas.transform(transform);
        pdfCanvas.newPath();
        // While saving a PDF, the color is converted with toGreyAndInverse; otherwise the pen
        // color is used as is.
        if (PdfRenderer.savingPdf) {
            pdfCanvas.setColorFill(new Color(BitmapUtils.toGreyAndInverse(getColor()), true));
        } else {
            pdfCanvas.setColorFill(new Color(getColor(), true));
        }
        PdfGState graphicsState = new PdfGState();
        // Fill and stroke opacity follow the pen alpha, so alpha 120 becomes about 0.47.
        graphicsState.setFillOpacity(getAlpha() / 255.0f);
        graphicsState.setStrokeOpacity(getAlpha() / 255.0f);
        pdfCanvas.setGState(graphicsState);
        BezierState state = pathState;
        if (state == null) {
            state = new BezierState();
            pathState = state;
        }
        getPenScale();
        if (PaintView.isPad()) {
            List<PointF> llxc = new ArrayList<>(state.leftPoints);
            int ll = llxc.size();
            int z = points.size();
            List<Integer> corners = new ArrayList<>();
            List<Integer> skipped = new ArrayList<>();
            float singleX = 0;
            float singleY = 0;
            int prevIndex = -1;
            float lastDistance = 0;
            // 左侧轮廓，过密的点会被跳过，尖角记下来
            for (int i = 0; i < ll; i++) {
                PointF r = llxc.get(i);
                if (r != null) {
                    if (i == 0) {
                        pdfCanvas.moveTo(r.x, r.y);
                        state.startY = state.startX = r.x;
                        state.endX = state.endY = r.y;
                    } else {
                        if (ll - 1 != i) {
                            float distance = (float) Utils.pointDistance(singleX, singleY, r.x, r.y);
                            // From index 4 on, dense contour points are skipped. The threshold
                            // starts at 0.2, or 0.6 if the previous gap was at least 0.2. It is
                            // doubled for nearly straight turns (within 5 degrees of 180) and
                            // multiplied by 1.2 within 10 degrees. Turns sharper than 170 degrees
                            // are recorded as corners with threshold 0. A point is dropped when
                            // 40% of its gap is below the threshold: a gap of 2 gives 0.8, under a
                            // doubled 1.2.
                            if (i >= 4) {
                                PenPoint c = points.get(i - 1);
                                PenPoint b = points.get(i);
                                if (prevIndex >= 0) {
                                    // After a skipped point, the angle's reference point moves one
                                    // index further back than the usual i-3.
                                    prevIndex -= 3;
                                } else {
                                    prevIndex = i - 3;
                                }
                                double angle = PathPrediction.angleBetween2LinesC(points.get(prevIndex), c, b);
                                float threshold = 0.2f;
                                if (!(lastDistance < 0.2f)) {
                                    threshold = 0.6f;
                                }
                                double diff = 180.0 - angle;
                                if (Math.abs(diff) < 5.0) {
                                    threshold *= 2.0f;
                                } else if (!(Math.abs(diff) < 10.0)) {
                                    if (angle < 170.0) {
                                        corners.add(i);
                                        threshold = 0.0f;
                                    }
                                } else {
                                    threshold *= 1.2f;
                                }
                                if (distance * 0.4f < threshold) {
                                    skipped.add(i);
                                    lastDistance = distance;
                                    prevIndex = i;
                                    continue;
                                }
                                lastDistance = distance;
                                prevIndex = -1;
                            }
                        }
                        float ctrlx = (r.x - singleX) * 0.4f + singleX;
                        state.ctrlX1 = ctrlx;
                        float ctrly = (r.y - singleY) * 0.4f + singleY;
                        state.ctrlY1 = ctrly;
                        state.ctrlX2 = singleX + (r.x - singleX) * 0.5f;
                        state.ctrlY2 = singleY + (r.y - singleY) * 0.5f;
                        // The four-argument curveTo draws a cubic whose first control point is the
                        // current point, so the 40% point and the midpoint play the roles of the
                        // quads in buildPath.
                        pdfCanvas.curveTo(ctrlx, ctrly, state.ctrlX2, state.ctrlY2);
                    }
                    singleX = r.x;
                    singleY = r.y;
                }
            }
            new ArrayList<>(state.rightPoints);
            List<PointF> gg = new ArrayList<>(state.rightPoints);
            int maxSize = gg.size();
            int lastIndex = maxSize - 1;
            for (int i = lastIndex; i >= 0; i--) {
                PointF r = gg.get(i);
                // The right side drops the same indices the left pass skipped, except the first,
                // the last and indices below 3, so both edges stay paired.
                if (r != null && (lastIndex == i || i == 0 || i - 3 < 0 || !skipped.contains(i))) {
                    float ctrlx = singleX + (r.x - singleX) * 0.4f;
                    state.ctrlX1 = ctrlx;
                    float ctrly = singleY + (r.y - singleY) * 0.4f;
                    state.ctrlY1 = ctrly;
                    if (i == 0) {
                        state.ctrlX2 = r.x;
                        state.ctrlY2 = r.y;
                    } else {
                        state.ctrlX2 = singleX + (r.x - singleX) * 0.5f;
                        state.ctrlY2 = singleY + (r.y - singleY) * 0.5f;
                    }
                    pdfCanvas.curveTo(ctrlx, ctrly, state.ctrlX2, state.ctrlY2);
                    singleX = r.x;
                    singleY = r.y;
                }
            }
            pdfCanvas.closePath();
            pdfCanvas.fill();
            Math.min(maxSize, 25);
            int lrs = state.rightPoints.size();
            int lrf = state.leftPoints.size();
            Math.min(Math.min(points.size(), lrs), lrf);
            points.get(0);
            if (z > 5) {
                if (state.startIndex < 4) {
                    state.startIndex = 4;
                }
                points.size();
                int size = points.size();
                // Corner indices from the left pass are turned into extra points, then all contour
                // state is cleared so the live path state is not left holding export data.
                for (Integer index : corners) {
                    if (index.intValue() >= 0 && index.intValue() < size) {
                        state.extraPoints.add(points.get(index.intValue()));
                    }
                }
                state.startIndex = points.size();
            }
            for (PenPoint o : state.extraPoints) {
            }
            pdfCanvas.fill();
            state.leftPoints.clear();
            state.rightPoints.clear();
            state.extraPoints.clear();
            state.startIndex = 0;
            segmentState = null;
            pathState = null;
        } else {
            for (int i = 0; i < cnt; i++) {
                newBounds.union(points.get(i).getBoundingRect());
            }
        }
        pdfCanvas.restoreState();
        this.enabled = wasEnabled;
    }

    @Override
    public void clearPoints() {
        enabled = false;
        if(this.points != null){
            this.points.clear();
            this.points = null;
        }

        if (this.pathState != null && this.pathState.extraPoints != null) {
            this.pathState.extraPoints.clear();
            this.pathState.extraPoints = null;
        }

        if (pathCache == null) {
            return;
        }

        this.pathCache.reset();

        pathCache = null;
    }

    @Override
    public float getMiddleRadius(){
        int count = points.size();
        if(count > 10){
            return points.get(count/2).width;
        }
        else{
            return getHalfWidth();
        }
    }

    @Override
    public int getColor() {
        return penInfo.color;
    }

    @Override
    public NoteMaterialInfo getNoteInfo() {
        return noteInfo;
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    @Override
    public Rect drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        return super.drawLine(canvas, x1, y1, x2, y2);
    }

    @Override
    public PanelManager.PenType getPenType() {
        return PanelManager.PenType.TYPE_STEEL_PEN;
    }

    @Override
    public void finishCurve(boolean postProcess) {
        buildPath(postProcess, false);
    }

    //线段是否有点在选中的区域内
    @Override
    public boolean intersectsRegion(Region region) {
        int cnt = points.size();
        if(points.size() == 0){
            return false;
        }

        PenPoint polygonPoint = points.get(0);
        for (int i=0;i<cnt;i++) {
            PenPoint pp = points.get(i);
            if(isPointInRegion(pp, region)){
               return true;
            }
        }

        return false;
    }

    @Override
    public void restoreSnapshot() {
        super.restoreSnapshot();
        if(savedPointCount >= 0) {
            for (int i = points.size() - 1; i >= savedPointCount; i--) {
                points.remove(i);
            }

            if (pathState != null) {
                pathState.skipFlag = true;
                if(pathState.leftPoints.size() == pathState.rightPoints.size()) {
                    for (int i = pathState.leftPoints.size() - 1; i >= savedPathCount; i--) {
                        pathState.rightPoints.remove(i);
                        pathState.leftPoints.remove(i);
                    }
                }
                pathState.startIndex = savedIndex;
            }
            if (segmentState != null) {
                segmentState.restoreState();
            }
        }

        savedPointCount = -1;
    }

    @Override
    public boolean saveSnapshot(){
        super.saveSnapshot();
        savedPointCount = points.size();
        if(pathState != null){
            savedPathCount = pathState.leftPoints.size();
            savedIndex = pathState.startIndex;
            pathState.skipFlag = false;
        } else {
            savedPathCount = 0;
            savedIndex = 0;
        }
        SegmentState state = this.segmentState;
        if(state != null) {
            state.saveState();
        }

        return true;
    }

    @Override
    public boolean intersectsRect(float x1, float y1, float x2, float y2) {
        if(this.points.size() < 1) {
            return false;
        }

        int r1 = (int)x1;
        int r3 = (int)y1;
        int r2 = (int)x2;
        int r4 = (int)y2;
        Rect rect = new Rect();
        if(r1 < r2) {
            rect.left = r1;
            rect.right = r2;
        } else {
            rect.left = r2;
            rect.right = r1;
        }

        if(r3 < r4) {
            rect.top = r3;
            rect.bottom = r4;
        } else {
            rect.top = r4;
            rect.bottom = r3;
        }

        PenPoint first = points.get(0);
        float lastx = first.x;
        float lasty = first.y;
        int ll = -1;

        if(this.points.size() == 1){
            return Rect.intersects(rect, first.getBoundingRect()) || rect.contains(first.getBoundingRect());
        }

        for (PenPoint p : points) {
            ll++;
            if(ll == 0) {
                continue;
            } else {
                if (Pen.segmentsIntersect((int) lastx, (int) lasty, (int) p.x, (int) p.y, r1, r3, r2, r4)) {
                    return true;
                } else {
                    lastx = p.x;
                    lasty = p.y;
                }
            }
        }

        return false;
    }

    // 计算一段的左右轮廓点并加入pathState
    public final Rect computeSegment(int start, int end, ShapeMatrix matrix, float visibleWidth) {
        PenPoint from = points.get(start);
        PenPoint to = points.get(end);
        Rect rect = new Rect();
        if (this.segmentState == null) {
            this.segmentState = new SegmentState();
        }
        float x1 = from.x;
        float y1 = from.y;
        float x2 = to.x;
        float y2 = to.y;
        if (!Float.isNaN(x2) && !Float.isNaN(y2)) {
            PenPoint lastPoint = this.segmentState.lastPoint;
            double distance = Utils.pointDistanceC(lastPoint == null ? from : lastPoint, to);
            float minStep = Math.max(2.0f, visibleWidth) / 10.0f;
            // The first segment (start 0) is never skipped, so every outline starts with its first
            // pair of edge points.
            if (distance < (end > points.size() - 5 || end < 5 ? 0.01f : minStep) && start != 0) {
                return rect;
            }
            SegmentState current = this.segmentState;
            if (current != null) {
                current.lastPoint = to;
            }
            float fromWidth;
            float toWidth;
            if (PenStroke.useRawWidth) {
                fromWidth = from.width;
                toWidth = to.width;
            } else {
                // Unless raw widths are used, widths are scaled by pen scale × 1.2, so width 5 at
                // scale 1 becomes 6.
                float factor = getPenScale() * 1.2f;
                fromWidth = from.width * factor;
                toWidth = to.width * factor;
            }
            if (this.segmentState == null) {
                this.segmentState = new SegmentState();
            }
            SegmentState st = this.segmentState;
            float rightX;
            float leftY;
            float rightY;
            float leftX;
            if (start > 0) {
                rightX = st.rightX;
                leftX = st.leftX;
                rightY = st.rightY;
                leftY = st.leftY;
            } else {
                // For the first segment, outline entries 0 and 1 give the starting right and left
                // edge points.
                List<PointF> outline = SegmentState.computeOutline(x1, y1, x2, y2, fromWidth, toWidth);
                leftX = st.leftX = outline.get(1).x;
                leftY = st.leftY = outline.get(1).y;
                rightX = st.rightX = outline.get(0).x;
                rightY = st.rightY = outline.get(0).y;
            }
            float nextLeftX;
            float nextRightX;
            float nextLeftY;
            float nextRightY;
            // A segment shorter than 0.1 repeats the previous edge points instead of computing
            // edges from a near-zero direction.
            if (distance < 0.1) {
                nextLeftX = st.leftX;
                nextLeftY = st.leftY;
                nextRightX = st.rightX;
                nextRightY = st.rightY;
            } else {
                List<PointF> outline = SegmentState.computeOutline(x1, y1, x2, y2, fromWidth, toWidth);
                nextLeftX = outline.get(2).x;
                nextLeftY = outline.get(2).y;
                nextRightX = outline.get(3).x;
                nextRightY = outline.get(3).y;
                // Non-finite edge coordinates, for example from a degenerate segment, fall back to
                // the segment's end point.
                if (Float.isNaN(nextLeftX) || Float.isInfinite(nextLeftX)) {
                    nextLeftX = to.x;
                }
                if (Float.isNaN(nextLeftY) || Float.isInfinite(nextLeftY)) {
                    nextLeftY = to.y;
                }
                if (Float.isNaN(nextRightX) || Float.isInfinite(nextRightX)) {
                    nextRightX = to.x;
                }
                if (Float.isNaN(nextRightY) || Float.isInfinite(nextRightY)) {
                    nextRightY = to.y;
                }
            }
            if (start == 0) {
                st.lastRightX = rightX;
                st.lastRightY = rightY;
                st.lastLeftX = leftX;
                st.lastLeftY = leftY;
            } else {
                rightX = st.lastRightX;
                leftX = st.lastLeftX;
                rightY = st.lastRightY;
                leftY = st.lastLeftY;
            }
            st.leftX = nextLeftX;
            st.leftY = nextLeftY;
            st.rightX = nextRightX;
            st.rightY = nextRightY;
            st.lastLeftX = nextLeftX;
            st.lastRightX = nextRightX;
            st.lastLeftY = nextLeftY;
            st.lastRightY = nextRightY;
            Rect pointRect = from.getBoundingRect();
            PanelUtils.rectAddWidth(pointRect, (int) (fromWidth / 2.0f));
            if (pathState == null) {
                pathState = new BezierState();
            }
            BezierState state = pathState;
            // The first segment adds both its start and end edge pairs; every later one adds only
            // its end pair.
            if (start == 0) {
                state.leftPoints.add(new PointF(leftX, leftY));
                state.rightPoints.add(new PointF(rightX, rightY));
                state.leftPoints.add(new PointF(nextLeftX, nextLeftY));
                state.rightPoints.add(new PointF(nextRightX, nextRightY));
            } else {
                state.leftPoints.add(new PointF(nextLeftX, nextLeftY));
                state.rightPoints.add(new PointF(nextRightX, nextRightY));
            }
            // The dirty rect is the start point's rect widened by half the stroke width and then
            // by the visible width, with at least 2; a visible width of 2.5 widens by 2.
            PanelUtils.rectAddWidth(pointRect, (int) (visibleWidth < 3.0f ? 2.0f : visibleWidth));
            rect.set(pointRect);
            return rect;
        }
        return rect;
    }

    public final boolean isPointInRegion(PenPoint point, Region region){
        // Coordinates are truncated to int before the region test.
        int x = (int)point.x;
        int y = (int)point.y;
        return region.contains(x, y);
    }

    //是否在区域内
    @Override
    public boolean isInRegion(final PanelManager pl, Region region) {
        region.getBounds();
        int hit = points.size() > 5 ? 2 : 0;
        for (PenPoint pp : points) {
            boolean contains = region.contains((int)pl.toScreenPosX(pp.x), (int)pl.toScreenPosY(pp.y));
            if(contains) {
                return true;
            }

            if(!contains) {
                if(hit == 0) {
                    return false;
                } else {
                    hit--;
                }
            }
        }

        return false;
    }

    public void drawPath(final Canvas canvas, ShapeMatrix originalMatrix, Paint paint) {
        if (points == null || points.size() < 1) {
            return;
        }
        ensurePath();

        Paint tmpPaint = paint != null ? paint : createPaint(penInfo);
        ShapeMatrix matrix = new ShapeMatrix(originalMatrix);
        // A single point is drawn as a filled circle of width × scaleX, never smaller than 1
        // pixel.
        if (points.size() == 1) {
            Paint p2 = getPaint();
            p2.setStyle(Paint.Style.FILL);
            PenPoint pp = points.get(0);
            tmpPaint.setStyle(Paint.Style.FILL);
            float dRadius = pp.width * matrix.scaleX;
            if(dRadius < 1) {
                dRadius = 1;
            }
            canvas.drawCircle(panelManager.toScreenPosX(pp.x, matrix), panelManager.toScreenPosY(pp.y, matrix), dRadius, tmpPaint);
        } else {
            // Applies the pen alpha, then maps the cached outline with x*scaleX - offsetX as in
            // drawRangeScaled. Highlighted strokes are drawn opaque.
            tmpPaint.setAlpha(getAlpha());
            float scale = matrix.scaleX;
            Matrix sc = new Matrix();

            float sy = matrix.scaleY;
            float offsetX = matrix.offsetX;
            float offsetY = matrix.offsetY;
            RectF rr = new RectF();
            Rect bounds = getBounds();
            rr.left = (bounds.left * scale - bounds.left) - offsetX;
            rr.top = (bounds.top * sy - bounds.top) - offsetY;
            sc.setTranslate(rr.left, rr.top);
            sc.preScale(scale, sy, bounds.left, bounds.top);
            tmpPaint.setStyle(fillStyle);
            if(isHighlighted()) {
                tmpPaint.setAlpha(255);
            }

            // Draws a transformed copy so the cached path keeps page coordinates. Winding fill
            // makes the outline and cap circles render as one union.
            Path p2 = new Path(getPath());
            p2.transform(sc);

            p2.setFillType(Path.FillType.WINDING);

            canvas.drawPath(p2, tmpPaint);
            releasePath(p2);
        }
    }

    /**
     * Creates the cached path on first use with winding fill; every caller shares this same
     * instance.
     */
    public final Path getPath() {
        if(pathCache == null){
            pathCache = new Path();
            pathCache.setFillType(Path.FillType.WINDING);
        }

        return pathCache;
    }

    public static void releasePath(Path p) {

    }

    @Override
    public boolean supportsSplit(Rect splitRect, Rect splitRectEx, List<Material> output_discardedParts, List<Action> undo_stack_elements) {
        return false;
    }
}
