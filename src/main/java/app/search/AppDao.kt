/*
 * Declares data-access operations over search pages, crash pages, search note pages and search
 * notes. Queries return mutable lists, or a nullable note for a single id. Update, insert and
 * delete calls take entity instances, and most take varargs so one call can carry several rows.
 */
package app.search

interface AppDao {
    fun getSearchPages(): MutableList<SearchPage>

    fun getCrashPages(pid: String): MutableList<CrashPage>

    fun getSearchNotePages(key: String): MutableList<SearchNotePage>

    fun getSearchNotePagesForNote(nid: String, pid: String): MutableList<SearchNotePage>

    fun getSearchNotePagesForPid(nid: String, pid: String): MutableList<SearchNotePage>

    fun getSearchNote(nid: String): SearchNote?

    fun updateCrashPages(vararg crashPages: CrashPage)

    fun updateSearchNotePages(vararg searchNotePages: SearchNotePage)

    fun updateSearchNotes(vararg searchNotes: SearchNote)

    fun deleteCrashPage(page: CrashPage)

    fun insertCrashPages(vararg crashPages: CrashPage)

    fun deleteSearchPage(page: SearchPage)

    fun insertSearchNotePages(vararg searchNotePages: SearchNotePage)

    fun insertSearchNotes(vararg searchNotes: SearchNote)
}
