/*
 * Drives two WeChat sign-in paths on one screen: a request to the local WeChat app, whose result
 * comes back as a broadcast, and a QR code fetched when the view is built, whose scan result comes
 * back through an OAuthListener. Both paths pass the returned code to PanelUserManager.wechatLogin
 * on a worker thread started by Utils.runInNewThread. On success they send the login event;
 * otherwise they show a toast. The receiver lives from onAttach to onDetach, while the decoded QR
 * bitmap is owned by the view and recycled in onDestroyView.
 */
package com.obtenor.paint.fragments;

import android.app.Activity;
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

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

public class LoginByWechatFragment extends BaseFragment {

    private ViewGroup mView = null;
    /**
     * Kept only so onDestroyView can recycle the bitmap shown in the QR ImageView.
     */
    private Bitmap qrBitmap = null;

    /**
     * The receiver is registered here rather than with the view, so a result broadcast is still
     * caught while the view is being rebuilt. It is removed again in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("panelmanager.wechat.login.result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported, so broadcasts sent by other apps do not reach it. API 33
            // and above take the flag directly, and older versions go through ContextCompat.
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Handles the outcome of the local WeChat app request. Every failure branch ends in a toast,
     * and only the success branch with a usable code starts a login.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1. That value matches no case, so it falls through to
            // the generic failure toast.
            int code = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + code);
            // WeChat response codes: 0 ok, -2 user cancelled, -4 auth denied
            switch (code) {
                case 0:
                    //发送成功
                    String wxCode = intent.getStringExtra("wx_code");
                    // A success code without a WeChat code cannot be exchanged, so it is treated
                    // as a failed login rather than being sent on.
                    if (wxCode == null || wxCode.isEmpty()) {
                        showTost(StringResIds.failed_login_by_wechat);
                        return;
                    }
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

                    // The login call is moved off onReceive, which runs on the main thread for
                    // receivers registered without a Handler.
                    Utils.runInNewThread(x->handleWechatLogin(userManager, wxCode, context, x));
                    break;
                case -2:
                    showTost(StringResIds.cancel_login);
                    XLog.error("取消登录");
                    break;
                case -4:
                    XLog.error("拒绝登录");
                    showTost(StringResIds.refuse_login);
                    break;
                default:
                    XLog.error("未知错误");
                    showTost(StringResIds.failed_login_by_wechat);
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread, which is why it shows toasts through showTostOnUi. Unlike
     * handleWechatQrLogin, success shows no toast and only sends the login event. A rejected login
     * shows the failure text followed by ": " and getErrorInfo(), and any exception is logged and
     * reduced to the plain failure toast.
     */
    private void handleWechatLogin(PanelUserManager userManager,
                                   String code,
                                   Context context,
                                   Object x) throws Exception {
        try {
            boolean ret = userManager.wechatLogin(code);
            if (ret) {
                userManager.sendLoginEvent();
            } else {
                showTostOnUi(context.getResources()
                        .getString(StringResIds.failed_login_by_wechat)
                        + ": " + userManager.getErrorInfo());
            }
        } catch(Exception ex) {
            XLog.error("wechat qr login", ex);
            showTostOnUi(StringResIds.failed_login_by_wechat);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.login_by_wechat, container, false);

        View btnBack = mView.findViewById(IdRes.back);
        // Back pops this fragment off the activity's back stack.
        btnBack.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        View wechat = mView.findViewById(IdRes.local_wechat);
        wechat.setOnClickListener(v -> {
            PanelManager panelManager = mPanelManager;
            if (panelManager == null) return;
            PanelUserManager panelUserManager = panelManager.getPanelUserManager();
            if (panelUserManager == null)
                return;

            // A false return from sendWechatLoginReq is reported as WeChat not being installed.
            if (!panelUserManager.sendWechatLoginReq()) {
                showTostOnUi(StringResIds.wx_app_is_not_installed);
            }

        });

        ImageView wechatQr = mView.findViewById(IdRes.other_wechat_qr);
        PanelManager panelManager = mPanelManager;
        // Without a user manager, the view is returned with no QR image and no listener attached.
        // The local WeChat button still does nothing in that case.
        if (panelManager == null || panelManager.getPanelUserManager() == null)
            return mView;

        PanelUserManager userManager = panelManager.getPanelUserManager();
        userManager.getWechatLoginQr(new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {
                if (bytes != null) {
                    // The decoded bitmap is stored in qrBitmap as well as shown, so that it can be
                    // recycled later. A null byte array clears the image instead.
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    wechatQr.setImageBitmap(qrBitmap);
                } else {
                    wechatQr.setImageBitmap(null);
                    XLog.error("get wechat qr code error, bytes == null.");
                }
            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode oAuthErrCode, String code) {
                XLog.dbg("@######## " + oAuthErrCode + " , " + code);
                // If the local app path already logged the user in, a later QR result is ignored,
                // so the login is not repeated.
                if (mPanelManager.getPanelUserManager().isLogin()) {
                    return;
                }

                switch (oAuthErrCode) {
                    case WechatAuth_Err_OK:
                        // Only an OK result carries a code to exchange, and that exchange runs on
                        // a worker thread like the broadcast path.
                        Utils.runInNewThread(x-> handleWechatQrLogin(userManager, code, context, x));
                        break;
                    case WechatAuth_Err_Cancel:
                        showTostOnUi(StringResIds.cancel_login);
                        break;
                    // A timeout shows the same cancel message as an explicit cancel.
                    case WechatAuth_Err_Timeout:
                        showTostOnUi(StringResIds.cancel_login);
                        break;
                    default:
                        showTostOnUi(context.getResources().getString(StringResIds.failed_login_by_wechat));
                        break;
                }
            }
        });
        return mView;
    }

    /**
     * Does the same exchange as handleWechatLogin but also shows a success toast before sending
     * the login event.
     */
    private void handleWechatQrLogin(PanelUserManager userManager,
                                     String code,
                                     Context context, Object x) throws Exception {
        XLog.dbg("wechat login");
        try {
            boolean ret = userManager.wechatLogin(code);
            XLog.dbg("wechat login: " + ret);
            if (ret) {
                showTostOnUi(StringResIds.login_success);
                userManager.sendLoginEvent();
            } else {
                showTostOnUi(context.getResources()
                        .getString(StringResIds.failed_login_by_wechat)
                        + ": " + userManager.getErrorInfo());
            }
        } catch(Exception e) {
            XLog.error("wechat qr login", e);
            showTostOnUi(StringResIds.failed_login_by_wechat);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The isRecycled check avoids recycling twice. Setting the field to null means a second
        // onDestroyView finds nothing to free.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }

        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // unregisterReceiver throws if the receiver is not registered on that context, so any
            // exception here is swallowed.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }
}
