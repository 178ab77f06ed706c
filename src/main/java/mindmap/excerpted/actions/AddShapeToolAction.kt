/*
 * Links a list of shape tools to their note pages as an undoable step. redo uses a
 * ShapeToolBatchFinder to put each shape tool on the page named by its LinkInfo, commits the batch
 * on the main thread, then works on the source's excerpted item in the background. undo builds a
 * fresh DeleteShapeToolAction for the source, removes the shapes through it and, on success, runs
 * its post-redo refresh.
 */
package mindmap.excerpted.actions

import app.scheduling.ParallelUtils
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.LinkInfo
import excerpt.ShapeToolBatchFinder
import excerpt.ShapeToolExcerptSource
import valdevio.Action2

class AddShapeToolAction(
    private val shapeToolAndLinkInfos: List<Pair<ShapeTool,LinkInfo>>,
    private val shapeToolToAdd: ShapeToolExcerptSource
) : Action2 {

    /**
     * Replaced on every undo and dropped by freeUndo; freeRedo passes through to its freeUndo.
     */
    private var addAction: DeleteShapeToolAction? = null

    override fun freeUndo() {
        addAction = null
    }

    override fun redo() {
        if (attachShapeTools()) {
            ParallelUtils.launchDefault {
                redrawItem()
            }
        }
    }

    override fun undo() {
        if (applyAdd()) {
            ParallelUtils.launchDefault {
                undoAdd()
            }
        }
    }

    override fun freeRedo() {
        addAction?.freeUndo()
    }

    internal fun attachShapeTools(): Boolean {
        //add shape tool to page at different entry and page position
        val docs = shapeToolToAdd.document?.docs ?: emptyList()
        val finder = ShapeToolBatchFinder(shapeToolToAdd, shapeToolToAdd.materials, docs)
        if (shapeToolAndLinkInfos.isNotEmpty()) {
            for (pair in shapeToolAndLinkInfos) {
                // An entry matches only when both its note id and its page id equal the
                // LinkInfo's; a pair with noteId 7 and pageId 3 goes to the first such entry, and
                // a pair with no match is skipped.
                val entry = finder.getEntries().firstOrNull {
                    it.noteInfo?.id == pair.second.noteId &&
                    it.page?.pageId == pair.second.pageId
                }
                if (entry!=null) {
                    val pageData = entry.page
                    pageData?.getCurrentMaterials()?.add(pair.first)
                }
            }

            ParallelUtils.launchMain {
                finder.applyChanges()
            }

            return true
        }

        return true
    }

    internal fun applyAdd(): Boolean {
        addAction = DeleteShapeToolAction(shapeToolToAdd)
        return addAction?.removeShapes() ?: false
    }

    internal fun redrawItem(){
        val item = shapeToolToAdd.excerpt //current ExcerptedItem
        item?.apply {
            matchesPredicate  {
                removeFromDocument()
            }
        }
    }

    internal fun undoAdd() {
        addAction?.updateAfterRedo()
    }
}
