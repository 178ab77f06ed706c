/*
 * Undoable image swap on the first recorded material when it is an Image: redo loads
 * afterImagePath into it and undo loads beforeImagePath. Each returns the old rect unioned with
 * the new one, so a size change redraws both areas. If the target path cannot be loaded as a
 * bitmap, nothing changes and an empty rect is returned.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.BitmapUtils

/**
 * 图片转换
 */
@Keep
class ConvertImageAction : Action {
  private var beforeImagePath: String
  private var afterImagePath: String

  constructor(before:String, after:String){
    beforeImagePath = before
    afterImagePath = after
  }

  constructor(){
    beforeImagePath = ""
    afterImagePath = ""
  }

  override fun doAction(manager: PanelManager?, material: Material?) {

  }

  override fun redo(manager: PanelManager?): Rect? {
    var area = Rect()
    val material = materials.firstOrNull()
    if(material != null && material is Image){
      if(BitmapUtils.canLoadToBitmap(afterImagePath)){
        // Captured before the swap, because the new bitmap may change the material's bounds.
        area = material.rect()
        material.replaceBitmap(afterImagePath)
        area.union(material.rect())
      }
    }
    return area
  }

  override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
    return false
  }

  override fun undo(manager: PanelManager?): Rect? {
    var area = Rect()
    val material = materials.firstOrNull()
    if(material != null && material is Image){
      if(BitmapUtils.canLoadToBitmap(beforeImagePath)){
        area = material.rect()
        material.replaceBitmap(beforeImagePath)
        area.union(material.rect())
      }
    }
    return area
  }
}
