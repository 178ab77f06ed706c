/*
 * Follows the same snapshot-and-apply scheme as ColorChangeAction but works on fillColor instead
 * of color. setup records each material's fill by position, redo fills all materials with
 * afterColor, and undo restores each fill by index. Both return the union of the materials' rects.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

@Keep
class FillColorChangeAction : ColorChangeAction {

  constructor()

  constructor(manager: PanelManager) {
    mManager = WeakReference(manager)
  }

  override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
    return false
  }

  override fun doAction(manager: PanelManager, material: Material) {
    redo(manager)
  }

  override fun redo(manager: PanelManager): Rect? {
    if (materials.isEmpty()) return Rect()

    val dirty = Rect()
    // A size mismatch between saved fills and materials means positions no longer line up, so
    // nothing is filled and an empty area is returned.
    if(beforeColors.size != materials.size) return dirty

    val color = afterColor

    for (i in 0 until materials.size) {
      val material = materials.getOrNull(i)
      if(material != null){
        material.fillColor = color
        dirty.union(material.rect())
      }
    }
    return dirty
  }

  override fun setup(lists: List<Material>, afterColor: Int) {
    for (material in lists) {
      beforeColors.add(material.fillColor)
    }
    this.afterColor = afterColor
    this.materials.addAll(lists)
  }

  override fun undo(manager: PanelManager): Rect? {
    if (materials.isEmpty()) return Rect()

    val dirty = Rect()

    if(beforeColors.size != materials.size) return dirty

    for (i in 0 until materials.size) {
      val material = materials.getOrNull(i) ?: continue
      // Each material gets back the fill it had at setup time; a material with no saved entry is
      // skipped.
      val color = beforeColors.getOrNull(i) ?: continue
      material.fillColor = color
      dirty.union(material.rect())
    }
    return dirty
  }

  override fun linkMaterial(lists: List<Material>) {

  }
}
