/*
 * Forwards every item-provider call to whatever provider the state holds at that moment, so
 * swapping the state's value swaps keys, counts and content.
 */
package app.lazy.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Reads the current provider from the delegate state on every call.
internal class DelegatingLazyItemProvider(
    private val delegate: State<LazyLayoutItemProvider>
) : LazyLayoutItemProvider {

    override fun getContentType(index: Int): Any? = delegate.value.getContentType(index)

    override fun getKey(index: Int): Any = delegate.value.getKey(index)

    override val keyToIndexMap: Map<Any, Int>
        get() = delegate.value.keyToIndexMap

    override val itemCount: Int
        get() = delegate.value.itemCount

    @Composable
    override fun Item(index: Int) {
        // Reading the state inside this composable ties recomposition of the item to changes of
        // provider.
        delegate.value.Item(index)
    }
}
