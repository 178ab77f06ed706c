/*
 * Outline is one solid line plus an arrowhead at each end; bounds come from lineRect, as for the
 * single arrow.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A line with an arrowhead at both ends. */
public class BothArrowLinePolygon extends OutlinePolygon {

    public BothArrowLinePolygon(PanelManager manager) {
        super(manager, BOTH_ARROW_LINE);
    }

    public BothArrowLinePolygon() {
    }

    @Override
    public Rect polygonRect() {
        return lineRect();
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.line(false, mFirst.x, mFirst.y, mLast.x, mLast.y);
        head(o, mFirst.x, mFirst.y, mLast.x, mLast.y);
        // Arguments are swapped, so this head's tip is at mFirst.
        head(o, mLast.x, mLast.y, mFirst.x, mFirst.y);
    }
}
