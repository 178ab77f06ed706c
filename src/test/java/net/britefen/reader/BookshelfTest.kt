package net.britefen.reader

import android.Manifest
import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.storage.AppStorage
import app.storage.Screen
import bookshelf.BookshelfXmlFactory
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class BookshelfTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val shelf get() = MainActivity.getBookshelfManager()

    /** What a new process starts with: the managers live in MainActivity's companion. */
    @Before
    @After
    fun freshProcess() {
        shelf.setCurrentBookshelf(null)
        shelf.setBookshelfStore(null)
        MainActivity.getDocResManager().storage = null
        MainActivity.getDocResManager().docResDatabase = null
        @Suppress("UNCHECKED_CAST")
        (MainActivity::class.java.getDeclaredField("fragmentState").apply { isAccessible = true }
            .get(null) as MutableState<Screen>).value = Screen.SPLASH
        AppStorage::class.java.getDeclaredField("basePath").apply { isAccessible = true }.set(null, null)
    }

    private fun launch(): ActivityScenario<MainActivity> {
        val s = launchWithStorage()
        rule.waitForIdle()
        rule.onNodeWithText("Agree").performClick()
        rule.waitForIdle()
        return s
    }

    /** Waits until the bookshelf info file holds the library as shown, then starts the app anew. */
    private fun restart(s: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        val storage = shelf.storage!!
        rule.waitUntil(5000) {
            val out = ByteArrayOutputStream()
            BookshelfXmlFactory().toXml(shelf.getCurrentShelf()!!, out)
            storage.read().contentEquals(out.toByteArray())
        }
        s.close()
        freshProcess()
        val n = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        return n
    }

    private fun tapAdd() {
        rule.onRoot().performTouchInput { click(Offset(750f, 543f)) }
        rule.waitForIdle()
    }

    /** Taps an item's cover, which sits above its title. */
    private fun tapCover(name: String, index: Int = 0) {
        val b = rule.onAllNodesWithText(name)[index].fetchSemanticsNode().boundsInRoot
        Thread.sleep(250)
        rule.onRoot().performTouchInput { click(Offset(b.center.x, b.top - 60f)) }
        rule.waitForIdle()
    }

    private fun addFromMenu(entry: String) {
        tapAdd()
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    @Test
    fun createdFoldersAreKeptAndCanBeBrowsed() {
        var s = launch()
        addFromMenu("Create folder")
        addFromMenu("Create folder")
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        s = restart(s)
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        tapCover("New folder", 1)
        rule.onNodeWithText("Nothing here yet").assertExists()
        rule.onAllNodesWithText("New folder").assertCountEquals(1)
        rule.onNodeWithText("All").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText("New folder").assertCountEquals(2)
        s.close()
    }
}
