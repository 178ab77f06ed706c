/*
 * Creates a meeting room protected by the password typed in. Confirm shows a loading dialog and
 * then runs createRoom on a new thread, passing the eth0 or wlan0 MAC address when
 * UserSettingsFragment.isGoodView() holds and null otherwise. The dialog is dismissed by
 * createRoom's callback, on a false return or exception, or after 5 seconds, whichever comes
 * first. On success the room abilities are requested and the user dismiss event is sent.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.LoadingDialog;

import java.net.SocketException;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

/**
 * 创建会议界面
 */
public class CreateMeetingFragment extends BaseFragment {

    private ViewGroup mView = null;

    // 面板网络管理
    private PanelNetManager mPanelNetManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context appContext = getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.create_meeting, container, false);

        // 初始化面板网络管理
        PanelManager panelManager = getPanelManager();
        // If either manager is missing, the view is returned with no back or confirm listener
        // attached.
        if(panelManager == null) {
            return mView;
        }
        mPanelNetManager = panelManager.getPanelNetManager();
        if(mPanelNetManager == null) {
            return mView;
        }
        //返回按钮
        View backTv = mView.findViewById(IdRes.back);
        backTv.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        EditText et_password = mView.findViewById(IdRes.et_password);
        //确定按钮
        View confirm = mView.findViewById(IdRes.confirm);
        confirm.setOnClickListener(v -> {
            String password = et_password.getText().toString();
            Dialog dialog = new LoadingDialog(getContext());
            dialog.show();
            // Network work leaves the UI thread, and every dialog.dismiss is posted back through
            // runInUIThread.
            Utils.runInNewThread((va) -> {
                String mac = null;
                try {
                    // The MAC stays null unless isGoodView() is true, and a SocketException also
                    // leaves it null. eth0 is read when PaintView.isAccelerate() is true, wlan0
                    // otherwise.
                    if(UserSettingsFragment.isGoodView()) {
                        mac = Utils.getMacAdress(appContext, PaintView.isAccelerate() ? "eth0" : "wlan0");
                    }
                } catch (SocketException e) {
                }

                // 创建房间
                try {
                    // The callback passed to createRoom dismisses the dialog. A false return is
                    // treated as failure, with a toast and a dismiss.
                    if(!mPanelNetManager.createRoom(password, (it) -> {
                        Utils.runInUIThread((vb)->{
                            dialog.dismiss();
                        });
                    }, mac)) {
                        showTostOnUi(StringResIds.failed_to_create_room);
                        Utils.runInUIThread((vc)->{
                            dialog.dismiss();
                        });
                    }else {
                        mPanelNetManager.getRoomAbility();
                        // Dismisses the user panel once the room has been created.
                        mPanelManager.getPanelUserManager().sendUserDismissEvent();
                    }
                } catch (Exception e) {
                    showTostOnUi(StringResIds.failed_to_create_room);
                    Utils.runInUIThread((vc)->{
                        dialog.dismiss();
                    });
                }
            });
            // Fallback that closes the dialog after 5000 ms even if no callback arrives, so the
            // loading state cannot stay up indefinitely.
            Utils.runInUIThread(5000, (val)->{
                dialog.dismiss();
            });
        });
        return mView;
    }

}
