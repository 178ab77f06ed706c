/*
 * Behaves like SemanticsApplier: each call forwards the given scope and the captured config to
 * k0_2.a.
 */
package net.britefen.reader.bookshelf

import app.tree.x_2
import t2.h0_2
import t2.k0_2

internal class SemanticsApplierAlt(
    private val config: h0_2
) : Function1<x_2, Unit> {
    override fun invoke(semantics: x_2) {
        applySemanticsTag(semantics)
    }

    private fun applySemanticsTag(semantics: x_2) {
        k0_2.a(
            semantics,
            config
        )
    }
}
