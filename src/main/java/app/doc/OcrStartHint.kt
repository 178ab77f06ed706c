/*
 * Shows the OCR hint through HintDialog and keeps a boolean flag in shared preferences, with the
 * preferences file and the key both named by string resources. Every resource lookup goes through
 * the reading manager's context. Without a context the stored flag reads false, writes are
 * dropped, and the dialog gets empty strings and a NaN padding ratio.
 */
package app.doc

import android.content.Context
import app.ui.HintDialog

class OcrStartHint(val docWindow: DocWindow): HintDialog() {

    fun getContext(): Context? =
        docWindow.readingManager?.context
    
    /**
     * True when either the stored flag or the inherited confirmed flag is set.
     */
    fun shouldShowOcrHint(): Boolean = isOcrHintStored() || confirmed
    
    fun isOcrHintStored(): Boolean {
        val context = getContext() ?: return false
        return (context.getSharedPreferences(
                    context.resources.getString(2131820932),
                        Context.MODE_PRIVATE
                    ).getBoolean(context.resources.getString(2131820849), false))
    }
    
    fun setOcrHintStored(v: Boolean) {
        val context = getContext() ?: return
        with (context.getSharedPreferences(
                context.resources.getString(2131820932),
                Context.MODE_PRIVATE
            ).edit()) {
            putBoolean(context.resources.getString(2131820849), v)
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            apply()
        }
    }

    fun showOcrHint(onConfirm: (() -> Unit)?, onScanClick: () -> Unit) {

        // get resource strings
        val resources = getContext()?.resources
        val hintString = resources?.getString(2131820675) ?: ""
        val positiveButtonString = resources?.getString(2131820676) ?: ""
        val negativeButtonString = resources?.getString(2131820678) ?: ""
        // getFraction below, called with base and pbase of 1, returns the resource fraction
        // unscaled.
        val neverShowAgainString = resources?.getString(2131820677) ?: ""
        
        // get floating padding ratio
        val paddingRatio = resources?.getFraction(2131296259, 1, 1) ?: Float.NaN
        
        // show the resource hint dialog
        super.show(
            hintString, positiveButtonString, negativeButtonString, neverShowAgainString, onConfirm, onScanClick, paddingRatio
        )
        
    }

}
