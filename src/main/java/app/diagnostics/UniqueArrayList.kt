/*
 * Keeps an ordered, thread-guarded list without duplicates and tells one listener after each
 * change. Every MutableList method hands off to a matching try method. That method takes the read
 * or write lock with a one-second timeout, works on the HashSet and ArrayList together, passes the
 * backing list itself to the listener after a change, and logs any exception through logException.
 * Most write paths try to undo their set changes when a later step throws. The throwing wrappers
 * get, set, removeAt and dragAndDrop turn an out-of-range index or a lock timeout into an
 * IndexOutOfBoundsException, while iterators and sub lists send their writes back through these
 * methods.
 */
package app.diagnostics

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

/**
 * Keeps every element twice: the set enforces uniqueness and answers membership, and the list
 * keeps the order. Every mutation updates both under the write lock. Each operation waits at most
 * 1 second for the lock and then gives up, returning false, -1 or an empty result instead of
 * blocking; only snapshot waits for the read lock.
 */
class UniqueArrayList<E>(
    capacity: Int = 128
) : MutableList<E> {

    companion object

    /**
     * Duplicate checks, contains, containsAll, isEmpty and isNotEmpty read this set rather than
     * scanning the list; capacity is only the initial size hint shared with the list.
     */
    private val set = HashSet<E>(capacity)
    /**
     * Holds the order; get, indexOf, size and the drag-and-drop shifting work on this list, and it
     * is the object handed to the listener.
     */
    private val list = ArrayList<E>(capacity)

    /**
     * Gets the backing list after each change and once on registration; null means no one is told.
     */
    private var listener: ListReceiver<E>? = null

    /**
     * Many readers may hold the read lock at once, while the write lock excludes everyone. A
     * thread holding the read lock cannot upgrade to the write lock, so a write attempt from
     * inside a read section waits out its timeout and fails.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * Iterators and sub lists are built on this view, so a change made through them goes through
     * set, add and removeAt below and keeps the set in step under the write lock.
     */
    private val view = object : AbstractMutableList<E>() {
        // Reads the list without taking the lock, like the outer size.
        override val size: Int get() = list.size
        override fun get(index: Int): E = list[index]
        // AbstractMutableList builds its iterators and sub lists on these overrides, so
        // iterator.remove, set and add each take the write lock once per call through the outer
        // methods.
        override fun set(index: Int, element: E): E = this@UniqueArrayList.set(index, element)
        override fun add(index: Int, element: E) = this@UniqueArrayList.add(index, element)
        override fun removeAt(index: Int): E = this@UniqueArrayList.removeAt(index)
    }

    /**
     * The callback runs only after the lock is taken and dragIndex is in range, so flagged stays
     * false on a bad dragIndex or a lock timeout, and both cases throw here. A valid drag that
     * needs no move still returns true.
     */
    fun dragAndDrop(dragIndex: Int, dropIndex: Int): Boolean {

        var flagged = false
        val s = tryDragAndDrop(dragIndex, dropIndex)
        {
            flagged = true
        }
        if (!flagged)
            throw IndexOutOfBoundsException("UniqueArrayList.dragAndDrop() dragIndex=$dragIndex dropIndex=$dropIndex count=${list.size}")
        return s
    }

    /**
     * Int.MAX_VALUE is clamped to the current size inside tryAdd, so this appends; it returns
     * false for a duplicate or a lock timeout.
     */
    override fun add(element: E): Boolean {
        return tryAdd(Int.MAX_VALUE, element)
    }

    /**
     * The result is dropped, so a duplicate or a timeout leaves the list unchanged without an
     * error, and an index outside 0..size is clamped rather than rejected.
     */
    override fun add(index: Int, element: E) {
        tryAdd(index, element)
    }

    /**
     * Appends only the elements not already present; for example, [a] plus [a, b] gives [a, b] and
     * returns true.
     */
    override fun addAll(elements: Collection<E>): Boolean {
        return tryAddAll(Int.MAX_VALUE, elements)
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        return tryAddAll(index, elements)
    }

    /**
     * Returns null for an out-of-range index or a lock timeout, and also when the stored element
     * is itself null.
     */
    fun getOrNull(index: Int): E? {
        var value: E? = null
        return if (tryGet(index) { value = it }) value else null
    }

    /**
     * A lock timeout leaves the contents in place without an error.
     */
    override fun clear() {
        tryClear()
    }

    /**
     * A lock timeout also yields false, so false does not prove the element is absent.
     */
    override fun contains(element: E): Boolean {
        return tryContains(element)
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return tryContainsAll(elements)
    }

    fun isNotEmpty(): Boolean {
        return tryIsNotEmpty()
    }

    /**
     * Throws when the index is out of range or the lock is not taken, and also when the stored
     * element is null, because result stays null then.
     */
    override fun get(index: Int): E {
        var result: E? = null
        tryGet(index) { result = it }
        return result ?: throw IndexOutOfBoundsException("UniqueArrayList.get(index=$index) count=${list.size}")
    }

    /**
     * Gives -1 both when the element is missing and when the lock times out.
     */
    override fun indexOf(element: E): Int {
        return tryIndexOf(element = element, last = false)
    }

    /**
     * A timeout returns false here and in isNotEmpty, so both can be false at once.
     */
    override fun isEmpty(): Boolean {
        return tryIsEmpty()
    }

    /**
     * Throws NullPointerException if the read lock is not taken within a second.
     */
    override fun iterator(): MutableIterator<E> {
        return tryNewIterator()
    }

    /**
     * The callback runs right after the element leaves the list, so flagged is false only for an
     * out-of-range index or a lock timeout.
     */
    override fun removeAt(index: Int): E {
        var removed: E? = null
        var flagged = false
        tryRemoveAt(index) { removed = it; flagged = true }
        if (!flagged)
            throw IndexOutOfBoundsException("UniqueArrayList.removeAt(index=$index) count()=${list.size}")
        return removed!!
    }

    override fun remove(element: E): Boolean {
        return tryRemove(element)
    }

    /**
     * Uses equals, so registering an equal listener again does nothing. A new non-null listener
     * gets the current list at once so it starts in step. This runs without the lock.
     */
    fun setListener(newListener: ListReceiver<E>?) {

        if (this.listener != newListener) {

            this.listener = newListener
            newListener?.receive(list)
        }
    }

    /**
     * Returns an independent copy, so later changes to this list do not show in it.
     */
    fun snapshot(): List<E> {
        // Copied under the read lock, so no change on another thread runs during the copy.
        return lock.read { list.toList() }
    }

    /**
     * The list never holds an element twice, so this matches indexOf.
     */
    override fun lastIndexOf(element: E): Int {
        return tryIndexOf(element = element, last = true)
    }

    override fun listIterator(): MutableListIterator<E> {
        return tryNewIterator()
    }

    /**
     * An index outside 0..size makes view.listIterator throw; tryNewIterator logs that and then
     * throws NullPointerException instead.
     */
    override fun listIterator(index: Int): MutableListIterator<E> {
        return tryNewIterator(index)
    }

    /**
     * Inserts at an index clamped into 0..size. The set rejects a duplicate before the list is
     * touched, so the list never sees it. Returns true only when the element was inserted.
     */
    fun tryAdd(index: Int, element: E): Boolean {

        var locked = false
        var added = false
        var inserted = false
        try {

            // A timeout returns false. An interrupt while waiting lands in the catch below and
            // also ends in false.
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                // With size 3, index -5 becomes 0 and index 10 becomes 3, which appends.
                val checkIndex = index.coerceAtLeast(0).coerceAtMost(this.size)
                added = set.add(element)
                if (added) {
                    list.add(checkIndex, element)
                    inserted = true
                }
                if (inserted) {
                    listener?.receive(list)
                    // Returning from inside try still runs the finally block, so the lock is
                    // released.
                    return true
                }
            }
        } catch (e: Exception) {

            // Undoes whichever steps succeeded. If the listener throws after insertion, the
            // element is taken out of both structures and false is returned.
            if (added)
                set.remove(element)

            if (inserted)
                list.remove(element)

            logException(e, "UniqueArrayList.tryAdd() index=$index, count=${list.size}, element=$element")
        }
        finally {
            // Unlocks only when the lock was taken, since releasing a write lock this thread does
            // not hold throws IllegalMonitorStateException.
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryAdd().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Filters the input through set.add, so only elements new to the list and not repeated in the
     * input survive, in input order, and they are inserted as one block. For example, list [a, b],
     * input [b, c, c, d] and index 1 give [a, c, d, b].
     */
    fun tryAddAll(index: Int, elements: Collection<E>): Boolean {

        var locked = false
        val added = ArrayList<E>(elements.size)
        var altered = false
        try {

            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                for (e in elements)
                    if (set.add(e))
                        added += e

                if (added.isNotEmpty()) {

                    val checkIndex = index.coerceAtLeast(0).coerceAtMost(list.size)
                    list.addAll(checkIndex, added)
                    altered = true
                }

                if (altered) {
                    listener?.receive(list)
                    return true
                }
            }
        } catch (e: Exception) {

            // Restores the set only if the list insert never happened. If the listener throws
            // after insertion, the elements stay and altered is still returned as true.
            if (added.isNotEmpty() && !altered)
                set.removeAll(added.toSet())

            logException(e, "UniqueArrayList.tryAddAll() index=$index, elements.count=${elements.size}, list.count=${list.size}")

        } finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryAddAll().unlock() locker=$lock")
                }
        }
        // False when the lock times out or when every element was already present.
        return altered
    }

    /**
     * Returns true whenever the lock is taken, even when the list was already empty. The listener
     * is told only when something was removed.
     */
    fun tryClear(): Boolean {

        var locked = false
        try {

            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                // Worked out before clearing, because afterwards both are always empty.
                val altered = !(set.isEmpty() && list.isEmpty())
                if (set.isNotEmpty())
                    set.clear()
                if (list.isNotEmpty())
                    list.clear()

                if (altered)
                    listener?.receive(list)

                return true
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryClear() count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryClear().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Hash lookup under the shared read lock, so concurrent readers do not block each other.
     */
    fun tryContains(element: E): Boolean {

        var locked = false
        try {

            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {
                return set.contains(element)
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryContains() element=$element, count=${set.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryContains().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * An empty input returns true once the lock is taken.
     */
    fun tryContainsAll(
        elements: Collection<E>
    ): Boolean {

        var locked = false
        try {

            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {
                return set.containsAll(elements)
            }

        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryContains() elements.count=${elements.size}, count=${set.size}")
        }
        finally {

            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryContains().unlock() locker=$lock")
                }
        }
        return false
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        return tryRemoveAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        return tryRetainAll(elements)
    }

    /**
     * Moves the element at dragIndex to a drop position clamped into 0..size-1 and shifts the
     * elements between them. For example, with [a, b, c, d], drag 0 and drop 2 give [b, c, a, d],
     * and drag 3 and drop 1 give [a, d, b, c]. Only positions change, so the set is left alone.
     */
    fun tryDragAndDrop(
        dragIndex: Int,
        dropIndex: Int,
        callback: ((E) -> Unit)? = null
    ): Boolean {

        var locked = false
        try {
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                // dragIndex is not clamped, so an invalid value returns false with nothing moved.
                if (dragIndex >= 0 && dragIndex < list.size) {

                    val dragElement = list[dragIndex]
                    // Runs before the move, so it receives the dragged element.
                    callback?.invoke(dragElement)

                    // Holds a clamped index; since dragIndex is valid here, the size is at least 1
                    // and size - 1 is never negative.
                    val dropElement = dropIndex.coerceAtLeast(0).coerceAtMost(this.size - 1)
                    if (dragIndex != dropElement) {
                        // shift the elements between both indexes by one step towards the drag index:
                        val step = if (dragIndex > dropElement) -1 else 1
                        var i = dragIndex
                        while (i != dropElement) {
                            val i1 = i + step
                            list[i] = list[i1]
                            i = i1
                        }
                        list[dropElement] = dragElement
                        // The listener is told only when something actually moved.
                        listener?.receive(list)
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryDragAndDrop() dragIndex=$dragIndex, dropIndex=$dropIndex, list.count=${list.size}")
        } finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryDragAndDrop().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * The callback runs while the read lock is held, so it must not try to change this list on the
     * same thread.
     */
    fun tryGet(
        index: Int,
        callback: (E) -> Unit
    ): Boolean {

        var locked = false
        try {

            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )

            if (locked) {
                if (index >= 0 && index < list.size) {
                    callback(list[index])
                    return true
                }
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryGet() index=$index, list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryGet().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Scans the list linearly rather than using the set; a missing element or a timeout gives -1.
     */
    fun tryIndexOf(
        element: E,
        last: Boolean
    ): Int {

        var locked = false
        try {
            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                return if (last) list.lastIndexOf(element) else list.indexOf(element)
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryIndexOf() element=$element list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryIndexOf().unlock() locker=$lock")
                }
        }
        return -1
    }

    /**
     * Answers from the set, which holds the same elements as the list.
     */
    fun tryIsEmpty(): Boolean {

        var locked = false
        try {
            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {
                return set.isEmpty()
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryIsEmpty() count=${set.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryIsEmpty().unlock() locker=$lock")
                }
        }
        return false
    }

    fun tryIsNotEmpty(): Boolean {

        var locked = false
        try {
            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {
                return set.isNotEmpty()
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryIsNotEmpty() count=${set.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryIsNotEmpty().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * An out-of-range index throws inside the try, is logged, and then surfaces as the
     * NullPointerException below.
     */
    fun tryNewIterator(
        index: Int = 0
    ): MutableListIterator<E> {

        var iterator: MutableListIterator<E>? = null
        var locked = false
        try {

            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                // The lock covers only creating the iterator. Iteration reads the backing list
                // without the lock, while a change through it takes the write lock.
                iterator = view.listIterator(index)
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryNewIterator() list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryNewIterator().unlock() locker=$lock")
                }
        }
        return iterator ?: throw NullPointerException("UniqueArrayList.tryNewIterator() == null")
    }

    /**
     * Checks the set first with a hash lookup, so the linear list search runs only when the
     * element is present.
     */
    fun tryRemove(element: E): Boolean {

        var locked = false
        var removedFromSet = false
        var removedFromList = false
        try {

            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                removedFromSet = set.remove(element)
                if (removedFromSet) {

                    removedFromList = list.remove(element)
                    if (removedFromList) {

                        listener?.receive(list)
                        return true
                    }
                }
            }
        } catch (e: Exception) {

            // Puts the element back in the set if the list removal threw.
            if (removedFromSet && !removedFromList)
                set.add(element)

            logException(e, "UniqueArrayList.tryRemove() element=$element")
        }
        finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryRemove().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Duplicates in the input are counted once. Collecting into a HashSet keeps list.removeAll's
     * membership checks to a hash lookup each. Returns true only when the list changed.
     */
    fun tryRemoveAll(elements: Collection<E>): Boolean {

        var locked = false
        val removed = HashSet<E>(elements.size)
        var altered = false
        try {
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                for (e in elements) {

                    if (set.remove(e))
                        removed.add(e)
                }
                if (removed.isNotEmpty())
                    altered = list.removeAll(removed)

                if (altered) {
                    listener?.receive(list)
                    return true
                }
            }
        } catch (e: Exception) {

            // Restores the set entries if the list removal did not complete.
            if (removed.isNotEmpty() && !altered)
                set.addAll(removed.toSet())

            logException(e, "UniqueArrayList.tryRemoveAll() elements.count=${elements.size}, list.count=${list.size}")

        } finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryRemoveAll().unlock() locker=$lock")
                }
        }
        return altered
    }

    /**
     * The callback sees the removed element before the set is updated, so callers learn what left
     * the list even if a later step fails.
     */
    fun tryRemoveAt(
        index: Int,
        callback: ((E) -> Unit)? = null
    ): Boolean {

        var locked = false
        try {
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                if (index >= 0 && index < list.size) {

                    val removed = list.removeAt(index)
                    callback?.invoke(removed)

                    // The listener is told and true returned only when the set also held the
                    // removed element.
                    if (set.remove(removed)) {
                        listener?.receive(list)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.tryRemoveAt() index=$index, list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryRemoveAt().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Drops from both structures every element not found in elements, calling elements.contains
     * once per item, so a HashSet argument keeps this linear. Returns true whenever the lock is
     * taken, whether or not anything was removed.
     */
    fun tryRetainAll(elements: Collection<E>): Boolean {

        val removedFromSet = HashSet<E>()
        val removedFromList = HashMap<Int, E>()
        var locked = false
        try {
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                var altered = false

                val iteratorSet = set.iterator()
                while (iteratorSet.hasNext()) {
                    val e = iteratorSet.next()
                    if (!elements.contains(e)) {
                        iteratorSet.remove()
                        removedFromSet.add(e)
                        altered = true
                    }
                }

                // i counts every position of the original list, removed ones included, so each map
                // key is an original index; for example, [a, b, c] keeping {b} records a at 0 and
                // c at 2.
                var i = 0
                val iteratorList = list.iterator()
                while (iteratorList.hasNext()) {
                    val e = iteratorList.next()
                    if (!elements.contains(e)) {
                        iteratorList.remove()
                        removedFromList.put(i, e)
                        altered = true
                    }
                    i++
                }

                // The listener is told only when something was removed.
                if (altered)
                    listener?.receive(list)

                return true
            }
        }
        catch (e: Exception) {

            // put the removed elements back:
            set.addAll(removedFromSet)
            for ((i, e) in removedFromList)
                list.add(i, e)

            logException(e, "UniqueArrayList.tryRetainAll() elements.count=${elements.size} list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.tryRetainAll().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Replaces the element at index only if the new element is not elsewhere in the list. With [a,
     * b, c], setting b at 1 succeeds, while setting c at 1 fails because set.add(c) is false, so b
     * is restored and false is returned.
     */
    fun trySet(
        index: Int,
        element: E,
        callback: ((E) -> Unit)? = null
    ): Boolean {

        var locked = false
        var previous: E? = null
        var removed = false
        var added = false
        try {
            locked = lock.writeLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                if (index >= 0 && index < list.size) {

                    previous = list[index]
                    // Runs before the uniqueness check, so the callback fires even when the
                    // replacement is then rejected.
                    callback?.invoke(previous)

                    // remove first, so an element may replace itself at its own index:
                    removed = set.remove(previous)
                    added = set.add(element)

                    if (removed && added) {
                        list[index] = element
                        listener?.receive(list)
                        return true
                    }

                    // restore set:
                    if (removed) set.add(previous)
                    if (added) set.remove(element)
                }
            }
        } catch (e: Exception) {

            // restore set:
            if (removed) set.add(previous!!)
            if (added) set.remove(element)

            logException(e, "UniqueArrayList.trySet() index=$index element=$element count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.writeLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.trySet().unlock() locker=$lock")
                }
        }
        return false
    }

    /**
     * Read without the lock.
     */
    override val size: Int
        get() = list.size

    /**
     * flagged is set by the callback before trySet checks for duplicates, so this throws only for
     * a bad index or a lock timeout. It returns the current element even when a duplicate left the
     * list unchanged.
     */
    override operator fun set(index: Int, element: E): E {
        var old: E? = null
        var flagged = false
        trySet(index, element) { old = it; flagged = true }
        if (!flagged)
            throw IndexOutOfBoundsException("UniqueArrayList.set(index=$index, element: E); Size=$size")
        return old!!
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> {
        return trySubList(fromIndex, toIndex)
    }

    /**
     * Returns a view with both bounds clamped into 0..size; for example, with size 5, (-2, 9)
     * becomes (0, 5). An empty or inverted range, or a lock timeout, yields a new empty ArrayList
     * that is not linked to this list.
     */
    fun trySubList(
        fromIndex: Int,
        toIndex: Int
    ): MutableList<E> {

        if (fromIndex >= toIndex)
            return ArrayList()

        var locked = false
        try {
            locked = lock.readLock().tryLock(
                1_000,
                TimeUnit.MILLISECONDS
            )
            if (locked) {

                val checkFromIndex = fromIndex.coerceAtLeast(0).coerceAtMost(size)
                val checkToIndex = toIndex.coerceAtLeast(0).coerceAtMost(size)

                // Returns a view backed by the list. The lock covers only creating the view; a
                // change through it takes the write lock.
                return view.subList(
                    checkFromIndex,
                    checkToIndex
                )
            }
        } catch (e: Exception) {
            logException(e, "UniqueArrayList.trySubList() fromIndex=$fromIndex toIndex=$toIndex list.count=${list.size}")
        }
        finally {
            if (locked)
                try {
                    lock.readLock().unlock()
                } catch (e: Exception) {
                    logException(e, "UniqueArrayList.trySubList().unlock() locker=$lock")
                }
        }
        return ArrayList()
    }
}
