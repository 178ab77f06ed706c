package net.britefen.reader

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.britefen.stubs.AccountServer
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.network.ServerHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the account stand-in (stubs/) and points the program's
 * account, config and room calls at it, then launches MainActivity with storage, agrees to the consent, puts a
 * note and a PDF on the bookshelf, writes target/start.png and prints the texts on screen. Left
 * out of `mvn test`; run by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = AccountServer(0)
        System.setProperty(ServerHost.PROPERTY, server.url())
        System.setProperty(PanelNetManager.ROOM_PROPERTY, server.roomUrl())
        println("Account stand-in: " + server.url() + ", rooms: " + server.roomUrl())
        val s = launchPastConsent(rule)
        val shelf = MainActivity.getBookshelfManager()
        val pdf = a6Pdf("Paper")
        s.onActivity {
            shelf.createValdeVio("A note")
            shelf.importBookFromUri(Uri.fromFile(pdf.absoluteFile), null) {}
        }
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            listOf("A note", "Paper").all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.waitForIdle()
        s.onActivity { a ->
            shot(a, "start")
            println("Screen: " + a.getFragmentState())
        }
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Wrote target/start.png")
        server.stop()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("Text: $it") }
        node.children.forEach { printTexts(it) }
    }
}
