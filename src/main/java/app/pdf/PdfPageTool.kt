package app.pdf

import com.obtenor.paint.utils.XLog
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.File

/** Copies pages (numbered from 1) from one PDF file into another. */
object PdfPageTool {
    /** Appends the given pages of [source] to the end of [target]. */
    fun mergePages(target: String, source: String, pages: List<Int>): Boolean =
        copyPages(source, pages, target) { Loader.loadPDF(File(target)) }

    /** Writes the given pages of [source] to a new PDF at [target]. */
    fun extractPages(source: String, pages: List<Int>, target: String): Boolean =
        copyPages(source, pages, target) { PDDocument() }

    private fun copyPages(source: String, pages: List<Int>, target: String, open: () -> PDDocument): Boolean = try {
        val tmp = File("$target.tmp")
        open().use { dst ->
            Loader.loadPDF(File(source)).use { src ->
                for (p in pages) dst.importPage(src.getPage(p - 1))
                dst.save(tmp)
            }
        }
        tmp.renameTo(File(target))
    } catch (e: Exception) {
        XLog.error("copy pdf pages", e)
        false
    }
}
