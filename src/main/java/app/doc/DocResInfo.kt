/*
 * Describes a document stored as a doc resource, identified by a file name and a resource UUID,
 * and adds both as XML elements to what DocInfo writes and reads. readField keeps a file name only
 * if it passes isDocFileName and a UUID only if it is a hex string, so invalid input leaves the
 * previous value. The full path comes from a directory looked up lazily from the note store.
 * ensureLoaded takes the title from the resource catalog entry with the matching UUID.
 */
package app.doc

import app.diagnostics.isHexString
import app.docres.DocResItemList
import java.io.File
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

open class DocResInfo(
        docDirPath: String = "",
        docFileName: String = "",
        docResUuid: String = "",
        isNightMode: Boolean = false,
        isPdf: Boolean = false
    ) : DocInfo(isNightMode = isNightMode, isPdf = isPdf) {

    private var docFileName: String = docFileName
    private var docResUuid: String = docResUuid
    private var dirPath: String = docDirPath
    private val infoTag = "NccDocInfoInDocRes"

    override fun writeShowInDocTabs(serializer: XmlSerializer) {
        super.writeShowInDocTabs(serializer)
        serializer.startTag(null, "DocFileName")
        serializer.text(docFileName)
        serializer.endTag(null, "DocFileName")
        serializer.startTag(null, "DocResUuid")
        // A UUID that fails isHexString is written as empty text, so the element is still present.
        serializer.text(if (isHexString(docResUuid)) docResUuid
            else "")
        serializer.endTag(null, "DocResUuid")
    }

    override fun readField(parser: XmlPullParser) {
        // Only start tags are handled; nextText then reads the element's text and leaves the
        // parser on its end tag.
        if (parser.eventType != XmlPullParser.START_TAG) return
        when (parser.name) {
            "DocFileName" -> {
                val fileName = parser.nextText()
                fileName?.let {
                    if (fileName.isDocFileName()) {
                        docFileName = fileName
                    }
                }
            }
            "DocResUuid" -> {
                val resUuid = parser.nextText()
                resUuid?.let {
                    if (isHexString(resUuid)) {
                        docResUuid = resUuid
                    }
                }
            }
            else -> super.readField(parser)
        }
    }

    override fun getLabel(): String {
        return docFileName;
    }

    override fun getName(): String {
        // If either part is empty the name is empty rather than a partial path; otherwise a
        // directory docs/a with file x.pdf gives the directory's absolute form, a separator, then
        // x.pdf.
        if (getDirPath().isEmpty()) return ""
        if (docFileName.isEmpty()) return ""
        return File(getDirPath()).absolutePath +
                File.separatorChar + docFileName
    }

    override fun getType(): String {
        return infoTag;
    }

    /**
     * Returns false when the catalog is unreachable or has no item with this UUID; on a match it
     * copies the item's display name into title and returns true.
     */
    override fun ensureLoaded(): Boolean {
        getDocResCatalog()
            ?.items
            ?.find {
                it.uuid == docResUuid
            }?.let {
                title = it.displayName
            } ?: return false
        return true
    }

    fun getDirPath(): String {
        // An empty directory is looked up again on every call until a non-empty value is found;
        // while doc or its note store is null it stays empty, and getName returns an empty string.
        if (dirPath.isEmpty()) {
            dirPath = doc
                ?.getNoteStore()
                ?.getDocDir() ?: ""
        }
        return dirPath
    }

    fun getDocFileName(): String {
        return docFileName
    }

    fun getDocResUuid(): String {
        return docResUuid
    }

    fun getDocResCatalog(): DocResItemList? {
        return doc
            ?.readingManager
            ?.getDocResManager()
            ?.docResDatabase
    }

    fun setDirPath(path: String) {
        dirPath = path
    }

    fun setDocFileName(fileName: String) {
        docFileName = fileName
    }

    companion object {
        const val SIZE = 8
    }

}
