/*
 * a() calls invokeOnSortChanged only when the menu is open and getSortOrder() equals the captured
 * index.
 */
package net.britefen.reader.bookshelf

import r0.a0_2

internal class DisposableRemoveEffect(
    private val manager: BookshelfManager,
    private val index: Int
) : a0_2 {
    override fun a() {
        if (manager.isMenuOpen && manager.getSortOrder() == index) {
            manager.invokeOnSortChanged()
        }
    }
}
