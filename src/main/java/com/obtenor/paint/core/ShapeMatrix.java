package com.obtenor.paint.core;

import android.graphics.Rect;

import com.obtenor.paint.utils.Utils;

import java.io.IOException;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

/**
 * A view or material transform: scale, then offset; plus a rotation angle (degrees) about the
 * centre of rotateRect. Saved as offsetX, offsetY, scaleX, scaleY, angle (floats).
 */
public class ShapeMatrix implements BinaryObject {
    public float offsetX;
    public float offsetY;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float angle;
    public Rect rotateRect;

    public ShapeMatrix() {
    }

    public ShapeMatrix(ShapeMatrix m) {
        set(m);
    }

    public void set(ShapeMatrix m) {
        if (m == null) {
            reset();
            return;
        }
        offsetX = m.offsetX;
        offsetY = m.offsetY;
        scaleX = m.scaleX;
        scaleY = m.scaleY;
        angle = m.angle;
        rotateRect = m.rotateRect == null ? null : new Rect(m.rotateRect);
    }

    public void reset() {
        offsetX = offsetY = angle = 0f;
        scaleX = scaleY = 1f;
        rotateRect = null;
    }

    /** A matrix holding NaN, infinite or non-positive scale values is reset. */
    public void checkAndReset() {
        float[] v = {offsetX, offsetY, scaleX, scaleY};
        for (float f : v) {
            if (Float.isNaN(f) || Float.isInfinite(f)) {
                reset();
                return;
            }
        }
        if (scaleX <= 0 || scaleY <= 0) {
            reset();
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public Rect getRotateRect() {
        return rotateRect;
    }

    public Rect toOrCreateRotateRect() {
        if (rotateRect == null) rotateRect = new Rect();
        return rotateRect;
    }

    /** Same offsets, scales and angle. */
    public boolean mathEquals(ShapeMatrix m) {
        return m != null && offsetX == m.offsetX && offsetY == m.offsetY && scaleX == m.scaleX
                && scaleY == m.scaleY && angle == m.angle;
    }

    /** NoteLocation compares its matrix by value: the same offsets, scales and angle. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ShapeMatrix && mathEquals((ShapeMatrix) o);
    }

    @Override
    public int hashCode() {
        // Adding 0f maps -0f to 0f, so values that equals treats as equal hash alike.
        return java.util.Objects.hash(offsetX + 0f, offsetY + 0f, scaleX + 0f, scaleY + 0f, angle + 0f);
    }

    /** Equal within a small tolerance (half a pixel of offset, 1e-4 of scale). */
    /** Offsets within tolerance pixels of each other, scales within 1e-4. */
    public boolean nearEquals(ShapeMatrix m, float tolerance) {
        return m != null && Math.abs(offsetX - m.offsetX) <= tolerance && Math.abs(offsetY - m.offsetY) <= tolerance
                && Math.abs(scaleX - m.scaleX) < 1e-4f && Math.abs(scaleY - m.scaleY) < 1e-4f;
    }

    public boolean nearMathEquals(ShapeMatrix m) {
        return m != null && Math.abs(offsetX - m.offsetX) < 0.5f && Math.abs(offsetY - m.offsetY) < 0.5f
                && Math.abs(scaleX - m.scaleX) < 1e-4f && Math.abs(scaleY - m.scaleY) < 1e-4f
                && Math.abs(angle - m.angle) < 1e-3f;
    }

    @Override
    public boolean readObject(DataReader in) throws IOException {
        byte[] b = new byte[4];
        offsetX = Utils.readInputStreamFloat(in, b);
        offsetY = Utils.readInputStreamFloat(in, b);
        scaleX = Utils.readInputStreamFloat(in, b);
        scaleY = Utils.readInputStreamFloat(in, b);
        angle = Utils.readInputStreamFloat(in, b);
        return true;
    }

    @Override
    public boolean writeObject(DataWriter out) throws IOException {
        Utils.writeToStream(offsetX, out);
        Utils.writeToStream(offsetY, out);
        Utils.writeToStream(scaleX, out);
        Utils.writeToStream(scaleY, out);
        Utils.writeToStream(angle, out);
        return true;
    }

    @Override
    public String toString() {
        return "ShapeMatrix(" + offsetX + ", " + offsetY + ", " + scaleX + ", " + scaleY + ", " + angle + ")";
    }
}
