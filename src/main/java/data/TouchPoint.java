package data;

import android.graphics.PointF;

/** One eraser touch sample. */
public class TouchPoint extends PointF {
    public TouchPoint(float x, float y) {
        super(x, y);
    }
}
