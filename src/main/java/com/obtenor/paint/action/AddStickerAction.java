/*
 * Pastes one or more materials, such as images or ink, and supports undo by keeping full snapshots
 * of the manager's material list from before and after the paste. The constructor gives each
 * pasted material a new id and an offset, appends it, and points its action list at this action.
 * writeObject adds both snapshot id lists after the base fields. readObject reads them back, and
 * linkMaterial rebuilds the snapshots from them. undo and redo replace the whole target list with
 * one snapshot and return null.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 插入贴纸（粘贴）
 * 用于插入一个或者多个图片对象(包括图片、ink等)
 */
public class AddStickerAction extends Action {
    /**
     * Shared by every paste: each construction moves it by 50 on both axes, and
     * resetOffsetShapeMatrix sets it back to 200.
     */
    public static ShapeMatrix mOffsetShapeMatrix = new ShapeMatrix();

    public ArrayList<Material> mBeforeMaterials = new ArrayList<>();

    public ArrayList<Material> mAfterMaterials = new ArrayList<>();

    private ArrayList<Material> mNewMaterials = new ArrayList<>();

    /**
     * Filled only by readObject; linkMaterial relies on both lists being set.
     */
    private List<Integer> mBeforeMaterialIdList = null;

    private List<Integer> mAfterMaterialIdList = null;

    public static void resetOffsetShapeMatrix() {
        // After a reset the first paste is offset by 200,200 and the next by 250,250.
        mOffsetShapeMatrix.offsetX = mOffsetShapeMatrix.offsetY = 200f;
    }

    /**
     * 获取粘贴的临时贴纸列表
     *
     * @return List
     */
    public List<Material> getNewMaterials() {
        return mNewMaterials;
    }


    @Override
    public List<Material> getAllMaterials() {
        List<Material> list = new ArrayList<>();
        list.addAll(mAfterMaterials);
        for (Material m : mBeforeMaterials) {
            if (!list.contains(m))
                list.add(m);
        }
        return list;
    }

    public AddStickerAction(PanelManager manager, List<Material> materialList) {
        // Snapshot taken before any pasted material is appended.
        mBeforeMaterials.addAll(manager.getMaterials());
        manager.getCurrentPage();
        for (Material m : materialList) {
            try {
                // Each pasted material keeps only this action in its action list.
                m.actions().clear();
                m.actions().add(this);
                m.setId(Material.generateId(manager));
                m.doTransform(mOffsetShapeMatrix);
                manager.getMaterialManager().appendMaterial(m);
                m.setPanelManager(manager);
            } catch (Exception exception) {
                // A failure is logged and the loop moves on; that material is still added to
                // mNewMaterials.
                XLog.error("PasteAction writeObject: " + Utils.getStackTrace(exception));
            }
        }
        mNewMaterials.addAll(materialList);
        mOffsetShapeMatrix.offsetX += 50f;
        mOffsetShapeMatrix.offsetY += 50f;
        // Snapshot taken after appending, so it holds the old materials plus the pasted ones.
        mAfterMaterials.addAll(manager.getMaterials());
    }

    @Override
    public void linkMaterial(List<Material> materialList) {
        for (Material material : materialList) {
            int id = material.getId();
            // A material can land in both snapshots when its id is in both lists.
            if (mAfterMaterialIdList.contains(id)) {
                mAfterMaterials.add(material);
            }
            if (mBeforeMaterialIdList.contains(id)) {
                mBeforeMaterials.add(material);
            }
        }
    }

    public AddStickerAction() {
        // read object
    }

    @Override
    public void doAction(PanelManager paneManager, Material material) {
        // nothing
    }

    @Override
    public boolean onTouch(PanelManager manager, MotionEvent event) {
        // nothing
        return false;
    }

    @Override
    public boolean writeObject(DataWriter data) throws IOException {
        super.writeObject(data);

        // After the base fields, writes the before count and its ids, then the after count and its
        // ids.
        int size = 0;
        // before add
        size = mBeforeMaterials.size();
        data.write(Utils.intToByteArray(size));
        for (int i = 0; i < size; i++) {
            Material material = mBeforeMaterials.get(i);
            int id = material.getId();
            data.write(Utils.intToByteArray(id));
        }
        // after add
        size = mAfterMaterials.size();
        data.write(Utils.intToByteArray(size));
        for (int i = 0; i < size; i++) {
            Material material = mAfterMaterials.get(i);
            int id = material.getId();
            data.write(Utils.intToByteArray(id));
        }

        return true;
    }

    @Override
    public boolean readObject(DataReader data) throws IOException {
        super.readObject(data);

        byte[] buffer = new byte[4];

        mBeforeMaterialIdList = new ArrayList<Integer>();
        mAfterMaterialIdList = new ArrayList<Integer>();

        int size = 0;
        // Returns false on any short read; lists read so far keep their partial contents.
        if (data.read(buffer) != buffer.length) {
            return false;
        }
        size = Utils.byteArrayToInt(buffer);
        for (int i = 0; i < size; i++) {
            if (data.read(buffer) != buffer.length) {
                return false;
            }
            int id = Utils.byteArrayToInt(buffer);
            mBeforeMaterialIdList.add(id);
        }

        if (data.read(buffer) != buffer.length) {
            return false;
        }
        size = Utils.byteArrayToInt(buffer);
        for (int i = 0; i < size; i++) {
            if (data.read(buffer) != buffer.length) {
                return false;
            }
            int id = Utils.byteArrayToInt(buffer);
            mAfterMaterialIdList.add(id);
        }

        return true;
    }

    @Override
    public Rect undo(PanelManager manager) {
        List<Material> materials = getTargeMaterials(manager);
        // Replaces the whole list with the before snapshot; a null return signals no specific
        // dirty rect.
        materials.clear();
        materials.addAll(mBeforeMaterials);
        return null;
    }

    @Override
    public Rect redo(PanelManager manager) {
        List<Material> materials = getTargeMaterials(manager);
        materials.clear();
        materials.addAll(mAfterMaterials);
        return null;
    }

}
