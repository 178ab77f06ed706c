package net.britefen.reader

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.doc.DocResInfo
import app.storage.Screen
import bookshelf.BookItem
import java.io.File
import net.britefen.reader.sidefeature.AgreementWindow.AgreementType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess

/** Bookshelf jobs BookshelfTest leaves: VIEW intents, the consent dialog's links, and more. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class BookshelfJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val shelf get() = MainActivity.getBookshelfManager()
    private val reading get() = MainActivity.getReadingManager()

    /** Starts the app with [intent]; all-files access follows the permission, as on a device. */
    private fun start(intent: Intent, storage: Boolean): ActivityScenario<MainActivity> {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        grant(storage)
        ShadowEnvironment.addExternalDir("storage")
        return ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }
    }

    private fun grant(storage: Boolean) = if (storage) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    else shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    private fun view(pdf: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), app, MainActivity::class.java)

    /** Waits, running the main looper, until [cond] holds; work off the main thread sets it. */
    private fun until(what: String, cond: () -> Boolean) {
        try {
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
        } catch (e: Throwable) {
            throw AssertionError("still waiting for $what", e)
        }
        rule.waitForIdle()
    }

    /** Taps the words [link] inside the consent text, where its layout puts them. */
    private fun tapLink(link: String) {
        val node = rule.onNodeWithText(link, substring = true, useUnmergedTree = true).fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        val text = layouts[0].layoutInput.text.text
        val box = layouts[0].getBoundingBox(text.indexOf(link) + link.length / 2)
        rule.onRoot().performTouchInput { click(node.positionInRoot + box.center) }
        rule.waitForIdle()
    }

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun shownPage(s: ActivityScenario<MainActivity>) = on(s) { shadowOf(webView(it.window.decorView)!!).lastLoadedUrl }

    /** The PDF of a VIEW intent is on the shelf and open in the reader. */
    private fun opened(s: ActivityScenario<MainActivity>, name: String) {
        until("$name open in the reader") {
            val item = shelf.getCurrentFolder()?.getItems()?.firstOrNull { it is BookItem && it.displayName == name }
            screen(s) == Screen.READING && reading.openDoc?.docs?.any { (it as? DocResInfo)?.getDocResUuid() == item?.uuid } == true
        }
        rule.back(s)
        until("the bookshelf") { reading.openDoc == null && screen(s) == Screen.BOOK_SHELF }
    }

    /**
     * A first start by a VIEW intent without storage access: the consent's links open the agreement
     * window on either tab, and back leaves the consent up; then the storage hint asks. "Not now"
     * leaves the PDF unopened; a later view asks again, and the PDF opens once access is granted.
     * A VIEW intent that reaches the running app opens its PDF at once.
     */
    @Test
    fun aViewedPdfOpensAfterTheConsentAndTheStorageHint() {
        val s = start(view(a6Pdf("Viewed")), false)
        val window = on(s) { it.getAgreementWindow() }
        tapLink("User Agreement")
        assertEquals(AgreementType.USER_AGREEMENT, window.selectedPolicy)
        assertEquals(AgreementType.USER_AGREEMENT.getLocalUri(app), shownPage(s))
        rule.tap("Privacy Policy")
        assertEquals(AgreementType.PRIVACY_POLICY.getLocalUri(app), shownPage(s))
        rule.tap("Cancel")
        tapLink("Privacy Policy")
        assertEquals(AgreementType.PRIVACY_POLICY, window.selectedPolicy)
        rule.tap("Cancel")
        rule.back(s)
        assertTrue(!window.showMask && screen(s) == Screen.SPLASH)
        rule.tap("Agree")
        rule.tap("Not now")
        assertTrue(!rule.shown("Not now") && screen(s) == Screen.BOOK_SHELF && reading.openDoc == null)
        s.close()
        // The next view, to a new activity past the consent, asks again; the grant is handed to that activity.
        start(view(a6Pdf("Viewed")), false).use { allow(it); opened(it, "Viewed") }
        // A VIEW intent that reaches the running app (singleTask: onNewIntent, then onResume) opens its PDF at once.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            c.pause().newIntent(view(a6Pdf("Again"))).resume()
            until("Again open in the reader") {
                val item = shelf.getCurrentFolder()?.getItems()?.firstOrNull { it is BookItem && it.displayName == "Again" }
                c.get().getFragmentState() == Screen.READING && reading.openDoc?.docs?.any { (it as? DocResInfo)?.getDocResUuid() == item?.uuid } == true
            }
            c.get().onBackPressedDispatcher.onBackPressed()
            until("the bookshelf") { reading.openDoc == null && c.get().getFragmentState() == Screen.BOOK_SHELF }
        }
    }

    /** Allow on the storage hint; the system's all-files settings answer with the grant. */
    private fun allow(s: ActivityScenario<MainActivity>) {
        rule.tap("Allow")
        grant(true)
        s.onActivity { a ->
            val r = shadowOf(a).nextStartedActivityForResult
            assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", r.intent.action)
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null)
        }
    }

    /**
     * The side panel's settings: the turn-off-push switch starts from its preference and writes it,
     * the permission entry opens the app's system settings. Exit ends the process a second after
     * the activity is gone.
     */
    @Test
    fun settingsKeepThePushSwitchAndExitEndsTheProcess() {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("is_turn_off_push", true).commit()
        val s = start(Intent(app, MainActivity::class.java), true)
        if (screen(s) == Screen.SPLASH) rule.tap("Agree")
        rule.tapNear(Offset.Zero)
        rule.tap("Settings")
        rule.tap("Turn off push notifications")
        until("the switch off in the preferences") { !prefs.getBoolean("is_turn_off_push", true) }
        rule.tap("Permission settings")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        rule.back(s)
        assertFalse(on(s) { it.getSettingsManager().isVisible })
        rule.tapNear(Offset.Zero)
        rule.tap("Exit")
        assertTrue(on(s) { it.isFinishing })
        s.close()
        until("the process killed") { ShadowProcess.wasKilled(Process.myPid()) }
    }
}
