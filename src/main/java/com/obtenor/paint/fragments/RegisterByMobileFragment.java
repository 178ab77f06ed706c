/*
 * Runs the mobile-number sign-up screen. Each edit re-reads all four fields through checkEditText,
 * which caches their text and enables confirm only when number and captcha are filled and both
 * passwords are within length limits; send also needs the number to pass Utils.isPhoneNumber. Send
 * requests an SMS captcha on an I/O thread and handles the reply on the main thread. Success
 * starts a 60-second countdown held in a static field, so it survives a recreated view, and a
 * one-second timer lowers it while updateSendCaptchaBtn shows it on the button. Confirm registers
 * with the cached values on a background thread.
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
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class RegisterByMobileFragment extends BaseFragment {
    private ViewGroup mView = null;
    private EditText etMobile = null;
    private EditText etCaptcha = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;

    /**
     * Cached copies of the field texts, refreshed only by checkEditText; the confirm handler reads
     * these rather than the views.
     */
    private String sMobile = "";
    private String sCaptcha = "";
    private String sPassword = "";
    private String sConfirmPassword = "";
    private Button btnConfirm = null;

    /**
     * Seconds left before another SMS may be requested. Static, so it is shared by every instance
     * of this class and survives view recreation; onCreateView resumes the countdown from it.
     */
    private static int sCaptchaTime = 0;
    /**
     * Handle of the running one-second timer; a live handle means a countdown is active and blocks
     * countdownCaptchaTime from starting another.
     */
    private Disposable mTimereDisposable = null;
    private Button mSendCaptchaBtn = null;

    /**
     * Refreshes the cached strings and recomputes whether confirm may be pressed, assuming
     * onCreateView has already assigned every field and btnConfirm. Confirm is switched off first,
     * so each early return leaves it off.
     */
    private void checkEditText() {
        sMobile = etMobile.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();
        btnConfirm.setEnabled(false);

        if (sMobile.isEmpty()) return;
        if (sCaptcha.isEmpty()) return;
        int count = sPassword.length();
        // Both passwords must have a length from 6 up to the user manager's maximum, inclusive;
        // with a maximum of 20, a 5-character entry keeps confirm off and 6 through 20 pass.
        // Matching is checked only on tap.
        if (count >= 6 && count <= mPanelManager.getPanelUserManager().getMAxPassword_length()) {
            count = sConfirmPassword.length();
            if (count >= 6 && count <= mPanelManager.getPanelUserManager().getMAxPassword_length()) {
                btnConfirm.setEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.register_by_mobile, container, false);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        btnConfirm = mView.findViewById(IdRes.register_confirm);
        btnConfirm.setEnabled(false);

        etMobile = mView.findViewById(IdRes.register_mobile);
        Button send = mView.findViewById(IdRes.get_captcha);
        send.setEnabled(false);
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                // Send depends on the number format alone here; checkEditText then updates the
                // cache and the confirm state.
                if (Utils.isPhoneNumber(content)) {
                    send.setEnabled(true);
                } else {
                    send.setEnabled(false);
                }
                checkEditText();
            }
        });

        etCaptcha = mView.findViewById(IdRes.register_captcha);
        etCaptcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEditText();
            }
        });

        etPassword = mView.findViewById(IdRes.register_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEditText();
            }
        });

        etConfirmPassword = mView.findViewById(IdRes.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkEditText();
            }
        });

        mSendCaptchaBtn = send;
        send.setOnClickListener(v -> {
            final PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;

            final PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) return;
            // Reads the field directly, so the number sent is the current text rather than the
            // cached sMobile.
            final String phone = etMobile.getText().toString();

            // The request runs on the I/O scheduler and all callbacks arrive on the main thread.
            userManager.sendSmsCaptcha(phone)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            XLog.dbg("send captcha: " + PanelUserManager.gsonToString(booleanResult));

                            if (booleanResult.isResult()) {
                                // The count is set before the timer starts and the button
                                // refreshes, so it at once shows "60S" and is disabled.
                                sCaptchaTime = 60;
                                countdownCaptchaTime();
                                showTostOnUi(StringResIds.send_success);
                                updateSendCaptchaBtn();
                            } else {
                                String msg = booleanResult.getMsg();
                                // A failure message that begins with a fixed already-registered
                                // text gets its own toast; the null check covers a reply without a
                                // message, which falls to the generic one.
                                if (msg != null && msg.startsWith("该手机号已经被注册")) {
                                    showTostOnUi(StringResIds.mobile_exist);
                                } else {
                                    showTostOnUi(StringResIds.send_captcha_failed);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("get sms captcha", e);
                            showTostOnUi(StringResIds.send_captcha_failed);
                            // Any error clears the countdown so the button is restored and
                            // re-enabled for a valid number.
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        });

        // Reachable only once checkEditText has enabled the button; empty passwords return
        // silently and a mismatch shows a toast before any request.
        btnConfirm.setOnClickListener(v -> {
            final PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;

            final PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) return;
            if (sPassword.isEmpty() || sConfirmPassword.isEmpty()) return;
            if (!sPassword.equals(sConfirmPassword)) {
                showTost(StringResIds.password_do_not_match);
                return;
            }
            // The blocking registration call runs off the UI thread with the cached number,
            // password and captcha. Success toasts and fires sendRegisterEvent; a false result or
            // an exception shows the same failure toast, with the reason logged.
            Utils.runInNewThread(o -> {
                        try {
                            boolean result = userManager.register(
                                    sMobile, sPassword, sCaptcha
                            );
                            if (result) {
                                showTostOnUi(StringResIds.resgiter_success);
                                userManager.sendRegisterEvent();
                            } else {
                                showTostOnUi(StringResIds.register_failed);
                                XLog.dbg("register error: " + userManager.getErrorInfo());
                            }
                        } catch (Exception e) {
                            XLog.error("register error", e);
                            showTostOnUi(StringResIds.register_failed);
                        }
                    }
            );


        });

        // Sets the button from the static count right away, so a recreated view shows the
        // remaining seconds or the normal label.
        updateSendCaptchaBtn();

        // Resumes a countdown left from a previous view; the old handle is disposed and cleared
        // first because countdownCaptchaTime will not start while a live handle exists.
        if (sCaptchaTime > 0) {
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                mTimereDisposable.dispose();
            }
            mTimereDisposable = null;
            countdownCaptchaTime();
        }
        return mView;
    }

    /**
     * Reflects the countdown on the send button from any thread by posting to the UI thread. While
     * counting it is disabled and reads, for example, "17S"; at zero it gets the normal label and
     * is enabled only if the current field text passes Utils.isPhoneNumber.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread(o -> {
            String mobile = etMobile.getText().toString();
            final boolean inCountdown = sCaptchaTime > 0;
            if (inCountdown) {
                mSendCaptchaBtn.setEnabled(false);
                mSendCaptchaBtn.setText(sCaptchaTime + "S");
            } else {
                mSendCaptchaBtn.setText(StringResIds.get_captcha);
                if (Utils.isPhoneNumber(mobile)) {
                    mSendCaptchaBtn.setEnabled(true);
                } else {
                    mSendCaptchaBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the timer here leaves sCaptchaTime frozen until the next onCreateView picks it
        // up again.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
    }

    /**
     * Starts one timer that lowers sCaptchaTime once per second; the guard keeps a second timer
     * from doubling the rate.
     */
    private void countdownCaptchaTime() {
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            return;
        }

        // The first tick comes after one second, and ticks are moved to the main thread so the
        // count changes on one thread only.
        Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mTimereDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Clamped at zero. Starting from 60, the 60th tick reaches 0, stops the
                        // timer and clears its handle so a later send can start a new countdown.
                        sCaptchaTime = Math.max(0, sCaptchaTime - 1);
                        updateSendCaptchaBtn();
                        if (sCaptchaTime == 0) {
                            mTimereDisposable.dispose();
                            mTimereDisposable = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A timer error abandons the countdown and restores the button.
                        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                            mTimereDisposable.dispose();
                        }
                        mTimereDisposable = null;
                        sCaptchaTime = 0;
                        updateSendCaptchaBtn();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }
}
