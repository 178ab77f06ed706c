/*
 * Resolves each MaterialLink to a note, a page and a material, and later marks the touched pages
 * and notes as changed. Construction runs loadEntries. For each link it looks for the note in
 * three places: the panel's current note, the listed documents, and a panelManager search. It
 * caches every hit by id. A link that fails at any stage still leaves a partly filled entry.
 * applyChanges works only on the entries from the last loadEntries call: it bumps usn on pages and
 * notes, saves opened notes, and discards page state held in pooled notes.
 */
package excerpt

import app.diagnostics.UniqueArrayList
import app.diagnostics.logException
import app.doc.DocInfo
import app.doc.DocResInfo
import app.doc.NoteDocInfo
import app.note.NoteSession
import app.note.findMaterialById
import app.note.findNoteById
import app.note.findPageInNote
import app.note.findPageInStorage
import app.ocr.NoteStore
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.user.NoteStorageInfo
import java.io.File

class ShapeToolBatchFinder(
    private val excerptSource: ShapeToolExcerptSource,
    private var materialLinks: List<MaterialLink>,
    private var docInfoToFind: List<DocInfo>
) {
    /**
     * Replaced as a whole by loadEntries. The init block fills it before any other method can run.
     */
    private var entries: List<ShapeToolPath> = emptyList()

    init {
        loadEntries()
    }

    /**
     * Entries whose lookup stopped before a material was found are skipped.
     */
    fun getMaterials(): List<Material> {
        val list = UniqueArrayList<Material>()
        for (entry in entries) {
            val material = entry.material ?: continue
            list.add(material)
        }
        return list.snapshot()
    }

    fun getEntries(): List<ShapeToolPath> {
        return entries
    }

    fun hasEntries(): Boolean {
        return entries.isNotEmpty()
    }

    /**
     * Without a panelManager nothing is bumped, saved or discarded.
     */
    fun applyChanges() {
        val panelManager = excerptSource.panelManager ?: return

        val modifiedNotes = UniqueArrayList<NoteSession>()
        val modifiedPages = UniqueArrayList<Page>()
        for (entry in entries) {
            val note = entry.note
            val noteInfo = entry.noteInfo
            val page = entry.page ?: continue
            if (note == null && noteInfo == null) {
                continue
            }
            // An entry resolved only from a storage file has no NoteSession, so its page is bumped
            // but no note is saved for it.
            if (note != null) {
                modifiedNotes.add(note)
            }
            modifiedPages.add(page)
        }

        for (page in modifiedPages) {
            // For example, usn 4 becomes 5. Each page is bumped once even when several entries
            // point to it.
            page.usn = page.usn + 1
            page.setReady(true)
        }

        for (note in modifiedNotes) {
            note.noteInfo.usn = note.noteInfo.usn + 1
            note.modified = true
            // Each note collected above is saved with its usn already raised.
            NoteStore.saveNote(panelManager, note, note.notePath, "")
        }

        // Pages of notes held open in the pool drop their stale state.
        for (entry in entries) {
            entry.noteInfo ?: continue
            // The note is looked up in the pool by notePath. Only the page with the same pageId
            // has its changes discarded.
            val note = PanelManager.notePool.findNote(entry.noteInfo!!.notePath) ?: continue
            val pageId = entry.page?.pageId ?: continue
            val page = note.pages.firstOrNull { it.pageId == pageId } ?: continue
            page.discardChanges()
        }
    }

    fun loadEntries() {
        val panelManager = excerptSource.panelManager
        val materialLinks = materialLinks
        val docInfos = docInfoToFind

        val entries = UniqueArrayList<ShapeToolPath>()
        // Lookups are cached by note, page and material id across links.
        val notes = LinkedHashMap<String, NoteSession>()
        // Holds notes that could be read from storage but not opened, as info and storage info
        // pairs.
        val noteInfos = LinkedHashMap<String, Pair<NoteInfo, NoteStorageInfo>>()
        val pages = LinkedHashMap<String, Page>()
        // Maps a material id to the found Material and its index in the page.
        val materials = LinkedHashMap<Int, Pair<Material, Int>>()

        for (link in materialLinks) {
            // A note id that was already resolved reuses the cached session or info and skips
            // every search below.
            var note = notes[link.noteId]
            var noteInfo = noteInfos[link.noteId]
            val entry = ShapeToolPath()
            // The entry is added before any lookup, so a link that fails midway still leaves an
            // entry with only some fields set.
            entries.add(entry)

            fun onNoteFound(n: NoteSession) {
                note = n
                notes[link.noteId] = n
            }

            fun onNoteFileFound(nInfo: NoteInfo, nStorageInfo: NoteStorageInfo) {
                // If opening fails, the error is logged and the info pair is kept, so the page can
                // still be searched in storage.
                val openedNote = try {
                    NoteStore.openNote(panelManager, nInfo.notePath, "")
                } catch (e: Exception) {
                    logException(e, "ShapeToolBatchFinder onNoteFoundInFile nccPath=${nInfo.notePath}")
                    null
                }
                if (openedNote != null) {
                    onNoteFound(openedNote)
                } else {
                    val pair = Pair(nInfo, nStorageInfo)
                    noteInfo = pair
                    noteInfos[link.noteId] = pair
                }
            }

            // First stage: use the panel's current note if its id matches.
            if (note == null && noteInfo == null) {
                val currentNote = panelManager?.note
                val currentNoteId = currentNote?.noteInfo?.id
                if (currentNote != null && currentNoteId == link.noteId) {
                    onNoteFound(currentNote)
                }
            }

            val docWindow = excerptSource.readingData
            val currentDocInfo = docWindow?.getCurrentDocInfo()

            // Second stage: check documents other than the current one whose name is a note path
            // different from the panel's own. The loop keeps going after a match.
            if (note == null && noteInfo == null) {
                for (docInfo in docInfos) {
                    if (docInfo == currentDocInfo) {
                        continue
                    }
                    if (docInfo !is DocResInfo && docInfo !is NoteDocInfo) {
                        continue
                    }
                    val path = docInfo.getName()
                    if (path.isEmpty() || path == panelManager?.notePath || !PanelManager.isNotePath(path)) {
                        continue
                    }
                    val nInfo = NoteStore.readNoteInfoFromPath(path)
                    val nStorageInfo = NoteStore.readNoteStorageInfoFromFile(File(path))
                    if (nInfo != null && nInfo.id == link.noteId && nStorageInfo != null) {
                        onNoteFileFound(nInfo, nStorageInfo)
                    }
                }
            }

            // Third stage: a panelManager search, which may return an open note or storage info.
            if (note == null && noteInfo == null && panelManager != null) {
                panelManager.findNoteById(
                    link.noteId,
                    onNoteFound = { _, nnote ->
                        onNoteFound(nnote)
                    },
                    onStorageFound = { _, nInfo, nInfoFile ->
                        onNoteFileFound(nInfo, nInfoFile)
                    }
                )
            }

            entry.note = note
            // The note's own info is preferred. If neither a note nor info was found, the entry
            // keeps only a null note and the link is dropped.
            entry.noteInfo = note?.noteInfo ?: noteInfo?.first ?: continue

            // Pages are cached by pageId alone, across all notes.
            var page = pages[link.pageId]
            fun onPageFound(p: Page) {
                page = p
                pages[link.pageId] = p
            }

            if (page == null) {
                // An opened note is searched in memory. Otherwise the page is read through the
                // stored note info.
                if (note != null && panelManager != null) {
                    panelManager.findPageInNote(note!!, link.pageId, ::onPageFound)
                } else if (noteInfo != null && panelManager != null) {
                    panelManager.findPageInStorage(noteInfo!!.first, noteInfo!!.second, link.pageId, ::onPageFound)
                }
            }

            val foundPage = page ?: continue
            entry.page = foundPage

            // Material lookups are cached by material id, so a repeated id reuses the first
            // Material and index found.
            var selection = materials[link.materialId]
            fun onMaterialFound(m: Material, idx: Int) {
                val selectionPair = Pair(m, idx)
                selection = selectionPair
                materials[link.materialId] = selectionPair
            }
            if (selection == null) {
                foundPage.findMaterialById(link.materialId, ::onMaterialFound)
            }

            val foundSelection = selection ?: continue
            val material = foundSelection.first
            val materialIndex = foundSelection.second

            entry.material = material
            entry.materialIndex = materialIndex
        }

        // The new list replaces the previous entries in one assignment.
        this.entries = entries.snapshot()
    }
}
