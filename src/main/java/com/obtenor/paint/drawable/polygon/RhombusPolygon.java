/*
 * Outlines a rhombus whose vertices are the midpoints of the box's four edges, so its two
 * diagonals equal the box's width and height.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A rhombus through the midpoints of its box. */
public class RhombusPolygon extends OutlinePolygon {

    public RhombusPolygon(PanelManager manager) {
        super(manager, RHOMBUS);
    }

    public RhombusPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.poly(true, false, b.centerX(), b.top, b.right, b.centerY(), b.centerX(), b.bottom, b.left, b.centerY());
    }
}
