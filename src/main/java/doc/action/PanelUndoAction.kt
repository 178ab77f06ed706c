/*
 * Adapts a PanelManager to Action2, forwarding redo and undo with false, while freeing state does
 * nothing.
 */
package doc.action

import com.obtenor.paint.core.PanelManager
import valdevio.Action2

class PanelUndoAction(val panelManager: PanelManager) : Action2 {

    override fun redo() {
        panelManager.redo(false)
    }

    override fun undo() {
        panelManager.undo(false)
    }

    override fun freeUndo() {
    }

    override fun freeRedo() {
    }
}
