package vivo;

import android.app.Application;

/** Plain stand-in for the vivo pen engine's initialiser, a device library that is not served. */
public final class VivoEngineInitializer {

    private VivoEngineInitializer() {
    }

    public static void init(Application application) {
    }
}
