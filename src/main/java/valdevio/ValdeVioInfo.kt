/*
 * Holds one note's metadata (name, modification time, ordered map ids, opened docs, last-used map
 * and doc, cover file name) and round-trips it through XML, with readFromXml accepting the layout
 * writeToXml produces. open() loads the remembered map into the pane's image loader, resets the
 * reading state, closes the current doc, then opens a doc on a background task through
 * openLastDoc. Both open paths correct a stale last-used id to the first available entry and then
 * save the note on an IO task. Name changes and listener registration are reported through
 * ValdeVioInfoCallback.
 */
package valdevio

import app.diagnostics.IdGenerator
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSerializable
import app.diagnostics.forEachChild
import app.diagnostics.isHexString
import app.diagnostics.normalizeHex
import app.doc.DocInfo
import app.doc.DocResInfo
import app.doc.DocWindow
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import net.britefen.reader.reading.ReadingManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * The noteName constructor parameter initialises the backing field directly, so no listener is
 * notified for the starting name.
 */
class ValdeVioInfo(
    var readingManager: ReadingManager? = null,
    var uuid: String = IdGenerator.randomId(),
    noteName: String = "",
    var lastModified: Date = Date(),
    var lastMapUuid: String = "",
    var lastDocId: String = "",
    var thumbCoverFileName: String = "",
) : XmlSerializable {
    val listeners = UniqueArrayList<ValdeVioInfoCallback>()
    val mapUuids = UniqueArrayList<String>()
    val docs = UniqueArrayList<DocInfo>()
    val readWriteLock = ReentrantReadWriteLock()
    val lock = ReentrantLock()
    /**
     * The setter notifies listeners only when the value actually differs, passing the old and the
     * new name.
     */
    var noteName: String = noteName
        set(value) {
            if(field != value){
                val old = field
                field = value
                listeners.forEach { it.onInfoChanged(this, old, value) }
            }
        }

    /**
     * Does nothing unless the parser is positioned on a ValdeVioInfo start tag, and reads until
     * the matching end tag or the end of the document.
     */
    override fun readFromXml(parser: XmlPullParser) {
/*
<ValdeVioInfo id="...">
  <OpenedDocs count="n">
    <DocInfo>...</DocInfo>
    ...
  </OpenedDocs>
  <LastOpenedDoc>Label</LastOpenedDoc>
  <CoverFileName>...</CoverFileName>
</ValdeVioInfo>
*/
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "ValdeVioInfo") return

        // id attribute
        parser.getAttributeValue(null, "id")?.let { attrId ->
            normalizeHex(attrId)?.let { uuid = it }
        }

        // Maps and docs are gathered here and copied into the live lists only after the loop, so
        // the live lists are replaced rather than merged.
        val tmpMapIds = OrderedInsertList<String>()
        val tmpDocs = OrderedInsertList<DocInfo>()

        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "NoteName" -> parser.nextText()?.let {
                        // Assigning through the property runs the setter, so listeners fire when
                        // the stored name differs.
                        this@ValdeVioInfo.noteName = it
                    }

                    "LastModified" -> parser.nextText()?.let {
                        // The text is read as the millisecond value that writeToXml stores;
                        // non-numeric text leaves the current lastModified unchanged.
                        val timestamp = it.toLongOrNull()
                        if (timestamp != null) {
                            lastModified = Date(timestamp)
                        }
                    }

                    "OpenedMaps" -> forEachChild(
                        parser,
                        "OpenedMaps",
                        arrayOf("MapUuid")
                    ) { _ ->
                        val idx = parser.getAttributeValue(null, "index")?.toIntOrNull()
                        val id = parser.nextText()
                        // Non-hex ids are dropped. Entries with a parsable index attribute go
                        // through put with that index, and the others are appended with add.
                        if (id != null && id.isHexString()) {
                            if (idx != null) tmpMapIds.put(idx, id) else tmpMapIds.add(id)
                        }
                    }

                    "LastOpenedMap" -> parser.nextText()?.let {
                        if (it.isHexString()) {
                            lastMapUuid = it
                        }
                    }

                    "OpenedDocs" -> forEachChild(
                        parser,
                        "OpenedDocs",
                        arrayOf("DocInfo")
                    ) {
                        val idx = parser.getAttributeValue(null, "index")?.toIntOrNull()
                        // Child elements for which createFor returns null are skipped. Each
                        // created doc is linked back to this info before it reads its own XML.
                        val doc = DocInfo.createFor(it)
                        if (doc != null) {
                            doc.doc = this
                            doc.readFromXml(parser)
                            doc.ensureLoaded()
                            if (idx != null) tmpDocs.put(idx, doc) else tmpDocs.add(doc)
                        }
                    }

                    "LastOpenedDoc" -> parser.nextText()?.let { if (it.isNotEmpty()) lastDocId = it }

                    "CoverFileName" -> parser.nextText()?.let { thumbCoverFileName = it }
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "ValdeVioInfo") {
                break
            }
            event = parser.next()
        }
        // Because both lists are cleared, a document without OpenedMaps or OpenedDocs leaves them
        // empty.
        mapUuids.clear(); mapUuids.addAll(tmpMapIds.toList())
        docs.clear(); docs.addAll(tmpDocs.toList())
    }

    /**
     * Only entries with both showInDocTabs and editable false can match, which is the same filter
     * getVisibleDocs applies.
     */
    fun containsResource(docResUuid: String): Boolean {
        return docs.any {
            !it.showInDocTabs && !it.editable && it is DocResInfo && it.getDocResUuid() == docResUuid
        }
    }

    fun getDocManager(): DocWindow? {
        return readingManager?.editorState
    }

    /**
     * Writes the elements in a fixed order, and the caller's extAttr entries are added to the root
     * tag after the id.
     */
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // Write opening root or element with extra attributes
        serializer.startTag(null, "ValdeVioInfo")
        serializer.attribute(null, "id", uuid)
        for ((k, v) in extAttr) serializer.attribute(null, k, v)

        // NoteName
        serializer.startTag(null, "NoteName")
        serializer.text(noteName)
        serializer.endTag(null, "NoteName")

        // LastModified (num)
        serializer.startTag(null, "LastModified")
        serializer.text("${lastModified.time}")
        serializer.endTag(null, "LastModified")

        // OpenedMaps
        serializer.startTag(null, "OpenedMaps")
        serializer.attribute(null, "count", "${mapUuids.size}")
        for (i in mapUuids.indices) {
            val mapUuid = mapUuids[i]
            serializer.startTag(null, "MapUuid")
            // The index attribute lets readFromXml restore each id to its position with put.
            serializer.attribute(null, "index", "$i")
            serializer.text(if (mapUuid.isHexString()) mapUuid else "")
            serializer.endTag(null, "MapUuid")
        }
        serializer.endTag(null, "OpenedMaps")

        // LastOpenedMap
        serializer.startTag(null, "LastOpenedMap")
        serializer.text(if (lastMapUuid.isHexString()) lastMapUuid else "")
        serializer.endTag(null, "LastOpenedMap")

        // Docs
        serializer.startTag(null, "OpenedDocs")
        serializer.attribute(null, "count", "${docs.size}")
        // One map is reused for every doc, with its index entry overwritten each pass, and is
        // handed to DocInfo.writeToXml as that doc's extra attributes.
        val m = LinkedHashMap<String, String>()
        for (i in docs.indices) {
            val d = docs[i]
            m["index"] = "$i"
            d.writeToXml(serializer, m)
        }
        serializer.endTag(null, "OpenedDocs")

        // LastOpenedDoc
        serializer.startTag(null, "LastOpenedDoc")
        serializer.text(lastDocId)
        serializer.endTag(null, "LastOpenedDoc")

        // Cover
        serializer.startTag(null, "CoverFileName")
        serializer.text(thumbCoverFileName)
        serializer.endTag(null, "CoverFileName")

        // </ValdeVioInfo>
        serializer.endTag(null, "ValdeVioInfo")
    }

    /**
     * Prefers the manager's openNote. Otherwise it wraps the stored note file for this uuid, and
     * it returns null when neither exists.
     */
    fun getNoteStore(): ValdeVioInfoFileManager? {
        return readingManager?.openNote ?: AppStorage.getNoteFile(uuid)?.let {
            ValdeVioInfoFileManager(readingManager, it)
        }
    }

    fun getVisibleDocs(): List<DocInfo> {
        return docs.filter { !it.showInDocTabs && !it.editable }.toList()
    }

    /**
     * Returns false at once when there is no reading manager or note store. Otherwise the result
     * reflects only whether the map loaded.
     */
    fun open(selectInitialDoc: Boolean = true): Boolean {
        val manager = readingManager ?: return false
        val noteStore = getNoteStore() ?: return false
        manager.paneState.getActionBarHelper().clearSelection()
        var changed = false
        var lastMapUuid = this.lastMapUuid
        // If the remembered map is not in the list, the first one is used and marked for saving.
        // For example, with mapUuids [a, b] and lastMapUuid c, the map becomes a. An empty list
        // keeps the old value.
        if (mapUuids.isNotEmpty() && lastMapUuid !in mapUuids) {
            lastMapUuid = mapUuids[0]
            this.lastMapUuid = lastMapUuid
            changed = true
        }
        val mindMapController = manager.paneState.getImageLoader()
        var result = false
        // The result is true only when loadMindMap returns non-null, and auto-save is restarted
        // only in that case.
        if(lastMapUuid.isHexString()) {
            mindMapController.saveText(noteStore.getMindMapFilePath(lastMapUuid))
            mindMapController.folderPath = noteStore.getMaterialsDir()
            result = mindMapController.loadMindMap()?.let {
                mindMapController.restartAutoSave()
                true
            } ?: false
        }
        // The reset and the doc close happen whether or not the map loaded.
        manager.resetHelper.reset()
        getDocManager()?.closeDoc()
        if (selectInitialDoc){
            // openLastDoc runs on a launched task, so open returns before the doc switch and its
            // result is not included.
            ParallelUtils.launchDefault {
                openLastDoc()
            }
        }
        if(changed){
            ParallelUtils.launchIO {
                noteStore.save(this@ValdeVioInfo)
            }
        }
        return result
    }

    /**
     * Returns false without a note store or DocWindow, or when no visible doc exists.
     */
    fun openLastDoc():Boolean{
        val noteStore = getNoteStore() ?: return false
        val manager = getDocManager() ?: return false
        val infos = getVisibleDocs()
        // Falls back to the first visible doc when no label matches. For example, with labels [A,
        // B] and lastDocId X, A is chosen, lastDocId becomes A, and a save is launched.
        val d = infos.find { it.getLabel() == lastDocId } ?: if(infos.isNotEmpty()) infos[0] else null
        var changed = false
        if(d != null && d.getLabel() != lastDocId){
            lastDocId = d.getLabel()
            changed = true
        }
        // The result is whatever switchDoc returns for the chosen doc, or false when none was
        // chosen.
        val result = d?.let{
            manager.switchDoc(d)
        } ?: false
        if(changed) {
            ParallelUtils.launchIO {
                noteStore.save(this@ValdeVioInfo)
            }
        }
        return result
    }
    fun removeListener(listener: ValdeVioInfoCallback){
        listeners.remove(listener)
    }
    /**
     * A listener gets an immediate callback, with an empty old name, only when add reports it was
     * newly added.
     */
    fun addListener(listener: ValdeVioInfoCallback) {
        if(listeners.add(listener)){
            listener.onInfoChanged(this, "", noteName)
        }
    }
    companion object {
        const val MAX_OPEN_ITEMS = 8
    }
}
