package mindmap

import android.graphics.Bitmap

import app.scheduling.CountedTask
import app.scheduling.TaskState
import app.storage.AppStorage
import kotlinx.coroutines.Dispatchers
import app.diagnostics.XmlSnapshotFileManager
import app.diagnostics.IdGenerator
import app.diagnostics.StorageUtils
import util.compressToPngFile
import app.diagnostics.logException

/**
 * Saves the current mind map page as an XML snapshot and stores its image assets under folderPath.
 */
class MindMapFilesManager(
    private var mindMapWindow: MindMapWindow? = null,
    mindMapFilePath: String = "",
    var folderPath: String? = null,
) : XmlSnapshotFileManager(
    MindMapXmlFactory(),
    mindMapFilePath
) {

    fun saveText(text: String) {
        writeText(text)
    }
    /**
     * The new delay in milliseconds stays on the timer for later runs. This always returns true.
     */
    fun restartAutoSave(short: Long = 5000L): Boolean {
        autoSaveTimer.delay = short
        autoSaveTimer.start()
        return true
    }

    /**
     * Cancelling first stops the pending timer from saving again right after this save.
     */
    fun flushAutoSave() {
        autoSaveTimer.cancel()
        saveMindMap()
    }

    /**
     * Returns the new path only after a successful copy. It returns null if the folder is missing,
     * the source is absent or not an image, the target equals the source, or the copy throws.
     */
    fun addMaterialFile(
        filePath: String,
        kind: AssetKind
    ): String? {
        if (!isFolderReady()) return null
        val folderPath = folderPath ?: return null

        var path: String? = null
        // Only image files are copied into the mind map's folder
        val copied = StorageUtils.getFile(filePath, create = false)?.let { currentFile ->
            if (StorageUtils.isImageFile(currentFile.name)) {
                // The name is built from a random id, the kind's prefix and the source file's
                // extension.
                val targetPath = folderPath + "/" + AppStorage.buildFileName(
                    IdGenerator.randomId(),
                    kind.prefix(),
                    StorageUtils.getFileExtension(currentFile.name)
                )
                // Set before copying, but only returned when the copy succeeded.
                path = targetPath
                StorageUtils.getFile(targetPath, create = true)?.let { fileForInsertion ->
                    if (fileForInsertion.absolutePath != currentFile.absolutePath) {
                        try {
                            currentFile.copyTo(fileForInsertion, overwrite = true)
                            true
                        } catch (e: Exception) {
                            e.logException("MindMapFileManager.addMaterialFile($filePath, $kind)")
                            false
                        }
                    } else false
                } ?: false
            } else false
        } ?: false

        return if (copied) path else null
    }

    fun saveBitmap(bitmap: Bitmap): String? {
        if (!isFolderReady()) return null
        val folderPath = folderPath ?: return null
        if (bitmap.isRecycled) return null
        val relativePath = "$folderPath/${newImageFilePath()}"
        val savesPath = StorageUtils.getFile(relativePath, create = true)

        // compressToPngFile writes PNG, so the file is only written while the image extension is
        // .png.
        return if (savesPath != null && AssetKind.IMAGE.extension == ".png" &&
            compressToPngFile(bitmap, savesPath)
        ) relativePath
        else null
    }

    /**
     * Creates the folder if needed. It is false when folderPath is null.
     */
    fun isFolderReady(): Boolean {
        return folderPath?.let { folderPath ->
            AppStorage.makeDirectory(folderPath)
        } ?: false
    }

    companion object {
        fun newImageFilePath(): String {
            return AssetKind.IMAGE.let {
                AppStorage.buildFileName(
                    IdGenerator.randomId(),
                    it.prefix(),
                    it.extension
                )
            }
        }
    }

    /**
     * Runs on the IO dispatcher and saves 5000 ms after start unless cancelled.
     */
    private val autoSaveTimer = CountedTask(
        dispatcher = Dispatchers.IO,
        delay = 5000L,
        interval = 100L,
        onComplete = {
            saveMindMap()
        }
    )
    /**
     * Any state other than STOPPED counts as running.
     */
    fun isTimerRunning(): Boolean {
        if (autoSaveTimer.state != TaskState.STOPPED) return true
        return false
    }

    /**
     * A result that is not a MindMap leaves the window's current page unchanged.
     */
    fun loadMindMap(): MindMap? {
        val mindMap = loadWithRetry()
        if (mindMap !is MindMap) return null
        mindMapWindow?.run { currentPage = mindMap }
        return mindMap
    }

    /**
     * Returns false when there is no window or no current page.
     */
    fun saveMindMap(): Boolean {
        mindMapWindow?.currentPage?.let { mindMap ->
            return save(mindMap)
        }
        return false
    }


}
