/*
 * Draws a square pyramid inside the box: a base parallelogram sheared up and to the right, solid
 * edges from the apex at the top centre, and the edges that meet the back-left base corner drawn
 * in calls of their own.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A square pyramid: apex over a base drawn in perspective, hidden edges dashed. */
public class PyramidPolygon extends OutlinePolygon {

    public PyramidPolygon(PanelManager manager) {
        super(manager, PYRAMID);
    }

    public PyramidPolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        // In a 100 by 100 box, dx is 25 and dy is 20, so the base corners are (0,80), (75,100),
        // (100,60) and (25,60), with the apex at (50,0).
        float dx = b.width() / 4, dy = b.height() / 5, ax = b.centerX();
        float y1 = b.bottom - dy;
        o.poly(false, false, b.left, y1, b.right - dx, b.bottom, b.right, y1 - dy);
        o.line(false, ax, b.top, b.left, y1);
        o.line(false, ax, b.top, b.right - dx, b.bottom);
        o.line(false, ax, b.top, b.right, y1 - dy);
        // Runs from the front-left corner through the back-left corner to the back-right one, the
        // only calls given true.
        o.poly(false, true, b.left, y1, b.left + dx, y1 - dy, b.right, y1 - dy);
        o.line(true, ax, b.top, b.left + dx, y1 - dy);
    }
}
