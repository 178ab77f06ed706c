/*
 * Provides SearchDatabase's open helper, invalidation tracker and DAO from the single TABLES map.
 * Its keys name the tables to drop, track and clear. Its values give the create statements, the
 * column names checked on open and the identity hash. The delegate reports version 3 to
 * RoomOpenHelper, which reaches createAllTables and onValidateSchema through it.
 */
package com.britefen.search

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.room.util.TableInfo
import app.search.AppDao
import app.search.SearchDaoImpl

/**
 * What Room's compiler would generate for SearchDatabase, written by hand so that the first
 * commit's SearchDaoImpl stays the DAO. Room finds it by name. The auto migrations named on
 * SearchDatabase are never taken: Room adds an auto migration only where no manual one covers
 * the same versions, and Migration1To3/Migration2To3 cover both starting versions.
 */
class SearchDatabase_Impl : SearchDatabase() {

    /**
     * The DAO is created on the first appDao call and reused afterwards.
     */
    private val dao: AppDao by lazy { SearchDaoImpl(this) }

    override fun appDao(): AppDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val delegate = object : RoomOpenHelper.Delegate(3) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // Every statement uses IF NOT EXISTS, so tables already present are left as they
                // are.
                for (sql in TABLES.values) db.execSQL(sql)
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                for (table in TABLES.keys) db.execSQL("DROP TABLE IF EXISTS `$table`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {}

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Sets up the invalidation tracker on the newly opened connection.
                internalInitInvalidationTracker(db)
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                for ((table, sql) in TABLES) {
                    val found = TableInfo.read(db, table).columns.keys
                    // Column names come from each backquoted name followed by a space and a
                    // capital letter. PRIMARY KEY(`nid`) therefore adds nothing, and SearchNote
                    // yields nid, path, usn, date, name, catalog, delete.
                    val expected = Regex("`(\\w+)` [A-Z]").findAll(sql).map { it.groupValues[1] }.toSet()
                    // Only a missing column fails; extra columns or different types are accepted.
                    if (!found.containsAll(expected)) {
                        return RoomOpenHelper.ValidationResult(false, "$table: expected $expected, found $found")
                    }
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }
        // The identity hash is the hex hashCode of all create statements joined, so editing any
        // statement changes the string that RoomOpenHelper compares with the one stored in the
        // database.
        val helper = RoomOpenHelper(config, delegate, TABLES.values.joinToString().hashCode().toString(16))
        // A null factory throws here. RoomOpenHelper is passed as the callback, which is how
        // create, upgrade and validation reach the delegate.
        return config.sqliteOpenHelperFactory!!.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(helper).build()
        )
    }

    /**
     * Tracks every table in TABLES, in map order.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES.keys.toTypedArray())

    /**
     * Empties the same tables that TABLES names.
     */
    override fun clearAllTables() = performClear(false, *TABLES.keys.toTypedArray())

    companion object {
        // The linked map keeps tables in declaration order. SearchNotePage has the columns of
        // SearchPage but keys on an autoincrement id instead of pid.
        val TABLES = linkedMapOf(
            "SearchNote" to "CREATE TABLE IF NOT EXISTS `SearchNote` (`nid` TEXT NOT NULL, `path` TEXT, `usn` INTEGER NOT NULL, `date` INTEGER NOT NULL, `name` TEXT, `catalog` TEXT, `delete` INTEGER NOT NULL, PRIMARY KEY(`nid`))",
            "SearchPage" to "CREATE TABLE IF NOT EXISTS `SearchPage` (`pid` TEXT NOT NULL, `nid` TEXT NOT NULL, `path` TEXT, `usn` INTEGER NOT NULL, `date` INTEGER NOT NULL, `hwocr` TEXT, `hwusn` INTEGER NOT NULL, `pdfocr` TEXT, `text` TEXT, `textusn` INTEGER NOT NULL, `image` TEXT, `imageusn` INTEGER NOT NULL, `name` TEXT, `hasText` INTEGER NOT NULL DEFAULT 0, `delete` INTEGER NOT NULL DEFAULT false, PRIMARY KEY(`pid`))",
            "SearchNotePage" to "CREATE TABLE IF NOT EXISTS `SearchNotePage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pid` TEXT NOT NULL, `nid` TEXT NOT NULL, `path` TEXT, `usn` INTEGER NOT NULL, `date` INTEGER NOT NULL, `hwocr` TEXT, `hwusn` INTEGER NOT NULL, `pdfocr` TEXT, `text` TEXT, `textusn` INTEGER NOT NULL, `image` TEXT, `imageusn` INTEGER NOT NULL, `name` TEXT, `hasText` INTEGER NOT NULL DEFAULT 0, `delete` INTEGER NOT NULL DEFAULT false)",
            "CrashPage" to "CREATE TABLE IF NOT EXISTS `CrashPage` (`pid` TEXT NOT NULL, `nid` TEXT NOT NULL, `hwusn` INTEGER NOT NULL, `pdfusn` INTEGER NOT NULL, `hwcount` INTEGER NOT NULL, `pdfcount` INTEGER NOT NULL, PRIMARY KEY(`pid`))"
        )
    }
}
