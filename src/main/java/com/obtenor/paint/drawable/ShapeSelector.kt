/*
 * Draws selection handles over a selected shape. Handles appear only when the panel manager is in
 * mode 3 and has a selection, and only when the first selected material is a ShapeTool. Each of
 * that shape's vertices is mapped through this selector's own move matrix, then its getShapeMatrix
 * offset and scale, then the view's scale and negative offset. A filled, shadowed circle is
 * painted at each mapped vertex. The transform overrides do nothing, and rect always reports an
 * empty Rect.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import java.lang.ref.WeakReference

@Keep
class ShapeSelector(panelManager: PanelManager) : Material() {

    init {
        mManager = WeakReference(panelManager)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        // Drawing stops here unless the mode equals 3 and something is selected.
        if (panelManager.mode != 3 || !panelManager.isSelected()) {
            return
        }

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = -328966
        paint.setShadowLayer(2f, 2f, 2f, -14606047)
        paint.style = Paint.Style.FILL_AND_STROKE

        val selectedMaterials = panelManager.selectedMaterials
        // Only the first selected material gets handles; an empty selection draws nothing.
        val material = selectedMaterials.firstOrNull() ?: return

        val flipX = shape.scaleX
        val flipY = shape.scaleY

        val shapeMatrix = Matrix()
        var tmpMatrix = Matrix()

        // moving matrix.
        shapeMatrix.postConcat(moveMatrix)

        // relative matrix.
        tmpMatrix.reset()
        val relativeMatrix = getShapeMatrix()
        tmpMatrix.setTranslate(relativeMatrix.offsetX, relativeMatrix.offsetY)
        tmpMatrix.preScale(relativeMatrix.scaleX, relativeMatrix.scaleY)
        shapeMatrix.postConcat(tmpMatrix)

        // apply flipping matrix.
        tmpMatrix.reset()
        tmpMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        tmpMatrix.preScale(flipX, flipY)
        shapeMatrix.postConcat(tmpMatrix)

        if (material is ShapeTool) {
            // The handle radius is 6 times the display density, so a density of 3 gives 18 px.
            val radius = panelManager.context.resources.displayMetrics.density * 6
            var i = 0
            val count = material.pointSize()
            while (i < count) {
                material.getPoint(i)?.let { anchor ->
                    val point = floatArrayOf(anchor.x, anchor.y)
                    shapeMatrix.mapPoints(point)
                    canvas.drawCircle(point[0], point[1], radius.toFloat(), paint)
                }
                i++
            }
        }
    }

    override fun transform(matrix: Matrix) {
    }

    override fun transform(shapeMatrix: ShapeMatrix) {
    }

    override fun rect(): Rect {
        return Rect()
    }
}
