/*
 * Callback contract that accepts a batch of items as one list.
 */
package app.diagnostics

interface ListReceiver<E> {
    fun receive(items: List<E>)
}
