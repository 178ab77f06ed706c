/*
 * Turns a touch gesture into a shape: a press starts a new shape, each move redraws it as a
 * preview on the working canvas, and lifting or cancelling commits it to the page. While the
 * gesture runs, the shape stays in mPolygon. On release, axis shapes are stored as two arrowed
 * lines. Ellipses whose sides are nearly equal become circles. The stored shapes go into
 * `materials`, and undo and redo remove or add them in the target material list.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.AxisTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.EllipseTool;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PolygonAction extends Action {
    /**
     * Handed to Polygon.createPolygon to pick which kind of shape a new gesture builds.
     */
    private int type = 0;
    /**
     * Pointer id being followed; reset to 0 on every ACTION_DOWN, so only the first finger moves
     * the shape.
     */
    private int actionId = 0;
    /**
     * Shape of the current gesture, kept between touch events and replaced on each new press.
     */
    private Polygon mPolygon;

    private Polygon createPolygon(PanelManager mPanelManager) {
        return Polygon.createPolygon(mPanelManager, type);
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
        // Records this action on the material's own action list.
        material.actions().add(this);
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int id = event.getPointerId(actionIndex);
        // In pen mode a finger touch is not consumed, so the event falls through to other
        // handlers.
        boolean penAndFingerTouch = panelManager.isPenModeAndFingerTouch(event);
        if (penAndFingerTouch) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            actionId = 0;
        } else if (id != actionId) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
                return true;
        }
        float x = panelManager.toImagePosX(event.getX(actionIndex));
        float y = panelManager.toImagePosY(event.getY(actionIndex));
        Canvas canvas = panelManager.getWorkingCanvas();
        // A new shape starts with both end points at the touch, with the panel's current pen
        // colour, fill, alpha and width, and with its building flag set until release.
        if (mPolygon == null || action == MotionEvent.ACTION_DOWN) {
            mPolygon = createPolygon(panelManager);
            mPolygon.setBuilding(true);
            mPolygon.setPanelManager(panelManager);
            int color = panelManager.getPenColor();
            int fillColor = panelManager.getFillColor();
            mPolygon.setColor(color);
            mPolygon.setFillColor(fillColor);
            mPolygon.setAlpha(panelManager.getStrokeAlpha());
            mPolygon.setFirstPoint(x, y);
            mPolygon.setLastPoint(x, y);
            mPolygon.setWidth(panelManager.getPenWidth());
        }
        // Screen-space bounds before this event's update, later joined with the new bounds so the
        // redraw also wipes the old preview.
        Rect r = mPolygon.rect();
        Rect _r = new Rect(r);
        panelManager.rectToScreenPos(_r);
        // On ACTION_UP the last point is left at the previous move, so the lift position does not
        // shift the shape.
        if (action != MotionEvent.ACTION_UP)
            mPolygon.setLastPoint(x, y);
        canvas.save();
        // Wipes the working canvas so each event shows only the current preview.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.clipRect(_r);
        canvas.restore();
        // Release or cancel ends building and moves the shape from the working canvas to the page
        // canvas.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPolygon.setBuilding(false);
            Rect mr = mPolygon.rect();
            panelManager.handleSelectedRelease(mr);
            if (mPolygon instanceof AxisTool) {
                // the axis is made of two arrowed lines
                ShapeTool x_tool = new ShapeTool(panelManager);
                // Example: for bounds (0,0,100,60) in cross mode the lines are (0,30)-(100,30) and
                // (50,60)-(50,0); otherwise they are (0,60)-(100,60) and (0,60)-(0,0), an L along
                // the bottom and left edges.
                int top = 0, centerPosY = mr.centerY(), centerPosX = mr.centerX();
                mPolygon.setColor(panelManager.getPenColor());
                mPolygon.setWidth(panelManager.getPenWidth());
                if (((AxisTool) mPolygon).getCross()) {
                    x_tool.addPoint(mr.left, centerPosY);
                    x_tool.addPoint(mr.right, centerPosY);
                    top = mr.top;
                } else {
                    x_tool.addPoint(mr.left, mr.bottom);
                    x_tool.addPoint(mr.right, mr.bottom);
                    top = mr.top;
                }
                x_tool.setArrow(1);
                x_tool.setColor(mPolygon.getColor());
                x_tool.setStrokeWidth(panelManager.getPenWidth());
                x_tool.setSquare(false);
                ShapeTool y_tool = new ShapeTool(panelManager);
                if (((AxisTool) mPolygon).getCross()) {
                    y_tool.addPoint(centerPosX, mr.bottom);
                    y_tool.addPoint(centerPosX, top);
                } else {
                    y_tool.addPoint(mr.left, mr.bottom);
                    y_tool.addPoint(mr.left, top);
                }
                y_tool.setArrow(1);
                y_tool.setColor(mPolygon.getColor());
                y_tool.setStrokeWidth(panelManager.getPenWidth());
                y_tool.setSquare(false);

                // Only the two lines are stored and undone, and the action is registered on the
                // page of the first line.
                mPolygon.addAction(this);
                Page p = panelManager.getMaterialManager().appendMaterial(x_tool);
                materials.add(x_tool);
                materials.add(y_tool);
                panelManager.getMaterialManager().appendMaterial(y_tool);
                panelManager.addAction(p, this);

                panelManager.releaseWorkingCanvas();
                canvas = panelManager.getCanvas();
                mPolygon.draw(canvas, panelManager.getShapeMatrix());
            } else {
                if (mPolygon instanceof EllipseTool) {
                    // a nearly round ellipse becomes a circle
                    float dpi_5 = Utils.dpiTopixel(panelManager.getContext(), 5);
                    // Example: with a threshold of 10, a 200 by 196 ellipse becomes a circle
                    // centred at the bounds' centre, with its radius set by the right edge's
                    // midpoint.
                    if (Math.abs(mr.width() - mr.height()) < dpi_5) {
                        ShapeTool r_tool = new CircleTool(panelManager);
                        r_tool.addPoint(mr.centerX(), mr.centerY());
                        r_tool.addPoint(mr.right, mr.centerY());
                        mPolygon = r_tool;
                    }
                    // Applied after any circle swap, so the replacement gets the same pen
                    // settings.
                    mPolygon.setColor(panelManager.getPenColor());
                    mPolygon.setFillColor(panelManager.getFillColor());
                    mPolygon.setAlpha(panelManager.getStrokeAlpha());
                    mPolygon.setWidth(panelManager.getPenWidth());
                }
                panelManager.releaseWorkingCanvas();
                canvas = panelManager.getCanvas();
                mPolygon.draw(canvas, panelManager.getShapeMatrix());
                materials.add(mPolygon);
                mPolygon.addAction(this);
                Page p = panelManager.getMaterialManager().appendMaterial(mPolygon);
                panelManager.addAction(p, this);
            }
        } else {
            mPolygon.draw(canvas, panelManager.getShapeMatrix());
        }
        // The redraw area covers the old and new bounds together, so a shrinking shape leaves no
        // trail on screen.
        Rect _r_ = mPolygon.rect();
        panelManager.rectToScreenPos(_r_);
        _r.union(_r_);
        panelManager.drawScreen(_r);
        // After release, listeners get the finished shape and this action together in one list.
        if (PanelManager.isUpEvent(action)) {
            panelManager.handleSelectedRelease(mPolygon.rect());
            List<Object> obj = new ArrayList<>();
            obj.add(mPolygon);
            obj.add(this);
            panelManager.handleEventListener(24, null, obj);
        }
        return true;
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        // Adds the stored shapes back to the target list and returns the union of their bounds as
        // the area to redraw; it is empty when nothing was stored.
        List<Material> ms = getTargeMaterials(panelManager);
        ms.addAll(materials);
        Rect r = new Rect();
        for (Material m : materials) {
            r.union(m.rect());
        }
        return r;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        // Mirror of redo: removes the stored shapes and returns the same union of bounds so their
        // old area is repainted.
        List<Material> ms = getTargeMaterials(panelManager);
        ms.removeAll(materials);
        Rect r = new Rect();
        for (Material m : materials) {
            r.union(m.rect());
        }
        return r;
    }


}
