/*
 * Logs the user in through WeChat in two ways: a button asks the installed WeChat app to authorise
 * via the user manager, and a QR code fetched from the user manager is shown for scanning. Results
 * come back either as a broadcast, caught by a receiver registered in onAttach and unregistered in
 * onDetach, or through the OAuthListener callbacks. Both routes hand the auth code to a new thread
 * that calls wechatLogin, then either sends the login event or toasts the error. The decoded QR
 * bitmap is kept in a field so onDestroyView can recycle it.
 */
package com.obtenor.paint.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * 微信扫码注册登录界面
 */


public class RegisterByWechatFragment extends BaseFragment {

    private ViewGroup mView = null;
    /**
     * Holds the decoded QR image so onDestroyView can recycle it; null until a QR arrives and
     * again after the view is destroyed.
     */
    private Bitmap qrBitmap = null;
    /**
     * Handles the login-result broadcast registered in onAttach; onReceive runs on the main
     * thread, so it can call showTost directly, while the server login is pushed to a worker
     * thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1, which matches no case and falls through to the
            // generic failure toast.
            int errorcode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errorcode);
            switch (errorcode) {
                case 0: {
                    // 成功
                    String code = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code = " + code);
                    // An empty or absent auth code is reported as a failed login instead of being
                    // sent to the server.
                    if (code == null || code.isEmpty()) {
                        showTost(StringResIds.failed_login_by_wechat);
                        return;
                    }
                    // Read once into a local so the null check and the later use see the same
                    // reference.
                    PanelManager panelManager = mPanelManager;
                    if (panelManager == null) {
                        showTost(StringResIds.failed_login_by_wechat);
                        return;
                    }
                    PanelUserManager userManager = panelManager.getPanelUserManager();
                    if (userManager == null) {
                        showTost(StringResIds.failed_login_by_wechat);
                        return;
                    }

                    // wechatLogin returns its result directly rather than through a callback, so
                    // it runs on a new thread; the lambda captures the code, user manager and
                    // receiver context.
                    Utils.runInNewThread((threadData) -> handleWechatLogin(code, userManager, context, threadData));

                    break;
                }
                case -2: {
                    // 取消
                    showTost(StringResIds.cancel_login);
                    XLog.error("取消登录");
                    break;
                }
                case -4: {
                    // 拒绝
                    XLog.error("拒绝登录");
                    showTost(StringResIds.refuse_login);
                    break;
                }
                default: {
                    // 未知错误
                    XLog.error("未知错误");
                    showTost(StringResIds.failed_login_by_wechat);
                    break;
                }
            }
        }

        // Runs on the worker thread: on success it announces the login through sendLoginEvent,
        // otherwise it shows the failure text with the manager's error info appended. It uses
        // showTostOnUi because it is off the main thread. Any exception is caught, logged and
        // reported the same way.
        private void handleWechatLogin(final String code, final PanelUserManager userManager, final Context context, Object threadData) throws Exception {

            XLog.dbg("userManager.wechatLogin:" + code);

            try {

                boolean login = userManager.wechatLogin(code);
                XLog.dbg("wechat login: " + login);

                if (login) {

                    userManager.sendLoginEvent();

                } else {

                    showTostOnUi(context.getResources().getString(StringResIds.failed_login_by_wechat) + ": " + userManager.getErrorInfo());

                }

            } catch (Exception e) {

                XLog.error("wechat qr login", e);
                showTostOnUi(StringResIds.failed_login_by_wechat);

            }

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only this action is accepted; the response code and auth code arrive as the extras
        // wx_resp_error_code and wx_code, which onReceive reads.
        IntentFilter filter = new IntentFilter();
        filter.addAction("panelmanager.wechat.login.result");
        // RECEIVER_NOT_EXPORTED exists only from API 33 and limits delivery to this app's own
        // broadcasts. Older versions go through ContextCompat, which keeps the receiver private to
        // this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Application context captured for the QR callbacks, so they can read resources without
        // relying on the fragment's own context.
        Context appContext = this.getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.login_by_wechat, container, false);

        mView.findViewById(IdRes.back).setOnClickListener((view) -> {

            getActivity().getSupportFragmentManager().popBackStack();

        });



        // Starts login through the installed WeChat app; a false return is shown as the
        // app-not-installed message. Does nothing when no manager is available.
        mView.findViewById(IdRes.local_wechat).setOnClickListener((view) -> {

            PanelManager panelManager = mPanelManager;
            if (panelManager == null) {
                return;
            }

            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }

            if (!userManager.sendWechatLoginReq()) {
                showTostOnUi(StringResIds.wx_app_is_not_installed);
            }

        });

        // The QR request below is made only when both managers exist; otherwise the view is
        // returned with an empty image.
        ImageView imageView = mView.findViewById(IdRes.other_wechat_qr);

        PanelManager panelManager = mPanelManager;
        if (panelManager == null) {
            return mView;
        }

        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) return mView;

        // This listener delivers the QR image bytes, a scan notice, and the final auth result with
        // its code.
        userManager.getWechatLoginQr(new OAuthListener() {

            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {

                if (bytes != null) {

                    // decodeByteArray returns null for bytes it cannot decode; in that case
                    // setImageBitmap simply clears the image.
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    imageView.setImageBitmap(qrBitmap);

                } else {

                    XLog.error("get wechat qr code error, bytes == null");

                }

            }

            @Override
            public void onQrcodeScanned() {

                XLog.dbg("on qr code scaned");

            }

            private void handleWechatLogin(final PanelUserManager userManager, final String code, final Context context, Object threadData) throws Exception {

                XLog.dbg("wechat login");

                try {

                    boolean login = userManager.wechatLogin(code);
                    XLog.dbg("wechat login: " + login);

                    if (login) {

                        userManager.sendLoginEvent();

                    } else {

                        showTostOnUi(context.getResources().getString(StringResIds.failed_login_by_wechat) + ": " + userManager.getErrorInfo());

                    }

                } catch (Exception e) {

                    XLog.error("wechat qr login", e);
                    showTostOnUi(StringResIds.failed_login_by_wechat);

                }

            }

            @Override
            public void onAuthFinish(OAuthErrCode oAuthErrCode, String code) {

                XLog.dbg("@######## " + oAuthErrCode + " , " + code);

                // Ignores the result if the user is already logged in, so an auth code is not
                // exchanged a second time.
                if (mPanelManager.getPanelUserManager().isLogin()) {
                    return;
                }

                if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_OK) {

                    // Same background exchange as the broadcast route, but toasts use the
                    // application context captured in onCreateView.
                    Utils.runInNewThread((threadData) -> handleWechatLogin(userManager, code, appContext, threadData));

                } else if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_Cancel) {

                    showTostOnUi(StringResIds.cancel_login);

                } else if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_Timeout) {

                    // A timeout is reported with the same cancel message as a user cancel.
                    showTostOnUi(StringResIds.cancel_login);

                } else {

                    // Any other error code shows the generic failure text with the enum name
                    // appended.
                    showTostOnUi(appContext.getResources().getString(StringResIds.failed_login_by_wechat) + ": " + oAuthErrCode);

                }

            }

        });


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Recycling frees the pixel memory once the view that showed it is gone; resetting to null
        // lets a later onCreateView start fresh.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {

            qrBitmap.recycle();

        }
        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {

            // Exceptions are swallowed, so an unregister that fails at detach time does not crash
            // the fragment.
            getActivity().unregisterReceiver(mReceiver);

        } catch (Exception e) {

            // do nothing

        }

    }
}
