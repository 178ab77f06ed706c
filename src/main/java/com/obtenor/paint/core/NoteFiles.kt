/*
 * Keeps a note's resource directory holding a single `.note` marker file named after the note,
 * whose content is the note's name. `syncNoteFile` does nothing if the directory is missing or the
 * exact marker already exists. Otherwise it deletes every other `.note` file there and writes the
 * marker. The companion also caches a pixel threshold derived from 6 dp and exposes a read-only
 * `enabled` flag.
 */
package com.obtenor.paint.core

import android.content.Context
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import java.io.File

class NoteFiles {

    companion object {

        /**
         * A value of -1 means not yet computed; `computeThresholdPx` fills it on its first call.
         */
        private var thresholdPx = -1f

        private var enabled = false

        fun isEnabled(): Boolean {
            return enabled
        }

        fun computeThresholdPx(context: Context): Float {
            // Computed only once per process, so the first context's density decides the value and
            // later contexts are ignored.
            if (thresholdPx <= 0) {
                thresholdPx = Utils.dpiTopixel(context, 6f)
            }
            return thresholdPx
        }

        /**
         * `dir` is not used; a file counts as a note file only by its case-sensitive `.note`
         * suffix.
         */
        private fun isNoteFile(dir: File?, name: String): Boolean {
            return name.endsWith(".note")
        }

        fun syncNoteFile(noteInfo: NoteInfo) {
            try {
                val dir = File(noteInfo.resWithDir)

                // A missing directory is not created, so no marker is written.
                if (!dir.exists()) {
                    return
                }

                val noteFile = noteInfo.resWithDir + "/" + noteInfo.name + ".note"
                // When the exact marker exists, any other `.note` files in the directory are left
                // untouched.
                if (File(noteFile).exists()) {
                    return
                }

                // If `listFiles` returns null, the size check throws and the catch swallows it, so
                // nothing is written.
                val files = dir.listFiles { dir, filename -> isNoteFile(dir, filename) }
                if (files.size >= 1) {
                    var hasNoteFile = false
                    // Example: note `A` with `B.note` and `C.note` present: both are deleted, no
                    // name matches, and `A.note` is written.
                    for (file in files) {
                        val fileName2 = FileUtils.getFileNameWithoutSuffix(file.absolutePath)
                        if (noteInfo.name == fileName2) {
                            hasNoteFile = true
                        } else {
                            file.delete()
                        }
                    }
                    if (!hasNoteFile) {
                        Utils.writeToFile(noteFile, "" + noteInfo.name)
                    }
                } else {
                    Utils.writeToFile(noteFile, "" + noteInfo.name)
                }
            } catch (e: Exception) {
                // Ignore
            }

        }
    }

}
