/*
 * Wraps the object that open builds from a path and password; getPage checks the index and wraps
 * each page as Page, which only getPage creates and cachePage passes back.
 */
package app.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import z4.c_2
import z4.e_2

/** A PDF file opened for rasterising its pages (page sizes in pixels). */
class DocResItem private constructor(private val pdf: c_2) {
    fun getPageCount(): Int = pdf.e()

    /**
     * With 3 pages, only indexes 0 to 2 give a Page; 3 or -1 gives null.
     */
    fun getPage(index: Int): Page? = if (index in 0 until getPageCount()) Page(pdf.j(index)) else null

    /** Done with [page]. */
    fun cachePage(page: Page) = pdf.k(page.page)

    fun close() = pdf.a()

    class Page internal constructor(internal val page: e_2) {
        fun getWidth(): Int = page.i()
        fun getHeight(): Int = page.d()
        fun render(bitmap: Bitmap, clip: Rect?, matrix: Matrix, flags: Int) = page.u(bitmap, clip, matrix, flags)
    }

    companion object {
        @JvmStatic
        fun open(path: String, password: String?): DocResItem = DocResItem(c_2.b(path, password))
    }
}
