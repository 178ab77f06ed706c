/*
 * Describes a document backed by a note file, keeping the note id and note path and writing them
 * as NoteId and NccPath elements after the DocInfo fields. On load, a path that does not open a
 * valid note file triggers a search of every note file under the app storage root for one with the
 * same id. A match takes over that path and schedules a save of the note store. Otherwise the name
 * read from the note at the path becomes the title.
 */
package app.doc

import app.diagnostics.StorageUtils
import app.ocr.NoteStore
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import com.obtenor.paint.core.PanelManager
import java.io.File
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

open class NoteDocInfo(
        noteId: String = "",
        filePath: String = "",
        isNightMode: Boolean = false,
        isPdf: Boolean = false
    ) : DocInfo(isNightMode = isNightMode, isPdf = isPdf) {

    private var noteId: String = noteId
    private var notePath: String = filePath
    private val infoTag = "NccDocInfoInTouchNotes"

    override fun writeShowInDocTabs(serializer: XmlSerializer) {
        super.writeShowInDocTabs(serializer)
        serializer.startTag(null, "NoteId")
        serializer.text(noteId)
        serializer.endTag(null, "NoteId")
        serializer.startTag(null, "NccPath")
        serializer.text(notePath)
        serializer.endTag(null, "NccPath")
    }

    override fun readField(parser: XmlPullParser) {
        // A path is kept only if PanelManager.isNotePath accepts it, while any note id text is
        // stored as read.
        if (parser.eventType != XmlPullParser.START_TAG) return
        when (parser.name) {
            "NccPath" -> {
                val filePath = parser.nextText()
                filePath?.let {
                    if (PanelManager.isNotePath(filePath)) {
                        notePath = filePath
                    }
                }
            }
            "NoteId" -> {
                val noteId = parser.nextText()
                noteId?.let {
                    this.noteId = noteId
                }
            }
            else -> super.readField(parser)
        }
    }

    override fun getLabel(): String {
        return noteId;
    }

    override fun getName(): String {
        return notePath;
    }

    override fun getType(): String {
        return infoTag;
    }

    override fun ensureLoaded(): Boolean {
        val noteIs = StorageUtils.getFile(notePath)
        // A missing file, or one PanelManager rejects, sends control to the id search, whose
        // result becomes the return value.
        if (noteIs == null || !PanelManager.isNoteFile(noteIs)) {
            if (!updateFilePathById()) return false
        } else {
            NoteStore.readNoteInfoFromPath(notePath)
                ?.let { title = it.name } ?: return false
        }
        return true
    }

    fun getNotePath(): String {
        return notePath
    }

    fun getNoteIdField(): String {
        return noteId
    }

    fun updateFilePathById(): Boolean {
        var res = false
        val basePath = AppStorage.getRootDir()
            ?: return res
        // Every listed file is read and the loop does not stop at a match, so if several notes
        // share the id, the last one in listing order sets notePath.
        NoteStore.listNoteFilesRecursive(File(basePath))
        .forEach { noteFile ->
            val noteInfo1 = NoteStore
                .readNoteInfoFromPath(noteFile.absolutePath)
            if (noteInfo1?.id == noteId) {
                notePath = noteFile.absolutePath
                res = true
            }
        }
        // The save runs asynchronously, so this method returns true before it completes.
        if (res) {
            // save the note store after a short delay once the path changed
            ParallelUtils
            .launchDefault(500) {
                doc
                ?.getNoteStore()
                ?.saveCurrent()
            }
        }
        return res
    }

    companion object {
        const val SIZE = 8
    }

}
