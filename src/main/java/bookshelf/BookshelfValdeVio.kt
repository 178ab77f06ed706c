/*
 * Bookshelf entry for a ValdeVio note identified by its uuid. Loading, saving and opening go
 * through the reading manager. When the open document or note file matches this uuid it is reused;
 * otherwise a file manager is built from the note path in AppStorage. The XML methods wrap the
 * inherited state between start and end markers.
 */
package bookshelf

import app.storage.AppStorage
import app.storage.Screen
import net.britefen.reader.MainActivity
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import valdevio.ValdeVioInfo
import valdevio.ValdeVioInfoFileManager
import app.diagnostics.IdGenerator
import app.diagnostics.UniqueArrayList
import java.util.Date

class BookshelfValdeVio(
    bookshelf: Bookshelf? = null,
    noteUuid: String = IdGenerator.randomId(),
    name: String = "",
    favorite: Boolean = false,
    flagged: Boolean = false,
    lastModified: Date = Date(),
    tags: UniqueArrayList<String> = UniqueArrayList<String>(),
    ready: Boolean = false
) : BookshelfStuffInfo(bookshelf, noteUuid, name, favorite, flagged, lastModified, tags, ready) {
    val noteUuid: String get() = uuid
    private val rm get() = getReadingManager()

    override fun load(): Boolean {
        // Returns false when the note is neither open nor found on disk; otherwise the note's name
        // and modification time replace this item's.
        val note = findReadingNote() ?: return false
        displayName = note.noteName
        lastModified = note.lastModified
        return true
    }

    override fun save(): Boolean {
        val note = findReadingNote() ?: return false
        val book = findReadingBook() ?: return false
        note.noteName = displayName
        note.lastModified = lastModified
        // The result of writing the note back through its file manager becomes the result of save.
        return book.save(note)
    }

    override fun isAllowed(): Boolean {
        // isInStore runs before the superclass check, so its reset and deletion happen whatever
        // that check returns.
        val res = isInStore()
        if (!super.isAllowed()) return false
        return res
    }

    // If this note is the one currently open, reading is reset before its files are handled
    fun isInStore(): Boolean {
        var res = false
        val manager = rm
        val openDocInfo = manager.openDoc
        if (openDocInfo?.uuid == noteUuid) {
            manager.resetReading()
            res = manager.openNote?.delete() == true
        }
        // When the open note was not deleted, or this note was not the open one, the file at the
        // stored path is deleted; the result is true only if one deletion reports success.
        if (!res) {
            val path = AppStorage.getNoteFile(noteUuid)
            res = path != null && ValdeVioInfoFileManager(null, path).delete()
        }
        return res
    }

    override fun hasCover(): Boolean {
        val rawCover = rm.loadValdeVioThumb(noteUuid)
        // A missing or already recycled thumbnail counts as no cover, and a valid one replaces the
        // current cover through the recycling setter.
        if (rawCover == null || rawCover.isRecycled) return false
        thumbCover = rawCover
        return true
    }

    fun findReadingNote(): ValdeVioInfo? {
        val opened = rm.openDoc
        if (opened?.uuid == noteUuid) return opened
        val book = findReadingBook() ?: return null
        return book.load()
    }

    fun findReadingBook(): ValdeVioInfoFileManager? {
        val opened = rm.openNote
        // The open note file is matched by comparing its note name with this uuid.
        if (opened?.getNoteName() == noteUuid) return opened
        val path = AppStorage.getNoteFile(noteUuid) ?: return null
        return ValdeVioInfoFileManager(null, path)
    }

    fun openReading(selectInitialDoc: Boolean = true): Boolean {
        var opened = false
        val path = AppStorage.getNoteFile(noteUuid) ?: return false
        val file = ValdeVioInfoFileManager(rm, path)
        val doc = file.load()
        // The manager's open note and document are replaced even when loading returns null or
        // opening fails afterwards.
        rm.openNote = file
        rm.openDoc = doc
        val ctx = getContext()
        if (doc?.open(selectInitialDoc) == true) {
            opened = true
        }
        if (opened && ctx is MainActivity) {
            ctx.switchFragment(Screen.READING)
        }
        return opened
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        writeStart(serializer, extAttr)
        writeState(serializer)
        writeEnd(serializer)
    }

    override fun writeStart(serializer: XmlSerializer, extAttr: Map<String, String>) {
        super.writeStart(serializer, extAttr)
        serializer.attribute(null, "type", "BookshelfValdeVioInfo")
    }

    /**
     * 仅用于读操作
     */
    override fun readFromXml(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        readStart(parser)
        // Each start tag inside the item is passed to readField, and the loop stops at the item's
        // end tag or at the end of the document.
        outer@ while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    readField(parser)
                }

                XmlPullParser.END_TAG -> {
                    if (isItemEnd(parser)) break@outer
                }
            }
        }
    }

    companion object
}
