/*
 * Stores XmlSerializable data as XML snapshots through the SnapshotFileManager base class, which
 * supplies read, write, getFileCount and fallbackToLast. Saving serializes into memory first and
 * writes only when serialization succeeded. It does this under a lock, so two saves never
 * interleave their writes. Loading parses the current snapshot up to three times. After each
 * failed round it calls fallbackToLast, for as many rounds as getFileCount returns.
 */
package app.diagnostics

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

open class XmlSnapshotFileManager(
    private val xmlFactory: MindMapXmlFactory,
    xmlFilePath: String,
    fileCount: Int = 3
): SnapshotFileManager(xmlFilePath, fileCount) {

    companion object

    private val lock2: ReentrantLock = ReentrantLock()

    open fun loadWithRetry(): XmlSerializable? {
        var result: XmlSerializable? = null
        // If getFileCount returns 3 and every snapshot is bad, this runs 3 rounds of 3 parses, 9
        // in all. It calls fallbackToLast 3 times and returns null.
        val maxRetry = getFileCount()
        for (k in 0 until maxRetry) {
            result = readWithRetries()
            if (result != null)
                break
            fallbackToLast()
        }
        return result
    }

    private fun readWithRetries(): XmlSerializable? {
        var result: XmlSerializable? = null
        for (k in 0 until 3) {
            result = parseSnapshot()
            if (result != null)
                break
        }
        return result
    }

    private fun parseSnapshot(): XmlSerializable? {
        var result: XmlSerializable? = null
        val data: ByteArray = read()
        // An empty read counts as no snapshot, and the parser is not called.
        if (data.isNotEmpty())
            result = xmlFactory.fromXml(ByteArrayInputStream(data))
        return result
    }

    open fun save(xmlData: XmlSerializable): Boolean {
        var result = false
        var succeeded = false
        try {
            // Gives up when another save holds the lock for more than 100 ms.
            succeeded = lock2.tryLock(100, TimeUnit.MILLISECONDS)
            if (succeeded)
                result = serializeAndWrite(xmlData)
        } catch (e: Exception) {
            Log.i("touch_mind", "XmlSnapshotFileManager.save() Exception: " + e)
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            if (succeeded)
                lock2.unlock()
        }
        return result
    }

    private fun serializeAndWrite(x: XmlSerializable): Boolean {
        var result = false
        // The 512 KB is only the starting capacity; the buffer grows for larger documents.
        val stream = ByteArrayOutputStream(512 * 1024)
        if (xmlFactory.toXml(x, stream)) {
            val data = stream.toByteArray()
            result = write(data)
        }
        stream.close()
        return result
    }
}
