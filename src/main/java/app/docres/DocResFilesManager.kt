/*
 * Keeps a directory of document resource files in step with an XML index of them, which is held as
 * a DocResItemList. The companion scans the directory for names made of a prefix, a hex id and a
 * suffix, and pulls the id out of each name. Instance methods resolve names against the current
 * directory, copy in or write new files, and delete files. loadDocRes reads the index through the
 * inherited loader and reconciles it with the files on disk through syncItems. It then hands the
 * list to the DocResManager and starts a save when anything changed. The init block calls
 * setDirPath so that the inherited base path points at the index file inside the directory.
 */
package app.docres

import android.graphics.Bitmap
import android.util.Log
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import app.diagnostics.BitmapUtils2
import app.diagnostics.StorageUtils
import app.diagnostics.XmlSnapshotFileManager
import app.diagnostics.isHexString
import app.diagnostics.logException
import java.io.File
import net.britefen.reader.docres.DocResManager

class DocResFilesManager(
    manager: DocResManager? = null,
    resDirPath: String = ""
) : XmlSnapshotFileManager(DocResXmlFactory(), "") {
    companion object {
        private val prefixes = arrayOf("doc_")
        private val suffixes = arrayOf(".pdf", ".pdfres")

        fun getPrefixes(): Array<String> {
            return prefixes
        }

        fun getSuffixes(): Array<String> {
            return suffixes
        }

        /**
         * The index lives inside the resource directory, so "/data/res" gives
         * "/data/res/doc_info.dsi". Its name starts with doc_ but ends in .dsi, so isDocResFile
         * does not count it as a resource.
         */
        fun buildInfoPath(dirPath: String): String {
            return File("$dirPath/doc_info.dsi").absolutePath
        }

        /**
         * Uses the first prefix and the first suffix that match. For "doc_ab12.pdfres" the prefix
         * is "doc_" (4 characters) and the suffix is ".pdfres" (7), because the name does not end
         * in ".pdf". The total length is 15, so the range is 4..7, which gives "ab12". Returns
         * null when that middle part fails isHexString.
         */
        fun extractUuid(fileName: String): String? {
            val prefix = getPrefixes().firstOrNull { fileName.startsWith(it) } ?: return null
            val suffix = getSuffixes().firstOrNull { fileName.endsWith(it) } ?: return null
            val middle =
                fileName.substring(IntRange(prefix.length, fileName.length - suffix.length - 1))
            return if (middle.isHexString())
                middle
            else
                null
        }

        /**
         * Returns whole file names, not extracted ids. Only regular files whose names pass
         * isDocResFile are kept. When the directory cannot be obtained it returns an empty list,
         * and when listing throws it returns whatever was gathered before the error.
         */
        fun listNoteUuids(docResDirPath: String): List<String> {
            val files = mutableListOf<String>()
            val dir = StorageUtils.getOrCreateFile(docResDirPath) ?: return emptyList()

            try {
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.isDocResFile())
                        files += file.name
                }
            } catch (ex: Exception) {
                logException(ex, "DocResFilesManager.listAllNoteUuid()")
            }

            return files.toList()
        }

        /**
         * Keeps names whose extracted id equals uuid exactly, so the comparison is case-sensitive.
         * More than one file can match, for example a .pdf and a .pdfres file with the same id.
         */
        fun findNoteUuids(docResDirPath: String, uuid: String): List<String> {
            val files = mutableListOf<String>()
            val noteUuids = listNoteUuids(docResDirPath)
            noteUuids.forEach { fileName ->
                if (extractUuid(fileName) == uuid)
                    files += fileName
            }

            return files.toList()
        }
    }

    fun setResInfoPath(value: String) {
        setBasePath(value)
    }

    /**
     * The raw path as given; dir exposes its absolute form.
     */
    private var docResManager: DocResManager? = manager
    private var dirPath: String = resDirPath

    /**
     * Property initialisers and init blocks run in order, so dirPath already holds resDirPath
     * here. The index path replaces the empty base path that was passed to the superclass.
     */
    init {
        setDirPath(resDirPath)
    }

    /**
     * Joins onto the absolute directory, so dir "/data/res" and "doc_ab12.pdf" give
     * "/data/res/doc_ab12.pdf".
     */
    fun resolvePath(resFileName: String): String {
        return "$dir/$resFileName"
    }

    /**
     * Returns true when the file was absent or when delete was attempted, whatever File.delete
     * returned. It returns false only when an exception is thrown.
     */
    fun deleteResFile(fileName: String): Boolean {
        val path = resolvePath(fileName)
        return try {
            val file = File(path)
            if (file.exists())
                file.delete()

            true
        } catch (e: Exception) {
            Log.i("touch_mind", "DocResFilesManager.addNewFile() Exception $e")
            Log.i("touch_mind", e.stackTraceToString())
            false
        }
    }

    /**
     * Any result from loadWithRetry that is not a DocResItemList, including null, is replaced by
     * an empty list. That case also forces a save so the index file gets written.
     */
    fun loadDocRes(): DocResItemList {
        var doSave = false
        val loaded = loadWithRetry()
        val list = if (loaded is DocResItemList)
            loaded
        else {
            doSave = true
            DocResItemList()
        }

        // Reconciliation with the disk runs on loaded and fresh lists alike, and any change it
        // makes also triggers the save.
        if (syncItems(list))
            doSave = true

        // The manager receives the same list instance that the background save writes and that the
        // caller gets back.
        docResManager?.docResDatabase = list
        if (doSave) {
            // The save is handed to ParallelUtils.launchIO. Its result is not checked, and the
            // method returns the list without waiting for it.
            ParallelUtils.launchIO {
                save(list)
            }
        }

        return list
    }

    /**
     * Saves the list the manager currently holds, normally the one loadDocRes set. Returns false
     * when there is no manager or no list.
     */
    fun saveDocRes(): Boolean {
        val listToSave = docResManager?.docResDatabase
        return if (listToSave != null)
            super.save(listToSave)
        else
            false
    }

    /**
     * Writes the bitmap as a PNG into the resource directory under the name that
     * AppStorage.buildFileName builds. Returns the absolute path, or null when the file cannot be
     * obtained or compression fails.
     */
    fun saveCoverBitmap(bitmap: Bitmap, uuid: String, prefix: String, suffix: String): String? {
        val path = AppStorage.buildFileName(uuid, prefix, suffix)
        val targetFile = StorageUtils.getFile(resolvePath(path), create = true) ?: return null

        if (with(BitmapUtils2) { bitmap.compressToPngFile(targetFile) })
            return targetFile.absolutePath

        return null
    }

    fun setDocResManager(manager: DocResManager?) {
        docResManager = manager
    }

    /**
     * dirPath must be set before dir is read.
     */
    fun setDirPath(value: String) {
        // This must be assigned before dir is read on the next line, because dir is derived from
        // dirPath.
        dirPath = value
        setResInfoPath(buildInfoPath(dir))
    }

    /**
     * Computed on every read, so it follows later setDirPath calls. A relative dirPath resolves
     * against the process working directory.
     */
    val dir: String
        get() = File(dirPath).absolutePath

    fun listResFileNames(): List<String> {
        return listNoteUuids(dir)
    }

    fun findResFilesByUuid(uuid: String): List<String> {
        return findNoteUuids(dir, uuid)
    }

    /**
     * Matches index items to files by extracted id. An item whose file exists gets its fileName
     * corrected and modified cleared. An item with no file is flagged modified, and a file with no
     * item becomes a new item. Returns true when any of these steps changed the list.
     */
    fun syncItems(docResources: DocResItemList): Boolean {
        var shouldSave = false
        val fileNames = listResFileNames()

        // When two files share an id, such as doc_ab12.pdf and doc_ab12.pdfres, the one that comes
        // later in listing order overwrites the earlier one, so only one name is kept per id.
        val fileUuidNameMap = hashMapOf<String, String>()
        fileNames.forEach { fileName ->
            val uuid = extractUuid(fileName)
            if (uuid != null)
                fileUuidNameMap[uuid] = fileName
        }

        docResources.items.forEach { item ->
            val fileName = fileUuidNameMap[item.uuid]
            if (fileName != null) {
                if (item.fileName != fileName) {
                    item.fileName = fileName
                    shouldSave = true
                }

                // Removing matched ids leaves only orphan files in the map for the step below.
                fileUuidNameMap.remove(item.uuid)

                if (item.modified) {
                    item.modified = false
                    shouldSave = true
                }
            } else {
                // Here modified marks an item whose file is missing from the directory.
                if (!item.modified) {
                    item.modified = true
                    shouldSave = true
                }
            }
        }

        if (fileUuidNameMap.isNotEmpty()) {
            // Each leftover file becomes an item that carries only its id and file name; the
            // item's docResources reference stays null.
            fileUuidNameMap.forEach { (uuid, fileName) ->
                docResources.addItem(DocResItemInfo(uuid = uuid, fileName = fileName))
                shouldSave = true
            }
        }

        return shouldSave
    }

    /**
     * Returns null when the source is missing, the target cannot be obtained, the source already
     * is the target, the target is not writable, or copying throws. Otherwise it overwrites the
     * target and returns the target's absolute path.
     */
    fun copyNewFile(sourcePath: String, uuid: String, prefix: String, suffix: String): String? {
        val sourceFile = StorageUtils.getFile(sourcePath, create = false) ?: return null
        val path = AppStorage.buildFileName(uuid, prefix, suffix)
        val targetFile = StorageUtils.getFile(resolvePath(path), create = true) ?: return null
        // Comparing absolute paths stops a file from being copied onto itself, and that case
        // counts as not copied.
        val isFileCopied = if (sourceFile.absolutePath != targetFile.absolutePath) {
            try {
                if (targetFile.canWrite()) {
                    sourceFile.copyTo(targetFile, true)
                    true
                } else
                    false
            } catch (ex: Exception) {
                logException(ex, "DocResFilesManager.copyNewFile()")
                false
            }
        } else
            false

        return if (isFileCopied)
            targetFile.absolutePath
        else
            null
    }

    fun importResFile(sourcePath: String, uuid: String): String? {
        // The prefix doc_ and suffix .pdfres are the same values the companion's arrays recognise.
        return copyNewFile(sourcePath, uuid, "doc_", ".pdfres")
    }

    fun saveCover(cover: Bitmap, uuid: String): String? {
        return saveCoverBitmap(cover, uuid, "doc_", "_cover.png")
    }

}
