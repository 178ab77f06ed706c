package app.diagnostics

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

/***********************************************************
 * Stores a configurable number of binary snapshot files
 *
 * Maintains an index to the current snapshot,
 * and calculates an index for the next snapshot
 */
open class SnapshotFileManager(
    baseFilePath: String,
    private val fileCount:Int = 3,
    val readTimeout:Long = 1000L,
    val writeTimeout:Long = 1000L,
) {

    companion object

    private var currentBasePath = ""
    private val currentIndex = AtomicInteger(0) // Start on zero

    private val paths:Array<String?> = arrayOfNulls(fileCount)
    private val lock = ReentrantReadWriteLock()


    init {
        // Initialize paths array

        this.setBasePath(baseFilePath)
    }

    // Getters
    fun getFileCount():Int { return fileCount }
    fun currentPath():String? {
        return paths.getOrNull(currentIndex.get())
    }
    fun nextPath():String? {
        return paths.getOrNull(peekNextIndex())
    }

    // Setters
    fun setBasePath(value:String) {
        // The field starts empty, so an empty baseFilePath builds no paths; currentPath() and
        // nextPath() then return null, read() returns an empty array and write() returns false.
        if (currentBasePath != value) {
            currentBasePath = value
            buildPaths(value, fileCount)

            // Looks for a file and initializes the index to that
            val index = findLatestIndex()

            // No files found yet - so build the first snapshot from the base file
            if (index < 0) {
                buildSnapshotFromBase(currentBasePath)
            }
        }
    }


    ///
    /// Internal functions
    ///
    fun buildPaths(filePath: String, count: Int) {
        val extension = with(StorageUtils) { filePath.fileExtension }
        // For "data/snap.bin" the paths become "data/snap_0.bin", "data/snap_1.bin" and so on,
        // whether or not the extension includes its dot.
        val base = filePath.substring(0, filePath.length - extension.length)
        var extension2 = extension

        // Normalize extension formatting
        if (extension2.isNotEmpty() && !extension2.startsWith(".")) {
            extension2 = ".$extension2"
        }
        var base2 = base
        // Normalize base path formatting
        if (base2.endsWith(".")) {
            base2 = base2.substring(0, base2.length - 1)
        }

        // Append index to base path and concatenate with extension
        for (i in 0 until count) {
            val a = "${base2}_$i"
            paths[i] = "$a$extension2"
        }
    }

    // Moves to the next point, write calls will attempt to write to the indicated file
    fun incrementIndex(): Int {
        val max = fileCount - 1
        // With fileCount 3, index 2 wraps to 0; otherwise it adds one, so 0 becomes 1.
        if (currentIndex.compareAndSet(max, 0)) {
            // Wrapped around to zero
            return 0
        }
        return currentIndex.addAndGet(1)
    }

    fun decrementIndex(): Int {
        val min = 0
        val max = fileCount - 1
        // With fileCount 3, index 0 wraps to 2; otherwise it subtracts one.
        if (currentIndex.compareAndSet(min, max)) {
            // Wrapped around to top
            return max
        }
        return currentIndex.addAndGet(-1)
    }

    fun peekNextIndex(): Int {
        // Same wrap as incrementIndex without changing the index: with fileCount 3, 2 gives 0.
        val nextIndex = currentIndex.get() + 1
        if (nextIndex >= fileCount) {
            return 0
        }
        return nextIndex
    }

    /**********************************************************************
     * Search through all the files for the one that has most modified
     * Then set the index to it so that the next index is it's successor
     */
    fun findLatestIndex():Int {
        val map = TreeMap<Long, Int>()

        // Iterate over the paths and add existing files to the TreeMap
        paths.forEachIndexed { index, path ->
            if (path != null) {
                val file = File(path)
                if (file.exists() && file.isFile) {
                    // Keyed by modification time, so two files with the same timestamp keep only
                    // the later index, since paths are visited in ascending order.
                    map[file.lastModified()] = index
                }
            }
        }

        // Get the index of the most recently modified file, if available
        val latestIndex = map.lastEntry()?.value ?: -1

        // Update the current index to the latest index if a file was found
        if (latestIndex >= 0) {
            currentIndex.set(latestIndex)
        }

        return latestIndex
    }

    /*****************************************************************
     * Read the most recent snapshot as a byte array
     */

    fun read(): ByteArray {
        var byteArray:ByteArray? = null

        // Reads share the lock with each other but wait for writes and fallbacks, which take the
        // write lock.
        val readLock = lock.readLock()
        var locked = false

        try {
            locked = readLock.tryLock(readTimeout, TimeUnit.MILLISECONDS)
            if (locked) {
                // Get the most recent file
                val pathName = currentPath() ?: return ByteArray(0)

                val fileHandle = StorageUtils.getFile(pathName)
                if (fileHandle != null && fileHandle.exists() && fileHandle.isFile && fileHandle.canRead()) {
                    byteArray = ByteArray(fileHandle.length().toInt())
                    var fs:FileInputStream? = null
                    var bs: BufferedInputStream? = null
                    try {
                        fs = FileInputStream(fileHandle)
                        bs = BufferedInputStream(fs)
                        // One read call may return fewer bytes than the file length, so the array
                        // is trimmed to what was read.
                        val size = bs.read(byteArray)
                        if (size < fileHandle.length()) {
                            // Copies only the valid data
                            byteArray = byteArray.sliceArray(0..size-1)
                        }

                    } catch (ex:Exception) {
                        byteArray = null
                        Log.i("touch_mind", "SnapshotFileManager.read() file Exception: $ex")
                        Log.i("touch_mind", ex.stackTraceToString())
                    } finally {
                        bs?.close()
                        fs?.close()
                    }

                }
            }
        } catch (ex:Exception) {
            Log.i("touch_mind", "SnapshotFileManager.read() locker Exception: $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        } finally {
            if (locked) {
                readLock.unlock()
            }
        }

        // A missing file, lock timeout or exception all yield an empty array rather than null.
        return byteArray ?: ByteArray(0)
    }

    /*****************************************************************
     * Write binary data into the next available file then update the
     * index to the newly written file
     */
    fun write(bytes:ByteArray):Boolean {

        val writeLock = lock.writeLock()
        var locked = false
        var written = false

        try {
            locked = writeLock.tryLock(writeTimeout, TimeUnit.MILLISECONDS)
            if (locked) {
                // Writes always go to the slot after the current one, so the latest good snapshot
                // is never overwritten by this call.
                val pathName = nextPath() ?: return false

                val fileHandle =
                    StorageUtils.getFile(pathName, create = true)
                        ?: return false

                var fs:FileOutputStream? = null
                var bs:BufferedOutputStream? = null
                try {
                    fs = FileOutputStream(fileHandle)
                    bs = BufferedOutputStream(fs)
                    bs.write(bytes)
                    bs.flush()
                    // The data is forced to storage before the index moves, so the current index
                    // never points at a half-written snapshot.
                    fs.fd.sync()

                    // Only on successful write - update the index
                    incrementIndex()
                    written = true

                } catch (ex:Exception) {
                    Log.i("touch_mind", "SnapshotFileManager.write() file Exception: $ex")
                    Log.i("touch_mind", ex.stackTraceToString())
                    return false
                } finally {
                    bs?.close()
                    fs?.close()
                }

                return true
            }
        } catch (ex:Exception) {
            Log.i("touch_mind", "SnapshotFileManager.write() locker Exception: $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        } finally {
            if (locked) {
                writeLock.unlock()
            }
        }

        return written
    }

    /*****************************************************************
     * Updates the current file's index to the past,
     * Effectively removing the current snapshot from consideration
     */
    fun fallbackToLast():Int {
        val writeLock = lock.writeLock()
        var locked = false
        var decrementedIndex = -1
        try {
            locked = writeLock.tryLock(writeTimeout, TimeUnit.MILLISECONDS)
            if (locked) {
                // With 3 files and index 1 this gives 0, so the next write lands in slot 1 and
                // replaces the abandoned snapshot.
                decrementedIndex = decrementIndex()
            }
        } catch (ex:Exception) {
            Log.i("touch_mind", "SnapshotFileManager.fallbackToLast() locker Exception: $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        } finally {
            if (locked) {
                writeLock.unlock()
            }
        }
        // Stays -1 when the lock could not be taken within writeTimeout, and the index is then
        // unchanged.
        return decrementedIndex
    }

    fun buildSnapshotFromBase(baseFilePath:String) {
        val baseFile = File(baseFilePath)
        // The index is set to zero first so that currentPath() names slot 0 as the copy target.
        currentIndex.set(0)
        val currentFile = currentPath()?.let { StorageUtils.getFile(it, create = baseFile.isFile) }

        try {
            if (baseFile.exists() && baseFile.isFile && currentFile != null && currentFile.canWrite()) {
                baseFile.copyTo(currentFile, true)
                // The base file is removed after the copy so it is migrated only once.
                baseFile.delete()
                // currentIndex is already set to 0
            } else {
                // Setting the index to the end makes the next write
                // roll over to index zero
                currentIndex.set(fileCount-1)
            }

        } catch (ex:Exception) {
            Log.i("touch_mind",
                "SnapshotFileManager.buildSnapshotFromBaseFile() Exception $ex")
            Log.i("touch_mind", ex.stackTraceToString())
        }

    }

}
