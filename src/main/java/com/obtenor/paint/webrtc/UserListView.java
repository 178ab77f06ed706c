/*
 * Builds a relative layout that fills itself from a layout resource when constructed. Each
 * constructor routes to init, and the resource comes from getLayout, which is public and
 * non-final, so a subclass can supply a different one.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import app.resids.LayoutRes;

public class UserListView extends RelativeLayout {

    private boolean mInited = false;

    public UserListView(Context context) {
        super(context);
        init();
    }

    public UserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // mInited stops a second inflation if init runs again.
        if(mInited)
            return;
        mInited = true;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot true adds the layout's children directly under this view.
        inflater.inflate(getLayout(), this, true);
    }

    public int getLayout(){
        return LayoutRes.user_list_layout;
    }

}
