/*
 * Checks that a non-empty string holds only hex digits, in either letter case.
 */
package app.diagnostics

fun isHexString(str: String): Boolean {
    val regex = Regex("[0-9a-f]")
    return (str.length > 0 && regex.replace(str.lowercase(), "").length == 0)
}

@JvmName("isHexStringOf")
fun String.isHexString(): Boolean = isHexString(this)
