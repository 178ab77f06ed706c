/*
 * Shows a storage-permission hint dialog whose texts and icon mask ratio come from the context's
 * resources. On agreement, a MainActivity context gets a storage permission check, then the
 * caller's follow-up callback runs.
 */
package net.britefen.reader

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.ui.HintDialog
import app.diagnostics.PermissionUtils

class PermissionHintDialog(
    var context: Context? = null
) : HintDialog() {

    /**
     * Compose state backing alpha, so composables reading it recompose on change.
     */
    private val fractionState = mutableStateOf(0f)

    override var alpha: Float
        get() = fractionState.value
        set(value) { fractionState.value = value }

    fun showDialog(onAgree: (() -> Unit)? = null, onAfterAgree: (() -> Unit)? = null) {
        val ctx = context
        // With a null context, every text falls back to empty and the ratio to NaN.
        val title = ctx?.resources?.getString(R.string.permission_hint_storage_for_intent) ?: ""
        val message = ctx?.resources?.getString(R.string.permission_hint_button_cancel) ?: ""
        val agreeText = ctx?.resources?.getString(R.string.permission_hint_button_agree) ?: ""
        val appIconMaskRatio = ctx?.resources?.getFraction(R.fraction.app_icon_mask_ratio, 1, 1) ?: Float.NaN
        show(
            title,
            message,
            agreeText,
            "",
            onAgree,
            {
                (context as? MainActivity)?.let { activity ->
                    PermissionUtils.checkStoragePermission(activity, true)
                }
                // Runs even when the context is not a MainActivity.
                onAfterAgree?.invoke()
            },
            appIconMaskRatio
        )
    }
}
