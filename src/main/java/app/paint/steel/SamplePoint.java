/*
 * Holds one touch sample as plain mutable fields: position, pressure and tool type, all set by the
 * constructor.
 */
package app.paint.steel;

/** A touch sample in image coordinates. */
public class SamplePoint {
    public float x;
    public float y;
    public float pressure;
    public int toolType;

    public SamplePoint(float x, float y, float pressure, int toolType) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.toolType = toolType;
    }
}
