/*
 * Derives app storage paths from one base directory chosen at startup, and lists or deletes note
 * content under it. initialize resolves a base under external storage and stores it in the shared
 * basePath; until that succeeds, getRootDir and every path built on it return null. All these
 * getters also return null unless both read and write permission are granted, and the getters
 * chained on getRootDir only build strings without touching the file system.
 */
package app.storage

import android.content.Context
import android.os.Environment
import android.util.Log
import app.diagnostics.PermissionUtils
import app.diagnostics.StorageUtils
import app.diagnostics.logException
import java.io.File
import net.britefen.reader.R
import valdevio.ValdeVioInfoFileManager

class AppStorage {

    companion object {

        /**
         * Set only by initBasePath on success, and stays null if resolution never succeeds.
         */
        private var basePath: String? = null


        fun hasNoMediaFile(dirPath: String): Boolean {
            // Avoids a doubled separator: "/a" and "/a/" both give "/a/.nomedia".
            val nomediaPath = if (dirPath.endsWith(File.separatorChar)) "$dirPath.nomedia" else "$dirPath${File.separatorChar}.nomedia"
            return StorageUtils.getFile(nomediaPath) != null
        }

        /**
         * Returns the absolute path of the first name from the base_dir string array, tried in
         * order under baseDirPath, for which StorageUtils.getOrCreateFile returns a file. If none
         * does, it retries once with the entry at default_base_dir_index, passing true as a second
         * argument. Any exception gives null.
         */
        fun resolveLocaleDir(context: Context, baseDirPath: String): String? {
            if (!(PermissionUtils.isReadGranted && PermissionUtils.isWriteGranted)) return null

            val basePath = File(baseDirPath).absolutePath
            var path: File? = null
            return try {
                val allLocaleDirs = context.resources.getStringArray(R.array.base_dir)
                for (locale in allLocaleDirs) {
                    path = StorageUtils.getOrCreateFile("$basePath${File.separatorChar}$locale")
                    if (path != null) break
                }
                if (path == null) {
                    if (PermissionUtils.isWriteGranted) {
                        val fallbackIndex = context.resources.getInteger(R.integer.default_base_dir_index)
                        // An index outside the array falls back to entry 0; for example, index 5
                        // with 3 entries uses entry 0. With an empty array that lookup throws, and
                        // the catch returns null.
                        val fallbackLocale = if (fallbackIndex in 0..allLocaleDirs.lastIndex) {
                            allLocaleDirs[fallbackIndex]
                        } else {
                            allLocaleDirs[0]
                        }
                        path = StorageUtils.getOrCreateFile("$basePath${File.separatorChar}$fallbackLocale", true)
                    } else {
                        return null
                    }
                }
                path?.absolutePath
            } catch (e: Exception) {
                logException(e, "AppStorageManager.checkDirByLocale() baseDirPath=$baseDirPath")
                null
            }
        }

        fun getRootDir(): String? = if (PermissionUtils.isReadGranted && PermissionUtils.isWriteGranted) basePath else null

        fun getBookshelfDir(): String? = getRootDir()?.let { "$it${File.separatorChar}bookshelf" }

        fun getBookshelfInfoFile(): String? = getBookshelfDir()?.let { "$it${File.separatorChar}bookshelf_info.bif" }

        /**
         * Nested under the logs directory, giving <root>/logs/crash.
         */
        fun getCrashDir(): String? = getLogDir()?.let { "$it${File.separatorChar}crash" }

        fun getDocResDir(): String? = getRootDir()?.let { "$it${File.separatorChar}doc_res" }

        /**
         * Category 1 puts doc_tmp directly under the root; any other value, including the default
         * 2, puts it under temp, giving <root>/temp/doc_tmp.
         */
        fun getDocTmpDir(category: Int = 2): String? = when (category) {
            1 -> getRootDir()?.let { "$it${File.separatorChar}doc_tmp" }
            else -> getTempDir()?.let { "$it${File.separatorChar}doc_tmp" }
        }

        fun getLogDir(): String? = getRootDir()?.let { "$it${File.separatorChar}logs" }

        fun getNoteDir(): String? = getRootDir()?.let { "$it${File.separatorChar}note" }

        fun getNoteFile(noteUuid: String): String? = getNoteDir()?.let { "$it${File.separatorChar}note_$noteUuid" }

        fun getTempDir(): String? = getRootDir()?.let { "$it${File.separatorChar}temp" }

        fun getShareTmpDir(): String? = getTempDir()?.let { "$it${File.separatorChar}share_tmp" }

        fun getExternalNoteDir(): String? = findExternalDir()?.let { "$it${File.separatorChar}note" }

        /**
         * Ignores basePath and, after the permission check, tries each fixed name directly under
         * external storage, returning the first one getOrCreateFile yields.
         */
        fun findExternalDir(): String? {
            if (!(PermissionUtils.isReadGranted && PermissionUtils.isWriteGranted)) return null
            val basePath = Environment.getExternalStorageDirectory().absolutePath
            val candidates = listOf("touchnotes", "享做笔记")
            for (name in candidates) {
                StorageUtils.getOrCreateFile("$basePath${File.separatorChar}$name", false)?.let { file ->
                    return file.absolutePath
                }
            }
            return null
        }


        fun buildFileName(uuid: String, prefix: String, suffix: String): String = "$prefix$uuid$suffix"

        fun initBasePath(context: Context) {
            val baseDir = Environment.getExternalStorageDirectory().absolutePath
            val localeDir = resolveLocaleDir(context, baseDir)

            // A failed resolution leaves any earlier basePath in place rather than clearing it.
            if (localeDir != null) {
                basePath = localeDir
            }
        }

        fun initialize(context: Context) {
            initBasePath(context)
        }

        /** Deletes the snapshot files of the mind map with this uuid, in whichever note holds them. */
        fun removeMindMap(mindMapUuid: String) {
            val noteDir = getNoteDir() ?: return
            // listFiles returns null for a path that is not a readable directory, so such a note
            // is skipped without error.
            File(noteDir).listFiles()?.forEach { note ->
                File(note, "page_00000000000000000000000000000000").listFiles()?.forEach {
                    // The underscore after the uuid stops uuid "ab" from matching files of uuid
                    // "abc"; the exact .mmd name covers the file that has no suffix.
                    if (it.name.startsWith("mindmap_${mindMapUuid}_") || it.name == "mindmap_$mindMapUuid.mmd") it.delete()
                }
            }
        }

        fun listNoteUuids(): List<String> {
            val baseNoteDir = getNoteDir() ?: return emptyList()
            return listNoteUuidsIn(baseNoteDir)
        }

        /**
         * Lists only subdirectories whose names noteNameOf maps. A null listFiles gives an empty
         * list, and an exception mid-scan returns the uuids collected so far.
         */
        fun listNoteUuidsIn(baseDir: String): List<String> {
            val results = mutableListOf<String>()
            val baseDirFile = StorageUtils.getOrCreateFile(baseDir) ?: return emptyList()

            try {
                baseDirFile.listFiles()?.let { files ->
                    for (file in files) {
                        val folderName = file.name
                        if (file.isDirectory) {
                            // Folders that noteNameOf cannot map are dropped, and the value added
                            // is what noteNameOf returns, not the folder name.
                            ValdeVioInfoFileManager.noteNameOf(folderName)?.let { uuidStr ->
                                results.add(uuidStr)
                            }
                        }
                    }
                } ?: return emptyList()
            } catch (ex: Exception) {
                Log.i("touch_mind", "AppStorageManager.listAllNoteUuid() Exception $ex")
                Log.i("touch_mind", ex.stackTraceToString())
            }
            // Returns a new read-only copy, so callers cannot change results.
            return results.toList()
        }
    }
}
