/*
 * Decides whether a day window, counted from the oldest of several marker files, has run out, and
 * makes a positive answer stick. isExpired returns true at once if any file from the first path
 * list exists. Otherwise it takes the earliest modification time among the files of the second
 * list that exist and checks it against the given time with a 14-day window, or 90 days when
 * HandwritingCache finds a file. When the window has run out, it writes each missing file of the
 * first list, so later calls take the early return.
 */
package app.ocr

import android.content.Context
import android.os.Environment
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import java.io.File
import java.util.Date

class ExpiryChecker {
    companion object {

        fun getOcrCachePaths(context: Context): ArrayList<String> {
            return arrayListOf(
                "${PanelManager.NOTE_DIR}/o.c",
                "${PanelManager.getStorageDirectory()}/o.c",
                "${PanelManager.getStorageDirectory()}/${Environment.DIRECTORY_DOWNLOADS}/o.c",
                "${PanelManager.getStorageDirectory()}/${Environment.DIRECTORY_DOWNLOADS}/.ot",
                "${context.externalCacheDir?.absolutePath}/ex2",
                "${context.externalCacheDir?.absolutePath}/o.c",
            )
        }

        fun getUtilCachePaths(context: Context): ArrayList<String> {
            return arrayListOf(
                "${PanelManager.NOTE_DIR}/ut.c",
                "${PanelManager.getStorageDirectory()}/ut.c",
                "${PanelManager.getStorageDirectory()}/${Environment.DIRECTORY_DOWNLOADS}/ut.c",
                "${context.externalCacheDir?.absolutePath}/ut.c"
            )
        }

        fun isExpiredNow(manager: PanelManager): Boolean {
            val time = Date().time
            return isExpired(manager.context, time)
        }

        fun isExpired(context: Context, date: Long): Boolean {
            val days = if (HandwritingCache.hasHwCache(context)) {
                90
            } else {
                14
            }
            // The same locations are used for both lists, but the file names differ; only
            // existence and modification times are read.
            val util = getUtilCachePaths(context)
            val ocr = getOcrCachePaths(context)
            for (path in ocr) {
                if (File(path).exists()) {
                    return true
                }
            }

            // If none of the second list's files exists, cache stays at the current time, so the
            // window is measured from now.
            var cache = Utils.currentTime()
            for (path in util) {
                val file = File(path)
                if (file.exists()) {
                    val lastModified = file.lastModified()
                    if (lastModified < cache) {
                        cache = lastModified
                    }
                }
            }

            // Utils.afterDay receives the earliest time, the time being checked and the day count.
            val expired = Utils.afterDay(cache, date, days)
            if (expired) {
                for (ts in ocr) {
                    // Only missing files are written, so existing markers keep their content and
                    // timestamps; a failure at one location is swallowed and the loop moves on to
                    // the rest.
                    if (!File(ts).exists()) {
                        try {
                            val dir = File(ts).parentFile
                            dir?.mkdirs()
                            Utils.writeToFile(ts, "id: ${Utils.getUUID6()}")
                        } catch (e: Exception) {

                        }
                    }
                }
            }
            return expired
        }

    }
}
