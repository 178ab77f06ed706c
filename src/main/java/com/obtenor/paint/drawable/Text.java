/*
 * Base for text materials. It holds colour and bold, italic and underline flags, and leaves
 * content, font, size and measured bounds to subclasses.
 */
package com.obtenor.paint.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obtenor.paint.core.PanelManager;

/** A text material: its content, font and style; MultiText lays it out. */
public abstract class Text extends Material {
    public int color;
    public boolean textBold;
    public boolean textItalic;
    public boolean textUnderline;

    public Text() {
    }

    public Text(PanelManager panelManager) {
        super(panelManager);
    }

    /** Italic is drawn as a skew of the glyphs. */
    public static void setItalicPaint(Paint paint, boolean italic) {
        // A negative skew leans the glyph tops to the right; 0 removes the slant.
        paint.setTextSkewX(italic ? -0.25f : 0f);
    }

    public abstract String getContent();

    public abstract String getEditableText();

    public abstract float getFinalTextSize();

    public abstract Typeface getTypeface();

    public abstract float getTextWidth();

    public abstract float getTextSize();

    public abstract String getTextFont();

    public abstract Rect getActualRect();

    public abstract RectF getActualRectF();

    public boolean isTextBold() {
        return textBold;
    }

    public boolean isTextItalic() {
        return textItalic;
    }

    public boolean isTextUnderline() {
        return textUnderline;
    }

    /**
     * The getters read the fields, so implementations of these setters must store into textBold,
     * textItalic and textUnderline for the getters to report them.
     */
    public abstract void setTextBold(boolean textBold);

    public abstract void setTextSize(float textSize);

    public abstract void setTextItalic(boolean textItalic);

    public abstract void setTextUnderline(boolean textUnderline);

    public abstract void updateText(String text);
}
