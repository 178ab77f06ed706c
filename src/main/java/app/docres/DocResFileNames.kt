/*
 * Checks a file name against the resource prefixes and suffixes from DocResFilesManager, and
 * accepts it only when both a prefix and a suffix match.
 */
package app.docres

fun String.isDocResFile(): Boolean {
    return hasDocResAffixes()
}

fun String.hasDocResAffixes(): Boolean {
    return DocResFilesManager.getPrefixes().any { this.startsWith(it) } &&
        DocResFilesManager.getSuffixes().any { this.endsWith(it) }
}
