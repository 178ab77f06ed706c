package com.obtenor.paint.utils;

import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Builds a smoothed stroke path from touch points: each new point adds a quadratic curve through the
 * previous point (cx, cy) to a point between them (midx, midy) at midFactor; UP ends with a line.
 * Actions: 0 = down / first point, 1 = up / last point, 2 = move / middle point.
 */
public class PathHelp {
    public float cx, cy, midx, midy;
    public float midFactor = 0.5f;
    private float width;
    public int action;
    private boolean pending;
    private final Path path = new Path();
    private float lastX, lastY, lastMidX, lastMidY;

    public PathHelp(float width) {
        this.width = width;
    }

    public void onTouch(MotionEvent e) {
        onTouch(e.getX(), e.getY(), e.getActionMasked() == MotionEvent.ACTION_UP ? 1
                : e.getActionMasked() == MotionEvent.ACTION_DOWN ? 0 : 2);
    }

    /**
     * As onTouch(x, y, action), with pointer down/up (5, 6) taken as down/up; a move nearer than
     * minDistance to the last point is dropped, so addToPath then reports no new segment.
     */
    public void onTouch(float x, float y, int action, float minDistance) {
        int a = action == MotionEvent.ACTION_POINTER_DOWN ? 0 : action == MotionEvent.ACTION_POINTER_UP ? 1 : action;
        if (a == MotionEvent.ACTION_MOVE && Math.hypot(x - lastX, y - lastY) < minDistance) return;
        onTouch(x, y, a);
    }

    public void setPenWidth(float width) {
        this.width = width;
    }

    public void onTouch(float x, float y, int action) {
        pending = action != MotionEvent.ACTION_DOWN;
        if (action == MotionEvent.ACTION_DOWN) {
            path.reset();
            path.moveTo(x, y);
            cx = midx = lastMidX = x;
            cy = midy = lastMidY = y;
        } else {
            lastMidX = midx;
            lastMidY = midy;
            cx = lastX;
            cy = lastY;
            midx = lastX + (x - lastX) * midFactor;
            midy = lastY + (y - lastY) * midFactor;
            if (action == MotionEvent.ACTION_UP) {
                path.lineTo(x, y);
                midx = x;
                midy = y;
            } else {
                path.quadTo(cx, cy, midx, midy);
            }
        }
        lastX = x;
        lastY = y;
    }

    public Path getPath() {
        return path;
    }

    /** Adds the segment made by the last onTouch to p; false when there is none since the last call. */
    public boolean addToPath(Path p) {
        if (!pending) return false;
        pending = false;
        p.moveTo(lastMidX, lastMidY);
        if (midx == lastX && midy == lastY) p.lineTo(midx, midy);
        else p.quadTo(cx, cy, midx, midy);
        return true;
    }

    /** Sets rect to the bounds of the last segment, widened by margin. */
    public void pointsToRect(Rect rect, int margin) {
        float l = Math.min(Math.min(lastMidX, cx), Math.min(midx, lastX));
        float t = Math.min(Math.min(lastMidY, cy), Math.min(midy, lastY));
        float r = Math.max(Math.max(lastMidX, cx), Math.max(midx, lastX));
        float b = Math.max(Math.max(lastMidY, cy), Math.max(midy, lastY));
        rect.set((int) Math.floor(l) - margin, (int) Math.floor(t) - margin,
                (int) Math.ceil(r) + margin, (int) Math.ceil(b) + margin);
    }
}
