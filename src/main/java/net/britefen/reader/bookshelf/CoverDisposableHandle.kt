package net.britefen.reader.bookshelf

import app.scheduling.ParallelUtils
import bookshelf.BookshelfItem
import r0.a0_2

internal class CoverDisposableHandle(
    private val item: BookshelfItem
) : a0_2 {
    /**
     * Each call launches a new ReleaseCoverSuspend for the same held item.
     */
    override fun a() {
        // Default mask 1: the delay argument takes its default value
        ParallelUtils.launch(
            0L,
            ReleaseCoverSuspend(item),
            1,
            null
        )
    }
}
