/*
 * Keeps a Room search index of notes in a database file under the note directory. One shared
 * instance comes from getOrCreate. Building it opens the database with the manual migrations, then
 * moves every SearchPage row into SearchNotePage before returning. findPage reads an entry by id
 * and can fall back to createPage, which builds a SearchNote from a NoteInfo and inserts it.
 */
package com.britefen.search

import android.app.Activity
import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.search.AppDao
import app.search.SearchNote
import app.search.SearchNotePage
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

class NoteSearch(context: Context) {


    val database: SearchDatabase
    val pageDao: AppDao

    companion object{
        /**
         * Holds the first instance built by getOrCreate; later calls return it and ignore their
         * context argument.
         */
        var instance:NoteSearch? = null

        /**
         * Set by either migration while the database is being built; only read by the log line in
         * init.
         */
        var migrated = false
        fun getOrCreate(context: Context): NoteSearch {
            return instance ?: NoteSearch(context).apply {
                instance = this
            }
        }
    }

    /**
     * Room receives this absolute path as the database name, so the file lives in NOTE_DIR/index;
     * the parent folder is created first so a missing folder does not stop the file being opened.
     */
    fun getDatabasePath():String{
        val path = PanelManager.NOTE_DIR+ "/index/search.db"
        FileUtils.checkAndCreateParent(File(path))
        return path
    }

    //构造对象
    init {
        // An Activity is swapped for its application context so the database does not hold a
        // reference to the Activity.
        database = Room.databaseBuilder(
            if (context is Activity) context.applicationContext else context,
            SearchDatabase::class.java, getDatabasePath()
        ).addMigrations(Migration1To3())
            .addMigrations(Migration2To3())
            .build()
        pageDao = database.appDao()

        // convert to SearchNotePage
        var searchPages = pageDao.getSearchPages()
        XLog.dbg("version2To3: $migrated, ${searchPages.size}")
        // Copies each old row into SearchNotePage with id 0, leaving the id to the AUTOINCREMENT
        // key seen in the migration SQL, then deletes the old row; once SearchPage is empty, later
        // constructions skip this block.
        if(searchPages.isNotEmpty()) {
            var id = Utils.currentTime()
            for (searchPage in searchPages) {
                val searchNotePage = SearchNotePage(
                    0,
                    pid = searchPage.pid,
                    nid = searchPage.nid,
                    path = searchPage.path,
                    usn = searchPage.usn,
                    date = searchPage.date,
                    hwOcr = searchPage.hwOcr,
                    hwUsn = searchPage.hwUsn,
                    pdfOcr = searchPage.pdfOcr,
                    text = searchPage.text,
                    textUsn = searchPage.textUsn,
                    image = searchPage.image,
                    imageUsn = searchPage.imageUsn,
                    name = searchPage.name,
                    hasText = searchPage.hasText,
                    deleted = searchPage.deleted
                )
                // Insert and delete share one try, so a row whose insert throws is kept and copied
                // again on the next construction; errors are swallowed so one bad row does not
                // stop the rest.
                try {
                    pageDao.insertSearchNotePages(searchNotePage)
                    pageDao.deleteSearchPage(searchPage)
                } catch (e: Exception) {
                }
            }
            XLog.dbg("convert to SearchNotePage: ${Utils.currentTime() - id}")
        }

    }

    /**
     * 查找一个笔记
     */
    fun findPage(id: String, create: Boolean, note: NoteInfo?): SearchNote? {
        //查找
        val notePage = pageDao.getSearchNote(id)
        if (notePage != null) {
            return notePage
        }

        //生成新的笔记
        if (create && note != null) {
            // A new entry is made only when create is true and a NoteInfo is given; otherwise a
            // missing id yields null.
            return createPage(note)
        }

        return null
    }

    /**
     * 生成一个笔记
     */
    fun createPage(note: NoteInfo): SearchNote {
        //生成数据
        var hwocr: String? = null
        // The pdfCatalog file's contents, if the file exists, are stored as catalog. Otherwise
        // catalog stays null.
        if (File(note.pdfCatalog).exists()) {
            hwocr = Utils.readFromFile(note.pdfCatalog)
        }
        // The catalog field carries the pdfCatalog text read above, or null when that file is
        // absent.
        val notePage = SearchNote(
            nid = note.id, path = note.notePath,
            usn = note.usn, date = note.date.toLong(),
            name = note.name, catalog = hwocr, deleted = false
        )

        //保存到数据
        pageDao.insertSearchNotes(notePage)

        return notePage
    }

    /**
     * Used when the stored database is at version 1; creates the SearchNotePage table that the
     * constructor fills from SearchPage.
     */
    class Migration1To3():Migration(1, 3){
        override fun migrate(database: SupportSQLiteDatabase) {
            XLog.dbg("migrate 1 -> 3")
            database.execSQL("CREATE TABLE IF NOT EXISTS `SearchNotePage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pid` TEXT NOT NULL, `nid` TEXT NOT NULL, `path` TEXT, `usn` INTEGER NOT NULL, `date` INTEGER NOT NULL, `hwocr` TEXT, `hwusn` INTEGER NOT NULL, `pdfocr` TEXT, `text` TEXT, `textusn` INTEGER NOT NULL, `image` TEXT, `imageusn` INTEGER NOT NULL, `name` TEXT, `hasText` INTEGER NOT NULL DEFAULT 0, `delete` INTEGER NOT NULL DEFAULT false)")
            migrated = true
        }
    }

    /**
     * Same table creation for a database at version 2; IF NOT EXISTS keeps it harmless when the
     * table is already there.
     */
    class Migration2To3():Migration(2, 3){
        override fun migrate(database: SupportSQLiteDatabase) {
            XLog.dbg("migrate 2 -> 3")
            database.execSQL("CREATE TABLE IF NOT EXISTS `SearchNotePage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pid` TEXT NOT NULL, `nid` TEXT NOT NULL, `path` TEXT, `usn` INTEGER NOT NULL, `date` INTEGER NOT NULL, `hwocr` TEXT, `hwusn` INTEGER NOT NULL, `pdfocr` TEXT, `text` TEXT, `textusn` INTEGER NOT NULL, `image` TEXT, `imageusn` INTEGER NOT NULL, `name` TEXT, `hasText` INTEGER NOT NULL DEFAULT 0, `delete` INTEGER NOT NULL DEFAULT false)")
            migrated = true
        }
    }
}
