/*
 * Hosts a single-activity reader that switches between a splash, a bookshelf and a reading screen,
 * all held as manager singletons in the companion object. onCreate hands each manager this
 * activity as its context, registers permission handling, then composes whichever screen
 * fragmentState names; assigning that state recomposes the UI. switchFragment is the single
 * transition path: it saves and closes the open note when leaving READING, and starts analytics
 * and storage setup when leaving SPLASH after the agreement is accepted. A launchState machine and
 * handleViewIntent turn an ACTION_VIEW intent into a file opened on the bookshelf, waiting for
 * storage permission when needed. Autosave in the reader is paused and resumed on pause, resume
 * and focus changes.
 */
package net.britefen.reader

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf

import bookshelf.BookshelfValdeVio

import com.umeng.commonsdk.UMConfigure

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import net.britefen.reader.bookshelf.BookshelfManager
import net.britefen.reader.docres.DocResManager
import net.britefen.reader.reading.ReadingManager
import net.britefen.reader.settings.SettingsManager
import net.britefen.reader.sidefeature.AgreementWindow
import net.britefen.reader.sidefeature.SidePanel
import com.obtenor.paint.core.PanelManager

import app.ui.ScreenMaskManager

import util.AppInitializer
import app.diagnostics.DebugUtils
import app.diagnostics.PermissionUtils
import app.diagnostics.WindowUtils

import app.scheduling.ParallelUtils

import app.storage.AppStorage
import app.storage.Screen

import theme.ReaderTheme
import theme.statusBarColor

class MainActivity : ComponentActivity() {

    /**
     * New means an intent is still to be handled, WaitingAuthorize means the permission hint was
     * shown and the file waits for access, and Done means nothing is pending.
     */
    enum class LaunchState {
        New,
        WaitingAuthorize,
        Done
    }

    /**
     * Makes pause and resume idempotent, since onPause and focus loss can both pause and onResume
     * and focus gain can both resume.
     */
    private val autoTaskActive = AtomicBoolean(false)
    /**
     * Starts as Done, so a recreated activity (non-null bundle) does not handle its intent again;
     * onCreate with no bundle and onNewIntent set it to New.
     */
    private val launchState = AtomicReference(LaunchState.Done)
    /**
     * Set only by exitApp and read by onDestroy to tell a user exit from a recreation.
     */
    private val exitRequested = AtomicBoolean(false)

    /**
     * These instance getters return the same companion objects as the companion getters below.
     */
    fun getAgreementWindow() = agreementWindow
    fun getBookshelfManager() = bookshelfManager
    fun getDocResManager() = docResManager
    fun getFragmentState() = fragmentState.value
    fun getPermissionHintDialog() = permissionHintDialog
    fun getReadingManager() = readingManager
    fun getSettingsManager() = settingsManager
    fun getSidePanel() = sidePanel
    fun getSplashManager() = splashManager

    companion object {

        fun getBookshelfManager(): BookshelfManager = bookshelfManager

        fun getDocResManager(): DocResManager = docResManager

        /**
         * Compose state, so assigning it in setCurrentFragment recomposes the when block in
         * setContent.
         */
        private val fragmentState = mutableStateOf(Screen.SPLASH)

        private val settingsManagerHolder = ScreenMaskManager()
        @SuppressLint("StaticFieldLeak")
        private val readingManager = ReadingManager()
        @SuppressLint("StaticFieldLeak")
        private val bookshelfManager = BookshelfManager()
        @SuppressLint("StaticFieldLeak")
        private val docResManager=DocResManager()
        @SuppressLint("StaticFieldLeak")
        private val sidePanel = net.britefen.reader.sidefeature.SidePanel()
        @SuppressLint("StaticFieldLeak")
        private val splashManager = SplashManager()
        @SuppressLint("StaticFieldLeak")
        private val agreementWindow = AgreementWindow()
        @SuppressLint("StaticFieldLeak")
        private val permissionHintDialog = PermissionHintDialog()
        @SuppressLint("StaticFieldLeak")
        private val settingsManager = SettingsManager()

        fun getReadingManager(): ReadingManager = readingManager

        fun getSidePanel(): SidePanel = sidePanel

        fun getToastHost(): ScreenMaskManager = settingsManagerHolder
    }

