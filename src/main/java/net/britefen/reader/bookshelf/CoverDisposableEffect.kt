/*
 * Each invocation returns a new CoverDisposableHandle for the captured item and ignores the effect
 * scope argument.
 */
package net.britefen.reader.bookshelf

import bookshelf.BookshelfItem
import r0.a0_2
import r0.b0_2

internal class CoverDisposableEffect(
    private val item: BookshelfItem
) : Function1<b0_2, a0_2> {
    override fun invoke(effectScope: b0_2): a0_2 = CoverDisposableHandle(item)
}
