/*
 * Defines the abstract base for the editor's vector shapes: it holds the anchor points mFirst,
 * mLast and mThird, the stroke colour, width and fill mode. The static createPolygon factory turns
 * a type code into either a configured tool object seeded with zeroed points or a dedicated 3D or
 * quadrilateral subclass. Bounding boxes are built by chaining the inherited move matrix with the
 * shape matrix (scale, then offset). Drawing runs the superclass draw before the subclass's
 * drawPolygon, which can take its Paint from prepareDraw and draw arrows with drawAL or
 * drawBothAL. writeObject and readObject must stay field-for-field in step, and initPdfContentByte
 * prepares a PDF canvas with a flipped y axis.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java.awt.geom.AffineTransform;


import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfContentByte;

import app.ocr.PdfRenderer;

/**
 * Subclasses supply polygonRect and drawPolygon; everything else here works on the three anchor
 * points and on the matrices returned by getMoveMatrix and getShapeMatrix.
 */
public abstract class Polygon extends ShapeMaterial {
    /**
     * Type codes that createPolygon switches on; any code it does not list falls through to the
     * four-point rectangle tool.
     */
    public static final int DASH_LINE = 5;
    public static final int ARROW_LINE = 6;
    public static final int BOTH_ARROW_LINE = 7;
    public static final int RECTANGLE = 0;
    public static final int CIRCLE = 1;
    public static final int EQUILATERAL_TRIANGLE = 2;
    public static final int RIGHT_TRIANGLE = 3;
    public static final int LINE = 4;
    public static final int SPHERE = 8;//球体
    public static final int HALF_SPHERE = 9;//半球体
    public static final int CYLINDER = 10;//圆柱体
    public static final int FRUSTUM = 11;//圆台体
    public static final int CONE = 12;//圆锥体
    public static final int CUBE = 13;//正方体、长方体
    public static final int SQUARE_FRUSTUM = 14;//正四棱柱
    public static final int TRIANGULAR_PRISM = 15;//三棱柱
    public static final int TRIANGULAR_PYRAMID = 16;//三棱锥
    public static final int PYRAMID = 17;//棱锥
    public static final int TRAPEZIUM = 18;//梯形
    public static final int RHOMBUS = 19;//菱形
    public static final int PENTAGRAM = 20;//五角星
    public static final int BEZIER = 21;//贝塞尔曲线
    public static final int CROSS_AXIS = 22;//十字坐标系
    public static final int L_AXIS = 23; //L型
    public static final int WAVE = 24;//水波线
    public static final double ARROW_HEIGHT = 11;//箭头线箭头长度
    public static final double ARROW_HALT = 5;//箭头线箭头半边宽度
    /**
     * Returned by reference from the getters, so a caller that changes the returned Point moves
     * the shape directly.
     */
    public Point mFirst = new Point();//第一个顶点
    public Point mLast = new Point();//最后一个顶点
    public Point mThird = new Point();
    public int color = Color.WHITE;//颜色
    public float width = 2;//宽
    /**
     * prepareDraw picks FILL only for 0; any other value gives a stroke-only paint.
     */
    public int mode = 0;//模式 0是填充 1是线条
    /**
     * Starts true for a new shape; readObject sets it to false once a stored shape has been
     * loaded.
     */
    public boolean building = true;
    /**
     * Persisted by writeObject and restored by readObject; createPolygon receives the type as an
     * argument and does not write this field.
     */
    public int type = 0;
    /**
     * Snapshot of the anchor points taken on the first rebuildPoints call; later calls map from
     * this snapshot rather than from the current points.
     */
    public Point baseFirst = null;
    public Point baseLast = null;
    public Point baseThird = null;
    /**
     * Used as the minimum box extent and padding in twoPointRect, and as the reference width that
     * drawAL and drawBothAL scale arrow heads against.
     */
    public static final int LINE_WIDTH = 4;
    private Rect rotationRect = null;

    public Polygon() {
        super();
    }

    public Polygon(PanelManager panelManager) {
        super(panelManager);
    }

