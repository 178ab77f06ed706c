package app.lazy.layout

import androidx.compose.runtime.collection.MutableVector

/**
 * Binary searches the [MutableVector] for the [IntervalList.Interval] that contains [index],
 * comparing against each interval's start index.
 *
 * @param index The index to search for
 */
internal fun <T> MutableVector<IntervalList.Interval<T>>.binarySearchIntervals(index: Int): Int {
    // Expects intervals sorted by start index. Starts [0, 5, 9] with index 7 return 1; an empty
    // vector returns 0.
    var lowIndex = 0
    var highIndex = size - 1
    while (lowIndex < highIndex) {
        val midIndex = (highIndex - lowIndex) / 2 + lowIndex
        val midVal = this[midIndex].getStartIndex()
        when {
            midVal == index -> return midIndex // we have found it
            midVal < index -> {
                lowIndex = midIndex + 1
                // The next interval starts after index, so index lies in the middle one
                if (index < this[lowIndex].getStartIndex()) return midIndex
            }
            else -> {
                highIndex = midIndex - 1
            }
        }
    }
    return lowIndex
}
