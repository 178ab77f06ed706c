/*
 * Represents one indexed document resource and converts it to and from XML. An item records its
 * id, stored and display file names, cover name, modification time, a modified flag, and the ids
 * of the notes that use it. readFromXml expects the parser on the item's start tag and reads up to
 * the matching end tag. writeToXml emits the same element names and stores each note id with its
 * position, so the order survives a round trip. removeMissingNotes and findDocument load each
 * referenced note through ValdeVioInfoFileManager, to prune ids or to find the note that holds
 * this resource.
 */
package app.docres

import app.doc.DocResInfo
import app.storage.AppStorage
import app.diagnostics.IdGenerator
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSerializable
import app.diagnostics.forEachChild
import app.diagnostics.normalizeHex
import java.util.Date
import valdevio.ValdeVioInfo
import valdevio.ValdeVioInfoFileManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/**
 * Neither docResources nor modified is written to XML, so after a reload modified takes its value
 * only from syncItems.
 */
class DocResItemInfo(
    var docResources: DocResItemList? = null,
    var uuid: String = IdGenerator.randomId(),
    var fileName: String = "",
    var displayName: String = "",
    var coverFileName: String = "",
    var lastModified: Date = Date(),
    var modified: Boolean = false,
) : XmlSerializable {
    /**
     * Order matters, because writeToXml stores each entry's position as its index attribute.
     */
    val valdeVioUuids = UniqueArrayList<String>()

    /**
     * Does nothing unless the parser sits on a DocResItemInfo start tag. It stops on the matching
     * end tag without advancing past it.
     */
    override fun readFromXml(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "DocResItemInfo")
            return

        // A missing id attribute keeps the random id given at construction.
        val uuidStr = parser.getAttributeValue(null, "id")?.let { normalizeHex(it) }
        if (uuidStr != null)
            uuid = uuidStr

        // Ids are collected here and swapped in only after the whole element is read, so if
        // reading throws partway through, valdeVioUuids keeps its old contents.
        val tempList = OrderedInsertList<String>()
        var eventType = parser.next()
        // END_DOCUMENT also ends the loop when the element is never closed.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "MindNotesUsingThis" -> {
                            forEachChild(parser, "MindNotesUsingThis", arrayOf("ValdeVioUuid")) {
                                // Entries that have an index are placed with put and entries
                                // without one are appended. The final order is whatever
                                // tempList.toList yields.
                                val index = parser.getAttributeValue(null, "index")?.toIntOrNull()
                                val uuidHex = parser.nextText()?.let { normalizeHex(it) }
                                if (uuidHex != null) {
                                    if (index != null)
                                        tempList.put(index, uuidHex)
                                    else
                                        tempList.add(uuidHex)
                                }
                            }
                        }

                        "CoverFileName" -> {
                            val text = parser.nextText()
                            if (text != null)
                                coverFileName = text
                        }

                        "FileName" -> {
                            val text = parser.nextText()
                            if (text != null)
                                fileName = text
                        }

                        "DisplayName" -> {
                            val text = parser.nextText()
                            if (text != null)
                                displayName = text
                        }

                        "LastModified" -> {
                            // The text is epoch milliseconds, and text that does not parse as a
                            // number leaves the previous date in place.
                            val text = parser.nextText()
                            val millis = text?.toLongOrNull()
                            if (millis != null)
                                lastModified = Date(millis)
                        }
                    }
                }

                // Only the item's own end tag ends the loop; the end tags of its children pass
                // through.
                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "DocResItemInfo" -> {
                            break
                        }
                    }
                }
            }

            eventType = parser.next()
        }

        valdeVioUuids.clear()
        valdeVioUuids.addAll(tempList.toList())
    }

    /**
     * Extra attributes go on the item's start tag after id, and XmlSerializer requires them before
     * any child tag is started.
     */
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        serializer.startTag(null, "DocResItemInfo")

        serializer.attribute(null, "id", uuid)

        extAttr.forEach { (name, value) ->
            serializer.attribute(null, name, value)
        }

        //store file name
        serializer.startTag(null, "FileName")
        serializer.text(fileName)
        serializer.endTag(null, "FileName")

        //store display name
        serializer.startTag(null, "DisplayName")
        serializer.text(displayName)
        serializer.endTag(null, "DisplayName")

        //store cover filename
        serializer.startTag(null, "CoverFileName")
        serializer.text(coverFileName)
        serializer.endTag(null, "CoverFileName")

        //store MindNotesUsingThis
        serializer.startTag(null, "MindNotesUsingThis")
        // count is written out, but readFromXml never reads it.
        serializer.attribute(null, "count", valdeVioUuids.size.toString())
        valdeVioUuids.forEachIndexed { index, uuid ->
            serializer.startTag(null, "ValdeVioUuid")
            // The position in valdeVioUuids, which readFromXml uses to restore the order.
            serializer.attribute(null, "index", index.toString())
            serializer.text(uuid)
            serializer.endTag(null, "ValdeVioUuid")
        }
        serializer.endTag(null, "MindNotesUsingThis")

        //store date modified
        serializer.startTag(null, "LastModified")
        // Epoch milliseconds, matching the parse in readFromXml.
        serializer.text("${lastModified.time}")
        serializer.endTag(null, "LastModified")

        serializer.endTag(null, "DocResItemInfo")
    }

    /**
     * Drops a note id when its note loads as null, or when none of the note's docs is a DocResInfo
     * whose resource id equals this item's uuid. Ids for which AppStorage.getNoteFile returns null
     * are kept. Returns true when any id was removed.
     */
    fun removeMissingNotes(): Boolean {
        // Removal waits until after the loop, so valdeVioUuids is not changed while forEach walks
        // it.
        val missedValdeVioIds = UniqueArrayList<String>()
        valdeVioUuids.forEach { uuid ->
            val filePath = AppStorage.getNoteFile(uuid)
            if (filePath != null) {
                val manager = ValdeVioInfoFileManager(
                    null,
                    noteDirPath = filePath
                )
                val loaded = manager.load()
                if (loaded == null)
                    missedValdeVioIds += uuid
                else {
                    val found = loaded.docs.firstOrNull {
                        (it as? DocResInfo)?.getDocResUuid() == this.uuid
                    }
                    if (found == null)
                        missedValdeVioIds += uuid
                }
            }
        }

        if (missedValdeVioIds.isNotEmpty())
            valdeVioUuids.removeAll(missedValdeVioIds)

        return missedValdeVioIds.isNotEmpty()
    }

    /**
     * Returns the first referenced note, in list order, that loads and whose containsResource
     * accepts this uuid, or null when none does. Each check loads a note from storage, so the cost
     * grows with the number of ids.
     */
    fun findDocument(): ValdeVioInfo? {
        valdeVioUuids.forEach {
            val filePath = AppStorage.getNoteFile(it) ?: return@forEach
            val manager = ValdeVioInfoFileManager(
                null,
                noteDirPath = filePath
            )
            val loaded = manager.load()
            if (loaded != null && loaded.containsResource(uuid))
                return loaded
        }

        return null
    }
}
