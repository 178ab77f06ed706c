/*
 * Builds one edge of a bubble outline whose middle dips into a cradle: a straight run, a small
 * corner arc, a large central arc, a mirrored corner arc, then a straight run to the edge's end.
 * getEdgePath reads the public fields on every call, so setter changes show up on the next path
 * build. edgeOffset blends the dip from flat to full depth.
 */
package app.bubble;

import shape.ShapePath;
import shape.ShapePathBuilder;

/**
 * 声明一个shape的类，气泡角落大圆的半径为triggerRadius，
 * 中间插入的深度是cradleVerticalOffset。cradleWidth表征插入角落两个大圆之间的距离。
 * 当cradleWidth为零时，边缘为一条直线。
 */

public class CradleBubbleShape extends ShapePath implements Cloneable {
  /**
   * Sets the central arc radius together with cradleWidth: lineLength = cradleWidth / 2 +
   * triggerRadius.
   */
  public float triggerRadius;
  public float cradleVerticalOffset;
  /**
   * Starts at zero, so a newly built shape draws a straight edge until setCradleWidth gives it a
   * nonzero value.
   */
  public float cradleWidth;
  /**
   * Multiplied by edgeOffset to give the corner arc radius, so the corners vanish when edgeOffset
   * is zero.
   */
  public float edgeSize;
  /**
   * Added to the center argument, which moves the whole dip along the edge without changing its
   * shape.
   */
  public float horizontalOffset;



  public CradleBubbleShape(float triggerRadius, float edgeSize, float cradleVerticalOffset) {
    this.triggerRadius = triggerRadius;
    this.edgeSize = edgeSize;
    // Goes through the setter, so a negative depth throws IllegalArgumentException here.
    this.setCradleVerticalOffset(cradleVerticalOffset);
    this.horizontalOffset = 0;
  }

  /**
   * 这个函数主要用来生成shape的路径，width是边的长度，center是内陷中心的位置，
   * 第三个参数（edgeOffset）动态调整shape的内陷深度。
   */
  @Override
  public void getEdgePath(float width, float center, float edgeOffset, ShapePathBuilder shapePath) {
    if (cradleWidth == 0) {
      shapePath.lineTo(width, 0);
      return;
    }

    // 中间圆弧的半径。
    float lineLength = (cradleWidth + 2.0f * triggerRadius) / 2.0f;

    float cornerRadius = edgeOffset * edgeSize;
    float horizontalOffset = center + this.horizontalOffset;
    // Linear blend: edgeOffset 0 gives lineLength, which the check below turns into a flat line,
    // and edgeOffset 1 gives cradleVerticalOffset. Example: lineLength 20, cradleVerticalOffset 5,
    // edgeOffset 0.5 gives 20 * 0.5 + 5 * 0.5 = 12.5.
    float verticalOffset = lineLength * (1 - edgeOffset) + cradleVerticalOffset * edgeOffset;

    if ((verticalOffset / lineLength) >= 1f) {
      shapePath.lineTo(width, 0);
      return;
    }
    // 两侧小圆弧圆心到中心的水平距离。
    float cradleCenterAlpha = (lineLength + cornerRadius) * (lineLength + cornerRadius) - (verticalOffset + cornerRadius) * (verticalOffset + cornerRadius);
    cradleCenterAlpha = (float) Math.sqrt(cradleCenterAlpha);
    float startX = horizontalOffset - cradleCenterAlpha;
    float endX = horizontalOffset + cradleCenterAlpha;
    // In the example, atan(22.25 / 9) ≈ 68 degrees, so angle ≈ 22 degrees.
    float arcAngle = (float) Math.toDegrees(Math.atan(cradleCenterAlpha / (verticalOffset + cornerRadius)));
    float angle = 90.0f - arcAngle;
    shapePath.lineTo(startX, 0);

    // Left corner arc starts at the top of its circle (270 degrees) and sweeps arcAngle toward the
    // central circle.
    shapePath.addArc(
        startX - cornerRadius, 0,
        startX + cornerRadius, 2.0f * cornerRadius,
        270f, arcAngle
    );

    // The box has radius lineLength and is centered at (horizontalOffset, -verticalOffset). The
    // sweep 2 * angle - 180 is negative, about -136 degrees in the example.
    shapePath.addArc(
        horizontalOffset - lineLength, -(lineLength + verticalOffset),
        horizontalOffset + lineLength, +lineLength - verticalOffset,
        180.0f - angle, 2.0f * angle - 180.0f
    );

    shapePath.addArc(
        endX - cornerRadius, 0,
        endX + cornerRadius, 2.0f * cornerRadius,
        270.0f - arcAngle, arcAngle
    );

    // Every branch ends with a line to (width, 0), so the path always finishes at the far end of
    // the edge.
    shapePath.lineTo(width, 0);
  }

  public float getCradleVerticalOffset() {
    return cradleVerticalOffset;
  }

  public float getTriggerRadius() {
    return triggerRadius;
  }

  public float getEdgeSize() {
    return edgeSize;
  }

  public float getCradleWidth() {
    return cradleWidth;
  }

  public float getHorizontalOffset() {
    return horizontalOffset;
  }

  /**
   * Sets the cradle vertical offset.
   *
   * @param cradleVerticalOffset The cradle vertical offset.
   * @throws IllegalArgumentException if cradleVerticalOffset is negative.
   */
  public void setCradleVerticalOffset(float cradleVerticalOffset) {
    // Zero is accepted; only values below zero throw.
    if (cradleVerticalOffset < 0) {
      throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
    }
    this.cradleVerticalOffset = cradleVerticalOffset;
  }

  public void setTriggerRadius(final float triggerRadius) {
    this.triggerRadius = triggerRadius;
  }

  public void setEdgeSize(final float edgeSize) {
    this.edgeSize = edgeSize;
  }

  public void setCradleWidth(final float cradleWidth) {
    this.cradleWidth = cradleWidth;
  }

  public void setHorizontalOffset(final float horizontalOffset) {
    this.horizontalOffset = horizontalOffset;
  }
}
