/*
 * Lets the user choose a new password for an account and captcha that the caller passes in through
 * setAccount and setCaptcha before the view is shown. Text watchers on both password fields call
 * checkEditText, which caches the field text and enables the confirm button only when both lengths
 * are within range. A confirm click checks that the passwords match and that the inputs are
 * present, then calls resetPassword and handles the result on the main thread. On success it
 * toasts and sends the user dismiss event.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class ResetPasswordFragment extends BaseFragment {

    private ViewGroup mView = null;
    private EditText etNewPassword = null;
    private EditText etConfirmPassword = null;
    /**
     * Empty until set through setAccount and setCaptcha; the confirm handler refuses to proceed
     * while either is still empty.
     */
    private String sAccount = "";
    private String sCaptcha = "";
    /**
     * Cached copies of the two fields, refreshed by checkEditText; the confirm handler compares
     * these rather than re-reading the EditTexts.
     */
    private String sPassword = "";
    private String sPassword2 = "";
    private Button btnConfirm = null;


    /**
     * Re-evaluated after every edit of either field. For example, with a maximum of 16, a new
     * password of 5 characters keeps confirm disabled, while 6 characters in both fields enables
     * it.
     */
    private void checkEditText() {

        sPassword = etNewPassword.getText().toString();
        sPassword2 = etConfirmPassword.getText().toString();

        // Disabled first, so every early return below leaves the button disabled.
        btnConfirm.setEnabled(false);

        int pl = sPassword.length();
        PanelManager panelManager = mPanelManager;
        PanelUserManager userManager = panelManager.getPanelUserManager();
        int max_pl = userManager.getMAxPassword_length();
        // The length must lie between 6 and the manager's maximum, inclusive.
        if (pl < 6 || pl > max_pl) {

            return;

        }

        pl = sPassword2.length();
        if (pl < 6 || pl > max_pl) {

            return;

        }

        // Both lengths are valid here; whether the two passwords are equal is checked only when
        // confirm is clicked.
        btnConfirm.setEnabled(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.reset_password, container, false);

        mView.findViewById(IdRes.back).setOnClickListener((view) -> {

            getActivity().getSupportFragmentManager().popBackStack();

        });


        btnConfirm = mView.findViewById(IdRes.confirm);
        btnConfirm.setEnabled(false);

        etNewPassword = mView.findViewById(IdRes.new_password);
        etNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // do nothing here

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // do nothing here

            }

            @Override
            public void afterTextChanged(Editable s) {

                checkEditText();

            }
        });

        etConfirmPassword = mView.findViewById(IdRes.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // do nothing here

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // do nothing here

            }

            @Override
            public void afterTextChanged(Editable s) {

                checkEditText();

            }
        });


        btnConfirm.setOnClickListener((view) -> {

            // Compares the cached values from the last text change, so a mismatch is caught before
            // any request is made.
            if (!sPassword.equals(sPassword2)) {

                showTost(StringResIds.password_do_not_match);
                return;

            }

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            if (sCaptcha == null || sCaptcha.isEmpty()) {

                showTost(StringResIds.invalid_captcha);
                return;

            }

            // An empty account is reported with the same invalid-captcha message as an empty
            // captcha.
            if (sAccount == null || sAccount.isEmpty()) {

                showTost(StringResIds.invalid_captcha);
                return;

            }

            if (sPassword.isEmpty()) {
                showTost(StringResIds.invalid_captcha);
                return;
            }

            // resetPassword returns an Observable; its result is observed on the main thread so
            // the toasts and the dismiss event run on the UI thread.
            userManager.resetPassword(sAccount, sPassword, sCaptcha).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResult>() {

                @Override
                public void onSubscribe(Disposable d) {
                    // do nothing here
                }

                @Override
                public void onNext(BaseResult baseResult) {

                    XLog.dbg("reset password: " + PanelUserManager.gsonToString(baseResult));

                    if (baseResult.isSuccess()) {

                        showTost(StringResIds.reset_password_done);

                        // Sent only after the server reports success; on failure the fragment
                        // stays open so the user can retry.
                        userManager.sendUserDismissEvent();

                    } else {

                        // The server's message goes only to the log; the user sees the generic
                        // failure toast.
                        XLog.error("reset password:" + baseResult.getMsg());

                        showTost(StringResIds.reset_password_failed);
                    }

                }

                @Override
                public void onError(Throwable e) {

                    XLog.error("reset password", e);

                    showTost(StringResIds.reset_password_failed);

                }

                @Override
                public void onComplete() {
                    // do nothing here

                }
            });

        });


        return mView;
    }

    public void setAccount(String sAccount) {
        this.sAccount = sAccount;
    }

    public void setCaptcha(String sCaptcha) {
        this.sCaptcha = sCaptcha;
    }


}
