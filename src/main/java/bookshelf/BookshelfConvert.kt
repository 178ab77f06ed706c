/*
 * Maps document resource records to book items and hex note ids to BookshelfValdeVio notes, the
 * two sources BookshelfStorage.load merges into the shelf.
 */
package bookshelf

import app.diagnostics.isHexString
import app.docres.DocResItemInfo

/**
 * 将文档资源信息转换为书架书籍对象
 */
fun DocResItemInfo.toBookItem(): BookItem {
    return BookItem(
        uuid = this.uuid,
        displayName = this.displayName,
        lastModified = this.lastModified
    )
}

/**
 * 将笔记 ID 字符串转换为笔记对象，不是十六进制字符串时返回 null
 */
fun String.toNoteInfo(): BookshelfValdeVio? {
    if (!isHexString(this)) return null
    return BookshelfValdeVio(
        noteUuid = this
    )
}
