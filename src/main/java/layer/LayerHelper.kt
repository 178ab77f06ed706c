package layer

import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.PageInfo

/** Told when a page's layers were replaced (layer merge or removal, their undo and redo). */
fun interface LayerChangedListener {
    fun onLayersChanged()
}

/** One page's layers before and after a layer merge or removal, for undo and redo. */
class LayerRef(var page: Page?) {
    val sourceMaterials: MutableList<Material> = ArrayList()
    val materials: MutableList<Material> = ArrayList()
    val infosBefore: MutableList<PageInfo.LayerInfo> = ArrayList()
    val infosAfter: MutableList<PageInfo.LayerInfo> = ArrayList()
    val layersBefore: MutableList<Page.Layer> = ArrayList()
    val layersAfter: MutableList<Page.Layer> = ArrayList()
}

/** Adds one empty, shown layer and its info; marks the page info dirty when asked. */
fun addDefaultLayer(page: Page, dirty: Boolean) {
    page.getLayers().add(Page.Layer())
    page.pageInfo.layerInfos.add(PageInfo.LayerInfo())
    if (dirty) page.setInfoDirty(true)
}

/** Gives page the layers of source (names and visibility, and the materials when withMaterials). */
fun copyLayers(page: Page, source: Page?, withMaterials: Boolean) {
    page.pageInfo.layerInfos.clear()
    page.getLayers().clear()
    val from = source?.getLayers()
    if (from.isNullOrEmpty()) {
        addDefaultLayer(page, false)
        return
    }
    for (l in from) {
        val copy = Page.Layer(l.name)
        copy.show = l.show
        if (withMaterials) copy.materials.addAll(l.materials)
        page.getLayers().add(copy)
        page.pageInfo.layerInfos.add(PageInfo.LayerInfo().also { it.name = l.name; it.show = l.show })
    }
}

/**
 * Puts the materials, in stored order, into the page's layers by the ranges in its layer infos.
 * Materials no range covers go to the last layer. With clear the page's layers are rebuilt.
 */
fun distributeMaterials(page: Page, materials: List<Material>, clear: Boolean, dirty: Boolean) {
    val infos = page.pageInfo.layerInfos
    if (infos.isEmpty()) infos.add(PageInfo.LayerInfo())
    if (clear) page.getLayers().clear()
    while (page.getLayers().size < infos.size) page.getLayers().add(Page.Layer())
    val used = BooleanArray(materials.size)
    for ((i, info) in infos.withIndex()) {
        val layer = page.getLayers()[i]
        layer.name = info.name
        layer.show = info.show
        val ranges = if (info.starts.isEmpty()) listOf(info.start to info.end)
        else info.starts.indices.map { info.starts[it] to info.ends.getOrElse(it) { info.starts[it] } }
        for ((s, e) in ranges) {
            for (k in s.coerceAtLeast(0) until e.coerceAtMost(materials.size)) {
                if (!used[k]) {
                    layer.materials.add(materials[k])
                    used[k] = true
                }
            }
        }
    }
    val last = page.getLayers().last()
    for (k in materials.indices) if (!used[k]) last.materials.add(materials[k])
    if (dirty) page.setInfoDirty(true)
}

/** Rebuilds a loaded page's layers from its (changed) layer infos. */
fun updateLayer(page: Page) {
    val all = ArrayList<Material>()
    for (l in page.getLayers()) all.addAll(l.materials)
    distributeMaterials(page, all, true, true)
}

/**
 * Replaces the page's layers. With merge the given layers are taken over as they are; otherwise
 * each is copied, so later changes to the page leave the given ones alone.
 */
fun Page.applyLayers(layers: List<Page.Layer>, merge: Boolean = false) {
    val next = if (merge) layers else layers.map { l ->
        Page.Layer(l.name).also { it.show = l.show; it.materials.addAll(l.materials) }
    }
    getLayers().clear()
    getLayers().addAll(next)
    setInfoDirty(true)
}
