package app.paint.steel;

import android.graphics.PointF;
import android.graphics.Rect;

/** One sampled point of a steel pen stroke: position and width (a radius), plus lazily made extras. */
public class PenPoint extends PointF {
    public float width;
    private Extra extra;
    private boolean transformed;

    /** The point's dirty bounds and the original position kept by the first transform. */
    public static class Extra {
        public Rect bounds;
        public PointTransform transform;
    }

    public PenPoint() {
    }

    public PenPoint(float x, float y) {
        super(x, y);
    }

    public Extra getExtra() {
        if (extra == null) extra = new Extra();
        return extra;
    }

    public boolean hasBounds() {
        return extra != null && extra.bounds != null;
    }

    public boolean hasTransform() {
        return extra != null && extra.transform != null;
    }

    /** The stored bounds, created empty on first use; callers set them in place. */
    public Rect getBounds() {
        Extra e = getExtra();
        if (e.bounds == null) e.bounds = new Rect();
        return e.bounds;
    }

    /** A box of the point's width (at least 1) around it. */
    public Rect getBoundingRect() {
        float r = width < 1f ? 1f : width;
        return new Rect((int) (x - r), (int) (y - r), (int) (x + r), (int) (y + r));
    }

    public boolean isTransformed() {
        return transformed;
    }

    public void setTransformed(boolean transformed) {
        this.transformed = transformed;
    }

    @Override
    public PenPoint clone() {
        PenPoint p = new PenPoint(x, y);
        p.width = width;
        p.transformed = transformed;
        if (extra != null) {
            Extra e = p.getExtra();
            if (extra.bounds != null) e.bounds = new Rect(extra.bounds);
            e.transform = extra.transform;
        }
        return p;
    }
}
