/*
 * Shows or hides the soft keyboard after a short delay, depending on whether an EditText holds
 * focus in the view's Activity. Both public calls go through one private helper that first cancels
 * any pending request, so only the latest one stays in activeHandler.
 */
package app.diagnostics

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.scheduling.RepeatableTask
import app.scheduling.ParallelUtils

/** 输入法工具类 */
class InputMethodUtils {

    companion object {

        /** 等待执行的输入法操作 */
        var activeHandler: RepeatableTask? = null

        /** 通过一段[delay]时延执行输入法操作 */
        private fun runWithImeDelay(
            view: View,
            delay: Long = 100L,
            action: (View, Activity, InputMethodManager) -> Unit,
        ) {
            // The pending task is stopped before the context checks, so even a request that then
            // returns early cancels the previous one.
            activeHandler?.stop()
            val context = view.context
            if (context !is Activity) return
            val imm = context.getSystemService("input_method") as? InputMethodManager
                ?: return
            var handler: RepeatableTask? = null
            // The lambda compares against its own task, so an older task that finishes late does
            // not clear a newer request's handler.
            handler = ParallelUtils.launchIO(delay) { action(view, context, imm); if (activeHandler === handler) activeHandler = null }
            activeHandler = handler
        }

        /** 当焦点不在[EditText]时隐藏软键盘 */
        fun hideSoftInput(view: View) {
            // The window token is read when the call is made, not when the delayed action runs.
            val token = view.windowToken
            runWithImeDelay(view) { _, act, imm -> if (act.currentFocus !is EditText) imm.hideSoftInputFromWindow(token, 0) }
        }

        /** 当焦点在[EditText]时显示软键盘 */
        fun showSoftInput(view: View) {
            runWithImeDelay(view) { v, act, imm -> if (act.currentFocus is EditText) imm.showSoftInput(v, 0) }
        }
    }
}
