package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A cuboid: front face, back face offset up and right, hidden edges dashed. */
public class CubePolygon extends OutlinePolygon {

    public CubePolygon(PanelManager manager) {
        super(manager, CUBE);
    }

    public CubePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // With a 90 x 90 box at the origin, the front face spans (0,30) to (60,90) and the back
        // face is shifted by (30, -30).
        float dx = b.width() / 3, dy = b.height() / 3;
        float l = b.left, t = b.top + dy, r = b.right - dx, bt = b.bottom;
        o.poly(true, false, l, t, r, t, r, bt, l, bt);
        // Visible back outline: up from the front top-left, across the back top, down the back
        // right side and back to the front bottom-right.
        o.poly(false, false, l, t, l + dx, b.top, b.right, b.top, b.right, bt - dy, r, bt);
        o.line(false, r, t, b.right, b.top);
        o.poly(false, true, l, bt, l + dx, bt - dy, b.right, bt - dy);
        o.line(true, l + dx, b.top, l + dx, bt - dy);
    }
}
