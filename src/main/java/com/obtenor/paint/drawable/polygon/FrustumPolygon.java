/*
 * Like the cylinder, but the top ellipse is narrowed and the sides slant from its ends to the base
 * ends. Only the base's back half is dashed.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A frustum of a cone: smaller top ellipse, sides, base ellipse with its back half dashed. */
public class FrustumPolygon extends OutlinePolygon {

    public FrustumPolygon(PanelManager manager) {
        super(manager, FRUSTUM);
    }

    public FrustumPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        float h = b.height() / 8, q = b.width() / 4;
        // Inset by a quarter of the width on each side, so the top is half as wide; an 80 px box
        // puts it at 20 to 60.
        RectF top = new RectF(b.left + q, b.top, b.right - q, b.top + 2 * h);
        RectF base = new RectF(b.left, b.bottom - 2 * h, b.right, b.bottom);
        o.oval(top, false);
        o.line(false, top.left, top.centerY(), b.left, base.centerY());
        o.line(false, top.right, top.centerY(), b.right, base.centerY());
        o.arc(base, 0, 180, false);
        o.arc(base, 180, 180, true);
    }
}
