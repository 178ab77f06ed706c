/*
 * Behaves like ThemedContentWrapper; the second and 0b1110 on the shifted flags leaves the value
 * unchanged, so flags of 0b0110 shl 18 still pass 0b0110 to wrapped.
 */
package net.britefen.reader.bookshelf

import r0.j_2
import t2.h0_2

internal class ThemedContentWrapperAlt(
    private val theme: h0_2,
    private val wrapped: Function2<j_2, Int, Unit>,
    private val bitflags: Int
) : Function2<j_2, Int, Unit> {
    override fun invoke(
        composer: j_2,
        changed: Int
    ) {
        if (changed and 0b1011 xor 0b0010 == 0 && composer.v()) {
            composer.C()
        } else {
            theme.g(composer, 8)
            val currentChanged = (bitflags shr 18 and 0b1110) and 0b1110
            wrapped.invoke(composer, currentChanged)
        }
    }
}
