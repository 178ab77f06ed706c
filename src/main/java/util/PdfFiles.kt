package util

import java.io.File

/**
 * True when the file at [filePath] starts with the PDF signature "%PDF-", whatever its name.
 */
fun isPdfFile(filePath: String): Boolean = try {
    val head = ByteArray(5)
    File(filePath).inputStream().use { it.read(head) } == 5 && String(head, Charsets.ISO_8859_1) == "%PDF-"
} catch (e: Exception) {
    false
}
