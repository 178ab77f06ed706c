/*
 * Manages one note directory on disk: it creates the note, loads and repairs its ValdeVioInfo,
 * saves cover images, lists document and mind-map files, and deletes the directory. The info
 * itself is read and written through the XmlSnapshotFileManager base, with ValdeVioInfoXmlFactory
 * as the format and note_info.imk inside the directory as the file. load checks the directory and
 * falls back to a fresh ValdeVioInfo when nothing parses. It then reconciles the info's map and
 * document references with what is on disk via normalizeInfo, and links the info with the
 * ReadingManager that saveCurrent later reads from.
 */
package valdevio

import android.graphics.Bitmap
import android.util.Log
import app.diagnostics.BitmapUtils2
import app.diagnostics.IdGenerator
import app.diagnostics.StorageUtils
import app.diagnostics.UniqueArrayList
import app.diagnostics.XmlSnapshotFileManager
import app.diagnostics.isHexString
import app.doc.DocResInfo
import app.doc.NoteDocInfo
import app.doc.isDocFile
import app.storage.AppStorage
import com.obtenor.paint.core.PanelManager
import mindmap.MindMap
import mindmap.MindMapFilesManager
import net.britefen.reader.reading.ReadingManager
import app.scheduling.ParallelUtils
import java.io.File

/**
 * noteDirPath is fixed at construction and also gives the base class its info file path; with a
 * null readingManager, load does not register the info and saveCurrent returns false.
 */
