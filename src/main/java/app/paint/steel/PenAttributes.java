package app.paint.steel;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import binary.DataReader;
import binary.DataWriter;

import com.lowagie.text.pdf.PdfContentByte;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.gson.PenInfo;

import java.io.IOException;
import java.util.List;

/**
 * The content of a fun pen (FunPen, MarkFunPen): one stroke of a steel pen, with its pen settings,
 * storage, drawing, hit tests and eraser split. FunPen delegates to these names.
 */
public abstract class PenAttributes {
    /** Shared with the owning FunPen, so colour and width changes reach both. */
    public PenInfo penInfo = new PenInfo();
    public int id;
    public int order;
    public int group;
    /** The legacy stream's format version; 0 selects the oldest layout. */
    public int version = 20190507;
    /** Build the outline while reading; otherwise only the bounds are read and it is built on first draw. */
    public boolean immediate = true;
    public boolean bezierMode;
    public boolean highlighted;
    public boolean selected;
    public boolean cover;
    public float penScale = 1f;
    public SegmentState segmentState;
    private Paint paint;

    public void setPenInfo(PenInfo info) {
        if (info != null) penInfo = info;
    }

    public int getColor() {
        return penInfo.color;
    }

    public void setColor(int color) {
        penInfo.color = color;
    }

    public int getAlpha() {
        return penInfo.alpha;
    }

    public void setAlpha(int alpha) {
        penInfo.alpha = alpha;
    }

    public float getStrokeWidth() {
        return penInfo.width;
    }

    public float getPenScale() {
        return penScale;
    }

    public void setScale(float scale) {
        penScale = scale;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public boolean isBezierMode() {
        return bezierMode;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    /** Highlighter strokes keep one width; steel pens and brushes follow speed and pressure. */
    public boolean isFixedWidth() {
        return getPenType() == PanelManager.PenType.TYPE_NITE_WRITER;
    }

    public Paint getPaint() {
        if (paint == null) paint = Pen.createPaint(penInfo);
        return paint;
    }

    public float getMiddleRadius() {
        return getHalfWidth();
    }

    public void clearPoints() {
    }

    public void free() {
        clearPoints();
    }

    public void refresh() {
        ensurePath();
    }

    public Rect onTouchEvent(PanelManager panelManager, MotionEvent event, int pointerIndex) {
        return new Rect();
    }

    public Rect drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        Paint p = getPaint();
        p.setStrokeWidth(getHalfWidth() * 2);
        canvas.drawLine(x1, y1, x2, y2, p);
        Rect r = new Rect((int) Math.min(x1, x2), (int) Math.min(y1, y2), (int) Math.max(x1, x2), (int) Math.max(y1, y2));
        r.inset((int) -getHalfWidth() - 1, (int) -getHalfWidth() - 1);
        return r;
    }

    /** Draws the stroke moved by (dx, dy), turned by offsetAngle about its centre when isRotate. */
    public Rect drawBasic(Canvas canvas, float dx, float dy, float offsetAngle, boolean isRotate) {
        ShapeMatrix m = new ShapeMatrix();
        m.offsetX = -dx;
        m.offsetY = -dy;
        return drawTransformed(canvas, m, isRotate ? offsetAngle : 0f, false);
    }

    /** Draws the stroke scaled and moved, mirrored left to right when isMirror. */
    public Rect drawScaled(Canvas canvas, float scaleX, float scaleY, float offsetX, float offsetY, boolean isMirror) {
        ShapeMatrix m = new ShapeMatrix();
        m.scaleX = scaleX;
        m.scaleY = scaleY;
        m.offsetX = offsetX;
        m.offsetY = offsetY;
        return drawTransformed(canvas, m, 0f, isMirror);
    }

    /** Draws the stroke moved to (x, y) at scale r, turned by offsetAngle when rotated. */
    public Rect drawMatrix(Canvas canvas, float x, float y, float r, float offsetAngle, boolean rotated) {
        ShapeMatrix m = new ShapeMatrix();
        m.scaleX = r;
        m.scaleY = r;
        m.offsetX = -x;
        m.offsetY = -y;
        return drawTransformed(canvas, m, rotated ? offsetAngle : 0f, false);
    }

    private Rect drawTransformed(Canvas canvas, ShapeMatrix m, float angle, boolean mirror) {
        Rect b = getBounds();
        Rect out = new Rect((int) (b.left * m.scaleX - m.offsetX), (int) (b.top * m.scaleY - m.offsetY),
                (int) (b.right * m.scaleX - m.offsetX), (int) (b.bottom * m.scaleY - m.offsetY));
        canvas.save();
        if (angle != 0f) canvas.rotate(angle, out.exactCenterX(), out.exactCenterY());
        if (mirror) canvas.scale(-1f, 1f, out.exactCenterX(), out.exactCenterY());
        draw(canvas, m);
        canvas.restore();
        return out;
    }

    public abstract float getHalfWidth();

    public abstract PanelManager.PenType getPenType();

    public abstract void setPenType(PanelManager.PenType penType);

    public abstract int getPointCount();

    public abstract PointF getPointAt(int index);

    public abstract Rect getBounds();

    public abstract void setBounds(Rect bounds);

    public abstract NoteMaterialInfo getNoteInfo();

    public abstract void ensureNoteInfo();

    public abstract boolean readFromStream(DataReader in, MaterialStorageInfoShort info) throws IOException;

    public abstract boolean readLegacyStream(DataReader in) throws IOException;

    /** Returns the storage marker: "1" for the binary header readFromStream expects. */
    public abstract String writeToStream(DataWriter out) throws IOException;

    public abstract boolean writeLegacy(DataWriter out) throws IOException;

    public abstract void draw(Canvas canvas, ShapeMatrix matrix);

    public abstract void drawWithPaint(Canvas canvas, ShapeMatrix matrix, boolean round, Paint paint);

    public abstract void exportToPdf(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix matrix, Page page);

    public abstract void ensurePath();

    public abstract void transform(Matrix matrix);

    public abstract boolean containsRect(Rect rect);

    public abstract boolean intersectsRegion(Region region);

    public abstract boolean intersectsRect(float x1, float y1, float x2, float y2);

    public abstract boolean isInRegion(PanelManager panelManager, Region region);

    public abstract boolean isDrawing();

    public abstract Rect startStroke(Canvas canvas, float x, float y, float width, boolean send);

    public abstract Rect drawSegment(Canvas canvas, float x, float y, float width, float distance, boolean send);

    public abstract Rect endStroke(Canvas canvas, float x, float y, float width, float distance, boolean send);

    /**
     * Splits the stroke where it crosses the eraser; the kept pieces go to out as new fun pens.
     * Returns whether anything was erased.
     */
    public abstract boolean splitByRegion(Rect previous, Rect current, Region region, List<Material> out,
                                          List<Action> history, boolean trace, int offsetX, int offsetY);

    public abstract boolean supportsSplit(Rect splitRect, Rect splitRectEx, List<Material> out, List<Action> history);
}
