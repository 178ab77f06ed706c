/*
 * Stores a shape-tool selection as an excerpt source, and lets it be saved, restored, replayed and
 * removed. writeBody and readBody write the selection status, the press and release points and the
 * linked materials to XML child elements and read them back, with readFromXml calling readBody
 * until the source's end tag. isAllowed, visit and updateTheSourcesColor each pass the stored
 * links to a ShapeToolBatchFinder to find the matching materials in the document list. They then
 * delete those materials, open the first one's note page, or recolor them. hasContent instead
 * replays the stored points as a simulated stroke in the mark's color and shows the excerpt menu.
 */
package excerpt

import app.scheduling.ParallelUtils
import android.graphics.PointF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.doc.DocResInfo
import app.doc.ExcerptType
import app.doc.NoteDocInfo
import app.note.loadNotePage
import app.note.simulateStrokeWithColor
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.ShapeTool
import java.io.File
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import valdevio.ValdeVioInfo
import app.diagnostics.UniqueArrayList
import app.diagnostics.forEachChild

class ShapeToolExcerptSource @JvmOverloads constructor(
    item: ExcerptedItem? = null
) : ExcerptSource(item) {

    override fun isRestricted() = true

    /**
     * Press point of the selection. When it is absent, the text "null" is written, which readBody
     * rejects, so the point stays null after a reload.
     */
    var sourceSelectDown: PointF? = null
    var sourceSelectUp: PointF? = null

    /**
     * Passed unchanged to simulateStrokeWithColor on replay. It stays -1 until a valid integer is
     * read from XML, and non-numeric stored text leaves the previous value in place.
     */
    var selectStatus = -1

    /**
     * Looked up again on each access, so it is null whenever manager or its editor state is null.
     */
    val panelManager: PanelManager? get() = manager?.editorState?.getPanelManager()
    val document: ValdeVioInfo? get() = manager?.openDoc

    /**
     * Links to the shape materials this excerpt covers. isAllowed empties the list after removing
     * them, and visit uses only the first entry.
     */
    val materials: UniqueArrayList<MaterialLink> = UniqueArrayList()

    override fun writeBody(serializer: XmlSerializer) {
        super.writeBody(serializer)

        // 选择状态
        serializer.startTag(null, TAG_SELECT_STATUS)
        serializer.text(selectStatus.toString())
        serializer.endTag(null, TAG_SELECT_STATUS)

        // 起始点
        serializer.startTag(null, TAG_X_SRC_DOWN)
        // On a null point the safe call gives null, so the element holds the text "null" instead
        // of a number.
        serializer.text(sourceSelectDown?.x.toString())
        serializer.endTag(null, TAG_X_SRC_DOWN)
        serializer.startTag(null, TAG_Y_SRC_DOWN)
        serializer.text(sourceSelectDown?.y.toString())
        serializer.endTag(null, TAG_Y_SRC_DOWN)

        // 结尾点
        serializer.startTag(null, TAG_X_SRC_UP)
        serializer.text(sourceSelectUp?.x.toString())
        serializer.endTag(null, TAG_X_SRC_UP)
        serializer.startTag(null, TAG_Y_SRC_UP)
        serializer.text(sourceSelectUp?.y.toString())
        serializer.endTag(null, TAG_Y_SRC_UP)

        // 素材
        serializer.startTag(null, TAG_SOURCE_MATERIAL)
        // The count is written for the reader's benefit; readBody gets the links from the child
        // elements.
        serializer.attribute(null, "count", materials.size.toString())
        materials.forEach {
            MaterialLink(it).writeToXml(serializer, emptyMap())
        }
        serializer.endTag(null, TAG_SOURCE_MATERIAL)
    }

    override fun readFromXml(parser: XmlPullParser) {
        // Precondition: the parser must sit on the source's start tag, otherwise nothing is read.
        if (parser.eventType != XmlPullParser.START_TAG) return

        readStart(parser)

        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> readBody(parser)
                XmlPullParser.END_TAG -> {
                    // Only the source's own end tag, as judged by isEnd, stops the loop; end tags
                    // of child elements let parsing continue.
                    if (isEnd(parser)) return
                }
            }
            event = parser.next()
        }
    }

    override fun isAllowed(): Boolean {
        val panelManager = panelManager ?: return false
        val read = readingData ?: return false
        val finder = ShapeToolBatchFinder(this, materials, document?.docs ?: emptyList())

        // 移除资源
        finder.getEntries().forEach {
            val page = it.page ?: return@forEach
            val material = it.material ?: return@forEach
            page.currentMaterials.remove(material)
        }

        val result = finder.hasEntries()

        if (result) {
            // 提交修改
            if (read.pageController.getSelectedExcerptValue() == excerpt) {
                read.pageController.clearSelection()
                panelManager.unselectAll()
            }
            // Redraw first, then apply the finder's changes in the background; isAllowed returns
            // before either finishes.
            ParallelUtils.launchDefault {
                panelManager.reDraw()
                finder.applyChanges()
            }
        }
        // Links are dropped whether or not any were found, but not after the early returns above.
        materials.clear()
        return result
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        writeAttributes(serializer, extAttr)
        writeBody(serializer)
        writeEnd(serializer)
    }

    override fun writeAttributes(serializer: XmlSerializer, extAttr: Map<String, String>) {
        super.writeAttributes(serializer, extAttr)
        serializer.attribute(null, "type", "ShapeToolExcerptSource")
    }

    override fun readBody(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return

        when (parser.name) {
            // 选择状态
            TAG_SELECT_STATUS -> {
                parser.nextText()?.toIntOrNull()?.let { this.selectStatus = it }
            }
            // 起始点与结尾点
            TAG_X_SRC_UP, TAG_Y_SRC_UP, TAG_X_SRC_DOWN, TAG_Y_SRC_DOWN -> {
                val name = parser.name
                // A missing or non-numeric value returns from readBody, leaving the point as it
                // was; for example, the "null" text written for an absent point gives no point.
                val number = parser.nextText()?.toFloatOrNull() ?: return
                // 坐标点不存在时先创建
                when (name) {
                    TAG_X_SRC_UP, TAG_Y_SRC_UP -> if (sourceSelectUp == null) sourceSelectUp = PointF()
                    TAG_X_SRC_DOWN, TAG_Y_SRC_DOWN -> if (sourceSelectDown == null) sourceSelectDown = PointF()
                }
                when (name) {
                    TAG_X_SRC_DOWN -> sourceSelectDown!!.x = number
                    TAG_Y_SRC_DOWN -> sourceSelectDown!!.y = number
                    TAG_X_SRC_UP -> sourceSelectUp!!.x = number
                    TAG_Y_SRC_UP -> sourceSelectUp!!.y = number
                }
            }
            // 素材
            TAG_SOURCE_MATERIAL -> {
                // Each MaterialLink child becomes a new link appended to materials.
                forEachChild(parser, TAG_SOURCE_MATERIAL, arrayOf(TAG_MATERIAL_LINK)) {
                    val link = MaterialLink()
                    link.readFromXml(it)
                    materials.add(link)
                }
            }
            else -> {
                // Tags not handled here, such as the base class's, go to the base reader.
                super.readBody(parser)
            }
        }
    }

    override fun visit(callback: (() -> Unit)?): Boolean {
        val read = readingData ?: return false
        val panelManager = read.getPanelManager() ?: return false

        // Navigation uses only the first link, so an empty list makes visit return false.
        val linkFirst = materials.getOrNull(0) ?: return false
        val docInfos = read.readingState.getDocInfos()
        val finder = ShapeToolBatchFinder(this, listOf(linkFirst), docInfos)
        // The first entry whose note info, page and material were all found.
        val path = finder.getEntries().find {
            it.noteInfo != null && it.page != null && it.material != null
        } ?: return false

        // A document matches when its name equals the note path of that entry.
        val docInfo = docInfos.find {
            when (it) {
                is DocResInfo -> it.getName() == path.noteInfo?.notePath
                is NoteDocInfo -> it.getName() == path.noteInfo?.notePath
                else -> false
            }
        } ?: return false

        panelManager.unselectAll()
        read.pageController.clearSelection()

        // Switch only when a different document is showing, to avoid reopening the current one.
        if (docInfo != read.getCurrentDocInfo()) {
            read.switchDoc(docInfo)
        }

        // Waits at most 10000 ms. The block reports false while the document is not open, and true
        // once it has tried to load the page. visit returns true whatever the outcome of the wait.
        ParallelUtils.waitWithTimeout(10000L) {
            if (!read.isDocOpened()) return@waitWithTimeout false

            var success = true
            val noteId = linkFirst.noteId
            val pageId = linkFirst.pageId
            val materialId = linkFirst.materialId
            // success stays true when loadNotePage finds no note. It becomes false only when
            // the note file name matches no DocResInfo docFileName.
            if (panelManager.loadNotePage(noteId, pageId, materialId, true, null, null)) {
                    // 笔记文件是否在当前文档列表中
                    success = false
                    // The loaded note's file name is compared with each DocResInfo label.
                    val name = File(panelManager.getNotePath()).name
                    val doc = readingData
                        ?.readingState
                        ?.getDocInfos()
                        ?.find { item -> item is DocResInfo && item.getLabel() == name }
                    if (doc != null) {
                        success = true
                    }
            }

            if (success) {
                callback
                    ?.invoke()
            }

            return@waitWithTimeout true
        }

        return true
    }

    override fun hasContent(): Boolean {
        val read = readingData ?: return false
        // With no excerpt type active there is nothing to replay.
        if (read.penController.getExcerptType() == ExcerptType.NONE) return false
        val panelManager = read.getPanelManager() ?: return false

        // The selection is cleared before the point check, so it is dropped even when replay is
        // then skipped.
        panelManager.unselectAll()
        read.pageController.clearSelection()

        val gSrcDown = sourceSelectDown ?: return false
        val gSrcUp = sourceSelectUp ?: return false

        // rgb is null when the excerpt, its owner or its mark is missing.
        val rgb = excerpt?.owner?.excerptedMark?.colorValue?.toArgb()

        val processor = panelManager.touchEventManager
        // Replays a stroke from the press point to the release point, so the selection is drawn
        // again.
        processor.simulateStrokeWithColor(
            gSrcDown, gSrcUp, selectStatus, rgb
        )

        // Selects this excerpt in the source info and shows its menu, only when sourceInfo exists.
        sourceInfo?.apply {
            setSelectedExcerpt(this@ShapeToolExcerptSource.excerpt)
            showMenu()
        }

        return true
    }

    override fun updateTheSourcesColor(color: Color) {
        val finder = ShapeToolBatchFinder(this, materials, document?.docs ?: emptyList())

        var dirty = false
        // Only ShapeTool materials are recolored, with outline and fill set to the same ARGB
        // value.
        finder.getMaterials().forEach {
            if (it is ShapeTool) {
                it.color = color.toArgb()
                it.fillColor = color.toArgb()
                dirty = true
            }
        }
        // Changes are applied only when at least one material was recolored.
        if (dirty) {
            ParallelUtils.launchDefault {
                finder.applyChanges()
            }
        }
    }

    companion object {
        /**
         * XML element names for the fields; renaming them stops previously written excerpts from
         * being read back.
         */
        const val TAG_SELECT_STATUS = "ShapeToolSelectStatus"
        const val TAG_X_SRC_DOWN = "SourceSelectDownX"
        const val TAG_Y_SRC_DOWN = "SourceSelectDownY"
        const val TAG_X_SRC_UP = "SourceSelectUpX"
        const val TAG_Y_SRC_UP = "SourceSelectUpY"

        const val TAG_SOURCE_MATERIAL = "MaterialLinks"

        /**
         * 单个素材的标签
         */
        const val TAG_MATERIAL_LINK = "MaterialLink"
    }
}
