/*
 * Per-slot grid content that fills in missing change bits for the scope and the index, may skip,
 * and then hands items[index] to manager.bookshelfItem inside trace calls keyed 1229287273, the
 * same key LazyGridItemsBuilder passes to c_2.c.
 */
package net.britefen.reader.bookshelf

import bookshelf.BookshelfItem
import j0.q_2
import r0.j_2
import r0.l_2

internal class ItemsIndexedContent(
    private val items: List<BookshelfItem>,
    private val manager: BookshelfManager
) : Function4<q_2, Int, j_2, Int, Unit> {
    override fun invoke(
        itemScope: q_2,
        index: Int,
        composer: j_2,
        changed: Int
    ) {
        var bitmask = changed
        // The scope bits (0b1110) and index bits (0b0111_0000) are each filled in only when the
        // caller left them at zero.
        if (bitmask and 0b1110 == 0) {
            bitmask = bitmask or if (composer.Q(itemScope)) 0b0100 else 0b0010
        }
        if (bitmask and 0b01110000 == 0) {
            bitmask = bitmask or if (composer.i(index)) 0b0010_0000 else 0b0001_0000
        }
        // For example, changed 0b1000_0000 with both checks false becomes 0b1001_0010, which
        // matches, so the body is skipped if composer.v() is true.
        if (bitmask and 0b10_1101_1011 == 0b1001_0010 && composer.v()) {
            composer.C()
            return
        }

        if (l_2.O()) {
            l_2.Z(
                1229287273,
                bitmask,
                -1,
                "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:423)"
            )
        }

        val currentItem = items[index]
        // Scope and index change bits, forwarded to the item composable
        val scopeAndIndexBits = (bitmask and 0b01110000) or (bitmask and 0b1110)
        // For example, bitmask 0b1001_0010 forwards 0b1_0010_0001_0010: the scope and index bits
        // are kept, plus the constant 0b1_0010_0000_0000.
        manager.bookshelfItem(
            itemScope,
            index,
            currentItem,
            composer,
            (scopeAndIndexBits and 0b1110) or 0b1_0010_0000_0000 or (scopeAndIndexBits and 0b01110000)
        )

        if (l_2.O()) {
            l_2.Y()
        }
    }
}
