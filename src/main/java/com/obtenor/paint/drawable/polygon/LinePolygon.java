/*
 * Outline is one solid line from mFirst to mLast; bounds come from lineRect.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A straight line from the first to the last point. */
public class LinePolygon extends OutlinePolygon {

    public LinePolygon(PanelManager manager) {
        super(manager, LINE);
    }

    public LinePolygon() {
    }

    @Override
    public Rect polygonRect() {
        return lineRect();
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.line(false, mFirst.x, mFirst.y, mLast.x, mLast.y);
    }
}
