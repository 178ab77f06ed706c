/*
 * Extension helpers for the editor that drive input and search notes. simulateStrokeWithColor
 * replays a stylus down/up pair through handleTouch to make a text or rectangle selection, and can
 * recolor it afterwards. applyEraseEvent switches the panel to erasing and replays the incoming
 * event as a fresh down. The find helpers search in widening scope: a page's materials by id, open
 * PanelManager instances and then note files on disk by note id, and a session's pages or a
 * storage page list by page id. Each reports its hit through a callback and returns whether
 * anything matched. The two create...SelectionShapes helpers turn the current area or document
 * selection into ShapeTool marks, each paired with a LinkInfo naming the note, the page and the
 * shape id.
 */
package app.note

import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import com.obtenor.paint.action.AreaSelectAction
import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.core.EditorView
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.user.NoteStorageInfo
import app.ocr.NoteStore
import java.io.File
import kotlin.math.roundToInt

/**
 * 模拟一次笔画（按下、抬起），并在给定颜色时为生成的选区设置颜色
 */
fun EditorView.simulateStrokeWithColor(
	downImgPos: PointF, upImgPos: PointF, type: Int, color: Int?
) {
	// Mode and both select flags are set before the synthetic events are dispatched; type 11 turns
	// on text selection, 12 turns on rectangle selection, and any other type turns both off.
	panelManager.mode = 3
	setTextSelectEnabled(type == 11)
	setRectSelectEnabled(type == 12)

	// Both events share this down time so handleTouch sees them as one gesture; each event gets
	// its own event time.
	val eventTime = System.currentTimeMillis()

	val pp = MotionEvent.PointerProperties().apply {
		id = 0
		toolType = MotionEvent.TOOL_TYPE_STYLUS
	}
	val pc = MotionEvent.PointerCoords().apply {
		// Positions arrive in image coordinates and are converted to screen coordinates, because
		// handleTouch receives them as if they came from the touch screen.
		x = panelManager.toScreenPosX(downImgPos.x)
		y = panelManager.toScreenPosY(downImgPos.y)
	}
	val downE = MotionEvent.obtain(
		eventTime,
		System.currentTimeMillis(),
		MotionEvent.ACTION_DOWN,
		1,
		arrayOf(pp),
		arrayOf(pc),
		0,
		0,
		1f,
		1f,
		0,
		0,
		0,
		0
	)

	handleTouch(downE)

	pc.x = panelManager.toScreenPosX(upImgPos.x)
	pc.y = panelManager.toScreenPosY(upImgPos.y)

	val upE = MotionEvent.obtain(
		eventTime,
		System.currentTimeMillis(),
		MotionEvent.ACTION_UP,
		1,
		arrayOf(pp),
		arrayOf(pc),
		0,
		0,
		1f,
		1f,
		0,
		0,
		0,
		0
	)
	handleTouch(upE)

	// Without a color the selection stays as handleTouch made it, and no extra redraw is
	// requested.
	if (null == color) {
		return
	}

	when (type) {
		12    -> {
			// If no area select action exists after the gesture, the color is skipped but the
			// redraw still runs.
			var areaSelector: AreaSelector? = null
			val areaSelectAction = panelManager.areaSelectAction
			if (areaSelectAction != null) {
				areaSelector = areaSelectAction.areaSelector
			}
			areaSelector?.setIndividualColor(color)
			panelManager.reDraw()
		}

		11    -> {
			var documentSelector: DocumentSelector? = null
			val documentSelectAction = panelManager.documentSelectAction
			if (documentSelectAction != null) {
				documentSelector = documentSelectAction.getDocumentSelector()
			}
			documentSelector?.setIndividualColor(color)
			panelManager.reDraw()
		}
	}
}

/**
 * 在页面的素材中根据 materialId 寻找素材并执行回调。
 */
fun Page.findMaterialById(materialId: Int, onFound: (Material, Int) -> Unit): Boolean {
	// 确保页面已加载
	if (!this.isLoaded) {
		// 尝试加载
		if (!loadPage(this.filePath)) return false
	}
	// The page is marked loaded whether it was already loaded or loadPage has just succeeded; a
	// failed load has already returned false.
	this.isLoaded = true
	// 使用副本，避免遍历时集合被修改
	val snapshot = materials.toList()
	// idx is the position in the snapshot and is passed with the material; only the first match is
	// reported, e.g. ids [4, 7, 7] with materialId 7 call onFound once with index 1.
	var idx = 0
	for (material in snapshot) {
		if (material.id == materialId) {
			onFound(material, idx)
			return true
		}
		idx++
	}
	return false
}

