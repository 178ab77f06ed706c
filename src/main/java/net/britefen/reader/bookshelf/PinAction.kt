package net.britefen.reader.bookshelf

internal class PinAction(
    private val manager: BookshelfManager
) : Function0<Unit> {
    override fun invoke() {
        onPinClick()
    }

    private fun onPinClick() {
        // Forwards to deleteItem, and does nothing without a selected folder.
        val selectedFolder = manager.selectedItem
        if (selectedFolder != null) {
            manager.deleteItem(selectedFolder)
        }
    }
}
