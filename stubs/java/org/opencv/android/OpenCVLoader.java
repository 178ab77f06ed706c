package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, whose natives exist only for Android. It hands the loading
 * to the openpnp OpenCV package, which ships the same org.opencv classes with natives for Linux
 * x86_64 and ARMv8.
 */
public final class OpenCVLoader {

    private OpenCVLoader() {
    }

    /** Loads the OpenCV natives; false when they cannot be loaded on this machine. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
