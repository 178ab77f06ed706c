/*
 * A shared layer style that passes g_2.u(3F) through y0 into D, g_2.u(8F) through m0.g_2.c into V,
 * and false to L0.
 */
package net.britefen.reader.bookshelf

import h1.n0_2
import units.g_2

internal object GraphicsLayerStyle : Function1<n0_2, Unit> {
    override fun invoke(layerScope: n0_2) {
        applyGraphicsLayer(layerScope)
    }

    private fun applyGraphicsLayer(layerScope: n0_2) {
        layerScope.D(layerScope.y0(g_2.u(3F)))
        layerScope.V(m0.g_2.c(g_2.u(8F)))
        layerScope.L0(false)
    }
}
