/*
 * Lists the direct, non-recycled children of one folder that accepts allows. Folders are always
 * included, and the caller sets the sketch and group switches. A new list is built on every call.
 */
package bookshelf

import app.diagnostics.UniqueArrayList

internal class VisibleFolderFilter(includeSketches: Boolean, includeGroups: Boolean) : AbstractItemFilter(true, includeSketches, includeGroups) {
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
