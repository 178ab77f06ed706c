/*
 * Draws a square frustum as two sheared squares, a narrow top face and a wider base, joined by
 * four side edges. The edges at the back-left base corner go in separate calls from the visible
 * ones.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A square frustum: smaller top face, base face with hidden edges dashed. */
public class SquareFrustumPolygon extends OutlinePolygon {

    public SquareFrustumPolygon(PanelManager manager) {
        super(manager, SQUARE_FRUSTUM);
    }

    public SquareFrustumPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // A 120 by 120 box gives q=30 and dx=dy=20. The top face spans (30,20), (50,0), (90,0),
        // (70,20), and the base spans (0,120), (100,120), (120,100), (20,100).
        float q = b.width() / 4, dx = b.width() / 6, dy = b.height() / 6;
        float tl = b.left + q, tr = b.right - q - dx, bl = b.left, br = b.right - dx;
        o.poly(true, false, tl, b.top + dy, tl + dx, b.top, tr + dx, b.top, tr, b.top + dy);
        o.line(false, tl, b.top + dy, bl, b.bottom);
        o.line(false, tr, b.top + dy, br, b.bottom);
        o.line(false, tr + dx, b.top, b.right, b.bottom - dy);
        o.poly(false, false, bl, b.bottom, br, b.bottom, b.right, b.bottom - dy);
        // Goes through the back-left base corner at (bl+dx, bottom-dy); together with the next
        // line, it is the only call given true.
        o.poly(false, true, bl, b.bottom, bl + dx, b.bottom - dy, b.right, b.bottom - dy);
        o.line(true, tl + dx, b.top, bl + dx, b.bottom - dy);
    }
}
