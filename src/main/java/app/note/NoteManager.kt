/*
 * Manages notes for one PanelManager: it saves, copies, deletes, creates and loads them, and
 * imports PDFs as document notes. importPdf builds its note through loadNewNoteFormat and then
 * newNoteFromInfo. It then adds one page per PDF page and saves the session through the panel's
 * note file manager. loadNote swaps the panel's active session with one taken from the shared
 * notePool or read from disk, and parks the outgoing session in the pool. The restoring and saving
 * flags keep loads and saves from overlapping. Deletion goes through one NoteDeleter shared by all
 * managers, which either moves a note to the recycle directory or removes it permanently.
 */
package app.note

import android.content.Context
import android.graphics.Color
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.DocPageIndex
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.clean
import app.ocr.NoteItem
import app.ocr.NoteStore
import app.ocr.PdfRenderer
import app.pdf.PdfPasswordException
import net.britefen.reader.R
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 笔记管理员类
 */
class NoteManager(val panelManager: PanelManager) {

    /**
     * Reads through to the panel manager on every access, so it always reflects the panel's
     * current context.
     */
    val context: Context
        get() = panelManager.context

    /**
     * Set while loadNote's main body runs and cleared in its finally block. isLoading reports it,
     * so a second load can wait for the first.
     */
    var restoring = AtomicBoolean(false)

    /**
     * Guards saveCurrentNote against overlapping calls: compareAndSet lets only one caller past
     * while a save is running.
     */
    val saving = AtomicBoolean(false)

    fun isSaving(): Boolean {
        return saving.get()
    }

    /**
     * Set to the requested path at the start of loadNote and to the loaded session's path once it
     * is installed. The deferred redraw task compares against it and stops if another load has
     * started since.
     */
    var currentNotePath = ""

    /**
     * 保存笔记
     */
    @Throws(Exception::class)
    fun saveCurrentNote(): Boolean {
        // When another save already holds the flag, this call returns true at once and saves
        // nothing.
        if (!saving.compareAndSet(false, true)) {
            return true
        }
        var result = false
        val path = panelManager.notePath
        try {
            saving.set(true)
            Utils.currentTime()
            // Saves the panel's active session to the panel's note path with an empty fourth
            // argument and returns NoteStore's result. The finally block releases the flag even
            // when saveNote throws.
            result = NoteStore.saveNote(panelManager, panelManager.note, path, "")
        } finally {
            saving.set(false)
        }
        return result
    }

    /**
     * Saves a given session to an explicit path without touching the saving flag, so it can run
     * while saveCurrentNote is in progress.
     */
    @Throws(Exception::class)
    fun saveNoteTo(note: NoteSession, path: String): Boolean {
        return NoteStore.saveNote(panelManager, note, path, "")
    }

    /**
     * 复制笔记
     */
    @Throws(IOException::class)
    fun copyNote(path: String, dest: String): String? {
        // Always passes true for newFileName, asking copyNoteTo for a new file name in the copy.
        return copyNoteTo(path, dest, true)
    }

    /**
     * Copies a source into destPath and returns the path written, or null on failure. An .ncc note
     * file is converted to the new format if needed, copied under a free name, registered in the
     * node index and queued for cloud upload. A directory is recreated under a free name and its
     * children are copied recursively. Any other file is copied byte for byte.
     */
    @Throws(IOException::class)
    fun copyNoteTo(path: String, destPath: String, newFileName: Boolean): String? {
        val curNote = File(path)

        if (!curNote.exists()) {
            XLog.dbg("source note is not exists: $path")
            return null
        }

        var result: String? = null
        val toFile = File(destPath)

        // The destination folder is created only when destPath is not itself a note path and does
        // not exist yet. A note path is treated as the target file, not as a folder.
        if (!PanelManager.isNotePath(destPath) && !toFile.exists()) {
            if (!toFile.mkdirs()) {
                XLog.dbg("dest is file and exists")
                return null
            }
        }

        val dirName = toFile.absolutePath

        // This localized string becomes the suffix for duplicate folder names below.
        val dumpString = context.resources.getString(R.string.copy_dump)

        if (curNote.isFile && path.endsWith(".ncc")) {
            if (!NoteStore.isNewNoteFormat(path)) {
                // Old-format notes are converted in place (third argument false) before copying,
                // and a failed conversion aborts the copy with null.
                if (!NoteStore.convertNote(panelManager, path, false)) {
                    return null
                }
            }

            // Into a directory the note keeps its own file name; otherwise destPath itself is the
            // target file.
            var target = if (toFile.isDirectory) {
                dirName + "/" + curNote.name
            } else {
                dirName
            }

            // On a name clash, up to 20 generated names are tried, stopping at the first that does
            // not exist. When destPath names a file, the generated name goes into that file's
            // parent directory.
            if (File(target).exists()) {
                for (i in 0..19) {
                    if (toFile.isDirectory) {
                        target = dirName + "/" + NoteStore.generateNoteFileName()
                    } else {
                        target = FileUtils.getParentPath(dirName) + "/" + NoteStore.generateNoteFileName()
                    }

                    if (!File(target).exists()) {
                        break
                    }
                }
            }

            // newFileName is passed through to NoteStore.copyNoteFile, and a false result aborts
            // the copy with null.
            if (!NoteStore.copyNoteFile(panelManager, curNote.absolutePath, target, newFileName)) {
                return null
            }

            // The copy is inserted into the node index at position 0 and queued for cloud upload
            // before its path is returned.
            NoteStore.insertFileToNode(target, 0)
            CloudSync.queueAddNote(panelManager, target)
            result = target
        } else if (curNote.isDirectory) {
            // listFiles returns null on an I/O error, and the empty-array fallback then yields an
            // empty copied folder.
            val files = curNote.listFiles() ?: arrayOf<File>()

            var target = dirName + "/" + curNote.name

            // On a clash the target becomes prefix+dump, where the prefix is Utils.getFileName of
            // the source plus "-". If that exists too, prefix+dump+"0", then "1", up to "9". For
            // example, when prefix+dump and prefix+dump+"0" both exist, the folder is copied to
            // prefix+dump+"1".
            if (File(target).exists()) {
                val prefix = Utils.getFileName(path) + "-"
                target = dirName + "/" + prefix + dumpString
                for (i in 0..9) {
                    if (File(target).exists()) {
                        target = dirName + "/" + prefix + dumpString + i
                    } else {
                        break
                    }
                }
            }

            val destDir = File(target)
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    return null
                }
            }

