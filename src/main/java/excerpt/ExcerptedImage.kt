/*
 * Excerpted item that holds an image as a bitmap in Compose state, along with the file name it is
 * stored under. Reading XML sets the file name and starts a background load, which resolves a path
 * under the image loader's folder, decodes the file and swaps the bitmap in under a lock,
 * notifying listeners and recycling the old bitmap. isAllowed deletes the file and then releases
 * the bitmap, while isRestricted stops the load and clears the bitmap.
 */
package excerpt

import app.scheduling.ParallelUtils
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.diagnostics.BitmapUtils2.decodeSampledBitmap
import app.diagnostics.UniqueArrayList
import app.scheduling.CountedTask
import mindmap.MindCard
import mindmap.MindMapFilesManager
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class ExcerptedImage(
    owner: MindCard? = null,
    bitmap: Bitmap? = null,
    fileName: String? = null
) :ExcerptedItem(owner) {
    private var fileName: String? = fileName
    private var path: String? = null
    private val lock = ReentrantLock()
    /**
     * Held in Compose state so readers of bitmap see each swap; after construction only setContent
     * changes it.
     */
    private val content: MutableState<Bitmap?> = mutableStateOf(bitmap)
    private val listeners = UniqueArrayList<ExcerptedImageListener>()

    val bitmap: Bitmap?
        get() = content.value

    /**
     * Swaps the bitmap only if it differs from the current one. The lock is tried for just 10 ms;
     * if it isn't acquired, the change is dropped without notice. Listeners get the old bitmap
     * before it is recycled, so they must not keep drawing it afterwards. Exceptions are logged,
     * not rethrown.
     */
    private fun setContent(bitmap: Bitmap?){
        (content.value).run {
            if(bitmap == this)
                return
            var isLocked = false
            try {
                isLocked = lock.tryLock(10L, TimeUnit.MILLISECONDS)
                if (isLocked) {
                    content.value = bitmap
                    for(listener in listeners)
                        listener.onContentChanged(this, bitmap)
                    this?.recycle()
                }
            }
            catch(e: Exception) {
                Log.i("touch_mind","ExcerptedImage.content.set($this -> ${bitmap}) Exception: $e")
                Log.i("touch_mind",e.stackTraceToString())
            }
            finally {
                if (isLocked)
                    lock.unlock()
            }
        }
    }

    private val storage: MindMapFilesManager?
    get() = owner?.board?.owner?.getImageLoader()

    private val basePath get() = storage?.folderPath

    /**
     * Does nothing if the name is unchanged; otherwise stores it and tells each listener the old
     * and new names.
     */
    internal fun setFileName(value: String?) {
        if(value == fileName)
            return
        // let captures the old name before the field is overwritten.
        fileName.let { oldValue->
            fileName = value
            for(listener in listeners)
                listener.onFileNameChanged(oldValue, value)
        }
    }

    /**
     * An explicit path takes priority in resolvePath; the file name is kept in step with the
     * path's last segment.
     */
    fun setPath(path: String) {
        this.path = path
        setFileName(File(path).name)
    }

    /**
     * Only drops the explicit path; the file name stays, so resolvePath falls back to folder plus
     * name.
     */
    fun clearPath() {
        path = null
    }

    private var loadJob: CountedTask? = null

    /**
     * A newly added listener is at once replayed the current state: the name as changed from an
     * empty string, the bitmap as changed from null. If add returns false, nothing is sent.
     */
    fun addListener(listener: ExcerptedImageListener){
        if(listeners.add(listener)) {
            listener.onFileNameChanged("", fileName)
            listener.onContentChanged(null, bitmap)
        }
    }

    fun removeListener(listener: ExcerptedImageListener){
        listeners.remove(listener)
    }

    /**
     * Writes the file name in an ImageFileName element after the parent body; a generated name
     * used for a missing one is not stored back into fileName.
     */
    override fun writeBody(serializer: XmlSerializer) {
        super.writeBody(serializer)
        // A missing name is written as MindMapFilesManager.newImageFilePath().
        val txt = fileName ?: MindMapFilesManager.newImageFilePath()
        serializer.apply {
            apply {
                startTag(null, "ImageFileName")
                text(txt)
                endTag(null, "ImageFileName")
            }
        }
    }

    /**
     * Does nothing unless positioned on a start tag. Each nested start tag goes to readBody until
     * isEnd reports the closing tag or the document ends.
     */
    override fun readFromXml(parser: XmlPullParser) {
        if(parser.eventType != XmlPullParser.START_TAG)
            return
        readStart(parser)
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    readBody(parser)
                }
                XmlPullParser.END_TAG -> if(isEnd(parser)){
                        break
                    }
            }
            event = parser.next()
        }
    }

    /**
     * Deletes the image file at the resolved path. Only on success does it stop loading and clear
     * the bitmap through isRestricted, then run the parent isAllowed, whose result is ignored. The
     * return value is whether the file was deleted.
     */
    override fun isAllowed(): Boolean {
        val path = resolvePath()
        val file = path?.let { File(it) }
        // False when no path resolves, the target isn't a regular file, or deletion fails or throws.
        var allowed = true
        try {
            if (file != null && file.isFile)
                allowed = file.delete()
            else
                allowed = false
        }
        catch(e: Exception) {
            Log.i("touch_mind","ExcerptedImage.onDelete() Exception: $e")
            Log.i("touch_mind",e.stackTraceToString())
            allowed = false
        }
        if(allowed)
        {
            isRestricted()
            super.isAllowed()
        }
        return allowed
    }

    /**
     * Runs the load through ParallelUtils.waitWithTimeout with 30000L and 20L, keeping the task so
     * isRestricted can stop it. A given name is used as a path as is. Without one, the path is
     * resolved, and a null path ends the task with false.
     */
    fun loadImage(fileName: String? = null) {
        loadJob = ParallelUtils.waitWithTimeout(30000L, 20L) {
            (fileName ?: resolvePath()).run {
                if(this == null)
                    return@waitWithTimeout false
                else
                    loadFromFile(this)
            }
        }
    }

    /**
     * Order matters: the attributes open the tag, the body goes inside it, and writeEnd closes it.
     */
    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        writeAttributes(serializer, extAttr)
        writeBody(serializer)
        writeEnd(serializer)
    }

    /**
     * Stops any pending load, then clears and recycles the current bitmap through setContent
     * before deferring to the parent.
     */
    override fun isRestricted(): Boolean {
        loadJob?.stop()
        setContent(null)
        return super.isRestricted()
    }

    /**
     * Adds type ExcerptedImage to the tag the parent has just opened.
     */
    override fun writeAttributes(serializer: XmlSerializer, extAttr: Map<String, String>) {
        super.writeAttributes(serializer, extAttr)
        serializer.attribute(null,"type","ExcerptedImage")
    }

    /**
     * Handles only ImageFileName, whose text becomes the file name and starts a load; other start
     * tags go to the parent.
     */
    override fun readBody(parser: XmlPullParser) {
        if(parser.eventType != XmlPullParser.START_TAG)
            return
        if(parser.name == "ImageFileName") {
            parser.nextText()?.run {
                setFileName(this)
                loadImage()
            }
        }
        else
            super.readBody(parser)
    }

    private fun resolvePath() = path ?: tryResolvePath()

    /**
     * Example: folder /a and name b.png give /a/b.png. A name like ../x.png resolves outside /a
     * and yields null, as does a missing folder or name.
     */
    private fun tryResolvePath() = basePath?.let { path->
            fileName?.let {
                "$path/$it".takeIf { resolved -> isInsideFolder(path, File(resolved)) }
            }
        }

    private fun isInsideFolder(folder: String, target: File): Boolean = try {
        val base = File("$folder/").canonicalPath
        // The trailing separator keeps a sibling such as /a2 from passing as inside /a. Canonical
        // paths resolve dot segments and symbolic links, and an IOException counts as outside.
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        target.canonicalPath.startsWith(prefix)
    } catch (e: IOException) {
        false
    }

    /**
     * Decodes the file with decodeSampledBitmap and installs it; a null from the decoder returns
     * false.
     */
    private fun loadFromFile(path: String) : Boolean {
        try {
            File(path).decodeSampledBitmap()?.let{
                setContent(it)
            }
                ?: return false
        }
        catch(e: Exception) {
            Log.i("touch_mind","ExcerptedImage.loadFromFile($path) Exception: $e")
            Log.i("touch_mind",e.stackTraceToString())
        }
        // Reached both after success and after a logged exception.
        return true
    }

    companion object
}
