/*
 * Shows a short toast from a string resource on the UI thread, keeping one shared toast so that a
 * new message cancels the one still showing.
 */
package com.obtenor.paint.utils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

class ToastUtils {
    companion object {
        private var toast: Toast? = null

        @SuppressLint("ShowToast")
        fun showToast(context: Context, messageId:Int){
            Utils.runInUIThread {
                // Both branches build a fresh toast from the application context; the only
                // difference is that an existing one is cancelled first.
                toast = if (toast == null) {
                    Toast.makeText(context.applicationContext, messageId, Toast.LENGTH_SHORT)
                } else {
                    toast?.cancel()
                    Toast.makeText(context.applicationContext, messageId, Toast.LENGTH_SHORT)
                }
                toast?.show()
            }
        }
    }
}