            // dir copy
            for (file in files) {
                // Resource directories are skipped. Each other child goes through copyNote, so
                // nested notes get their own conversion, renaming and sync. The first child that
                // fails makes the whole call return null, and children already copied stay in
                // place.
                if (!NoteInfo.isResDir(file.absolutePath)) {
                    if (copyNote(file.absolutePath, target) == null) {
                        return null
                    }
                }
            }

            result = destDir.absolutePath
        } else {
            // file copy
            val target = dirName + "/" + curNote.name

            // A nodes.json file is not copied; the path it would have had is returned as if it had
            // been.
            result = if ("nodes.json" == curNote.name) {
                return target
            } else {
                // Copy errors on plain files are swallowed and reported as a null result.
                try {
                    Utils.copyFile(curNote, File(target))
                    target
                } catch (e: Exception) {
                    // ignore
                    null
                }
            }
        }
        return result
    }

    /**
     * 删除笔记
     */
    fun deleteNote(notePath: String): Boolean {
        // Hands off to the shared NoteDeleter. It moves the note to the recycle directory, or
        // deletes it outright when it is already in backup or recycled.
        return noteDeleter.recycleNote(notePath, panelManager)
    }

    /**
     * 是否正在恢复笔记
     */
    fun isLoading(): Boolean = restoring.get()

    /**
     * Imports the PDF at pdfPath as a document note and returns the note's path, or null. The PDF
     * is opened once to test for a password. The note is then created, copying the PDF only when
     * it is unencrypted. The PDF is reopened, and for an encrypted file the user is asked for a
     * password and a decrypted copy is written. One page per PDF page is then built, the page
     * index saved and the note saved.
     */
    fun importPdf(pdfPath: String, noteDir: String, sync: Boolean, copyToImportDir: Boolean): String? {
        val sourceFile = File(pdfPath)
        if (!sourceFile.exists()) {
            return null
        }

        var toDir = noteDir

        // When copyToImportDir is set and noteDir lies outside the note directory, the note goes
        // to NOTE_FILE_DIR instead.
        if (copyToImportDir && !PanelManager.isInNoteDir(noteDir)) {
            toDir = PanelManager.NOTE_FILE_DIR
        }

        File(toDir).mkdirs()

        try {
            // An empty .nomedia file keeps Android's media scanner from indexing this folder. A
            // failure to create it is ignored.
            File("$toDir/.nomedia").createNewFile()
        } catch (ignore: Exception) {

        }

        // doc
        var note: NoteSession?

        XLog.dbg("import pdf")

        var doc: Document? = null
        try {
            var hasPassword = false

            // This open only probes for encryption, and the handle is closed straight away. A
            // PdfPasswordException marks the file as encrypted.
            try {
                var doc = PdfRenderer.openDocument(File(pdfPath), null)
                doc.close()
            } catch (e: PdfPasswordException) {
                hasPassword = true
            }

            val noteName = sourceFile.nameWithoutExtension

            // 加密的 pdf 先不复制, 解密后再写入
            note = loadNewNoteFormat(toDir, noteName, sourceFile.absolutePath, !hasPassword)

            // loadNewNoteFormat returns null when setup or note creation throws, which ends the
            // import.
            if (note == null) {
                XLog.error("new pdf note error")
                return null
            }

            doc = null

            try {
                // Second open. An unencrypted file opens directly here. For an encrypted one, doc
                // comes from the rewritten copy in the password branch.
                doc = PdfRenderer.openDocument(File(pdfPath), null)
            } catch (e: PdfPasswordException) {
                // A null or empty answer from the text query ends the import with null.
                val password = PanelPluginRegistry.queryText(panelManager, 1) ?: ""
                if (password.isEmpty()) {
                    return null
                }
                try {
                    panelManager.setBusy(true)
                    // The decrypted PDF is written to the note's own PDF path. On a false result
                    // or an exception, queryText is called with 0, the busy state is cleared and
                    // null is returned. On success the copy is opened with an empty password
                    // string.
                    if (!PdfRenderer.rewritePdfWithPassword(pdfPath, note.noteInfo.getPdfPath(),
                                    password)) {
                        PanelPluginRegistry.queryText(panelManager, 0)
                        panelManager.setBusy(false)
                        return null
                    }
                    doc = PdfRenderer.openDocument(File(note.noteInfo.getPdfPath()), "")
                } catch (ee: Exception) {
                    XLog.errorCurrent(ee)
                    PanelPluginRegistry.queryText(panelManager, 0)
                    panelManager.setBusy(false)
                    return null
                }
                // The password is recorded in the note info only after the decrypted copy has
                // opened.
                note.noteInfo.setPdfPassword(password)
            } catch (e: Exception) {
                // Any other open failure sends the freshly created note through deleteNote before
                // returning null.
                val path = note.notePath
                deleteNote(path)
                XLog.error("open pdf: $pdfPath", e)
                return null
            }

            if (doc == null) {
                panelManager.setBusy(false)
                return null
            }

            val pageCount = doc.getPageCount()
            XLog.dbg("pdf count: $pageCount")

            // page
            var info: Page = note.pages[0]
            // The first page comes from newNoteFromInfo. Its size is zeroed, then measured from
            // PDF page 0 through the async task runner. Its background is cleared, and any custom
            // background page is released before the page is named "1" and marked as an origin
            // document page.
            info.pageInfo!!.width = 0f
            info.pageInfo!!.height = 0f
            info.pageInfo!!.docIndex = 0
            info.pageInfo!!.backgroundMode = BackgroundType.empty.ordinal
            info.pageInfo!!.backgroundAssist = BackgroundAssist.nothing
            info.pageInfo!!.width = panelManager.asyncTaskRunner.getPageWidth(doc, 0, info)
            info.pageInfo!!.height = panelManager.asyncTaskRunner.getPageHeight(doc, 0, info)
            info.pageInfo!!.backgroundGridMovable = true
            info.setDocumentColor(Color.WHITE)
            val customPage = info.customBackgroundPage
            if (customPage != null) {
                customPage.release()
                info.customBackgroundPage = null
            }

            info.setName("1")
            info.pageInfo!!.type = NoteInfo.PageType.document
            info.pageInfo!!.backgroundColor = Color.WHITE
            info.pageInfo!!.docIndex = 0
            info.setNoteInfo(note.noteInfo)
            info.pageInfo!!.origin = true

            // Records each page's id, PDF page number and size. The index is written with
            // DocPageIndex.save before the document is closed.
            val pageIndex = DocPageIndex()
            pageIndex.pages.add(DocPageIndex.Info(info.getPageId(), 0, info.pageInfo!!.width,
                    info.pageInfo!!.height))

            // Adds the remaining pages. With pageCount 5, pageNumber runs from 1 to 4, giving
            // pages "2" to "5" with docIndex 1 to 4. A single-page PDF gives an empty range. Each
            // page is built from the previous one and left not ready with size -1, and that -1
            // size is also written into the index.
            for (pageNumber in 1..pageCount - 1) {
                info = Page(panelManager, info)
                info.pageInfo!!.type = NoteInfo.PageType.document
                info.pageInfo!!.backgroundGridMovable = true
                info.pageInfo!!.docIndex = pageNumber
                info.setDocumentColor(Color.WHITE)
                info.pageInfo!!.backgroundMode = BackgroundType.empty.ordinal
                info.setNoteInfo(note.noteInfo)
                info.pageInfo!!.origin = true
                info.setName("" + (pageNumber + 1))
                info.pageInfo!!.width = -1f
                info.pageInfo!!.height = -1f
                info.setReady(false)
                note.pages.add(info)

                pageIndex.pages.add(DocPageIndex.Info(info.getPageId(), pageNumber,
                        info.pageInfo!!.width, info.pageInfo!!.height))
            }

            XLog.dbg("save: " + pageIndex.pages.size + ", " + note.pages.size)
            DocPageIndex.save(note.noteInfo, pageIndex)
            doc.close()
        } catch (e: Exception) {
            XLog.error("import pdf", e)
            try {
                doc?.close()
            } catch (ignore: Exception) {
            }
            note = null
        }

        // load
        if (note == null) {
            panelManager.setBusy(false)
            return null
        }

        try {
            // The note is saved positioned at its first page. A save error is only logged, and the
            // path is still returned.
            note.noteInfo.pageIndex = 0
            panelManager.getNoteFileManager().saveNoteTo(note, note.notePath)
        } catch (e: Exception) {
            XLog.error("saveNote with import pdf", e)
        }

        panelManager.setBusy(false)
        return note.notePath
    }

    /**
     * 新建笔记
     */
    fun newNoteFromInfo(type: NoteInfo.NoteType, path: String, currentNote: NoteInfo?,
                        backgroundPath: String?, background: Boolean, uiThread: Boolean = true): NoteSession? {
        // Creates a new session in directory path with one page reset to type, saves it under a
        // generated file name, registers it and, with auto-sync on, queues it for upload. It
        // returns null only when the directory cannot be made or the background PDF cannot be
        // prepared. A backgroundPath turns the note into a document whose PDF is stored as a
        // hidden companion file, and the copy happens only when uiThread is true.
        val dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }

        // save old note

        try {
            // A dirty active note is saved first, and any error from that save is ignored.
            if (panelManager.isDirty) {
                saveCurrentNote()
            }
        } catch (ignore: Exception) {
        }

        // A call within 100 ms of the previous creation sleeps for one second first. lastOpenTime
        // lives in the companion, so this spacing applies across all NoteManager instances.
        if (Utils.currentTime() - lastOpenTime < 100) {
            Utils.sleep(1000)
        }

        lastOpenTime = Utils.currentTime()

        val oldPath = panelManager.notePath

        // The status message for the outgoing note path is sent on a separate thread.
        Utils.runInNewThread {
            panelManager.sendStatusMessage(oldPath)
        }

        val page = Page(panelManager)
        page.reset(type)
        val note = NoteSession()

        if (currentNote == null) {
            note.noteInfo = NoteInfo()
            note.noteInfo.type = type

            // Limited notes get a landscape A4 size: the A4 width becomes the height and the A4
            // height becomes the width.
            if (type == NoteInfo.NoteType.limited) {
                note.noteInfo.height = NoteInfo.A4_Page.width.toFloat()
                note.noteInfo.width = NoteInfo.A4_Page.height.toFloat()
            }
        } else {
            // The caller's NoteInfo is used directly, so the type, name, version and pageIndex
            // changes below also appear on the caller's object.
            note.noteInfo = currentNote
        }
        note.modified = true

        // load
        val newName = NoteStore.generateNoteFileName()
        var newPath = path + "/" + newName
        note.notePath = newPath
        // createResDir is called right after notePath is set on the session.
        note.noteInfo.createResDir()

        // Outside paper mode the page's background assist is turned off.
        if (!panelManager.isPaperMode(note.noteInfo)) {
            page.pageInfo!!.backgroundAssist = BackgroundAssist.nothing
        }

        if (note.noteInfo.name.isEmpty()) {
            note.noteInfo.name = context.getString(R.string.no_title)
        }

        note.noteInfo.version = NoteInfo.NoteVersion.base
        note.pages.add(page)
        note.noteInfo.pageIndex = 0

        val newFile = File(newPath)
        try {
            // Errors while creating the empty note file are ignored; newPath then stays in its
            // non-absolute form.
            newFile.parentFile!!.mkdirs()
            newFile.createNewFile()
            newPath = newFile.absolutePath
        } catch (e: Exception) {
        }

        if (backgroundPath != null) {
            // The PDF sits beside the note as ".<name>.pdf". For a note "/d/n1.ncc" in "/d" this
            // is "/d/.n1.pdf", the same hidden companion deleteNotePermanently removes.
            val pdfPath = path + "/." + FileUtils.getFileNameWithoutSuffix(newPath) + ".pdf"
            val toFile = File(pdfPath)

            try {
                FileUtils.checkAndCreateParent(toFile)
                toFile.createNewFile()

                // With uiThread false, only an empty file is created here, and importPdf writes
                // the decrypted content into it later.
                if (uiThread) {
                    Utils.copyFile(File(backgroundPath), toFile)
                }
            } catch (e: Exception) {
                XLog.error("copy pdf", e)
                return null
            }

            // The note becomes a document note, and only the PDF's file name is stored, not its
            // full path.
            note.noteInfo.type = NoteInfo.NoteType.document
            note.noteInfo.pdf = toFile.name
        }

        try {
            note.modified = true
            // The note is saved to disk immediately. A save error is logged and the session is
            // still returned.
            NoteStore.saveNote(panelManager, note, newPath, "")
        } catch (e: Exception) {
            XLog.error("saveNote", e)
        }

        XLog.dbg("new note: " + newPath + " @ " + note.noteInfo.name)

        // The new file is always inserted at position 0 of the node index. Cloud upload and the
        // text-flag notice happen only when auto-sync is enabled, and the flag tells whether a PDF
        // background was given.
        NoteStore.insertFileToNode(newPath, 0)

        if (panelManager.noteUserData.isAutoSyncNote) {
            CloudSync.queueAddNote(panelManager, newPath)
            PanelPluginRegistry.notifyTextFlag(panelManager, newPath, backgroundPath != null)
        }

        return note
    }

    /**
     * 新建笔记
     */
    fun createNote(type: NoteInfo.NoteType, path: String, currentNote: NoteInfo?, background: Boolean): NoteSession? {
        // Creates a plain note without a background PDF, leaving uiThread at its default of true.
        return newNoteFromInfo(type, path, currentNote, null, background)
    }

    /**
     * Wraps newNoteFromInfo for PDF documents. It builds a document-type NoteInfo named name and
     * passes doc as the background, with copyPdf deciding whether the PDF is copied now. Any
     * exception from these steps is logged and yields null.
     */
    fun loadNewNoteFormat(path: String, name: String, doc: String, copyPdf: Boolean): NoteSession? {
        val f = File(path)
        try {
            f.parentFile!!.mkdirs()
            f.createNewFile()

            val info = NoteInfo()
            info.type = NoteInfo.NoteType.document
            info.name = name
            val note = newNoteFromInfo(NoteInfo.NoteType.limited, path, info,
                    doc, false, copyPdf)
            return note

        } catch (e: Exception) {
            XLog.error("newNote", e)
        }

        return null
    }

    /**
     * 恢复笔记
     */
    fun openNote(path: String, password: String = ""): Boolean {
        // Loads with reLoad false, so a note already open in another panel is refused.
        return loadNote(path, false, password)
    }

    /**
     * Makes the note at path the panel's active note and returns true on success. The finally
     * block clears the busy and restoring flags on every exit, early returns included. Work that
     * would block the switch is done elsewhere: the previous note is saved and the redraw and PDF
     * catalog steps run on background threads.
     */
    fun loadNote(path: String, reLoad: Boolean, password: String): Boolean {
        var password = password
        try {
            // 侧找无边界不支持加载笔记
            if (panelManager.isSidePanelManager) {
                return false
            }

            // Waits at most 20 × 50 ms, about one second, for a running load to finish, then
            // continues regardless.
            var maxTry = 20

            while (isLoading() && maxTry > 0) {
                Utils.sleep(50)
                --maxTry
            }

            panelManager.setBusy(true)
            panelManager.stopReDrawBitmap()
            panelManager.setStopDrawBackground2(true)
            restoring.set(true)

            XLog.dbg("restoreNote: $path")
            val file = File(path)

            if (!file.exists()) {
                XLog.dbg("file not exists")
                return false
            }

            if (!reLoad) {
                // Compares absolute paths across all panel instances, so one file is not open in
                // two panels. A reload skips this check.
                val panel = PanelManager.instances.firstOrNull {
                    it != panelManager && File(it.notePath).absolutePath == file.absolutePath
                }
                if (panel != null) {
                    XLog.error("already open: $path")
                    return false
                }
            }

            currentNotePath = path
            val oldPath = panelManager.notePath

            panelManager.unselectAll()
            var oldNote: NoteSession? = null

            // A pooled session for the target path; here it only chooses the status-message
            // threshold below.
            oldNote = PanelManager.notePool.findNote(path)

            if (panelManager.isDirty) {
                val toSave = panelManager.note
                // The outgoing session is captured before panelManager.note is replaced, so the
                // delayed background save still writes the right note.
                Utils.runInNewThread(50) {
                    panelManager.getNoteFileManager().saveNoteTo(toSave, toSave.notePath)
                }
            }

            if (oldPath != file.absolutePath) {
                if (oldNote == null) {
                    // The status message for the old path is sent when usn minus lastModified
                    // exceeds 2 if the target is not pooled, or exceeds 80 if it is. With usn 50
                    // and lastModified 47 the difference is 3, so the message goes out only when
                    // the target is not pooled.
                    if (panelManager.noteInfo.getUsn() - panelManager.note.lastModified > 2) {
                        Utils.runInNewThread(100) {
                            panelManager.sendStatusMessage(oldPath)
                        }
                    }
                } else {
                    if (panelManager.noteInfo.getUsn() - panelManager.note.lastModified > 80) {
                        Utils.runInNewThread(50) {
                            panelManager.sendStatusMessage(oldPath)
                        }
                    }
                }
            }

            if (NoteStore.hasPassword(path)) {
                // Keeps prompting while NoteStore.needsPassword rejects the current password. A
                // null or empty answer cancels the load.
                while (!NoteStore.needsPassword(path, password)) {
                    val input = PanelPluginRegistry.queryText(panelManager, 0)
                    if (input == null || input.isEmpty()) {
                        return false
                    }
                    password = input
                }
            }

            val info = panelManager.getNoteInfo(path) ?: return false
            XLog.dbg("note: " + info.getName())

            // 云端无文件, 先下载
            if (info.isCloudFile) {
                XLog.dbg("is cloud file")
                // A cloud-only note is downloaded to path first, keyed by the path with the note
                // directory removed. Being offline or a failed download aborts the load.
                if (!CloudSync.isOnline(panelManager.context)) {
                    return false
                }

                val noteId = PanelManager.removeNoteDir(path)
                if (!CloudSync.downloadNote(panelManager, noteId, path, CloudSync.SyncMode.download)) {
                    XLog.dbg("download note error")
                    return false
                }
            }

            panelManager.setStopDrawBackground2(true)
            panelManager.adjustPage = -1
            panelManager.cancelMoveAnimation()
            panelManager.stopReDrawBitmap()

            // Stops material rendering: i starts at 50 and the loop breaks once it drops below 0.
            // That allows at most 52 sleeps of 10 ms, about half a second, before resetRender.
            var i = 50

            if (panelManager.getMaterialRender().isRendering()) {
                panelManager.getMaterialRender().stopRender()
                while (panelManager.getMaterialRender().isRendering()) {
                    panelManager.getMaterialRender().stopRender()
                    Utils.sleep(10)
                    panelManager.getMaterialRender().stopRender()
                    if (i < 0) {
                        break
                    }
                    --i
                }
                panelManager.getMaterialRender().resetRender()
            }

            // new note
            val oldNode = panelManager.note
            // A blank session with an empty path means "not found". A pooled session replaces it;
            // otherwise unused pool entries are cleared and the note is read from disk.
            var newNote = NoteSession()
            newNote.notePath = ""

            val cached = PanelManager.notePool.findNote(path)
            if (cached != null) {
                newNote = cached
            }

            if (newNote.notePath.isEmpty()) {
                PanelManager.notePool.clearUnused()

                val loaded = NoteStore.openNote(panelManager, path, password)
                if (loaded == null) {
                    return false
                }
                newNote = loaded
            }

            try {
                PanelPluginRegistry.notifyText(panelManager, path)
            } catch (ignore: Exception) {
            }

            // The current location is pushed onto the history before the switch.
            val currentLocation = panelManager.getCurrentLocation()
            if (currentLocation != null) {
                panelManager.locationHistory.add(currentLocation)
            }

            // save old note
            val oldPages = panelManager.note.pages
            // The incoming session is taken out of the pool while it is active, and the outgoing
            // one is added, so switching back can reuse it.
            PanelManager.notePool.removeNote(newNote.notePath)
            PanelManager.notePool.addNote(panelManager.note)

            panelManager.setPageLoader(newNote)
            newNote.noteInfo.pageIndex2 = newNote.noteInfo.pageIndex
            // lastModified is set equal to usn, so the difference used by the status-message check
            // starts at zero for this session.
            newNote.lastModified = newNote.noteInfo.getUsn()

            panelManager.loadNote(path)

            panelManager.setVersion(newNote, PanelManager.CURRENT_NOTE_VERSION)
            NoteItem.reset()

            panelManager.scrollHelper.updateZoomScale(2.0f)

            if (panelManager.isContinuousFixedPages) {
                panelManager.continuousPageInfo.clear()
            }

            val pageIndex = newNote.noteInfo.pageIndex
            // The page index is set to -1 before the page-changed notice and setPageIndexInternal
            // move the view to the saved pageIndex.
            panelManager.currentPageIndex = -1

            panelManager.notifyNotePageChanged(true)
            panelManager.drawHandler.setPageIndexInternal(pageIndex, false, false, false)
            panelManager.setDirty(false)
            panelManager.clearBoardAction(pageIndex)
            panelManager.setLockWrite(false)

            // reset screen cache of materials

            if (panelManager.isPdfPageMode) {
                // In PDF page mode only the current page is preloaded. The flag passed is
                // allowDraw for vertical swiping and allowErase otherwise.
                val screenIndex = PanelManager.PageInScreen()
                screenIndex.first = panelManager.currentPageIndex
                screenIndex.last = panelManager.currentPageIndex
                panelManager.scrollHelper.preloadPageInScreen(screenIndex,
                        if (panelManager.actualSwipeVertical()) panelManager.allowDraw
                        else panelManager.allowErase)
            }

            panelManager.autoSaveThread.averageTime = 0f
            panelManager.autoSaveThread.count = 0
            currentNotePath = newNote.notePath

            // This deferred redraw returns early if currentNotePath no longer matches, meaning a
            // newer load has started. Otherwise it centres a page narrower than the view, resets
            // the shape matrix, clears the canvases and material cache, preloads the current page
            // and redraws.
            Utils.runInNewThread(8) {
                if (currentNotePath != newNote.notePath) {
                    return@runInNewThread
                }

                if (PanelManager.isFixedPageMode(newNote.noteInfo)
                        && panelManager.currentPage != null) {
                    val pageWidth = panelManager.drawHandler.getPageWidth(panelManager.currentPage!!)
                    if (panelManager.toScreenWidth(pageWidth) < panelManager.width) {
                        panelManager.suitPageToCenter(panelManager.currentPageIndex)
                    }
                }

                panelManager.getShapeMatrix().checkAndReset()

                if (panelManager.isFixedPageMode()) {
                    panelManager.currentPage?.ensureBitmap()
                }
                // 重绘画板
                panelManager.handleScrollStateChanged()

                // 清除画布和背景后重新绘制
                panelManager.canvas?.clean()

                panelManager.backgroundCanvas?.clean()

                panelManager.getMaterialRender().clearCache()
                panelManager.getScrollHelper().requestPreload(newNote.noteInfo.pageIndex)
                panelManager.reDrawBackground()
                panelManager.reDraw( /*wait=*/false)
                panelManager.drawScreen()

                // With linked zoom, the side panel is synced on the UI thread at scale 3 using the
                // note's stored zoom offsets.
                if (panelManager.sidePanelManager != null && panelManager.isLinkZoom) {
                    Utils.runInUIThread(1) {
                        SidePanelSync.helper.syncSidePanel(panelManager, panelManager.sidePanelManager!!, 3f,
                                newNote.noteInfo.zoomOffsetX, newNote.noteInfo.zoomOffsetY)
                    }
                }
            }
            if (panelManager.isDocumentNote) {
                // The PDF catalog is read from its cached JSON file. If the file is missing or
                // unreadable, it is built from the first operation and written back, and write
                // errors are ignored. The result, possibly null, is stored on the session.
                Utils.runInNewThread(1) {
                    // 检查目录缓存
                    val catalogPath = newNote.noteInfo.getPdfCatalog()
                    var result: PdfCatalog? = null
                    try {
                        result = Utils.stringToGson(Utils.readFromFile(catalogPath),
                                PdfCatalog::class.java) as PdfCatalog
                    } catch (ignore: Exception) {
                    }

                    if (result == null) {
                        val document = newNote.operations.firstOrNull()
                        if (document != null) {
                            result = PdfRenderer.buildCatalog(document)
                            try {
                                Utils.writeToFile(catalogPath, Utils.gsonToString(result))
                            } catch (e: Exception) {

                            }
                        }
                    }

                    newNote.pdfCatalog = result
                }
            }

            // page scale
            XLog.dbg("#### scale: " + panelManager.currentPage?.getShapeMatrix()?.scaleX)

            PanelUtils.dumpBriefMemory2(context)

            panelManager.scrollHelper.clearPageIndexes()

            panelManager.refreshPanels( /*refresh=*/false)

            // Records the new path together with the previous one after the panels are refreshed.
            panelManager.getScrollHelper().recordPath(newNote.notePath, oldPath)
        } catch (e: Exception) {
            // Any exception during the load is logged and reported as false; the finally block
            // still clears the flags.
            XLog.error("loadNote", e)
            return false
        } finally {
            panelManager.setBusy(false)
            restoring.set(false)
        }

        return true
    }

    /**
     * 删除笔记的工具实现
     */
    class NoteDeleter {
        /**
         * 将笔记移动到回收站
         * 如果父目录是回收站, 则直接删除
         *
         * @param notePath
         * @return 是否删除成功
         */
        fun recycleNote(notePath: String, manager: PanelManager): Boolean {
            // Refuses the note root directories and missing paths. Items already in backup or
            // recycled are deleted permanently. A note file gets its original path stored in its
            // info and is moved into the recycle directory. Anything else is moved as a directory,
            // and deleted outright if the move fails. On success the panel's note name is cleared
            // if this was the active note, the node entry is removed and a cloud deletion is
            // queued.
            XLog.dbg("deleteNote:$notePath")

            val curNote = File(notePath)
            val pathName = curNote.absolutePath

            if (pathName == File(PanelManager.NOTE_FILE_DIR).absolutePath || pathName == File(PanelManager.NOTE_DIR).absolutePath) {
                // 不能删除笔记跟目录
                return false
            }

            var deleted = false
            var error: IOException? = null
            // Read before the move, since afterwards nothing exists at this path to check.
            val isDir = curNote.isDirectory

            if (!curNote.exists()) {
                return false
            }

            try {
                if (PanelManager.inBackup(pathName)) {
                    return deleteNotePermanently(pathName)
                }

                if (PanelManager.inRecycled(pathName)) {
                    return deleteNotePermanently(pathName)
                }

                File(PanelManager.RECYCLED_NOTE_DIR).mkdirs()

                if (curNote.isFile) {
                    val info = manager.getNoteInfo(pathName)
                    if (info != null) {
                        // The original location is stored and saved into the note info before the
                        // file leaves its folder.
                        info.setOriginalPath(pathName)
                        manager.updateNoteInfo(info, pathName)
                    }

                    NoteStore.moveNoteFile(manager, curNote.absolutePath,
                            PanelManager.RECYCLED_NOTE_DIR!!)
                    deleted = true
                }
            } catch (e: IOException) {
                error = e
            }

            // Reached when nothing was moved and no IOException occurred, which is the directory
            // case. If moveDirectory throws, the directory is deleted instead.
            if (!deleted && error == null) {
                try {
                    FileUtils.moveDirectory(curNote, File(PanelManager.RECYCLED_NOTE_DIR + "/" + curNote.name))
                    deleted = true
                } catch (e: Exception) {
                    try {
                        FileUtils.deleteDirectory(curNote)
                        deleted = true
                    } catch (e1: IOException) {
                        error = e1
                    }
                }
            }

            if (!deleted) {
                XLog.error("delete: $pathName", error)
                return false
            }

            if (pathName == manager.notePath) {
                XLog.dbg("delete current")
                manager.setNoteName("")
            }

            NoteStore.removeFileFromNode(pathName)

            // Directory deletions are queued with a trailing slash, so "/notes/work" is queued as
            // "/notes/work/".
            if (isDir && !pathName.endsWith("/")) {
                CloudSync.queueDeleteNote(manager, pathName + "/")
            } else {
                CloudSync.queueDeleteNote(manager, pathName)
            }
            return true
        }

        /**
         * 彻底删除笔记
         *
         * @param notePath
         * @return 是否删除成功
         */
        fun deleteNotePermanently(notePath: String): Boolean {
            // Removes a note without using the recycle directory, with the same guards for the
            // root directories and missing paths. Note files take their companion files with them,
            // other files use File.delete, and directories are removed recursively. An IOException
            // is logged and returns false.
            val curNote = File(notePath)
            val pathName = curNote.absolutePath

            if (pathName == File(PanelManager.NOTE_FILE_DIR).absolutePath || pathName == File(PanelManager.NOTE_DIR).absolutePath) {
                // 不能删除笔记跟目录
                return false
            }

            if (!curNote.exists()) {
                return false
            }

            try {
                File(PanelManager.RECYCLED_NOTE_DIR).mkdirs()

                if (curNote.isFile) {
                    // Note files also take their companion files with them: "<name>.pdf" in the
                    // same directory, the hidden ".<name>.pdf" beside it, each PDF's OCR file (PDF
                    // path plus OCR suffix), and the resource directory. For example, "/d/a.ncc"
                    // also removes "/d/a.pdf" and "/d/.a.pdf".
                    if (PanelManager.isNoteFile(curNote)) {
                        FileUtils.deleteFile(curNote)
                        // 删除笔记关联的 pdf、ocr 文件和资源目录
                        val fileName = FileUtils.getFileNameWithoutSuffix(notePath)
                        val parent = FileUtils.getParentPath(notePath)
                        val pdf = File(parent + "/" + fileName + ".pdf")
                        FileUtils.deleteFile(pdf)
                        val ocr = File(pdf.absoluteFile.toString() + PanelManager.OCR_FILE_SUFFIX)
                        FileUtils.deleteFile(ocr)
                        val hiddenPdf = File(parent + "/." + fileName + ".pdf")
                        FileUtils.deleteFile(hiddenPdf)
                        FileUtils.deleteFile(File(hiddenPdf.absoluteFile.toString() + PanelManager.OCR_FILE_SUFFIX))
                        // The note's resource directory is deleted last.
                        val resDir = NoteInfo.getResDir(notePath)
                        FileUtils.deleteDirectory(File(resDir))
                    } else {
                        curNote.delete()
                    }
                } else {
                    FileUtils.deleteDirectory(curNote)
                }

                return true
            } catch (e: IOException) {
                XLog.error("delete: $notePath", e)
                return false
            }
        }
    }

    companion object {

        /**
         * Time of the most recent note creation, shared by every NoteManager and read by
         * newNoteFromInfo to space out creations.
         */
        @JvmField
        var lastOpenTime: Long = 0

        /**
         * One deleter instance serves every NoteManager through deleteNote.
         */
        @JvmField
        val noteDeleter = NoteDeleter()
    }
}
