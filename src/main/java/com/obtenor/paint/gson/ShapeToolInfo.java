/*
 * Plain settings record for drawing shapes: stroke width, stroke and fill colors, alpha (255 by
 * default), point size, arrow value, dotted, closed-path, square and bottom flags, and three uuid
 * strings.
 */
package com.obtenor.paint.gson;

public class ShapeToolInfo {
    public float width = 0;
    public int color = -16777216;
    public int fillColor = 0;
    public boolean dotted = false;
    public boolean closePath = true;
    public int alpha = 255;
    public int pointSize = 0;
    public boolean square = false;
    public boolean bottom = true;
    public int arrow = 0;

    public String mapUuid = "";
    public String cardUuid = "";
    public String itemUuid = "";
}