    /**
     * Returns true when the settings overlay was dismissed or the current screen consumed the back
     * press; false lets the dispatcher callback fall through to switching screens.
     */
    private fun checkBackHandled(cb: OnBackPressedCallback): Boolean {
        if (getSettingsManager().isVisible
            && getSettingsManager().dismissIfVisible())
            return true
        return when (getFragmentState()) {
            Screen.READING -> getReadingManager().handleBack()
            Screen.SPLASH -> getSplashManager().handleBack()
            Screen.BOOK_SHELF -> getBookshelfManager().handleBackPress()
        }
    }

    fun closeReader() {
        getReadingManager().editorState.reset()
    }

    /**
     * Only raises the flag; the save, close and scheduled kill happen in onDestroy once finish
     * takes effect.
     */
    fun exitApp() {
        exitRequested.set(true)
        finish()
    }

    /**
     * Looks up the bookshelf item whose noteUuid equals the uuid of the open document; returns
     * null when no document is open, no shelf is loaded or nothing matches, and the first match
     * wins.
     */
    private fun findOpenedNote(): BookshelfValdeVio? {
        val d = getReadingManager().openDoc
        val path = d?.uuid
        if (path==null)
            return null
        var i: BookshelfValdeVio? = null
        // returning false stops the iteration
        getBookshelfManager().getCurrentShelf()?.getRootFolder()?.forEachItem { i1 ->
            if (i1 is BookshelfValdeVio && i1.noteUuid == path) {
                i = i1
                return@forEachItem false
            }
            true
        }
        return i
    }

