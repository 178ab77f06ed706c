/*
 * Outlines the box itself as one four-corner polygon, listed clockwise on screen from the top
 * left.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A rectangle. */
public class RectanglePolygon extends OutlinePolygon {

    public RectanglePolygon(PanelManager manager) {
        super(manager, RECTANGLE);
    }

    public RectanglePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.poly(true, false, b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom);
    }
}
