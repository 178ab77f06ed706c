/*
 * Implements an eraser stroke as an undoable action. onTouch converts pointer positions to image
 * coordinates and removes materials crossed by each segment of the stroke. In remove-after-up mode
 * the crossed materials are only selected while moving and are removed on release. Per-page
 * snapshots of material lists are kept from before and after removal. On release the action is
 * registered with the panel manager only if something was erased, and the removed ids go to the
 * event listener. undo and redo later write those snapshots back into the recorded layer of each
 * page. EventData is a separate touch sample with its own binary format.
 */
package com.obtenor.paint.action;

import android.graphics.Path;
import android.graphics.Rect;
import android.util.ArrayMap;
import android.view.MotionEvent;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.Page.Layer;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EraseMaterialAction extends EraseAction {


/**
 * Previous pointer position in image coordinates. Each segment runs from here to the current
 * point, and the value is updated at the end of every event that isn't dropped.
 */
private float           mLastX;
private float           mLastY;
/**
 * Materials removed during the current stroke. Null means no stroke is in progress, so the next
 * event of any kind restarts the stroke. It is set back to null after a release that erased
 * something.
 */
private List<Material>  mRemovedMaterials;
/**
 * Screen-coordinate position where the current stroke started.
 */
private float           mDownX;
private float           mDownY;

private Rect mWorkedRect        = new Rect();
private EraseMaterial   mErase  = null;

// 标记是否有发生擦除，如果没有擦除，则不产生出Action
private boolean mHasErase       = false;

/**
 * Keyed by page index. beforeRemoveMaps holds a copy of a page's list taken the first time that
 * page loses materials in this stroke, and undo writes it back. afterRemoveMaps holds the list
 * after the latest removal on that page, and redo writes it back.
 */
private Map<Integer, List<Material>> beforeRemoveMaps = new ArrayMap<Integer, List<Material>>();
private Map<Integer, List<Material>> afterRemoveMaps = new ArrayMap<Integer, List<Material>>();


    /**
     * Returns true when no stroke is in progress (the list is null) or when the material was
     * removed in the current stroke.
     */
    public boolean deleteMaterial(Material material) {
        return mRemovedMaterials == null || mRemovedMaterials.contains(material);
    }

    /**
     * Replaces the contents of the panel's material list in place with the after-erase snapshot,
     * so anything holding that same list sees the change.
     */
    @Override
    public void doAction(PanelManager panelManager, Material material) {
        List<Material> pManagerMaterials = panelManager.getMaterials();

        pManagerMaterials.clear();
        pManagerMaterials.addAll(mAfterMaterials);
    }

    public EraseMaterial getErase() {
        return mErase;
    }

    public void setShapeMaterials(List<ShapeMaterial> shapeMaterialList) {
    }

    @Override
    public boolean onTouch(final PanelManager panelManager, MotionEvent event)
    {
        List<Material> pManagerMaterials = panelManager.getMaterials();

        int action = event.getActionMasked();
        int at = action;

        // 双指或以上操作，忽略本次事件
        if ( (at == MotionEvent.ACTION_POINTER_DOWN) || (at == MotionEvent.ACTION_POINTER_UP) ) {
            return true;
        }


        // Only the first pointer is tracked. Its image-space position is used for hit tests, and
        // the raw screen values feed the eraser preview.
        float curX = event.getX(0);
        float curY = event.getY(0);
        float imageCurX = panelManager.toImagePosX(curX);
        float imageCurY = panelManager.toImagePosY(curY);



        // The eraser drawable is created on the first event and reused for later strokes of this
        // action.
        if (mErase == null) {
            mErase = new EraseMaterial(panelManager);
        }

        // 按下时（或本次擦除尚未开始时），要做的事情
        if (action == MotionEvent.ACTION_DOWN || mRemovedMaterials == null)
        {
            // 记录上次位置
            mLastX = imageCurX;
            mLastY = imageCurY;

            mDownX = curX;
            mDownY = curY;

            // 记录按下前的材料列表，用于撤销
            if (mBeforeMaterials != null) {
                mBeforeMaterials.clear();
            } else {
                mBeforeMaterials = new ArrayList<Material>();
            }
            mBeforeMaterials.clear();
            mAfterMaterials.clear();
            // Copy of the panel's list before anything is removed. At release it becomes the
            // current page's undo state.
            mBeforeMaterials.addAll(panelManager.getMaterials());

            // The eraser is always given ACTION_DOWN here, even when the restart was caused by a
            // move after a finished stroke.
            mErase.onTouch(curX, curY, MotionEvent.ACTION_DOWN);

            // A non-null list marks the stroke as started, so later events take the else branch.
            mRemovedMaterials = new ArrayList<Material>();

            mHasErase = false;
            beforeRemoveMaps = new ArrayMap<Integer, List<Material>>();
            afterRemoveMaps = new ArrayMap<Integer, List<Material>>();

            // Checks whether the other panel shows this panel's current page among its continuous
            // pages. If it does, that panel is redrawn after a successful erase at release. The
            // callback returns true on a match.
            PanelManager otherPanelManager = panelManager.getOtherPanelManager();
            if (otherPanelManager != null) {
                Page mainpage = panelManager.getCurrentPage();
                drawOtherPanelManager = false;
                otherPanelManager.iterateContinuousPages(otherPanelManager.getCurrentPageIndex(), true, otherPanelManager.getShapeMatrix(), true, false, (page, matrix, index) -> {
                    if (page == mainpage) {
                        drawOtherPanelManager = true;
                        return true;
                    }
                    return false;
                });
            } else {
                drawOtherPanelManager = false;
            }
        }
        else
        {
            // 次数太过短，就忽略
            if ( (action == MotionEvent.ACTION_MOVE)
                    && (Utils.pointDistance(mLastX, mLastY, imageCurX, imageCurY) < 1.0f) )
            {
                // For example, a move from (10,10) to (10.6,10.6) is about 0.85 units long and is
                // dropped. mLastX/Y are not updated, so small moves add up until the gap reaches
                // 1.
                return true;
            }


            // 绘制预览
            mErase.onTouch(curX, curY, action);
            mErase.drawPreview(panelManager, curX, curY);


            Path eraseLine = new Path();
            Rect eraseRect = new Rect();

            int size = pManagerMaterials.size();

            // 构建检测的矩形范围
            Rect intersectRect3 = PanelUtils.buildRect(
                    (int) mLastX, (int) mLastY, (int) imageCurX, (int) imageCurY);


            long at1 = Utils.currentTime();

            // 更新的范围
            Rect futureRect = new Rect();

            // Walks from the top of the list down. Going backwards keeps the indices of unvisited
            // entries valid if removeMaterial shrinks this same list.
            for (int i = size - 1; i >= 0; --i) {
                Material material = pManagerMaterials.get(i);

                // Invalid materials and other eraser strokes are never hit. The bounding-box test
                // that follows is a cheap filter, and isCross then checks the actual segment from
                // the last point to the current one.
                if (!material.isValid() || material instanceof EraseMaterial)
                    continue;

                // 检测正方形相交
                if (!panelManager.canBeErased(material) || !material.intersect(intersectRect3))
                    continue;

                // 二次检测相交
                if (!material.isCross(mLastX, mLastY, imageCurX, imageCurY)) {
                    continue;
                }

                // In remove-after-up mode, hits are only collected and shown selected, and the
                // removal happens in the release block. Otherwise each hit is removed at once and
                // its bounds are added to the redraw area.
                if (panelManager.isRemoveAfterUp()) {
                    if (this.materials != null) {
                        this.materials.add(material);
                    }
                    material.setSelected(true);
                    mErase.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
                } else {
                    // 删除材料
                    panelManager.getMaterialManager().removeMaterial(material);

                    // 并记录删除的材料
                    if (mRemovedMaterials != null) {
                        mRemovedMaterials.add(material);
                    }
                    // futureRect is in this panel's image coordinates and collects the union of
                    // all affected bounds for one repaint.
                    futureRect.union(material.rect());
                }
                mHasErase = true;
             }

            // 橡皮擦模式，移动到其他页面自动擦除
            int currentPageIndex = panelManager.getCurrentPageIndex();

            // For fixed continuous pages, materials on every visible page are also tested, each
            // against its own page matrix.
            if (panelManager.isContinuousFixedPages()) {
                // 连续页面确定位置后的擦除，擦除待清理的材料
                Map<Integer, List<Material>> eraserPageMaps = new ArrayMap<Integer, List<Material>>();
                ShapeMatrix binShapeMatrix = panelManager.getShapeMatrix();
                panelManager.iterateContinuousPages(panelManager.getCurrentPageIndex(), true, binShapeMatrix, true, true, (page, pageShapeMatrix, pageIndex) -> {
                    List<Material> eraserPageMatreials = new ArrayList<>();


                    ShapeMatrix bM = new ShapeMatrix(panelManager.getShapeMatrix());

                    // The segment start is mapped through the panel matrix to screen space and
                    // then into this page's image space. The end point comes straight from the
                    // event's screen position. This lets one stroke hit materials on whichever
                    // page it crosses.
                    float downXOnImagePos = panelManager.toImagePosX(panelManager.toScreenPosX(mLastX, binShapeMatrix), pageShapeMatrix);
                    float downYOnImagePos = panelManager.toImagePosY(panelManager.toScreenPosY(mLastY, binShapeMatrix), pageShapeMatrix);
                    float noiseXOnImagePos = panelManager.toImagePosX(event.getX(), pageShapeMatrix);
                    float noiseYOnImagePos = panelManager.toImagePosY(event.getY(), pageShapeMatrix);

                    for (Material material : page.getCurrentMaterials()) {
                        if( !panelManager.canBeErased(material) )
                        {
                            continue;
                        }

                        if (material.isCross(downXOnImagePos, downYOnImagePos, noiseXOnImagePos, noiseYOnImagePos)) {
                            eraserPageMatreials.add(material);
                            mHasErase = true;

                            // 单页面的上更新范围
                            Rect pageRect = material.rect();
                            // Hit bounds go from page image space to screen space and then into
                            // panel image space, so they can be merged with futureRect.
                            panelManager.rectToScreenPos(pageRect, pageShapeMatrix);
                            panelManager.rectToImagePos(pageRect);
                            futureRect.union(pageRect);
                        }
                    }
                    if( !eraserPageMatreials.isEmpty() ) {
                        eraserPageMaps.put(pageIndex, eraserPageMatreials);
                    }
                    return false;
                });

                for (Integer index : eraserPageMaps.keySet()) {
                    Page page = panelManager.getPage(index);
                    if (page == null) {
                        continue;
                    }
                    List<Material> pageMaterialList = eraserPageMaps.get(index);
                    // Only the first removal on a page in this stroke records its before-list, so
                    // undo restores the state from before the whole stroke. The after-list is
                    // overwritten on every removal.
                    if (!beforeRemoveMaps.containsKey(index)) {
                        beforeRemoveMaps.put(index, new ArrayList<Material>(page.getCurrentMaterials()));
                    }
                    page.setReady(true);
                    page.getCurrentMaterials().removeAll(pageMaterialList);
                    afterRemoveMaps.put(index, new ArrayList<>(page.getCurrentMaterials()));
                }

            }


            // 如果有更新区域，那么重绘更新区域
            if (!futureRect.isEmpty()) {
                // Repaints only the dirty region, then draws the eraser again over the refreshed
                // area.
                panelManager.reDrawWidthPadding(futureRect);

                mErase.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
            }

            if (action == MotionEvent.ACTION_UP)
            {
                // Removes everything collected while moving in remove-after-up mode, and clears
                // its selection.
                if (panelManager.isRemoveAfterUp()) {
                    for (Material material : materials) {
                        panelManager.getMaterialManager().removeMaterial(material);
                        this.mHasErase = true;

                        if (this.mRemovedMaterials != null) {
                            this.mRemovedMaterials.add(material);
                        }
                        material.setSelected(false);
                    }
                }

                new ArrayMap<>();

                // 收集橡皮擦在各页面擦到的材料
                Map<Integer, List<Material>> hitResult = mErase.eraseIntersecting(panelManager);

                // eraseIntersecting returns, per page index, the materials the eraser hit. Hits on
                // the current page also count as removed ids, and every page hit is snapshotted in
                // the same way as during moves.
                if( hitResult.size() > 0 ) {
                    mHasErase = true;

                    if (hitResult.containsKey(currentPageIndex)) {
                        if (this.mRemovedMaterials != null) {
                            this.mRemovedMaterials.addAll(hitResult.get(currentPageIndex));
                        }
                    }

                    for (Integer index : hitResult.keySet()) {
                        Page page = panelManager.getPage(index);
                        if (page == null) {
                            continue;
                        }
                        List<Material> pageMaterialList = hitResult.get(index);

                        if (!beforeRemoveMaps.containsKey(index)) {
                            beforeRemoveMaps.put(index, new ArrayList<Material>(page.getCurrentMaterials()));
                        }
                        page.setReady(true);
                        page.getCurrentMaterials().removeAll(pageMaterialList);
                        afterRemoveMaps.put(index, new ArrayList<>(page.getCurrentMaterials()));
                    }
                }



                // 发生过任何穿透性擦除才能添加Action
                if( mHasErase )
                {
                    // The current layer index is stored here. undo and redo use it to pick the
                    // layer on every recorded page.
                    Page page = panelManager.getCurrentPage();

                    if( page != null )
                    {
                        page.setReady(true);
                        layerIndex = panelManager.getCurrentLayerIndex();
                    }

                    panelManager.addAction(page, this);
                    if (mAfterMaterials != null) {
                        // Filled with the current page's list after all removals.
                        mAfterMaterials.addAll(page.getCurrentMaterials());
                    }

                    // The current page's entries are replaced by the whole-list copies from press
                    // and release, overriding any per-page snapshot made for it during the stroke.
                    beforeRemoveMaps.put(currentPageIndex, mBeforeMaterials);
                    afterRemoveMaps.put(currentPageIndex, mAfterMaterials);

                    for (Integer index : afterRemoveMaps.keySet()) {
                        List<Material> currentAfterList = afterRemoveMaps.get(index);

                    }

                    // 通知监听器被擦除的材料id
                    JSONArray materials = new JSONArray();
                    // Ids of materials removed on the current page are sent to the panel's event
                    // listener as a JSON array.
                    if( mRemovedMaterials != null ) {
                        for (Material material1 : mRemovedMaterials) {
                            materials.put(material1.getId());
                        }
                    }

                    panelManager.handleEventListener(25, null, materials);

                    // Setting the list to null ends the stroke, so the next event starts a new
                    // one.
                    if (mRemovedMaterials != null) {
                        mRemovedMaterials.clear();
                        mRemovedMaterials = null;
                    }

                    PanelManager otherPanelManager = panelManager.getOtherPanelManager();
                    if (drawOtherPanelManager && otherPanelManager != null) {
                        otherPanelManager.reDraw();
                    }
                }
                else
                {
                    if( panelManager.isEraseBack() ) {
                        // 连续的刷擦，而且没有发生刷下任何东西，当做一次点击，弹起到非编辑模式
                        panelManager.setAllPanelMode(0);
                    }
                }


            }
        }

        // Runs after press, move and release alike. Only events dropped earlier skip this update.
        mLastX = imageCurX;
        mLastY = imageCurY;
        return true;
    }


    /**
     * For each recorded page, replaces the materials of the layer at layerIndex with the
     * before-snapshot. Pages that can't be found, or that have no such layer, are skipped. The
     * returned rect is always empty.
     */
    @Override
    public Rect undo(PanelManager panelManager) {
        Rect rect = new Rect();
        for (Integer index : beforeRemoveMaps.keySet()) {
            int currentPageIndex = panelManager.getCurrentPageIndex();

            Page page = panelManager.getPage(index);
            if (page == null) {
                continue;
            }
            List<Layer> layers = page.getLayers();

            if( layerIndex < 0 || layerIndex >= layers.size() ) {
                continue;
            }

            Layer layer = layers.get(layerIndex);
            layer.materials.clear();
            List<Material> beforeMaterials = beforeRemoveMaps.get(index);
            layer.materials.addAll(beforeMaterials);
        }
        rect.setEmpty();
        return rect;
    }

    /**
     * Mirrors undo using the after-snapshots. Each affected layer's list is cleared and refilled,
     * and an empty rect is returned.
     */
    @Override
    public Rect redo(PanelManager panelManager)
    {
        Rect rect = new Rect();
        for (Integer index : afterRemoveMaps.keySet()) {
            int currentPageIndex = panelManager.getCurrentPageIndex();

            Page page = panelManager.getPage(index);
            if (page == null) {
                continue;
            }
            List<Layer> layers = page.getLayers();

            if( layerIndex < 0 || layerIndex >= layers.size() ) {
                continue;
            }

            Layer layer = layers.get(layerIndex);
            layer.materials.clear();
            List<Material> afterMaterials = afterRemoveMaps.get(index);
            layer.materials.addAll(afterMaterials);
        }

        rect.setEmpty();
        return rect;
    }

    /**
     * Both setters store a new ArrayList, so later changes to the caller's list don't alter the
     * snapshot.
     */
    public void setAfterMaterials(List<Material> afterMaterials) {
        mAfterMaterials = new ArrayList<Material>(afterMaterials);
    }

    public void setBeforeMaterials(List<Material> beforeMaterials) {
        mBeforeMaterials = new ArrayList<Material>(beforeMaterials);
    }

    /**
     * Set at press when the other panel shows the same page, and read at release to decide whether
     * to redraw that panel.
     */
    private boolean drawOtherPanelManager = false;

    /**
     * A touch sample written as a fixed sequence: a leading int 0, id, action, time, six floats,
     * then the write timestamp. readObject reads them back in the same order.
     */
    public static class EventData implements BinaryObject
    {

        public int    id;
        public int    action;
        public long   time;
        public float  x;
        public float  y;
        public float  pressure;
        public float  size;
        public float  touchMajor;
        public float  touchMinor;
        public long   at;

        public EventData() {
        }

        public EventData(int action, float x, float y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean writeObject(DataWriter out) throws IOException
        {
            // This leading int is read by the first in.read into the four-byte buffer in
            // readObject, so both methods must keep the same field order.
            out.write( Utils.intToByteArray(0) );
            out.write( Utils.intToByteArray(id) );
            out.write( Utils.intToByteArray(action) );
            out.write( Utils.longToByteArray(time) );
            out.write( Utils.floatToByte(x) );
            out.write( Utils.floatToByte(y));
            out.write( Utils.floatToByte(pressure) );
            out.write( Utils.floatToByte(size) );
            out.write( Utils.floatToByte(touchMajor) );
            out.write( Utils.floatToByte(touchMinor) );
            // at is overwritten with the current time on every write, so it records when the
            // sample was serialized rather than when it happened.
            at = System.currentTimeMillis();
            out.write( Utils.longToByteArray(at) );
            return true;
        }

            @Override
        public boolean readObject(DataReader in) throws IOException
        {
            byte bytes[] = new byte[4];
            in.read(bytes);
            id       =  Utils.readInputStreamInt(in, bytes);
            action   =  Utils.readInputStreamInt(in, bytes);

            time     =  Utils.readInputStreamLong(in);

            x        =  Utils.readInputStreamFloat(in, bytes);
            y        =  Utils.readInputStreamFloat(in, bytes);
            pressure =  Utils.readInputStreamFloat(in, bytes);
            size     =  Utils.readInputStreamFloat(in, bytes);
            touchMajor     =  Utils.readInputStreamFloat(in, bytes);
            touchMinor     =  Utils.readInputStreamFloat(in, bytes);


            at       =  Utils.readInputStreamLong(in);

            return false;
        }

        @Override
        public String toString() {
            return "time=" + time + ",id=" + id + ",action=" + action + ",x" + x + ",y=" + y + ",pressure=" + pressure +  ",size=" + size;
        }

    }


}
