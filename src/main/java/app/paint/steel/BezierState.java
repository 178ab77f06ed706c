package app.paint.steel;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** The two outline sides of a stroke, corner filler points and the last quad's control points. */
public class BezierState {
    public List<PointF> leftPoints = new ArrayList<>();
    public List<PointF> rightPoints = new ArrayList<>();
    public List<PenPoint> extraPoints = new ArrayList<>();
    public int startIndex;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float ctrlX1;
    public float ctrlY1;
    public float ctrlX2;
    public float ctrlY2;
    public double lastAngle = Double.NaN;
    public boolean skipFlag;
}
