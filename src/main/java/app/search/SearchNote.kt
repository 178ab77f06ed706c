/*
 * Holds one note's nid, path, usn, date, name, catalog and deleted flag. Equality and hashing
 * compare by value across all seven properties.
 */
package app.search

class SearchNote(
    val nid: String,
    var path: String?,
    var usn: Long,
    var date: Long,
    var name: String?,
    var catalog: String?,
    val deleted: Boolean
) {

    override fun toString(): String =
        "SearchNote(nid=$nid, path=$path, usn=$usn, date=$date, name=$name, catalog=$catalog, delete=$deleted)"

    /**
     * Two notes are equal only when every property matches, and for the nullable path, name and
     * catalog two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchNote) return false
        if (nid != other.nid) return false
        if (path != other.path) return false
        if (usn != other.usn) return false
        if (date != other.date) return false
        if (name != other.name) return false
        if (catalog != other.catalog) return false
        if (deleted != other.deleted) return false
        return true
    }

    /**
     * Folds the fields in the same order as equals with multiplier 31, hashing a null string as 0
     * and deleted as 1 or 0, so equal notes hash alike; since most fields are var, a note must not
     * be changed while it is used as a hash key.
     */
    override fun hashCode(): Int {
        var result = nid.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + usn.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (catalog?.hashCode() ?: 0)
        result = 31 * result + (if (deleted) 1 else 0)
        return result
    }
}
