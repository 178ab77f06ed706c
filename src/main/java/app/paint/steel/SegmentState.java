package app.paint.steel;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** The outline ends of the last computed segment, with a snapshot for skipped events. */
public class SegmentState {
    public PenPoint lastPoint;
    public float leftX, leftY, rightX, rightY;
    public float lastLeftX, lastLeftY, lastRightX, lastRightY;
    private float[] saved;
    private PenPoint savedPoint;

    public void saveState() {
        saved = new float[]{leftX, leftY, rightX, rightY, lastLeftX, lastLeftY, lastRightX, lastRightY};
        savedPoint = lastPoint;
    }

    public void restoreState() {
        if (saved == null) return;
        leftX = saved[0]; leftY = saved[1]; rightX = saved[2]; rightY = saved[3];
        lastLeftX = saved[4]; lastLeftY = saved[5]; lastRightX = saved[6]; lastRightY = saved[7];
        lastPoint = savedPoint;
        saved = null;
    }

    /**
     * The outline of the segment (x1,y1)-(x2,y2), offset by half of each end's width along its
     * normal: right start, left start, left end, right end.
     */
    public static List<PointF> computeOutline(float x1, float y1, float x2, float y2, float w1, float w2) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        float nx = -dy / len, ny = dx / len;
        float h1 = w1 / 2f, h2 = w2 / 2f;
        List<PointF> out = new ArrayList<>(4);
        out.add(new PointF(x1 - nx * h1, y1 - ny * h1));
        out.add(new PointF(x1 + nx * h1, y1 + ny * h1));
        out.add(new PointF(x2 + nx * h2, y2 + ny * h2));
        out.add(new PointF(x2 - nx * h2, y2 - ny * h2));
        return out;
    }
}
