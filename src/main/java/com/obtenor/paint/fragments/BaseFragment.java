/*
 * Base class for the user-panel fragments. It holds the PanelManager passed in through
 * setPanelManager, offers toast helpers, and swaps fragments into the content container with a
 * back-stack entry. Subclasses call getPanelManager() in onCreateView, so callers must set it
 * right after construction.
 */
package com.obtenor.paint.fragments;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;

import app.resids.AnimRes;
import app.resids.IdRes;
import app.resids.LayoutRes;

public class BaseFragment extends Fragment {
    public PanelManager mPanelManager = null;

    /**
     * The container that transformFragment replaces; subclasses can override this to target
     * another view.
     */
    public int getContentId() {
        return IdRes.subject_content;
    }

    public int getLayoutId() {
        return LayoutRes.user_content_layout;
    }

    public PanelManager getPanelManager() {
        return mPanelManager;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.mPanelManager = panelManager;
    }

    /**
     * Uses getContext() directly, so it is meant for the UI thread while the fragment is attached.
     */
    public void showTost(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showTost(int msgResId) {
        Toast.makeText(getContext(), msgResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread and checks for an activity there, so a fragment that detaches before
     * the post runs shows nothing.
     */
    public void showTostOnUi(String msg) {
        Utils.runInUIThread(next -> {
            if (getActivity() != null)
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    public void showTostOnUi(int msgResId) {
        Utils.runInUIThread(next -> {
            if (getActivity() != null)
                Toast.makeText(getActivity(), msgResId, Toast.LENGTH_SHORT).show();
        });
    }

    public void transformFragment(FragmentManager manager, Fragment fragment,
                                  int idx, boolean slideInLeft) {
        FragmentTransaction transaction = manager.beginTransaction();
        // Either value of slideInLeft sets the same animations: slide in from the bottom and
        // fragment_out, for enter, exit, pop enter and pop exit.
        if (slideInLeft) {
            transaction.setCustomAnimations(
                    AnimRes.fragment_slide_in_from_bottom, AnimRes.fragment_out,
                    AnimRes.fragment_slide_in_from_bottom, AnimRes.fragment_out);
        } else {
            transaction.setCustomAnimations(
                    AnimRes.fragment_slide_in_from_bottom, AnimRes.fragment_out,
                    AnimRes.fragment_slide_in_from_bottom, AnimRes.fragment_out);
        }
        transaction.replace(getContentId(), fragment);
        // The back-stack entry is named after the fragment's simple class name; popBackStack in
        // the subclasses returns to the fragment shown before it.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }
}
