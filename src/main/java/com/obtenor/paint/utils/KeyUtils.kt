package com.obtenor.paint.utils

import android.annotation.SuppressLint
import android.app.Instrumentation

class KeyUtils {
    companion object {
        /** A card window row's key that items may be dragged over: an item's, not the trailing "add_item" row's. */
        fun isValidKey(key: String): Boolean = key != "add_item"

        @SuppressLint("WrongConstant")
        fun sendKey(keycode: Int) {
            Utils.runInNewThread {
                val instrumentation = Instrumentation()
                instrumentation.sendKeyDownUpSync(keycode)
            }
        }
    }
}
