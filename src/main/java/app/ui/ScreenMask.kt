package app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

interface ScreenMask {
    // Stacking value; the manager uses it as the z-index of this mask's content.
    val alpha: Float
    @Composable
    fun BoxScope.content()
    /**
     * The manager calls this to restack the mask when it becomes the top.
     */
    fun setAlpha(alpha: Float)
    fun attachManager(manager: ScreenMaskManager)
}
