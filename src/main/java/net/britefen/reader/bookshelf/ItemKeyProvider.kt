/*
 * Gives the grid key for an index as keyFunction(index, items[index]); the !! throws if
 * keyFunction is null.
 */
package net.britefen.reader.bookshelf

import bookshelf.BookshelfItem

internal class ItemKeyProvider(
    private val keyFunction: ((Int, BookshelfItem) -> Any)?,
    private val items: List<BookshelfItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = keyFunction!!(index, items[index])
}
