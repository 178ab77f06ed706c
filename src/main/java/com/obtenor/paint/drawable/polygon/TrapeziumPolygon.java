/*
 * Outlines a trapezium whose top edge is inset a quarter of the box width from each side.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A trapezium, top edge half the bottom one. */
public class TrapeziumPolygon extends OutlinePolygon {

    public TrapeziumPolygon(PanelManager manager) {
        super(manager, TRAPEZIUM);
    }

    public TrapeziumPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // A box 100 wide gives q=25, so the top edge runs from x=25 to x=75 above a bottom edge
        // from 0 to 100.
        float q = b.width() / 4;
        o.poly(true, false, b.left + q, b.top, b.right - q, b.top, b.right, b.bottom, b.left, b.bottom);
    }
}
