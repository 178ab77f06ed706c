package util

import android.content.Context
import app.diagnostics.LocaleUtils

/** Sets up the app-wide state that needs a context, once storage is prepared. */
object AppInitializer {
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun initialize(context: Context) {
        LocaleUtils.updateLocaleState(context)
        initialized = true
    }
}
