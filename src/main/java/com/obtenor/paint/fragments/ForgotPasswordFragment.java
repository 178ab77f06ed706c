/*
 * First step of a password reset. The user enters a phone number or email, requests a captcha,
 * types it in, and confirm verifies it before opening ResetPasswordFragment with the account and
 * captcha. The send button is enabled only for a valid phone or email format and stays disabled
 * during a 60-second cooldown. The cooldown is kept in the static sCaptchaTime and counted down by
 * an Observable.interval timer. Timer, send and confirm subscriptions are held in three Disposable
 * fields and disposed in onDestroyView.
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

import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.util.concurrent.TimeUnit;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * 忘记密码界面
 */
public class ForgotPasswordFragment extends BaseFragment {

    private ViewGroup mView = null;

    private EditText etAccount = null;
    private EditText etCaptcha = null;

    /**
     * Copies of the two fields, refreshed by checkEditText on every edit, and read by the send,
     * confirm and goNext steps.
     */
    private String sAccount = "";
    private String sCaptcha = "";

    private Button btnConfirm = null;
    private boolean isPhone = true;

    /**
     * Seconds left before another captcha may be sent; 0 means no cooldown. Being static, it
     * outlives this view and instance, so reopening the screen resumes the remaining time.
     */
    private static int sCaptchaTime = 0;

    /**
     * Timer subscription. Null or disposed means no countdown is running, which
     * countdownCaptchaTime checks before starting one.
     */
    private Disposable mTimereDisposable = null;

    private Disposable mSendDisposable = null;

    private Disposable mConfirmDisposable = null;

    private Button mSendCaptchaBtn = null;

