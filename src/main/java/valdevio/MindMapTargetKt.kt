package valdevio

import com.obtenor.paint.drawable.MindMapTarget
import excerpt.ExcerptedItem
import mindmap.MindCard
import mindmap.MindMap
import net.britefen.reader.reading.ReadingManager

/**
 * Resolves topic (the map), then label (the card), then note (the item). The result is null if any step is missing.
 */
fun MindMapTarget.getNoteTarget(readingManager: ReadingManager): ExcerptedItem? = getPageTarget(readingManager)?.findItemByUuid(note)
fun MindMapTarget.getPageTarget(readingManager: ReadingManager): MindCard? = getReadingPage(readingManager)?.findCard(label)
fun MindMapTarget.getReadingPage(readingManager: ReadingManager): MindMap? = readingManager.findOpenedDoc(topic)
