/*
 * Reacts to the panel manager's callbacks for one DocWindow and moves that window's state along.
 * onNotify marks the document OPENING and stops OCR; the first onPageRefresh after that starts the
 * OCR readiness check and marks it OPENED. Selection callbacks show or hide the page controller's
 * menu. Page and action changes schedule saves, and a page change also reschedules a priority OCR
 * of the new page. It also answers the panel's text prompts for edited text and PDF passwords.
 */
package app.doc

import android.graphics.Bitmap
import android.app.AlertDialog
import android.graphics.Rect
import android.text.InputType
import android.widget.EditText
import app.scheduling.RepeatableTask
import app.scheduling.ParallelUtils
import app.storage.Screen
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelPluginRegistry
import com.obtenor.paint.action.UpdateTextAction
import com.obtenor.paint.drawable.Text
import doc.action.PanelUndoAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.reading.ReadingManager

class DocManagerListener(val docWindow: DocWindow) : PanelPluginRegistry.PanelPlugin(),
    PanelManager.OnPageChangedListener, PanelManager.OnTextSelectListener,
    PanelManager.OnAreaSelectListener, PanelManager.OnActionChangedListener, PanelManager.OnEditTextListener {

    /** A double tap on a selected text: its words in a dialog; the change is an undoable UpdateTextAction. */
    override fun onEditText(text: Text, pageIndex: Int) {
        val manager = docWindow.getPanelManager() ?: return
        val field = EditText(manager.context).apply { setText(text.editableText) }
        AlertDialog.Builder(manager.context).setView(field).setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val old = text.editableText
                val new = field.text.toString()
                // Equal text adds no undo step and no redraw.
                if (new != old) {
                    text.updateText(new)
                    manager.addAction(manager.currentPage, UpdateTextAction(text, old, new))
                    manager.reDraw()
                }
            }.show()
    }

    /**
     * An encrypted PDF's password (action 1): asked in a dialog on the main thread while the opening waits off it; a
     * cancelled entry answers null. Action 0 tells of a wrong password and answers nothing.
     */
    override fun queryText(manager: PanelManager, showWord: Int): String? {
        if (showWord == 0) {
            manager.showTostOnUi(R.string.pdf_password_wrong)
            return null
        }
        return runBlocking(Dispatchers.Main) {
            // Pressing OK resumes with the text and then dismisses the dialog; the isActive check
            // keeps the dismiss listener from resuming a second time, so only cancel, back or an
            // outside tap answer null.
            suspendCancellableCoroutine { answer ->
                val field = EditText(manager.context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
                AlertDialog.Builder(manager.context).setTitle(R.string.password).setView(field)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ -> answer.resume(field.text.toString()) }
                    .setOnDismissListener { if (answer.isActive) answer.resume(null) }.show()
            }
        }
    }

    override fun onNotify(manager: PanelManager?, docName: String?) {
        super.onNotify(manager, docName)
        // OCR of the previous document is stopped and a showing hint is closed before the new
        // document starts opening.
        manager?.let { docWindow.scanState.stopNccOcr(it) }
        if (docWindow.getGestureHandler().showing) docWindow.getGestureHandler().dismiss()
        docWindow.docOpenState = DocWindow.DocState.OPENING
        docWindow.tipType = DocWindow.TipType.NONE
    }

    override fun onPageRefresh(manager: PanelManager?, pageCache: Page?, pageIndex: Int) {
        super.onPageRefresh(manager, pageCache, pageIndex)
        // Only the first refresh after onNotify starts the OCR check; setting OPENED afterwards
        // keeps later refreshes from repeating it.
        if (docWindow.docOpenState != DocWindow.DocState.OPENED) manager?.let {
            handleNccLoaded(manager)
        }
        docWindow.docOpenState = DocWindow.DocState.OPENED
    }

    override fun onCount(manager: PanelManager?, docName: String?) {
        super.onCount(manager, docName)
        val reading = docWindow.readingState
        val found = reading.getDocInfos().firstOrNull { it.getName() == docName }
        val currentDoc = docWindow.getCurrentDocInfo()
        // The document named by the panel becomes current if it differs and is among the reading
        // state's DocInfos; an unknown name leaves the current document in place.
        if (currentDoc?.getName() != docName) {
            if (found != null) docWindow.switchDoc(found)
        }
        docWindow.resetHostApp()
        docWindow.removeExcerptMarks()
        docWindow.readingManager?.openDoc?.let { annotation ->
            val currentMarker = docWindow.readingManager?.openNote
            if (currentMarker != null) {
                annotation.lastDocId = found?.getLabel().orEmpty()
                // The open note records the matched document's label and is then saved on the IO
                // dispatcher, off the main thread.
                ParallelUtils.launchIO {
                    currentMarker.saveCurrent()
                }
            }
        }
    }

    override fun onPanelReady(manager: PanelManager?) {
        docWindow.pageController.showMenu()
        docWindow.selectListener.scheduleSave()
    }

    override fun onPanelClosed(manager: PanelManager?) {
        // Closing hides the menu but keeps the current selection.
        refreshPanel(false)
    }

    /**
     * Read by checkOcrReady: while true, OCR also waits for the second readiness callback before
     * starting.
     */
    var ready = false

    private var ocrJob: RepeatableTask? = null
    fun scheduleOcrPage(manager: PanelManager, pageIndex: Int) {
        // Stopping the pending job first leaves only the latest page queued, so fast page turns
        // don't pile up OCR requests. Nothing is queued while the gesture handler declines the OCR
        // hint.
        ocrJob?.stop()
        if (docWindow.getGestureHandler().shouldShowOcrHint()) ocrJob =
            ParallelUtils.launchDefault(200) {
                docWindow.scanState.priorityOcrPage(manager, pageIndex)
            }
    }

    override fun onActionChanged(manager: PanelManager?, x: Int, y: Int) {
        var safeManager = manager
        if (safeManager == null) safeManager = docWindow.getPanelManager() ?: return
        // Only a fresh action at the top of the history, undoable with nothing to redo, is
        // mirrored as a PanelUndoAction into the reading manager's reset helper. An undo, which
        // makes redo possible, registers nothing.
        if (safeManager.canUndo() && !safeManager.canRedo()) {
            val action = PanelUndoAction(safeManager)
            val readingManager: ReadingManager? = docWindow.readingManager
            readingManager?.resetHelper?.addAction(action, true)
            docWindow.selectListener.scheduleSave()
        }
    }

    val listener = DocMarkerListener(docWindow)

    override fun onAreaSelectReleased(manager: PanelManager, rect: Rect?, bitmap: Bitmap?) {
        // A release with a rectangle becomes a selection on the current page; a null rectangle
        // clears the selection and hides the menu.
        rect?.let { submitSelection(SelectionMode.AREA, rect, manager.currentPageIndex) }
            ?: refreshPanel(true)
    }

    override fun onAreaSelectStarted(manager: PanelManager, x: Float, y: Float) {
        refreshPanel(true)
    }

    override fun onAreaSelecting(manager: PanelManager, rect: Rect?) {
        refreshPanel(true)
    }

    override fun onPageChanged(manager: PanelManager?, page: Int) {
        docWindow.selectListener.scheduleSave()
        manager?.let { scheduleOcrPage(it, page) }
    }

    override fun onTextSelectReleased(
        manager: PanelManager,
        rect: Rect?, text: String, shouldDisplayNextView: Boolean
    ) {
        rect?.let { submitSelection(SelectionMode.TEXT, rect, manager.currentPageIndex) }
            ?: refreshPanel(true)
    }

    override fun onTextSelectStarted(manager: PanelManager) {
        refreshPanel(true)
    }

    override fun onTextSelecting(
        manager: PanelManager,
        rect: Rect?,
        text: String?,
    ) {
        refreshPanel(true)
    }

    fun handleNccLoaded(manager: PanelManager) {
        // Queued on the main thread behind the stop that onNotify posted there: it reads the state after the stop, and queues no page the stop would clear.
        ParallelUtils.launchMain { ParallelUtils.launchOn(DocOcr.ocrContext) {
            val idle = docWindow.scanState.state == DocOcr.OcrState.IDLE
            // OCR readiness is checked only when no OCR is running and the activity is showing the
            // reading screen.
            if (idle && (docWindow.getContext() as? MainActivity)?.getFragmentState() == Screen.READING) checkOcrReady(manager)
        } }
    }

    fun refreshPanel(clearSelection: Boolean) {
        docWindow.pageController.apply {
            hideMenu()
            // Selection callbacks pass true, so starting or dragging a new selection drops the old
            // one along with the menu.
            if (clearSelection) clearSelection()
        }
    }

    private fun checkOcrReady(manager: PanelManager) {
        // signValid says the pages may be OCRed; signed says the second callback has answered.
        val signValid = AtomicBoolean(false)
        val signed = AtomicBoolean(false)
        val hint = docWindow.getGestureHandler()
        val startIfReady = {
            if ((!ready || signed.get()) && signValid.get() && hint.shouldShowOcrHint()) {
                docWindow.tipType = DocWindow.TipType.OCR
                synchronized(docWindow.scanState) { docWindow.scanState.startNccOcr(manager) }
            }
        }
        docWindow.scanState.readyPagesForNccOcr(manager, {
            signValid.set(true)
            // When the hint isn't stored yet it is shown first: its first action stops OCR, and
            // its second remembers a never-show choice and then tries to start.
            if (!hint.isOcrHintStored()) {
                hint.showOcrHint({
                    docWindow.tipType = DocWindow.TipType.OCR
                    docWindow.scanState.stopNccOcr(manager)
                }, {
                    if (hint.neverShowChecked) hint.setOcrHintStored(true)
                    startIfReady()
                })
            } else startIfReady()
        }, {
            // The second callback can withdraw readiness: answering false clears signValid, so no
            // later attempt starts OCR.
            signed.set(true)
            signValid.set(it)
            if (ready) startIfReady()
        })
    }

    fun submitSelection(mode: SelectionMode, rect: Rect, pageIndex: Int) {
        // The selection is set before the menu is shown, so the menu opens for the new selection.
        docWindow.pageController.setSelection(mode, rect, pageIndex)
        docWindow.pageController.showMenu()
    }
}