    /**
     * Refreshes the cached account and captcha, then enables confirm only when both are non-empty.
     * No format check happens here, so a malformed account with a captcha still enables confirm.
     */
    private void checkEditText() {
        sAccount = etAccount.getText().toString();
        sCaptcha = etCaptcha.getText().toString();

        btnConfirm.setEnabled(false);
        if (sAccount.isEmpty()) {
            return;
        }

        if (sCaptcha.isEmpty()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }


    /**
     * Starts a one-second ticker only if none is running, so repeated sends never stack timers.
     * Each tick on the main thread lowers sCaptchaTime, never below 0, and redraws the button. For
     * example, starting at 60 the ticker disposes itself after 60 ticks, when the value reaches 0.
     */
    private void countdownCaptchaTime() {

        if (mTimereDisposable == null || mTimereDisposable.isDisposed()) {

            Observable.interval(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {

                        public void onSubscribe(Disposable d) {
                            mTimereDisposable = d;
                        }

                        public void onNext(Long value) {
                            sCaptchaTime = Math.max(0, sCaptchaTime - 1);
                            updateSendCaptchaBtn();

                            if (sCaptchaTime == 0) {
                                mTimereDisposable.dispose();
                                mTimereDisposable = null;
                            }
                        }

                        // On error the cooldown is cleared, so the button returns to its normal
                        // label at once.
                        public void onError(Throwable e) {
                            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                                mTimereDisposable.dispose();
                            }
                            mTimereDisposable = null;

                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                        }

                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Hands the verified account and captcha, plus the panel manager, to the reset screen.
     */
    private void goNext() {
        ResetPasswordFragment r = new ResetPasswordFragment();
        r.setPanelManager(getPanelManager());
        r.setAccount(sAccount);
        r.setCaptcha(sCaptcha);
        transformFragment(getActivity().getSupportFragmentManager(), r, 0, true);
    }

    /**
     * Redraws the send button on the UI thread from sCaptchaTime and the live account text, not
     * the cached copy. At 45 it shows "45S" and is disabled. At 0 it shows the get_captcha label
     * and is enabled only if the current text is a phone number or email.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread((t) -> {
            String sAccountNow = etAccount.getText().toString();
                 if (sCaptchaTime > 0) {
                    mSendCaptchaBtn.setEnabled(false);

                    String s = sCaptchaTime + "S";
                    mSendCaptchaBtn.setText(s);
                } else {
                    mSendCaptchaBtn.setText(StringResIds.get_captcha);
                    if (Utils.isPhoneNumber(sAccountNow) || Utils.isEmailFormat(sAccountNow)) {
                        mSendCaptchaBtn.setEnabled(true);
                    } else {
                        mSendCaptchaBtn.setEnabled(false);
                    }

                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.forgot_password_captcha, container, false);

        //返回按钮
        View backTv = mView.findViewById(IdRes.back);
        backTv.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        btnConfirm = mView.findViewById(IdRes.confirm);
        // Confirm and send both start disabled and are enabled only by the text watchers.
        btnConfirm.setEnabled(false);

        etAccount = mView.findViewById(IdRes.account);

         final Button sendCaptchaBtn = mView.findViewById(IdRes.get_captcha);
        sendCaptchaBtn.setEnabled(false);

        etAccount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Enables the send button from the format of the typed account, then refreshes confirm
            // through checkEditText.
            public void afterTextChanged(Editable s) {

                String account = s.toString();

                if (Utils.isPhoneNumber(account) || Utils.isEmailFormat(account)) {
                    sendCaptchaBtn.setEnabled(true);
                } else {
                    sendCaptchaBtn.setEnabled(false);
                }

                checkEditText();
            }
        });

        etCaptcha = mView.findViewById(IdRes.captcha);
        etCaptcha.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                checkEditText();
            }
        });

        // Kept in a field so updateSendCaptchaBtn can reach it from the timer callbacks.
        mSendCaptchaBtn = sendCaptchaBtn;

        mSendCaptchaBtn.setOnClickListener(v -> {
            if (mPanelManager == null) {
                return;
            }

            PanelUserManager userManager = mPanelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            // Reads the cached sAccount, which checkEditText refreshes on every edit. isPhone is
            // set to the channel the captcha is sent on.
            isPhone = Utils.isPhoneNumber(sAccount);
            boolean isEmail = Utils.isEmailFormat(sAccount);

            if (isPhone == true) {
                // checkMobileAccount returning false leads to sending the SMS captcha. Returning
                // true shows mobile_is_not_eixst and returns null, which RxJava's flatMap turns
                // into a NullPointerException delivered to onError.
                userManager.checkMobileAccount(sAccount)
                        .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply( BooleanResult booleanResult) throws Exception {
                            XLog.dbg("check mobile: " + PanelUserManager.gsonToString(booleanResult));
                            if (booleanResult.isResult() == false) {
                                return userManager.sendSmsCaptchaNoCheck(sAccount);
                            } else {
                                showTostOnUi(StringResIds.mobile_is_not_eixst);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {

                        public void onSubscribe(Disposable d) {
                            mSendDisposable = d;
                        }

                        public void onNext(BooleanResult value) {

                            if (value.isResult() == true) {
                                showTost(StringResIds.send_success);

                                // Starts the 60-second cooldown and redraws the button at once as
                                // "60S", rather than waiting for the first tick.
                                sCaptchaTime = 60;
                                countdownCaptchaTime();
                                updateSendCaptchaBtn();

                            } else {
                                showTost(StringResIds.send_captcha_failed);
                                XLog.error("发送验证码失败:" + value.getMsg());
                            }
                        }

                        public void onError(Throwable e) {
                            // Clearing the cooldown lets the user retry at once. A
                            // NullPointerException comes from the null flatMap return above, whose
                            // toast has already been shown, so no second failure toast follows.
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                            if (!(e instanceof NullPointerException)) {
                                XLog.error("send sms captcha", e);
                                showTost(StringResIds.send_captcha_failed);
                            }
                        }

                        public void onComplete() {
                        }
                    });
            } else if (isEmail == true) {
                // Same sequence for email: a false check result sends the email captcha, and a
                // true one shows email_is_not_exit and ends in onError with a
                // NullPointerException.
                userManager.checkEmailAccount(sAccount)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply( BooleanResult booleanResult) throws Exception {

                            if (booleanResult.isResult() == false) {
                                return userManager.sendEmailCapthca(sAccount);
                            } else {
                                showTostOnUi(StringResIds.email_is_not_exit);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {

                        public void onSubscribe(Disposable d) {
                            mSendDisposable = d;
                        }

                        public void onNext(BooleanResult value) {
                            if (value.isResult() == true) {
                                showTost(StringResIds.send_success);

                                sCaptchaTime = 60;
                                countdownCaptchaTime();
                                updateSendCaptchaBtn();

                            } else {
                                showTost(StringResIds.send_captcha_failed);
                                XLog.error("发送验证码失败:" + value.getMsg());
                            }
                        }

                        public void onError(Throwable e) {
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                            if (!(e instanceof NullPointerException)) {
                                XLog.error("send email captcha", e);
                                showTost(StringResIds.send_captcha_failed);
                            }
                        }

                        public void onComplete() {
                        }
                    });
            } else {
                // An account that is neither a phone number nor an email gets a format error, and
                // nothing is sent.
                showTost(StringResIds.account_is_wrong_format);
            }

        });

        btnConfirm.setOnClickListener(v -> {

            if (mPanelManager == null) {
                return;
            }

            PanelUserManager userManager = mPanelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            // The channel follows the account as entered now, so an email account is checked
            // through the email endpoint.
            if (Utils.isPhoneNumber(sAccount)) {
                // A true result moves on to the reset screen, false means the captcha was
                // rejected, and an error is reported as a network failure.
                userManager.checkSmsCaptcha(sAccount, sCaptcha)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BooleanResult>() {

                    public void onSubscribe(Disposable d) {
                        mConfirmDisposable = d;
                    }

                    public void onNext(BooleanResult value) {
                        if (value.isResult() == true) {
                            goNext();
                        } else {
                            XLog.error("reset password, sms captcha:" + value.getMsg());
                            showTost(StringResIds.invalid_captcha);
                        }
                    }

                    public void onError(Throwable e) {
                        XLog.error("reset password, sms captcha", e);
                        showTost(StringResIds.network_error);
                    }

                    public void onComplete() {
                    }
                });
            } else {
                // Every account that is not a phone number, including malformed ones, is checked
                // through the email endpoint.
                userManager.checkEmailCaptcha(sAccount, sCaptcha)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BooleanResult>() {

                    public void onSubscribe(Disposable d) {
                        mConfirmDisposable = d;
                    }

                    public void onNext(BooleanResult value) {
                        if (value.isResult() == true) {
                            goNext();
                        } else {
                            XLog.error("reset password, email captcha:" + value.getMsg());
                            showTost(StringResIds.invalid_captcha);
                        }
                    }

                    public void onError(Throwable e) {
                        XLog.error("reset password, email captcha", e);
                        showTost(StringResIds.network_error);
                    }

                    public void onComplete() {
                    }
                });
            }

        });

        // Sets the initial send-button state. With an empty account field it is disabled even when
        // no cooldown is running.
        updateSendCaptchaBtn();

        // If a cooldown from an earlier view is still running, any timer held here is dropped and
        // a fresh one is started, so the countdown drives this view's button.
        if (sCaptchaTime > 0) {
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                mTimereDisposable.dispose();
            }
            mTimereDisposable = null;

            countdownCaptchaTime();
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposing the timer leaves sCaptchaTime at its remaining value, which the next
        // onCreateView resumes from. Disposing the send and confirm requests stops their callbacks
        // from touching a destroyed view.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
        if (mSendDisposable != null && !mSendDisposable.isDisposed()) {
            mSendDisposable.dispose();
        }
        if (mConfirmDisposable != null && !mConfirmDisposable.isDisposed()) {
            mConfirmDisposable.dispose();
        }
    }

}
