package net.britefen.reader.bookshelf

internal class ToggleAction(
    private val manager: BookshelfManager
) : Function0<Unit> {
    override fun invoke() {
        onToggleClick()
    }

    private fun onToggleClick() {
        // Forwards to restoreItem, and does nothing without a selected folder.
        val selectedFolder = manager.selectedItem
        if (selectedFolder != null) {
            manager.restoreItem(selectedFolder)
        }
    }
}
