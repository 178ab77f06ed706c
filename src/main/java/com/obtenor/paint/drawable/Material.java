/*
 * Abstract base for objects drawn on a panel. It holds an id, colours, rotation angle, selection
 * and validity status, attached actions and optional note-link and mind-map info. Moves are kept
 * as a list of ShapeMatrix steps: doTransform appends a step and undoTransform drops the last one,
 * and both rebuild the move matrix from the base matrix plus every step in order. writeObject and
 * readObject exchange a fixed header of version, id and angle, which subclasses extend by calling
 * the superclass first. The owning PanelManager is held only through a weak reference, so
 * getPanelManager can return null.
 */
package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;
import binary.BinaryObject;
import base.SelfMatrix;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteLinks;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * @brief 表示被绘制的对象
 */
public abstract class Material implements Serializable, BinaryObject {
    private static final long serialVersionUID = 20181225L;

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SELECTED = 1;
    public static final int STATUS_UNVALID = 2;  // 在橡皮擦工作时，对象被临时屏蔽
    public static final int TYPE_FILL = 0;
    public static final int TYPE_STROKE = 1;
    public static final int MODE_FILL = 0;
    public static final int MODE_STROKE = 1;
    public static boolean newWithId = true;
    public static final float MAX_SCALE = 3.0f;   // 最大缩放倍率
    /**
     * Version value found by readObject; data with a version of 20171226 or less carries no angle,
     * so angle keeps its current value.
     */
    public int readVersionUID = 0;
    public int index = 0;
    public SelfMatrix mSelfMatrix = null;                // 最新的矩阵
    private ShapeMatrix mShapeMatrix = null;              // 最新形状，可手工设置，用于回退和重做
    private String resPath = "";           // 图片存储的全路径
    private int mId = -1;                       // 标识
    public int status = STATUS_NORMAL;      // 状态
    private boolean mSelected = false;
    public float angle = 0;
    /**
     * Created on first use by actions(), getActions() or addAction(), which all hand back this
     * same list.
     */
    private ArrayList<Action> actions = null;
    public NoteMaterialInfo noteMaterialInfo = null;
    private boolean drawImmediate = false;

    private int mColour = 0;
    private int mFillColour = 0;

    /**
     * Weak, so the material does not keep its manager alive; readers must go through
     * getPanelManager and handle null.
     */
    public WeakReference<PanelManager> mManager = null;
    /**
     * Statuses saved by unvalid() and restored by valid(), which allows nested hide and restore.
     */
    private Stack<Integer> mHistoryStatus = null;
    private boolean immediate = true;
    private Matrix mMoveMatrix = null;                    // 移动矩阵相对于初始矩阵变换
    /**
     * Starting matrix that resetMoveMatrix applies before the recorded steps; setMoveMatrix loads
     * it from a stream, otherwise it starts as identity.
     */
    public Matrix mBaseMatrix = null;
    /**
     * Transform steps in the order applied; the last one is what undoTransform removes.
     */
    private ArrayList<ShapeMatrix> mShapeMatrixs = null;
    private static float selectedRadius = -1;
    private static float selectedDxy = -1;

    /**
     * The time value shifted left by 12 fills the upper bits, and 12 random bits (0 to 4095) fill
     * the lower bits; the shift leaves the lower 12 bits zero, so the addition never carries. Bits
     * shifted past bit 31 are dropped by the int cast, so the id can be negative.
     */
    public static int generateId(PanelManager mgr) {
        int timeIndex = (int) (Utils.currentTime() << 12);
        int randomIndex = (new Random().nextInt() & 0x00000FFF);
        int mid = timeIndex + randomIndex;
        return mid;
    }

    public static int noteLinkFlag() {
        return -2128412671;
    }

    /**
     * 设置元素被选定的画笔属性
     *
     * @param context 上下文
     * @param paint   画笔
     */
    public static void setSelectedPaint(Context context, Paint paint, int factor) {
        setSelectedPaint(context, paint, factor, false);
    }

    public static void setSelectedPaint(Context context, Paint paint, int factor, boolean select) {
        return;
    }

    public boolean canDrawForScreenShot() {
        return true;
    }

