package net.britefen.reader.bookshelf

internal class ToggleAction(
    private val manager: BookshelfManager
) : Function0<Unit> {
    override fun invoke() {
        onToggleClick()
    }

    private fun onToggleClick() {
        // Forwards to invokeOnItemShare, and does nothing without a selected folder.
        val selectedFolder = manager.getSelectedFolder()
        if (selectedFolder != null) {
            manager.invokeOnItemShare(selectedFolder)
        }
    }
}
