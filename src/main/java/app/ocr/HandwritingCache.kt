/*
 * Reports whether a handwriting cache marker file exists in any of four places: the note
 * directory, the storage root, its Downloads folder and the app's external cache. ExpiryChecker
 * uses this to choose its longer day window.
 */
package app.ocr

import android.content.Context
import android.os.Environment
import com.obtenor.paint.core.PanelManager
import java.io.File

class HandwritingCache {

    companion object {

        fun getHwCachePaths(context: Context): ArrayList<String> {
            return arrayListOf(
                "${PanelManager.NOTE_DIR}/hw.cg",
                "${PanelManager.getStorageDirectory()}/hw.cg",
                "${PanelManager.getStorageDirectory()}/${Environment.DIRECTORY_DOWNLOADS}/hw.cg",
                "${context.externalCacheDir?.absolutePath}/hw.cg"
            )
        }

        fun hasHwCache(context: Context): Boolean {
            return getHwCachePaths(context).any {
                File(it).exists()
            }
        }

    }

}
