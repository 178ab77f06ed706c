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
                (context as? MainActivity)?.switchFragmentDefault(Screen.BOOK_SHELF)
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

    fun shouldShowSplash(): Boolean {
        // 默认始终显示闪屏
        return true
    }
}
