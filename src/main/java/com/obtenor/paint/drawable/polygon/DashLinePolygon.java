/*
 * Outline is one dashed line from mFirst to mLast; bounds come from lineRect instead of the box.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A dashed line from the first to the last point. */
public class DashLinePolygon extends OutlinePolygon {

    public DashLinePolygon(PanelManager manager) {
        super(manager, DASH_LINE);
    }

    public DashLinePolygon() {
    }

    @Override
    public Rect polygonRect() {
        return lineRect();
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.line(true, mFirst.x, mFirst.y, mLast.x, mLast.y);
    }
}
