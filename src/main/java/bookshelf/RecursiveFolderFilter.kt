/*
 * Collects recycled items from the whole tree. Starting at the root of the given folder, it walks
 * every non-recycled subfolder and keeps each recycled item that accepts allows, with folders,
 * sketches and groups switched on.
 */
package bookshelf

import app.diagnostics.UniqueArrayList

internal class RecursiveFolderFilter : AbstractItemFilter(true, true, true) {
    val matches: UniqueArrayList<BookshelfItem> = UniqueArrayList<BookshelfItem>()

    override fun getItems(currentFolder: BookshelfFolder): UniqueArrayList<BookshelfItem> {
        // matches is reused across calls, so every call returns the same list object and
        // overwrites earlier results.
        this.matches.clear()
        val rootFolder = currentFolder.getRootFolder()
        if (rootFolder != null) {
            this.collectFolders(rootFolder)
        }
        return this.matches
    }

    fun collectFolders(folder: BookshelfFolder) {
        for (item in folder.getItems()) {
            // A recycled folder is kept as one item, and its contents are not visited.
            if (item.isRecycled) {
                if (this.accepts(item)) {
                    this.matches.add(item)
                }
            } else if (item is BookshelfFolder) {
                this.collectFolders(item as BookshelfFolder)
            }
        }
    }
}
