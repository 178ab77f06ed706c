package net.britefen.reader

import android.Manifest
import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Launches MainActivity on a device whose external storage is there and granted to the app. */
fun launchWithStorage(): ActivityScenario<MainActivity> {
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    ShadowEnvironment.addExternalDir("storage")
    return ActivityScenario.launch(MainActivity::class.java)
}
