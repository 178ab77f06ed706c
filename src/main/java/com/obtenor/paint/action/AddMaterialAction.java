/*
 * Records the insertion of one material into a layer or the manager's list. undo removes it and
 * remembers its index, and redo puts it back at that index. After reading from a stream,
 * linkMaterial must find the one stored id, or target stays null and undo and redo return null.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddMaterialAction extends Action {
	private Material target = null;
	/**
	 * Set by undo from indexOf; redo clamps it before inserting.
	 */
	private int mIndex = 0; //按照index加入

	@Override
	public void free() {
		target = null;
		super.free();
	}

	@Override
	public List<Material> getAllMaterials() {
		List<Material> list = new ArrayList<>() ;
		list.add(target) ;
		return list ;
	}

	/**
	 * 获得添加的对象
	 * @return Material
	 */
	public Material getTarget() {
		return target;
	}
	
	@Override
	public void linkMaterial(List<Material> materialList) {
		// Only a list of exactly one id is resolved; anything else is logged and target is left
		// unchanged.
		if(1 == mMaterialIdList.size()) {
			try {
				int id = mMaterialIdList.get(0);
				for(Material material : materialList) {
					if(id == material.getId()) {
						target = (Material)material;
						break;
					}
				}
			} catch(ClassCastException e) {
				XLog.error("InsertImageAction: not Image");
			}
		} else {
			XLog.error("InsertImageAction: list not 1, is " + mMaterialIdList.size());
		}
	}
	
	public AddMaterialAction() {
		target = null;
	}

	public AddMaterialAction(Material target) {
		this.target = target;
	}

	@Override
	public void doAction(PanelManager manager, Material material) {
	}
	
	@Override
	public Rect redo(PanelManager manager) {
		if (target == null) return null;
		List<Material> materials = getTargeMaterials(manager);
		// mIndex is clamped to [0, size]. For example, size 3 with mIndex 5 becomes 3 (the top).
		int size = materials.size(); //注意当前materials.size >= 0
		if (mIndex > size) {
			mIndex = size;
		}
		if (mIndex < 0) {
			mIndex = 0;
		}
		Rect r = new Rect();
		// Inserts at the clamped index, so the z-order from before undo is restored.
		materials.add(mIndex, target);
		r.union(target.rect());

		// Returns an empty rect when a fixed page mode is showing another page, so the current
		// page is not redrawn for this change.
		if (manager.isFixedPageMode() && page != manager.getCurrentPage()) {
			return new Rect();
		}
		return r;
	}

	@Override
	public Rect undo(PanelManager manager) {
		if (target == null) return null;
		Rect r = new Rect();

		// 从列表中移除
		List<Material> materials = getTargeMaterials(manager);
		// indexOf gives -1 if target is absent; redo then clamps it to 0.
		mIndex = materials.indexOf(target);
		materials.remove(target);
		r.union(target.rect());

		if (manager.isFixedPageMode() && page != manager.getCurrentPage()) {
			return new Rect();
		}
		return r;
	}
	
	@Override
	public boolean onTouch(PanelManager manager, MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean writeObject(DataWriter data) throws IOException {
		// Replaces materials with the single target so the base writer stores exactly its id.
		materials.clear();
		materials.add(target);
		return super.writeObject(data);
	}
	
	@Override
	public boolean readObject(DataReader data) throws IOException {
		boolean result = super.readObject(data);
		return result;
	}
}
