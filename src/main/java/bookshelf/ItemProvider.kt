/*
 * Declares one lookup that yields the item list for a given folder.
 */
package bookshelf

import app.diagnostics.UniqueArrayList

interface ItemProvider {
    fun getItems(folder: BookshelfFolder): UniqueArrayList<BookshelfItem>
}
