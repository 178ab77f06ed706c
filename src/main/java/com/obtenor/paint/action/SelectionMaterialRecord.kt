/*
 * Holds a selected material with its index, offset and layer index.
 */
package com.obtenor.paint.action

import com.obtenor.paint.drawable.Material

class SelectionMaterialRecord(
    val material: Material,
    var materialIndex: Int,
    val offsetX: Float,
    val offsetY: Float,
    val layerIndex: Int
) {
}
