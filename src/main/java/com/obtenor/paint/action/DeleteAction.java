/*
 * Undoes and redoes a delete by swapping the layer contents between the before and after lists
 * inherited from EraseAction.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.ArrayList;

public class DeleteAction extends EraseAction {
	private static final long serialVersionUID = 20171229;

	public DeleteAction() {
		
	}

	@Override
	public Rect undo(PanelManager manager) {
		// Always returns an empty rect; with no page or no layer, nothing is changed.
		if (page == null) return new Rect();
		ArrayList<Material> materials = new ArrayList<Material>(getBeforeMaterials());
		if (layer != null) {
			layer.materials.clear();
			layer.materials.addAll(materials);
		}
		return new Rect();
	}

	@Override
	public Rect redo(PanelManager manager) {
		if (page == null) return new Rect();
		// Copies first, then clears and refills the layer with the after list.
		ArrayList<Material> materials = new ArrayList<Material>(getAfterMaterials());
		if (layer != null) {
			layer.materials.clear();
			layer.materials.addAll(materials);
		}
		return new Rect();
	}

	@Override
	public void doAction(PanelManager manager, Material material) {
		
	}
	
	@Override
	public boolean onTouch(PanelManager manager, MotionEvent event) {
		return false;
	}
}
