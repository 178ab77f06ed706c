package bezier;

import android.graphics.PointF;

import app.paint.steel.PenPoint;

/**
 * A quadratic Bezier segment with a width at each anchor, used to smooth pen strokes. While
 * drawing, each segment runs from the middle of the last two input points to the middle of the
 * next two, with the shared input point as control.
 */
public class BezierCurve implements Cloneable {
    public static class Anchor {
        public float x, y, width;

        public Anchor() {
        }

        public Anchor(float x, float y, float width) {
            this.x = x;
            this.y = y;
            this.width = width;
        }

        void set(float x, float y, float width) {
            this.x = x;
            this.y = y;
            this.width = width;
        }
    }

    private Anchor startAnchor = new Anchor();
    private Anchor controlAnchor = new Anchor();
    private Anchor endAnchor = new Anchor();
    private PenPoint last;
    private int pointCount;

    /** Starts a segment from a to b, with the control halfway. */
    public void start(PenPoint a, PenPoint b) {
        setEndpoints(a, b);
        last = b;
    }

    /** Moves on by one input point: the old end starts the new segment, the last point controls it. */
    public void addPoint(PenPoint p) {
        if (last == null) {
            start(p, p);
            return;
        }
        startAnchor.set(endAnchor.x, endAnchor.y, endAnchor.width);
        controlAnchor.set(last.x, last.y, last.width);
        endAnchor.set((last.x + p.x) / 2f, (last.y + p.y) / 2f, (last.width + p.width) / 2f);
        last = p;
    }

    public void setEndpoints(PenPoint a, PenPoint b) {
        startAnchor.set(a.x, a.y, a.width);
        endAnchor.set(b.x, b.y, b.width);
        controlAnchor.set((a.x + b.x) / 2f, (a.y + b.y) / 2f, (a.width + b.width) / 2f);
    }

    public void setControl(PenPoint c) {
        controlAnchor.set(c.x, c.y, c.width);
    }

    public void setPoint(float x, float y, float width) {
        controlAnchor.set(x, y, width);
    }

    /** Ends the curve at the last input point rather than halfway to it. */
    public void prepare() {
        if (last != null) {
            endAnchor.set(last.x, last.y, last.width);
        }
    }

    public PenPoint pointAt(float t) {
        return interpolate(t, startAnchor, controlAnchor, endAnchor);
    }

    public float widthAt(float t) {
        float u = 1 - t;
        return u * u * startAnchor.width + 2 * u * t * controlAnchor.width + t * t * endAnchor.width;
    }

    public void setPointCount(int count) {
        pointCount = count;
    }

    public int getPointCount() {
        return pointCount;
    }

    public Anchor getStartAnchor() {
        return startAnchor;
    }

    public Anchor getControlAnchor() {
        return controlAnchor;
    }

    public Anchor getEndAnchor() {
        return endAnchor;
    }

    public void reset() {
        startAnchor = new Anchor();
        controlAnchor = new Anchor();
        endAnchor = new Anchor();
        last = null;
        pointCount = 0;
    }

    @Override
    public BezierCurve clone() {
        BezierCurve c = new BezierCurve();
        c.startAnchor = new Anchor(startAnchor.x, startAnchor.y, startAnchor.width);
        c.controlAnchor = new Anchor(controlAnchor.x, controlAnchor.y, controlAnchor.width);
        c.endAnchor = new Anchor(endAnchor.x, endAnchor.y, endAnchor.width);
        c.last = last;
        c.pointCount = pointCount;
        return c;
    }

    public static PenPoint interpolate(float t, Anchor s, Anchor c, Anchor e) {
        float u = 1 - t;
        PenPoint p = new PenPoint(u * u * s.x + 2 * u * t * c.x + t * t * e.x,
                u * u * s.y + 2 * u * t * c.y + t * t * e.y);
        p.width = u * u * s.width + 2 * u * t * c.width + t * t * e.width;
        return p;
    }

    public static PointF pointAt(float t, PointF s, PointF c, PointF e) {
        float u = 1 - t;
        return new PointF(u * u * s.x + 2 * u * t * c.x + t * t * e.x, u * u * s.y + 2 * u * t * c.y + t * t * e.y);
    }
}
