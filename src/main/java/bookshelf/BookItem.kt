/*
 * Ties a shelf entry to the document record that DocResManager keeps under the same uuid. load and
 * save copy the name and modification date between the entry and that record, and save also
 * persists the records through storage. hasCover fills thumbCover from a saved cover or from
 * getDocResThumbCover, and isAllowed calls deleteDocRes. Each of these returns false when the
 * entry's shelf, manager or doc-res manager cannot be resolved.
 */
package bookshelf

import app.diagnostics.IdGenerator
import app.diagnostics.UniqueArrayList
import net.britefen.reader.docres.DocResManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.Date

/**
 * A document on the shelf. Its file, name and cover are kept by DocResManager under the same uuid.
 */
class BookItem(
    bookshelf: Bookshelf? = null,
    uuid: String = IdGenerator.randomId(),
    displayName: String = "",
    favorite: Boolean = false,
    flagged: Boolean = false,
    lastModified: Date = Date(),
    tags: UniqueArrayList<String> = UniqueArrayList<String>(),
    ready: Boolean = false
) : BookshelfStuffInfo(bookshelf, uuid, displayName, favorite, flagged, lastModified, tags, ready) {
    var isImporting = false

    /**
     * The chain is resolved anew on each call, so a null anywhere in it yields null.
     */
    private fun docResManager(): DocResManager? = resolveBookshelf()?.getManager()?.getDocResManager()

    override fun load(): Boolean {
        val info = docResManager()?.docResDatabase?.findByUuid(uuid) ?: return false
        displayName = info.displayName
        lastModified = info.lastModified
        return true
    }

    override fun save(): Boolean {
        val manager = docResManager() ?: return false
        // An entry with no matching record is not saved, and nothing is written to storage.
        val info = manager.docResDatabase?.findByUuid(uuid) ?: return false
        info.displayName = displayName
        info.lastModified = lastModified
        // The result is that of the storage write; a null storage counts as failure.
        return manager.storage?.saveDocRes() == true
    }

    /**
     * Reads the saved cover, or makes one from the document's first page.
     */
    override fun hasCover(): Boolean {
        val manager = docResManager() ?: return false
        // The saved cover wins; getDocResThumbCover is asked only when loading returns null.
        val cover = manager.loadCoverBitmapByUuid(uuid) ?: manager.getDocResThumbCover(uuid)
        // A recycled bitmap is rejected, so thumbCover is never set to one here.
        if (cover == null || cover.isRecycled) return false
        thumbCover = cover
        return true
    }

    /**
     * Deletes the document and its cover before the parent check, as BookshelfValdeVio does.
     */
    override fun isAllowed(): Boolean {
        val res = docResManager()?.deleteDocRes(uuid) == true
        // A refusal from super returns false even when deletion succeeded; otherwise the result is
        // whether deleteDocRes succeeded.
        if (!super.isAllowed()) return false
        return res
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        writeStart(serializer, extAttr)
        writeState(serializer)
        writeEnd(serializer)
    }

    override fun writeStart(serializer: XmlSerializer, extAttr: Map<String, String>) {
        super.writeStart(serializer, extAttr)
        serializer.attribute(null, "type", "BookshelfBookInfo")
    }

    override fun readFromXml(parser: XmlPullParser) {
        // The parser is left untouched unless it stands on a start tag.
        if (parser.eventType != XmlPullParser.START_TAG) return
        readStart(parser)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Each nested start tag goes to readField; the loop ends at the item's end tag or at
            // the end of the document.
            if (parser.eventType == XmlPullParser.START_TAG) readField(parser)
            else if (parser.eventType == XmlPullParser.END_TAG && isItemEnd(parser)) break
        }
    }
}
