/*
 * Skips when changed and 0b1011 equals 0b0010 and composer.v() is true; otherwise it calls
 * theme.g(composer, 8), then content with (flags shr 18) and 0b1110.
 */
package net.britefen.reader.bookshelf

import r0.j_2
import t2.h0_2

internal class ThemedContentWrapper(
    private val theme: h0_2,
    private val content: Function2<j_2, Int, Unit>,
    private val flags: Int
) : Function2<j_2, Int, Unit> {
    override fun invoke(
        composer: j_2,
        changed: Int
    ) {
        if (changed and 0b1011 xor 0b0010 == 0 && composer.v()) {
            composer.C()
        } else {
            theme.g(composer, 8)
            // For example, flags of 0b0110 shl 18 pass 0b0110 to content.
            val currentChanged = flags shr 18 and 0b1110
            content.invoke(composer, currentChanged)
        }
    }
}