    /**
     * Does nothing here; ShapeMaterial overrides it to rebind erase entries to loaded actions by
     * id.
     */
    public void linkActions(List<Action> actions) {
    }

    public List<Action> actions() {
        if (null == actions)
            actions = new ArrayList<>();

        return actions;
    }

    public void addAction(Action action) {
        if (null == actions)
            actions = new ArrayList<>();

        actions.add(action);
    }

    /**
     * Creates the info object and its link holder on demand before appending, so the first link
     * needs no setup by the caller.
     */
    public void addNoteLink(LinkInfo link) {
        createNoteMaterialInfo();
        if (null == noteMaterialInfo) {
            XLog.dbg("noteMaterialInfo is null");
            return;
        }

        if (null == noteMaterialInfo.link) {
            noteMaterialInfo.link = new NoteLinks();
        }
        noteMaterialInfo.link.links.add(link);
    }

    // 判断画笔是否完全包含在某部分中
    public boolean containInRect(Rect src) {
        // Edges count as inside: a source rect equal to this material's rect returns true.
        Rect rect = this.rect();
        return ((src.left <= rect.left) && (src.top <= rect.top) && (src.right >= rect.right) && (src.bottom >= rect.bottom));
    }

    public void createNoteMaterialInfo() {
        if (null == noteMaterialInfo) {
            noteMaterialInfo = new NoteMaterialInfo();
        }
    }

    /**
     * Clears the current shape matrix, records a new ShapeMatrix built from the step, then
     * rebuilds the move matrix so it includes the step.
     */
    public void doTransform(ShapeMatrix matrix) {
        getShapeMatrix().reset();
        ArrayList<ShapeMatrix> matrixList = getShapeMatrixs();
        matrixList.add(new ShapeMatrix(matrix));
        resetMoveMatrix();
    }

    public abstract void draw(Canvas canvas, ShapeMatrix matrix);

    public void drawToPdf(PdfContentByte canvas, float ratio, ShapeMatrix matrix, Page page) {

    }

    public ArrayList<Action> getActions() {
        if (null == actions)
            actions = new ArrayList<>();
        return actions;
    }

    public float getAndroidRotationAngle() {
        return angle;
    }

    public int getAlpha() {
        return 255;
    }

    public float getAngle() {
        return angle;
    }

    public int getColor() {
        return mColour;
    }

    public int getFillColor() {
        return mFillColour;
    }

    public int getId() {
        return mId;
    }

    public MindMapTarget getMindMapTarget() {
        if (noteMaterialInfo != null && noteMaterialInfo.mind != null)
            return noteMaterialInfo.mind;
        return null;
    }

