/*
 * Base class for bookshelf entries that hold favorite and tag state and a cover bitmap that
 * Compose can observe. Subclasses supply load and save. This class adds a Favorite element and a
 * Tags list to the inherited XML state and reads them back in readField. Setting a new cover swaps
 * the observed state and schedules the replaced bitmap for recycling.
 */
package bookshelf

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.UniqueArrayList
import app.diagnostics.forEachChild
import app.scheduling.ParallelUtils
import java.util.Date

/**
 * 书架项信息父类
 */

abstract class BookshelfStuffInfo(
    bookshelf: Bookshelf? = null,
    targetUuid: String = IdGenerator.randomId(),
    name: String = "",
    favorite: Boolean = false,
    flagged: Boolean = false,
    lastModified: Date = Date(),
    val tags: UniqueArrayList<String> = UniqueArrayList<String>(),
    ready: Boolean = false
) : BookshelfItem(bookshelf, targetUuid, name = name, lastModified = lastModified, flagged = flagged), Thumbnailable,
    AccessChecker {
    /**
     * ready belongs to the superclass and is not passed to its constructor, so it is assigned
     * here.
     */
    init { this.ready = ready }

    var favorite: Boolean by mutableStateOf(favorite)

    private var coverState by mutableStateOf<Bitmap?>(null)

    override var thumbCover: Bitmap?
        get() = coverState
        set(bitmap) {
            val old = coverState
            // Assigning the bitmap that is already set is ignored, so a bitmap still on screen is
            // not recycled by this setter.
            if (old != bitmap) {
                coverState = bitmap
                // The replaced bitmap is recycled after a short delay
                ParallelUtils.launchDefault(100) {
                    old?.recycle()
                }
            }
        }

    override fun isRestricted(): Boolean {
        // Checking restriction drops the cover, and the setter then schedules the old bitmap for
        // recycling.
        thumbCover = null
        return true
    }

    override fun isAllowed(): Boolean {
        return true
    }

    abstract fun load(): Boolean
    abstract fun save(): Boolean

    companion object {}

    override fun writeState(serializer: XmlSerializer) {
        super.writeState(serializer)
        serializer.startTag(null, "Favorite")
        serializer.text(favorite.toString())
        serializer.endTag(null, "Favorite")
        serializer.startTag(null, "Tags")
        // The count attribute is only written; readField rebuilds the list from the TagName
        // children and never reads it.
        serializer.attribute(null, "count", "${tags.size}")
        tags.forEach {
            serializer.startTag(null, "TagName")
            serializer.text(it)
            serializer.endTag(null, "TagName")
        }
        serializer.endTag(null, "Tags")
    }

    override fun readField(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        when (parser.name) {
            "Favorite" -> {
                // Only the exact strings true or false change the flag; any other text leaves the
                // current value.
                parser.nextText().toBooleanStrictOrNull()?.let { favorite = it }
            }

            "Tags" -> {
                // The existing tags are cleared first, so reading replaces the list instead of
                // appending to it; each tag is trimmed.
                tags.clear()
                forEachChild(parser, "Tags", arrayOf("TagName")) {
                    val const = parser.nextText()
                    if (const != null) tags.add(const.trim())
                }
            }

            else -> super.readField(parser)
        }
    }
}
