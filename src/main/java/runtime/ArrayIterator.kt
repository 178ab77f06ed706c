package runtime

import java.util.NoSuchElementException

/**
 * Implementation class of the [iterator] function
 */
internal class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {

    private var index = 0

    override fun next(): T {
        try {
            // Post-increment advances index even when the read fails; the catch steps it back so
            // hasNext stays false.
            return array[index++]
        }
        catch (e: ArrayIndexOutOfBoundsException) {
            // Step the index back so it stays at the end of the array.
            index--
            val msg = e.message
            throw NoSuchElementException(msg)
        }
    }

    override fun hasNext(): Boolean {
        return index < array.size
    }
}
