/*
 * Lets the user open a document from the bookshelf inside a host opening window, either by picking
 * a book from the bookshelf or by importing a PDF through the system file picker. Book clicks add
 * and open the book through the reading manager off the main thread, then hide the host. Folder
 * clicks change the observable selected folder. WindowRecompose must run first: it picks the
 * starting folder and registers the picker that launchPicker and openUri rely on.
 */
package app.doc

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import app.diagnostics.UriUtils
import app.scheduling.ParallelUtils
import app.ui.HintDialog
import bookshelf.BookItem
import bookshelf.BookshelfFolder
import bookshelf.BookshelfItem
import bookshelf.ItemProvider
import bookshelf.VisibleFolderFilter
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.reading.ReadingManager

class OpenInBookshelf(
    val host: OpeningWindow
) : DocOpeningContent {
    /**
     * Served as folderSource, so the listing leaves out sketches and includes groups.
     */
    private val options = VisibleFolderFilter(
        includeSketches = false,
        includeGroups = true // The bookshelf's documents
    )
    /**
     * Compose state, so UI that reads currentFolder recomposes when navigation changes it.
     */
    private val selectedFolder = mutableStateOf<BookshelfFolder?>(null)
        // Initialized on WindowRecompose

    override fun onItemClick(item: BookshelfItem) {
        // Items that are neither folders nor books fall through and do nothing.
        when (item) {
            is BookshelfFolder -> onFolderClick(item)

            is BookItem -> {
                // Open the chosen resource
                ParallelUtils.launchIO {
                    // When no reading manager is available, nothing is opened, but the window
                    // below is still hidden.
                    getReadingManager()?.addAndOpenBookshelfItem(item)

                    // Close this window
                    ParallelUtils.launchDefault(100L) {
                        host.visible = false
                    }
                }
            }
        }
    }

    override fun onFolderClick(folder: BookshelfFolder) {
        // Go to the folder after a short delay
        ParallelUtils.launchDefault(100L) {
            setSelectedFolder(folder)
        }
    }

    /**
     * The index is ignored; only a BookItem whose uuid equals a DocResInfo uuid in the session's
     * reading state counts, and other doc info types never match.
     */
    override fun containsItem(index: Int, item: BookshelfItem): Boolean {
        if(item !is BookItem) return false

        return getReaderSession().readingState.getDocInfos().any {
            (it as? DocResInfo)?.getDocResUuid() == item.uuid
        }
    }

    override val title get() = loadTitle()
    override val folderSource: ItemProvider get() = options

    /**
     * Always a one-element list, holding an empty string when no Context is available.
     */
    override val emptyList get() = listOf(getContext()?.resources?.getString(
        R.string.docWindowOpenEmpty,
    ) ?: "")

    override val openActions: List<() -> Unit>
        get() = listOf(::launchPicker)

    override fun getSections(): List<HintDialog.ButtonStyle> {
        return listOf(HintDialog.ButtonStyle.HIGHLIGHT)
    }

    override val currentFolder: BookshelfFolder?
        get() = selectedFolder.value

    // File picker result
    private var filePicker: ActivityResultLauncher<String>? = null

    fun bookshelfManager()
        = MainActivity.getBookshelfManager()

    fun setSelectedFolder(folder: BookshelfFolder?)
        { selectedFolder.value = folder }

    fun loadTitle() = getContext()?.resources?.getString(
        R.string.doc_open_window_title_bookshelf,
    ) ?: ""
    
    /**
     * Returns early once a folder is set, so later calls keep the folder the user navigated to.
     */
    fun gotoDefaultFolder() {
        if(currentFolder != null) return
        val folder = bookshelfManager().getCurrentFolder()

        setSelectedFolder(folder)
    }
    
    /**
     * Does nothing until WindowRecompose has assigned filePicker.
     */
    fun launchPicker() {
        filePicker?.launch( // <-- Launch for PDF files
            "application/pdf"
        )
    }

    fun getReadingManager(): ReadingManager? {
        return getReaderSession().readingManager
    }

    fun getReaderSession() = host.window
    fun getContext(): Context? = getReaderSession().getContext()

    /**
     * Each guard returns silently, so a missing context, a path UriUtils cannot resolve, or no
     * selected folder means nothing is imported.
     */
    fun openUri(uri: Uri) {
        val context = getContext() ?: return
        val filePath = with(UriUtils) { uri.getFilePath(context) } ?: return
        val folder = currentFolder ?: return

        val file = bookshelfManager().importFile(filePath, folder, null)
        // The host count goes up only when importFile reports success.
        if(file) {
            host.increment()
        }
    }

    private fun handleUri(uri: Uri?) {
        if(uri != null) openUri(uri)
    }

    @Composable
    override fun WindowRecompose() {
        // Initialize
        LaunchedEffect(this) {
            gotoDefaultFolder()
        }

        // Register file picker
        filePicker = rememberLauncherForActivityResult(
            // Starts an intent for content of the given type, letting
            // the user pick a file
            ActivityResultContracts.GetContent(),
        ) { uri ->
            handleUri(uri)
        }

        // The dispose body is empty, so leaving composition releases nothing and filePicker keeps
        // its last launcher.
        DisposableEffect(this) {
            object : DisposableEffectResult {
                override fun dispose() {
                }
            }
        }
    }
}
