package com.obtenor.paint.utils

import android.annotation.SuppressLint
import android.app.Instrumentation

class KeyUtils {
    companion object {
        @SuppressLint("WrongConstant")
        fun sendKey(keycode: Int) {
            Utils.runInNewThread {
                val instrumentation = Instrumentation()
                instrumentation.sendKeyDownUpSync(keycode)
            }
        }
    }
}
