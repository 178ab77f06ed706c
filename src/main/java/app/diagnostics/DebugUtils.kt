/*
 * Sets up XCrash logging for Java crashes, native crashes and ANRs in the app's storage root
 * directory, retrying from the main thread until it works. init starts a CountedTask whose
 * condition calls doInitXCrash each time it runs, and reports true for as long as XCrash.init has
 * not returned 0. The task's action logs the last result if initialization has not succeeded.
 * initResult and initialized are shared companion state: once init succeeds, later calls return
 * the cached 0 without touching XCrash again.
 */
package app.diagnostics

import android.content.Context
import android.util.Log
import app.scheduling.CountedTask
import app.storage.AppStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import xcrash.XCrash

class DebugUtils {
    companion object {
        private val TAG: String = "touch_mind"

        /**
         * Last value returned by XCrash.init, or -1 while it has never been called, for example
         * because the log directory was never writable.
         */
        private var initResult: Int = -1
        private var initialized: Boolean = false

        fun getInitResult(): Int { return initResult }
        fun getInitialized(): Boolean { return initialized }

        /**
         * Returns 0 only when XCrash is set up. A non-writable directory leaves initResult
         * unchanged, so a first attempt of that kind returns -1 and initialized stays false.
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

            if (!toWrite)
                return initResult

            var params = XCrash.InitParameters()
            params.setAppVersion("1.3.6.6fdd3c")
            params.setNativeRethrow(true)
            params.setNativeLogCountMax(10)
            var pattern = arrayOf<String>(
                "^xcrash\\.sample$",
                "^Signal Catcher$",
                "^Jit thread pool$",
                ".*(R|r)ender.*",
                ".*Chrome.*")
            params.setNativeDumpAllThreadsWhiteList(pattern)
            params.setNativeDumpAllThreadsCountMax(10)
            // The three callbacks only write the log path and the emergency text to the system
            // log.
            params.setNativeCallback({ logPath: String, emergency: String -> onNativeCrash(logPath, emergency) })
            params.setJavaRethrow(true)
            params.setLogDir(path)
            params.setJavaLogCountMax(10)
            pattern = arrayOf<String>(
                "^main$",
                "^Binder:.*",
                ".*Finalizer.*"
            )
            params.setJavaDumpAllThreadsWhiteList(pattern)
            params.setJavaDumpAllThreadsCountMax(10)
            params.setJavaCallback({ logPath: String, emergency: String -> onJavaCrash(logPath, emergency) })
            params.setAnrLogcatMainLines(1000)
            params.setAnrLogcatSystemLines(100)
            params.setAnrRethrow(true)
            params.setAnrLogCountMax(10)
            params.setAnrCallback({ logPath: String, emergency: String -> onAnrCrash(logPath, emergency) })
            params.setPlaceholderCountMax(3)
            params.setPlaceholderSizeKb(512)
            params.setLogFileMaintainDelayMs(1000)

            // initialized is set only on 0, so a failed init can be tried again at the next
            // condition check.
            initResult = XCrash.init(ctx, params)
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

        private fun tryInitXCrash(ctx: Context) {
            val repeatedTask = CountedTask(Dispatchers.Main, delay = 3000, maxCount = 3)

            // Returns true while XCrash is still not initialized: a null root directory and a
            // non-zero init result both leave requestInit false.
            repeatedTask.setCondition(condition = {
                var requestInit: Boolean = false
                val path: String? = AppStorage.getRootDir()
                if (path != null) {
                    if (doInitXCrash(ctx, path) == 0)
                        requestInit = true
                }
                !requestInit
            })

            // Reads the shared flags, so it logs only if no attempt has succeeded so far; the
            // logged value is -1 if XCrash.init was never reached.
            repeatedTask.setAction(action = {
                if (!getInitialized())
                    Log.i(TAG, "initXCrash FAILED: init=" + getInitResult());
            })

            repeatedTask.start()
        }
    }
}
