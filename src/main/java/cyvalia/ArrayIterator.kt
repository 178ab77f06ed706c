/*
 * Walks a given array in both directions: next reads and then advances the cursor, while previous
 * steps back and then reads, so the two return the same element.
 */
package cyvalia

import java.util.NoSuchElementException

/**
 * An [Iterator] for the persistent data structures.
 */
internal class ArrayIterator<T>(
	val buffer: Array<T>,
	index: Int,
	size: Int
) : AbstractListIterator<T>(index = index, size = size) {
	override fun next(): T {
		if (!hasNext()) {
			throw NoSuchElementException()
		}

		return buffer[index].also { index = index + 1 }
	}

	override fun previous(): T {
		if (!hasPrevious()) {
			throw NoSuchElementException()
		}

		index = index - 1

		return buffer[index]
	}
}
