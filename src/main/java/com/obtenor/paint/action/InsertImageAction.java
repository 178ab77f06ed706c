/*
 * Represents inserting one image as an undoable action. undo removes the image from the target
 * material list and remembers its position. redo puts it back at that position, clamped to the
 * list's current size. Both return the image's bounds as the area to repaint. After loading,
 * linkMaterial finds the image again by its single saved id. writeObject puts the image into the
 * inherited list so the superclass writes its id.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InsertImageAction extends Action
{

    private Image mImage;
    /**
     * Position of the image in the target list as found by the last undo. redo inserts it here.
     */
    private int   mIndex;

    public InsertImageAction(Image image)
    {
        mIndex = 0;
        mImage = image;
    }

    public InsertImageAction()
    {
        mIndex = 0;
        mImage = null;

    }

    @Override
    public void free() {
        mImage = null;
        super.free();
    }

    @Override
    public List<Material> getAllMaterials()
    {
        List<Material> array = new ArrayList<>();
        array.add(mImage);
        return array;
    }


    /**
     * 根据保存的材料id，在列表中找回对应的图片
     * @param materials
     */
    @Override
    public void linkMaterial(List<Material> materials) {
        // Links only when exactly one id was saved. If no material matches, or the match isn't an
        // Image, mImage is left as it was. A wrong type or count also logs an error.
        if (mMaterialIdList.size() == 1) {
            try {
                int id = mMaterialIdList.get(0);
                for (Material m : materials) {
                    if (id == m.getId()) {
                        mImage = (Image) m;
                        return;
                    }
                }

            } catch (ClassCastException e) {
                XLog.error("InsertImageAction: not Image");
            }
        } else {
            XLog.error("InsertImageAction: list not 1, is " + mMaterialIdList.size());
        }
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event)
    {
        return false;
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {

    }


    @Override
    public boolean readObject(DataReader in) throws IOException {

        return super.readObject(in);
    }

    @Override
    public Rect undo(PanelManager panelManager)
    {
        // Returns null when no image is linked, so the caller gets no repaint area.
        if (mImage == null) {
            return null;
        }
        List<Material> materialList = getTargeMaterials(panelManager);
        Rect rect = new Rect();
        // If the image is no longer in the list, indexOf gives -1 and nothing is removed. That -1
        // is kept, and redo later clamps it to 0.
        mIndex = materialList.indexOf(mImage);
        if( mIndex >= 0 && mIndex < materialList.size() )
            materialList.remove(mIndex);

        rect.union(mImage.rect());
        return rect;
    }

    @Override
    public Rect redo(PanelManager panelManager)
    {
        if (mImage == null) {
            return null;
        }
        List<Material> materialList = getTargeMaterials(panelManager);

        // 如果中间有删除材料的动作，就可能发成n-1小于m
        int size = materialList.size();
        // Example: mIndex 5 with 3 items left gives index 3 (the top).
        if (mIndex > size)
            mIndex = size;
        if (mIndex < 0)
            mIndex = 0;

        Rect rect = new Rect();
        materialList.add(mIndex, mImage);
        rect.union(mImage.rect());
        return rect;
    }

    @Override
    public boolean writeObject(DataWriter out) throws IOException
    {
        // Replaces the inherited list with just this image, so the superclass writes exactly one
        // id, which is what linkMaterial expects on load.
        materials.clear();
        materials.add(mImage);

        // 需要再调用父操作，把材料id写进去
        return super.writeObject(out);
    }





}
