/*
 * Resolves and creates files and directories under the app's external cache, and refuses all
 * access unless both read and write permissions are granted. getCacheFile builds a path under the
 * contents directory, rejects names that canonically escape it, and creates the file through
 * getFile. getFile checks the path, creates missing directories or files when asked, then checks
 * again by calling itself once without create. The String extension properties classify paths by
 * their final extension.
 */
package app.diagnostics

import android.content.Context
import android.util.Log
import java.io.File

object StorageUtils {

    /**
     * Returns the File handle to the contents directory where this app will store its own files.
     */
    fun getContentsDir(context: Context): File? {
        return getOrCreateFile("${context.externalCacheDir}/contents", true)
    }

    /**
     * Returns the app's file handle in the cache directory.
     */
    fun getCacheFile(context: Context, fileName: String): File? {
        return getContentsDir(context)?.let {
            val path = "${it.absolutePath}/$fileName"
            if (isInsideDir(it, File(path))) getFile(path, create = true) else null
        }
    }

    private fun isInsideDir(base: File, file: File): Boolean {
        return try {
            // Appending the separator means a name such as ../x or a sibling such as contents2
            // fails the prefix check, and so does a name that resolves to the directory itself.
            file.canonicalPath.startsWith(base.canonicalPath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the directory at the given path. Creates it if it doesn't exist and [create] is set. Returns null
     * if this app doesn't have storage access.
     */
    fun getOrCreateFile(path: String, create: Boolean = false): File? {
        return getFile(path = path, directory = true, create = create)
    }

    fun getFile(path: String, directory: Boolean = false, create: Boolean = false): File? {
        if (!(PermissionUtils.isReadGranted && PermissionUtils.isWriteGranted)) return null
        var result: File? = null
        try {
            val file = File(path)
            if (file.exists() && file.canRead()) {
                if (directory && file.isDirectory || !directory && file.isFile) {
                    result = file
                }
            } else if (create) {
                if (directory) {
                    file.mkdirs()
                } else {
                    val parent = file.parent
                    // A bare name with no parent creates nothing, so the re-check below finds no
                    // file and returns null.
                    val dir = parent?.let { File(parent) }
                    if (dir != null) {
                        dir.mkdirs()
                        file.createNewFile()
                    }
                }
                // This runs again without create, so a result is returned only if the new path now
                // exists, is readable and is of the requested kind.
                result = getFile(path, directory)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "StorageUtils.getFile() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return result
    }

    val String.fileExtension: String
        get() {
            val lastIndexOfDot = lastIndexOf(".")
            val lastIndexOfSlash = lastIndexOf("/")

            // The dot must come after the last slash, so "a.b/c" gives "" while "c.PNG" gives
            // ".PNG".
            if (lastIndexOfDot > lastIndexOfSlash) {
                return substring(lastIndexOfDot)
            }
            return ""
        }

    val String.isImageFile: Boolean
        get(): Boolean {
            // The extension is lowercased before comparing, so photo.JPG counts but .jpeg does
            // not.
            return when (fileExtension.lowercase()) {
                ".bmp",
                ".jpg",
                ".png" -> { true }
                else -> { false }
            }
        }

    val String.isPdfFile: Boolean
        get(): Boolean {
            return fileExtension.lowercase() == ".pdf"
        }
}
