/*
 * Text handler for the name field that renames manager.selectedItem, read when called, to the
 * given name, and does nothing when no item is selected.
 */
package net.britefen.reader.bookshelf

internal class RenameTextCallback(
    private val manager: BookshelfManager
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        onRename(name)
    }

    private fun onRename(newName: String) {
        val selectedFolder = manager.selectedItem
        if (selectedFolder != null) {
            manager.renameItem(selectedFolder, newName)
        }
    }
}
