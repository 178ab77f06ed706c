/*
 * Derives the lookup and bulk operations of a persistent list from a few members defined
 * elsewhere. Searches and single removals rely on indexOf, bulk addition relies on builder(), and
 * iteration relies on listIterator(index).
 */
package cyvalia

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList

abstract class AbstractPersistentList<E> : AbstractList<E>(), PersistentList<E> {
	/**
	 * Removes only the first equal element; when none is found, the same list instance is returned
	 * unchanged.
	 */
	override fun remove(element: E): PersistentList<E> = run {
		val index: Int = indexOf(element = element)

		if (index != -1) {
			this@AbstractPersistentList.removeAt(index = index)
		} else {
			this@AbstractPersistentList
		}
	}

	override fun removeAll(elements: Collection<E>): PersistentList<E> {
		return removeAll(predicate = { element: E -> element in elements })
	}

	/**
	 * Collects every addition in one builder and makes a single build() call for the result.
	 */
	override fun addAll(elements: Collection<E>): PersistentList<E> {
		return builder().let { builder: PersistentList.Builder<E> ->
			builder.addAll(elements = elements)
			builder
		}.build()
	}

	override fun iterator(): Iterator<E> {
		return listIterator()
	}

	override fun listIterator(): ListIterator<E> {
		return listIterator(index = 0)
	}

	/**
	 * Both supertypes supply subList, so Kotlin requires this explicit choice of the
	 * PersistentList one.
	 */
	override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> = super<PersistentList>.subList(
		fromIndex = fromIndex,
		toIndex = toIndex
	)

	override fun contains(element: E): Boolean {
		return indexOf(element = element) != -1
	}

	/**
	 * Returns true for an empty argument, because all() holds when there is nothing to check.
	 */
	override fun containsAll(elements: Collection<E>): Boolean = elements.all { element: E -> contains(element = element) }
}
