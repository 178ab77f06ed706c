package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

/**
 * Moves or scales the selected materials. While the finger is down the transform is shown through
 * each material's current shape matrix; on UP it is committed with doTransform and recorded, so
 * undo drops it and redo applies it again.
 */
@Keep
class MoveAndZoomAction : Action {

    private val shapeMatrix = ShapeMatrix()
    private var downX = 0f
    private var downY = 0f

    constructor() : super()

    constructor(manager: PanelManager) : super() {
        mManager = WeakReference(manager)
    }

    fun setShapeMatrix(matrix: ShapeMatrix) {
        shapeMatrix.set(matrix)
    }

    fun setSelected(selected: List<Material>) {
        materials.clear()
        materials.addAll(selected)
    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        val x = manager.toImagePosX(event.x)
        val y = manager.toImagePosY(event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                preHandle(manager, event.actionMasked)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                shapeMatrix.reset()
                shapeMatrix.offsetX = x - downX
                shapeMatrix.offsetY = y - downY
                val rect = selectionRect(materials)
                handleTransform(manager, rect, event.actionMasked, materials, shapeMatrix)
                if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                    manager.handleSelectedMove(selectionRect(materials))
                } else {
                    manager.addAction(manager.getCurrentPage(), this)
                    manager.handleSelectedRelease(selectionRect(materials))
                }
            }
        }
        return true
    }

    /** Shows the selection moved by the last drag again, as after a drop. */
    fun handleDrag() {
        val manager = getPanelManager() ?: return
        manager.reDrawWidthPadding(selectionRect(materials))
    }

    override fun doAction(manager: PanelManager, material: Material) {
        material.doTransform(shapeMatrix)
    }

    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        for (m in materials) {
            rect.union(m.rect())
            m.doTransform(shapeMatrix)
            rect.union(m.rect())
        }
        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        for (m in materials) {
            rect.union(m.rect())
            m.undoTransform(shapeMatrix)
            rect.union(m.rect())
        }
        return rect
    }

    companion object {
        /** The materials showing an uncommitted transform. */
        private val transforming = ArrayList<Material>()

        private fun selectionRect(list: List<Material>): Rect {
            val rect = Rect()
            for (m in list) rect.union(m.rect())
            return rect
        }

        /** Starts a transform gesture: nothing is shown transformed yet. */
        @JvmStatic
        fun preHandle(manager: PanelManager, action: Int) {
            if (action == MotionEvent.ACTION_DOWN) release()
        }

        /**
         * Shows matrix on the materials (the selected ones when null) and redraws the area they
         * covered; UP or CANCEL commits it.
         */
        @JvmStatic
        fun handleTransform(manager: PanelManager, baseRect: Rect, eventType: Int, list: List<Material>?, matrix: ShapeMatrix) {
            val targets = list ?: manager.getSelectedMaterials()
            val dirty = Rect(baseRect)
            for (m in targets) {
                dirty.union(m.rect())
                if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL) {
                    m.doTransform(matrix)
                } else {
                    m.transform(matrix)
                    if (!transforming.contains(m)) transforming.add(m)
                }
                dirty.union(m.rect())
            }
            if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL) transforming.clear()
            manager.reDrawWidthPadding(dirty)
        }

        /** Drops a transform that was shown but not committed. */
        @JvmStatic
        fun release() {
            for (m in transforming) m.getShapeMatrix().reset()
            transforming.clear()
        }
    }
}
