/*
 * Draws the full oval of the box, then an equator ellipse a quarter of the box's height, split
 * into two 180-degree arcs.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A sphere: its outline and the equator, back half dashed. */
public class SpherePolygon extends OutlinePolygon {

    public SpherePolygon(PanelManager manager) {
        super(manager, SPHERE);
    }

    public SpherePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // h is an eighth of the height, so a box 100 tall gets an equator ellipse from y=37.5 to
        // y=62.5.
        float h = b.height() / 8;
        RectF eq = new RectF(b.left, b.centerY() - h, b.right, b.centerY() + h);
        o.oval(b, false);
        o.arc(eq, 0, 180, false);
        // Starts where the first arc ends, at 180 degrees, so the two sweeps together close the
        // ellipse.
        o.arc(eq, 180, 180, true);
    }
}
