/*
 * Tree helpers over layout nodes: finding an owner scope, depth-first search, and collecting
 * selectable items in sorted order.
 */
package app.tree

import layout.Item
import layout.Node
import layout.Scope

fun Node.findOwner(): Scope =
    (ownerOf(this) ?: itemOf(this))?.node?.scope()
        ?: fallbackScope()

/**
 * Pre-order search that tests the node first, then each child subtree in turn, and stops at the
 * first match.
 */
fun Node.find(predicate: (Node) -> Boolean): Node? =
    if (predicate(this)) this
    else children().firstNotNullOfOrNull { it.find(predicate) }

fun Node.collectSelectableItems(acc: MutableList<Item> = mutableListOf()): MutableList<Item> {
    if (!isSelectable()) return acc
    val children = this.children()
        .filter { it.isSelectable() }
        .map { OffsetSegment(this, it) }
        .let(::sortSegments)
        .map { it.target() }
    for (child in children) {
        val item = itemOf(child)
        // A child that maps to an item is added whole; otherwise its own selectable descendants
        // are gathered into the same list.
        if (item != null) acc.add(item) else child.collectSelectableItems(acc)
    }
    return acc
}

/**
 * Sorts in Stripe mode and retries in Location mode if that sort throws IllegalArgumentException;
 * the mode is shared state and stays set afterwards.
 */
fun sortSegments(segs: List<OffsetSegment>): List<OffsetSegment> = try {
    OffsetSegment.setMode(OffsetSegment.Kind.Stripe)
    segs.toMutableList().also { it.sort() }
} catch (e: IllegalArgumentException) {
    OffsetSegment.setMode(OffsetSegment.Kind.Location)
    segs.toMutableList().also { it.sort() }
}
