package com.obtenor.paint.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import app.resids.LayoutRes;

/**
 * Untitled dialog showing the loading spinner while a meeting is created or joined.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.loading);
        setCancelable(false);
    }
}
