/*
 * Undoable layer merge across pages: each LayerRef in list holds a page together with its layer
 * infos from before and after the merge. redo and undo each swap in the matching infos on a new
 * thread while the manager is marked busy, then redraw and notify the layer listener. Both return
 * null at once, before that work ends, so callers get no dirty area.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import layer.LayerRef
import layer.updateLayer

class MergeLayerAction: Action() {
  val list = ArrayList<LayerRef>()
  var mergeForwardIndex = -1
  override fun doAction(manager: PanelManager?, material: Material?) {
    XLog.dbg("MergeLayerAction: doAction")
  }

  override fun redo(manager: PanelManager?):Rect?{
    XLog.dbg("MergeLayerAction: redo")
    Utils.runInNewThread {
      manager?.busy = true
      for(it in list){
        val page = it.page ?: continue
        // A page with no file on disk whose info was never loaded has nothing to update, so it is
        // skipped.
        if(!File(page.filePath).exists() && !page.isInfoLoaded()){
          continue
        }
        page.pageInfo.layerInfos.clear()
        page.pageInfo.layerInfos.addAll(it.infosAfter)
        page.updatePageInfo()
        // Only pages already loaded hold layers in memory that must be rebuilt from the new infos.
        if(page.isLoaded()){
          updateLayer(page)
        }
      }
      manager?.busy = false
      manager?.reDraw()
      manager?.layerChangedListener?.onLayersChanged()
    }
    return null
  }

  override fun undo(manager: PanelManager?):Rect?{
    XLog.dbg("MergeLayerAction: undo: ${list.size}")
    Utils.runInNewThread {
      manager?.busy = true
      for(it in list){
        val page = it.page ?: continue
        if(!File(page.filePath).exists() && !page.isInfoLoaded()){
          continue
        }
        page.pageInfo.layerInfos.clear()
        page.pageInfo.layerInfos.addAll(it.infosBefore)
        page.updatePageInfo()
        if(page.isLoaded()){
          updateLayer(page)
        }
      }
      manager?.busy = false
      manager?.reDraw()
      manager?.layerChangedListener?.onLayersChanged()
    }
    return null
  }

  override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
    return false
  }
}
