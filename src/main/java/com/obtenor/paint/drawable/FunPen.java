/*
 * A pen material that hands almost all of its behaviour to a PenAttributes content object.
 * Drawing, PDF export, hit tests, selection, color, order, note links and storage are all
 * forwarded to it. createContent is the single factory for that object and is called by the info
 * constructor and both read paths, so a subclass changes the rendering engine by overriding it.
 * readContentV2 picks the newer content stream when the storage info says so; otherwise it falls
 * back to the legacy header that readObject reads and writeObject writes. Most forwarding methods
 * need content to be set first.
 */
package com.obtenor.paint.drawable;

import app.paint.steel.PenAttributes;
import app.paint.steel.SteelPen2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteLinks;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.gson.material.FunPenInfo;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * 趣味画笔
 *
 */
public class FunPen extends Pen {
    /**
     * Template paint, built once on the first request.
     */
    public static Paint sharedPaint;
    public PenAttributes content;
    public FunPen(PanelManager mgr) {
        super(mgr);
    }

    public static Paint createSharedPaint() {
        if (sharedPaint == null) {
            sharedPaint = new Paint();
            FunPenAction.initPaint(sharedPaint);
        }

        // Callers get a copy, so changing it leaves the template untouched.
        return new Paint(sharedPaint);
    }

    public FunPen(PanelManager mgr, PenInfo info, ArrayList<Action> actions) {
        super(mgr);

        mManager = new WeakReference<>(mgr);
        // The given actions replace any already held. penInfo is filled before createContent
        // because the content is built from it.
        this.actions().clear();
        this.actions().addAll(actions);
        penInfo.set(info);
        content = createContent(mgr);
    }

    public PenAttributes createContent(PanelManager mgr) {
        return new SteelPen2(mgr.getContext(), mgr, penInfo);
    }

    public FunPen() {
        super();
    }

    @Override
    public boolean isSupportNoteLink() {
        return true;
    }

    public PenAttributes getContent() {
        return content;
    }

    public Rect drawContentBasic(Canvas canvas, float dx, float dy, float offsetAngle, boolean isRotate) {
        return content.drawBasic(canvas, dx, dy, offsetAngle, isRotate);
    }

    public Rect drawContentScaled(Canvas canvas, float scaleX, float scaleY, float offsetX, float offsetY, boolean isMirror) {
        return content.drawScaled(canvas, scaleX, scaleY, offsetX, offsetY, isMirror);
    }

    public Rect drawContentMatrix(Canvas canvas, float x, float y, float r, float offsetAngle, boolean rotated) {
        return content.drawMatrix(canvas, x, y, r, offsetAngle, rotated);
    }

    public void setContent(PenAttributes content) {
        this.content = content;
    }

    public void setContentRect(Rect rect) {
        this.getContent().setBounds(rect);
    }

    @Override
    public void addNoteLink(LinkInfo linkInfo) {
        this.createNoteMaterialInfo();
        // ensureNoteInfo runs first. The link is dropped only if the content, its note info or its
        // link list is still absent.
        if (this.content != null && this.content.getNoteInfo() != null && this.content.getNoteInfo().link != null) {
            this.content.getNoteInfo().link.links.add(linkInfo);
        }
    }

    @Override
    public boolean containInRect(Rect r) {
        return getContent().containsRect(r);
    }

    @Override
    public void createNoteMaterialInfo() {
        if (this.content == null) {
            return;
        }
        content.ensureNoteInfo();
    }

    @Override
    public void applyMatrix(Matrix m) {
        content.transform(m);
    }

    @Override
    public void doTransform(ShapeMatrix mm) {
        // Scales, then translates, then rotates about the rotate rect's center, or about this
        // pen's bounds if there is no rotate rect. For example, with scale 2, offset (10,0) and 90
        // degrees around (50,50), the point (5,5) goes to (10,10), then (20,10), then (90,20).
        Matrix m = matrix();
        m.postScale(mm.scaleX, mm.scaleY);
        m.postTranslate(mm.offsetX, mm.offsetY);
        Rect rr = mm.getRotateRect();

        if (rr == null) {
            rr = new Rect(rect());
        }
        m.postRotate(mm.angle, rr.centerX(), rr.centerY());
        applyMatrix(m);
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix matrix) {
        // Nothing is drawn while content is null.
        if (content != null) {
            content.draw(canvas, matrix);
        }
    }

