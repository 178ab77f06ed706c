/*
 * Carries the state every shelf entry shares: id, parent and shelf links, name, recycle and flag
 * marks, modification time, selection and readiness. Name, recycle mark, time and selection live
 * in Compose state objects, so the UI sees their changes. XML handling is split into hooks that
 * subclasses extend. writeStart, writeState and writeEnd produce a BookshelfItemInfo element,
 * while readStart, readField and isItemEnd let a subclass's readFromXml consume one. parseItem
 * picks the concrete subclass from the type attribute, and the caller then calls readFromXml on
 * the result.
 */
package bookshelf

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.diagnostics.IdGenerator
import app.diagnostics.XmlSerializable
import app.diagnostics.normalizeHex
import net.britefen.reader.MainActivity
import net.britefen.reader.reading.ReadingManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 书架项目基类 (BookshelfItem)
 * 所有的书架元素（文件夹、书籍、笔记）的抽象父类。
 */
abstract class BookshelfItem(
    /**
     * 所属的书架
     */
    bookshelf: Bookshelf? = null,
    /**
     * 项目的唯一标识符
     */
    targetUuid: String = IdGenerator.randomId(),
    /**
     * 是否已被回收（移动到了回收站）
     */
    isRecycled: Boolean = false,
    /**
     * 显示名称
     */
    name: String = "",
    /**
     * 最后修改时间
     */
    lastModified: Date = Date(),
    /**
     * 是否被标记
     */
    flagged: Boolean = false
) : XmlSerializable {

    /**
     * Set only here and by readStart, which stores the normalizeHex form of the id read from XML.
     */
    var uuid: String = targetUuid
        private set

    var flagged: Boolean = flagged

    /**
     * 父级文件夹引用
     */
    var parent: BookshelfFolder? = null

    /**
     * UI 选中状态
     */
    val selected = mutableStateOf(false)

    /**
     * Cached link; resolveBookshelf replaces it with the root folder's value whenever the item has
     * a parent.
     */
    var bookshelf = bookshelf

    /**
     * 显示名称状态
     */
    var displayName by mutableStateOf(name)

    private val lastModifiedState = mutableStateOf(lastModified)

    /**
     * 最后修改时间状态，修改时同步更新父文件夹
     */
    var lastModified: Date
        get() = lastModifiedState.value
        set(value) {
            // Setting the time also sets the parent's lastModified, whose setter does the same, so
            // one change climbs to the root folder.
            lastModifiedState.value = value
            parent?.lastModified = value
        }

    /**
     * 是否已被回收状态
     */
    var isRecycled by mutableStateOf(isRecycled)

    var isEdited = false

    /**
     * An AtomicBoolean, so the flag can be written and read from different threads without extra
     * locking; it starts as true.
     */
    private val readyFlag = AtomicBoolean(true)

    /**
     * 资源是否已就绪
     */
    var ready: Boolean
        get() = readyFlag.get()
        set(value) = readyFlag.set(value)

    /**
     * 写入状态字段（描述项目的特定状态）
     * @param serializer XmlSerializer 序列化器
     */
    open fun writeState(serializer: XmlSerializer) {
        // 写入是否已回收
        serializer.startTag(null, "Recycled")
        serializer.text(isRecycled.toString())
        serializer.endTag(null, "Recycled")

        // 写入最后修改时间戳
        serializer.startTag(null, "LastModified")
        // Written as epoch milliseconds, which readField parses back with toLongOrNull.
        serializer.text("${lastModified.time}")
        serializer.endTag(null, "LastModified")
    }

    /**
     * 写入起始标签
     */
    open fun writeStart(serializer: XmlSerializer, extAttr: Map<String, String>) {
        serializer.startTag(null, "BookshelfItemInfo")
        serializer.attribute(null, "id", uuid)
        // Extra attributes follow the id; BookshelfFolder passes each child's index here.
        for (entry in extAttr) {
            serializer.attribute(null, entry.key, entry.value)
        }
    }

    /**
     * 写入结束标签
     */
    open fun writeEnd(serializer: XmlSerializer) {
        serializer.endTag(null, "BookshelfItemInfo")
    }

    /**
     * 从解析器读取起始属性
     */
    open fun readStart(parser: XmlPullParser) {
        if (parser.eventType == XmlPullParser.START_TAG) {
            // Only a BookshelfItemInfo start tag is read; an element without an id keeps the uuid
            // given at construction.
            if (parser.name == "BookshelfItemInfo") {
                parser.getAttributeValue(null, "id")?.let {
                    uuid = normalizeHex(it)
                }
            }
        }
    }

    /**
     * 读取特定字段
     */
    open fun readField(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        when (parser.name) {
            "Recycled" -> {
                // Only the exact text true or false is accepted; any other text leaves the field
                // unchanged, and unknown element names are ignored.
                parser.nextText()?.toBooleanStrictOrNull()?.let {
                    isRecycled = it
                }
            }
            "LastModified" -> {
                parser.nextText()?.toLongOrNull()?.let {
                    this.lastModified = Date(it)
                }
            }
        }
    }

    /**
     * 判断是否读取到了该项目的结束标签
     */
    open fun isItemEnd(parser: XmlPullParser): Boolean {
        return parser.eventType == XmlPullParser.END_TAG &&
                parser.name == "BookshelfItemInfo"
    }

    /**
     * 解析并获取所属书架引用
     */
    fun resolveBookshelf(): Bookshelf? {
        // An item with a parent takes the root folder's bookshelf when that is non-null; the root
        // has no parent and just returns its own field. Example: a book two folders deep resolves
        // to whatever shelf the top folder holds.
        if (parent != null) getRootFolder()?.resolveBookshelf()?.let { bookshelf = it }
        return bookshelf
    }

    /**
     * 获取项目所在的根文件夹
     */
    fun getRootFolder(): BookshelfFolder? {
        // With no parent, a folder is its own root and any other item has none; otherwise the loop
        // climbs parent links until it reaches an item with no parent.
        var current: BookshelfItem? = parent ?: return this as? BookshelfFolder
        while (true) {
            val parent = current?.parent ?: break
            current = parent
        }
        return if (current is BookshelfFolder) current else null
    }

    /**
     * 获取应用上下文
     */
    fun getContext(): Context? {
        return resolveBookshelf()?.getManager()?.getContext()
    }

    /**
     * 获取阅读管理器
     */
    fun getReadingManager(): ReadingManager {
        // Comes from MainActivity's static accessor and does not depend on this item's shelf.
        return MainActivity.getReadingManager()
    }

    companion object {
        /**
         * 解析 XML 节点并实例化相应的书架项目子类
         */
        fun parseItem(parser: XmlPullParser): BookshelfItem? {
            if (parser.eventType != XmlPullParser.START_TAG) return null
            // Only creates an empty instance of the matching subclass; an unknown or missing type
            // gives null, and the caller must still call readFromXml.
            return when (parser.getAttributeValue(null, "type")) {
                "BookshelfFolderInfo" -> BookshelfFolder()
                "BookshelfBookInfo" -> BookItem()
                "BookshelfValdeVioInfo" -> BookshelfValdeVio()
                else -> null
            }
        }
    }
}
