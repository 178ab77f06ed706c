/*
 * Turns a Uri into a readable local file path by trying strategies in order: the Uri's own path
 * for file or authority-less Uris, the media store DATA column for content or media Uris, the
 * primary external storage volume for external storage documents, and finally copying the content
 * stream into the app's cache. A strategy that yields null lets the next one run, and a returned
 * path names an existing file. Most failures are logged rather than thrown.
 */
package app.diagnostics

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object UriUtils {

    fun Uri.getFilePath(ctx: Context): String? {
        // Attempt: File Uri
        // Attempt: Media Store Uri
        // Attempt: External Storage Uri
        // Attempt: Copy stream to app's file
        if ((authority.isNullOrBlank() || scheme?.lowercase() == "file")) {
            // Using also with return leaves the function early on a non-null path, while null
            // falls through to the next attempt.
            getFilePathFromFileUri()?.also { return it }
        }

        if (scheme?.lowercase() == "content" || authority?.startsWith("media") == true) {
            getFilePathFromMediaStore(ctx)?.also { return it }
        }

        if (DocumentsContract.isDocumentUri(ctx, this)) {
            getFilePathFromExternalStorage(ctx)?.also { return it }
        }

        // As the last resort, the content is copied into the cache, so the returned path points to
        // a copy rather than the source.
        return copyRawStreamToFile(ctx)
    }

    /**
     * Handles `content` Uris.
     */
    fun Uri.copyRawStreamToFile(context: Context): String? {
        var cursor: Cursor? = null
        try {
            val contentResolver: ContentResolver = context.contentResolver
            // A null projection returns all columns, so DISPLAY_NAME is found whenever the
            // provider supplies it.
            cursor = contentResolver.query(this, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    val filename = cursor.getString(nameIndex)

                    // The display name becomes the cache file name. getCacheFile returns null for
                    // names that escape the contents directory, and an existing file with the same
                    // name is reused and overwritten.
                    val file = StorageUtils.getCacheFile(context, filename)
                    val inputStream = contentResolver.openInputStream(this)
                    if (file != null && inputStream != null) {
                        inputStream.use { input: InputStream ->
                            FileOutputStream(file).use { output: FileOutputStream ->
                                val bytesCopied = inputStream.copyTo(output)
                                // An empty source copies zero bytes, so null is returned even
                                // though the cache file stays behind.
                                if (bytesCopied > 0L) {
                                    return file.absolutePath
                                }
                            }
                        }
                    } else {
                        // Closes the stream when no target file could be obtained.
                        inputStream?.close()
                    }
                }
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "Uri.getFilePathByRawStream() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            cursor?.close()
        }
        return null
    }

    fun Uri.getFilePathFromFileUri(): String? {
        return try {
            val file = this.path?.let { File(it) }
            if (file?.exists() == true) file.absolutePath else null
        } catch (e: Exception) {
            Log.i("touch_mind", "Uri.getFilePath() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
            null
        }
    }

    fun Uri.getFilePathFromMediaStore(context: Context): String? {
        var filePath: String? = null
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(
                MediaStore.MediaColumns.DATA
            )
            cursor = context.contentResolver.query(this, projection, null, null, null)

            if (cursor?.moveToFirst() == true) {
                val columnIndex = cursor.getColumnIndex(projection[0])
                filePath = cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "Uri.getFilePathFromMediaStore() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            cursor?.close()
        }

        // The stored path is returned only if a file still exists there.
        val path: String? = if (filePath != null) {
            val result = File(filePath)
            if (result.exists()) result.absolutePath else null
        } else {
            null
        }

        return path
    }

    fun Uri.getFilePathFromExternalStorage(context: Context): String? {
        val path: String? = if (authority?.equals("com.android.externalstorage.documents", true) == true) {
            val id = DocumentsContract.getDocumentId(this)
            // A limit of 2 keeps any further colons in the relative part; for example,
            // primary:Pictures/a.png splits into primary and Pictures/a.png, which gives the
            // external storage root followed by /Pictures/a.png.
            val split = id.split(":", limit = 2)
            // Only the primary volume is handled, and any other volume id gives null.
            if (split.size >= 2 && split[0].equals("primary", true)) {
                "${android.os.Environment.getExternalStorageDirectory().absolutePath}/${split[1]}"
            } else {
                null
            }
        } else {
            null
        }

        // getFile confirms the path is an existing, readable regular file and also applies the
        // permission check.
        return path?.let { StorageUtils.getFile(it)?.absolutePath }
    }
}
