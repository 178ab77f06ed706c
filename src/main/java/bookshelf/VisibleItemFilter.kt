/*
 * Lists the direct, non-recycled children of one folder, keeping only note items, notes folders
 * and hints. Folders, sketches and groups are switched off and files on, and a new list is built
 * each call.
 */
package bookshelf

import app.diagnostics.UniqueArrayList

internal class VisibleItemFilter : AbstractItemFilter {
    constructor() : super(includeFolders = false, includeSketches = false, includeGroups = false, includeFiles = true)

    public override fun getItems(currentFolder: BookshelfFolder): UniqueArrayList<BookshelfItem> {
        val visibleItems: UniqueArrayList<BookshelfItem> = UniqueArrayList<BookshelfItem>()
        for (item in currentFolder.getItems()) {
            if (!item.isRecycled && this.accepts(item)) {
                visibleItems.add(item)
            }
        }
        return visibleItems
    }
}
