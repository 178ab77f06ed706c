/*
 * Draws a triangular prism as a top triangle plus a copy shifted down two thirds of the box
 * height, joined by three vertical edges. The lower triangle's back edge is drawn in a separate
 * call.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A triangular prism standing on a triangle, hidden edges dashed. */
public class TriangularPrismPolygon extends OutlinePolygon {

    public TriangularPrismPolygon(PanelManager manager) {
        super(manager, TRIANGULAR_PRISM);
    }

    public TriangularPrismPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // Each vertical edge is the height minus 2*dy long. In a 90 by 60 box, dy is 10 and mx is
        // 60, so the top triangle (0,10), (60,20), (90,0) drops 40 to (0,50), (60,60), (90,40).
        float dy = b.height() / 6, mx = b.left + b.width() * 2 / 3;
        o.poly(true, false, b.left, b.top + dy, mx, b.top + 2 * dy, b.right, b.top);
        o.line(false, b.left, b.top + dy, b.left, b.bottom - dy);
        o.line(false, mx, b.top + 2 * dy, mx, b.bottom);
        o.line(false, b.right, b.top, b.right, b.bottom - 2 * dy);
        o.poly(false, false, b.left, b.bottom - dy, mx, b.bottom, b.right, b.bottom - 2 * dy);
        o.line(true, b.left, b.bottom - dy, b.right, b.bottom - 2 * dy);
    }
}
