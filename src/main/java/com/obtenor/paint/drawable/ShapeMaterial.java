/*
 * Base class for vector shapes. It adds an alpha value, a fill colour that sticky mode can set
 * once on first draw, selection that pulls enclosed pens along, and an erase history. Erased
 * rectangles collect in EraseRectAction entries: addEraseRect fills the last open entry,
 * addEraseAction seals it by linking an action, undoAction and redoAction switch it off and on by
 * matching that action, and linkActions rebinds entries to actions by id after loading.
 * doTransform and undoTransform map the rectangles of active entries alongside the inherited move
 * matrix, and serialization appends the erase list after the base header.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;
import binary.BinaryObject;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 矢量图基类 */
public class ShapeMaterial extends Material {

    /**
     * Starts transparent; draw may replace it with the manager's sticky colour once, before mInit
     * is set.
     */
    public int fillColor = Color.TRANSPARENT;
    /**
     * Ordered erase history; only the last entry can still receive rectangles, and only while it
     * has no linked action.
     */
    public List<EraseRectAction> mErases = new ArrayList<>();
    public boolean stick = false;           // 是否支持形状绑定
    /**
     * Set by the first draw with a manager or by readObject; once true, draw no longer applies the
     * sticky default colour, so a loaded shape never gets it.
     */
    public boolean mInit = false;
    private int alpha = 255;

    public enum DrawType {
        stroke,
        fill,
        fillStroke;

        private DrawType() {
        }

        /**
         * Returns a new array on each call, so callers may change it without affecting other
         * callers.
         */
        public static DrawType[] all() {
            return new DrawType[]{stroke, fill, fillStroke};
        }
    }


    /**
     * One erase step on a shape: the rectangles erased, their union as a Region for overlap
     * checks, the action it belongs to, and whether it currently applies.
     */
    public static class EraseRectAction implements BinaryObject {
        public int version = 20190108;
        public List<Rect> rects;
        public Action linkedAction = null;
        public int linkedActionId = -1;
        /**
         * Built only in memory by addEraseRect and not written, so an entry read from a stream
         * starts with an empty region while its rects are restored.
         */
        public Region region;
        public boolean active;

        public EraseRectAction() {
            this.rects = new ArrayList<>();
            this.region = new Region();
            this.active = true;
        }

        @Override
        public boolean readObject(DataReader reader) throws IOException {
            byte[] rebuffer = new byte[4];
            this.version = Utils.readInputStreamInt(reader, rebuffer);
            this.linkedActionId = Utils.readInputStreamInt(reader, rebuffer);
            this.active = Utils.readInputStreamInt(reader, rebuffer) == 1;

            for (int size = Utils.readInputStreamInt(reader, rebuffer), i = 0; i < size; ++i) {
                Rect rect = new Rect();
                Utils.readRect(rect, reader);
                this.rects.add(rect);
            }
            return true;
        }

        @Override
        public boolean writeObject(DataWriter writer) throws IOException {
            byte[] buffer = Utils.intToByteArray(this.version);
            writer.write(buffer);

            // The id is refreshed from the linked action (when there is one) at write time, so
            // linkActions can match it after reading.
            if (this.linkedAction != null)
                this.linkedActionId = this.linkedAction.getId();
            buffer = Utils.intToByteArray(this.linkedActionId);
            writer.write(buffer);
            buffer = Utils.intToByteArray(this.active ? 1 : 0);
            writer.write(buffer);
            buffer = Utils.intToByteArray(this.rects.size());
            writer.write(buffer);
            Iterator rectIterator = this.rects.iterator();
            while (rectIterator.hasNext()) {
                Rect rect = (Rect) rectIterator.next();
                Utils.writeRect(rect, writer);
            }
            return true;
        }
    }

