/*
 * Maps the two known HapticType values onto View haptic constants and performs them on the given
 * view; any other type does nothing.
 */
package ui.haptics

import android.view.HapticFeedbackConstants
import android.view.View

class ViewHapticFeedback(val view: View) : HapticFeedback {
    override fun performHaptic(hapticFeedbackType: HapticType) {
        if (hapticFeedbackType == HapticType.longPress) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        } else if (hapticFeedbackType == HapticType.textHandleMove) {
            view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
        }
    }
}
