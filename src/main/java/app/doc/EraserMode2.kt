/*
 * Eraser states; ERASE_SIZE is the only one that is not NONE.
 */
package app.doc

enum class EraserMode2 {
    NONE,
    ERASE_SIZE,
}
