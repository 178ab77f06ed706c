package app.ocr

import app.note.PageRenderer
import java.util.concurrent.atomic.AtomicInteger

/** Reads the text layer of PDF pages; [isProcessing] while a read is under way, so the background indexer waits. */
object PageText {
    private val processing = AtomicInteger(0)

    @JvmStatic
    fun isProcessing(): Boolean = processing.get() > 0

    @JvmStatic
    fun read(page: PageRenderer): String {
        processing.incrementAndGet()
        try {
            return page.getDocumentId()
        } finally {
            processing.decrementAndGet()
        }
    }
}
