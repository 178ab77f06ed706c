/*
 * Wraps a PanelManager with a lazily built Selector and SelectAction, and offers selection changes
 * plus edits on the current page's materials: deletion, reordering, stroke and fill colour, and
 * paste. Selection calls set or clear each Material's isSelected flag and then bring the
 * SelectAction and Selector into line. Edits change the page's material list in place, may
 * register an undo action through panelManager.addAction, and end with reDraw. Paste does its work
 * on a new thread, with panelManager.isBusy set for its duration.
 */
package app.note

import android.graphics.Rect
import com.obtenor.paint.action.ColorChangeAction
import com.obtenor.paint.action.DeleteAction
import com.obtenor.paint.action.FillColorChangeAction
import com.obtenor.paint.action.MoveAndZoomAction
import com.obtenor.paint.action.AddStickerAction
import com.obtenor.paint.action.SelectAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.ShapeMaterial
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the selector and select action instances, and provides
 * selection management and material operation methods.
 */
class SelectionOperations(val panelManager: PanelManager) {

    /**
     * Built on first access. selectActionLazy reads selector, so the SelectAction always gets this
     * same Selector instance.
     */
    private val selectorLazy = lazy { Selector(panelManager) }

    val selector: Selector get() = selectorLazy.value

    private val selectActionLazy = lazy { SelectAction(panelManager, selector) }

    val selectAction: SelectAction get() = selectActionLazy.value

    fun hasSelection(): Boolean = selectAction.hasSelected()

    /**
     * With nothing selected, a new empty list is returned instead of asking SelectAction for its
     * selections.
     */
    fun getSelectionsOrEmpty(): List<Material> {
        return if (!selectAction.hasSelected()) {
            mutableListOf()
        } else {
            selectAction.getSelections()
        }
    }

    /**
     * With no selection, an empty Rect (0,0,0,0) is returned instead of the selector's bounds.
     */
    fun getSelectionRect(): Rect {
        return if (hasSelection()) {
            selector.rect()
        } else {
            Rect()
        }
    }

    fun addToSelection(m: Material, page: Page) {
        selectAction.addSelection(m, page)
    }

    fun releaseSelection() {
        val selections = panelManager.selectedMaterials
        // Clears the flag on every material in panelManager.selectedMaterials, walking from the
        // last to the first, before the action and selector are reset.
        for (i in selections.size - 1 downTo 0) {
            val m = selections[i]
            m.isSelected = false
        }
        selectAction.reset()
        selector.clear()
    }

    /**
     * Releases the old selection before flagging the new one, so a material in both ends up
     * selected. Example: old [a,b], new [b,c] gives a cleared, b and c flagged, and SelectAction
     * holding [b,c].
     */
    fun applySelection(lists: List<Material>, allPanelMode: Boolean) {
        selectAction.reset()
        releaseSelection()
        for (m in lists) {
            m.isSelected = true
        }
        selectAction.setSelect(lists)
        selector.setActive(true)
        // The panel is switched to mode 3 only when allPanelMode is true.
        if (allPanelMode) {
            panelManager.setAllPanelMode(3)
        }
        // Runs last, after the materials and the active state are set, so the selector sees the
        // new selection.
        selector.update()
    }

    fun selectMaterials(lists: List<Material>) {
        // Always asks for all-panel mode.
        applySelection(lists, true)
    }

    fun clearSelection() {
        // Iterates over a copy of the page's materials and clears every flag. It then leaves the
        // rest to handleSelectedRelease(null), without touching selector or selectAction directly.
        val materials = ArrayList(panelManager.getCurrentPage().currentMaterials)
        for (m in materials) {
            m.isSelected = false
        }
        panelManager.handleSelectedRelease(null)
    }

    // --- Material operations ---

    fun deleteMaterials(page: Page, lists: List<Material>, redraw: Boolean): Boolean {
        // Builds an undo snapshot. Before holds the page's full list; the chosen materials are
        // then unflagged and removed from the live list, and after holds what remains. Example:
        // page [a,b,c], lists [b] gives before [a,b,c] and after [a,c].
        var action = DeleteAction()
        val materials = page.currentMaterials
        action.getBeforeMaterials().clear()
        action.getBeforeMaterials().addAll(materials)
        var mlist = JSONArray()
        for (material in lists) {
            material.isSelected = false
            mlist.put(material.getId())
        }
        materials.removeAll(lists)
        action.getAfterMaterials().addAll(materials)
        action.page = page
        action.layer = page.currentLayer
        // The action is bound to the page and its current layer before it is added.
        panelManager.addAction(page, action)
        if (redraw) {
            panelManager.reDraw()
        }
        // Nothing is caught here, so any failure propagates instead of returning.
        return true
    }

