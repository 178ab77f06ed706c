/*
 * Shows the About screen with a back button that pops the fragment back stack and a label that
 * gives the installed version name followed by Pro or Base, chosen by VipChecker for the current
 * panel manager.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.note.VipChecker;
import app.resids.IdRes;
import app.resids.LayoutRes;

public class AboutMeFragment extends BaseFragment {
    private ViewGroup mView = null;

    public String getVersionName()  {

        PackageManager packageManager = (getContext()).getPackageManager();

        PackageInfo packageInfo;
        String versionName = "";

        try {
            // Looks up this app's own package with flags 0; if the package manager reports the
            // name as not found, the method returns null.
            packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return versionName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(
                LayoutRes.about_me, container, false);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        TextView version = mView.findViewById(IdRes.tv_version);
        // The label reads as the version name, a space, and then Pro or Base.
        version.setText(getVersionName() + " " + (VipChecker.checkVip(getPanelManager()) ? "Pro" : "Base"));

        return mView;
    }
}
