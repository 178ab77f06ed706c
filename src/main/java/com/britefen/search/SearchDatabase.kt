/*
 * Declares the Room database at schema version 3 over four search entities, with automatic
 * migration steps 1→2 and 2→3, and hands out the AppDao used by NoteSearch.
 */
package com.britefen.search

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import app.search.AppDao
import app.search.CrashPage
import app.search.SearchNote
import app.search.SearchNotePage
import app.search.SearchPage

@Database(
    entities = [SearchNote::class, SearchPage::class, SearchNotePage::class, CrashPage::class],
    version = 3,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3)
    ]
)
abstract class SearchDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
}
