/*
 * Coroutine body that CoverDisposableHandle launches through ParallelUtils; it returns at once
 * unless the item is an AccessChecker, and in that case calls its isRestricted().
 */
package net.britefen.reader.bookshelf

import app.diagnostics.AccessChecker
import bookshelf.BookshelfItem
import kotlinx.coroutines.CoroutineScope

internal class ReleaseCoverSuspend(
    private val item: BookshelfItem
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val target = item
        if (target !is AccessChecker) {
            return
        }

        target.isRestricted()
    }
}
