/*
 * Deletes the child materials of a ShapeToolExcerptSource from their pages as an undoable action,
 * and reinserts them on undo. A ShapeToolBatchFinder supplies entries holding a page, a material
 * and its index. Redo rebuilds the finder and removes each material; undo reuses the last finder
 * to put materials back. Each direction queues applyChanges on the main thread and then runs its
 * follow-up in the background.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import excerpt.ShapeToolBatchFinder
import excerpt.ShapeToolExcerptSource
import valdevio.Action2

/**
 * 删除 [ShapeToolExcerptSource] 下的多个子项的操作。
 */
class DeleteShapeToolAction(private val shapeToolToDelete: ShapeToolExcerptSource) : Action2 {
    /**
     * Holds the finder from the most recent removeShapes, and undo reads it, so an undo before any
     * redo works on the finder built at construction.
     */
    private var deleteState: ShapeToolBatchFinder = createDeleteState()

    override fun freeUndo() {
        shapeToolToDelete.materials.clear()
        shapeToolToDelete.excerpt = null
    }

    override fun redo() {
        if (removeShapes()) {
            ParallelUtils.launchDefault {
                updateAfterRedo()
            }
        }
    }

    override fun freeRedo() {
        // nothing to do
    }

    override fun undo() {
        if (restoreShapes()) {
            ParallelUtils.launchDefault {
                updateAfterUndo()
            }
        }
    }

    private fun createDeleteState(): ShapeToolBatchFinder {
        val materials = shapeToolToDelete.materials
        // A source with no document gets an empty docs list rather than null.
        val documents = shapeToolToDelete.document?.docs ?: emptyList()
        return ShapeToolBatchFinder(shapeToolToDelete, materials, documents)
    }

    internal fun removeShapes(): Boolean {
        // A fresh finder on every redo reflects the materials present now, and it replaces the
        // finder that undo will later use.
        val deleteState = createDeleteState() ?: return false
        this.deleteState = deleteState
        if (deleteState.hasEntries()) {
            for (entry in deleteState.getEntries()) {
                // Entries missing a page or a material are skipped, and the rest are still
                // removed.
                val page = entry.page ?: continue
                val material = entry.material ?: continue
                page.getCurrentMaterials().remove(material)
            }
            ParallelUtils.launchMain {
                deleteState.applyChanges()
            }
        }
        return true
    }

    internal fun restoreShapes(): Boolean {
        val deleteState = this.deleteState ?: return false
        if (deleteState.hasEntries()) {
            for (entry in deleteState.getEntries()) {
                val page = entry.page ?: continue
                val materials = page.getCurrentMaterials()
                val material = entry.material ?: continue
                val idx = entry.materialIndex ?: continue
                // 原位置仍有效时插回原位置，否则追加到末尾
                val ok = idx in 0..materials.size
                // The range includes size, so with 3 materials an index of 3 inserts at the end
                // and an index of 5 falls through to the plain append.
                if (ok) {
                    page.getCurrentMaterials().add(idx, material)
                } else {
                    page.getCurrentMaterials().add(material)
                }
            }
            ParallelUtils.launchMain {
                deleteState.applyChanges()
            }
        }
        return true
    }

    internal fun updateAfterRedo() {
        val docWindow = shapeToolToDelete.readingData
        val pagePanel = docWindow?.pageController
        val panelManager = shapeToolToDelete.panelManager
        // Selection is cleared only when the deleted excerpt is the one currently selected in the
        // page controller.
        if (pagePanel != null && pagePanel.getSelectedExcerptValue() == shapeToolToDelete.excerpt) {
            pagePanel.clearSelection()
            panelManager?.unselectAll()
        }
        if (panelManager != null) {
            ParallelUtils.launchDefault {
                panelManager.reDraw()
            }
        }
    }

    internal fun updateAfterUndo() {
        val excerptItem = shapeToolToDelete.excerpt
        excerptItem?.matchesPredicate {
            excerptItem.removeFromDocument()
        }
    }
}
