/*
 * Lists the selection states: none, a text selection and an area selection.
 */
package app.doc

enum class SelectionMode {
    UNSELECTED,
    TEXT,
    AREA,
}