/**
 * 在所有已打开的 PanelManager 实例中根据 noteId 寻找笔记，未找到时再搜索笔记文件目录
 * 
 * @param onNoteFound 回调函数，参数为 (panelManager, note)，用于已打开的笔记
 * @param onStorageFound 回调函数，参数为 (notePath, noteInfo, storageInfo)，用于未打开的笔记
 */
fun PanelManager.findNoteById(
	noteId: String,
	onNoteFound: ((PanelManager, NoteSession) -> Unit)?,
	onStorageFound: ((String, NoteInfo, NoteStorageInfo) -> Unit)?
): Boolean {
	// With no callback there is nothing to report, so it returns false without touching the busy
	// state.
	if (onNoteFound == null && onStorageFound == null) return false

	// Busy stays set for the whole search, including the disk scan, and is cleared just before
	// returning.
	setBusy(true)

	var found = false

	// 查找已打开的笔记
	if (onNoteFound != null) {
		// 先检查自己
		if (noteId == getNote().noteInfo.id) {
			onNoteFound(this, getNote())
			found = true
		}
		
		// 如果自己不是，则搜索其他实例
		if (!found) {
			// Another instance is checked only when its note path exists and is a note file; the
			// first match ends the loop.
			for (panelManager in PanelManager.instances) {
				if (panelManager === this) {
					continue
				}
				
				val instanceNoteFile = File(panelManager.getNotePath())
				if (!instanceNoteFile.exists() || !PanelManager.isNoteFile(instanceNoteFile)) {
					continue
				}
				
				// 查找其他实例中的笔记
				if (noteId == panelManager.getNote().noteInfo.id) {
					onNoteFound(panelManager, panelManager.getNote())
					found = true
					break
				}
			}
		}
	}

	// 如果没在已打开的笔记中找到，搜索所有未打开的笔记文件
	if (!found && onStorageFound != null) {
		// Only reached when no open note matched or onNoteFound was null; note files are listed
		// recursively under NOTE_FILE_DIR.
		val noteFileDir = File(PanelManager.NOTE_FILE_DIR)
		val allFiles = NoteStore.listNoteFilesRecursive(noteFileDir)
		
		// 排除当前笔记文件
		val currentNoteFile = File(getNotePath())
		// Absolute paths are compared so the current note is skipped even if getNotePath gives a
		// relative path.
		val currentNotePath = currentNoteFile.absolutePath
		
		for (noteFile in allFiles) {
			val filePath = noteFile.absolutePath
			
			// 跳过当前笔记文件
			if (filePath == currentNotePath) {
				continue
			}
			
			// 读取 NoteInfo
			val noteInfo = getNoteInfo(filePath) ?: continue
			
			// 检查 noteId 是否匹配
			if (noteInfo.id == noteId) {
				// 读取完整的 NoteStorageInfo
				val storageInfo = NoteStore.readNoteStorageInfoFromFile(File(filePath))
				
				// A matching id counts as found even when the storage info cannot be read;
				// onStorageFound is then not called, but the search stops and the method returns
				// true.
				if (storageInfo != null) {
					onStorageFound(filePath, noteInfo, storageInfo)
				}
				
				found = true
				break
			}
		}
	}

	setBusy(false)

	return found
}

/**
 * 在笔记存储信息的页列表中查找页面
 */
fun PanelManager.findPageInStorage(
	noteInfo: NoteInfo,
	noteStorageInfo: NoteStorageInfo,
	pageId: String,
	onFound: (Page) -> Unit
): Boolean {
	var pageFound = false
	
	// Page ids are compared in list order, and only the first equal id produces a page.
	for (pid in noteStorageInfo.getPageList()) {
		if (pid == pageId) {
			val resWithDir = noteInfo.getResWithDir()
			// The page only gets a file path here and is not loaded. For pid "p1" the path is
			// "<resWithDir>/p1" followed by Page.pageFileSuffix.
			val page = Page.newPage(this)
			page.filePath = "${resWithDir}/${pid}${Page.pageFileSuffix}"
			onFound(page)
			
			pageFound = true
			break
		}
	}
	
	return pageFound
}

/**
 * 在给定笔记的页面中查找
 */
fun PanelManager.findPageInNote(
    note: NoteSession,
    pageId: String,
    onFound: (Page) -> Unit
): Boolean {
	// Only the pages held by the given session are searched, and the first matching pageId ends
	// the search.
	for (page in note.pages) {
		if (page.pageId == pageId) {
			onFound(page)
			return true
		}
	}

	return false
}

/**
 * 应用橡皮模式的编辑事件
 */
