package net.britefen.reader

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.storage.Screen

class SplashManager(var context: Context? = null) {

    val hintDialog = UseHintDialog(context)

    @Composable
    fun SplashLayout() {
        // Keyed on this instance, so recomposition does not rerun the agreement check.
        LaunchedEffect(this) {
            if (hintDialog.isAgreed()) {
                (context as? MainActivity)?.switchFragment(Screen.BOOK_SHELF)
            } else {
                hintDialog.register()
            }
        }
    }

    fun updateContext(newContext: Context?) {
        context = newContext
        // Keeps the dialog on the same context as this manager.
        hintDialog.setContext(newContext)
    }

    /** Back is consumed while the agreement is not accepted, so it cannot skip the consent dialog. */
    fun handleBack(): Boolean = !hintDialog.isAgreed()

    fun shouldShowSplash(): Boolean {
        // 默认始终显示闪屏
        return true
    }
}
