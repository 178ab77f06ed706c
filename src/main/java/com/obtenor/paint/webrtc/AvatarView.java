/*
 * Draws a filled circle in the avatar color and lets the TextView paint the name on top of it. The
 * three UserTitleInterface setters store the fill color, text color and name, and each calls
 * invalidate so onDraw repaints with the new values.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AvatarView extends AppCompatTextView implements UserTitleInterface{

    private String name = "";
    private int item_text_color = Color.BLACK;
    private int color = Color.WHITE;
    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The circle is centered and its radius is half the width. On a 100x60 view the radius of
        // 50 is larger than half the height, so the view bounds cut off the circle's top and
        // bottom.
        canvas.drawCircle(width/2, height/2, width/2, paint);

        paint.setColor(item_text_color);
        // The text color is applied again just before super.onDraw, which draws the text over the
        // circle.
        setTextColor(item_text_color);
        super.onDraw(canvas);
    }

    @Override
    public void setAvatarColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void setName(String name) {
        this.name = name;
        setText(name);
        invalidate();
    }

    @Override
    public void setNameColor(int color) {
        setTextColor(color);
        this.item_text_color = color;
        invalidate();
    }
}
