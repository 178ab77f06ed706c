/*
 * Menu click handler that passes manager.selectedItem, read at click time, to recycleItem, and
 * does nothing when no item is selected.
 */
package net.britefen.reader.bookshelf

internal class DeleteAction2(
    private val manager: BookshelfManager
) : Function0<Unit> {
    override fun invoke() {
        onDeleteClick()
    }

    private fun onDeleteClick() {
        val selectedFolder = manager.selectedItem
        if (selectedFolder != null) {
            manager.recycleItem(selectedFolder)
        }
    }
}
