/*
 * Maps typed Key2 keys to nullable values; Empty is a shared singleton instance.
 */
package app.viewmodel

abstract class Extras {
    interface Key2<T>

    val entries: MutableMap<Key2<*>, Any?> = mutableMapOf<Key2<*>, Any?>()

    object Empty : Extras()

}
