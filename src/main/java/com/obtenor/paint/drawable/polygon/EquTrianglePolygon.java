/*
 * Outline is one closed triangle, so it can be filled: apex at the top centre of the box, base
 * along its bottom edge.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** An isosceles triangle, apex at the top centre. */
public class EquTrianglePolygon extends OutlinePolygon {

    public EquTrianglePolygon(PanelManager manager) {
        super(manager, EQUILATERAL_TRIANGLE);
    }

    public EquTrianglePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.poly(true, false, b.centerX(), b.top, b.right, b.bottom, b.left, b.bottom);
    }
}
