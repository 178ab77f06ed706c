/*
 * Outline is a single closed oval filling the box spanned by mFirst and mLast, so it can be
 * filled.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** An ellipse in its box. */
public class CirclePolygon extends OutlinePolygon {

    public CirclePolygon(PanelManager manager) {
        super(manager, CIRCLE);
    }

    public CirclePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        o.oval(b, false);
    }
}
