/*
 * Copies another Extras' entries at construction, then lets callers add entries by key.
 */
package app.viewmodel

class MutableExtras(
    initialExtras: Extras = Extras.Empty
) : Extras() {
    init {
        entries.putAll(initialExtras.entries)
    }

    fun <T> put2(key: Key2<T>, t: T) {
        entries[key] = t
    }
}