    @Override
    public void drawToPdf(PdfContentByte pdfCanvas, float scale, ShapeMatrix matrix, Page pageInfo) {
        if (content != null) {
            content.exportToPdf(pdfCanvas, scale, matrix, pageInfo);
        }
    }

    @Override
    public void free() {
        if (content != null) {
            content.free();
        }
    }

    @Override
    public void refresh() {
        if (content != null) {
            content.refresh();
        }
    }

    @Override
    public int getColor() {
        return content.getColor();
    }

    /**
     * Read from the content, which setId keeps in step with the base id.
     */
    @Override
    public int getId() {
        return content.id;
    }

    @Override
    public NoteLinks getNoteLinks() {
        if (content == null) {
            return null;
        }
        NoteMaterialInfo noteMaterialInfo = this.content.getNoteInfo();
        if (noteMaterialInfo == null) {
            return null;
        }
        return noteMaterialInfo.link;
    }

    @Override
    public NoteMaterialInfo getNoteMaterialInfo() {
        if (this.content == null) {
            return null;
        }
        return this.content.getNoteInfo();
    }

    @Override
    public float getStrokeWidth() {
        return getContent().getStrokeWidth();
    }

    @Override
    public boolean intersect(Rect rect) {
        // Tests only the bounding rectangle, not the stroke itself, unlike intersectRegion.
        return PanelUtils.isRectImpact(rect, rect());
    }

    @Override
    public boolean intersectRegion(Region eraseRegion) {
        return content.intersectsRegion(eraseRegion);
    }

    @Override
    public boolean isCover() {
        return content.isCover();
    }

    @Override
    public boolean isCross(float x, float y, float x0, float y0) {
        return content.intersectsRect(x, y, x0, y0);
    }

    @Override
    public boolean isInRegion(PanelManager panelManager, Region region) {
        return content.isInRegion(panelManager, region);
    }

    @Override
    public boolean isSelected() {
        if (content != null) {
            return this.content.isSelected();
        }
        return false;
    }

    @Override
    public void drawStroke(Canvas canvas, ShapeMatrix shapeMatrix, Paint paint) {
        if (content != null) {
            content.drawWithPaint(canvas, shapeMatrix, true, paint);
        }
    }

    @Override
    public PenInfo getPenInfo() {
        return this.penInfo;
    }

    @Override
    public PointF getPoint(int index) {
        return content.getPointAt(index);
    }

    @Override
    public int getPointCount() {
        return getContent().getPointCount();
    }

    @Override
    public int getOrder() {
        return this.content.order;
    }

    @Override
    public boolean readContentV2(DataReader dataReader, MaterialStorageInfoShort materialStorageInfoShort) throws IOException {

        // The newer content format is used when the storage info string is "1" or parses as
        // FunPenInfo. Anything else is read as the legacy layout.
        if ("1".equals(materialStorageInfoShort.getI()) || Utils.stringToGson(materialStorageInfoShort.getI(), FunPenInfo.class) instanceof FunPenInfo) {

            PanelManager panelManager = this.getPanelManager();
            if (null == panelManager) {
                // Without a panel manager the content cannot be read, so failure is reported.
                return false;
            }

            this.content = this.createContent(panelManager);
            // The content reads in this pen's immediate mode and is switched back to immediate
            // once the read returns.
            boolean immediate = this.isImmediate();
            this.content.setImmediate(immediate);

            boolean success = this.content.readFromStream(dataReader, materialStorageInfoShort);

            this.content.setImmediate(true);
            return success;
        }

        return this.readObject(dataReader);
    }

