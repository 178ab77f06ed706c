/*
 * Clears every material from a layer, or from the manager's list when no layer is set, and keeps
 * the removed items so undo can add them back.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.Material;

import java.util.List;

public class CleanAction extends Action {
	public CleanAction(PanelManager manager) {

	}

	public CleanAction() {
		
	}
		
	public CleanAction(PanelManager manager, Page page) {
		// The layer is fixed at construction, so later layer switches do not change the target.
		this.page = page;
		this.layer = page.getCurrentLayer();
	}
		
	@Override
	public void doAction(PanelManager manager, Material material) {
		List<Material> list = getTargeMaterials(manager);
		// Copies the items before clearing, because list is the live target.
		materials.clear();
		materials.addAll(list);
		list.clear();
		manager.onMaterialDeleted(materials);
	}
	
	@Override
	public Rect undo(PanelManager manager) {
		List<Material> list = getTargeMaterials(manager);
		// Appends to the end, after anything added since the clean.
		list.addAll(materials);
		return null;
	}

	@Override
	public Rect redo(PanelManager manager) {
		// Takes a fresh copy of the current list, then clears it again.
		doAction(manager, null);
		return null;
	}

	@Override
	public boolean onTouch(PanelManager manager, MotionEvent event) {
		return false;
	}
}
