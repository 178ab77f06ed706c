package app.ocr

import com.obtenor.paint.gson.NoteInfo

/** What [NoteStore.readNoteHeader] reads from the head of a .ncc file. */
class NoteHeadInfo {
    @JvmField var pageCount = 0
    @JvmField var pageIndex = 0
    @JvmField var noteInfo: NoteInfo = NoteInfo()
    @JvmField var version = 1
    @JvmField var password: String? = null
}
