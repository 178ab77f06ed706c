/*
 * Describes the abstract contract for a paged document: page access, cached pages, page binding,
 * links, outline, lock and edit state. The companion open() hands the file's absolute path and
 * optional password to DocumentImpl.
 */
package app.note

import java.io.File
import java.io.IOException
import z4.DocumentImpl
import z4.DocumentLink
import z4.a_2

abstract class Document {
    abstract fun close()
    abstract fun getPageCount(): Int
    abstract fun getPage(index: Int): PageRenderer?
    abstract fun getCachedPage(index: Int): PageRenderer?
    abstract fun isEditable(): Boolean
    abstract fun getPath(): String?
    abstract val isLoaded: Boolean
    open val isLocked: Boolean
        get() = false

    /**
     * Defaults to a new empty list for documents that have no links.
     */
    open fun getLinks(): MutableList<DocumentLink> {
        return ArrayList<DocumentLink>()
    }

    abstract fun bindPage(page: PageRenderer?)

    /** Lets go of every page handed out. */
    abstract fun releaseAll()

    open fun getOutline(): List<a_2> = emptyList()

    companion object {
        @Throws(IOException::class)
        fun open(file: File, password: String? = null): Document? {
            return DocumentImpl.open(file.absolutePath, password)
        }
    }
}
