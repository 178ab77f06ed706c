/*
 * Undoable stroke-colour change for a set of materials. setup saves each material's current color
 * into beforeColors by position and stores the target color. redo paints every material with
 * afterColor, and undo restores each saved color by index. Both return the union of the touched
 * materials' rects as the area to redraw.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

@Keep
open class ColorChangeAction : Action {
  var beforeColors: ArrayList<Int> = ArrayList()
  var afterColor: Int = 0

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
    // beforeColors and materials are matched by position, so a size mismatch leaves every color
    // unchanged and returns an empty area.
    if(beforeColors.size != materials.size) return dirty

    val color = afterColor

    for (i in 0 until materials.size) {
      val material = materials.getOrNull(i)
      if(material != null){
        material.color = color
        dirty.union(material.rect())
      }
    }
    return dirty
  }

  /**
   * Example: three materials colored A, B and C with afterColor K give beforeColors [A, B, C];
   * redo sets all three to K, and undo puts back A, B and C.
   */
  open fun setup(lists: List<Material>, afterColor: Int) {
    for (material in lists) {
      beforeColors.add(material.color)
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
      val color = beforeColors.getOrNull(i) ?: continue
      material.color = color
      dirty.union(material.rect())
    }
    return dirty
  }

  override fun linkMaterial(lists: List<Material>) {

  }
}
