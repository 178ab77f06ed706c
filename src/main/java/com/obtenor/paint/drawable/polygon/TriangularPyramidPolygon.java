/*
 * Draws a triangular pyramid inside the box spanned by the drag points mFirst and mLast, both on
 * an Android canvas and into a PDF content stream. Both drawing methods work out the same four
 * corners from that box: an apex, a right corner, a front bottom corner and a left corner. They
 * join these as a closed outline, add a solid front edge from the apex to the front bottom corner,
 * and add a dashed back edge from the left corner to the right corner. The canvas version first
 * maps the box through the move, shape and view matrices, while the PDF version uses the raw point
 * coordinates.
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

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

import com.lowagie.text.pdf.PdfContentByte;

public class TriangularPyramidPolygon extends Polygon {

    /**
     * Dash length in pixels for the back edge. It is read only when the instance initializer
     * builds effect, so changing it later leaves the dash pattern as it was.
     */
    public int margin = 8;

    public final float DASH_MARGIN = 1.5f;
    public DashPathEffect effect;

     {
        // With margin 8 the intervals are 8 on and 12 off, twice over, starting 1 pixel into the
        // pattern.
        effect = new DashPathEffect(new float[]{margin, margin* DASH_MARGIN, margin, margin* DASH_MARGIN}, 1);
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix shapeMatrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        int top = 0, bottom = 0, l = 0, r = 0, leftLength = 0;
        boolean isValid = false;
        if(Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10) {
            isValid = true;
        }
        float scaleX = shapeMatrix.scaleX;
        float scaleY = shapeMatrix.scaleY;

        Matrix curMatrix = new Matrix();
        Matrix m = new Matrix();
        // postConcat chains the matrices so a point goes through the move matrix first, then the
        // shape's own offset and scale, then the view transform, which scales by shapeMatrix and
        // subtracts its offset.
        curMatrix.postConcat(getMoveMatrix());

        m.reset();
        ShapeMatrix sm = getShapeMatrix();
        m.setTranslate(sm.offsetX, sm.offsetY);
        m.preScale(sm.scaleX,sm.scaleY);
        curMatrix.postConcat(m);

        m.reset();
        m.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        m.preScale(scaleX,scaleY);
        curMatrix.postConcat(m);

        // Erase rectangles go through the shape and view transforms but not through the move
        // matrix.
        Matrix eraseMatrix = new Matrix();
        eraseMatrix.setTranslate(sm.offsetX, sm.offsetY);
        eraseMatrix.preScale(sm.scaleX, sm.scaleY);
        Matrix eraseMatrix1 = new Matrix();
        eraseMatrix1.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        eraseMatrix1.preScale(scaleX, scaleY);
        eraseMatrix.postConcat(eraseMatrix1);

        RectF rectF = new RectF();

        // clip out the erased areas, mapped into view coordinates
        for(ShapeMaterial.EraseRectAction action : mErases) {
            if(!action.active)
                continue;
            for(Rect eraseRect : action.rects) {
                Rect drawRect = new Rect(eraseRect);
                rectF = PanelUtils.rect2RectF(drawRect);
                eraseMatrix.mapRect(rectF);
                drawRect = PanelUtils.rectFtoRect(rectF, drawRect, 0);
                // DIFFERENCE clipping keeps every active erased area out of all drawing done later
                // in this call.
                canvas.clipRect(drawRect, Region.Op.DIFFERENCE);
            }
        }

        // mapRadius scales the stroke width by the combined matrix, so lines get thicker as the
        // view zooms in.
        paint.setStrokeWidth(curMatrix.mapRadius(width));

        RectF rectF1 = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // mapRect stores the bounds of the mapped corners, so left and top are at or below right
        // and bottom whichever way the shape was dragged.
        curMatrix.mapRect(rectF1);

        boolean isFill;
        if(fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            isFill = true;
        } else {
            paint.setStyle(Paint.Style.STROKE);
            isFill = false;
        }

        paint.setAlpha(getAlpha());
        if(isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        }

        // The fill keeps the RGB of fillColor and takes its alpha byte from getAlpha(); for
        // example, fillColor 0xFF336699 with alpha 128 gives 0x80336699.
        paint.setColor(fillColor & 0xffffff | getAlpha() << 24);
        float height = rectF1.height();
        leftLength = (int) (rectF1.width() / 4.0f * 1.0f) / 2;

        l = (int) rectF1.left;
        r = (int) rectF1.right;
        top = (int) rectF1.top;
        bottom = (int) rectF1.bottom;
        // For a 120 by 120 box at the origin: leftTopX is 80, fOfheight is 30, fdelof is 10 and
        // BottomUp is 90, so the corners are the apex (70,0), right (120,90), front bottom
        // (80,120) and left (0,80).
        int leftTopX = (int) (rectF1.left+rectF1.width()/3.0f*2);
        int fOfheight = (int) (rectF1.height()/4.0f);
        int fdelof = fOfheight/3;
        float BottomLow = rectF1.bottom;
        float BottomUp = (int) (BottomLow - fOfheight);

        Path mPath = new Path();
        mPath.moveTo(leftTopX-fdelof, top);         //leftTop
        mPath.lineTo(r, BottomUp);               //rightTop
        mPath.lineTo(leftTopX, bottom);               //rightBottom
        mPath.lineTo(l, (int) (BottomLow - fOfheight - fdelof));               //leftBottom
        mPath.close();


        if(isFill)
            canvas.drawPath(mPath,paint);

        if(color != 0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Alpha is set to 255 after setColor, so the outline is opaque whatever getAlpha()
            // returns.
            paint.setAlpha(255);

            canvas.drawPath(mPath, paint);

            // The solid front edge is drawn before the dash effect is set, so only the back edge
            // comes out dashed.
            canvas.drawLine(leftTopX-fdelof, top, leftTopX, bottom, paint);
            // the hidden back edge is dashed
            paint.setPathEffect(effect);
            canvas.drawLine(l, (int) (BottomLow - fOfheight - fdelof), r, BottomUp, paint);
        }
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte canvas, float pageWidth, ShapeMatrix shapeMatrix) {
        // saveState and restoreState enclose all the drawing, so the settings made here, the
        // dotted style included, end with this method.
        canvas.saveState();
        initPdfContentByte(canvas, pageWidth, shapeMatrix);
        canvas.newPath();

        int top = 0, bottom = 0, l = 0, r = 0, leftLength = 0;
        boolean isValid = false;
        if(Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10) {
            isValid = true;
        }

        RectF rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);

        float height = rectF.height();
        leftLength = (int) (rectF.width() / 4.0f * 1.0f) / 2;

        l = (int) rectF.left;
        r = (int) rectF.right;
        top = (int) rectF.top;
        bottom = (int) rectF.bottom;
        int leftTopX = (int) (rectF.left+rectF.width()/3.0f*2);
        int fOfheight = (int) (rectF.height()/4.0f);
        int fdelof = fOfheight/3;
        float BottomLow = rectF.bottom;
        int BottomUp = (int) (BottomLow - fOfheight);
        int leftbuttonUp = (int) (BottomLow - fOfheight - fdelof);

        if(fillColor != 0) {
            canvas.newPath();

            canvas.moveTo(leftTopX - fdelof, top);         //leftTop
            canvas.lineTo(r, BottomUp);               //rightTop
            canvas.lineTo(leftTopX, bottom);               //rightBottom
            canvas.lineTo(l, leftbuttonUp);               //leftBottom
            canvas.closePath();
            canvas.fill();
        }

        //outline
        canvas.moveTo(leftTopX - fdelof, top);
        canvas.lineTo(r, BottomUp);
        canvas.lineTo(leftTopX, bottom);
        canvas.lineTo(l, leftbuttonUp);
        canvas.closePath();
        canvas.stroke();
        //front edge
        canvas.moveTo(leftTopX - fdelof, top);
        canvas.lineTo(leftTopX, bottom);
        canvas.stroke();

        // The dotted style is set only after the outline and front edge have been stroked, so it
        // applies to the back edge alone.
        setupPdfContentByteDotted(canvas);

        //hidden back edge, dashed
        canvas.moveTo(l, leftbuttonUp);
        canvas.lineTo(r, BottomUp);
        canvas.stroke();
        canvas.restoreState();
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }

    public TriangularPyramidPolygon(PanelManager manager) {
        super(manager);
        type = 16;
    }

    public TriangularPyramidPolygon() {

    }
}
