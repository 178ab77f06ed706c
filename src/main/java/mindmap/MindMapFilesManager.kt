/*
 * Keeps a mind map saved to and loaded from an XML snapshot through MindMapXmlFactory, and copies
 * image assets into folderPath. A CountedTask on the IO dispatcher saves the window's current page
 * after a delay. restartAutoSave re-arms it, and flushAutoSave stops it and saves at once. Asset
 * methods return the new file's path only when the whole copy or write succeeded, and null
 * otherwise.
 */
package mindmap

import android.graphics.Bitmap

import app.scheduling.CountedTask
import app.scheduling.TaskState
import app.storage.AppStorage
import app.diagnostics.BitmapUtils2.compressToPngFile
import kotlinx.coroutines.Dispatchers
import app.diagnostics.XmlSnapshotFileManager
import app.diagnostics.IdGenerator
import app.diagnostics.StorageUtils
import app.diagnostics.StorageUtils.fileExtension
import app.diagnostics.StorageUtils.isImageFile
import app.diagnostics.logException

class MindMapFilesManager(
    private var mindMapWindow: MindMapWindow? = null,
    mindMapFilePath: String = "",
    var folderPath: String? = null,
) : XmlSnapshotFileManager(
    MindMapXmlFactory(),
    mindMapFilePath
) {

    fun saveText(text: String) {
        // Only passes text to setBasePath; this method writes nothing itself.
        setBasePath(text)
    }
    /**
     * Sets the delay before starting the timer, so the new delay (5000 ms by default) applies to
     * this run; it returns true in every case.
     */
    fun restartAutoSave(short: Long = 5000L): Boolean {
        autoSaveTimer.setStartDelay(short)
        autoSaveTimer.start()
        return true
    }

    fun flushAutoSave() {
        // Stopped first so a pending timed save does not follow the immediate one.
        autoSaveTimer.stop()
        saveMindMap()
    }

    fun addMaterialFile(
        filePath: String,
        kind: AssetKind
    ): String? {
        // Returns null when there is no folderPath or its directory cannot be created.
        if (!isFolderReady()) return null
        val folderPath = folderPath ?: return null

        var path: String? = null
        // Only image files are copied into the mind map's folder
        val copied = StorageUtils.getFile(filePath, create = false)?.let { currentFile ->
            if (currentFile.name.isImageFile) {
                // The target name is built from a random id, the kind's prefix and the source
                // file's extension, inside folderPath.
                val targetPath = folderPath + "/" + AppStorage.buildFileName(
                    IdGenerator.randomId(),
                    kind.prefix(),
                    currentFile.name.fileExtension
                )
                // The path is recorded before copying but returned only if the copy succeeds.
                path = targetPath
                StorageUtils.getFile(targetPath, create = true)?.let { fileForInsertion ->
                    if (fileForInsertion.absolutePath != currentFile.absolutePath) {
                        try {
                            // Replaces any file already at the target path; on an exception the
                            // error is logged and the result is null.
                            currentFile.copyTo(fileForInsertion, overwrite = true)
                            true
                        } catch (e: Exception) {
                            logException(e, "MindMapFileManager.addMaterialFile($filePath, $kind)")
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
        // A recycled bitmap cannot be compressed, so it returns null early.
        if (bitmap.isRecycled) return null
        // Despite its name, relativePath is folderPath joined to a freshly generated image file
        // name.
        val relativePath = "$folderPath/${newImageFilePath()}"
        val savesPath = StorageUtils.getFile(relativePath, create = true)

        // Writes only when the IMAGE kind's extension is ".png", which matches the PNG compression
        // used here.
        return if (savesPath != null && AssetKind.IMAGE.extension() == ".png" &&
            bitmap.compressToPngFile(savesPath)
        ) relativePath
        else null
    }

    fun isFolderReady(): Boolean {
        // Creates the directory if it is missing; a null folderPath, or a directory that cannot be
        // created, gives false.
        return folderPath?.let { folderPath ->
            StorageUtils.getFile(folderPath, directory = true, create = true) != null
        } ?: false
    }

    companion object {
        /**
         * Returns only the file name, with no folder, built from a random id and the IMAGE kind's
         * prefix and extension.
         */
        fun newImageFilePath(): String {
            return AssetKind.IMAGE.let {
                AppStorage.buildFileName(
                    IdGenerator.randomId(),
                    it.prefix(),
                    it.extension()
                )
            }
        }
    }

    /**
     * Saves 5000 ms after start unless stopped.
     */
    private val autoSaveTimer = CountedTask(
        Dispatchers.IO,
        0L,
        maxCount = 0L,
        startDelay = 5000L,
        action = {
            saveMindMap()
        }
    )
    fun isTimerRunning(): Boolean {
        // Any state other than STOPPED counts as running.
        if (autoSaveTimer.getState() != TaskState.STOPPED) return true
        return false
    }

    fun loadMindMap(): MindMap? {
        // Any result that is not a MindMap, including null, gives null and leaves the window's
        // current page unchanged.
        val mindMap = loadWithRetry()
        if (mindMap !is MindMap) return null
        mindMapWindow?.setCurrentPage(mindMap)
        return mindMap
    }

    fun saveMindMap(): Boolean {
        // Returns false when there is no window or no current page; otherwise it returns the
        // result of save.
        mindMapWindow?.getCurrentPage()?.let { mindMap ->
            return save(mindMap)
        }
        return false
    }


}
