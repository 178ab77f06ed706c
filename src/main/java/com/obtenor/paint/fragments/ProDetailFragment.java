/*
 * Builds the pro-details screen from a layout and wires its two buttons. Back pops the activity's
 * fragment back stack. Upgrade picks the next screen from the login state reported by the panel
 * manager's user manager: a logged-in user goes to the payment fragment, anyone else to the
 * registration choice. Either fragment gets the panel manager before transformFragment shows it.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resids.IdRes;
import app.resids.LayoutRes;

import com.obtenor.paint.core.PanelManager;

public class ProDetailFragment extends BaseFragment {
    private ViewGroup mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.pro_detail, container, false);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        View upgrade = mView.findViewById(IdRes.upgrade);
        upgrade.setOnClickListener(v -> {
            PanelManager panelManager = getPanelManager();
            // Without a panel manager the login state cannot be read, so the tap does nothing.
            if (panelManager == null) return;

            if (panelManager.getPanelUserManager().isLogin()) {
                PayProFragment payProFragment = new PayProFragment();
                payProFragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), payProFragment, 0, true);
            } else {
                RegisterSelectionFragment registerSelectionFragment = new RegisterSelectionFragment();
                registerSelectionFragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), registerSelectionFragment, 0, true);
            }
        });

        return mView;
    }
}
