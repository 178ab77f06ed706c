/*
 * Copies a collection into an array, treating size only as a first guess. Both functions fill from
 * the iterator, grow by about half when more elements arrive, and trim when fewer do.
 */
package runtime

private val EMPTY_ARRAY = emptyArray<Any?>()

@Suppress("UNCHECKED_CAST")
public fun collectionToArray(collection: Collection<*>): Array<out Any?> {
    val size = collection.size
    if (size == 0)
        // An empty collection returns one shared empty array.
        return EMPTY_ARRAY

    val it = collection.iterator()
    if (!it.hasNext())
        return EMPTY_ARRAY

    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) {
                return result
            } else {
                // Growth by half: when full at 10, (31) ushr 1 gives 15. If this doesn't exceed i
                // because of overflow, capacity is capped at Int.MAX_VALUE - 2.
                val newSize = (i * 3 + 1).ushr(1)
                val capacity = if (newSize > i) newSize else {
                    // overflow
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                }
                result = result.copyOf(capacity)
            }
        } else {
            if (!it.hasNext()) {
                // Fewer elements than size: trims to the count, so a size of 5 with 3 elements
                // yielded gives length 3.
                return (result as Array<Any?>).copyOf(i)
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
public fun collectionToArray(collection: Collection<*>, array: Array<Any?>): Array<out Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            // Empty input: the first slot is nulled to mark zero elements.
            array[0] = null
        }
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    // Reuses the caller's array when it is large enough; otherwise makes a new one of the same
    // component type.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0

    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) {
                return result
            } else {
                val newSize = (i * 3 + 1).ushr(1)
                val capacity = if (newSize > i) newSize else {
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                }
                result = result.copyOf(capacity)
            }
        } else {
            if (!it.hasNext()) {
                // When the caller's array is kept, the slot after the last element is nulled to
                // mark the end, as Collection.toArray(T[]) does.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return (result as Array<Any?>).copyOf(i)
            }
        }
    }
}
