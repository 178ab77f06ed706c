/*
 * Content-type function that LazyGridItemsBuilder gives to the grid; it returns null for every
 * index.
 */
package net.britefen.reader.bookshelf

import bookshelf.BookshelfItem

internal class ItemKeyPlaceholder(
    private val items: List<BookshelfItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
