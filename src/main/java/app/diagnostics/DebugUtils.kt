package app.diagnostics

import android.content.Context
import android.util.Log
import app.scheduling.CountedTask
import app.storage.AppStorage
import java.io.File
import app.coroutine2.z0_2

class DebugUtils {
    companion object {
        private val TAG: String = "touch_mind"

        private var initResult: Int = -1
        private var initialized: Boolean = false

        fun getInitResult(): Int { return initResult }
        fun getInitialized(): Boolean { return initialized }

        /**
         * Returns the cached result once setup has succeeded. Otherwise it returns the last
         * result, which is -1 until the first real attempt.
         */
        private fun doInitXCrash(ctx: Context, path: String): Int {
            if (initialized)
                return initResult

            // XCrash is only set up when its log directory is writable.
            var toWrite: Boolean = false
            var saveLogFile: File? = StorageUtils.getOrCreateFile(path, true)
            if (saveLogFile != null) {
                try {
                    toWrite = saveLogFile.canWrite()
                } catch (e: Exception) {
                    Log.i(TAG, "DebugUtils.initXCrash() Exception: " + e)
                    Log.i(TAG, e.stackTraceToString())
                }
            }

            // Leaves initResult unchanged when the directory is not writable, so the retry
            // condition still sees a failure.
            if (!toWrite)
                return initResult

            var params = xcrash.k_2.a_2()
            params.f("1.3.6.6fdd3c")
            params.r(true)
            params.q(10)
            var pattern = arrayOf<String>(
                "^xcrash\\.sample$",
                "^Signal Catcher$",
                "^Jit thread pool$",
                ".*(R|r)ender.*",
                ".*Chrome.*")
            params.p(pattern)
            params.o(10)
            params.n({ logPath: String, emergency: String -> onNativeCrash(logPath, emergency) })
            params.k(true)
            params.l(path)
            params.j(10)
            pattern = arrayOf<String>(
                "^main$",
                "^Binder:.*",
                ".*Finalizer.*"
            )
            params.i(pattern)
            params.h(10)
            params.g({ logPath: String, emergency: String -> onJavaCrash(logPath, emergency) })
            params.c(1000)
            params.d(100)
            params.e(true)
            params.b(10)
            params.a({ logPath: String, emergency: String -> onAnrCrash(logPath, emergency) })
            params.s(3)
            params.t(512)
            params.m(1000)

            // Only 0 marks success. Any other code is kept for getInitResult() and does not set
            // initialized, so a later call tries again.
            initResult = xcrash.k_2.b(ctx, params)
            if (initResult == 0)
                initialized = true

            return initResult
        }

        private fun onNativeCrash(logPath: String, emergency: String) {
            Log.i(TAG, "XCrash.nativeCallback: logPath=" + logPath + ", emergency=" + emergency)
        }

        private fun onJavaCrash(logPath: String, emergency: String) {
            Log.i(TAG, "XCrash.javaCallback: logPath=" + logPath + ", emergency=" + emergency)
        }

        private fun onAnrCrash(logPath: String, emergency: String) {
            Log.i(TAG, "XCrash.anrCallback: logPath=" + logPath + ", emergency=" + emergency)
        }

        fun init(ctx: Context) {
            tryInitXCrash(ctx)
        }

        /**
         * Setup is retried through a CountedTask (3000 delay, at most 3 counts), because the base
         * path or its directory may not be usable on the first try.
         */
        private fun tryInitXCrash(ctx: Context) {
            val repeatedTask = CountedTask(z0_2.c(), delay = 3000, maxCount = 3)

            repeatedTask.setCondition(condition = {
                var requestInit: Boolean = false
                val path: String? = AppStorage.getBasePath()
                if (path != null) {
                    // The condition yields true while setup has not yet returned 0.
                    if (doInitXCrash(ctx, path) == 0)
                        requestInit = true
                }
                !requestInit
            })

            // This logs only when setup still has not succeeded, reporting the last result code.
            repeatedTask.setAction(action = {
                if (!getInitialized())
                    Log.i(TAG, "initXCrash FAILED: init=" + getInitResult());
            })

            repeatedTask.start()
        }
    }
}
