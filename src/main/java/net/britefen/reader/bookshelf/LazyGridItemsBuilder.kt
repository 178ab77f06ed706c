/*
 * Describes the bookshelf grid and hands it to lazyGrid.a: one slot per entry in items,
 * ItemKeyPlaceholder for the content type, and ItemsIndexedContent as the slot body.
 */
package net.britefen.reader.bookshelf

import app.diagnostics.UniqueArrayList
import bookshelf.BookshelfItem
import j0.z_2
import y0.c_2

internal class LazyGridItemsBuilder(
    private val items: UniqueArrayList<BookshelfItem>,
    private val manager: BookshelfManager
) : Function1<z_2, Unit> {
    override fun invoke(lazyGrid: z_2) {
        val itemList = items
        val size = itemList.size
        val keyProvider = ItemKeyFunction
        // Slot keys come from ItemKeyProvider only when ItemKeyFunction is non-null; otherwise
        // null is passed in the key position.
        val keyFactory = if (keyProvider != null) {
            ItemKeyProvider(keyProvider, itemList)
        } else {
            null
        }
        val contentType = ItemKeyPlaceholder(itemList)
        val content = ItemsIndexedContent(itemList, manager)
        lazyGrid.a(
            size,
            keyFactory,
            null,
            contentType,
            c_2.c(1229287273, true, content)
        )
    }
}
