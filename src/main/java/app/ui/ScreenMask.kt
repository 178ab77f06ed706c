package app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

interface ScreenMask {
    // Stacking value; the manager uses it as the z-index of this mask's content and sets it to
    // restack the mask when it becomes the top.
    var alpha: Float
    @Composable
    fun ContentOnMask(scope: BoxScope)
    fun attachManager(manager: ScreenMaskManager)
}
