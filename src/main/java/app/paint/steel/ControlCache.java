package app.paint.steel;

import android.graphics.Rect;

import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;

/** Per-stroke touch state, and the direction and start the steel pen's outline keeps. */
public class ControlCache {
    public int startIndex;
    public float lastX;
    public float lastY;
    public boolean touchStarted;
    public int sampleCount;
    public int cornerIndex;
    public PathPrediction prediction;
    public PathHelp pathHelp;
    public final Rect lastDirtyRect = new Rect();
    /** 0 until the stroke has moved far enough, then 1 horizontal or -1 vertical. */
    public int direction;
    public float startX;
    public float startY;
    public double angle;
}
