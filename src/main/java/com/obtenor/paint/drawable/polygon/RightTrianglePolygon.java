/*
 * Outlines a right triangle from three box corners (top left, bottom right, bottom left), so the
 * hypotenuse runs from corner to corner.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A right triangle, right angle at the bottom left. */
public class RightTrianglePolygon extends OutlinePolygon {

    public RightTrianglePolygon(PanelManager manager) {
        super(manager, RIGHT_TRIANGLE);
    }

    public RightTrianglePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.poly(true, false, b.left, b.top, b.right, b.bottom, b.left, b.bottom);
    }
}
