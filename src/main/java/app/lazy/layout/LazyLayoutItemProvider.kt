/*
 * Supplies a lazy layout's items by index: count, keys, key-to-index map, content types and
 * composables.
 */
package app.lazy.layout

import androidx.compose.runtime.Composable

interface LazyLayoutItemProvider {
    val itemCount: Int
    val keyToIndexMap: Map<Any, Int>
    fun getContentType(index: Int): Any?
    fun getKey(index: Int): Any

    @Composable
    fun Item(index: Int)
}
