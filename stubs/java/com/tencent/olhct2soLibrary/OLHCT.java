package com.tencent.olhct2soLibrary;

import android.content.res.AssetManager;

/**
 * Plain stand-in for Tencent's native handwriting recogniser, which is not served. Its engine is
 * never available here: {@link #c} reports that, so the callers keep the strokes, or use the OCR
 * engine where their own switch says so.
 */
public final class OLHCT {

    private OLHCT() {
    }

    /** Loads the engine's models from the assets; false, as there is no engine. */
    public static boolean c(AssetManager assets) {
        return false;
    }

    /** Recognises one line of strokes (x, y, flag triples); nothing without an engine. */
    public static String e(float[] strokes) {
        return "";
    }

    /** The confidence of each recognised character; none without an engine. */
    public static float[] getConfidence(float[] strokes) {
        return new float[0];
    }

    /** Resets the engine's state. */
    public static void b() {
    }
}
