/*
 * Subclasses describe a shape by filling an Outline with parts for the box spanned by mFirst and
 * mLast; the outline is rebuilt on every draw. drawPolygon combines the move, shape and view
 * matrices, clips out active erase rects, fills closed solid parts and strokes every part, dashing
 * the marked ones. drawPolygonToPdf uses the same parts in order: fills, solid strokes, then
 * dashed strokes after switching the PDF state to dotted. Shapes made of lines override
 * polygonRect to use lineRect.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.lowagie.text.pdf.PdfContentByte;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape drawn in the box spanned by mFirst and mLast from an outline of polylines, ovals and
 * arcs, some dashed (hidden edges of solids). Closed solid parts are filled with the fill colour.
 */
public abstract class OutlinePolygon extends Polygon {

    /** One part of the outline: a polyline (xy pairs), or an oval / arc in a rect. */
    protected static class Part {
        /**
         * A part with a null oval is a polyline of xy pairs; sweep defaults to 360, which path and
         * pdfPath treat as a full ellipse.
         */
        float[] xy;
        RectF oval;
        float start, sweep = 360f;
        boolean closed, dashed;
    }

    protected static class Outline {
        final List<Part> parts = new ArrayList<>();

        public void poly(boolean closed, boolean dashed, float... xy) {
            Part p = new Part();
            // The varargs array is stored as given.
            p.xy = xy;
            p.closed = closed;
            p.dashed = dashed;
            parts.add(p);
        }

        public void line(boolean dashed, float x1, float y1, float x2, float y2) {
            poly(false, dashed, x1, y1, x2, y2);
        }

        public void oval(RectF r, boolean dashed) {
            // Marked closed after being added, so full ovals are filled; plain arcs stay open and
            // are only stroked.
            arc(r, 0, 360, dashed);
            parts.get(parts.size() - 1).closed = true;
        }

        public void arc(RectF r, float start, float sweep, boolean dashed) {
            Part p = new Part();
            // Copied, so a RectF reused for several arcs cannot change earlier parts.
            p.oval = new RectF(r);
            p.start = start;
            p.sweep = sweep;
            p.dashed = dashed;
            parts.add(p);
        }
    }

    public OutlinePolygon() {
    }

    public OutlinePolygon(PanelManager manager, int type) {
        super(manager);
        this.type = type;
    }

    /** Adds this shape's parts for the box b (left, top, right, bottom). */
    protected abstract void outline(RectF b, Outline o);

    @Override
    public Rect polygonRect() {
        // Default bounds are the rectangle of the two points.
        return rectangleRect();
    }

    /** Adds a closed arrowhead at (ex, ey) for a line from (sx, sy), sized by ARROW_HEIGHT/HALT. */
    protected void head(Outline o, float sx, float sy, float ex, float ey) {
        double len = Math.hypot(ex - sx, ey - sy);
        // A zero-length line has no direction, so no head is added (this also avoids dividing by
        // zero).
        if (len == 0) return;
        // The head scales with the stroke width relative to LINE_WIDTH.
        float k = width / LINE_WIDTH;
        double ux = (ex - sx) / len, uy = (ey - sy) / len;
        // The base centre lies ARROW_HEIGHT * k back from the tip along the unit direction, and
        // hx, hy is the perpendicular half-width. For (0,0) to (10,0) with ARROW_HEIGHT * k = 4
        // and ARROW_HALT * k = 2, the head is (10,0), (6,2), (6,-2).
        float bx = (float) (ex - ux * ARROW_HEIGHT * k), by = (float) (ey - uy * ARROW_HEIGHT * k);
        float hx = (float) (-uy * ARROW_HALT * k), hy = (float) (ux * ARROW_HALT * k);
        o.poly(true, false, ex, ey, bx + hx, by + hy, bx - hx, by - hy);
    }

