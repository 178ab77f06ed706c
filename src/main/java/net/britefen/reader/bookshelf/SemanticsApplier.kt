/*
 * Applies the captured h0_2 config to each semantics scope it receives by passing both to k0_2.a.
 */
package net.britefen.reader.bookshelf

import app.tree.x_2
import t2.h0_2
import t2.k0_2

internal class SemanticsApplier(
    private val config: h0_2
) : Function1<x_2, Unit> {
    override fun invoke(semanticsScope: x_2) {
        applySemantics(semanticsScope)
    }

    private fun applySemantics(semanticsScope: x_2) {
        k0_2.a(
            semanticsScope,
            config
        )
    }
}
