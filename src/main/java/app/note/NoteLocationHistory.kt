/*
 * Keeps a back and forward history of note locations, at most 9 entries, for undo, redo and direct
 * jumps. cursor and savedCursor are read together: after add or redo the entry last shown sits at
 * cursor minus 1 and savedCursor is not above cursor, while after undo or jumpTo it sits at cursor
 * and savedCursor is higher. add, undo and redo use this to decide how far to move, and call
 * panelManager.updateNoteLocation after a change.
 */
package app.note

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteLocation
import com.obtenor.paint.utils.Utils

//页面位置历史记录
class NoteLocationHistory(val panelManager: PanelManager) {
    var locations: MutableList<NoteLocation> = mutableListOf()

    //当前位置
    var cursor = 0

    //上一次移动前的位置
    var savedCursor = 0

    fun add(location: NoteLocation) {
        if (location.noteId.length == 0) return

        if (locations.size > 0 && locations.get(locations.size - 1) == location) return

        // After an undo the shown entry is at cursor, so the new location goes right after it and
        // later entries are dropped; with [A, B, C], cursor 1 and savedCursor 3, adding D gives
        // [A, B, D] and cursor 3.
        if (savedCursor > cursor) {
            cursor++
        }
        if (cursor > locations.size) cursor = locations.size
        if (cursor < 0) cursor = 0

        //从当前位置添加位置记录, 覆盖下一步的记录
        locations.add(cursor, location);
        cursor++
        if (cursor != locations.size) {
            var idx = cursor;
            while (idx < locations.size) {
                locations.removeAt(idx)
            }

            cursor = locations.size
        }

        //历史位置
        while (locations.size >= 10) {
            // Reaching 10 entries drops the oldest, so 9 remain, and cursor shifts down with each
            // removal.
            locations.removeAt(0);
            cursor--;
        }

        savedCursor = cursor;

        //update ui
        panelManager.updateNoteLocation()
    }

    fun undo(): NoteLocation? {
        //保存退回的当前页面，确保一步能回到
        if (canUndo()) {
            //第一次退回记录
            if (cursor == locations.size) {
                // On the first undo after an add, the current page is appended when it differs
                // from the last entry, so a later redo can return to it.
                val curPage = panelManager.currentPage
                if (curPage != null) {
                    val curNote = NoteLocation()
                    val lastLoc = locations.get(locations.size - 1)
                    curNote.noteId = panelManager.note.noteInfo.id
                    curNote.pageId = curPage.pageId
                    curNote.shapeMatrix.set(panelManager.shapeMatrix)

                    if (lastLoc.noteId != curNote.noteId || lastLoc.pageId != curNote.pageId) {
                        curNote.name =
                            panelManager.noteName + "-" + if (curPage.getName2().length == 0) (panelManager.currentPageIndex + 1).toString() else curPage.getName2()
                        locations.add(curNote)
                    }
                }
            }

            // From [A, B] with cursor 2, an undo while on page C appends C, sets cursor to 1 and
            // returns B; a redo then sets cursor to 3 and returns C.
            if(savedCursor >= cursor){
                savedCursor = cursor
                cursor--; //第一步为退回的当前页面，跳过
            }
            else{
                savedCursor = cursor
                cursor -= 2 //pop出当前页面的位置记录
            }
            if (!Utils.isInListRange(cursor, locations)) return null
            val loc = locations.get(cursor)

            //update ui
            panelManager.updateNoteLocation()

            return loc
        }

        return null
    }

    fun canUndo(): Boolean {
        // The candidate is the entry before the one shown, whose index depends on which way the
        // last move went.
        var preUndoIdx = cursor - 1
        if (savedCursor < cursor) {
            preUndoIdx-- //前一个已经记录，再往前
        }

        if (preUndoIdx < 0 || preUndoIdx >= locations.size) return false

        return true
    }

    fun canRedo(): Boolean {
        var redoIdx = cursor
        if (savedCursor > cursor) {
            redoIdx++
        }

        if (redoIdx < locations.size && redoIdx >= 0) {
            return true
        }

        return false
    }

    fun redo(): NoteLocation? {
        if (canRedo()) {
            if(savedCursor <= cursor){
                savedCursor = cursor
                cursor++;
            }
            else{
                savedCursor = cursor
                cursor += 2
            }
            if(!Utils.isInListRange(cursor - 1, locations))return null
            val loc = locations.get(cursor - 1) //位置记录从0开始

            //update ui
            panelManager.updateNoteLocation()

            return loc
        }

        return null
    }

    //跳转到指定索引的位置记录
    fun jumpTo(idx: Int): NoteLocation? {
        if (!Utils.isInListRange(idx, locations)) return null

        val loc = locations.get(idx)
        // Leaves the cursors as after an undo, with the shown entry at cursor. Unlike undo and redo,
        // this does not call updateNoteLocation.
        savedCursor = idx + 1
        cursor = idx
        return loc
    }
}
