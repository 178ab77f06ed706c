/*
 * Cancellable has no members of its own; its nested Handle offers cancel.
 */
package app.lazy.layout

interface Cancellable {
    interface Handle {
        fun cancel()
    }
}
