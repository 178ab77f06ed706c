/*
 * Undoable width change of a single MultiText: redo applies afterWidth and undo applies
 * beforeWidth. Each returns the text's old rect unioned with its rect after the change, so both
 * the old and new extents get redrawn. With no text set, both return an empty rect.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText

/**
 * 文本宽度变更
 */
@Keep
class MultiTextWidthAction : Action() {
  var text: MultiText? = null
  var beforeWidth = 0f
  var afterWidth = 0f

  /**
   * Holds only the text, or nothing when text is null.
   */
  override fun getAllMaterials(): MutableList<Material> {
    val allMaterials = ArrayList<Material>()
    val text = this.text
    if(text != null) allMaterials.add(text)
    return allMaterials
  }

  override fun redo(manager: PanelManager?): Rect? {
    val text = this.text
    if(text == null) return Rect()

    val dirty = text.rect()
    text.setTextWidth(afterWidth)
    dirty.union(text.rect())

    return dirty
  }

  override fun undo(manager: PanelManager?): Rect? {
    val text = this.text
    if(text == null) return Rect()

    val dirty = text.rect()
    text.setTextWidth(beforeWidth)
    dirty.union(text.rect())

    return dirty
  }

  override fun doAction(manager: PanelManager?, material: Material?) {

  }

  override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
    return false
  }
}
