/*
 * Shows the touch-notes hint and keeps its boolean flag in shared preferences, in the same
 * preferences file resource as the OCR hint but under a different key. The context comes from the
 * opening window. Without a context the flag reads false, writes are skipped, and the dialog
 * receives empty strings and a NaN padding ratio.
 */
package app.doc

import android.content.Context
import app.ui.HintDialog

class TouchNotesHint(val openingWindow: OpeningWindow) : HintDialog() {

    fun getContext(): Context? = openingWindow.window.getContext()
    
    fun isTouchNotesHintStored(): Boolean {
        val context = getContext() ?: return false
        return context
            .getSharedPreferences(
                context.resources.getString(2131820932),
                Context.MODE_PRIVATE
            ).getBoolean(
                context.resources.getString(2131820848),
                false
            )
    }

    fun setTouchNotesHintStored(value: Boolean) {
        val context = getContext() ?: return
        with(
            context.getSharedPreferences(
                context.resources.getString(2131820932),
                Context.MODE_PRIVATE
            ).edit()
        ) {
            putBoolean(
                context.resources.getString(2131820848),
                value
            )
            apply()
        }
    }

    fun showTouchNotesHint(onOpenClick: () -> Unit) {

        val resources = getContext()?.resources
        
        val hintString = resources?.getString(2131820860) ?: ""
        val positiveButtonString = resources?.getString(2131820861) ?: ""
        val negativeButtonString = resources?.getString(2131820863) ?: ""
        val neverShowAgainString = resources?.getString(2131820862) ?: ""
        val paddingRatio = resources?.getFraction(2131296259, 1, 1) ?: Float.NaN

        // No confirm callback is passed; onOpenClick takes the slot that OcrStartHint fills with
        // its scan callback.
        super.show(
            hintString, positiveButtonString, negativeButtonString, neverShowAgainString, null, onOpenClick, paddingRatio
        )

    }
    
}
