/*
 * Reports memory figures from the Java runtime and from the system ActivityManager.
 */
package app.diagnostics

import android.app.ActivityManager
import android.content.Context

/** 内存工具类 */
class MemoryUtils {

    companion object {

        /** 读取当前进程可使用内存 */
        private val Runtime.maxMemory: Long get() = maxMemory() - totalMemory() + freeMemory()
        /**
         * Returns maxMemory() minus totalMemory() plus freeMemory(), in bytes.
         */
        fun getUsedMemory() = Runtime.getRuntime().maxMemory

        /** 获取设备可用内存 */
        private val Context.activityManager: ActivityManager? get() = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        fun getAvailableMemory(context: Context): Long {
            // Returns -1 when no ActivityManager can be obtained; otherwise MemoryInfo.availMem,
            // in bytes.
            val am = context.activityManager ?: return -1
            val outInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(outInfo)
            return outInfo.availMem
        }
    }
}
