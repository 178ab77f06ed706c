package valdevio

import com.obtenor.paint.drawable.MindMapTarget
import excerpt.ExcerptedItem
import mindmap.MindCard
import mindmap.MindMap
import net.britefen.reader.reading.ReadingManager

/**
 * Resolves note, then topic, then label. The result is null if any step is missing.
 */
fun MindMapTarget.getNoteTarget(readingManager: ReadingManager): ExcerptedItem? = getPageTarget(readingManager)?.findItemByUuid(label)
fun MindMapTarget.getPageTarget(readingManager: ReadingManager): MindCard? = getReadingPage(readingManager)?.findCard(topic)
fun MindMapTarget.getReadingPage(readingManager: ReadingManager): MindMap? = readingManager.findOpenedDoc(note)
