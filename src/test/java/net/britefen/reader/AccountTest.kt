package net.britefen.reader

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.britefen.stubs.AccountServer
import com.obtenor.paint.activity.UserSettingsActivity
import com.obtenor.paint.network.ServerHost
import net.britefen.reader.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class AccountTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = AccountServer(0)
    private lateinit var main: ActivityScenario<MainActivity>
    private lateinit var host: ActivityScenario<UserSettingsActivity>
    private lateinit var activity: UserSettingsActivity

    @Before
    fun start() {
        System.setProperty(ServerHost.PROPERTY, server.url())
        server.addAccount("13800000000", "secret1")
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir("storage")
        main = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        rule.onNodeWithText("Agree").performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // the top bar's more button
        rule.waitForIdle()
        rule.onNodeWithText("User login").performClick()
        rule.waitForIdle()
        var intent: android.content.Intent? = null
        main.onActivity { intent = shadowOf(it).nextStartedActivity }
        host = ActivityScenario.launch(intent!!)
        host.onActivity { activity = it }
        idle()
    }

    @After
    fun stop() {
        host.close()
        main.close()
        server.stop()
        System.clearProperty(ServerHost.PROPERTY)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T? = activity.findViewById(id)
    private fun shown(id: Int) = waitFor { view<View>(id)?.isShown == true }
    private fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }
    private fun click(id: Int) { assertTrue("view $id", shown(id)); view<View>(id)!!.performClick(); idle() }
    private fun type(id: Int, text: String) { assertTrue("view $id", shown(id)); view<TextView>(id)!!.text = text }

    @Test
    fun logInRefusesAWrongPasswordAndAcceptsTheRightOne() {
        click(R.id.login_in)
        type(R.id.account, "13800000000")
        type(R.id.password, "wrong")
        click(R.id.confirm)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Login failed" })
        type(R.id.password, "secret1")
        click(R.id.confirm)
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "13800000000" })
    }
}
