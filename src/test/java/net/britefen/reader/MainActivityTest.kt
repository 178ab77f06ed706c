/*
 * Checks the first screens: the activity starts on the splash, and tapping "Agree" leads to the
 * bookshelf with "Mind notes" shown.
 */
package net.britefen.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.storage.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun agreeingToTheConsentLeadsFromTheSplashToTheBookshelf() {
        // The scenario starts at the consent screen with storage already set up; use closes it
        // when the test ends.
        launchWithStorage().use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { assertEquals(Screen.SPLASH, it.getFragmentState()) }
            rule.onNodeWithText("Agree").performClick()
            rule.waitForIdle()
            scenario.onActivity { assertEquals(Screen.BOOK_SHELF, it.getFragmentState()) }
            rule.onNodeWithText("Mind notes").assertExists()
        }
    }
}
