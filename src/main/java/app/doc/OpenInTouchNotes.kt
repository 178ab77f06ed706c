/*
 * Supplies the opening window's content for browsing note folders and handing a chosen note to
 * another app by intent. When the window composes, a root folder, or a placeholder folder holding
 * a hint, is loaded into selectedFolder and folderState, and disposal clears both. Folder clicks
 * refresh children and then publish the folder through folderState, which currentFolder reads.
 * Note clicks show a hint unless it was stored, then start the intent and hide the window, or show
 * a toast on failure.
 */
package app.doc

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.diagnostics.ToastUtils2
import app.diagnostics.logException
import app.scheduling.ParallelUtils
import app.storage.AppStorage
import app.ui.HintDialog
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.HintItem
import bookshelf.ItemProvider
import bookshelf.NoteItem
import bookshelf.NotesFolder
import bookshelf.VisibleItemFilter
import net.britefen.reader.R

class OpenInTouchNotes(
    val openingWindow: OpeningWindow,
) : DocOpeningContent {

    companion object
    private val settingsController: DocWindow
        get() = openingWindow.window
    private val context: Context?
        get() = settingsController.getContext()
    /**
     * Only loadFolderOnStart uses this, to skip reloading. The UI reads folderState, which
     * onFolderClick changes without touching this field.
     */
    internal var selectedFolder: NotesFolder? = null
    override val folderSource: ItemProvider? = VisibleItemFilter()

    internal val folderState: MutableState<NotesFolder?> = mutableStateOf(null)

    override val currentFolder: BookshelfFolder?
        get() = folderState.value

    internal fun setFolderState(folder: NotesFolder?) {
        folderState.value = folder

    }

    /**
     * When AppStorage has a root directory, that folder is loaded with its children. Otherwise, if
     * a context exists, an empty-path folder holding one hint item is used. With neither, the
     * state stays unchanged.
     */
    fun loadFolderOnStart() {
        if (selectedFolder?.getPath()?.isNotEmpty() == true)
            return
        val item = AppStorage.getRootDir()?.let {
            NotesFolder(absolutePath = it).apply {
                refreshChildren()
            }
        }
            ?: context?.run {
                NotesFolder("", absolutePath = "").also {
                it.addItem(HintItem(null, resources.getString(R.string.doc_open_window_touchnotes_empty)))}
            }

        if (item == null)
            return
        selectedFolder = item
        setFolderState(item)
    }

    /**
     * A note counts as contained when any open document info is a NoteDocInfo whose note id field
     * equals the note's display name. Non-note items are never contained.
     */
    override fun containsItem(index: Int, item: BookshelfItem): Boolean {
        if (item !is NoteItem)
            return false
        return settingsController.readingState.getDocInfos().find {
            item.displayName == (it as? NoteDocInfo)?.getNoteIdField()
        } != null
    }

    override val openActions: List<() -> Unit>
        get() = emptyList()

    override val title: String
        get() = getDefaultTitle()

    override val emptyList: List<String>?
        get() = listOf()

    /**
     * Falls back to an empty string while no context is available.
     */
    fun getDefaultTitle(): String {
        return context?.let {
            it.resources?.getString(R.string.doc_open_window_title_touchnotes)
        } ?: ""
    }

    override fun getSections(): List<HintDialog.ButtonStyle> {
        return emptyList()
    }

    /**
     * Leaving composition resets the selected folder and the observed state, so the next
     * composition loads the folder again through loadFolderOnStart.
     */
    private class WindowDisposable(private val owner: OpenInTouchNotes) : DisposableEffectResult {
        override fun dispose() {
            owner.apply {
                selectedFolder = null
                setFolderState(null)
            }
        }

    }

    /**
     * Both effects are keyed on this instance, so the load runs on entering composition and the
     * reset runs on leaving it.
     */
    @Composable
    override fun WindowRecompose() {
        LaunchedEffect(this) {
            loadFolderOnStart()
        }
        DisposableEffect(this) {
            WindowDisposable(this@OpenInTouchNotes)
        }
    }

    override fun onFolderClick(folder: BookshelfFolder) {
        if (folder !is NotesFolder)
            return
        // The folder is published only after refreshChildren returns, so currentFolder does not
        // show it with stale children.
        ParallelUtils.launchDefault {
            folder.refreshChildren()
            setFolderState(folder)
        }
    }

    /**
     * Folders are passed to onFolderClick, and items other than NoteItem are ignored.
     */
    override fun onItemClick(item: BookshelfItem) {
        if (item is BookshelfFolder) {
            onFolderClick(item)
            return
        }
        if (item !is NoteItem)
            return
        // On the main thread: it shows the hint and the toast.
        ParallelUtils.launchMain {
            val openAction: () -> Unit = {
                if (canOpenNote(item)) {
                    // The window is hidden and the tabs-row timer state is updated only when the
                    // intent was started.
                    ParallelUtils.launchDefault(100L) {
                        openingWindow.visible = false
                        settingsController.readingState.tabsRowState.updateTimerState(true)
                    }
                } else
                    context?.also {

                        with(ToastUtils2) {
                            it.showToast(it.resources.getString(R.string.open_touchnotes_failed_hint))
                        }
                    }

            }
            if (notesController.isTouchNotesHintStored()) {
                openAction()
            } else {
                // Show the TouchNotes hint first and open the note once it is dismissed
                notesController.showTouchNotesHint {
                    // The hint is stored only if "never show" was checked; the note opens either
                    // way.
                    if (notesController.neverShowChecked) {
                        notesController.setTouchNotesHintStored(true)
                    }
                    openAction()
                }
            }

        }
    }

    /**
     * Holds the hint's stored flag and its never-show checkbox state, both of which onItemClick
     * reads.
     */
    val notesController = TouchNotesHint(openingWindow)

    // Asks TouchNotes to open the note; false if the intent could not be started
    private fun canOpenNote(note: NoteItem): Boolean {
        // Without a context, nothing is attempted and the result is false.
        val c = context ?: return false
        val intent = Intent("britefen.intent.action.OPEN_NOTE")
        val filePath = note.getFilePath()

        // The note path, this app's package name and the app name travel as extras for the
        // receiving app.
        intent.putExtra("notePath", filePath)
        val appName = c.resources.getString(R.string.app_name)
        intent.putExtra("package", c.packageName)
        intent.putExtra("app", appName)
        var hasError = false
        // Any exception from startActivity, such as no activity handling the action, is logged
        // with the path and reported as false instead of being thrown.
        try {
            c.startActivity(intent)
        } catch (e: Exception) {
            hasError = true
            logException(e, "startTouchNotes path=$filePath")
        }
        return !hasError
    }

}
