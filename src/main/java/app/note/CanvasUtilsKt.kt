/*
 * Path-building extensions on PdfContentByte that read flat float arrays; nothing is stroked or
 * filled here.
 */
package app.note

import com.lowagie.text.pdf.PdfContentByte

fun PdfContentByte.drawLine(x0: Float, y0: Float, x1: Float, y1: Float) {
    moveTo(x0, y0)
    lineTo(x1, y1)
}

fun PdfContentByte.drawLines(points: FloatArray) {
    // Reads groups of four; 10 floats give 2 segments and the last 2 are ignored.
    for (i in 0..points.size / 4 - 1) {
        moveTo(points[4 * i], points[4 * i + 1])
        lineTo(points[4 * i + 2], points[4 * i + 3])
    }
}

fun PdfContentByte.drawDots(points: FloatArray, r: Float) {
    for (i in 0..points.size / 2 - 1) {
        circle(points[2 * i], points[2 * i + 1], r)
    }
}