    /**
     * Trace for a view intent with storage not authorized, launched from SPLASH: state New
     * switches to BOOK_SHELF, which reenters here through initAnalytics, shows the hint and moves
     * to WaitingAuthorize; the outer call then finds the compareAndSet failing and does nothing
     * more.
     */
    private fun handleViewIntent() {
        val intent = getIntent() ?: return
        if (launchState.get() == LaunchState.Done) return
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: run {
                launchState.set(LaunchState.Done)
                return
            }
            // Only the first pass switches screens; a WaitingAuthorize retry from onResume or the
            // permission callback stays on the current screen.
            if (launchState.get() == LaunchState.New) {
                switchFragment(Screen.BOOK_SHELF)
            }
            val bsMan = getBookshelfManager()
            if (bsMan.isStorageAuthorized()) {
                openUri(uri)
                launchState.set(LaunchState.Done)
            } else {
                // The compareAndSet shows the hint dialog once per intent. Refusing sets Done;
                // after the grant the storage callback opens the file.
                if (launchState.compareAndSet(LaunchState.New, LaunchState.WaitingAuthorize)) {
                    // The first lambda runs on refusal and drops the pending file; the second is
                    // empty, so a grant leaves the state WaitingAuthorize for the next
                    // handleViewIntent call.
                    permissionHintDialog.showDialog({
                        launchState.set(LaunchState.Done)
                    }, {
                    })
                }
            }
        } else {
            launchState.set(LaunchState.Done)
        }
    }

    /**
     * Runs only when leaving SPLASH with the agreement accepted.
     */
    private fun initAnalytics() {
        UMConfigure.init(applicationContext, "YOUR_UMENG_APP_KEY", "vivo", UMConfigure.DEVICE_TYPE_PHONE, "")
        // The lambda is handed to PermissionUtils to run later; handleViewIntent runs here at once
        // only when the check returns false.
        if (!PermissionUtils.checkStoragePermissionWithCallback(this, false) {
                prepareStorage()
                handleViewIntent() })
        handleViewIntent()
    }

    /**
     * Called with this activity in onCreate and with null in onDestroy, so the companion-held
     * managers keep no reference to a destroyed activity.
     */
    private fun initComponents(a: Context?) {
        getReadingManager().context = a
        getBookshelfManager().setContext(a)
        getDocResManager().context = a
        getSidePanel().setContext(a)
        getSplashManager().updateContext(a)
        getAgreementWindow().context = a
        getPermissionHintDialog().context = a
        getSettingsManager().context = a
    }

    private fun initServices() {
        DebugUtils.init(this)
        PermissionUtils.registerPermissionLauncher(this)
        // The grant is this activity's to handle, also when it starts past the splash (initAnalytics not run).
        PermissionUtils.permissionCallback = { prepareStorage(); handleViewIntent() }
    }

    /**
     * Opens the file on the bookshelf and handles the resulting item as a click on it.
     */
    private fun openUri(uri: Uri) {
        getBookshelfManager().openUri(uri) {
            getBookshelfManager().handleItemClick(it)
        }
    }

    /**
     * Every step is guarded, so the repeated calls from initAnalytics and the permission callback
     * do nothing once storage, bookshelf and editor are set up; a step whose directory is null is
     * skipped and retried on the next call.
     */
    private fun prepareStorage() {
        if (AppStorage.getRootDir() == null) AppStorage.initialize(this)
        if (!AppInitializer.isInitialized()) AppInitializer.initialize(this)
        if (getDocResManager().storage == null) {
            val padFileStorage = AppStorage.getDocResDir()
            if (padFileStorage != null) {
                getDocResManager().initStorage(padFileStorage)
            }
        }
        if (getBookshelfManager().getCurrentShelf() == null) {
            val bookshelfFileStorage = AppStorage.getBookshelfInfoFile()
            if (bookshelfFileStorage != null) {
                getBookshelfManager().openBookshelf(bookshelfFileStorage)
            }
        }
        // The template directory is set only together with the first editor setup.
        if (!getReadingManager().editorState.opened) {
            val noteFileStorage = AppStorage.getNoteDir()
            if (noteFileStorage != null) {
                getReadingManager().editorState.initDocument(this, noteFileStorage)
            }
            val templateFileStorage = AppStorage.getDocTmpDir(1)
            if (templateFileStorage != null) {
                PanelManager.TEMPLATE_DIR = templateFileStorage
            }
        }
    }

    /**
     * ready stays false while the save task runs, which may be on a background thread, and becomes
     * true after closeNote.
     */
    private fun saveCurrentNote(doNotSaveToDisk: Boolean) {
        val n = findOpenedNote()
        n?.ready = false
        updateOpenedValdeVioToBookshelf(n, doNotSaveToDisk)
    }

    /**
     * With the default true the save runs via ParallelUtils.launchDefault; onDestroy passes false
     * so it runs inline before the activity goes away.
     */
    fun switchFragment(targetFragment: Screen, doNotSaveToDisk: Boolean = true) {
        val currentTheme = getFragmentState()
        if (currentTheme == targetFragment)
            return
        // Set first: leaving SPLASH handles a view intent, which switches to BOOK_SHELF again.
        setCurrentFragment(targetFragment)
        when (currentTheme) {
            Screen.READING -> saveCurrentNote(doNotSaveToDisk)
            Screen.SPLASH -> {
                if (getSplashManager().hintDialog.isAgreed()) initAnalytics()
            }
            Screen.BOOK_SHELF -> { }
        }
    }

    /**
     * The shelf item takes the open document's noteName as its displayName when they differ, and
     * the folder is refreshed so the new name shows.
     */
    private fun updateOpenedValdeVioToBookshelf(n: BookshelfValdeVio?, doNotSaveToDisk: Boolean) {
        val task = {
            val addInfo = getReadingManager().openDoc
            val infoPath = addInfo?.noteName
            val sourcePath = n?.displayName
            if (infoPath != null && sourcePath!=infoPath) {
                n?.displayName = infoPath
                getBookshelfManager().getCurrentFolder()?.refresh()
            }
            getReadingManager().captureThumbnail { it ->
                n?.thumbCover = it
                n==null
            }
            // The note is closed once its cover is taken, so the cover sees the open note.
            getReadingManager().closeNote()
            n?.ready = true
        }
        if (!doNotSaveToDisk) {
            task()
        } else {
            ParallelUtils.launchDefault {
                task()
            }
        }
    }

    /**
     * Permission request codes are forwarded to PermissionUtils with empty permission and result
     * arrays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (PermissionUtils.isPermissionRequest(requestCode)) PermissionUtils.onRequestPermissionsResult(this, requestCode, arrayOf(), intArrayOf()) }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        initComponents(this)
        initServices()
        // A null bundle means a fresh launch, so the starting intent becomes pending; after
        // recreation the state stays Done.
        if (bundle == null) launchState.set(LaunchState.New)
        // Unhandled back goes from SPLASH or READING to BOOK_SHELF; on BOOK_SHELF the task is
        // moved to the background, or finished if that fails.
        onBackPressedDispatcher.addCallback(this) {
            if (checkBackHandled(this)) {
                return@addCallback
            }
            when (getFragmentState()) {
                Screen.SPLASH, Screen.READING ->{
                    switchFragment(Screen.BOOK_SHELF)
                }
                Screen.BOOK_SHELF -> if (!moveTaskToBack(false)) finish()
            }
        }
        setContent {
            ReaderTheme {
                val color = MaterialTheme.colors.statusBarColor
                // Keyed on the activity, so the status bar color is applied once per entry into
                // composition, not on every recomposition.
                LaunchedEffect(this@MainActivity) {
                    WindowUtils.applyStatusBar(this@MainActivity, color)
                }

                when (getFragmentState()) {
                    Screen.SPLASH -> getSplashManager().SplashLayout()
                    Screen.BOOK_SHELF -> getBookshelfManager().BookshelfLayout()
                    Screen.READING -> getReadingManager().Content()
                }

                // The settings overlay is composed on every screen except SPLASH.
                if(getFragmentState()!=Screen.SPLASH) {
                    getSettingsManager().SettingsLayout()
                }

                // Composed last, so the mask draws above the screen and the settings layout.
                getToastHost().ScreenMask()
            }
        }

    }

    override fun onDestroy() {
        // getAndSet consumes the flag. Only a destroy started by exitApp saves, closes the reader
        // and calls scheduleKill(1000); a plain recreation does not.
        val shouldExit = this.exitRequested.getAndSet(false)
        if (shouldExit) {
            switchFragment(Screen.SPLASH, false)
            closeReader()
        }
        // Runs after the exit save and close, which still need the managers' context.
        initComponents(null)
        super.onDestroy()
        if (shouldExit) {
            XApplication.instance?.scheduleKill(1000)
        }
    }

    /**
     * Storing the new intent and setting New lets the next onResume handle it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        launchState.set(LaunchState.New)
    }

    override fun onPause() {
        super.onPause()
        pauseAutoTask()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Clears the application's kill-pending flag when the activity comes back.
        XApplication.instance?.getKillPending()?.set(false)
        resumeAutoTask()
        // On SPLASH the intent waits until switchFragment leaves SPLASH; elsewhere it is retried
        // on each resume once the agreement is accepted.
        if (getFragmentState() == Screen.SPLASH) return
        if (getSplashManager().hintDialog.isAgreed()) {
            handleViewIntent()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) onFocusGained() else onFocusLost()
    }

    private fun onFocusLost() {
        pauseAutoTask()
    }

    private fun onFocusGained() {
        resumeAutoTask()
    }

    /**
     * The flush and save run off the calling thread, while the flag is cleared at once, so a
     * resume can follow before the save ends.
     */
    private fun pauseAutoTask() {
        if (!autoTaskActive.get()) return
        when (getFragmentState()) {
            Screen.READING -> {
                ParallelUtils.launchDefault {
                    getReadingManager().paneState.getImageLoader().flushAutoSave()
                    val action =getReadingManager().editorState.getPanelManager()
                    action?.setStop(true)
                    if (action?.isDirty()==true)
                        action.getNoteFileManager().saveCurrentNote()
                }
            }
            else -> { }
        }
        // Cleared on every screen, so a later resume on READING restarts autosave even when the
        // pause happened elsewhere.
        autoTaskActive.set(false)
    }

    /**
     * Example: onResume sets the flag, then focus gain finds it already true and returns without
     * restarting autosave a second time.
     */
    private fun resumeAutoTask() {
        if (autoTaskActive.get()) return
        when (getFragmentState()) {
            Screen.READING -> {
                getReadingManager().paneState.getImageLoader().restartAutoSave()
                getReadingManager().editorState.getPanelManager()?.setStop(false)
            }
            else -> { }
        }
        autoTaskActive.set(true)
    }

    private fun setCurrentFragment(e: Screen) { fragmentState.value = e }

}
