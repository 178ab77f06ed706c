package com.vivo.penengine.impl;

import android.app.Application;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Plain stand-in for the vivo pen engine's stroke predictor, a device library that is not served.
 * No engine is present here, so it reports itself unavailable and predicts nothing.
 */
public class VivoAlgorithmManagerImpl {

    public VivoAlgorithmManagerImpl(Application application) {
    }

    /** Whether the engine is ready. */
    public boolean b() {
        return false;
    }

    /** The predicted pen point for the event, or null. */
    public PointF a(MotionEvent event) {
        return null;
    }
}
