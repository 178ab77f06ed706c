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
import bookshelf.VisibleFolderFilter
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.reading.ReadingManager

class OpenInBookshelf(
    val host: OpeningWindow
) : DocOpeningContent {
    private val options = VisibleFolderFilter(
        showItems = false, // No files
        showFolders = true // Folders only
    )
    private val selectedFolder = mutableStateOf<BookshelfFolder?>(null)
        // Initialized on WindowRecompose

    override fun onItemClick(item: BookshelfItem) {
        when (item) {
            is BookshelfFolder -> onFolderClick(item)

            is BookItem -> {
                // Open the chosen resource
                ParallelUtils.launchIO {
                    // This runs on the IO scope. The window is hidden only after the open call
                    // returns.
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

    override fun containsItem(index: Int, item: BookshelfItem): Boolean {
        // Only books can count as contained. A book matches when some note mark is a DocResInfo
        // with the same uuid, and other marks are ignored.
        if(item !is BookItem) return false

        return getReaderSession().getState().noteMarks.any {
            (it as? DocResInfo)?.docResUuid == item.uuid
        }
    }

    override fun getTitle() = loadTitle()
    override fun getFolderSource() = options

    /**
     * When there is no context, the list still holds one entry, an empty string.
     */
    override fun getEmptyList() = listOf(getContext()?.resources?.getString(
        R.string.docWindowOpenEmpty,
    ) ?: "")

    override fun getOpenActions(): List<() -> Unit> {
        return listOf(::launchPicker)
    }

    override fun getSections(): List<HintDialog.ButtonStyle> {
        return listOf(HintDialog.ButtonStyle.HIGHLIGHT)
    }

    override fun getCurrentFolder(): BookshelfFolder?
        = selectedFolder.value

    // File picker result
    private var filePicker: ActivityResultLauncher<String>? = null

    fun bookshelfManager()
        = MainActivity.bookshelfManager()

    fun setSelectedFolder(folder: BookshelfFolder)
        { selectedFolder.value = folder }

    fun loadTitle() = getContext()?.resources?.getString(
        R.string.docWindowOpenTitle,
    ) ?: ""
    
    fun gotoDefaultFolder() {
        // A folder that is already selected, whether chosen by the user or set earlier, is kept.
        // The default is applied only while nothing is selected.
        if(getCurrentFolder() != null) return
        val folder = bookshelfManager().getSelectedItem()

        setSelectedFolder(folder)
    }
    
    fun launchPicker() {
        // filePicker stays null until WindowRecompose has registered it, so this call does nothing
        // before the first composition. The picker only offers content of type application/pdf.
        filePicker?.launch( // <-- Launch for PDF files
            "application/pdf"
        )
    }

    fun getReadingManager(): ReadingManager? {
        return getReaderSession().getReadingManager()
    }

    fun getReaderSession() = host.getWindow()
    fun getContext(): Context? = getReaderSession().getContext()

    /**
     * Each missing piece (context, resolvable file path, current folder) ends the call quietly,
     * and the picked content is dropped.
     */
    fun openUri(uri: Uri) {
        val context = getContext() ?: return
        val filePath = UriUtils.getFilePath(uri, context) ?: return
        val folder = getCurrentFolder() ?: return

        val file = bookshelfManager().openNamedDefault(filePath, folder)
        // The host count goes up only when openNamedDefault reports success.
        if(file) {
            host.increment()
        }
    }

    private fun handleUri(uri: Uri?) {
        // GetContent delivers null when the user cancels the picker.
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

        DisposableEffect(this) {
            object : DisposableEffectResult {
                override fun dispose() {
                }
            }
        }
    }
}
