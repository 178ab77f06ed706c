/*
 * Dispatches material additions and removals from a panel manager to registered listeners, and
 * keeps one process-wide current audio recorder along with helpers for a trailer appended to audio
 * files. onMaterialAdded hands off to a linked panel when link zoom is on. Otherwise it records a
 * new AudioRecorder, notifies listeners, then redraws the union of the old recorder's rect and the
 * new material's rect. The trailer helpers all work back from the file end: a 4-byte marker
 * 0x12345678, preceded by three longs giving the JSON offset, the custom-field offset and the
 * trailer start. writeAudioFileInfo appends a trailer, and updateAudioName truncates it and
 * rewrites it.
 */
package com.obtenor.paint.core

import android.graphics.Rect
import binary.ContentReader
import binary.DataReader
import com.obtenor.paint.drawable.AudioRecorder
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.note.AudioFileInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date

class MaterialDispatcher(val panelManager: PanelManager) {
    interface MaterialListener {
        fun onMaterialAdded(manager: PanelManager, material: Material)
        fun onMaterialRemoved(manager: PanelManager, material: Material)
    }

    /**
     * Listeners are called in insertion order from a plain ArrayList, so adding or removing one
     * while a dispatch loop runs breaks that iteration.
     */
    val listeners: MutableList<MaterialListener> = ArrayList()

    /**
     * When the other panel manager exists and has link zoom on, the whole add goes to that
     * manager's multiMediaManager with the linked manager as argument. No recorder tracking,
     * listener call or redraw then happens here.
     */
    fun onMaterialAdded(manager: PanelManager, material: Material) {
        val linkPm = manager.otherPanelManager
        if (linkPm != null && linkPm.isLinkZoom) {
            linkPm.multiMediaManager.onMaterialAdded(linkPm, material)
            return
        }

        // 检查录音机
        val clipRect = Rect()
        val recorder = AudioRecorderHolder.getRecorder()
        if (recorder != null) {
            clipRect.set(recorder.rect())
        }
        // An added AudioRecorder becomes the single current recorder for the whole process, and
        // the manager that added it is stored alongside.
        if (material is AudioRecorder) {
            AudioRecorderHolder.setRecorder(material)
            AudioRecorderHolder.setManager(manager)
        }


        for (listener in listeners) {
            listener.onMaterialAdded(manager, material)
        }
        // Android's Rect.union turns an empty rect into the other rect, so with no prior recorder
        // this is just the material's rect; e.g. recorder (0,0,100,50) with material
        // (80,40,200,120) gives (0,0,200,120).
        clipRect.union(material.rect())
        manager.reDrawWidthPadding(clipRect)
    }

    /**
     * Removal only notifies listeners: it neither clears the current recorder nor redraws, and it
     * does not forward to a linked panel as onMaterialAdded does.
     */
    fun onMaterialRemoved(manager: PanelManager, material: Material) {
        for (listener in listeners) {
            listener.onMaterialRemoved(manager, material)
        }
    }

    companion object {
        /**
         * A material counts as clickable exactly when it implements ClickListener.
         */
        fun isClickable(material: Material): Boolean {
            return material is MaterialDispatcher.ClickListener
        }
    }

    interface ClickListener {
        fun onClicked()
    }

