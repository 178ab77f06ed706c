/*
 * Undoes and redoes a layer removal across pages, with each LayerRef in list holding a page plus
 * its layer infos and layers from before and after the change. redo and undo run their work on a
 * new thread. There they mark the manager busy, replace each page's layer info list, save it, and
 * apply the layers to pages that are loaded. Then they clear busy, redraw, and tell the layer
 * listener.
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
import layer.applyLayers

class RemoveLayerAction : Action() {

    val list = arrayListOf<LayerRef>()

    override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
        return false
    }

    override fun doAction(manager: PanelManager?, material: Material?) {
        XLog.dbg("DeleteLayerAction: doAction")
    }

    override fun redo(manager: PanelManager?): Rect? {
        XLog.dbg("DeleteLayerAction: redo")
        Utils.runInNewThread {
            manager?.busy = true
            list.forEach {
                it.page?.let {page ->
                    if (!File(page.filePath).exists() && !page.isInfoLoaded()) {
                        // Skips only this LayerRef, when the page has neither a file on disk nor
                        // loaded info, and goes on with the next one.
                        return@forEach
                    }

                    page.pageInfo.layerInfos.clear()
                    page.pageInfo.layerInfos.addAll(it.infosAfter)
                    page.updatePageInfo()

                    // An unloaded page gets only its info updated here, with no layers applied.
                    if (page.isLoaded()) {
                        // Redo merges the after layers, while undo applies the before layers
                        // without the merge flag.
                        page.applyLayers(it.layersAfter, merge = true)
                    }
                }
            }
            manager?.busy = false
            manager?.reDraw()
            manager?.layerChangedListener?.onLayersChanged()
        }
        // Returns null at once, before the thread finishes, so the caller gets no dirty area and
        // the repaint comes from reDraw in the thread.
        return null
    }

    override fun undo(manager: PanelManager?): Rect? {
        XLog.dbg("DeleteLayerAction: undo")
        Utils.runInNewThread {
            manager?.busy = true
            list.forEach {
                it.page?.let { page ->
                    if (!File(page.filePath).exists() && !page.isInfoLoaded()) {
                        return@forEach
                    }

                    page.pageInfo.layerInfos.clear()
                    page.pageInfo.layerInfos.addAll(it.infosBefore)
                    page.updatePageInfo()

                    if (page.isLoaded()) {
                        page.applyLayers(it.layersBefore)
                    }
                }
            }
            manager?.busy = false
            manager?.reDraw()
            manager?.layerChangedListener?.onLayersChanged()
        }
        return null
    }

}
