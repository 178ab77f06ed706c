/*
 * Gathers favourite items across the whole tree. From the root of the given folder, it descends
 * through non-recycled folders and keeps each non-recycled BookshelfStuffInfo marked favorite that
 * accepts allows.
 */
package bookshelf

import app.diagnostics.UniqueArrayList

internal class RecursiveNoteFilter : AbstractItemFilter(false, true, true) {
    val matches: UniqueArrayList<BookshelfItem> = UniqueArrayList<BookshelfItem>()

    override fun getItems(currentFolder: BookshelfFolder): UniqueArrayList<BookshelfItem> {
        // matches is reused and cleared on every call, so callers share one list whose contents
        // change each time.
        this.matches.clear()
        val rootFolder = currentFolder.getRootFolder()
        if (rootFolder != null) {
            this.collectNotes(rootFolder)
        }
        return this.matches
    }

    fun collectNotes(folder: BookshelfFolder) {
        for (item in folder.getItems()) {
            // A recycled folder hides its entire subtree, favourites included.
            if (!item.isRecycled) {
                if (item is BookshelfFolder) {
                    this.collectNotes(item as BookshelfFolder)
                } else if (item is BookshelfStuffInfo && item.favorite && this.accepts(item)) {
                    this.matches.add(item)
                }
            }
        }
    }
}
