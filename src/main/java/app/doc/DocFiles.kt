/*
 * Recognises note documents by name: the file must exist and be named note_*.ncc.
 */
package app.doc

import android.util.Log

import java.io.File

fun File.isDocFile(): Boolean {
    try {
        if (isFile && exists() && name.isDocFileName()) {
            return true
        }
    } catch (e: Exception) {
        // A failed check is logged and counts as false.
        Log.i("touch_mind", "DocFileManager.isDocFile() Exception $e")
        Log.i("touch_mind", e.stackTraceToString())
    }

    return false
}

fun String.isDocFileName(): Boolean {
    return startsWith("note_") && endsWith(".ncc")
}
