/*
 * Shows a choice of registering by mobile, email or WeChat. Each time the view is created it
 * builds the three target fragments, hands each the same panel manager, and on a button click
 * swaps the chosen one in through transformFragment.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.resids.IdRes;
import app.resids.LayoutRes;

/**
 * 注册方式选择
 */

public class RegisterSelectionFragment extends BaseFragment {

    private ViewGroup mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.register_selection, container, false);


        Button registerByMoblie = mView.findViewById(IdRes.register_by_moblle);
        // Created when the view is built, not on click, so every click on this button while the
        // view lives reuses the same instance.
        RegisterByMobileFragment registerByMobile = new RegisterByMobileFragment();
        registerByMobile.setPanelManager(getPanelManager());
        registerByMoblie.setOnClickListener((view) -> {

            transformFragment(getActivity().getSupportFragmentManager(), registerByMobile, 0, true);

        });

        RegisterByEmailFragment registerByEmail = new RegisterByEmailFragment();
        registerByEmail.setPanelManager(getPanelManager());
        (mView.findViewById(IdRes.register_by_email)).setOnClickListener((view) -> {

            transformFragment(getActivity().getSupportFragmentManager(), registerByEmail, 0, true);

        });

        RegisterByWechatFragment registerByWechat = new RegisterByWechatFragment();
        registerByWechat.setPanelManager(getPanelManager());
        (mView.findViewById(IdRes.register_by_wechat)).setOnClickListener((view) -> {

            transformFragment(getActivity().getSupportFragmentManager(), registerByWechat, 0, true);

        });


        return mView;
    }


}
