package net.britefen.reader.bookshelf

internal class PinAction(
    private val manager: BookshelfManager
) : Function0<Unit> {
    override fun invoke() {
        onPinClick()
    }

    private fun onPinClick() {
        // Forwards to invokeOnItemSelect, and does nothing without a selected folder.
        val selectedFolder = manager.getSelectedFolder()
        if (selectedFolder != null) {
            manager.invokeOnItemSelect(selectedFolder)
        }
    }
}
