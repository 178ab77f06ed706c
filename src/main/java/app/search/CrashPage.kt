/*
 * Data class pairing fixed pid and nid with four mutable Long values; equality covers all six.
 */
package app.search

data class CrashPage(
    val pid: String,
    val nid: String,
    var hwUsn: Long,
    var pdfUsn: Long,
    var hwCount: Long,
    var pdfCount: Long
) {
    override fun toString(): String =
        "CrashPage(pid=$pid, nid=$nid, hwusn=$hwUsn, pdfusn=$pdfUsn, hwcount=$hwCount, pdfcount=$pdfCount)"
}
