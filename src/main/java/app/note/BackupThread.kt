/*
 * Keeps rolling local backup copies of the open note and runs a background maintenance loop for
 * the main panel. run() first deletes resource folders in the backup directory that no backed-up
 * note points to. It then wakes every five minutes until the panel manager is destroyed, and on a
 * rotating schedule reopens the note for cloud sync, calls backupNote, starts OCR indexing, checks
 * the signing certificate and clears old temp images. backupNote locks on the backup directory
 * path, so concurrent callers do not interleave their scans, copies and deletions.
 */
package app.note

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import app.ocr.NoteOcrIndexer
import app.ocr.NoteStore
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Collections
import java.util.Locale

class BackupThread(panelManager: PanelManager)  : Thread() {
    var panelManager = panelManager

    /**
     * Sorts by usn in descending order, so the copy with the highest usn comes first; a null on
     * either side counts as equal.
     */
    class NoteUsnComparator : Comparator<NoteInfo> {
        override fun compare(lhs: NoteInfo?, rhs: NoteInfo?): Int {
            if (lhs != null && rhs != null) {
                return rhs.usn.compareTo(lhs.usn)
            }

            return 0
        }
    }

    /**
     * Does nothing unless auto backup to local is on, the device is a pad and this is the main
     * panel (mainPanelManager is null). Copies the note only when it is at least 21 usn ahead of
     * its newest backup, then trims the backup directory.
     */
    fun backupNote(notePath: String) {

        if (!panelManager.noteUserData.isAutoBackupToLocal) {
            return
        }

        synchronized(PanelManager.BACKUP_NOTE_DIR) {
            if (!PaintView.isPad() || panelManager.mainPanelManager != null) {
                return
            }
            val backupDir = File(PanelManager.BACKUP_NOTE_DIR)
            val backupDirPath = backupDir.absolutePath
            backupDir.mkdirs()

            XLog.dbg("backup:$notePath")
            if (notePath.length == 0) return
            val filer = File(notePath)
            if (filer.exists() == false) return

            val noteInfo: NoteInfo = panelManager.getNoteInfo(notePath) ?: return
            val noteName = FileUtils.getFileName(notePath)

            try {
                val result = ArrayList<NoteInfo>()

                var usn = -1L
                var resInfo: NoteInfo? = null

                // Collects every backup that shares the note's id and remembers the one with the
                // highest usn, starting from -1 so that even a usn of 0 is recorded.
                val files = NoteStore.syncNodeFiles(PanelManager.BACKUP_NOTE_DIR)
                var i = 0
                for (file in files) {
                    val info = panelManager.getNoteInfo(file)
                    // check id
                    if (info != null && info.id == noteInfo.id) {
                        info.notePath = file
                        result.add(info)
                        if (info.usn > usn) {
                            usn = info.usn
                            resInfo = info
                        }
                    }
                }

                // Keeps the two highest-usn backups of this note and permanently deletes the rest,
                // but only paths that NoteStore reports as backup notes. With five copies of usn
                // 9, 7, 5, 3 and 1, those with usn 5, 3 and 1 are removed.
                if (result.size >= 3) {
                    Collections.sort(result, NoteUsnComparator())
                    // delete extra notes
                    i = 2
                    val n = result.size
                    while (i < n) {
                        val path = result[i].notePath
                        if (NoteStore.isBackupNote(path)) {
                            NoteManager.noteDeleter.deleteNotePermanently(path)
                        }
                        i++
                    }
                }

                val bkNotePath1 = "$backupDirPath/${noteName}"

                // When no matching id with a positive usn was found, falls back to a backup with
                // the same file name in the backup directory.
                if (usn > 0L && resInfo != null) {
                    resInfo.notePath
                } else {
                    resInfo = panelManager.getNoteInfo(bkNotePath1)
                }


                // With no earlier backup the difference is taken as 1000, so the first backup
                // happens as soon as the note's usn passes 10. With note usn 50 and backup usn 25
                // the difference is 25, so a copy is made; with backup usn 35 it is 15, so no copy
                // is made.
                val usnDiff = if (resInfo != null) noteInfo.usn - resInfo.usn
                else 1000L
                if (usnDiff > 20L && noteInfo.usn > 10) {
                    // The copy gets the source note's id and is marked unsynced, so later scans
                    // match it by id and sync treats it as new.
                    val bkNotePath = panelManager.noteFileManager.copyNoteTo(notePath, backupDirPath, false)
                    if (bkNotePath != null && bkNotePath != notePath) {
                        val notePathInfo = panelManager.getNoteInfo(bkNotePath)
                        notePathInfo.id = noteInfo.id
                        notePathInfo.isSynced = false
                        panelManager.updateNoteInfo(notePathInfo, bkNotePath)
                    }
                }

                // The listing is taken after the possible copy, so a new backup counts toward the
                // cap.
                val files111 = NoteStore.syncNodeFiles(backupDirPath)

                // default backup count, raised while the backup dir stays under 200 MB
                var maxMsp = 30
                if (FileUtils.getTotalSizeOfFilesInDir(File(PanelManager.BACKUP_NOTE_DIR)) < 200 * 1024 * 1024L) {
                    maxMsp = 40
                }

                // Files are sorted oldest-modified first, and the first size minus cap entries are
                // deleted. With 45 files and a cap of 40, fn is 5 and the five oldest backups are
                // removed; with fewer files than the cap, fn is negative and the range is empty.
                val files1 = arrayOfNulls<File?>(files111.size)

                for (i in files111.indices) {
                    files1[i] = File(files111[i])
                }

                Arrays.sort<File?>(files1, java.util.Comparator { f1: File?, f2: File? ->
                    f1!!.lastModified().compareTo(f2!!.lastModified())
                })

                val fn = files1.size - maxMsp
                for (i in 0..<fn) {
                    val file = files1[i]
                    val fp = file?.absolutePath
                    if (fp != null) {
                        if (NoteStore.isBackupNote(fp)) {
                            NoteManager.noteDeleter.deleteNotePermanently(fp)
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("backup note")
            }
        }
    }

    /**
     * The startup cleanup keeps every directory that is the existing resource folder of a note in
     * the backup directory. It deletes any other listed directory only when NoteInfo.isResDir
     * accepts it.
     */
    override fun run() {
        XLog.dbg("Run backup thread")

        // 删除无用资源文件夹
        val dir = File(PanelManager.BACKUP_NOTE_DIR)
        if (dir.exists()) {
            try {
                // 清理
                val paths = NoteStore.syncNodeFiles(dir.absolutePath)
                val resDirs = FileUtils.listDirs(dir)
                for (path in paths) {
                    val info = panelManager.getNoteInfo(path)
                    if (info != null) {
                        val resDir: File = File(info.getResWithDir())
                        if (resDir.exists()) {
                            resDirs.remove(resDir.absolutePath)
                        }
                    }
                }
                for (file in resDirs) {
                    if (NoteInfo.isResDir(file)) {
                        XLog.dbg("delete unused: $file")
                        FileUtils.deleteDirectory(File(file))
                    }
                }
            } catch (e: Exception) {
                XLog.error("delete unsed", e)
            }
        }

        var index = 0
        var times = 0
        // Every exception in an iteration is swallowed, including an interrupt during sleep. The
        // loop therefore ends only when the manager is destroyed, when this panel stops being the
        // main one or when the context is null.
        while (!panelManager.isDestroy) {
            try {
                // Each pass sleeps five minutes, and from the second pass on it also flushes the
                // log to disk.
                if (index > 0) {
                    Thread.sleep(5 * 60 * 1000.toLong())
                    XLog.writeToDisk()
                } else {
                    Thread.sleep(5 * 60 * 1000.toLong())
                }
                ++index
                if (panelManager.mainPanelManager != null) {
                    break // 当前页非主页退出
                }

                XLog.dbg("backup###" + index + "@")

                PanelManager.notePool.clearUnused()
                PanelUtils.chs(panelManager.context, 1)

                // times is tested before it is incremented, so the first pass both reopens for
                // sync (every 2nd pass, only while syncing) and backs up (every 3rd pass).
                if (PanelManager.isInNoteDir(panelManager.notePath)) {
                    if (times % 2 == 0 && CloudSync.isSyncing()) {
                        CloudSync.openNote(panelManager, panelManager.getNotePath())
                    }

                    if (times % 3 == 0) {
                        var notePath = panelManager.getNotePath()
                        backupNote(notePath)
                    }
                }
                ++times
                // times has already been incremented here, so OCR indexing of all notes runs on
                // passes 1, 2, 9, 17, 25 and so on, in its own thread.
                if (times % 8 == 1 || times == 2) {
                    if (panelManager.noteUserData.isScanAll) {
                        Utils.runInNewThread { o: Any? ->
                            NoteOcrIndexer.updateAllNotesIndex(this.panelManager)
                        }
                    }
                }

                val context: Context = panelManager.context ?: break
                checkSignature(context)

                //delete images
                FileUtils.checkDirTimeAndDelete(File(PanelManager.TEMP_IMAGE_DIR), 10800000L)
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * Takes the first signing certificate and digests its bytes with the algorithm named by
         * the byte array. It formats the digest as uppercase, colon-separated two-digit hex, so
         * the byte values -1 and 10 become "FF:0A". It then compares the MD5 of that text with
         * three accepted values and finishes the context if it is an Activity and nothing matches.
         * Only the not-found and missing-algorithm exceptions are caught here.
         */
        fun checkSignature(context: Context) {
            try {
                val pm = context.packageManager
                val packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                val signature = packageInfo.signatures!![0]
                val key: ByteArray = signature.toByteArray()
                val byteArrayOf = byteArrayOf(83, 72, 65, 49)
                val ASCII = String(byteArrayOf)
                val localMessageDigest = MessageDigest.getInstance(ASCII)
                val publicKey = localMessageDigest.digest(key)
                val hexString = StringBuilder()

                for (i in publicKey.indices) {
                    val appendString = Integer.toHexString(0xFF and publicKey[i].toInt())
                        .uppercase(Locale.US)

                    if (appendString.length == 1) hexString.append("0")

                    hexString.append(appendString)

                    if (i < publicKey.size - 1) hexString.append(":")
                }

                val s = hexString.toString()
                val hash = Utils.getMD5(s)

                // NOTE: validate
                if (hash != "2bd8ba8b8aa5eb687b5999d920abda6a"
                    && hash != "2b373efe26cc01fe80edb5d7e3507aae"
                    && hash != "a92f1efdfe44d73c6ef461ae8df651ca"
                ) {
                    if (context is Activity) {
                        context.finish()
                    }
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            } catch (ignored: NoSuchAlgorithmException) {
            }
        }
    }
}
