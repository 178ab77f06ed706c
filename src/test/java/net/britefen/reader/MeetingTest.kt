/*
 * Robolectric tests that sign into an account through the account screens, then create, join,
 * leave and moderate meetings on the room server of a local AccountServer, with plain socket.io
 * clients acting as the other members. start() points the program at that server, seeds an
 * account, launches MainActivity past consent and logs in through a UserSettingsActivity host that
 * the test launches itself. The view helpers act on the latest host in activity. Each test checks
 * the outcome twice: in the server's member list and in the UserView tiles found in the program's
 * window.
 */
package net.britefen.reader

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.resids.StringResIds
import com.britefen.stubs.AccountServer
import com.britefen.stubs.addPackage
import com.obtenor.paint.activity.UserSettingsActivity
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.network.ServerHost
import com.obtenor.paint.webrtc.UserView
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Meetings from the account screens, against the room server the account stand-in books rooms on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class MeetingTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * One server per test instance; both system properties set in start() and every Guest socket
     * point at it.
     */
    private val server = AccountServer(0)
    /**
     * Every guest and every launched host is kept here so stop() can close them.
     */
    private val guests = mutableListOf<Guest>()
    private val hosts = mutableListOf<ActivityScenario<UserSettingsActivity>>()
    private lateinit var main: ActivityScenario<MainActivity>
    /**
     * The newest account host; view(), click() and type() look ids up in it, so after
     * openAccount() they act on the new screen.
     */
    private lateinit var activity: UserSettingsActivity

    /** Another member's client: a plain socket.io client. */
    private inner class Guest(val id: String) {
        /**
         * Connects on construction to the same room URL the program is given through
         * ROOM_PROPERTY.
         */
        val socket: Socket = IO.socket(server.roomUrl()).connect()
        /**
         * Written by the socket's event thread and read by waitFor on the test thread.
         */
        @Volatile var kicked = false
        /**
         * Only a kickout whose "user" equals this guest's id sets the flag; kickouts of other
         * members are ignored.
         */
        init { socket.on("kickout") { a -> if ((a[0] as JSONObject).optString("user") == id) kicked = true } }
        /**
         * Emits the event with this guest's id as both id and name, then blocks up to 10 s for the
         * ack's "result". It returns -1 when no ack comes, and the tests expect 0 on success.
         */
        fun send(event: String, room: String, password: String): Int {
            val answer = ArrayBlockingQueue<Int>(1)
            val o = JSONObject().put("room", room).put("id", id).put("name", id).put("password", password)
            socket.emit(event, o, Ack { a -> answer.add((a[0] as JSONObject).getInt("result")) })
            return answer.poll(10, TimeUnit.SECONDS) ?: -1
        }
    }

    @Before
    fun start() {
        // Both properties must be set before launchPastConsent so the program reaches this server
        // from its first request.
        System.setProperty(ServerHost.PROPERTY, server.url())
        System.setProperty(PanelNetManager.ROOM_PROPERTY, server.roomUrl())
        server.addAccount("13800000000", "secret1")
        server.addPackage("13800000000", "month", 600, 5)
        main = launchPastConsent(rule)
        openAccount()
        click(R.id.login_in)
        type(R.id.account, "13800000000")
        type(R.id.password, "secret1")
        click(R.id.confirm)
        // Logout is only shown once sign-in succeeds, so this checks the login.
        assertTrue(shown(R.id.logout))
    }

    @After
    fun stop() {
        net().destroy() // the panel (and its room client) is a static too
        PanelUserManager.instance()?.logout()
        guests.forEach { it.socket.close() }
        hosts.forEach { it.close() }
        main.close()
        server.stop()
        System.clearProperty(ServerHost.PROPERTY)
        System.clearProperty(PanelNetManager.ROOM_PROPERTY)
    }

    /**
     * Reaches the room client through MainActivity's static reading manager; the !! fails the test
     * if no panel manager exists.
     */
    private fun net(): PanelNetManager = MainActivity.getReadingManager().editorState.getPanelManager()!!.panelNetManager
    private fun guest(id: String) = Guest(id).also { guests.add(it) }

    // The side panel's user entry ("User login", "User logout" when signed in) opens the account host.
    private fun openAccount() {
        // When no "User log…" entry is visible, the side panel is closed, and the first clickable
        // node opens it.
        if (rule.onAllNodesWithText("User log", substring = true).fetchSemanticsNodes().isEmpty()) {
            rule.onAllNodes(hasClickAction()).onFirst().performClick()
            rule.waitForIdle()
        }
        rule.onNodeWithText("User log", substring = true).performClick()
        rule.waitForIdle()
        // Robolectric only records the started intent, so the test launches the host itself from
        // it; intent!! fails when the click started nothing.
        var intent: Intent? = null
        main.onActivity { intent = shadowOf(it).nextStartedActivity }
        hosts.add(ActivityScenario.launch<UserSettingsActivity>(intent!!).also { h -> h.onActivity { activity = it } })
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> view(id: Int): T? = activity.findViewById(id)
    /**
     * True only once the view exists and is shown before waitFor gives up; otherwise false.
     */
    private fun shown(id: Int) = waitFor { view<View>(id)?.isShown == true }
    private fun click(id: Int) {
        assertTrue("view $id", shown(id))
        view<View>(id)!!.performClick()
        idle()
    }
    /**
     * Sets the text directly, with no key events.
     */
    private fun type(id: Int, text: String) { assertTrue("view $id", shown(id)); view<TextView>(id)!!.text = text }

    /**
     * Returns the name the program got for the room, read from its room client.
     */
    private fun createRoom(password: String): String {
        click(R.id.create)
        type(R.id.et_password, password)
        click(R.id.confirm)
        // Success is both being in the room and the account host finishing, which the create flow
        // does on its own; up to 30 s are allowed.
        assertTrue(waitFor(30_000) { net().isInRoom && activity.isFinishing })
        return net().roomName
    }

    // A member's tile in the program's window.
    private fun tile(userId: String): UserView? {
        var found: UserView? = null
        fun find(v: View) {
            if (v is UserView && v.userInfo?.userId == userId) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        main.onActivity { find(it.window.decorView) }
        return found
    }
    /**
     * Each step is dispatched straight to the view with one shared down time, and the looper runs
     * only after the last step.
     */
    private fun touch(v: View, vararg steps: Triple<Int, Float, Float>) {
        val down = SystemClock.uptimeMillis()
        for ((action, x, y) in steps) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }
    private fun down(x: Float, y: Float) = Triple(MotionEvent.ACTION_DOWN, x, y)
    private fun move(x: Float, y: Float) = Triple(MotionEvent.ACTION_MOVE, x, y)
    private fun up(x: Float, y: Float) = Triple(MotionEvent.ACTION_UP, x, y)

    @Test
    fun aRoomIsCreatedWithThePasswordGiven() {
        val room = createRoom("pw1")
        assertTrue(net().isRoomOwner)
        assertEquals(listOf(net().id), server.rooms().members(room))
        // The ack results are not checked; only the tiles tell who got in.
        guest("g0").send("join", room, "bad")
        guest("g1").send("join", room, "pw1")
        // the program's members: the guest with the password, not the one without
        assertTrue(waitFor { tile("g1") != null })
        assertEquals(null, tile("g0"))
    }

    @Test
    fun aRoomIsJoinedWithItsPasswordAndRefusedWithAWrongOne() {
        // The room is booked under another number, so the guest "owner" creates it and the program
        // only joins.
        server.rooms().book("424242", "13900000000", 5)
        assertEquals(0, guest("owner").send("create", "424242", "pw2"))
        click(R.id.join)
        type(R.id.et_meeting_number, "424242")
        type(R.id.et_password, "bad")
        click(R.id.confirm)
        val wrong = activity.getString(StringResIds.join_room_wrong_password)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == wrong })
        assertFalse(net().isInRoom)
        type(R.id.et_password, "pw2")
        click(R.id.confirm)
        assertTrue(waitFor(30_000) { net().isInRoom && activity.isFinishing })
        // Member order follows join order, the creating guest first.
        assertEquals(listOf("owner", net().id), server.rooms().members("424242"))
        assertFalse(net().isRoomOwner)
    }

    @Test
    fun aMembersTileIsShownMovedAndKickedOut() {
        val room = createRoom("pw3")
        val guest = guest("g3")
        assertEquals(0, guest.send("join", room, "pw3"))
        assertTrue(waitFor { tile("g3") != null })
        val t = tile("g3")!!
        // The same params object is read after each drag, so it shows the tile's live margins.
        val lp = t.layoutParams as ViewGroup.MarginLayoutParams
        // dragged left and down by 100 and 20 in two moves, then left and up by 40 and 8
        touch(t, down(200f, 20f), move(150f, 30f), move(100f, 40f), up(100f, 40f))
        // The first drag moves x from 200 to 100 and y from 20 to 40, giving right margin 100 and
        // top margin 20.
        assertEquals(100 to 20, lp.rightMargin to lp.topMargin)
        touch(t, down(100f, 40f), move(60f, 32f), up(60f, 32f))
        // The second drag moves x 100→60 and y 40→32: 100+40 = 140 and 20−8 = 12.
        assertEquals(140 to 12, lp.rightMargin to lp.topMargin)
        // The kick tool stays hidden after drags; only a tap with no move shows it.
        assertFalse(t.findViewById<View>(R.id.iv_kick_out)!!.isShown)
        touch(t, down(60f, 32f), up(60f, 32f)) // a tap opens its tools
        assertTrue(t.findViewById<View>(R.id.iv_kick_out)!!.isShown)
        t.findViewById<View>(R.id.iv_kick_out)!!.performClick()
        // The guest must receive its own kickout and the program must drop its tile.
        assertTrue(waitFor { guest.kicked && tile("g3") == null })
        waitFor { server.rooms().members(room) == listOf(net().id) } // the server hears it on its own thread
        assertEquals(listOf(net().id), server.rooms().members(room))
    }

    /** After an earlier-listed member left, the next one to join gets a tile where no other tile is. */
    @Test
    fun aMemberJoiningAfterAnotherLeftGetsAFreeTile() {
        val room = createRoom("pw5")
        val first = guest("g5a")
        assertEquals(0, first.send("join", room, "pw5"))
        assertTrue(waitFor { tile("g5a") != null })
        assertEquals(0, guest("g5b").send("join", room, "pw5"))
        assertTrue(waitFor { tile("g5b") != null })
        assertEquals(0, first.send("leave", room, "pw5"))
        assertTrue(waitFor { tile("g5a") == null })
        assertEquals(0, guest("g5c").send("join", room, "pw5"))
        assertTrue(waitFor { tile("g5c") != null })
        // The vertical place of each tile is compared through its top margin.
        fun top(id: String) = (tile(id)!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        // On failure the message shows both tops.
        assertTrue("g5b at ${top("g5b")}, g5c at ${top("g5c")}", top("g5b") != top("g5c"))
    }

    @Test
    fun aMemberLeavesTheRoomFromTheAccountScreen() {
        server.rooms().book("434343", "13900000000", 5)
        // An empty password, so the program joins below without typing one.
        assertEquals(0, guest("owner").send("create", "434343", ""))
        click(R.id.join)
        type(R.id.et_meeting_number, "434343")
        click(R.id.confirm)
        assertTrue(waitFor { net().isInRoom && tile("owner") != null })
        // Opens a second host; activity now points to it, whose screen offers quit_meeting while
        // in a room.
        openAccount()
        click(R.id.quit_meeting)
        // Leaving must take the program out of the room, close the host and remove the creator's
        // tile.
        assertTrue(waitFor { !net().isInRoom && activity.isFinishing && tile("owner") == null })
        waitFor { server.rooms().members("434343") == listOf("owner") }
        assertEquals(listOf("owner"), server.rooms().members("434343"))
    }
}
