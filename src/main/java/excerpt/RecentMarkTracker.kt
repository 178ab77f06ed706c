/*
 * Keeps up to capacity distinct recently used mark colours, each with the time it was last
 * recorded.
 */
package excerpt

import app.diagnostics.UniqueArrayList
import net.britefen.reader.reading.ReadingManager

class RecentMarkTracker(
	private val readingManager: ReadingManager,
	capacity:Int  = 3){

	companion object

	/**
	 * A zero or negative capacity falls back to 3.
	 */
	private var capacity:Int=if(capacity<=0) 3 else capacity
	private val marks:UniqueArrayList<MarkEntry> = UniqueArrayList()

	class TimestampComparator:Comparator<MarkEntry>{
		override fun compare(o1: MarkEntry, o2: MarkEntry): Int {
			return o1.timestamp.compareTo(o2.timestamp)
		}
	}

	class MarkEntry(val excerptedMark: MarkColor,
					var timestamp: Long = System.currentTimeMillis()): Comparable<Long> {

		override fun compareTo(other: Long): Int = timestamp.compareTo(other)
	}

	fun recordMark(newMark: MarkColor) {
		// A colour already present only has its timestamp refreshed. When the list is full, the
		// oldest entry is overwritten in place: with Yellow, Red and Green recorded in that order
		// and capacity 3, recording Blue replaces Yellow.
		val existingEntry = marks.firstOrNull { it.excerptedMark == newMark }
		if (existingEntry==null) {

			val newEntry = MarkEntry(newMark)

			if (marks.size < capacity) {
				marks.add(newEntry)
			} else {
				// replace the entry that was used longest ago
				val oldestEntry =marks.minByOrNull{it.timestamp}
				val index=oldestEntry?.let{marks.indexOf(it)}
				if(index!=null){
					marks[index]=newEntry
				}
			}
		} else {
			existingEntry.timestamp = System.currentTimeMillis()
		}
	}


	fun getRecentColors(): List<MarkColor> {
		val list: MutableList<MarkColor> = ArrayList()
		// Oldest first, most recent last.
		val entries=this.marks.sortedWith(TimestampComparator())
		for(entry in entries){
			list.add(entry.excerptedMark)
		}
		return list
	}




}