    public ShapeMaterial() {
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public Rect rect() {
        return null;
    }

    @Override
    public void transform(Matrix matrix) {
    }

    @Override
    public void transform(ShapeMatrix matrix) {
    }

    /**
     * When stick is set and the manager is sticky, selecting this shape also selects every Pen
     * after it in the manager's material list whose bounds lie entirely within this shape's rect;
     * deselecting does not cascade. If this shape is not in the list, indexOf gives -1 and the
     * scan starts at the first element.
     */
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (!this.stick) {
            return;
        }

        PanelManager mgr = this.getPanelManager();
        Page p = mgr.getCurrentPage();
        if (null == p) {
            return;
        }

        if (selected && mgr.isShapeSticky()) {
            List<Material> list = mgr.getMaterials();
            int pos = list.indexOf(this);
            int size = list.size();
            Rect region = this.rect();
            for (int i = pos + 1; i < size; ++i) {
                Material material = (Material) list.get(i);
                if (material instanceof Pen) {
                    Pen pen = (Pen) material;
                    if (pen.containInRect(region)) {
                        material.setSelected(true);
                        mgr.getSelectionManager().addToSelection(material, p);
                    }
                }
            }
        }
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int value) {
        this.alpha = value;
    }

    /**
     * Seals the latest erase entry by linking it to the action. Returns false if there is no entry
     * or the latest one is already linked.
     */
    public boolean addEraseAction(EraseAction action) {
        int size = this.mErases.size();
        if (size == 0) {
            return false;
        } else {
            ShapeMaterial.EraseRectAction ea = (ShapeMaterial.EraseRectAction) this.mErases.get(size - 1);
            if (ea.linkedAction != null) {
                return false;
            } else {
                ea.linkedAction = action;
                return true;
            }
        }
    }

    /**
     * Finds the first entry whose linked action is this same object (identity, not equals) and
     * deactivates it; returns false if none matches.
     */
    public boolean undoAction(Action action) {
        Iterator eraseIterator = this.mErases.iterator();

        ShapeMaterial.EraseRectAction ea;
        do {
            if (!eraseIterator.hasNext()) {
                return false;
            }

            ea = (ShapeMaterial.EraseRectAction) eraseIterator.next();
        } while (action != ea.linkedAction);

        ea.active = false;
        return true;
    }

    /**
     * Mirror of undoAction: reactivates the first entry linked to this exact action.
     */
    public boolean redoAction(Action action) {
        Iterator eraseIterator = this.mErases.iterator();

        ShapeMaterial.EraseRectAction ea;
        do {
            if (!eraseIterator.hasNext()) {
                return false;
            }

            ea = (ShapeMaterial.EraseRectAction) eraseIterator.next();
        } while (action != ea.linkedAction);

        ea.active = true;
        return true;
    }

