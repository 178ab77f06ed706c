/*
 * Holds an ordered list of child items and keeps each child's parent and bookshelf links in step
 * as children are added, removed or read back. Children gain their links through addItem and lose
 * them on removal, so other code should go through these methods rather than the raw list from
 * getItems. Writing nests each child's own XML inside a BookshelfFolderChildren element, with the
 * child's position as an index attribute. Reading rebuilds the list in that order and re-adds each
 * child. Access checks recurse over the children, and forEachItem walks the whole tree depth
 * first.
 */
package bookshelf

import app.diagnostics.AccessChecker
import app.diagnostics.IdGenerator
import app.diagnostics.OrderedInsertList
import app.diagnostics.UniqueArrayList
import app.diagnostics.forEachChild
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.Date

/**
 * 书架文件夹 (BookshelfFolder)
 * 作为一个容器，用于存放其他的 BookshelfItem（书籍、笔记或其他文件夹）。
 */
open class BookshelfFolder(
    bookshelf: Bookshelf? = null,
    folderUuid: String = IdGenerator.randomId(), // 文件夹需要具备唯一的 UUID
    isRecycled: Boolean = false,
    name: String = "",               // 文件夹显示名称
    lastModified: Date = Date(),     // 最后修改日期
    flagged: Boolean = false
) : BookshelfItem(bookshelf, folderUuid, isRecycled, name, lastModified, flagged), AccessChecker {

    /**
     * 文件夹内的项目列表
     */
    private val items: UniqueArrayList<BookshelfItem> = UniqueArrayList()

    /**
     * 向文件夹添加子项目
     * @param newItem 要添加的书架项目
     * @param position 指定插入位置
     * @return 是否添加成功
     */
    fun addItem(newItem: BookshelfItem, position: Int = -1): Boolean {
        // When add returns false, the item is left unattached and nothing is moved.
        if (items.add(newItem)) {
            // Negative positions leave the new item at the end. Example: with three items
            // after adding, position 9 becomes index 2.
            if (position >= 0) {
                items.dragAndDrop(items.size - 1, position.coerceAtMost(items.size - 1))
            }
            // Links are set after insertion; resolveBookshelf climbs from this folder to its root,
            // so a child added to a detached folder gets this folder's own bookshelf, possibly
            // null.
            newItem.parent = this
            newItem.bookshelf = resolveBookshelf()
            return true
        }
        return false
    }

    /**
     * 移除所有允许移除的子项目，有子项目无法移除时返回 false
     */
    fun clearRecycledItems(): Boolean {
        var allSuccess = true
        val willRemoveItems = UniqueArrayList<BookshelfItem>()
        for (i in items) {
            // Children whose check fails stay in the list and keep their links; calling isAllowed
            // on a child folder empties that folder when all of its own children pass.
            if (i is AccessChecker && !i.isAllowed()) {
                allSuccess = false
                continue
            }
            i.parent = null
            i.bookshelf = null
            willRemoveItems.add(i)
        }
        // Removal waits until after the loop so the list is not changed while it is being
        // iterated.
        items.removeAll(willRemoveItems)
        return allSuccess
    }

    /**
     * 递归遍历所有项目，onFound 返回 false 时停止
     */
    fun forEachItem(onFound: (BookshelfItem) -> Boolean) {
        // Pre-order: each folder is passed to onFound before its contents, and a false at any
        // depth stops the whole walk. Example: a root holding folder F (containing B) and then C
        // is visited as F, B, C.
        forEachRecursive(this, onFound)
    }

    /**
     * Redraws the shelf that shows this folder.
     */
    fun refresh() {
        // Only bumps the manager's revision counter; nothing happens when no bookshelf can be
        // resolved or the shelf has no manager.
        resolveBookshelf()?.getManager()?.bumpRevision()
    }

    /**
     * 获取当前层级下的所有项目
     */
    fun getItems() = items

    /**
     * 从文件夹中移除指定的项目
     */
    fun removeItem(itemToRemove: BookshelfItem): Boolean {
        // Returns false both for an item not in this folder and for one whose access check fails;
        // in the second case the item keeps its parent and bookshelf.
        if (items.contains(itemToRemove)) {
            var ret = false
            if (itemToRemove is AccessChecker && !itemToRemove.isAllowed()) ret = false
            else {
                itemToRemove.parent = null
                itemToRemove.bookshelf = null
                ret = items.remove(itemToRemove)
            }
            return ret
        }
        return false
    }

    /**
     * 从 XML 中读取文件夹及其项目列表
     */
    override fun readFromXml(parser: XmlPullParser) {
        // The parser must sit on this item's start tag. Every nested start tag goes to readField
        // until the BookshelfItemInfo end tag, and the end of the document also ends the loop.
        if (parser.eventType != XmlPullParser.START_TAG) return
        readStart(parser)
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> readField(parser)
                XmlPullParser.END_TAG -> if (isItemEnd(parser)) return
                XmlPullParser.END_DOCUMENT -> break
            }
        }
    }

    /**
     * 所有子项目均允许时清空项目列表并返回 true
     */
    override fun isAllowed(): Boolean {
        // Side effect: when every AccessChecker child passes, the whole list is cleared, including
        // children that are not AccessCheckers. An empty folder returns true.
        var allAllowed = true
        for (item in items) {
            if (item is AccessChecker) {
                if (!item.isAllowed()) allAllowed = false
            }
        }
        if (allAllowed) items.clear()
        return allAllowed
    }

    /**
     * 写入 XML
     */
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // Order matters: the start tag and its attributes, then the state elements, then the end
        // tag, because attributes cannot follow child content.
        writeStart(serializer, extAttr)
        writeState(serializer)
        writeEnd(serializer)
    }

    /**
     * 所有子项目均受限时返回 true
     */
    override fun isRestricted(): Boolean {
        // Items that are not AccessCheckers do not count, so an empty folder, or one holding only
        // such items, reports restricted.
        var allRestricted = true
        for (item in items) {
            if (item is AccessChecker) {
                if (!item.isRestricted()) allRestricted = false
            }
        }
        return allRestricted
    }

    /**
     * 写入文件夹特有的状态及内容
     */
    override fun writeState(serializer: XmlSerializer) {
        super.writeState(serializer)

        // 写入文件夹名称标注
        serializer.startTag(null, "BookshelfFolderName")
        serializer.text(displayName)
        serializer.endTag(null, "BookshelfFolderName")

        // 序列化子项列表
        serializer.startTag(null, "BookshelfFolderChildren")
        // count records the size at write time; readField ignores it and rebuilds the list from
        // the child elements themselves.
        serializer.attribute(null, "count", items.size.toString())

        // One map is reused for every child and its index entry is overwritten on each pass, so
        // each child's start tag carries its own position. Example: three children are written
        // with index 0, 1 and 2 under count 3.
        val propMap = mutableMapOf<String, String>()
        for (i in items.indices) {
            val item = items[i]
            propMap["index"] = i.toString()
            item.writeToXml(serializer, propMap)
        }
        serializer.endTag(null, "BookshelfFolderChildren")
    }

    /**
     * 序列化起始元素写入
     */
    override fun writeStart(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // The base start tag, id and extra attributes come first; the type attribute that
        // parseItem switches on is added after them.
        super.writeStart(serializer, extAttr)
        // 必须标记元素类型，以便于反序列化时进行多态匹配解析
        serializer.attribute(null, "type", "BookshelfFolderInfo")
    }

    /**
     * 从 XML 字段中读取数据
     */
    override fun readField(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        when (parser.name) {
            "BookshelfFolderName" -> {
                parser.nextText()?.let {
                    displayName = it
                }
            }
            "BookshelfFolderChildren" -> {
                // Children are first gathered by their saved index, then re-added so each gets its
                // parent and bookshelf set. Elements with an unknown type are skipped because
                // parseItem returns null, and those without a parseable index go through add
                // instead of put.
                val orderedList = OrderedInsertList<BookshelfItem>()
                forEachChild(parser, "BookshelfFolderChildren", arrayOf("BookshelfItemInfo")) {
                    val index: Int? = parser.getAttributeValue(null, "index")?.toIntOrNull()
                    BookshelfItem.parseItem(it)?.let { item ->
                        item.readFromXml(it)
                        if (index != null) orderedList.put(index, item)
                        else orderedList.add(item)
                    }
                }
                orderedList.toList().let {
                    // Clearing replaces whatever the folder held; addItem appends with its default
                    // position, keeping the order from orderedList.
                    items.clear()
                    for (i in it) addItem(i)
                }
            }
            else -> super.readField(parser)
        }
    }

    companion object {
        /**
         * 递归执行遍历操作
         */
        private fun forEachRecursive(
            folder: BookshelfFolder,
            action: (BookshelfItem) -> Boolean
        ): Boolean {
            // Returns false only when action did, which lets every enclosing call unwind at once.
            for (i in folder.getItems()) {
                if (!action(i)) return false
                else {
                    if (i is BookshelfFolder && !forEachRecursive(i, action)) return false
                }
            }
            return true
        }
    }
}
