/*
 * Undoable replacement of pen materials by one recognized Text on a page. The full constructor
 * snapshots the page's current materials. redo removes the pens and adds the text, and undo
 * restores the whole snapshot. Both return the pens' rects unioned with the text's rect, so the
 * whole affected area is redrawn.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Text

@Keep
class OcrConvertAction: Action{
  private var pens: List<Material>? = null
  private var text: Text? = null
  private var page: Page? = null

  private var beforeMaterials: MutableList<Material>? = null

  constructor(): super()

  constructor(manager: PanelManager, page: Page, pens:List<Material>, text:Text): super(){
    this.panelManager = manager
    this.pens = pens
    this.text = text
    this.page = page
    beforeMaterials = ArrayList()
    // Because the snapshot is taken at construction, undo brings back the material list exactly as
    // it was then, including its order.
    beforeMaterials?.addAll(page.currentMaterials)
  }

  override fun doAction(manager: PanelManager?, material: Material?) {
    manager?.let { redo(it) }
  }

  override fun redo(manager: PanelManager?): Rect? {
    val dirty = Rect()
    val pens = this.pens ?: return dirty
    val text = this.text ?: return dirty
    // reads the page field inherited from Action
    val page = super.page ?: return dirty
    val beforeMaterials = this.beforeMaterials ?: return dirty
    // The page changes and the dirty area is filled only when manager is non-null; with null, the
    // page is left alone and an empty rect is returned.
    manager?.run {
      page.currentMaterials.removeAll(pens)
      page.currentMaterials.add(text)
      pens.forEach { dirty.union(it.rect()) }
      dirty.union(text.rect())
    }
    return dirty
  }

  override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
    return false
  }

  override fun undo(manager: PanelManager?): Rect? {
    val dirty = Rect()
    val pens = this.pens ?: return dirty
    val text = this.text ?: return dirty
    // reads the page field inherited from Action
    val page = super.page ?: return dirty
    val beforeMaterials = this.beforeMaterials ?: return dirty
    manager?.run {
      page.currentMaterials.clear()
      page.currentMaterials.addAll(beforeMaterials)
      pens.forEach { dirty.union(it.rect()) }
      dirty.union(text.rect())
    }
    return dirty
  }
}
