/*
 * Tracks whether the app may read and write external storage and asks the user for access on
 * request. On API 30 and above, both flags mirror all-files access and a request opens a settings
 * screen. Below that, the two runtime permissions are checked and requested. Each request result
 * re-enters through onRequestPermissionsResult, which checks again without requesting and runs
 * permissionCallback once both flags are true.
 */
package app.diagnostics

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/** 权限工具 */
class PermissionUtils {

    /** 伴生对象 */
    companion object {

        /** Android 11 (API 30) 及以上管理所有文件访问权限的 Action */
        private const val ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION =
            "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"

        /** 注册启动器 */
        private var permissionLauncher: ActivityResultLauncher<Intent>? = null

        /** 读写权限均已授予时的回调 */
        var permissionCallback: (() -> Unit)? = null

        /** 读写权限状态 */
        private val readGranted = AtomicBoolean(false)
        private val writeGranted = AtomicBoolean(false)
        /**
         * Other code can set the flags through these setters, but each storage check overwrites
         * them from the system.
         */
        var isReadGranted: Boolean
            get() = readGranted.get()
            set(value) = readGranted.set(value)
        var isWriteGranted: Boolean
            get() = writeGranted.get()
            set(value) = writeGranted.set(value)


        /** 注册权限启动器 */
        fun registerPermissionLauncher(context: Context) {
            // Only a ComponentActivity can register; any other context leaves the previous
            // launcher in place.
            if (context is ComponentActivity) {
                try {
                    // Registering after the activity reaches STARTED throws, and the catch below
                    // only logs it. The result data is ignored: the callback checks again with
                    // request code 1, so isPermissionRequest accepts it.
                    val launcher = context.registerForActivityResult(
                        ActivityResultContracts.StartActivityForResult()
                    ) { onRequestPermissionsResult(context, 1, arrayOf(), intArrayOf()) }
                    permissionLauncher = launcher
                    // The identity check keeps a launcher registered by a newer activity from
                    // being cleared when an older one is destroyed.
                    context.lifecycle.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            if (permissionLauncher === launcher) permissionLauncher = null
                        }
                    })
                } catch (e: Exception) {
                    Log.i("touch_mind", "PermissionsUtils.checkStoragePermissionAboveR() Exception: $e")
                    Log.i("touch_mind", e.stackTraceToString())
                }
            }
        }

        /** 设置回调后检查存储权限 */
        fun checkStoragePermissionWithCallback(
            context: Context,
            isRequest: Boolean,
            runnable: (() -> Unit)?,
        ): Boolean {
            // The callback stays stored after this call, so the check that follows a request
            // result can still run it. Passing null clears it.
            permissionCallback = runnable
            return checkStoragePermission(context, isRequest)
        }

        /** 检查是否有权限 */
        fun checkStoragePermission(context: Context, isRequest: Boolean): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                checkAllFilesAccess(context, isRequest)
            } else {
                requestLegacyStoragePermissions(context, isRequest)
            }
            // Both flags must be true; on API 30 and above, both come from the same check.
            val granted = isReadGranted && isWriteGranted
            if (granted) {
                // Runs on every check that finds access granted, including checks made before any
                // request.
                permissionCallback?.invoke()
            }
            return granted
        }

        /** 检查 Android 11+ 的 MANAGE_APP_ALL_FILES_ACCESS_PERMISSION */
        private fun checkAllFilesAccess(context: Context, isRequest: Boolean) {
            // Keeps the API 30 call isExternalStorageManager from running on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            val granted = Environment.isExternalStorageManager()
            writeGranted.set(granted)
            readGranted.set(granted)
            // A request needs an Activity; with any other context the flags are only refreshed.
            if (!granted && isRequest && context is Activity) {
                val intent = Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                try {
                    // The registered launcher is preferred so its callback runs the check again.
                    // Without it, the result goes to the activity with request code 1.
                    val launcher = permissionLauncher
                    if (launcher != null) {
                        launcher.launch(intent)
                    } else {
                        context.startActivityForResult(intent, 1)
                    }
                } catch (e: Exception) {
                    Log.i("touch_mind", "PermissionsUtils.checkStoragePermissionAboveR() Exception: $e")
                    Log.i("touch_mind", e.stackTraceToString())
                }
            }
        }

        /** 请求 Android 10 及以下的读写权限 */
        private fun requestLegacyStoragePermissions(context: Context, isRequest: Boolean) {
            readGranted.set(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            writeGranted.set(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            if (!isReadGranted || !isWriteGranted) {
                if (isRequest && context is Activity) {
                    val permissions = arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    )
                    // The system answers asynchronously, so the flags stay false until the answer
                    // arrives at the activity with request code 1.
                    context.requestPermissions(permissions, 1)
                }
            }
        }

        /** 打开应用设置界面 */
        fun openAppSettings(context: Context) {
            // The package URI opens this app's details page.
            Intent().apply {
                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:${context.packageName}")
            }.also { context.startActivity(it) }
        }

        /** 组件权限回调 */
        fun onRequestPermissionsResult(
            context: Context,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
        ) {
            // Passes false so this check cannot start another request. The permissions and
            // grantResults are ignored, and the state is read again from the system.
            if (isPermissionRequest(requestCode)) {
                checkStoragePermission(context, false)
            }
        }

        /** 是否为权限请求 */
        fun isPermissionRequest(requestCode: Int): Boolean = requestCode == 1
    }
}
