/*
 * Finds note files whose name contains the keyword, then, unless only titles are wanted, adds
 * notes whose indexed page text matches. Paths are collected in order without duplicates. The
 * optional listener receives each note's info and can stop the search early by returning true, in
 * which case the paths found so far are returned.
 */
package app.note

import app.ocr.NoteStore
import app.search.SearchNote
import app.search.SearchNotePage
import com.britefen.search.NoteSearch
import com.obtenor.paint.core.PanelManager
import java.io.File
import java.util.regex.Pattern

/**
 * 先按笔记名匹配笔记文件，非仅标题模式时再通过全文索引查找所在笔记的路径。
 */
object NoteSearcher {
    @JvmStatic
    fun searchNotes(
        panelManager: PanelManager,
        srcPath: String,
        keyword: String,
        listener: PanelManager.OnSearchNoteListener?,
        matchByTitleOnly: Boolean
    ): List<String> {
        val root = File(srcPath)
        val result = ArrayList<String>()
        // Pattern.quote makes the keyword literal, so "a.b" matches the name "xa.bx" but not
        // "axb". The match is case-sensitive.
        val regex = Pattern.compile(".*" + Pattern.quote(keyword) + ".*")
        // srcPath only decides whether the title scan runs. The files scanned come from the
        // panel's note directory.
        if (root.isDirectory) {
            val files = NoteStore.listNoteFilesRecursive(File(PanelManager.getNoteFileDir()))
            if (files != null) {
                val directories = ArrayList<File>()
                for (entry in files) {
                    if (PanelManager.isNoteFile(entry)) {
                        val info = NoteStore.readNoteInfoFromPath(entry.absolutePath)
                        if (info != null && regex.matcher(info.getName()).matches()) {
                            result.add(entry.absolutePath)
                            if (listener != null && listener.onFound(info)) {
                                return result
                            }
                        }
                    } else if (entry.isDirectory) {
                        directories.add(entry)
                    }
                }
            }
            if (matchByTitleOnly) return result
        }
        val context = panelManager.getContext()
        val noteSearch = NoteSearch.getOrCreate(context)
        // The keyword is wrapped in % wildcards for a contains-style match on indexed page text.
        val lessonPages: List<SearchNotePage> = noteSearch.pageDao.getSearchNotePages("%$keyword%")
        if (matchByTitleOnly || lessonPages.isEmpty()) return result
        // Several matching pages can belong to one note, so each path is added only once.
        for (lessonPage in lessonPages) {
            val nid = lessonPage.nid
            val containingNote: SearchNote? = noteSearch.pageDao.getSearchNote(lessonPage.nid)
            if (containingNote != null) {
                var path = containingNote.path ?: ""
                var selected = ""
                // 索引中的路径已失效时，按笔记 id 重新定位
                if (path.length > 0 && !File(path).exists()) {
                    // An exception while relocating clears the path, so that note is skipped. When
                    // no note is found, the old path is kept.
                    path = try {
                        NoteStore.findNoteById(nid) ?: path
                    } catch (e: Exception) {
                        ""
                    }
                }
                if (!result.contains(path)) {
                    selected = path
                }
                if (selected.isNotEmpty() && !result.contains(selected)) {
                    result.add(selected)
                    if (listener != null) {
                        val info = NoteStore.readNoteInfoFromPath(selected)
                        if (info != null && listener.onFound(info)) {
                            break
                        }
                    }
                }
            }
        }
        return result
    }
}
