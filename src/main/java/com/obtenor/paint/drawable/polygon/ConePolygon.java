package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A cone: apex, sides, base ellipse with its back half dashed. */
public class ConePolygon extends OutlinePolygon {

    public ConePolygon(PanelManager manager) {
        super(manager, CONE);
    }

    public ConePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // The base ellipse is a quarter of the box height tall; an 80 px box gives a 20 px base.
        float h = b.height() / 8;
        RectF base = new RectF(b.left, b.bottom - 2 * h, b.right, b.bottom);
        o.line(false, b.centerX(), b.top, b.left, base.centerY());
        o.line(false, b.centerX(), b.top, b.right, base.centerY());
        // Angles run clockwise with y down, so 0 to 180 is the front (lower) half, drawn solid,
        // and 180 to 360 the back half, dashed.
        o.arc(base, 0, 180, false);
        o.arc(base, 180, 180, true);
    }
}
