package net.britefen.reader

import android.Manifest
import android.app.Application
import android.graphics.PointF
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import org.apache.pdfbox.pdmodel.common.PDRectangle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.doc.NoteDocInfo
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfValdeVio
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import valdevio.ValdeVioInfoFileManager

/** Launches MainActivity on a device whose external storage is there and granted to the app. */
fun launchWithStorage(): ActivityScenario<MainActivity> {
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    ShadowEnvironment.addExternalDir("storage")
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Launches as above and agrees to the consent when it shows (it shows once: the screens outlast a test). */
fun launchPastConsent(rule: ComposeTestRule): ActivityScenario<MainActivity> {
    val s = launchWithStorage()
    rule.waitForIdle()
    var screen: Screen? = null
    s.onActivity { screen = it.getFragmentState() }
    if (screen == Screen.SPLASH) rule.onNodeWithText("Agree").performClick()
    rule.waitForIdle()
    return s
}

/** A bookshelf note whose document is a new handwritten page note; gives the item and the page note's path. */
fun pageNote(panel: PanelManager, title: String): Pair<BookshelfValdeVio, String> {
    val item = MainActivity.getBookshelfManager().createValdeVio(title)!!
    val store = ValdeVioInfoFileManager(null, AppStorage.getNoteFile(item.noteUuid)!!)
    val info = store.load()!!
    val session = panel.getNoteFileManager().createNote(NoteInfo.NoteType.limited, store.getDocDir(), null, false)!!
    info.docs.add(NoteDocInfo(session.noteInfo.id, session.notePath).also { it.doc = info })
    store.save(info)
    return item to File(session.notePath).absolutePath
}

/** A stylus press at [from] held, then drawn to [to] and lifted, on the first page (A6) of the panel's PDF; points in PDF points from the page's top left. */
fun pressOnA6Page(panel: PanelManager, from: PointF, to: PointF) {
    val page = panel.getPage(0)!!
    val m = page.getMatrixFor(panel)
    val w = panel.getFixedPageWidth(panel.getDocument(page), page) / PDRectangle.A6.width
    val t = SystemClock.uptimeMillis()
    listOf(from to MotionEvent.ACTION_DOWN, to to MotionEvent.ACTION_MOVE, to to MotionEvent.ACTION_UP).forEachIndexed { k, (p, action) ->
        val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val pc = MotionEvent.PointerCoords().apply { x = panel.toScreenPosX(p.x * w, m); y = panel.toScreenPosY(p.y * w, m); pressure = 0.5f; size = 1f }
        panel.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + k * 1000L, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
    }
}
