/*
 * A folder backed by a directory path that rebuilds its children from disk. refreshChildren first
 * clears recycled items, then asks NoteStore for the paths under path. For each existing file that
 * PanelManager recognises as a note, it adds a NoteItem named from the note's stored info. For
 * each directory, it adds a nested NotesFolder, which is not refreshed here.
 */
package bookshelf

import app.diagnostics.logException
import app.ocr.NoteStore
import com.obtenor.paint.core.PanelManager
import java.io.File
import java.util.Date

internal class NotesFolder(
    name: String = "",
    lastModified: Date = Date(),
    absolutePath: String
) : BookshelfFolder(name = name, lastModified = lastModified) {

    private var path: String = absolutePath

    fun getPath(): String {
        return this.path
    }

    fun refreshChildren() {
        clearRecycledItems()


        val paths = NoteStore.syncNodeFiles(path)
        for (filePath in paths) {
            // Each path is handled in its own try, so one unreadable entry is logged and skipped
            // without stopping the rest.
            try {
                if (filePath == null) {
                    continue
                }
                val noteFile = File(filePath)
                // A path that is neither an existing note file nor a directory is ignored.
                if (noteFile.exists() && PanelManager.isNoteFile(noteFile)) {
                    val noteInfo = NoteStore.readNoteInfoFromPath(noteFile.absolutePath)
                    addItem(NoteItem(noteInfo.name, noteInfo.id, noteFile.absolutePath))
                } else if (noteFile.isDirectory) {
                    addItem(NotesFolder(name = noteFile.name, absolutePath = noteFile.absolutePath))
                }
            } catch (e: Exception) {
                logException(e, "TouchNotesFolderInfo,updateChildrenList() path=$filePath")
            }
        }
    }
}