fun EditorView.applyEraseEvent(e: MotionEvent) {
	// Any pending quick auto-shape message is dropped first, even when the mode check below
	// returns early.
	panelHandler.removeMessages(PanelHandler.MSG_QUICK_AUTO_SHAPE)

	if (panelManager.mode != 0) {
		return
	}

	// 橡皮模式统一重置大小
	EraseAction.resetSize(0.8f)
	panelManager.releaseWorkingCanvas()
	// The pressure-erase setting is used as the status type; type 7 schedules a redraw through
	// postReDraw(false), and any other type redraws the screen at once.
	val sType = panelManager.penPressureErase
	panelManager.setStatus(sType, true)
	if (sType == 7) {
		panelManager.postReDraw(false)
	} else {
		panelManager.drawScreen()
	}

	if (panelManager.isPressureEraseSize) {
		pressureSize = true
	}

	lastPressure = e.pressure

    // The event is rebuilt as ACTION_DOWN with the same position, pressure and size, so
    // handleTouch starts a stroke from it whatever action e carried; its down time is the current
    // clock, not e's.
    val mouseDown = MotionEvent.obtain(
        System.currentTimeMillis(),
        e.getEventTime(),
        MotionEvent.ACTION_DOWN,
        e.x,
        e.y,
        e.pressure,
        e.size,
        e.metaState,
        e.xPrecision,
        e.yPrecision,
        e.deviceId,
        e.edgeFlags
    )
	handleTouch(mouseDown)
}

// 为区域选择创建矩形标记图形及其链接信息
fun AreaSelector.createAreaSelectionShapes(
	color: Int,
	alpha: Float
): List<Pair<ShapeTool, LinkInfo>> {
	// Without a panel manager no shape can be built, so an empty list is returned.
	val panel = this.getPanelManager() ?: return emptyList()

	// 创建 ShapeTool 并添加点
	val shapeTool = ShapeTool(panel).apply {
		// The four points go around the selection rectangle in order: (sx,sy), (ex,sy), (ex,ey),
		// (sx,ey).
		addPoint(this@createAreaSelectionShapes.startPoint.x, this@createAreaSelectionShapes.startPoint.y)
		addPoint(this@createAreaSelectionShapes.endPoint.x, this@createAreaSelectionShapes.startPoint.y)
		addPoint(this@createAreaSelectionShapes.endPoint.x, this@createAreaSelectionShapes.endPoint.y)
		addPoint(this@createAreaSelectionShapes.startPoint.x, this@createAreaSelectionShapes.endPoint.y)
		fillColor = color
		this.color = color
		// Alpha is clamped to 0..1 and scaled to 0..255; e.g. 0.4 gives 102, 1.5 gives 255 and
		// -0.2 gives 0.
		setAlpha((kotlin.math.min(1f, kotlin.math.max(0f, alpha)) * 255f).roundToInt())
		square = true
		strokeWidth = 3f
		setMarkBottom(true)
	}

	// 创建 LinkInfo
	val linkInfo = LinkInfo().apply {
		// Missing note or page ids become empty strings; materialId ties the link back to the
		// shape just built.
		noteId = panel.getNoteInfo().id ?: ""
		pageId = panel.getPage(this@createAreaSelectionShapes.selectedPageIndex)?.pageId ?: ""
		materialId = shapeTool.getId()
	}

	return listOf(Pair(shapeTool, linkInfo))
}

/**
 * Builds one mark per merged selection rectangle, each paired with a LinkInfo; the list is empty
 * when there is no panel manager or when merging yields no rectangles.
 */
fun DocumentSelector.createDocumentSelectionShapes(
	color: Int,
	alpha: Float
): List<Pair<ShapeTool, LinkInfo>> {
	val panel = this.getPanelManager() ?: return emptyList()

	// 合并重叠的选择区域
	val mergedRects: List<RectF> = mergeSelection(selectedRects)

	val results = ArrayList<Pair<ShapeTool, LinkInfo>>(mergedRects.size)

	for (rect in mergedRects) {
		val shapeTool = ShapeTool(panel).apply {
			// Each rectangle becomes a line along its vertical middle, with a stroke as wide as
			// the rectangle is tall; e.g. top 100, bottom 140, left 20, right 300 gives a 40-wide
			// stroke from (20,120) to (300,120).
			val centerY = (rect.bottom + rect.top) / 2
			val x0 = rect.left
			val x1 = rect.right

			// 以矩形高度为线宽，沿中线绘制一条线段覆盖选区
			strokeWidth = rect.bottom - rect.top
			addPoint(x0, centerY)
			addPoint(x1, centerY)
			square = true
			this.color = color
			setAlpha((kotlin.math.min(1f, kotlin.math.max(0f, alpha)) * 255f).roundToInt())
			setMarkBottom(true)
		}

		val linkInfo = LinkInfo().apply {
			noteId = (panel.getNoteInfo().id ?: "")
			pageId = (panel.getPage(this@createDocumentSelectionShapes.selectedPageIndex)?.pageId ?: "")
			materialId = shapeTool.getId()
		}

		results.add(Pair(shapeTool, linkInfo))
	}

	return results.toList()
}
