/*
 * Outline is one solid line from mFirst to mLast plus a filled arrowhead whose tip is at mLast;
 * bounds come from lineRect.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A line with an arrowhead at the last point. */
public class ArrowLinePolygon extends OutlinePolygon {

    public ArrowLinePolygon(PanelManager manager) {
        super(manager, ARROW_LINE);
    }

    public ArrowLinePolygon() {
    }

    @Override
    public Rect polygonRect() {
        return lineRect();
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.line(false, mFirst.x, mFirst.y, mLast.x, mLast.y);
        // Tip at mLast, with the head's base set back along the line toward mFirst.
        head(o, mFirst.x, mFirst.y, mLast.x, mLast.y);
    }
}