    /**
     * Restores linkedAction after loading, when entries carry only the saved id. Ids outside 0 to
     * actions.size() - 1 are skipped without lookup, and the first action with a matching id wins.
     */
    public void linkActions(List<Action> actions) {
        int actionSize = actions.size();
        Iterator eraseIterator = this.mErases.iterator();

        while (true) {
            while (eraseIterator.hasNext()) {
                ShapeMaterial.EraseRectAction ea = (ShapeMaterial.EraseRectAction) eraseIterator.next();
                if (ea.linkedActionId < 0 || ea.linkedActionId >= actionSize) {
                    continue;
                }

                Iterator actionIterator = actions.iterator();

                while (actionIterator.hasNext()) {
                    Action action = (Action) actionIterator.next();
                    if (action.getId() == ea.linkedActionId) {
                        ea.linkedAction = action;
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * mInit is set before reading so the first draw leaves fillColor alone; the base header comes
     * first, then an entry count and that many entries.
     */
    public boolean readObject(DataReader reader) throws IOException {
        this.mInit = true;

        if (!super.readObject(reader)) {
            return false;
        } else {
            byte[] buffer = new byte[4];
            int eSize = Utils.readInputStreamInt(reader, buffer);

            for (int i = 0; i < eSize; ++i) {
                ShapeMaterial.EraseRectAction eRect = new ShapeMaterial.EraseRectAction();
                eRect.readObject(reader);

                this.mErases.add(eRect);
            }

            return true;
        }
    }

    /**
     * Rectangles join the last entry while it is unlinked; once addEraseAction links it, the next
     * rectangle starts a new entry.
     */
    public void addEraseRect(PanelManager mgr, Rect rect) {
        EraseRectAction ea = null;
        int size = this.mErases.size();
        if (size == 0) {
            ea = new ShapeMaterial.EraseRectAction();
            this.mErases.add(ea);
        } else {
            ea = (ShapeMaterial.EraseRectAction) this.mErases.get(size - 1);
            if (ea.linkedAction != null) {
                ea = new ShapeMaterial.EraseRectAction();
                this.mErases.add(ea);
            }
        }

        // A rectangle already covered by the entry's region is dropped, so repeated passes over
        // the same spot add nothing to rects.
        if (PanelUtils.rectInRegion(ea.region, rect)) {
            return;
        }

        ea.region.op(rect, Region.Op.UNION);
        ea.rects.add(rect);
    }

    /**
     * Writes the base header, then the entry count and each entry, in the order readObject
     * expects.
     */
    public boolean writeObject(DataWriter writer) throws IOException {
        if (!super.writeObject(writer)) {
            return false;
        } else {
            byte[] buffer = Utils.intToByteArray(this.mErases.size());
            writer.write(buffer);
            Iterator eraseIterator = this.mErases.iterator();

            while (eraseIterator.hasNext()) {
                ShapeMaterial.EraseRectAction eRect = (ShapeMaterial.EraseRectAction) eraseIterator.next();
                eRect.writeObject(writer);
            }

            return true;
        }
    }

    /**
     * Applies the same step to the erase rectangles in place, scaling and then translating as
     * resetMoveMatrix does; inactive entries are skipped. Example: offset (10, 0) with scale 2
     * moves a rect's left edge from 5 to 20.
     */
    public void doTransform(ShapeMatrix m) {
        super.doTransform(m);
        if (this.mErases.size() == 0) {
            return;
        }

        Matrix rtMatrix = new Matrix();
        ShapeMatrix smatrix = new ShapeMatrix(m);
        rtMatrix.setTranslate(smatrix.offsetX, smatrix.offsetY);
        rtMatrix.preScale(smatrix.scaleX, smatrix.scaleY);
        Iterator eraseIterator = this.mErases.iterator();

        // These loops never end on their own; the only exit is the return once the entry iterator
        // is exhausted.
        while (true) {
            while (true) {
                EraseRectAction ea = null;

                do {
                    if (!eraseIterator.hasNext()) {
                        return;
                    }

                    ea = (ShapeMaterial.EraseRectAction) eraseIterator.next();
                } while (!ea.active);

                Iterator rectIterator = ea.rects.iterator();

                while (rectIterator.hasNext()) {
                    Rect r = (Rect) rectIterator.next();
                    RectF rf = PanelUtils.rect2RectF(r);
                    rtMatrix.mapRect(rf);
                    PanelUtils.rectFtoRect(rf, r, 0);
                }
            }
        }
    }

    /**
     * Inverse of doTransform: translate by minus the offset, then divide by the scale. With offset
     * 10 and scale 2, x = 20 goes to 10 and then to 5, undoing the doTransform example.
     */
    public void undoTransform(ShapeMatrix m) {
        super.undoTransform(m);
        if (this.mErases.size() == 0) {
            return;
        }

        Matrix rtMatrix = new Matrix();
        ShapeMatrix smatrix = new ShapeMatrix(m);
        rtMatrix.setScale(1.0F / smatrix.scaleX, 1.0F / smatrix.scaleY);
        rtMatrix.preTranslate(-smatrix.offsetX, -smatrix.offsetY);
        Iterator eraseIterator = this.mErases.iterator();

        while (true) {
            while (true) {
                EraseRectAction ea = null;

                do {
                    if (!eraseIterator.hasNext()) {
                        return;
                    }

                    ea = (ShapeMaterial.EraseRectAction) eraseIterator.next();
                } while (!ea.active);

                Iterator rectIterator = ea.rects.iterator();

                while (rectIterator.hasNext()) {
                    Rect r = (Rect) rectIterator.next();
                    RectF rf = PanelUtils.rect2RectF(r);
                    rtMatrix.mapRect(rf);
                    PanelUtils.rectFtoRect(rf, r, 0);
                }
            }
        }
    }

    /**
     * Draws nothing itself; it only performs one-time setup, which needs a manager and runs at
     * most once per object.
     */
    public void draw(Canvas canvas, ShapeMatrix matrix) {
        PanelManager mgr = this.getPanelManager();
        if (mgr != null && !this.mInit) {
            this.mInit = true;
            if (this.stick && mgr.isShapeSticky()) {
                this.fillColor = mgr.getDefaultStickyColor();
            }
        }
    }

    public ShapeMaterial(PanelManager mgr) {
        super(mgr);
    }
}