    @Override
    public boolean readObject(DataReader stream) throws IOException {
        PanelManager mgr = getPanelManager();
        if (mgr == null) {
            return false;
        }
        // The legacy header starts with a version word. One fixed marker value counts as version
        // 0, and any other value is kept as the version.
        int fileVersion = 0;
        byte[] bytes = new byte[4];
        stream.read(bytes);
        int version = Utils.byteArrayToInt(bytes);
        if (20180720 == version) {
            fileVersion = 0;
        } else {
            fileVersion = version;
        }
        // Then come id, color and width, in the order writeObject writes them. Color and width go
        // into penInfo before createContent so the new content starts with them.
        int id = Utils.readInputStreamInt(stream, bytes);
        int color = Utils.readInputStreamInt(stream, bytes);
        float width = Utils.readInputStreamFloat(stream, bytes);
        penInfo.setColor(color);
        penInfo.setWidth(width);
        content = createContent(mgr);
        // Called after the content exists, so both content.id and the base id are set.
        setId(id);
        // Only version 0 is passed on to the content. Other versions leave its default.
        if(fileVersion == 0) {
            content.setVersion(0);
        }
        boolean immediate = this.isImmediate();
        this.content.setImmediate(immediate);
        content.readLegacyStream(stream);
        this.content.setImmediate(true);
        return true;
    }

    @Override
    public void rebuildPath(boolean b) {

    }

    @Override
    public Rect rect() {
        PenAttributes c = getContent();

        // Returns an empty rect when there is no content, otherwise the content's bounds.
        if (c == null) {
            return new Rect();
        }
        return c.getBounds();
    }

    @Override
    public void setAlpha(int alpha) {
        this.content.setAlpha(alpha);
    }

    @Override
    public void setColor(int color) {
        content.setColor(color);
    }

    @Override
    public void setCover(boolean cover) {
        content.setCover(cover);
    }

    @Override
    public void setId(int id) {
        // Stores the id on the content when present, and always on the base material.
        if (content != null) {
            content.id = id;
        }
        super.setId(id);
    }

    @Override
    public void setSelected(boolean z) {
        // Ignored when there is no content, and isSelected then reports false.
        if (content != null) {
            content.setSelected(z);
        }
    }

    @Override
    public void transform(ShapeMatrix sm) {
        // Same scale, translate, rotate order as doTransform, but applied to a copy of matrix().
        Matrix m = new Matrix();
        Rect rect;
        m.set(matrix());
        m.postScale(sm.scaleX, sm.scaleY);
        m.postTranslate(sm.offsetX, sm.offsetY);
        rect = sm.getRotateRect();

        if (rect == null) {
            rect = new Rect(rect());
        }
        m.postRotate(sm.angle, rect.centerX(), rect.centerY());
        applyMatrix(m);
    }

    @Override
    public void setGroup(int g) {
        content.group = g;
    }

    @Override
    public void undoTransform(ShapeMatrix mm) {
        // Reverses doTransform in the opposite order: rotate by the negative angle, translate
        // back, then apply the inverse scale.
        Matrix m = matrix();
        Rect rr = mm.getRotateRect();

        if (rr == null) {
            // Uses the same rotate-center rule as doTransform, so with a rotate rect set the
            // rotation is undone about the same point.
            rr = new Rect(rect());
        }
        m.postRotate(-mm.angle, rr.centerX(), rr.centerY());
        m.postTranslate(-mm.offsetX, -mm.offsetY);
        m.postScale(1f / mm.scaleX, 1f / mm.scaleY);
        applyMatrix(m);
    }

    @Override
    public void setOrder(int order) {
        content.order = order;
    }

    @Override
    public String writeContent(DataWriter dataWriter) throws IOException {
        return content.writeToStream(dataWriter);
    }

    @Override
    public boolean writeObject(DataWriter stream) throws IOException {
        // Writes a fixed version word that is not the version-0 marker, so reading it back does
        // not call content.setVersion(0). Then come id, color, width and the content's legacy
        // data, in the order readObject expects.
        stream.write(Utils.intToByteArray(20190507));
        stream.write(Utils.intToByteArray(getId()));

        int color = getColor();
        stream.write(Utils.intToByteArray(color));

        float width = getStrokeWidth();
        stream.write(Utils.floatToByte(width));

        content.writeLegacy(stream);
        return true;
    }

    @Override
    public boolean splitOutsideRegion(Rect excludeRect, Rect dirty, List<Material> dest) {
        // The content decides the split and also receives this pen's actions.
        return content.supportsSplit(excludeRect, dirty, dest, this.actions());
    }

    /**
     * A raw Matrix is ignored. Geometry changes go through the ShapeMatrix overloads or
     * applyMatrix.
     */
    @Override
    public void transform(Matrix m) {
    }

}
