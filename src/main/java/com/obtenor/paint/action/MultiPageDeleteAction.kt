/*
 * Undoable deletion of chosen materials from one layer. addMaterials copies the materials to
 * delete and snapshots the layer's full list. redo removes the chosen materials, and undo rebuilds
 * the layer from the snapshot, which keeps the original order. Both return an empty rect.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material

/**
 * 多页删除操作
 *    - redo: 在关联的layer中删除已记录的元素
 *    - undo: 在关联的layer中加回已记录的元素
 */
class MultiPageDeleteAction : EraseAction() {

  companion object {
    private const val serialVersionUID = 20171229L
  }

  override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
    return false
  }

  override fun doAction(manager: PanelManager, material: Material) {}

  fun addMaterials(page:Page, layer: Page.Layer, materials: List<Material>){
    this.page = page
    this.layer = layer
    this.materials = ArrayList<Material>(materials)
    // The snapshot has to be taken here, before any redo removes materials.
    mBeforeMaterials = ArrayList<Material>(layer.materials)
  }

  override fun redo(manager: PanelManager): Rect? {
    layer?.materials?.removeAll(materials)
    return Rect()
  }

  override fun undo(manager: PanelManager): Rect? {
    layer?.materials?.run { clear(); addAll(mBeforeMaterials) }
    return Rect()
  }
}
