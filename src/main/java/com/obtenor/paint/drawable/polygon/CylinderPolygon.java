/*
 * Outline is a closed top ellipse and two side lines joining the ellipse centres' heights. The
 * base ellipse's front half is solid and its back half dashed; both ellipses are a quarter of the
 * box height tall.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A cylinder: top ellipse, sides, base ellipse with its back half dashed. */
public class CylinderPolygon extends OutlinePolygon {

    public CylinderPolygon(PanelManager manager) {
        super(manager, CYLINDER);
    }

    public CylinderPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        float h = b.height() / 8;
        RectF top = new RectF(b.left, b.top, b.right, b.top + 2 * h);
        RectF base = new RectF(b.left, b.bottom - 2 * h, b.right, b.bottom);
        o.oval(top, false);
        o.line(false, b.left, top.centerY(), b.left, base.centerY());
        o.line(false, b.right, top.centerY(), b.right, base.centerY());
        // The front (lower) half of the base is solid; the back half, hidden by the body, is
        // dashed.
        o.arc(base, 0, 180, false);
        o.arc(base, 180, 180, true);
    }
}