    /**
     * Builds the axis-aligned box of two points in model space. A box thinner than LINE_WIDTH
     * along an axis is first widened by 3 on each side along that axis, so a horizontal or
     * vertical line still gets a hit area. Example: (10,10) and (12,50) have width 2, so left and
     * right become 7 and 15 before PanelUtils.rectAddWidth pads the box by LINE_WIDTH.
     */
    public static Rect twoPointRect(Point p1, Point p2) {
        int left = p1.x;
        left = p2.x < left ? p2.x : left;
        int top = p1.y;
        top = p2.y < top ? p2.y : top;
        int right = p1.x;
        right = p2.x > right ? p2.x : right;
        int bottom = p1.y;
        bottom = p2.y > bottom ? p2.y : bottom;
        // Degenerate widths of 0 to 3 are widened; a width of exactly 4 or more is left as it is.
        if (right - left < LINE_WIDTH) {
            left = left - 3;
            right = right + 3;
        }
        if (bottom - top < LINE_WIDTH) {
            top = top - 3;
            bottom = bottom + 3;
        }
        Rect rect = new Rect(left, top, right, bottom);
        PanelUtils.rectAddWidth(rect, LINE_WIDTH);
        return rect;
    }

    /**
     * Returns the plain min/max box of three points with no padding; for example (0,5), (8,1) and
     * (3,9) give left 0, top 1, right 8, bottom 9.
     */
    public static Rect threePointRect(Point p1, Point p2, Point p3) {
        int left = p1.x;
        left = p2.x < left ? p2.x : left;
        left = p3.x < left ? p3.x : left;
        int top = p1.y;
        top = p2.y < top ? p2.y : top;
        top = p3.y < top ? p3.y : top;
        int right = p1.x;
        right = p2.x > right ? p2.x : right;
        right = p3.x > right ? p3.x : right;
        int bottom = p1.y;
        bottom = p2.y > bottom ? p2.y : bottom;
        bottom = p3.y > bottom ? p3.y : bottom;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Each tool is seeded with a fixed number of points at the origin, to be moved during drawing:
     * 2 for lines, arrows, axes and waves, 3 for ellipse, triangles and Bezier, 10 for the closed
     * star and 4 for the rectangle. The sphere, prism, trapezium and other solid types get their
     * own subclass and no seeded points here.
     */
    public static Polygon createPolygon(PanelManager panelManager, int type) {
        switch (type) {
            case DASH_LINE: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.setDotted(true);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case ARROW_LINE: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.setArrow(1);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case BOTH_ARROW_LINE: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.setArrow(2);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }

            case CIRCLE: {
                EllipseTool polygon = new EllipseTool(panelManager);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            // Both triangle codes share one tool; setEqualTriangle receives true only for
            // EQUILATERAL_TRIANGLE.
            case EQUILATERAL_TRIANGLE:
            case RIGHT_TRIANGLE: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.setEqualTriangle(type == EQUILATERAL_TRIANGLE);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case LINE: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case SPHERE:
                return new SpherePolygon(panelManager);
            case HALF_SPHERE:
                return new HalfSpherePolygon(panelManager);
            case CYLINDER:
                return new CylinderPolygon(panelManager);
            case FRUSTUM:
                return new FrustumPolygon(panelManager);
            case CONE:
                return new ConePolygon(panelManager);
            case CUBE:
                return new CubePolygon(panelManager);
            case SQUARE_FRUSTUM:
                return new SquareFrustumPolygon(panelManager);
            case TRIANGULAR_PRISM:
                return new TriangularPrismPolygon(panelManager);
            case TRIANGULAR_PYRAMID:
                return new TriangularPyramidPolygon(panelManager);
            case PYRAMID:
                return new PyramidPolygon(panelManager);
            case TRAPEZIUM:
                return new TrapeziumPolygon(panelManager);
            case RHOMBUS:
                return new RhombusPolygon(panelManager);
            // Ten points outline the five-pointed star, and setClosePath(true) joins the last
            // point back to the first.
            case PENTAGRAM: {
                ShapeTool polygon = new ShapeTool(panelManager);
                for (int i = 0; i < 10; i++) {
                    polygon.addPoint(0, 0);
                }
                polygon.setClosePath(true);
                return polygon;
            }
            case BEZIER: {
                ShapeTool polygon = new BezierTool(panelManager);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case CROSS_AXIS: {
                AxisTool polygon = new AxisTool(panelManager);
                polygon.setCross(true);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case L_AXIS: {
                AxisTool polygon = new AxisTool(panelManager);
                polygon.setCross(false);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            case WAVE: {
                ShapeTool polygon = new WaveTool(panelManager);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
            // RECTANGLE and every unlisted code share this branch, so an unknown type still yields
            // a usable four-point shape.
            case RECTANGLE:
            default: {
                ShapeTool polygon = new ShapeTool(panelManager);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                polygon.addPoint(0, 0);
                return polygon;
            }
        }
    }

    /**
     * 点 (px, py) 到经过 (x1, y1)、(x2, y2) 的直线的垂足
     */
    private PointF verticalIntersection(float x1, float y1, float x2, float y2, float px, float py) {
        float k = (y1 - y2) / (x1 - x2);
        float x = (py - y1 + k * x1 + px / k) / (1.0F / k + k);
        return new PointF(x, y1 + k * (x - x1));
    }

    /**
     * Returns the live mFirst object rather than a copy.
     */
    public Point getFirstPoint() {
        return mFirst;
    }

    /**
     * Casts truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
     */
    public void setFirstPoint(float x, float y) {
        mFirst.x = (int) x;
        mFirst.y = (int) y;
    }

    public Point getLastPoint() {
        return mLast;
    }

    public void setLastPoint(float x, float y) {
        mLast.x = (int) x;
        mLast.y = (int) y;
    }

    /**
     * 多边形的坐标点
     */
    public abstract Rect polygonRect();

    /**
     * 矩形的坐标点
     */
    public Rect rectangleRect() {
        // The combined matrix applies the move matrix first and then the shape matrix. Because Mt
        // is set to a translation and then pre-scaled, a point is scaled before it is offset.
        // Example: scale 2 and offset (10,0) send (5,5) to (20,10).
        Matrix combineMatrix = new Matrix();
        Matrix Mt = new Matrix();

        combineMatrix.postConcat(getMoveMatrix());
        Mt.reset();
        ShapeMatrix mtemp = getShapeMatrix();
        Mt.setTranslate(mtemp.offsetX, mtemp.offsetY);
        Mt.preScale(mtemp.scaleX, mtemp.scaleY);
        combineMatrix.postConcat(Mt);

        // The rectangle spans only mFirst and mLast; mThird is not used here.
        RectF rectF = new RectF(this.mFirst.x, this.mFirst.y, this.mLast.x, this.mLast.y);
        combineMatrix.mapRect(rectF);
        Rect r = new Rect();
        float w0 = getWidth() + 1f;
        // The stroke width plus one is scaled by the same matrix when a panel manager exists, and
        // half of it pads each side. Example: width 2 gives 3, a uniform scale of 2 makes it 6,
        // and each side grows by 3.
        int padding = (int) (getPanelManager() != null ? combineMatrix.mapRadius(w0) : w0);
        return PanelUtils.rectFtoRect(rectF, r, padding / 2);
    }

    /**
     * 三角形的坐标点
     */
    public Rect triangleRect() {
        // First finds the centre of the transformed triangle, then adds a rotation by getAngle
        // about that centre and maps the points again, so the returned box fits the rotated
        // triangle rather than the unrotated one.
        Matrix combineMatrix = new Matrix();
        Matrix Mt = new Matrix();

        combineMatrix.postConcat(getMoveMatrix());
        Mt.reset();
        ShapeMatrix mtemp = getShapeMatrix();
        Mt.setTranslate(mtemp.offsetX, mtemp.offsetY);
        Mt.preScale(mtemp.scaleX, mtemp.scaleY);
        combineMatrix.postConcat(Mt);

        float[] src1 = new float[2];
        float[] src2 = new float[2];
        float[] src3 = new float[2];

        src1[0] = mFirst.x;
        src1[1] = mFirst.y;

        src2[0] = mLast.x;
        src2[1] = mLast.y;

        src3[0] = mThird.x;
        src3[1] = mThird.y;

        //计算旋转点
        combineMatrix.mapPoints(src1);
        combineMatrix.mapPoints(src2);
        combineMatrix.mapPoints(src3);
        // This unrotated box is used only to find the pivot for the rotation below.
        Rect srcR = threePointRect(new Point((int) src1[0], (int) src1[1]), new Point((int) src2[0], (int) src2[1]), new Point((int) src3[0], (int) src3[1]));

        //以中心点旋转
        combineMatrix.postRotate(getAngle(), srcR.left + srcR.width() / 2, srcR.top + srcR.height() / 2);

        // The source arrays were overwritten by the first mapping, so the raw model points are
        // loaded again before the rotated matrix is applied.
        src1[0] = mFirst.x;
        src1[1] = mFirst.y;

        src2[0] = mLast.x;
        src2[1] = mLast.y;

        src3[0] = mThird.x;
        src3[1] = mThird.y;

        //计算旋转点
        combineMatrix.mapPoints(src1);
        combineMatrix.mapPoints(src2);
        combineMatrix.mapPoints(src3);

        Rect r1 = threePointRect(new Point((int) src1[0], (int) src1[1]), new Point((int) src2[0], (int) src2[1]), new Point((int) src3[0], (int) src3[1]));

        // The 3-pixel margin is divided by the panel scale, so it stays about 3 screen pixels at
        // any zoom. Example: scale 1.5 gives 2.
        int padding = 3;
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            padding = (int) (3 / panelManager.getScale());
        }
        // Padding is twice the stroke width plus the margin. Example: width 2 and margin 2 pass 6
        // to rectAddWidth.
        return PanelUtils.rectAddWidth(r1, (int) width * 2 + padding);
    }

    /**
     * Takes the unpadded model box of the three anchor points and maps it through the move and
     * shape matrices. mapRect returns axis-aligned bounds, and no stroke padding or rotation is
     * added.
     */
    public Rect baseRect() {
        Matrix combineMatrix = new Matrix();
        Matrix Mt = new Matrix();

        combineMatrix.postConcat(getMoveMatrix());

        Mt.reset();
        ShapeMatrix mtemp = getShapeMatrix();
        Mt.setTranslate(mtemp.offsetX, mtemp.offsetY);
        Mt.preScale(mtemp.scaleX, mtemp.scaleY);
        combineMatrix.postConcat(Mt);

        Rect r0 = threePointRect(mFirst, mLast, mThird);
        RectF rectF = new RectF();
        PanelUtils.rectToRectF(r0, rectF, 0f);
        combineMatrix.mapRect(rectF);
        Rect r = new Rect();
        return PanelUtils.rectFtoRect(rectF, r, 0);
    }

    /**
     * 直线对应的框
     */
    public Rect lineRect() {
        // Starts from twoPointRect, which is already padded in model space, maps it to the shape's
        // transformed space, and then adds a margin of 3 divided by the panel scale. Example:
        // scale 0.5 gives a margin of 6.
        Matrix combineMatrix = new Matrix();
        Matrix Mt = new Matrix();

        combineMatrix.postConcat(getMoveMatrix());
        Mt.reset();
        ShapeMatrix mtemp = getShapeMatrix();
        Mt.setTranslate(mtemp.offsetX, mtemp.offsetY);
        Mt.preScale(mtemp.scaleX, mtemp.scaleY);
        combineMatrix.postConcat(Mt);

        Rect r0 = twoPointRect(mFirst, mLast);
        RectF rectF = new RectF();
        PanelUtils.rectToRectF(r0, rectF, 0f);
        combineMatrix.mapRect(rectF);
        Rect r = new Rect();
        int padding = 3;
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            padding = (int) (padding / panelManager.getScale());
        }
        return PanelUtils.rectFtoRect(rectF, r, padding);
    }

    /**
     * Hit tests and region checks below all go through this, so their accuracy depends on each
     * subclass's polygonRect.
     */
    @Override
    public Rect rect() {
        return polygonRect();
    }

    abstract public void drawPolygon(Canvas canvas, ShapeMatrix mt);

    @Override
    public boolean isFillable() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public boolean isSupportNoteLink() {
        return true;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isBuilding() {
        return building;
    }

    public void setBuilding(boolean building) {
        this.building = building;
    }

    /**
     * The test is made against the bounding box, not the drawn outline.
     */
    @Override
    public boolean intersect(Rect rect) {
        return PanelUtils.isRectImpact(rect, rect());
    }

    @Override
    public boolean isInRegion(PanelManager panelManager, Region r) {
        // The screen conversion works on a new Rect, so the box that rect() returned is left
        // unchanged.
        Rect rect = new Rect(rect());
        panelManager.rectToScreenPos(rect);
        return PanelUtils.regionContainsRect(r, rect);
    }

    @Override
    public boolean isCross(float X1, float Y1, float X2, float Y2) {
        // Tests the segment against the four edges of the bounding box in turn and stops at the
        // first hit. A segment lying wholly inside the box touches no edge and gives false.
        Rect rect = rect();
        boolean isEdgeLeft = PanelUtils.isIntersectLine(X1, Y1, X2, Y2, rect.left, rect.top, rect.left, rect.bottom);
        if (isEdgeLeft) {
            return isEdgeLeft;
        }
        boolean isEdgeTop = PanelUtils.isIntersectLine(X1, Y1, X2, Y2, rect.left, rect.top, rect.right, rect.top);
        if (isEdgeTop) {
            return isEdgeTop;
        }
        boolean isEdgeRight = PanelUtils.isIntersectLine(X1, Y1, X2, Y2, rect.right, rect.top, rect.right, rect.bottom);
        if (isEdgeRight) {
            return isEdgeRight;
        }
        boolean isEdgeBottom = PanelUtils.isIntersectLine(X1, Y1, X2, Y2, rect.left, rect.bottom, rect.right, rect.bottom);
        if (isEdgeBottom) {
            return isEdgeBottom;
        }

        return false;
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix mt) {
        // The superclass draws first, and the subclass shape is drawn over it.
        super.draw(canvas, mt);
        drawPolygon(canvas, mt);
    }

    @Override
    public boolean writeObject(DataWriter out) throws IOException {
        // The field order here must match readObject exactly. The superclass data comes first,
        // then the first and last points, mode, stroke colour, fill colour, width and type.
        super.writeObject(out);

        // Only mFirst and mLast are written; mThird is not part of this record.
        byte[] bb = Utils.intToByteArray(mFirst.x);
        out.write(bb);
        bb = Utils.intToByteArray(mFirst.y);
        out.write(bb);
        bb = Utils.intToByteArray(mLast.x);
        out.write(bb);
        bb = Utils.intToByteArray(mLast.y);
        out.write(bb);

        bb = Utils.intToByteArray(mode);
        out.write(bb);

        bb = Utils.intToByteArray(color);
        out.write(bb);
        bb = Utils.intToByteArray(fillColor);
        out.write(bb);

        bb = Utils.floatToByte(width);
        out.write(bb);

        // The 0x7B tag tells readObject to expect a move matrix followed by an alpha int, instead
        // of a count of ShapeMatrix records.
        Utils.writeToStream(type, out);
        // 0x7B：后面跟移动矩阵和透明度
        bb = Utils.intToByteArray(0x7B);
        out.write(bb);
        saveMoveMatrix(out);

        Utils.writeToStream(getAlpha(), out);

        // The note-link section is either the link flag followed by the JSON string, or a single 0
        // when there is no link.
        if (null != noteMaterialInfo) {
            Utils.writeToStream(Material.noteLinkFlag(), out);
            final String noteLinkInfo = Utils.gsonToString(noteMaterialInfo);
            Utils.writeOutputStreamString(out, noteLinkInfo);
        } else {
            Utils.writeToStream(0, out);
        }
        return true;
    }

    @Override
    public boolean readObject(DataReader in) throws IOException {
        // Reads the fields in the same order writeObject writes them. The int after type selects
        // one of three layouts: a positive count of ShapeMatrix records, -1 for a bare move
        // matrix, or 0x7B for a move matrix followed by alpha.
        super.readObject(in);

        // The same 4-byte buffer is reused for every int and float read.
        byte[] bb = new byte[4];
        mFirst.x = Utils.readInputStreamInt(in, bb);
        mFirst.y = Utils.readInputStreamInt(in, bb);
        mLast.x = Utils.readInputStreamInt(in, bb);
        mLast.y = Utils.readInputStreamInt(in, bb);

        mode = Utils.readInputStreamInt(in, bb);
        color = Utils.readInputStreamInt(in, bb);
        fillColor = Utils.readInputStreamInt(in, bb);

        width = Utils.readInputStreamFloat(in, bb);

        type = Utils.readInputStreamInt(in, bb);
        // A loaded shape is treated as finished rather than still under construction.
        setBuilding(false);

        int tag = Utils.readInputStreamInt(in, bb);
        // Any tag other than -1 and 0x7B is taken as the number of ShapeMatrix records that
        // follow; a tag of 0 also lands here and reads none.
        if (tag != -1 && tag != 0x7B) {
            for (int i = 0; i < tag; i++) {
                ShapeMatrix mt = new ShapeMatrix();
                mt.readObject(in);
                getShapeMatrixs().add(mt);
            }
        } else {
            setMoveMatrix(in);
            if (tag == 0x7B) {
                int alpha = Utils.readInputStreamInt(in, bb);
                // Alpha is clamped to 0 to 255, so a stored value of 300 becomes 255 and -5
                // becomes 0.
                if (alpha > 255) {
                    alpha = 255;
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                setAlpha(alpha);
            }
        }
        // Runs after every layout branch, including the one that read ShapeMatrix records.
        resetMoveMatrix();

        try {
            // The note-link section is optional. A read failure here is logged and the object is
            // still reported as loaded.
            int noteLinkFlag = Utils.readInputStreamInt(in, bb);
            if (noteLinkFlag == Material.noteLinkFlag()) {
                final String content = Utils.readInputStreamString(in);
                Object obj = Utils.stringToGson(content, NoteMaterialInfo.class);
                if (null != obj && obj instanceof NoteMaterialInfo) {
                    noteMaterialInfo = (NoteMaterialInfo) obj;
                }
            } else if (noteLinkFlag != 0) {
                // A nonzero value that is not the link flag belongs to whatever follows, so the
                // stream is stepped back over those 4 bytes before returning.
                in.seek(in.getPosition() - 4L);
            }
        } catch (Exception e) {
            XLog.error("steel pen no links info");
        }
        return true;
    }

    /**
     * Copies the given values into the existing shape matrix.
     */
    @Override
    public void transform(ShapeMatrix mt) {
        getShapeMatrix().set(mt);
    }

    @Override
    public void transform(Matrix mt) {
    }

    /**
     * Builds the full model-to-screen matrix: the shape's scale and offset, then the view's
     * translation by minus its offset and its scale. Only the stroke width is derived from it; the
     * canvas itself is not transformed. Example: with shape scale 1 and view scale 2, a width of 2
     * becomes a stroke of 4.
     */
    public Paint prepareDraw(Canvas canvas, ShapeMatrix mt) {
        float scale = mt.scaleX;
        float scaleY = mt.scaleY;
        Matrix mtTemp = new Matrix();
        ShapeMatrix shapeMatrix = getShapeMatrix();
        mtTemp.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        mtTemp.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);

        Matrix mtTemp1 = new Matrix();
        mtTemp1.setTranslate(-mt.offsetX, -mt.offsetY);
        mtTemp1.preScale(scale, scaleY);
        mtTemp.postConcat(mtTemp1);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // mapRadius turns the model width into screen pixels under the combined scale.
        paint.setStrokeWidth(mtTemp.mapRadius(width));
        paint.setColor(color);
        if (mode == 0) {
            paint.setStyle(Paint.Style.FILL);

        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        return paint;
    }

    /**
     * PDF output goes straight to drawPolygonToPdf; the Page argument is not passed on.
     */
    @Override
    public void drawToPdf(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix mt, Page page) {
        drawPolygonToPdf(pdfCanvas, pageHeight, mt);
    }

    public void drawPolygonToPdf(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix mt) {

    }

    /**
     * The transforms are chained so that a point is scaled by the view scale, shifted left by the
     * view's x offset, shifted down by the page height and then mirrored in y. This turns the
     * top-down canvas coordinates into bottom-up PDF coordinates. Example: with scale 1, offset 0
     * and page height 800, y = 20 becomes 780.
     */
    public void initPdfContentByte(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix mt) {
        AffineTransform pdfMatrix = new AffineTransform();
        pdfMatrix.scale(1, -1);
        pdfMatrix.translate(0, -pageHeight);
        pdfMatrix.translate(-mt.offsetX, 0);
        pdfMatrix.scale(mt.scaleX, mt.scaleY);

        pdfCanvas.transform(pdfMatrix);

        // While PdfRenderer.savingPdf is set, both colours pass through
        // BitmapUtils.toGreyAndInverse; otherwise they are used as they are. The true flag makes
        // java.awt.Color take alpha from the top byte.
        int colorInternal = PdfRenderer.savingPdf ? BitmapUtils.toGreyAndInverse(this.getColor()) : this.getColor();
        int filledColorInternal = PdfRenderer.savingPdf ? BitmapUtils.toGreyAndInverse(this.getFillColor()) : this.getFillColor();

        //用作绘制或描边图形的默认颜色
        pdfCanvas.setColorStroke(new java.awt.Color(colorInternal, true));
        //默认颜色:设置非笔画操作需要的值（RGB颜色）
        pdfCanvas.setColorFill(new java.awt.Color(filledColorInternal, true));
        //设置线宽
        pdfCanvas.setLineWidth(this.getStrokeWidth());

        // Fill and stroke opacity both come from the shape's alpha scaled to 0 to 1; for example,
        // 128 gives about 0.502.
        PdfGState paintParams = new PdfGState();
        paintParams.setFillOpacity((float) this.getAlpha() / 255f);
        paintParams.setStrokeOpacity((float) this.getAlpha() / 255f);
        pdfCanvas.setGState(paintParams);
    }

    /**
     * Dash and gap lengths are both width + 2 with a phase of 1, so a width of 2 gives 4-unit
     * dashes separated by 4-unit gaps.
     */
    public void setupPdfContentByteDotted(PdfContentByte pdfCanvas) {
        pdfCanvas.setLineDash(this.width + 2, this.width + 2, 1f);
    }

    /**
     * Draws a shaft from start to end with a filled triangular head at the end, and returns the
     * box around the shaft ends and the head. With a null canvas nothing is drawn, but the box is
     * still computed.
     */
    public RectF drawAL(Canvas canvas, int sx, int sy, int ex, int ey, Paint paint,
                        ShapeMatrix mt) {
        double arrowHeight = ARROW_HEIGHT;
        double arrowHalt = ARROW_HALT;

        // With a panel manager, the dp sizes become pixels and scale with the stroke width
        // relative to LINE_WIDTH, so a width of 8 doubles the head.
        PanelManager pm = getPanelManager();
        if (pm != null) {
            arrowHeight = Utils.dpiTopixel(pm.getContext(), (float) ARROW_HEIGHT);
            arrowHalt = Utils.dpiTopixel(pm.getContext(), (float) ARROW_HALT);

            arrowHeight = arrowHeight * (width / LINE_WIDTH);
            arrowHalt = arrowHalt * (width / LINE_WIDTH);
        }

        // Multiplying by the paint's screen stroke width over the model width applies the view
        // zoom to the head size.
        arrowHalt = arrowHalt * paint.getStrokeWidth() / width;
        arrowHeight = arrowHeight * paint.getStrokeWidth() / width;

        // beta is the half-angle at the tip and len the length of each wing. Example: height 11
        // and half-width 5 give beta ≈ 0.4266 rad and len ≈ 12.08.
        double beta = Math.atan(arrowHalt / arrowHeight);
        double len = Math.sqrt(arrowHeight * arrowHeight + arrowHalt * arrowHalt);
        float lineSx = sx;
        float lineSy = sy;
        float lineEx = ex;
        float lineEy = ey;

        // The direction vector is turned by plus and minus beta and resized to len, then
        // subtracted from the tip to give the two wing corners. Example: (0,0) to (100,0) gives
        // corners (89,-5) and (89,5).
        double[] arrow1 = rotateVec(ex - sx, ey - sy, beta, true, len);
        double[] arrow2 = rotateVec(ex - sx, ey - sy, -beta, true, len);
        double leftX = ex - arrow1[0];
        double leftY = ey - arrow1[1];
        double rightX = ex - arrow2[0];
        double rightY = ey - arrow2[1];
        Double doubleX = new Double(leftX);
        int left_x = doubleX.intValue();

        Double doubleY = new Double(leftY);
        int left_y = doubleY.intValue();

        Double doubleX1 = new Double(rightX);
        int right_x = doubleX1.intValue();

        Double doubleY1 = new Double(rightY);
        int right_y = doubleY1.intValue();

        Utils.pointDistance(lineSx, lineSy, lineEx, lineEy);

        // When start equals end, rotateVec gives (0, 0), so the wing points fall on the end point.
        // Were they NaN, the shaft would keep its original end point.
        if (!doubleX.isNaN() && !doubleX1.isNaN() && !doubleY.isNaN() && !doubleY1.isNaN()) {
            // The shaft stops at the midpoint of the wing corners, the base of the head, so the
            // round cap does not poke through the tip. In the example above it ends at (89,0).
            lineEx = (left_x + right_x) / 2;
            lineEy = (left_y + right_y) / 2;
        }
        if (canvas != null) {
            canvas.drawLine(lineSx, lineSy, lineEx, lineEy, paint);

            Path path = new Path();
            path.moveTo(ex, ey);
            path.lineTo(left_x, left_y);
            path.lineTo(right_x, right_y);
            path.close(); //用线去封闭这个轮廓;上面用点定义轮廓,但不封闭
            canvas.drawPath(path, paint);
        }

        // The returned box covers the shaft ends, the tip and both wing corners.
        List<PointF> list = new ArrayList<>();
        list.add(new PointF(lineSx, lineSy));
        list.add(new PointF(lineEx, lineEy));
        list.add(new PointF(ex, ey));
        list.add(new PointF(left_x, left_y));
        list.add(new PointF(right_x, right_y));
        return PanelUtils.pointsToRect(list);
    }

    /**
     * Works like drawAL at both ends: the end head uses the start-to-end direction and the start
     * head the reverse. The shaft is drawn between the two head bases, and the returned box covers
     * the six head corners.
     */
    public RectF drawBothAL(Canvas canvas, int sx, int sy, int ex, int ey, Paint paint,
                            ShapeMatrix mt) {
        double arrowHeight = ARROW_HEIGHT;
        double arrowHalt = ARROW_HALT;

        PanelManager pm = getPanelManager();
        if (pm != null) {
            arrowHeight = Utils.dpiTopixel(pm.getContext(), (float) ARROW_HEIGHT);
            arrowHalt = Utils.dpiTopixel(pm.getContext(), (float) ARROW_HALT);

            arrowHeight = arrowHeight * (width / LINE_WIDTH);
            arrowHalt = arrowHalt * (width / LINE_WIDTH);
        }

        arrowHalt = arrowHalt * paint.getStrokeWidth() / width;
        arrowHeight = arrowHeight * paint.getStrokeWidth() / width;

        double beta = Math.atan(arrowHalt / arrowHeight);
        double len = Math.sqrt(arrowHeight * arrowHeight + arrowHalt * arrowHalt);

        // 终点处的箭头
        double[] arrow1 = rotateVec(ex - sx, ey - sy, beta, true, len);
        double[] arrow2 = rotateVec(ex - sx, ey - sy, -beta, true, len);
        int left_x = new Double(ex - arrow1[0]).intValue();
        int left_y = new Double(ey - arrow1[1]).intValue();
        int right_x = new Double(ex - arrow2[0]).intValue();
        int right_y = new Double(ey - arrow2[1]).intValue();

        Path path = new Path();
        path.moveTo(ex, ey);
        path.lineTo(left_x, left_y);
        path.lineTo(right_x, right_y);
        // The end of the shaft is the midpoint of the end head's base.
        float lineEx = (left_x + right_x) / 2;
        float lineEy = (left_y + right_y) / 2;
        path.close();
        List<PointF> list = new ArrayList<PointF>();
        list.add(new PointF(ex, ey));
        list.add(new PointF(left_x, left_y));
        list.add(new PointF(right_x, right_y));
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }

        // 起点处的箭头
        double[] arrow3 = rotateVec(sx - ex, sy - ey, beta, true, len);
        // The reversed vector makes this head point outward through the start point.
        double[] arrow4 = rotateVec(sx - ex, sy - ey, -beta, true, len);
        int left_x1 = new Double(sx - arrow3[0]).intValue();
        int left_y1 = new Double(sy - arrow3[1]).intValue();
        int right_x1 = new Double(sx - arrow4[0]).intValue();
        int right_y1 = new Double(sy - arrow4[1]).intValue();

        Path path1 = new Path();
        path1.moveTo(sx, sy);
        path1.lineTo(left_x1, left_y1);
        path1.lineTo(right_x1, right_y1);
        path1.close();
        list.add(new PointF(sx, sy));
        list.add(new PointF(left_x1, left_y1));
        list.add(new PointF(right_x1, right_y1));
        if (canvas != null) {
            canvas.drawPath(path1, paint);
        }

        // The start of the shaft is the midpoint of the start head's base; the shaft is drawn
        // last, after both heads.
        float lineSx = (left_x1 + right_x1) / 2;
        float lineSy = (left_y1 + right_y1) / 2;
        if (canvas != null) {
            canvas.drawLine(lineSx, lineSy, lineEx, lineEy, paint);
        }
        return PanelUtils.pointsToRect(list);
    }

    /**
     * Rotates (px, py) by ang radians and rescales the result to newLen. The result is filled only
     * when isChLen is true, and every caller here passes true. For (10, 0), ang 0 and newLen 5, it
     * returns (5, 0). A zero-length input gives (0, 0).
     */
    public double[] rotateVec(int px, int py, double ang, boolean isChLen, double newLen) {
        double[] mathstr = new double[2];
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        if (isChLen) {
            double d = Math.sqrt(vx * vx + vy * vy);
            if (d == 0) return mathstr;
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
    }

    @Override
    public float getStrokeWidth() {
        return width;
    }

    /**
     * The first call stores the current points as a base, and every call maps from that base, so
     * successive matrices replace each other rather than stacking. Example: base (10,0) under
     * scale 2 gives (20,0); a later call with scale 3 gives (30,0), not (60,0).
     */
    public void rebuildPoints(Matrix matrix) {
        if (this.baseFirst == null) {
            this.baseFirst = new Point(mFirst);
            this.baseLast = new Point(mLast);
            this.baseThird = new Point(mThird);
        }
        if (this.baseFirst == null) {
            return;
        }
        float[] ff = new float[2];
        ff[0] = this.baseFirst.x;
        ff[1] = this.baseFirst.y;
        // Mapped coordinates are cast back to int, truncating any fraction.
        matrix.mapPoints(ff);
        this.mFirst.x = (int) ff[0];
        this.mFirst.y = (int) ff[1];

        ff[0] = this.baseLast.x;
        ff[1] = this.baseLast.y;
        matrix.mapPoints(ff);
        this.mLast.x = (int) ff[0];
        this.mLast.y = (int) ff[1];

        ff[0] = this.baseThird.x;
        ff[1] = this.baseThird.y;
        matrix.mapPoints(ff);
        this.mThird.x = (int) ff[0];
        this.mThird.y = (int) ff[1];
    }

    public Point getFirst() {
        return mFirst;
    }

    public Point getLast() {
        return mLast;
    }

    public Point getThird() {
        return mThird;
    }

    public int getType() {
        return type;
    }
}
