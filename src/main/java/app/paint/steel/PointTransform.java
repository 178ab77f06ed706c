package app.paint.steel;

import android.graphics.Rect;

/** A point's position, radius and bounds before the first transform; later matrices map from these. */
public class PointTransform {
    public float x;
    public float y;
    public float radius;
    public Rect bounds;

    public PointTransform(PenPoint p) {
        x = p.x;
        y = p.y;
        radius = p.width;
        bounds = new Rect(p.hasBounds() ? p.getExtra().bounds : p.getBoundingRect());
    }
}
