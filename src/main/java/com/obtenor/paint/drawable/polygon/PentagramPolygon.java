/*
 * Builds a five-pointed star as one ten-vertex polygon. Outer points sit half the box size from
 * its centre and alternate with inner points, and each axis is scaled by the box's own width or
 * height.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A five-pointed star. */
public class PentagramPolygon extends OutlinePolygon {

    public PentagramPolygon(PanelManager manager) {
        super(manager, PENTAGRAM);
    }

    public PentagramPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // Twenty floats hold the ten vertices as interleaved x,y pairs, the flat layout that poly
        // receives.
        float[] xy = new float[20];
        for (int i = 0; i < 10; i++) {
            // Starts straight up on a y-down screen and steps 36 degrees each time; in a 100 by
            // 100 box, vertex 0 lands at (50, 0) and vertex 1 near (61.2, 34.6).
            double a = Math.PI * (i / 5.0 - 0.5);
            float r = i % 2 == 0 ? 0.5f : 0.19f;
            xy[2 * i] = b.centerX() + (float) Math.cos(a) * r * b.width();
            xy[2 * i + 1] = b.centerY() + (float) Math.sin(a) * r * b.height();
        }
        o.poly(true, false, xy);
    }
}
