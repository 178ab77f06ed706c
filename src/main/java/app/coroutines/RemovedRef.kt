package app.coroutines

/**
 * Represents a reference to a removed item.
 */
internal class RemovedRef(
    @JvmField
    val node: Node
) {
    /**
     * Prints as Removed[...] using the wrapped node's own string form.
     */
    override fun toString(): String = "Removed[$node]"
}
