/*
 * Application class that publishes a process-wide instance, pre-initialises the analytics SDK at
 * startup, and can end its own process after a delay unless the pending flag is cleared first.
 */
package net.britefen.reader

import android.app.Application
import android.os.Process
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.concurrent.atomic.AtomicBoolean
import app.scheduling.ParallelUtils

class XApplication : Application() {
    private val killPending = AtomicBoolean(false)

    override fun onCreate() {
        // Assigned before super.onCreate so the instance is available from the earliest startup
        // code.
        instance = this
        super.onCreate()
        UMConfigure.preInit(this, "UMENG_APP_KEY_PLACEHOLDER", "vivo")
    }

    override fun onTerminate() {
        instance = null
        super.onTerminate()
    }

    companion object {
        var instance: XApplication? = null
            private set
    }

    fun getKillPending(): AtomicBoolean {
        return killPending
    }

    // Kills the process after the delay if the kill is still pending then.
    fun scheduleKill(delayMs: Long) {
        // Only the first call schedules a kill; later calls while the flag is set do nothing.
        if (killPending.compareAndSet(false, true)) {
            ParallelUtils.launchDefault(delayMs) {
                if (getKillPending().get()) {
                    // Lets the analytics SDK save its data before the process is killed.
                    MobclickAgent.onKillProcess(this@XApplication)
                    Process.killProcess(Process.myPid())
                }
            }
        }
    }
}
