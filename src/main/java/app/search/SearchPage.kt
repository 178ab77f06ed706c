/*
 * Holds one page's search data: its pid and nid, path, date and name, the hwOcr, pdfOcr, text and
 * image strings with their usn counters, a hasText Int and a deleted flag. Unlike SearchNotePage
 * it has no numeric id. Equality and hashing compare by value across all fifteen properties.
 */
package app.search

class SearchPage(
    val pid: String,
    val nid: String,
    var path: String?,
    var usn: Long,
    var date: Long,
    var hwOcr: String?,
    var hwUsn: Long,
    var pdfOcr: String?,
    var text: String?,
    var textUsn: Long,
    var image: String?,
    var imageUsn: Long,
    var name: String?,
    var hasText: Int,
    val deleted: Boolean
) {
    /**
     * Labels in the output are lowercased, and deleted prints as delete.
     */
    override fun toString(): String =
        "SearchPage(pid=$pid, nid=$nid, path=$path, usn=$usn, date=$date, hwocr=$hwOcr, hwusn=$hwUsn, pdfocr=$pdfOcr, text=$text, textusn=$textUsn, image=$image, imageusn=$imageUsn, name=$name, hasText=$hasText, delete=$deleted)"

    /**
     * Returns true only when all fifteen properties match; a null on both sides counts as a match,
     * while null against any non-null string does not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchPage) return false
        if (pid != other.pid) return false
        if (nid != other.nid) return false
        if (path != other.path) return false
        if (usn != other.usn) return false
        if (date != other.date) return false
        if (hwOcr != other.hwOcr) return false
        if (hwUsn != other.hwUsn) return false
        if (pdfOcr != other.pdfOcr) return false
        if (text != other.text) return false
        if (textUsn != other.textUsn) return false
        if (image != other.image) return false
        if (imageUsn != other.imageUsn) return false
        if (name != other.name) return false
        if (hasText != other.hasText) return false
        if (deleted != other.deleted) return false
        return true
    }

    /**
     * Starts from pid's hash and, for each later field in equals order, multiplies by 31 and adds
     * that field's hash, with a null string counting as 0. For example, with hasText 2 and deleted
     * true the last two steps add 2 and then 1. Equal pages get equal hashes, but changing a var
     * field changes the hash.
     */
    override fun hashCode(): Int {
        var result = pid.hashCode()
        result = 31 * result + nid.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + usn.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + (hwOcr?.hashCode() ?: 0)
        result = 31 * result + hwUsn.hashCode()
        result = 31 * result + (pdfOcr?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + textUsn.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + imageUsn.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + hasText.hashCode()
        result = 31 * result + (if (deleted) 1 else 0)
        return result
    }
}