class ValdeVioInfoFileManager(
    var readingManager: ReadingManager? = null,
    private val noteDirPath: String = "",
) : XmlSnapshotFileManager(ValdeVioInfoXmlFactory(), getInfoFilePath(noteDirPath)) {
    companion object {
        /**
         * With an empty dirPath a random id is passed to AppStorage.getNoteFile, and a null result
         * aborts; otherwise dirPath is used as given, and createNote still rejects a directory
         * name that noteNameOf does not accept.
         */
        fun newNote(name: String = "", dirPath: String = ""): ValdeVioInfo? {
            val newDirPath = if (dirPath.isEmpty()) {
                val noteId = IdGenerator.randomId()
                AppStorage.getNoteFile(noteId) ?: return null
            } else {
                dirPath
            }
            val fileManager = ValdeVioInfoFileManager(null, newDirPath)
            return fileManager.createNote(name)
        }
        /**
         * Lives in the companion because the superclass constructor call needs it before any
         * instance member is available.
         */
        fun getInfoFilePath(dirPath: String): String = File("$dirPath/note_info.imk").absolutePath
        /**
         * The 5 is the length of "note_", so "note_3fa9" gives "3fa9"; a missing prefix or a
         * remainder that fails isHexString gives null.
         */
        fun noteNameOf(dirName: String): String? {
            if (!dirName.startsWith("note_")) return null
            val uuid = dirName.substring(5)
            if (!uuid.isHexString()) return null
            return uuid
        }
    }
    fun getAbsoluteNoteDirPath(): String = File(noteDirPath).absolutePath
    fun getNoteName(): String? {
        val dirName = File(getAbsoluteNoteDirPath()).name
        return noteNameOf(dirName)
    }
    fun getDocFileNames(): UniqueArrayList<String> = listDocFileNames(getDocDir())
    fun listDocFileNames(dirPath: String): UniqueArrayList<String> {
        val docFiles = UniqueArrayList<String>()
        // A missing directory or a null listFiles result yields an empty list; an exception while
        // listing is logged and the names found so far are returned.
        val dir = StorageUtils.getFile(dirPath, directory = true) ?: return docFiles
        try {
            for (file in dir.listFiles() ?: return docFiles) {
                if (file.isDocFile()) docFiles.add(file.name)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "ValdeVioInfoFileManager.listAllDocFilesName() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return docFiles
    }
    /**
     * Looks in the same fixed page directory that getMindMapFilePath writes into.
     */
    fun listMindMapUuids(): List<String> = listMindMapUuids("${getAbsoluteNoteDirPath()}/page_00000000000000000000000000000000")
    fun listMindMapUuids(dirPath: String): List<String> {
        val uuids = UniqueArrayList<String>()
        val dir = StorageUtils.getFile(dirPath, directory = true) ?: return emptyList()
        try {
            for (file in dir.listFiles() ?: return emptyList()) {
                val name = file.name
                if (!file.isFile) continue
                if (!name.startsWith("mindmap_") || !name.endsWith(".mmd")) continue
                // 8 is the length of "mindmap_" and 4 of ".mmd", so "mindmap_ab12_v2.mmd" yields
                // "ab12_v2", which the underscore cut below reduces to "ab12".
                val startIndex = 8
                val endIndex = name.length - 4
                var uuid = name.substring(startIndex, endIndex)
                val index = uuid.indexOf("_")
                if (index >= 0) uuid = uuid.substring(0, index)
                if (!uuid.isHexString()) continue
                uuids.add(uuid)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "ValdeVioInfoFileManager.listAllMindMapUuid() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return uuids.snapshot()
    }
    /**
     * Returns null only when the note directory is missing; an absent or unreadable info file
     * yields a fresh ValdeVioInfo that is normalized and then saved.
     */
    fun load(): ValdeVioInfo? {
        if (!isValidNoteDir()) return null
        var needSave = false
        var info = loadWithRetry()
        if (info !is ValdeVioInfo) {
            info = ValdeVioInfo()
            needSave = true
        }
        if (normalizeInfo(info)) needSave = true
        // Setting openDoc here is what lets saveCurrent later find this info.
        readingManager?.openDoc = info
        info.readingManager = readingManager
        // The repaired info is written back in the background
        if (needSave) ParallelUtils.launchIO { save(info) }
        return info
    }
    fun saveCurrent(): Boolean {
        val info = readingManager?.openDoc ?: return false
        return save(info)
    }
    /**
     * Without coverFileName the image goes to cover/note_cover.png in the note directory; a given
     * coverFileName is used as the whole path. Returns the absolute path only when
     * compressToPngFile reports success.
     */
    fun saveCover(cover: Bitmap, coverFileName: String?): String? {
        val fileName = coverFileName ?: getCoverFilePath("note_cover.png")
        val file = StorageUtils.getFile(fileName, create = true) ?: return null
        val result = synchronized(fileName) {
            file.parent?.let { parent ->
                StorageUtils.getOrCreateFile(parent, true)
            }
            with(BitmapUtils2) { cover.compressToPngFile(file) }
        }
        if (!result) return null
        return file.absolutePath
    }
    /**
     * Returns true when lastMapUuid or lastDocId had to change; the uuid taken from the directory
     * name and the editable flags set below do not count as changes.
     */
    fun normalizeInfo(info: ValdeVioInfo): Boolean {
        var changed = false
        val dirName = File(getAbsoluteNoteDirPath()).name
        noteNameOf(dirName)?.let {
            info.uuid = it
        }
        val mapUuids = listMindMapUuids()
        // A lastMapUuid with no matching mindmap file is cleared first, so the check below can
        // then pick a replacement.
        if (!mapUuids.contains(info.lastMapUuid)) {
            info.lastMapUuid = ""
            changed = true
        }
        // When lastMapUuid fails isHexString and at least one map file exists, the first listed
        // uuid is taken.
        if (!info.lastMapUuid.isHexString() && mapUuids.isNotEmpty()) {
            info.lastMapUuid = mapUuids.first()
            changed = true
        }
        val docFileNames = getDocFileNames()
        for (docInfo in info.docs) {
            when (docInfo) {
                is DocResInfo -> docInfo.editable = !docFileNames.contains(docInfo.getDocFileName())
                is NoteDocInfo -> {
                    val docFile = File(docInfo.getNotePath())
                    // A NoteDocInfo is marked editable only when its note file is missing or not
                    // recognized by PanelManager and updateFilePathById also fails; otherwise its
                    // flag is left as it was.
                    if (!(docFile.exists() && PanelManager.isNoteFile(docFile)) &&
                        !docInfo.updateFilePathById()) {
                        docInfo.editable = true
                    }
                }
            }
        }
        // lastDocId must match the label of a visible doc: an unknown id is cleared, and then, if
        // any visible doc exists, the first one's label is used.
        val docs = info.getVisibleDocs()
        val openDoc = docs.firstOrNull { it.getLabel() == info.lastDocId }
        if (openDoc == null && info.lastDocId != "") {
            info.lastDocId = ""
            changed = true
        }
        if (info.lastDocId == "" && docs.isNotEmpty()) {
            info.lastDocId = docs.first().getLabel()
            changed = true
        }
        return changed
    }
    /**
     * Creates the directory or reuses an existing one, and requires its name to pass noteNameOf
     * and the directory to be writable; otherwise returns null before any file is written.
     */
    fun createNote(name: String): ValdeVioInfo? {
        val dirFile = StorageUtils.getOrCreateFile(getAbsoluteNoteDirPath(), true) ?: return null
        val uuid = noteNameOf(dirFile.name)
        val result = if (uuid == null || !dirFile.isDirectory) false else try {
            dirFile.canWrite()
        } catch (e: Exception) {
            Log.i("touch_mind", "ValdeVioInfoFileManager.createNewValdeVio() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
            false
        }
        if (!result) return null
        val info = ValdeVioInfo(uuid = uuid ?: return null, noteName = name)
        // A first mind map named after the note is created: saveText is given its .mmd path and
        // folderPath is set to the materials directory before the map is saved.
        val pageInfo = MindMap.createMindMap(name)
        MindMapFilesManager().apply {
            saveText(getMindMapFilePath(pageInfo.uuid))
            folderPath = getMaterialsDir()
            save(pageInfo)
        }
        // The info records that map as one of its maps and as the last one opened, then is saved
        // on the calling thread, unlike the background save in load.
        info.mapUuids.add(pageInfo.uuid)
        info.lastMapUuid = pageInfo.uuid
        save(info)
        return info
    }
    fun delete(): Boolean {
        val dir = File(getAbsoluteNoteDirPath())
        // An already absent directory counts as deleted; otherwise deleteRecursively returns false
        // if any part of the tree could not be removed.
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }
    /**
     * Only checks that the path exists as a directory; the info file need not exist.
     */
    fun isValidNoteDir(): Boolean {
        val dir = File(getAbsoluteNoteDirPath())
        return dir.exists() && dir.isDirectory
    }
    /**
     * These paths are built from the absolute note directory only; nothing is created here.
     */
    fun getCoverDir(): String = "${getAbsoluteNoteDirPath()}/cover"
    fun getCoverFilePath(coverFileName: String): String = "${getCoverDir()}/$coverFileName"
    fun getDocDir(): String = "${getAbsoluteNoteDirPath()}/doc"
    fun getMaterialsDir(): String = "${getAbsoluteNoteDirPath()}/materials"
    fun getMindMapFilePath(mindMapUuid: String): String = "${getAbsoluteNoteDirPath()}/page_00000000000000000000000000000000/mindmap_$mindMapUuid.mmd"
}
