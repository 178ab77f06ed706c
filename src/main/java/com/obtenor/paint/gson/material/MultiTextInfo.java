/*
 * Holds one text item's style, content and link settings as public fields with defaults: white
 * text, transparent fill, width 2, no rotation, plain style, no link, and MultiText's default text
 * size.
 */
package com.obtenor.paint.gson.material;

import android.graphics.Color;

import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.LinkInfo;

public class MultiTextInfo {
    public int color = Color.WHITE;
    public int fillColor = Color.TRANSPARENT;
    public float width = 2.0f;
    public String text = "";
    public int angle = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public boolean isLinker = false;
    public int id = 0;
    public String font = "";
    public LinkInfo linkInfo = null;
    public float textSize = MultiText.Companion.getDefaultTextSize();
    public float spacingAdd = 0;
}
