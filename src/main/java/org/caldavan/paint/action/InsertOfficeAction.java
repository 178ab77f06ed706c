/*
 * Holds one office material and, when none was passed in, finds it again by id through
 * linkMaterial. It moves that material out of and into the list from getTargeMaterials. Both
 * directions return a copy of its rect, or null while the material is unset.
 */
package org.caldavan.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.DataWriter;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.XLog;

import org.caldavan.paint.drawable.OfficeMaterial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Undoable insertion of one office document. Undo removes it and remembers its index; redo puts
 * it back there, clamped to the current list.
 */
public class InsertOfficeAction extends Action {
    private OfficeMaterial mOffice;
    /**
     * Set only by undo: the material's position at that time, or -1 when it was not in the list.
     */
    private int mIndex;

    public InsertOfficeAction() {
    }

    public InsertOfficeAction(OfficeMaterial office) {
        mOffice = office;
    }

    @Override
    public void free() {
        mOffice = null;
        super.free();
    }

    @Override
    public List<Material> getAllMaterials() {
        List<Material> list = new ArrayList<>();
        list.add(mOffice);
        return list;
    }

    @Override
    public void linkMaterial(List<Material> materials) {
        // Exactly one recorded id is required; any other count is logged and leaves mOffice unset.
        if (mMaterialIdList.size() != 1) {
            XLog.error("InsertOfficeAction: list not 1, is " + mMaterialIdList.size());
            return;
        }
        int id = mMaterialIdList.get(0);
        for (Material m : materials) {
            // The first material that matches both the id and the type is taken; with no match,
            // mOffice stays as it was.
            if (id == m.getId() && m instanceof OfficeMaterial) {
                mOffice = (OfficeMaterial) m;
                return;
            }
        }
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        return false;
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        if (mOffice == null) {
            return null;
        }
        List<Material> materialList = getTargeMaterials(panelManager);
        mIndex = materialList.indexOf(mOffice);
        // Example: in [a, office, b], mIndex becomes 1 and the list becomes [a, b]. If the
        // material was absent, nothing is removed but its rect is still returned.
        if (mIndex >= 0) materialList.remove(mIndex);
        return new Rect(mOffice.rect());
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        if (mOffice == null) {
            return null;
        }
        List<Material> materialList = getTargeMaterials(panelManager);
        // Clamping keeps the insert in range: mIndex 2 on a list of size 1 becomes 1, which
        // appends, and -1 from undo becomes 0.
        if (mIndex > materialList.size()) mIndex = materialList.size();
        if (mIndex < 0) mIndex = 0;
        materialList.add(mIndex, mOffice);
        return new Rect(mOffice.rect());
    }

    @Override
    public boolean writeObject(DataWriter out) throws IOException {
        // The inherited materials list is refilled with just this material, so the base writer
        // sees only it.
        materials.clear();
        materials.add(mOffice);
        return super.writeObject(out);
    }
}
