/*
 * Holds the office material currently shown in show mode, together with the view matrix and the
 * move/scale flag that exitShowMode restores. Exit listeners are notified in the order they were
 * registered. setOfficePage and the network part of exitShowMode only send messages and change no
 * local state.
 */
package app.note

import android.graphics.Color
import android.graphics.PorterDuff
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.XLog
import org.caldavan.paint.drawable.OfficeMaterial

class OfficeShowController(private val panelManager: PanelManager) {

    var pendingMaterial: OfficeMaterial? = null
    @JvmField
    var currentMaterial: OfficeMaterial? = null
    @JvmField
    val exitListeners: MutableList<ExitListener> = ArrayList()
    @JvmField
    val savedMatrix: ShapeMatrix = ShapeMatrix()
    var isMoveAndScaleEnabled: Boolean = true
    val materials: MutableList<OfficeMaterial> = ArrayList()

    /**
     * Locks on the canvas, clears it to transparent, draws only the current material with the
     * panel's matrix and pushes the result to the screen.
     */
    fun redrawContent() {
        val canvas = panelManager.canvas
        synchronized(canvas) {
            panelManager.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            currentMaterial?.draw(panelManager.canvas, panelManager.shapeMatrix)
            panelManager.drawScreen()
        }
    }

    /**
     * Does nothing when no material is shown. The current material is cleared before the view is
     * restored, and the exit is sent only when syncToNet is set and the panel is in a room.
     */
    fun exitShowMode(syncToNet: Boolean) {
        XLog.dbg("eixt show office mode")
        val mat = currentMaterial ?: return
        currentMaterial = null
        panelManager.shapeMatrix.set(savedMatrix)
        panelManager.enableMoveAndScale(isMoveAndScaleEnabled)
        panelManager.reDraw()
        for (listener in exitListeners) {
            listener.onExit()
        }
        if (syncToNet && panelManager.isInRoom) {
            panelManager.panelNetManager.sendOfficeExitShowMode(mat)
        }
    }

    fun getMaterialList(): MutableList<OfficeMaterial> = materials

    /**
     * Returns the same list instance as getMaterialList.
     */
    fun getMaterialsCopy(): MutableList<OfficeMaterial> = getMaterialList()

    fun getActiveMaterial(): OfficeMaterial? = pendingMaterial

    fun hasCurrentMaterial(): Boolean = currentMaterial != null

    fun getMaterialsView(): MutableList<OfficeMaterial> = getMaterialList()

    fun setOfficePage(material: OfficeMaterial, page: Int) {
        panelManager.panelNetManager.sendOfficeSetPage(material, page)
    }

    fun assignPendingMaterial(material: OfficeMaterial) {
        pendingMaterial = material
    }

    fun interface ExitListener {
        fun onExit()
    }
}