    private RectF box() {
        // Normalised so left <= right and top <= bottom, whichever way the points were dragged.
        return new RectF(Math.min(mFirst.x, mLast.x), Math.min(mFirst.y, mLast.y),
                Math.max(mFirst.x, mLast.x), Math.max(mFirst.y, mLast.y));
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix shapeMatrix) {
        // Order: move matrix, then the shape matrix (scale, then translate), then the view (scale,
        // then translate by minus the offset). A point at x 10 with shape scale 2 and offset 5
        // goes to 25, and a view of scale 1.5 and offset 10 then gives 27.5.
        Matrix cur = new Matrix(getMoveMatrix());
        Matrix m = new Matrix();
        ShapeMatrix sm = getShapeMatrix();
        m.setTranslate(sm.offsetX, sm.offsetY);
        m.preScale(sm.scaleX, sm.scaleY);
        cur.postConcat(m);
        Matrix view = new Matrix();
        view.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        view.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        cur.postConcat(view);

        // Clips and the concat are undone by restore at the end.
        canvas.save();
        // Erase rects are mapped by the shape and view matrices but not the move matrix, and
        // clipped out before concat, so they stay in place while the shape is moved.
        Matrix erase = new Matrix(m);
        erase.postConcat(view);
        for (ShapeMaterial.EraseRectAction action : mErases) {
            if (!action.active) continue;
            for (Rect r : action.rects) {
                RectF rf = new RectF(r);
                erase.mapRect(rf);
                canvas.clipRect(rf, Region.Op.DIFFERENCE);
            }
        }
        canvas.concat(cur);

        Outline o = new Outline();
        outline(box(), o);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            // Shift, then &, then |: the fill's RGB gets the material's alpha, so fill 0xFF00FF00
            // with alpha 128 becomes 0x8000FF00.
            paint.setColor(fillColor & 0xffffff | getAlpha() << 24);
            // Only closed solid parts are filled, so open lines, arcs and dashed back halves never
            // are.
            for (Part p : o.parts) if (p.closed && !p.dashed) canvas.drawPath(path(p), paint);
        }
        if (color != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            // setAlpha after setColor replaces the colour's own alpha with the material's.
            paint.setAlpha(getAlpha());
            if (isSelected()) Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
            // Dash lengths grow with the stroke; width 4 gives 10 on and 12 off.
            DashPathEffect dash = new DashPathEffect(new float[]{width + 6, width + 8}, 1);
            for (Part p : o.parts) {
                // The paint is reused, so the effect is cleared for solid parts.
                paint.setPathEffect(p.dashed ? dash : null);
                canvas.drawPath(path(p), paint);
            }
        }
        canvas.restore();
    }

    private static Path path(Part p) {
        Path path = new Path();
        if (p.oval != null) {
            // A full sweep adds a closed oval; a partial sweep adds an open arc.
            if (p.sweep >= 360) path.addOval(p.oval, Path.Direction.CW);
            else path.addArc(p.oval, p.start, p.sweep);
            return path;
        }
        path.moveTo(p.xy[0], p.xy[1]);
        // Each following xy pair becomes a lineTo; a trailing odd value is ignored.
        for (int i = 2; i + 1 < p.xy.length; i += 2) path.lineTo(p.xy[i], p.xy[i + 1]);
        if (p.closed) path.close();
        return path;
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte canvas, float pageHeight, ShapeMatrix shapeMatrix) {
        // saveState and restoreState bracket the transform and stroke settings set up here.
        canvas.saveState();
        initPdfContentByte(canvas, pageHeight, shapeMatrix);
        Outline o = new Outline();
        outline(box(), o);
        if (fillColor != 0) {
            for (Part p : o.parts) {
                // Uses the same fill rule as the canvas: closed solid parts only.
                if (!p.closed || p.dashed) continue;
                pdfPath(canvas, p);
                canvas.fill();
            }
        }
        for (Part p : o.parts) {
            // Solid parts are stroked before the dotted state is set, because that state stays on
            // for every later stroke until restoreState.
            if (p.dashed) continue;
            pdfPath(canvas, p);
            canvas.stroke();
        }
        setupPdfContentByteDotted(canvas);
        for (Part p : o.parts) {
            if (!p.dashed) continue;
            pdfPath(canvas, p);
            canvas.stroke();
        }
        canvas.restoreState();
    }

    private static void pdfPath(PdfContentByte c, Part p) {
        if (p.oval != null) {
            // Both take the angle of (cx + rx cos a, cy + ry sin a) in the same user space.
            if (p.sweep >= 360) c.ellipse(p.oval.left, p.oval.top, p.oval.right, p.oval.bottom);
            else c.arc(p.oval.left, p.oval.top, p.oval.right, p.oval.bottom, p.start, p.sweep);
            return;
        }
        c.moveTo(p.xy[0], p.xy[1]);
        for (int i = 2; i + 1 < p.xy.length; i += 2) c.lineTo(p.xy[i], p.xy[i + 1]);
        // Closes only parts marked closed, matching path().
        if (p.closed) c.closePath();
    }
}
