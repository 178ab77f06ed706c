/*
 * Holds a pen's colour, width, alpha, id, angle and bottom flag as public fields with a few
 * accessors; set overwrites this pen's values with another pen's, in place.
 */
package com.obtenor.paint.gson;

/** A pen's stroke settings, saved as JSON with the pen. */
public class PenInfo {
    public int color;
    public float width;
    /**
     * Alpha is the only field with a non-zero start value, so a fresh PenInfo has alpha 255 and
     * every other field zero or false.
     */
    public int alpha = 255;
    public int id;
    public int angle;
    public boolean bottom;

    /**
     * Copies all six fields onto this object, so every holder of this reference sees the new
     * values; a null p throws NullPointerException.
     */
    public void set(PenInfo p) {
        color = p.color;
        width = p.width;
        alpha = p.alpha;
        id = p.id;
        angle = p.angle;
        bottom = p.bottom;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public boolean isBottom() {
        return bottom;
    }

    public void setBottom(boolean bottom) {
        this.bottom = bottom;
    }
}
