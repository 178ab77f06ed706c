/*
 * Represents one note on the shelf. Its display name and note id are passed up, with the id stored
 * as targetUuid, while the file path stays private to this class.
 */
package bookshelf

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

internal class NoteItem(name: String, noteId: String, private val noteFilePath: String) :
    BookshelfStuffInfo(targetUuid = noteId, name = name) {

    override fun load() = throw NotImplementedError("An operation is not implemented: Not yet implemented")

    override fun save() = throw NotImplementedError("An operation is not implemented: Not yet implemented")

    /**
     * Returns the path given at construction unchanged; NotesFolder passes an absolute path here.
     */
    fun getFilePath(): String = noteFilePath

    override fun hasCover(): Boolean {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun readFromXml(parser: XmlPullParser) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }
}
