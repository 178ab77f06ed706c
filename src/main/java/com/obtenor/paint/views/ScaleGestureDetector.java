/*
 * Wraps the framework scale detector and forwards touch events and the scale factor and focus
 * queries to it. Its listener adapter passes this wrapper to callbacks, not the framework
 * detector, so listeners read values through these delegating getters. setMinSpan writes the
 * framework's private minimum-span field by reflection.
 */
package com.obtenor.paint.views;

import android.content.Context;
import android.view.MotionEvent;

import java.lang.reflect.Field;

/** The framework's ScaleGestureDetector with a settable minimum span between the two pointers. */
public class ScaleGestureDetector {
    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final android.view.ScaleGestureDetector detector;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        // The results of onScaleBegin and onScale go straight back to the framework, which uses
        // them to decide whether the gesture starts and whether scaling keeps accumulating.
        detector = new android.view.ScaleGestureDetector(context, new android.view.ScaleGestureDetector.OnScaleGestureListener() {
            public boolean onScale(android.view.ScaleGestureDetector d) {
                return listener.onScale(ScaleGestureDetector.this);
            }

            public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                return listener.onScaleBegin(ScaleGestureDetector.this);
            }

            public void onScaleEnd(android.view.ScaleGestureDetector d) {
                listener.onScaleEnd(ScaleGestureDetector.this);
            }
        });
    }

    public void setMinSpan(int span) {
        try {
            Field f = android.view.ScaleGestureDetector.class.getDeclaredField("mMinSpan");
            f.setAccessible(true);
            // If the field is absent or cannot be written, the exception is swallowed and the
            // detector keeps its own minimum span.
            f.setInt(detector, span);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public void setQuickScaleEnabled(boolean enabled) {
        detector.setQuickScaleEnabled(enabled);
    }

    public void setStylusScaleEnabled(boolean enabled) {
        detector.setStylusScaleEnabled(enabled);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }
}
