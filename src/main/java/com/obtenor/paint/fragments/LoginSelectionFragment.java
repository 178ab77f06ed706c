/*
 * Builds an account-and-password login screen, with links to WeChat login and password recovery. A
 * shared TextWatcher keeps strAccount and strPassword in step with both fields and enables confirm
 * only when both are non-empty after trimming. The confirm handler sends those cached values to
 * PanelUserManager.login, and its Consumer either sends the login event or shows a failure toast.
 * The two follow-on fragments are created once per onCreateView and receive this fragment's
 * PanelManager before any click can open them.
 */
package com.obtenor.paint.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.XLog;

import java.util.Locale;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.functions.Consumer;

public class LoginSelectionFragment extends BaseFragment {

    private ViewGroup mView = null;
    private EditText etAccount = null;
    private EditText etPassowrd = null;
    private Button btnCancel = null;
    private Button btnConfirm = null;
    private String strAccount = "";
    private String strPassword = "";

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkEditText();

        }

    };
    /**
     * Disables confirm first and re-enables it only if both trimmed values are non-empty. For
     * example, account " bob " becomes "bob" but password "   " becomes "", so confirm stays
     * disabled. The trimmed values cached here are exactly what login sends.
     */
    private void checkEditText(){
        strAccount = etAccount.getText().toString().trim();
        strPassword = etPassowrd.getText().toString().trim();
        btnConfirm.setEnabled(false);
        if (strAccount.isEmpty()) {
            return;
        }

        if (strPassword.isEmpty()) {
            return;
        }
        btnConfirm.setEnabled(true);
    }

    /**
     * Returns true only when the language ends in "zh" and the country is CN in any letter case.
     * For example, zh_CN gives true, while zh_TW and en_US give false.
     */
    public static boolean isZh(Context context)
    {
        Locale locale = context.getResources().getConfiguration().locale;

        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language.endsWith("zh") && ("cn").equalsIgnoreCase(country))
            return true;
        else
            return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        // Panning keeps the focused input field visible when the soft keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mView = (ViewGroup) inflater.inflate(LayoutRes.login_selection, container, false);

        etAccount = mView.findViewById(IdRes.account);
        etPassowrd = mView.findViewById(IdRes.password);
        btnCancel = mView.findViewById(IdRes.back);
        btnConfirm = mView.findViewById(IdRes.confirm);

        // Starts disabled because the watcher only runs after the first edit.
        btnConfirm.setEnabled(false);
        TextView tv = mView.findViewById(IdRes.label_account);
        float textSize = tv.getTextSize();

        // getTextSize returns pixels, so the new size is set in px. A 40px label becomes 20px in
        // every locale other than zh-CN.
        if (!isZh(context)) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize/2);
        }

        // One watcher serves both fields, so an edit to either one rechecks both.
        etPassowrd.addTextChangedListener(mTextWatcher);
        etAccount.addTextChangedListener(mTextWatcher);
        btnConfirm.setOnClickListener((v)-> {
            PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;
            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) return;


            // The callback decides the outcome. true sends the login event, and false shows a
            // toast and logs getErrorInfo().
            userManager.login(strAccount, strPassword, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        userManager.sendLoginEvent();
                    } else {
                        showTostOnUi(StringResIds.login_failed);
                        XLog.dbg("登录失败：" + userManager.getErrorInfo());
                    }
                }
            });

        });

        btnCancel.setOnClickListener((v)-> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // Both target fragments are built once per view and reused on every click, each already
        // holding the same PanelManager.
        LoginByWechatFragment loginByWechatFragment = new LoginByWechatFragment();
        loginByWechatFragment.setPanelManager(getPanelManager());
        mView.findViewById(IdRes.login_wechat).setOnClickListener((v)-> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            transformFragment(fragmentManager, loginByWechatFragment, 0, true);
        });

        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setPanelManager(getPanelManager());
        mView.findViewById(IdRes.forgot_password).setOnClickListener((v)-> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            transformFragment(fragmentManager, forgotPasswordFragment, 0, true);
        });

        return mView;
    }
}
