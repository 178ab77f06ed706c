/*
 * Supplies RandomBase with the calling thread's ThreadLocalRandom on each impl() call.
 */
package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import time.RandomBase

internal class PlatformRandom : RandomBase() {
    override fun impl(): Random = ThreadLocalRandom.current()
}
