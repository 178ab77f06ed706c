/*
 * Builds a composite avatar: each constructor calls initView, which inflates a layout holding a
 * ColorView and a TextView and adds it as a child of this layout. The setters then forward to
 * those children. setAvatarColor paints the ColorView and gives the name text that same color, and
 * setName sets the text. setNameColor leaves the views unchanged, so the name's color follows the
 * avatar color.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenor.paint.views.ColorView;

import app.resids.IdRes;
import app.resids.LayoutRes;

public class GvAvatarView extends LinearLayout implements UserTitleInterface{

    private TextView mNameView = null;
    private ColorView mAvatarImage = null;
    private ViewGroup mRoot = null;

    private String name = "";
    private int item_text_color = Color.BLACK;
    private int color = Color.WHITE;
    public GvAvatarView(Context context) {
        super(context);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent ignores any layout parameters declared on the layout's
        // root. addView then gives the root LinearLayout's default parameters.
        mRoot = (ViewGroup)inflater.inflate(LayoutRes.gv_user_avatar_layout, null);
        addView(mRoot);
        mNameView = mRoot.findViewById(IdRes.gv_user_text);
        mAvatarImage = mRoot.findViewById(IdRes.gv_avatar_image);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setAvatarColor(int color) {
        this.color = color;
        // findViewById returns null when the id is absent from the inflated layout, so each child
        // is checked before use.
        if(mAvatarImage != null){
            mAvatarImage.setColor(color);
        }
        if(mNameView != null){
            mNameView.setTextColor(color);
        }
        invalidate();
    }

    @Override
    public void setName(String name) {
        this.name = name;
        if(mNameView != null){
            mNameView.setText(name);
        }
        invalidate();
    }

    /**
     * The text color is not changed here; the name takes its color from setAvatarColor instead.
     */
    @Override
    public void setNameColor(int color) {
    }
}
