/*
 * Robolectric UI tests of the account screens against a local AccountServer. start points the app
 * at that server, adds one account, opens the side panel's login entry from the main activity and
 * launches the Intent it asks for as a separate UserSettingsActivity scenario. Each test then
 * drives that activity through helpers that wait for shown views, set text directly and click,
 * idling the main looper after each step. The outcome is checked in the UI, in toasts or on the
 * server. stop undoes the setup in reverse.
 */
package net.britefen.reader

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.britefen.stubs.AccountServer
import com.britefen.stubs.addPaidOrder
import com.obtenor.paint.activity.UserSettingsActivity
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.fragments.PayOrderFragment
import com.obtenor.paint.network.ServerHost
import app.resids.StringResIds
import io.reactivex.disposables.Disposable
import net.britefen.reader.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * These resource qualifiers give a landscape screen of 800 by 600 dp at mdpi, so the layouts for
 * that size are chosen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class AccountTest {
    /**
     * An empty rule starts no activity; it works with the Compose content of activities the test
     * launches itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = AccountServer(0)
    private lateinit var main: ActivityScenario<MainActivity>
    private lateinit var host: ActivityScenario<UserSettingsActivity>
    private lateinit var activity: UserSettingsActivity
    private lateinit var account: android.content.Intent // what the side panel's "User login" starts

    @Before
    fun start() {
        // JVM system properties are process-wide, so this is set before any activity starts and
        // cleared in stop.
        System.setProperty(ServerHost.PROPERTY, server.url())
        server.addAccount("13800000000", "secret1")
        main = launchPastConsent(rule)
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // the top bar's more button
        rule.waitForIdle()
        rule.onNodeWithText("User login").performClick()
        rule.waitForIdle()
        // Robolectric records the started Intent without starting the activity, so the test
        // launches it itself next.
        main.onActivity { account = shadowOf(it).nextStartedActivity }
        host = ActivityScenario.launch(account)
        host.onActivity { activity = it }
        idle()
    }

    @After
    fun stop() {
        PanelUserManager.instance()?.logout() // the signed-in user is a static too
        host.close()
        main.close()
        server.stop()
        System.clearProperty(ServerHost.PROPERTY)
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI work lands before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null while the id is not in the current activity's hierarchy.
     */
    private fun <T : View> view(id: Int): T? = activity.findViewById(id)
    /**
     * isShown is true only when the view is attached and it and all its ancestors are visible.
     */
    private fun shown(id: Int) = waitFor { view<View>(id)?.isShown == true }
    // A touch reaches only a shown, enabled view.
    private fun click(id: Int, parent: View? = null) {
        assertTrue("view $id", shown(id))
        // parent narrows the lookup, for example to one list item.
        val v = (parent ?: activity.window.decorView).findViewById<View>(id)!!
        // Checked because performClick runs the listener even on a disabled view.
        assertTrue("view $id enabled", v.isEnabled)
        v.performClick()
        idle()
    }
    /**
     * The first laid-out child, null until the list has bound and laid out an item.
     */
    private fun firstItem(list: Int): View? = view<androidx.recyclerview.widget.RecyclerView>(list)?.getChildAt(0)
    /**
     * startsWith allows text appended after the resource string.
     */
    private fun toast(res: Int) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(activity.getString(res)) == true }
    // WeChat's answer to an auth request, as its callback activity (WXEntryActivity, not built) broadcasts it.
    private fun weChatAnswers(code: String) {
        // setPackage keeps the broadcast inside the app's own receivers.
        activity.sendBroadcast(android.content.Intent("panelmanager.wechat.login.result")
            .setPackage(activity.packageName).putExtra("wx_resp_error_code", 0).putExtra("wx_code", code))
        idle()
    }
    private fun signIn() {
        click(R.id.login_in)
        type(R.id.account, "13800000000")
        type(R.id.password, "secret1")
        click(R.id.confirm)
        // The logout button is taken as the sign of a signed-in session.
        assertTrue(shown(R.id.logout))
    }
    /**
     * Sets the text directly, with no key events.
     */
    private fun type(id: Int, text: String) { assertTrue("view $id", shown(id)); view<TextView>(id)!!.text = text }

    @Test
    fun logInRefusesAWrongPasswordAndAcceptsTheRightOne() {
        click(R.id.login_in)
        type(R.id.account, "13800000000")
        type(R.id.password, "wrong")
        click(R.id.confirm)
        // The same form stays open, so the right password can be typed into it next.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Login failed" })
        type(R.id.password, "secret1")
        click(R.id.confirm)
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "13800000000" })
    }

    @Test
    fun registrationByMobileIsRefusedWhileAFieldIsEmptyAndSignsTheNewAccountIn() {
        click(R.id.register)
        click(R.id.register_by_moblle)
        type(R.id.register_mobile, "13900000000")
        click(R.id.get_captcha)
        assertTrue(waitFor { server.captcha("13900000000") != null })
        type(R.id.register_password, "secret2")
        type(R.id.confirm_password, "secret2")
        // The confirm button stays disabled while the captcha field is empty.
        assertFalse(view<View>(R.id.register_confirm)!!.isEnabled)
        // The captcha is read from the server, not from any message.
        type(R.id.register_captcha, server.captcha("13900000000")!!)
        click(R.id.register_confirm)
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "13900000000" })
        // the new session is signed in with the server: a rename reaches it, and "My packages" reads an empty package
        click(R.id.user_name)
        type(R.id.user_name, "Han Mei")
        // The rename is sent once the field loses focus, as the next wait checks.
        view<View>(R.id.user_name)!!.clearFocus()
        assertTrue(waitFor { server.userName("13900000000") == "Han Mei" })
        waitFor { PanelUserManager.instance()?.userName == "Han Mei" } // kept once the server's answer is read
        // A fresh host shows the name read anew, not the field that was typed into before.
        host.close()
        host = ActivityScenario.launch(account)
        host.onActivity { activity = it }
        idle()
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "Han Mei" })
        click(R.id.my_package)
        assertTrue(waitFor { view<TextView>(R.id.info)?.text?.toString() == activity.getString(StringResIds.no_user_package) })
    }

    @Test
    fun thePackageListShowsMonthAndTimePackagesAndTheOrderStaysUnpaid() {
        signIn()
        click(R.id.purchase_package)
        assertTrue(waitFor { firstItem(R.id.month_package) != null && firstItem(R.id.time_package) != null })
        firstItem(R.id.time_package)!!.performClick()
        assertTrue(waitFor { view<TextView>(R.id.price)?.text?.startsWith("10") == true }) // the time package's price
        val pay = activity.supportFragmentManager.fragments.filterIsInstance<PayOrderFragment>().single()
        Thread.sleep(2500) // the order's status is asked each second
        idle()
        // no pay-done: still on the pay screen, still asking (a failed ask or pay-done ends the checks)
        assertTrue(pay.isResumed && view<View>(R.id.wechat_qr)!!.isShown)
        // The private polling subscription is read reflectively; not yet disposed means the checks
        // go on.
        val checks = PayOrderFragment::class.java.getDeclaredField("mCheckStatusDisposable").apply { isAccessible = true }
        assertTrue((checks.get(pay) as Disposable?)?.isDisposed == false)
    }

    @Test
    fun anInvoiceIsAppliedForAPaidOrder() {
        // Added before signing in, so the order list has one paid item.
        server.addPaidOrder("13800000000", "SN1", "month", 30.0)
        signIn()
        click(R.id.my_orders)
        assertTrue(waitFor { firstItem(R.id.order_list) != null })
        // The invoice entry inside the first order row.
        click(R.id.invoice_status, firstItem(R.id.order_list))
        type(R.id.invoice_title, "Britefen")
        type(R.id.tax_number, "91110000")
        type(R.id.consignee, "Li")
        type(R.id.shipping_address, "Beijing")
        type(R.id.mobile, "13800000000")
        // The first confirm submits the invoice form; the second, on the result screen, ends the
        // host activity.
        click(R.id.confirm)
        assertTrue(waitFor { view<TextView>(R.id.invoice_info)?.text?.contains("Britefen") == true })
        click(R.id.confirm)
        assertTrue(waitFor { activity.isFinishing })
    }

    @Test
    fun userSettingsRenameSurvivesLoggingOutAndInAndShowTheWeChatBindEntry() {
        signIn()
        assertTrue(shown(R.id.bind_wechat)) // the stand-in has no WeChat bound
        click(R.id.user_name)
        type(R.id.user_name, "Li Lei")
        view<View>(R.id.user_name)!!.clearFocus()
        assertTrue(waitFor { server.userName("13800000000") == "Li Lei" })
        click(R.id.logout)
        click(R.id.login_in)
        type(R.id.account, "13800000000")
        type(R.id.password, "secret1")
        click(R.id.confirm)
        // Shows the name the server kept, since the rename was confirmed there before logging out.
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "Li Lei" })
    }

    @Test
    fun aForgottenPasswordIsResetWithTheCaptchaSent() {
        click(R.id.login_in)
        click(R.id.forgot_password)
        type(R.id.account, "13800000000")
        click(R.id.get_captcha)
        assertTrue(waitFor { server.captcha("13800000000") != null })
        type(R.id.captcha, server.captcha("13800000000")!!)
        // The reset has two steps: the captcha is confirmed, then the new password is entered
        // twice.
        click(R.id.confirm)
        type(R.id.new_password, "secret9")
        type(R.id.confirm_password, "secret9")
        click(R.id.confirm)
        assertTrue(toast(StringResIds.reset_password_done))
        // Success also finishes the host activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationByEmailSignsTheNewAccountIn() {
        click(R.id.register)
        click(R.id.register_by_email)
        type(R.id.register_email, "li@example.com")
        click(R.id.get_captcha)
        assertTrue(waitFor { server.captcha("li@example.com") != null })
        type(R.id.register_captcha, server.captcha("li@example.com")!!)
        type(R.id.register_password, "secret3")
        type(R.id.confirm_password, "secret3")
        click(R.id.register_confirm)
        // The new account is shown by its email address.
        assertTrue(waitFor { view<TextView>(R.id.user_name)?.text?.toString() == "li@example.com" })
    }

    @Test
    fun logInWithWeChatByQrWithoutTheAppOrAKnownAccountFails() {
        click(R.id.login_in)
        click(R.id.login_wechat)
        // QR: WeChat's token API refuses the app id (the stand-in answers as WeChat does for a placeholder)
        val failed = activity.getString(StringResIds.failed_login_by_wechat)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == failed })
        click(R.id.local_wechat)
        // The installed-app check fails, yet the broadcast below still carries WeChat's answer to
        // the screen.
        assertTrue(toast(StringResIds.wx_app_is_not_installed))
        weChatAnswers("code1")
        // The server's refusal follows the failure text after a colon.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "$failed: 账号不存在" })
    }

    @Test
    fun registrationByWeChatOfAnUnknownAccountFails() {
        click(R.id.register)
        click(R.id.register_by_wechat)
        // Same path as login: the server knows no account for this code.
        weChatAnswers("code1")
        val failed = activity.getString(StringResIds.failed_login_by_wechat)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "$failed: 账号不存在" })
    }

    @Test
    fun bindingWeChatClosesTheHostOnTheServersAnswer() {
        signIn()
        click(R.id.bind_wechat)
        weChatAnswers("code1")
        // The host closes on the answer (here a refusal); its toast, posted after, finds the fragment gone under Robolectric.
        assertTrue(waitFor { activity.isFinishing })
    }

    @Test
    fun aboutMeShowsTheVersionAndBase() {
        click(R.id.about_me)
        assertTrue(waitFor { view<TextView>(R.id.tv_version)?.text?.toString() == "1.0 Base" }) // the manifest's versionName
    }
}