    public Matrix getMoveMatrix() {
        if (mMoveMatrix == null)
            mMoveMatrix = new Matrix();
        return mMoveMatrix;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public NoteLinks getNoteLinks() {
        NoteMaterialInfo nLinks = getNoteMaterialInfo();
        if (null != nLinks) {
            return nLinks.link;
        } else {
            return null;
        }
    }

    public NoteMaterialInfo getNoteMaterialInfo() {
        return noteMaterialInfo;
    }

    /**
     * Returns null both when no manager was ever set and when the referenced manager has been
     * collected.
     */
    public PanelManager getPanelManager() {
        if (null == mManager)
            return null;

        return (PanelManager) ((WeakReference) mManager).get();
    }

    public String getResPath() {
        return resPath;
    }

    public ShapeMatrix getShapeMatrix() {
        if (mShapeMatrix == null)
            mShapeMatrix = new ShapeMatrix();
        return mShapeMatrix;
    }

    public ArrayList<ShapeMatrix> getShapeMatrixs() {
        if (mShapeMatrixs == null)
            mShapeMatrixs = new ArrayList<>();
        return mShapeMatrixs;
    }

    public float getStrokeWidth() {
        return 0;
    }

    public void free() {

    }

    public boolean intersect(Rect rect) {
        return false;
    }

    /**
     * Hit test against rect(); the int cast truncates the coordinates toward zero, so x = 9.9 is
     * tested as 9.
     */
    public boolean inMaterial(float x, float y) {
        return rect().contains((int) x, (int) y);
    }

    public boolean intersectRegion(Region region) {
        return false;
    }

    public boolean isBottom() {
        return false;
    }

    public boolean isCanCover() {
        return true;
    }

    public boolean isColorable() {
        return true;
    }

    public boolean isCover() {
        return false;
    }

    public boolean isCross(float startX, float startY, float endX, float endY) {
        return false;
    }

    public boolean isDrawImmediate() {
        return drawImmediate;
    }

    public boolean isFillable() {
        return false;
    }

    public boolean isImageType() {
        return false;
    }

    public boolean isImmediate() {
        return immediate;
    }

    /**
     * True only if the region covers this material's whole bounding rect, as decided by
     * PanelUtils.
     */
    public boolean isInRegion(PanelManager mgr, Region region) {
        return PanelUtils.regionContainsRect(region, rect());
    }

    public boolean isKeep() {
        return false;
    }

    /**
     * Base alpha is fixed at 255, so this is false unless a subclass reports a lower alpha.
     */
    public boolean isMark() {
        return getAlpha() < 255;
    }

    public boolean isMulti() {
        return false;
    }

    public boolean isRotatable() {
        return false;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isSupportNoteLink() {
        return false;
    }

    public boolean isFitToPage() {
        return false;
    }

    public boolean isValid() {
        return status != STATUS_UNVALID;
    }

    public Matrix matrix() {
        if (null == mSelfMatrix)
            mSelfMatrix = new SelfMatrix();
        return mSelfMatrix;
    }

    public boolean moveResPath(String path) {
        return true;
    }

    public abstract Rect rect();

    /**
     * The storage info is not consulted here; the content is read with the same layout as
     * readObject.
     */
    public boolean readContentV2(DataReader reader, MaterialStorageInfoShort info) throws IOException {
        return this.readObject(reader);
    }

    /**
     * Reads in the order writeObject writes: a 4-byte version, the id, then the angle.
     */
    @Override
    public boolean readObject(DataReader reader) throws IOException {
        byte[] rebuffer = new byte[4];
        this.readVersionUID = Utils.readInputStreamInt(reader, rebuffer);
        this.setId(Utils.readInputStreamInt(reader, rebuffer));
        // Older data with a version of 20171226 or less has no angle field, so reading stops after
        // the id.
        if (this.readVersionUID > 20171226)
            this.angle = Utils.readInputStreamFloat(reader, rebuffer);

        return true;
    }

    /**
     * Rejects a negative or out-of-range index, and a missing info or link holder, by returning
     * false instead of throwing.
     */
    public boolean removeNoteLink(int index) {
        if (null != noteMaterialInfo && null != noteMaterialInfo.link && noteMaterialInfo.link.links.size() > index && index >= 0) {
            noteMaterialInfo.link.links.remove(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the move matrix from scratch: identity, then the base matrix, then each recorded
     * step composed on the outside in order. Each step scales and then translates a point: offset
     * (10, 5) with scale 2 maps (1, 1) to (2, 2) and then to (12, 7).
     */
    public void resetMoveMatrix() {
        Matrix tempMatrix = new Matrix();
        Matrix rMove = getMoveMatrix();
        rMove.reset();
        if (null == mBaseMatrix)
            mBaseMatrix = new Matrix();
        ArrayList<ShapeMatrix> matrixList = getShapeMatrixs();
        rMove.postConcat(mBaseMatrix);
        Iterator<ShapeMatrix> iterator = matrixList.iterator();
        while (iterator.hasNext()) {
            ShapeMatrix m = iterator.next();
            tempMatrix.reset();
            tempMatrix.setTranslate(m.offsetX, m.offsetY);
            tempMatrix.preScale(m.scaleX, m.scaleY);
            rMove.postConcat(tempMatrix);
        }

    }

    /**
     * Writes the nine values of the move matrix in Matrix.getValues order; setMoveMatrix reads
     * them back in the same order.
     */
    public void saveMoveMatrix(DataWriter writer) throws IOException {
        float[] values = new float[9];
        getMoveMatrix().getValues(values);
        for (int i = 0; i < values.length; ++i)
            Utils.writeToStream(values[i], writer);
    }

    public void setAlpha(int alpha) {

    }

    public void setAngle(float rAngle) {
        angle = rAngle;
    }

    public void setCanCover(boolean val) {

    }

    public void setColor(int color) {
        mColour = color;
    }

    public void setCover(boolean val) {

    }

    public void setDrawImmediate(boolean drawImmediate) {
        this.drawImmediate = drawImmediate;
    }

    public void setFillColor(int color) {
        mFillColour = color;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public void setKeep(boolean keep) {

    }

    public void setMindMapTarget(MindMapTarget target) {
        createNoteMaterialInfo();
        noteMaterialInfo.mind = target;
    }

    /**
     * Reads nine floats and makes them both the base and the current move matrix, so a later
     * resetMoveMatrix starts from the loaded matrix and applies any recorded steps on top.
     */
    public void setMoveMatrix(DataReader reader) throws IOException {
        byte[] rebuffer = new byte[4];
        float[] values = new float[9];
        for (int i = 0; i < 9; ++i) {
            float n1 = Utils.readInputStreamFloat(reader, rebuffer);
            values[i] = n1;
        }
        if (mBaseMatrix == null)
            mBaseMatrix = new Matrix();
        mBaseMatrix.setValues(values);
        getMoveMatrix().setValues(values);
    }

    public void setMulti(boolean val) {

    }

    public void setPanelManager(PanelManager mgr) {
        mManager = new WeakReference<>(mgr);
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public void setRotatable(boolean val) {

    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setStrokeWidth(float width) {

    }

    public void setWriteFullPath(boolean fullpath) {

    }

    public String toString() {
        return super.toString() + ",id=" + getId();
    }

    public abstract void transform(Matrix matrix);

    public abstract void transform(ShapeMatrix matrix);

    /**
     * Drops the most recent step and rebuilds the move matrix; with no steps recorded it returns
     * without change.
     */
    public void undoTransform(ShapeMatrix matrix) {
        ArrayList<ShapeMatrix> matrixList = getShapeMatrixs();
        if (matrixList.size() < 1)
            return;
        matrixList.remove(matrixList.size() - 1);
        getShapeMatrix().reset();
        resetMoveMatrix();
    }

    /**
     * Pushes the current status before marking the object invalid, so valid() can restore it.
     * Example: from NORMAL, two calls leave the stack as [NORMAL, UNVALID]; the first valid() pops
     * UNVALID and the object stays hidden, and the second restores NORMAL.
     */
    public void unvalid() {
        if (null == mHistoryStatus)
            mHistoryStatus = new Stack<>();
        mHistoryStatus.push(status);
        status = STATUS_UNVALID;
    }

    /**
     * With an empty stack the status falls back to STATUS_NORMAL rather than failing.
     */
    public void valid() {
        if (null == mHistoryStatus)
            mHistoryStatus = new Stack<>();
        if (mHistoryStatus.size() > 0)
            status = mHistoryStatus.pop();
        else
            status = STATUS_NORMAL;
    }

    /**
     * An empty string signals success and null signals that writeObject returned false.
     */
    public String writeContent(DataWriter writer) throws IOException {
        return this.writeObject(writer) ? "" : null;
    }

    @Override
    public boolean writeObject(DataWriter writer) throws IOException {
        // Always stamps 20181225, which is above the 20171226 threshold in readObject, so data
        // written here is read back with its angle.
        byte[] buffer = Utils.intToByteArray(20181225);
        writer.write(buffer);
        buffer = Utils.intToByteArray(this.getId());
        writer.write(buffer);
        buffer = Utils.floatToByte(this.angle);
        writer.write(buffer);
        return true;
    }

    /**
     * No manager is attached here; the id comes from generateId.
     */
    public Material() {
        this.setId(generateId(null));
    }

    public Material(PanelManager mgr) {
        mManager = new WeakReference<>(mgr);
        // Unlike generateId, both parts are random: 20 random bits shifted into the upper bits and
        // 12 random bits below them, so the id does not depend on time and may be negative.
        int timeIndex = (int) ((long) (new Random().nextInt() & 0x000FFFFF) << 12);
        int randomIndex = (new Random().nextInt() & 0x00000FFF);
        this.setId(timeIndex + randomIndex);
    }
}
