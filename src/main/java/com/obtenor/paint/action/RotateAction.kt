/*
 * Records a rotation of the action's materials from beforeAngle to afterAngle about rotateRect.
 * redo and undo build a ShapeMatrix from the angle difference and the rotate rect, then apply or
 * reverse it on each material. doAction sets the absolute afterAngle instead.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import java.lang.ref.WeakReference

@Keep
class RotateAction : Action {

    var beforeAngle = 0f
    var afterAngle = 0f
    var rotateRect = Rect()
    constructor() : super()
    constructor(manager: PanelManager) : super() {
        mManager = WeakReference(manager)
    }

    override fun linkMaterial(lists: List<Material>) {

    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return false
    }

    override fun doAction(manager: PanelManager, material: Material) {
        material.angle = afterAngle
    }

    override fun redo(manager: PanelManager): Rect {
        // With no materials there is nothing to repaint, so an empty rect is returned.
        if (materials.isEmpty()) return Rect()
        val rect = Rect()
        // For example, beforeAngle 30 and afterAngle 90 give a delta of 60, which redo applies and
        // undo reverses through undoTransform with the same matrix.
        val deltaValue = afterAngle - beforeAngle
        val trans = ShapeMatrix()
        trans.angle = deltaValue
        val rotateRect = Rect(rotateRect)
        trans.toOrCreateRotateRect().set(rotateRect)
        materials.forEach {
            // Taking the union before and after the transform makes the returned area cover both
            // the old and the new bounds.
            rect.union(it.rect())
            it.doTransform(trans)
            rect.union(it.rect())
        }
        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) return Rect()
        val rect = Rect()
        val deltaValue = afterAngle - beforeAngle
        val trans = ShapeMatrix()
        trans.angle = deltaValue
        val rotateRect = Rect(rotateRect)
        trans.toOrCreateRotateRect().set(rotateRect)
        materials.forEach {
            rect.union(it.rect())
            it.undoTransform(trans)
            rect.union(it.rect())
        }
        return rect
    }

}
