/*
 * By default every item has a null type and no key function.
 */
package app.lazy.layout

interface LazyItemInfo {
    val type: (Int) -> Any?
        get() = { null }

    val key: ((Int) -> Any)?
        get() = null
}
