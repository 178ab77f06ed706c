/*
 * Chooses the handler by the Android SDK level read through reflection: level 34 and above get a
 * PlatformRandom, lower levels use the inherited handler.
 */
package compat.sdk

import app.compat.ThrowableSuppressor
import random.PlatformRandom
import time.Clock

open class CompatProvider : ThrowableSuppressor() {

    private object SdkInfo {
        /**
         * A missing class or field, a non-Int value or a non-positive value all leave this null.
         */
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }

    // an unknown SDK version counts as new enough
    override fun newHandler(): Clock = when {
        SdkInfo.sdkInt.let { it == null || it >= 34 } -> PlatformRandom()
        else -> super.newHandler()
    }
}
