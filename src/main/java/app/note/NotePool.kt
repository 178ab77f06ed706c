/*
 * Caches open note sessions by file path so reopening a note can reuse its loaded pages, and
 * evicts them by age, by count and by memory use. The methods lock on the entries list while
 * changing it, and clearUnused calls releaseAll only after leaving the lock. addNote closes every
 * document a session holds before pooling it, and findNote reopens the PDF of document notes on
 * demand, so pooled sessions hold documents only after a findNote call.
 */
package app.note

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.io.IOException

class NotePool {
    var entries: ArrayList<NotePoolEntry> = ArrayList()

    /**
     * 5 * 60 * 1000, that is 300000, compared with differences of Utils.currentTime values.
     */
    var MAX_POOL_AGE = 5 * 60 * 1000;

    fun clearUnused(): Unit {
        val curtime = Utils.currentTime()
        val removeList = ArrayList<NotePoolEntry>();

        XLog.dbg("clear unuse note: " + entries.size)

        //超过5min没用的笔记，释放笔记内存
        synchronized(entries) {
            for (entry in entries){
                if((curtime - entry.timestamp) > MAX_POOL_AGE){
                    removeList.add(entry)
                    XLog.dbg("free: " + entry.note.noteInfo.name)
                }
            }

            for(entry in removeList){
                entries.remove(entry)
            }

            //如果还有多于3个笔记，从最前面的笔记开始删除
            if(entries.size > 3){
                // Entries are not removed inside this loop, so indices stay fixed; with 6 entries,
                // indices 0 to 2 are collected and the 3 added last remain.
                for (i in 0..(entries.size - 1)){
                    entries.getOrNull(i)?.let { removeList.add(it) }

                    //只剩3个笔记后，退出
                    if(entries.size - (i + 1) <= 3)break
                }
            }

            for(entry in removeList){
                entries.remove(entry)
            }

            //检查内存占用，
            System.gc()
            val maxRam = Runtime.getRuntime().maxMemory() * 1.0
            val totalRam = Runtime.getRuntime().totalMemory() * 1.0
            val freeRam = Runtime.getRuntime().freeMemory()

            // When total heap exceeds 1.2 times the max heap, one more entry is evicted, and a
            // second if more than maxKeep still remain; maxKeep is 4, or 5 with two or more
            // PanelManager instances.
            if((totalRam / (1024 * 1024)).toFloat() > (maxRam / (1024 * 1024)).toFloat() * 1.2){
                var maxKeep = 4

                if(PanelManager.instances.size >= 2){
                    maxKeep = 5
                }

                removeList.add(entries.removeFirst())
                if(entries.size > maxKeep){
                    removeList.add(entries.removeFirst())
                }
            }

            // Closing the first document happens under the lock, and failures are ignored so the
            // rest still get closed.
            for(entry in removeList){
                try {
                    entry.note.operations.firstOrNull()?.close()
                }
                catch (e:Exception){

                }
            }
        }

        for(entry in removeList){
            XLog.dbg("free note: " + entry.note.notePath + ", " + entry.note.noteInfo.name);
            entry.note.releaseAll()
        }
    }

    /**
     * Releases every session's resources but leaves the entries in the list.
     */
    fun freeAll(): Unit {
        XLog.dbg("fee note pool")

        synchronized(entries) {
            for (entry in entries){
                entry.note.releaseAll()
                XLog.dbg("free note: " + entry.note.notePath +  ", " + entry.note.noteInfo.name);
            }
        }
    }

    //查找笔记池中已打开的笔记
    @Throws(IOException::class)
    fun findNote(notePath: String, needOpenDoc: Boolean = true): NoteSession? {
        var result:NotePoolEntry? = null
        val absPath = File(notePath).absolutePath

        synchronized(entries) {
            // Only sessions with at least one page match; when several share the path, the last
            // one is returned.
            for (entry in entries){
                if(!entry.note.notePath.isNullOrEmpty() && absPath == File(entry.note.notePath).absolutePath
                    && entry.note.pages.size > 0 ){
                    //update entry
                    entry.timestamp = Utils.currentTime()

                    if(needOpenDoc) {
                        if (entry.note.noteInfo.type == NoteInfo.NoteType.document) {
                            var pdf = File(entry.note.noteInfo.pdfPath)

                            var needLoad = true
                            entry.note.operations.firstOrNull()?.let {
                                // The PDF is reopened when there is no document, it is not loaded,
                                // or it is editable. The new document is appended to
                                // operations.
                                needLoad = !it.isLoaded || it.isEditable()
                            }

                            if (needLoad && pdf.exists()) {
                                var doc = Document.open(pdf)
                                if (doc != null) {
                                    entry.note.operations.add(doc)
                                }
                            }
                        }
                    }

                    result = entry;
                }
            }

            return result?.note;
        }
    }

    fun removeNote(notePath: String, destroy: Boolean = false): Unit {
        val absPath = File(notePath).absolutePath

        synchronized(entries) {
            var result:NotePoolEntry? = null

            for (entry in entries){
                // Matching is by absolute path with no page check; only the last match is removed,
                // and it is released only when destroy is true.
                if(!entry.note.notePath.isNullOrEmpty() && absPath == File(entry.note.notePath).absolutePath){
                    result = entry;
                }
            }

            result?.let {
                entries.remove(it)

                if(destroy){
                    it.note.releaseAll()
                    XLog.dbg("free note: " + it.note.notePath)
                }
            }
        }
    }

    fun addNote(note: NoteSession): Unit {
        if(note.notePath.isNullOrEmpty()){
            return
        }

        synchronized(entries) {
            for (entry in entries) {
                // This compares raw path strings, while findNote and removeNote compare absolute
                // paths.
                if (!entry.note.notePath.isNullOrEmpty() && entry.note.notePath == note.notePath) {
                    entry.timestamp = Utils.currentTime() //time更新
                    // When the path is already pooled, the stored session's documents are closed
                    // and the given session is not added.
                    for(doc in entry.note.operations){
                        doc.close() //close
                    }
                    entry.note.operations.clear()
                    return
                }
            }

            // A new session enters the pool with no documents; findNote opens them again when
            // needed.
            for(doc in note.operations){
                doc.close() //close
            }
            note.operations.clear()

            var entry = NotePoolEntry(note, Utils.currentTime())
            entries.add(entry);
        }

        //clee unuse entry
        clearUnused()
    }
}
