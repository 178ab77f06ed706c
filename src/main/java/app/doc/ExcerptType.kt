/*
 * Excerpt selection modes; NONE means excerpt selection is off.
 */
package app.doc

enum class ExcerptType {
    NONE,
    AUTO,
    TEXT,
    RECT,
}
