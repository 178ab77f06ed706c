/*
 * Lets the user join a meeting room by number and an optional password. Both edit fields share one
 * text watcher that copies their text into sRoomId and sPassword and enables the confirm button
 * only while a room number is present. Confirm checks network availability, shows a loading dialog
 * with a five-second dismissal timer, and calls joinRoom on a new thread. Its callback maps the
 * server result code, on the UI thread, to closing the panel or to a toast.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.LoadingDialog;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMeetingFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelNetManager mPanelNetManager;
    private String sRoomId = "";
    private String sPassword = "";

    private EditText etRoomId ;
    private EditText etPassword;

    private Button btnConfirm = null;

    /**
     * One watcher instance serves both fields, so an edit to either one rechecks both values.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkEditText();
        }
    };

    /**
     * Runs after every edit; the button is disabled first and enabled again only when the room
     * number is not empty, so an empty password is allowed.
     */
    private void checkEditText() {
        sRoomId = etRoomId.getText().toString();
        sPassword = etPassword.getText().toString();
        sPassword = etPassword.getText().toString();

        btnConfirm.setEnabled(false);
        if(sRoomId.isEmpty()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.join_meeting, container, false);

        PanelManager panelManager = getPanelManager();
        if(panelManager == null) {
            // Without a panel or net manager the view is returned unwired, so its back and confirm
            // buttons do nothing.
            return mView;
        }

        mPanelNetManager = panelManager.getPanelNetManager();
        if(mPanelNetManager == null) {
            return mView;
        }

        mView.findViewById(IdRes.back).setOnClickListener((view)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        etRoomId = mView.findViewById(IdRes.et_meeting_number);
        etPassword = mView.findViewById(IdRes.et_password);

        etRoomId.addTextChangedListener(mTextWatcher);
        etPassword.addTextChangedListener(mTextWatcher);

        btnConfirm = mView.findViewById(IdRes.confirm);
        // Disabled at start because no text change has fired yet, so the watcher has not checked
        // the empty fields.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener((view)->{

            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // Stops before any dialog or thread is started when the connectivity service reports
            // no network.
            if(!Utils.isNetworkAvailed(connectivityManager)) {
                showTostOnUi(StringResIds.network_unavailable_for_join);
                return;
            }

            // The dialog is dismissed by whichever comes first: the five-second timer, a parsed
            // reply, a JSON error or an exception from joinRoom.
            Dialog dialog = new LoadingDialog(getContext());
            dialog.show();
            Utils.runInUIThread(5000, (pram) -> {
                dialog.dismiss();
            });

            // joinRoom runs off the UI thread; a false return shows the failure toast but does not
            // dismiss the dialog, which is then left to the timer.
            Utils.runInNewThread((arg)-> {
                try {
                    boolean ret = mPanelNetManager.joinRoom(sRoomId, sPassword, (args)->{
                        // The callback's first argument is read as a JSON object with an int
                        // result and a room name; a missing key throws JSONException, which only
                        // dismisses the dialog and logs.
                        JSONObject jsonObject = (JSONObject) args[0];
                        try {
                            int result = jsonObject.getInt("result");
                            String name = jsonObject.getString("room");
                            Utils.runInUIThread((param)->{
                                dialog.dismiss();
                                // Result 0 fires the user dismiss event, 4 means a wrong password,
                                // 2 no such room, 3 too many, and any other code gets the generic
                                // failure toast.
                                if(result == 0) {
                                    mPanelManager.getPanelUserManager().sendUserDismissEvent();
                                }else if (result == 4) {
                                    showTostOnUi(StringResIds.join_room_wrong_password);
                                } else if(result == 2) {
                                    showTostOnUi(StringResIds.join_room_no_room);
                                } else if(result == 3) {
                                    showTostOnUi(StringResIds.join_room_too_much);
                                } else {
                                    showTostOnUi(StringResIds.failed_to_join_room);
                                }
                            });
                            XLog.dbg("join room response: " + result + "[" + name + "]");
                        } catch (JSONException e) {
                            Utils.runInUIThread((pram)->dialog.dismiss());
                            XLog.error("join room: " + Utils.getStackTrace(e));
                        }
                    });
                    if(!ret) {
                        showTostOnUi(StringResIds.failed_to_join_room);
                    }
                } catch (Exception e) {
                    // Any exception thrown by joinRoom shows the failure toast and dismisses the
                    // dialog on the UI thread.
                    showTostOnUi(StringResIds.failed_to_join_room);
                    Utils.runInUIThread((pram)->dialog.dismiss());
                }
            });
        });

        return mView;
    }

}