    fun bringToFront(record: Boolean, selections: List<Material>): Boolean {
        val all = panelManager.getCurrentPage().currentMaterials
        var jsonObject = JSONObject()
        try {
            // Removing the selections first and then appending them moves them to the end of the
            // page's list, keeping their relative order.
            all.removeAll(selections)
            if (record) {
                    jsonObject.put("action", 1)
                var ids = JSONArray()
                for (m in selections) {
                    ids.put(m.getId())
                }
                jsonObject.put("ids", ids)
            }
            // With isShapeSticky, ShapeMaterial items are appended before the others. Example:
            // selections [pen1, shape1, pen2] make the list end [..., shape1, pen1, pen2].
            if (panelManager.isShapeSticky) {
                val shapes = ArrayList<Material>()
                val drawables = ArrayList<Material>()
                for (m in selections) {
                    if (m is ShapeMaterial) {
                        shapes.add(m)
                    } else {
                        drawables.add(m)
                    }
                }
                all.addAll(shapes)
                all.addAll(drawables)
            } else {
                all.addAll(selections)
            }
            // A selected mark that is a Pen or a ShapeTool has its bottom flag cleared. This
            // happens whatever the note type, whereas sendToBack sets the flag only on document
            // notes.
            for (m in selections) {
                if (m.isMark) {
                    if (m is Pen) {
                        m.penInfo.isBottom = false
                    } else if (m is ShapeTool) {
                        m.setMarkBottom(false)
                    }
                }
            }
            val page = panelManager.currentPage
            page?.setReady(true)
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select up : " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()
        return true
    }

    fun sendToBack(record: Boolean, selections: List<Material>?): Boolean {
        val all = panelManager.getCurrentPage().currentMaterials
        var jsonObject = JSONObject()
        try {
            // A null list throws at the !! before anything is removed, so the page is left
            // unchanged and the error is only logged.
            all.removeAll(selections!!)
            // Inserting at index 0 puts the selections at the start of the list, in their given
            // order.
            all.addAll(0, selections)
            if (record) {
                    jsonObject.put("action", 2)
                var ids = JSONArray()
                for (m in selections) {
                    ids.put(m.getId())
                }
                jsonObject.put("ids", ids)
            }
            // Marks get their bottom flag set only when the panel is a document note.
            if (panelManager.isDocumentNote) {
                for (m in selections) {
                    if (m.isMark) {
                        if (m is Pen) {
                            m.penInfo.isBottom = true
                        } else if (m is ShapeTool) {
                            m.setMarkBottom(true)
                        }
                    }
                }
            }
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select down: " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()
        return true
    }

    fun setColor(record: Boolean, color: Int, materials: List<Material>?, addUndo: Boolean = false): Boolean {
        try {
            var jsonObject = JSONObject();
            if (materials != null) {
                if (record) {
                    jsonObject.put("action", 5);
                    var mlist = JSONArray()
                    for (m in materials) {
                        mlist.put(m.getId())
                    }
                    jsonObject.put("ids", mlist)
                    jsonObject.put("color", color)
                }
                // The undo action is set up before the loop below changes any colour.
                if (addUndo) {
                    var action = ColorChangeAction(panelManager);
                    action.setup(materials, color);
                    panelManager.addAction(panelManager.currentPage, action);
                }
                for (m in materials) {
                    m.setColor(color);
                }
                // Only the first material is passed to markMaterialDirty. An empty list skips that
                // call but still redraws.
                if (!materials.isEmpty()) {
                    panelManager.markMaterialDirty(materials[0])
                }
                panelManager.reDraw()
                // The paired panel, if present, is redrawn as well.
                if (panelManager.otherPanelManager != null) {
                    panelManager.otherPanelManager!!.reDraw()
                }
            }
        } catch (e: Exception) {
            XLog.error("set paint color: " + Utils.getStackTrace(e));
        }
        return true
    }

    /**
     * Same flow as setColor, except that only materials whose isFillable() is true get the fill.
     * The undo action is still given the whole list.
     */
    fun setFillColor(record: Boolean, color: Int, materials: List<Material>?, addUndo: Boolean = false): Boolean {
        try {
            var jsonObject = JSONObject();
            if (materials != null) {
                if (record) {
                    jsonObject.put("action", 6);
                    var mlist = JSONArray()
                    for (m in materials) {
                        mlist.put(m.getId())
                    }
                    jsonObject.put("ids", mlist)
                    jsonObject.put("color", color)
                }
                if (addUndo) {
                    var action = FillColorChangeAction(panelManager);
                    action.setup(materials, color);
                    panelManager.addAction(panelManager.currentPage, action);
                }
                for (m in materials) {
                    if (m.isFillable()) {
                        m.setFillColor(color);
                    }
                }
                if (!materials.isEmpty()) {
                    panelManager.markMaterialDirty(materials[0])
                }
                panelManager.reDraw()
                if (panelManager.otherPanelManager != null) {
                    panelManager.otherPanelManager!!.reDraw()
                }
            }
        } catch (e: Exception) {
            XLog.error("set paint color: " + Utils.getStackTrace(e));
        }
        return true
    }

    fun paste(record: Boolean, selections: List<Material>, array: JSONArray?): Boolean {
        // Returns true at once, before the threaded work below has finished; isBusy marks the work
        // in progress.
        panelManager.isBusy = true
        Utils.runInNewThread {
            val jsonObject = JSONObject()
            try {
                if (record) {
                        jsonObject.put("action", 4)
                    val ids = JSONArray()
                    for (m in selections) {
                        ids.put(m.getId())
                    }
                    jsonObject.put("ids", ids)
                }
                // The action gets its own copy of the selections and supplies the new materials.
                val action = AddStickerAction(panelManager, ArrayList(selections))
                val newMaterials = action.getNewMaterials()
                if (record) {
                    val nids = JSONArray()
                    for (m in newMaterials) {
                        nids.put(m.getId())
                    }
                    jsonObject.put("newIds", nids)
                }
                if (array != null) {
                    // Ids are applied in order up to the shorter length. Example: 3 ids for 2 new
                    // materials sets only the first 2. A non-integer entry throws and is caught
                    // below.
                    val len = kotlin.math.min(array.length(), newMaterials.size)
                    for (i in 0 until len) {
                        newMaterials[i].setId(array.getInt(i))
                    }
                }
                panelManager.addAction(panelManager.currentPage, action)
                MoveAndZoomAction.release()
                panelManager.reDraw()
            } catch (error: OutOfMemoryError) {
                XLog.error("paster error of OME")
            } catch (e: Exception) {
                XLog.error("paster error : " + Utils.getStackTrace(e))
            }
            panelManager.isBusy = false
        }
        return true
    }

    var busy = AtomicBoolean(false)

    companion object
}
