/*
 * Base class for filters that decide which shelf items a view lists. Subclasses implement getItems
 * from ItemProvider to walk folders and test each candidate with accepts. accepts maps an item's
 * type to one of five include switches. Only the sketch and group switches can be changed after
 * construction.
 */
package bookshelf

internal abstract class AbstractItemFilter(
    val includeFolders: Boolean = true,
    private var includeSketches: Boolean = true,
    private var includeGroups: Boolean = false,
    val includeFiles: Boolean = false,
    val includeHints: Boolean = true
) : ItemProvider {

    fun setIncludeGroups(include: Boolean) {
        includeGroups = include
    }

    fun setIncludeSketches(include: Boolean) {
        includeSketches = include
    }

    fun accepts(item: BookshelfItem): Boolean {
        // Flagged items are rejected before any type check, so no switch can let them through; a
        // type matching none of the branches also yields false.
        if (item.flagged) return false
        return when {
            // 顺序不可变：NotesFolder 继承自 BookshelfFolder，需先判断更具体的类型
            item is NotesFolder -> this.includeFiles
            item is NoteItem -> this.includeFiles
            item is BookshelfFolder -> this.includeFolders
            item is BookshelfValdeVio -> this.includeSketches
            item is BookItem -> this.includeGroups
            item is HintItem -> this.includeHints
            else -> false
        }
    }
}
