/*
 * Describes an indexed list made of intervals, each covering size items from startIndex with one
 * content value; implementations supply lookup by index and range iteration.
 */
package app.lazy.layout

interface IntervalList<out T> {
    val size: kotlin.Int
    fun forEachIndexedRange(fromIndex: kotlin.Int, toIndex: kotlin.Int, block: (Interval<T>) -> kotlin.Unit)
    operator fun get(index: kotlin.Int): Interval<T>

    class Interval<out T>(startIndex: kotlin.Int, size: kotlin.Int, content: T) {
        private val startIndex: kotlin.Int
        private val size: kotlin.Int
        private val content: T
        fun getStartIndex(): kotlin.Int {
            return startIndex
        }

        fun getSize(): kotlin.Int {
            return size
        }

        fun getContent(): T {
            return content
        }

        // Rejects negative starts and empty intervals, so every interval covers at least one
        // index; for example, start 3 with size 2 covers 3 and 4.
        init {
            require(startIndex >= 0) { "startIndex should be >= 0, but was $startIndex" }
            require(size > 0) { "size should be >0, but was $size" }
            this.startIndex = startIndex
            this.size = size
            this.content = content
        }
    }
}
