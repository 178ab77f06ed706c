/*
 * Colors the activity's status bar and switches its icons and text to the dark appearance meant
 * for light backgrounds.
 */
package app.diagnostics

import android.app.Activity
import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat

object WindowUtils {
    fun applyStatusBar(
        activity: Activity,
        color: Color,
    ) {
        val currentWindow: Window = activity.window ?: return
        // The window must draw system bar backgrounds for statusBarColor to take effect.
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // turns status bar text black (so that it's readable on a white background)
        val controller = ViewCompat.getWindowInsetsController(currentWindow.decorView)
        // A null controller skips only the appearance change, and the color is still applied.
        controller?.isAppearanceLightStatusBars = true
        currentWindow.statusBarColor = color.toArgb()
    }
}
