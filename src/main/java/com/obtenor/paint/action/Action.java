/*
 * Abstract base for undoable whiteboard edits. It gives each action an id, an optional page and
 * layer, a list of materials, and a weak link to its PanelManager. Subclasses add doAction,
 * onTouch, undo and redo. writeObject stores materials by id only, and readObject loads those ids
 * into mMaterialIdList. linkMaterial must be called after reading to turn the ids back into
 * Material objects.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class Action implements Serializable, BinaryObject {

	public static final int FLAG_AUTO = 0x1;

	public static boolean onTouch(Action target, PanelManager manager, MotionEvent event) {
		return target.onTouch(manager, event);
	}

	/**
	 * An instance field; writeObject stores it cast to int as the first four bytes, and readObject
	 * reads it back into readVersionId.
	 */
	public long serialVersionUID = 20190430L;

	/**
	 * 版本号
	 */
	public int readVersionId = 20190430;
	private int mId = -1;
	public Page page = null;
	public Page.Layer layer = null;
	public int layerIndex = -1;
	public int flag = 0;
	private String mUserId = "0";
	public long time = 0L;

	public List<Integer> mMaterialIdList = new ArrayList<Integer>();
	public ArrayList<Material> materials = new ArrayList<Material>();
	public WeakReference<PanelManager> mManager = null;
	
	/**
	 * The id is the low 31 bits of the current millis; if a manager is found, its role index times
	 * 0x1000000 is added, so role 2 adds 33554432.
	 */
	public Action() {
		int id = 0;
		id = (int)(System.currentTimeMillis() & 0x7FFFFFFF);
		PanelManager manager = getPanelManager();
		if (manager != null) {
			id += manager.getRoleIndex() * 0x1000000;
		}
		setId(id);
	}

	public boolean isAuto() {
		return (flag & FLAG_AUTO) != 0;
	}

	public void setAuto() {
		this.flag |= FLAG_AUTO;
	}

	/**
	 * 释放线程无关数据
	 */
	public void free() {
		mMaterialIdList.clear();
	}
	
	/**
	 * 释放主线程无关数据
	 */
	public void freeReadTemp() {
		mMaterialIdList.clear();
	}
	
	public String getName() {
		return getClass().getSimpleName();
	}
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setPanelManager(PanelManager manager) {
		mManager = new WeakReference<PanelManager>(manager);
	}

	public PanelManager getPanelManager() {
		if(mManager == null) {
			return null;
		}

		return mManager.get();
	}
	
	/**
	 * Returns a live list, so callers that add or remove items change the layer or manager
	 * contents directly.
	 */
	public List<Material> getTargeMaterials(PanelManager manager) {
		if (layer != null) {
			return layer.materials;
		} else {
			return manager.getMaterials();
		}
	}
	
	public abstract void doAction(PanelManager paneManager, Material material);

	/**
	 * Keeps the order of materialList, not the stored id order, and appends to materials without
	 * clearing it first.
	 */
	public void linkMaterial(List<Material> materialList) {
		for(Material material : materialList) {
			int id = material.getId();
			if(mMaterialIdList.contains(id)) {
				materials.add(material);
			}
		}
	}

	public String getUserId() {
		return mUserId;
	}

	public List<Material> getAllMaterials() {
		return materials;
	}
	
	@Override
	public boolean writeObject(DataWriter data) throws IOException {
		data.write(Utils.intToByteArray((int) serialVersionUID));

		Utils.writeOutputStreamString(data, getUserId());
		
		int actionId = getId();
		data.write(Utils.intToByteArray(actionId));

		int size = materials.size();
		data.write(Utils.intToByteArray(size));

		for(int i = 0; i < size; i++) {
			Material material = materials.get(i);
			if (null == material) {
				// do nothing
			} else {
				int id = material.getId();
				data.write(Utils.intToByteArray(id));
			}
		}

		data.write(Utils.longToByteArray(time));
		return true;
	}
	
	@Override
	public boolean readObject(DataReader data) throws IOException {

		// One four-byte scratch buffer is reused for every int read.
		byte[] buffer = new byte[4];

		readVersionId = Utils.readInputStreamInt(data, buffer);

		// Streams older than 20190430 have no user id, so the default "0" stays.
		if (readVersionId >= 20190430) {
			String str = Utils.readInputStreamString(data, buffer);
			setUserId(str);
		}

		int actionId = Utils.readInputStreamInt(data, buffer);
		setId(actionId);

		int size = Utils.readInputStreamInt(data, buffer);

		// Ids are appended to whatever mMaterialIdList already holds, and linkMaterial resolves
		// them later.
		for (int i = 0; i < size; i++) {
			int id = Utils.readInputStreamInt(data, buffer);
			mMaterialIdList.add(id);
		}

		time = Utils.readInputStreamLong(data);

		return true;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(",id=");
		builder.append(getId());
		return builder.toString();
	}

	public abstract boolean onTouch(PanelManager manager, MotionEvent event);

	public abstract Rect undo(PanelManager manager);

	public abstract Rect redo(PanelManager manager);
}
