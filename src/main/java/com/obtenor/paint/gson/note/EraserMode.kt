/*
 * Modes that PanelGlobalSettings keeps as eraserMode, with all as the default.
 */
package com.obtenor.paint.gson.note

enum class EraserMode {
    all, onlyPen, onlyMark
}
