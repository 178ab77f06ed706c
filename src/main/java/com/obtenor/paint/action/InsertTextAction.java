/*
 * Represents inserting one text material as an undoable action. undo takes the text out of the
 * target material list and remembers where it was. redo reinserts it at that index, clamped to the
 * list's current size. Both return the text's bounds for repainting. linkMaterial reattaches the
 * text after loading from the single saved id. writeObject loads the inherited list with the text
 * before the superclass writes the ids.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InsertTextAction extends Action
{

    private Text mText;
    /**
     * Index of the text in the target list as found by the last undo, and used by redo for
     * reinsertion.
     */
    private int   mIndex;

    public InsertTextAction(Text text)
    {
        mIndex = 0;
        mText = text;
    }

    public InsertTextAction()
    {
        mIndex = 0;
        mText = null;
    }

    @Override
    public void free() {
        mText = null;
        super.free();
    }


    @Override
    public List<Material> getAllMaterials() {
        List<Material> array = new ArrayList<>();
        array.add(mText);
        return array;
    }



    /**
     * 根据保存的材料id，在列表中找回对应的文本
     * @param materials
     */
    @Override
    public void linkMaterial(List<Material> materials) {
        // Links only when exactly one id was saved. If no material matches, or the match isn't a
        // Text, mText keeps its previous value. A wrong type or count also logs an error.
        if (mMaterialIdList.size() == 1) {
            try {
                int id = mMaterialIdList.get(0);
                for (Material m : materials) {
                    if (id == m.getId()) {
                        mText = (Text) m;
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
    public void doAction(PanelManager manager, Material material) {

    }


    @Override
    public boolean readObject(DataReader in) throws IOException {

        return super.readObject(in);
    }

    @Override
    public Rect undo(PanelManager panelManager)
    {
        // Returns null when no text is linked, so no area is repainted.
        if (mText == null) {
            return null;
        }

        Rect rect = new Rect();
        List<Material> materialList = getTargeMaterials(panelManager);
        // indexOf gives -1 when the text isn't in the list. That value is kept, and redo clamps it
        // to 0.
        mIndex = materialList.indexOf(mText);

        if( Utils.isInListRange(mIndex, materialList) )
            materialList.remove(mIndex);

        rect.union(mText.rect());
        return rect;
    }



    @Override
    public Rect redo(PanelManager panelManager) {
        if (mText == null) {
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
        materialList.add(mIndex, mText);
        rect.union(mText.rect());
        return rect;
    }

    @Override
    public boolean writeObject(DataWriter out) throws IOException
    {
        // The inherited list is reduced to this text alone, so exactly one id is written, matching
        // what linkMaterial requires when the action is loaded.
        materials.clear();
        materials.add(mText);


        // 需要再调用父操作，把材料id写进去
        return super.writeObject(out);
    }

}
