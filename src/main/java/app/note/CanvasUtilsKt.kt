package app.note

import u8.c1_2

fun c1_2.drawLine(x0: Float, y0: Float, x1: Float, y1: Float) {
    H0(x0, y0)
    E0(x1, y1)
}

fun c1_2.drawLines(points: FloatArray) {
    // Every four floats make one segment. Leftover floats beyond a multiple of 4 are ignored, and
    // an empty array draws nothing.
    for (i in 0..points.size / 4 - 1) {
        H0(points[4 * i], points[4 * i + 1])
        E0(points[4 * i + 2], points[4 * i + 3])
    }
}

fun c1_2.drawDots(points: FloatArray, r: Float) {
    // Floats are taken in x,y pairs. A trailing odd float is ignored.
    for (i in 0..points.size / 2 - 1) {
        N(points[2 * i], points[2 * i + 1], r)
    }
}
