/*
 * A contract for materials that report whether they are locked.
 */
package com.obtenor.paint.drawable

interface AdvanceMaterial {
    fun isLocked(): Boolean
}
