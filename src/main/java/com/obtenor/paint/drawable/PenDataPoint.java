/*
 * A pen point with float coordinates and an optional bounds rectangle; both constructors leave
 * bounds null, and the no-argument one puts the point at (0, 0).
 */
package com.obtenor.paint.drawable;

import android.graphics.Rect;

public class PenDataPoint {

    public float pointX;
    public float pointY;

    public Rect bounds = null;

    public PenDataPoint(float x, float y) {
        this.pointX = x;
        this.pointY = y;
        this.bounds = null;
    }

    public PenDataPoint() {
        this.pointX = 0;
        this.pointY = 0;
        this.bounds = null;
    }
}
