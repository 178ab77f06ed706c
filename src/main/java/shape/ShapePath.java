package shape;

/** Draws one edge of a shape into a {@link ShapePathBuilder}. */
public abstract class ShapePath {
  public abstract void getEdgePath(float length, float center, float interpolation, ShapePathBuilder shapePath);
}
