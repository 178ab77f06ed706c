package app.coroutines

import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * An array with atomic element access that resizes automatically.
 *
 * The array automatically resizes to accommodate indexes greater than its current size.
 *
 * @param size The initial size of the array.
 */
internal class ConcurrentArray<T>(size: Int) {

    /**
     * Volatile so that an array replaced by a resize in set is seen by readers on other threads.
     */
    @Volatile
    private var array = AtomicReferenceArray<T>(size)


    /**
     * Get the size of the array.
     *
     * @return The size of the array.
     */
    fun size(): Int {
        return array.length()
    }


    /**
     * Retrieve the value at the given index from the atomic array.
     *
     * @param index The index of the value to retrieve.
     * @return The value at the given index, or null if the index is out of bounds.
     */
    operator fun get(index: Int): T? {
        // Read once into a local so that the bounds check and the read use the same array even if
        // set swaps it meanwhile.
        val atomicArray = array
        if (index < atomicArray.length()) {
            return atomicArray.get(index)
        }
        return null
    }


    /**
     * Sets the value at the specified index in the array. If the index is out of bounds,
     * the array is resized automatically and the value is set, preserving the previous values.
     *
     * @param index The index at which to set the value.
     * @param value The value to set.
     */
    operator fun set(index: Int, value: T) {
        val atomicArray = array
        val currentSize = atomicArray.length()

        if (index < currentSize) {
            atomicArray.set(index, value)
        } else {
            // Resize the array preserving the previous values
            val newSize = (index + 1).coerceAtLeast(currentSize * 2)
            val newAtomicArray = AtomicReferenceArray<T>(newSize)
            for (i in 0 until currentSize) {
                newAtomicArray.set(i, atomicArray.get(i))
            }
            newAtomicArray.set(index, value)
            array = newAtomicArray
        }
    }

}
