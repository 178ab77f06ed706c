/*
 * Holds panel-wide note options in one mutable object shared through the companion's instance. It
 * starts with both text options off, the eraser set to all and stroke drawing.
 */
package com.obtenor.paint.gson.note

import com.obtenor.paint.drawable.ShapeMaterial

class PanelGlobalSettings {
    //是否自动转文字
    var autoCovertToText: Boolean = false

    //框选失败是否尝试划词
    var trySelectTextAfterSelectOcrFailed: Boolean = false

    //橡皮擦模式
    var eraserMode: EraserMode = EraserMode.all

    //绘图类型
    var shapeDrawType: ShapeMaterial.DrawType = ShapeMaterial.DrawType.stroke

    companion object {
        val instance = PanelGlobalSettings()
    }
}
