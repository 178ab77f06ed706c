/*
 * Keeps a library of imported PDF documents by linking a record list (DocResItemList) to stored
 * files (DocResFilesManager). Each of the two gets a back-reference to this manager when assigned.
 * An import adds a record, then imports the source file under a uuid, builds a downscaled cover
 * bitmap, stores it and saves the records on a background task. Covers can be rebuilt from the
 * stored document or decoded from the saved cover file, and deleting removes the record and its
 * files. Storage and docResDatabase must both be set first; otherwise most calls return null or
 * false.
 */
package net.britefen.reader.docres

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import app.diagnostics.BitmapUtils2
import app.diagnostics.IdGenerator
import app.diagnostics.StorageUtils
import app.diagnostics.isHexString
import app.diagnostics.logException
import app.docres.DocResFilesManager
import app.docres.DocResItemInfo
import app.docres.DocResItemList
import app.scheduling.ParallelUtils
import java.io.File
import kotlin.math.min
import z4.c_2
import z4.e_2

class DocResManager(
    var context: Context? = null,
) {
    companion object

    var docResDatabase: DocResItemList? = null
        set(itemValue) {
            // The equality check stops an assignment of the same list from detaching and
            // reattaching it. The old list loses its back-reference before the new one gets it, so
            // only the current list points at this manager.
            if (field != itemValue) {
                field?.manager = null
                itemValue?.manager = this
                field = itemValue
            }
        }
    var storage: DocResFilesManager? = null
        set(itemValue) {
            // This follows the same detach-then-attach order as docResDatabase, so a replaced
            // files manager no longer refers back here.
            if (field != itemValue) {
                field?.setDocResManager(null)
                itemValue?.setDocResManager(this)
                field = itemValue
            }
        }

    fun addNewPdfFile(
        sourceFilePath: String,
        targetUuid: String = IdGenerator.randomId(),
        onDisplayName: ((String) -> Unit)? = null,
        onFilePath: ((String) -> Unit)? = null,
        onCover: ((Bitmap, String) -> Unit)? = null,
    ): DocResItemInfo? {
        val storage = this.storage ?: return null
        val docResDatabase = this.docResDatabase ?: return null
        val newDocResItem = DocResItemInfo(
            uuid = targetUuid,
        )
        // The result of addItem decides whether the item is returned at the end, and whether it is
        // removed if the import fails.
        val result = docResDatabase.addItem(newDocResItem)
        val displayName = File(sourceFilePath).nameWithoutExtension
        newDocResItem.displayName = displayName
        onDisplayName?.invoke(displayName)
        val newFullFilePath = storage.importResFile(
            sourcePath = sourceFilePath,
            uuid = targetUuid
        ) ?: run {
            // The record is removed only if this call added it, so an item that addItem did not
            // accept is left untouched.
            if (result) {
                docResDatabase.removeItem(newDocResItem)
            }
            return null
        }
        newDocResItem.fileName = File(newFullFilePath).name
        onFilePath?.invoke(newFullFilePath)
        // createDocResThumbCover sets coverFileName before it returns, so onCover gets the name of
        // the cover just saved.
        createDocResThumbCover(newDocResItem)?.also { coverBitmap ->
            onCover?.invoke(coverBitmap, newDocResItem.coverFileName)
        }
        ParallelUtils.launchDefault {
            storage.saveDocRes()
        }
        // By this point the file is imported and the cover is made, but the item is returned only
        // if addItem succeeded.
        return if (result) {
            newDocResItem
        } else {
            null
        }
    }

    fun createDocResThumbCover(docResItem: DocResItemInfo): Bitmap? {
        if (docResItem.fileName.isEmpty()) {
            return null
        }
        val storage = this.storage ?: return null
        // Locking on the item keeps two cover builds for the same document from overlapping their
        // saves and their coverFileName writes.
        synchronized(docResItem) {
            val fullDocResFilePath = storage.resolvePath(docResItem.fileName)
            var result: Boolean
            val coverBitmap = createPdfCover(fullDocResFilePath)
            if (coverBitmap != null) {
                val newCoverFilePath = storage.saveCover(
                    cover = coverBitmap,
                    uuid = docResItem.uuid,
                )
                if (newCoverFilePath != null) {
                    docResItem.coverFileName = File(newCoverFilePath).name
                    ParallelUtils.launchDefault {
                        storage.saveDocRes()
                    }
                    result = coverBitmap != null
                } else {
                    result = false
                }
            } else {
                result = false
            }
            // On success the caller owns the bitmap. On any failure it is recycled here, so no
            // unsaved cover is left behind.
            if (result) {
                return coverBitmap
            } else {
                coverBitmap?.recycle()
                return null
            }
        }
    }

    fun getDocResThumbCover(docResUuid: String): Bitmap? {
        // Uuids that are not hex are rejected before any lookup. Note that this builds a new cover
        // rather than reading the saved one.
        if (!docResUuid.isHexString()) {
            return null
        }
        val docResItem = docResDatabase?.findByUuid(docResUuid)
            ?: return null
        return createDocResThumbCover(docResItem)
    }

    // 得到PDF文件的封面图片
    fun createPdfCover(pdfFilePath: String): Bitmap? {
        val fullDocResFile = StorageUtils.getFile(pdfFilePath)
            ?: return null
        val maxThumbLength = 1024
        var result: Bitmap? = null
        var pdfDocument: c_2? = null
        var pdfPage: e_2? = null
        try {
            pdfDocument = c_2.b(pdfFilePath)
            if (pdfDocument.e() > 0) {
                pdfPage = pdfDocument.j(0)
            }
            if (pdfPage != null) {
                val width = pdfPage.i()
                val height = pdfPage.d()
                var sampleSize = 1
                val imageSide = min(width, height)
                // The sample size grows by one until the shorter side fits in 1024. For a width of
                // 2480 and a height of 3508, 2480 is too big, then 1240 is too big, then 826 fits,
                // so sampleSize is 3 and the bitmap is 826 by 1169.
                while ((imageSide / sampleSize) > maxThumbLength) {
                    sampleSize++
                }
                val newSideWidth = width / sampleSize
                val newSideHeight = height / sampleSize
                // A zero side makes createBitmap throw IllegalArgumentException, and the catch
                // below turns that into a null result.
                val coverBitmap = Bitmap.createBitmap(newSideWidth, newSideHeight, Bitmap.Config.ARGB_8888)
                Canvas(coverBitmap).apply {
                    drawColor(android.graphics.Color.WHITE)
                }
                result = coverBitmap
                val matrix = Matrix().apply {
                    // Scaling by 1/sampleSize makes the full page fit the reduced bitmap.
                    val scale = 1.0f / sampleSize
                    postScale(scale, scale)
                }
                pdfPage.u(
                    result,
                    null,
                    matrix,
                    0
                )
            }
        } catch (e: Exception) {
            // A partly made bitmap is recycled, so a failure never hands back a half-drawn cover.
            result?.recycle()
            result = null
            logException(
                e,
                "DocResManager.createPdfCover()" +
                    " pdfFilePath=$pdfFilePath" +
                    " document=$pdfDocument" +
                    " pdfPage=$pdfPage"
            )
        } finally {
            // Cleanup runs on success and on failure. The page object is handed back before the
            // document call that follows.
            if (pdfPage != null) {
                pdfDocument?.k(pdfPage)
            }
            pdfDocument?.a()
        }
        return result
    }

    // 加载文档资源库
    fun initStorage(resBaseDirPath: String) {
        val storage = DocResFilesManager(
            resDirPath = resBaseDirPath,
        )
        // Assigning through the property attaches this manager before loadDocRes runs.
        this.storage = storage
        this.storage!!.loadDocRes()
    }

    fun loadCoverBitmap(docResItem: DocResItemInfo): Bitmap? {
        val storage = this.storage ?: return null
        val fullCoverPath = storage.resolvePath(docResItem.coverFileName)
        // Returns null when no file exists for the saved cover name.
        val fullCoverFile = StorageUtils.getFile(fullCoverPath) ?: return null
        return with(BitmapUtils2) { fullCoverFile.decodeSampledBitmap() }
    }

    fun loadCoverBitmapByUuid(docResUuid: String): Bitmap? {
        val docResItem = docResDatabase?.findByUuid(docResUuid)
            ?: return null
        return loadCoverBitmap(docResItem)
    }

    fun deleteDocRes(uuid: String): Boolean {
        val docResDatabase = this.docResDatabase
            ?: return false
        val storage = this.storage
            ?: return false
        var result = true
        // A known record loses its entry, its document file and its cover file.
        val docResItem = docResDatabase.items.firstOrNull { it.uuid == uuid }
        if (docResItem != null) {
            if (!docResDatabase.removeItem(docResItem)) {
                result = false
            }
            // Because || stops at the first true operand, a failed document delete skips the cover
            // delete.
            if (!storage.deleteResFile(docResItem.fileName) ||
                !storage.deleteResFile(docResItem.coverFileName)
            ) {
                result = false
            }
        } else {
            // With no record, any stored files still found for the uuid are deleted so that none
            // are left orphaned.
            val resFileNameList = storage.findResFilesByUuid(uuid)
            for (fileName in resFileNameList) {
                if (!storage.deleteResFile(fileName)) {
                    result = false
                }
            }
        }
        // The save here runs synchronously, unlike the background saves elsewhere. A failed save
        // makes the whole call return false, even if every delete succeeded.
        return storage.saveDocRes()
            .let { isSaved ->
                if (isSaved) {
                    result
                } else {
                    false
                }
            }
    }
}
