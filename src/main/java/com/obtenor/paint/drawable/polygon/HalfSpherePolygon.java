/*
 * Outline is a dome over a base ellipse half the box height tall, with the base's back half
 * dashed.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;

/** A half sphere: the dome over its base ellipse, back half dashed. */
public class HalfSpherePolygon extends OutlinePolygon {

    public HalfSpherePolygon(PanelManager manager) {
        super(manager, HALF_SPHERE);
    }

    public HalfSpherePolygon() {
    }

    @Override
    protected void outline(RectF b, Outline o) {
        float h = b.height() / 4;
        RectF base = new RectF(b.left, b.bottom - 2 * h, b.right, b.bottom);
        // The dome's rect runs from the top to the top mirrored about the base centre line, so its
        // upper half ends level with the base ellipse's sides. For a box from 0 to 80, the base
        // centre is at 60 and the rect runs 0 to 120.
        o.arc(new RectF(b.left, b.top, b.right, 2 * base.centerY() - b.top), 180, 180, false);
        o.arc(base, 0, 180, false);
        o.arc(base, 180, 180, true);
    }
}
