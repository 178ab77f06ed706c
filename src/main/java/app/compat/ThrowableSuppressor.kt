/*
 * Adds a suppressed exception to a cause, calling Throwable.addSuppressed directly on KitKat and
 * later and deferring to the base suppressor otherwise. The SDK level is read once, by reflection,
 * into SdkVersion; when it cannot be read, the code assumes the newest platform.
 */
package app.compat

import android.os.Build

import suppression.ThrowableSuppressor as BaseThrowableSuppressor

open class ThrowableSuppressor : BaseThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    object SdkVersion {
        @JvmField
        val sdkInt: Int? = run {
            val sdkInt: Int? = try {
                val buildVersionClass = Class.forName("android.os.Build\$VERSION")
                val sdkIntField = buildVersionClass.getField("SDK_INT")
                sdkIntField.get(null) as? Int
            } catch (_: Throwable) {
                null
            }
            // A value that is missing or not positive becomes null.
            if (sdkInt != null && sdkInt > 0) sdkInt else null
        }
    }
}
