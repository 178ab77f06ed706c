/*
 * Runs the e-mail sign-up screen, which has four text fields, a send-captcha button and a confirm
 * button. Every edit re-reads all four fields through checkEditText, which caches their text and
 * decides whether confirm is enabled; send also needs a well-formed address. Sending first asks
 * the user manager whether the address may be used, and only then requests the captcha mail. A
 * success starts a 60-second countdown kept in a static field, so it carries over to a new view of
 * this fragment; a one-second timer lowers it while updateSendCaptchaBtn mirrors it on the button.
 * Confirm registers on a background thread using the cached values.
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
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

public class RegisterByEmailFragment extends BaseFragment {
    private ViewGroup mView = null;
    private EditText etEmail = null;
    private EditText etCaptcha = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;

    /**
     * Cached copies of the field texts, refreshed only by checkEditText; the send and confirm
     * handlers read these rather than the views.
     */
    private String sEmail = "";
    private String sCaptcha = "";
    private String sPassword = "";
    private String sConfirmPassword = "";
    private Button btnConfirm = null;

    /**
     * Seconds left before another captcha may be requested. Being static, it is shared by every
     * instance of this class and outlives the view, which is how onCreateView can resume a
     * countdown that was running when the previous view went away.
     */
    private static int sCaptchaTime = 0;
    /**
     * Handle of the running one-second timer; non-null and not disposed means a countdown is
     * active, which countdownCaptchaTime checks so it never starts a second timer.
     */
    private Disposable mTimereDisposable = null;
    /**
     * Handle of the in-flight check-and-send request, kept so onDestroyView can cancel it.
     */
    private Disposable mSendDisposable = null;
    private Button mSendCaptchaBtn = null;

    /**
     * Refreshes the cached strings from all four fields and recomputes whether confirm may be
     * pressed. It needs every field and btnConfirm assigned, which onCreateView does before any
     * typing can reach the watchers.
     */
    private void checkEditText() {
        sEmail = etEmail.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();
        // Disabled first so that every early return below leaves it off; only passing all the
        // checks turns it back on.
        btnConfirm.setEnabled(false);

        if (sEmail.isEmpty()) return;
        if (sCaptcha.isEmpty()) return;
        int count = sPassword.length();
        final int maxLen = mPanelManager.getPanelUserManager().getMAxPassword_length();
        // Both passwords must have a length between 6 and the user manager's maximum, inclusive;
        // with a maximum of 16, a 5- or 17-character entry keeps confirm off. Whether the two
        // match is checked only when confirm is tapped.
        if (count >= 6 && count <= maxLen) {
            count = sConfirmPassword.length();
            if (count >= 6 && count <= maxLen) {
                btnConfirm.setEnabled(true);
            }
        }

    }

    /**
     * Carries, through the send chain's error path, the server's answer that the address is
     * already registered, so onError can show its own message for that case.
     */
    public class EmailExistException extends Exception {
        public EmailExistException() {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.register_by_email, container, false);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        btnConfirm = mView.findViewById(IdRes.register_confirm);
        btnConfirm.setEnabled(false);

        etEmail = mView.findViewById(IdRes.register_email);
        Button send = mView.findViewById(IdRes.get_captcha);
        // Starts disabled; it is enabled only after an edit makes the address pass
        // Utils.isEmailFormat, or by updateSendCaptchaBtn when no countdown runs.
        send.setEnabled(false);
        mSendCaptchaBtn = send;

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                // Send depends on the address format alone here; checkEditText then refreshes the
                // cache and the confirm state.
                if (Utils.isEmailFormat(content)) {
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

        send.setOnClickListener(v -> {
            final PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;

            final PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) return;

            // Uses the cached sEmail, the text as of the last edit. No scheduler is set on this
            // chain, so its callbacks run on whatever thread the user manager's observables emit
            // on; button changes therefore go through updateSendCaptchaBtn, which posts to the UI
            // thread.
            userManager.checkEmail(sEmail)
                    .flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                        @Override
                        public Observable<BooleanResult> apply(BooleanResult booleanResult) throws Exception {
                            XLog.dbg("is email valid:" + booleanResult.getMsg());
                            // A positive check switches to the captcha-sending observable, whose
                            // result reaches onNext. A negative one ends in onError: the fixed
                            // already-registered message becomes EmailExistException, and any
                            // other message gets its toast here before the null return.
                            if (booleanResult.isResult()) {
                                XLog.dbg("send " + sEmail);
                                return userManager.sendEmailCapthca(sEmail);
                            } else {
                                XLog.error("send email captcha error, " + booleanResult.getMsg());
                                String msg = booleanResult.getMsg();
                                if ("邮箱已经注册".equals(msg)) {
                                    return Observable.error(new EmailExistException());
                                } else {
                                    showTostOnUi(StringResIds.send_captcha_failed);
                                    return null;
                                }
                            }
                        }
                    })
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroyView can dispose the request if the view goes away
                            // first.
                            mSendDisposable = d;
                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            XLog.dbg("send email captcha: " + PanelUserManager.gsonToString(booleanResult));
                            if (booleanResult.isResult()) {
                                showTostOnUi(StringResIds.send_success);
                                // The count is set before starting the timer and refreshing the
                                // button, so the button at once reads "60S" and is disabled;
                                // countdownCaptchaTime does nothing if a timer is already running.
                                sCaptchaTime = 60; // 60s
                                countdownCaptchaTime();
                                updateSendCaptchaBtn();
                            } else {
                                showTostOnUi(StringResIds.send_failed);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("send email captcha", e);
                            // Every failure clears the countdown, so the button gets its normal
                            // label back and is enabled again if the address is well formed.
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                            if (e instanceof NullPointerException) {
                                // a null from apply(), whose failure was already shown there
                            } else if (e instanceof EmailExistException) {
                                showTostOnUi(StringResIds.email_exist);
                            } else {
                                showTostOnUi(StringResIds.server_error);
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        });

        View confirm = mView.findViewById(IdRes.register_confirm);
        confirm.setOnClickListener(v -> {
            final String sEmail = etEmail.getText().toString();
            if (sEmail.isEmpty()) {
                showTost(StringResIds.email_cannot_be_empty);
            }
        });

        // Reachable only once checkEditText has enabled the button; the two passwords are compared
        // here before registering.
        btnConfirm.setOnClickListener(v -> {
            final PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;

            final PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) return;
            // Empty passwords return without any message.
            if (sPassword.isEmpty() || sConfirmPassword.isEmpty()) return;
            if (!sPassword.equals(sConfirmPassword)) {
                showTost(StringResIds.password_do_not_match);
                return;
            }

            // The blocking registration call runs off the UI thread, and its outcome is reported
            // with showTostOnUi. Success also fires sendRegisterEvent. An exception is logged and
            // shown with the same message as a false result. The cached fields are read when the
            // thread runs.
            Utils.runInNewThread(o -> {
                        try {
                            boolean result = userManager.registerByEmail(
                                    sEmail, sPassword, sCaptcha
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

        // Sets the button from the static count right away, so a recreated view shows either the
        // remaining seconds or the normal label.
        updateSendCaptchaBtn();

        // A countdown left from a previous view is resumed. Any old handle is disposed and cleared
        // first, because countdownCaptchaTime refuses to start while a live handle exists.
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
     * Shows the countdown on the send button or restores it, always on the UI thread since timer
     * and network callbacks call it. During a countdown the button is disabled and reads, for
     * example, "42S". Otherwise it gets the normal label and is enabled only if the current field
     * text, not the cache, is a valid address.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread(o -> {
            String sEmail = etEmail.getText().toString();
            final boolean inCountdown = sCaptchaTime > 0;
            if (inCountdown) {
                mSendCaptchaBtn.setEnabled(false);
                mSendCaptchaBtn.setText(sCaptchaTime + "S");
            } else {
                mSendCaptchaBtn.setText(StringResIds.get_captcha);
                if (Utils.isEmailFormat(sEmail)) {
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
        // Stopping the timer freezes sCaptchaTime at its current value until the next onCreateView
        // resumes it; disposing the send request keeps its callbacks from reaching the released
        // views.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
        if (mSendDisposable != null && !mSendDisposable.isDisposed()) {
            mSendDisposable.dispose();
        }
    }

    /**
     * Starts one timer that lowers sCaptchaTime by one each second until it reaches zero. The
     * guard keeps a second timer from running alongside, which would make the count drop twice per
     * second.
     */
    private void countdownCaptchaTime() {
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            return;
        }

        // interval waits one second before its first tick, and ticks are moved to the main thread
        // so the count is decremented on a single thread.
        Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mTimereDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Clamped so the count cannot go below zero. From 60 it reaches 0 on the
                        // 60th tick, when the timer stops itself and clears its handle so a later
                        // countdown can start.
                        sCaptchaTime = Math.max(0, sCaptchaTime - 1);
                        updateSendCaptchaBtn();
                        if (sCaptchaTime == 0) {
                            mTimereDisposable.dispose();
                            mTimereDisposable = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a timer error the countdown is abandoned and the button restored.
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
