package shape;

import android.graphics.Path;

/** Collects the lines and arcs of an edge into {@link #path}. */
public class ShapePathBuilder {
  public final Path path = new Path();

  public void lineTo(float x, float y) {
    path.lineTo(x, y);
  }

  public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
    path.arcTo(left, top, right, bottom, startAngle, sweepAngle, false);
  }
}