    /**
     * State lives in the companion object, so every dispatcher instance shares one current
     * recorder and one manager.
     */
    class AudioRecorderHolder {
        companion object {
            private var recorder: AudioRecorder? = null
            private var manager: PanelManager? = null

            // 当前的录音机
            fun getRecorder(): AudioRecorder? = recorder

            /**
             * Compares with == (equals) against the stored recorder, so the result is false
             * whenever none is stored.
             */
            fun isCurrentRecorder(recorder: AudioRecorder): Boolean {
                return getRecorder() == recorder
            }

            fun setRecorder(recorder: AudioRecorder?) {
                AudioRecorderHolder.recorder = recorder
            }

            fun setManager(manager: PanelManager?) {
                AudioRecorderHolder.manager = manager
            }
            // 读取音频尾文件信息
            @Throws(IOException::class)
            fun getAudioFileInfo(reader: DataReader): AudioFileInfo? {
                reader.seek(reader.length() - 4)
                var flag = Utils.readInputStreamInt(reader, ByteArray(4))
                if (flag != 0x12345678) {
                    XLog.dbg("getAudioFileInfo: flag = $flag")
                    return null
                }
                reader.seek(reader.length() - 12 - 16)
                val pos = Utils.readInputStreamLong(reader)
                reader.seek(pos)
                val json = Utils.readInputStreamString(reader)
                return try {
                    val ret = Utils.stringToGson(json, AudioFileInfo::class.java)
                    if (ret is AudioFileInfo) ret else AudioFileInfo()
                } catch (e: Exception) {
                    AudioFileInfo()
                }
            }

            @Throws(IOException::class)
            fun getAudioDataLength(reader: DataReader): Int {
                val pos = reader.getPosition()
                reader.seek(reader.length() - 12)
                val pos2 = Utils.readInputStreamLong(reader)
                reader.seek(pos2 - 4)
                val len = Utils.readInputStreamInt(reader, ByteArray(4))
                reader.seek(pos)
                return len
            }

            // 读取音频名字
            fun getAudioName(path: String): String? {
                synchronized(path) {
                    var reader: ContentReader? = null
                    try {
                        reader = ContentReader(path)
                        val len = reader.length()
                        reader.seek(len - 4)
                        val flag = Utils.readInputStreamInt(reader, ByteArray(4))
                        if (flag != 0x12345678) return null

                        reader.seek(len - 12)
                        val pos = Utils.readInputStreamLong(reader)
                        reader.seek(pos + 8)
                        val name = Utils.readInputStreamString(reader)
                        reader.close()
                        return name
                    } catch (e: Exception) {
                        XLog.error("getAudioName: $path", e)
                    } finally {
                        try {
                            reader?.close()
                        } catch (e: Exception) {

                        }
                    }
                    return null
                }
            }

            /**
             * 更新音频名字
             */
            fun updateAudioName(path: String, name: String): Boolean {
                // Rewrites the trailer with a new name and keeps the original time and JSON
                // fields, but gives it a fresh uuid. Returns false when the marker is missing or
                // any step throws, and true once the new trailer is written.
                var raf: RandomAccessFile? = null
                var reader: ContentReader? = null
                try {
                    reader = ContentReader(path)
                    val orgLen = getAudioDataLength(reader)
                    raf = RandomAccessFile(path, "rw")
                    var len = reader.length()
                    reader.seek(len - 4)
                    val flag = Utils.readInputStreamInt(reader, ByteArray(4))
                    if (flag != 0x12345678) {
                        return false
                    }

                    // 更新录音名字
                    reader.seek(len - 12)
                    val pos = Utils.readInputStreamLong(reader)
                    reader.seek(pos)
                    val recordLen = Utils.readInputStreamLong(reader)
                    // getAudioFileInfo seeks on its own, so the position left by the previous read
                    // does not matter.
                    val info = getAudioFileInfo(reader) ?: AudioFileInfo()
                    reader.close()

                    val cs = Charsets.UTF_8
                    raf.seek(pos)
                    val newNameBytes = name.toByteArray(cs)
                    // Truncating at pos drops the old trailer, so a shorter new name leaves no
                    // stale bytes behind.
                    raf.setLength(pos)
                    raf.write(Utils.longToByteArray(recordLen))
                    raf.write(Utils.intToByteArray(newNameBytes.size))
                    raf.write(newNameBytes)

                    // Here the custom-count field holds 1, where writeAudioFileInfo stores 2; none
                    // of the readers here read this count.
                    var customLen = 1
                    raf.write(Utils.intToByteArray(customLen))
                    // customAddr is the offset of the uuid entry that follows; it is saved into
                    // the footer so the custom fields can be found from the end.
                    var customAddr = raf.length()


                    val uuid = Utils.getUUID32()!!
                    val uuidBytes = uuid.toByteArray(cs)
                    raf.write(Utils.intToByteArray(uuidBytes.size))
                    raf.write(uuidBytes)

                    // len marks where the JSON string starts and becomes the long later read back
                    // at length-28.
                    len = raf.length()
                    info.uuid = uuid
                    info.name = name
                    Utils.writeFileStreamString(raf, Utils.gsonToString(info))
                    // The footer order must stay JSON offset, custom offset, trailer start,
                    // marker, because every reader seeks back from the end by fixed 28, 20, 12 and
                    // 4 bytes.
                    raf.write(Utils.longToByteArray(len))
                    raf.write(Utils.longToByteArray(customAddr))
                    raf.write(Utils.longToByteArray(pos))
                    raf.write(Utils.intToByteArray(0x12345678))
                    raf.close()
                    return true
                } catch (e : Exception) {
                    XLog.error("update audio name: $path", e)
                } finally {
                    try {
                        reader?.close()
                    } catch (e: Exception) {
                    }
                    try {
                        raf?.close()
                    } catch (e: Exception) {
                    }
                }
                return false
            }

            /**
             * Appends a trailer after the current end of file without checking for an existing
             * one; readers only look at the last 28 bytes, so the newest trailer wins. time
             * defaults to now and also drives the default name, formatted as yyyyMM-ddkmm with k
             * the 1 to 24 hour. Errors are logged, not thrown.
             */
            fun writeAudioFileInfo(path: String, time: Long? = null) {
                var raf: RandomAccessFile? = null
                try {
                    raf = RandomAccessFile(path, "rw")
                    val end = raf.length()
                    raf.seek(end)

                    val t = time ?: System.currentTimeMillis()
                    val date = Date(t)
                    val nameDefault = SimpleDateFormat("yyyyMM-ddkmm").format(date)
                    val cs = Charsets.UTF_8
                    val nameDefaultBytes = nameDefault.toByteArray(cs)

                    // 第一项
                    raf.write(Utils.longToByteArray(t))
                    raf.write(Utils.intToByteArray(nameDefaultBytes.size))
                    raf.write(nameDefaultBytes)

                    var customLen = 2
                    raf.write(Utils.intToByteArray(customLen))
                    var customAddr = raf.length()

                    val uuid = Utils.getUUID32()
                    val uuidBytes = uuid!!.toByteArray(cs)
                    raf.write(Utils.intToByteArray(uuidBytes.size))
                    raf.write(uuidBytes)

                    // end2 is where the JSON begins; info.flags starts as an empty list.
                    val end2 = raf.length()
                    val info = AudioFileInfo()
                    info.flags = ArrayList()
                    info.uuid = uuid
                    info.time = t
                    info.name = nameDefault
                    Utils.writeFileStreamString(raf, Utils.gsonToString(info))
                    raf.write(Utils.longToByteArray(end2))
                    raf.write(Utils.longToByteArray(customAddr))
                    raf.write(Utils.longToByteArray(end))
                    raf.write(Utils.intToByteArray(0x12345678))
                    raf.close()
                } catch (e : Exception) {
                    XLog.error("update audio file: $path", e)
                }finally {
                    try {
                        raf?.close()
                    } catch (e: Exception) {
                    }
                }
            }

            /**
             * Rewrites the trailer with the existing name, or with "audio" when none is read. On a
             * file without the marker updateAudioName returns false and writes nothing, so the
             * fallback only reaches files whose marker is present but whose name could not be
             * read.
             */
            fun ensureAudioName(fullPath: String) {
                val name = getAudioName(fullPath)
                if (name != null) {
                    updateAudioName(fullPath, name)
                } else {
                    updateAudioName(fullPath, "audio")
                }
            }
        }
    }
}
