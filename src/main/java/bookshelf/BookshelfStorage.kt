/*
 * Loads the bookshelf from its XML snapshot, reconciles it with the notes and documents found in
 * storage, starts per-item loading, and saves it back when anything changed. save writes the
 * manager's current shelf and returns false when there is no manager or no shelf.
 */
package bookshelf

import app.diagnostics.XmlSnapshotFileManager
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import net.britefen.reader.bookshelf.BookshelfManager
import net.britefen.reader.docres.DocResManager

class BookshelfStorage(
    var manager: BookshelfManager? = null,
    bookshelfInfoFilePath: String = ""
) : XmlSnapshotFileManager(BookshelfXmlFactory(), bookshelfInfoFilePath) {
    val docResManager: DocResManager?
        get() = manager?.getDocResManager()

    fun save(): Boolean {
        return super.save(manager?.getCurrentShelf() ?: return false)
    }

    fun load(): Bookshelf {
        val shelf: Bookshelf
        var shouldSave = false
        // A failed or non-Bookshelf result falls back to an empty shelf and forces a save.
        super.loadWithRetry().let {
            if (it is Bookshelf) {
                shelf = it
            } else {
                shouldSave = true
                shelf = Bookshelf()
            }
        }
        val snapshot = mutableSetOf<BookshelfItem>()
        
        // load valdeVio
        for (noteString in AppStorage.listNoteUuids()) {
            // Ids that are not hex strings are skipped, because toNoteInfo returns null for them.
            snapshot.add(noteString.toNoteInfo() ?: continue)
        }
        
        // load book
        (docResManager?.docResDatabase?.items?.snapshot() ?: emptyList()).let {
            for (i in it) {
                snapshot.add(i.toBookItem())
            }
        }
        // A true result from mergeItems means the shelf changed, which also triggers a save.
        if (shelf.mergeItems(snapshot.toList())) shouldSave = true
        // Each item gets its own launched task, and the lambda returns true at once, so the walk
        // covers the whole tree without waiting for any load.
        val loadItemAction: (BookshelfItem) -> Boolean = { item ->
            ParallelUtils.launchIO {
                if (item is BookshelfStuffInfo) item.load()
                item.ready = true
            }
            true
        }
        shelf.getRootFolder().forEachItem(loadItemAction)
        manager?.setCurrentBookshelf(shelf)
        // The save runs after the shelf has been handed to the manager, and the method returns
        // without waiting for it.
        if (shouldSave) ParallelUtils.launchDefault { save(shelf) }
        return shelf
    }
}
