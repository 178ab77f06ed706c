/*
 * Holds the metadata of one file or folder as plain fields. The fields are filled either from a
 * bare path or from a Huawei Drive File. toString renders the object through Utils.gsonToString.
 */
package com.britefen.net

import androidx.annotation.Keep
import com.huawei.cloud.services.drive.model.File
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import java.util.Date
import y4.SwipeHandler
import y4.DocResItem

/**
 * Keep stops code shrinking from removing or renaming the class and its fields, which toString's
 * output depends on.
 */
@Keep
class NetItem private constructor() {
    var name = ""
    var displayname: String? = null
    var modified: Date? = null
    var creation: Date? = null
    var isDirectory = false
    var path = ""
    var id = ""
    var length: Long = 0
    var contentType: String = ""
    var recycled = false

    override fun toString(): String {
        return Utils.gsonToString(this)
    }

    /**
     * Only name, displayname and path are set here, so the dates stay null, id and contentType
     * stay empty, and length stays 0.
     */
    constructor(path: String) : this() {
        name = FileUtils.getFileName(path)
        displayname = FileUtils.getFileName(path)
        this.path = path
    }

    constructor(file: File) : this() {
        name = FileUtils.getFileName(file.fileName)
        displayname = FileUtils.getFileName(file.fileName)
        modified = Date(file.editedTime.value)
        creation = Date(file.createdTime.value)
        isDirectory = DocResItem.isFolder(file)
        // Path relative to the drive's root folder
        path = file.fileName.replace(SwipeHandler.rootPath() + "/", "")
        id = file.id
        length = file.size()
        contentType = file.mimeType
        recycled = file.recycled
    }

    constructor(metadata: f5.MetadataEntry) : this() {
        throw NullPointerException()
    }

    constructor(fileMetadata: f5.FileMetadataRecord) : this() {
        throw NullPointerException()
    }

    constructor(fileMetadata: f5.FileMetadataEntry) : this() {
        throw NullPointerException()
    }
}
