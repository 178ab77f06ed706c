/*
 * Names the two drawing modes, NONE and PEN, as plain constants.
 */
package app.doc

enum class DrawMode {
    NONE,
    PEN
}
