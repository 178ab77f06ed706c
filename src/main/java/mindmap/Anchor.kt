/*
 * Names five anchor positions: the center and four sides.
 */
package mindmap

enum class Anchor {
    CENTER,
    TOP,
    LEFT,
    BOTTOM,
    RIGHT;
}
