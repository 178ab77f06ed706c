/*
 * Lets a user bind a WeChat account to the panel account by one of two routes. Tapping the
 * local-WeChat button asks the installed WeChat app to log in, and the result comes back as a
 * broadcast with action "panelmanager.wechat.login.result" to mReceiver. Alternatively, a QR code
 * fetched through getWechatLoginQr is scanned with another phone, and its OAuthListener reports
 * the code. Both routes end in bindWechat, which sends the code through PanelUserManager and shows
 * a success or failure toast. The receiver is registered in onAttach and unregistered in onDetach,
 * and the decoded QR bitmap is recycled in onDestroyView.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 绑定微信界面
 */
public class BindWechatFragment extends BaseFragment {

    private ViewGroup mView = null;
    /**
     * Keeps the decoded QR image so onDestroyView can release it; null when no QR has been shown.
     */
    private Bitmap qrBitmap = null;

    /**
     * Posts the WeChat code to the server. There is no observeOn, so callbacks run on whatever
     * thread the request emits on, which is why the UI-posting showTostOnUi is used.
     */
    private void bindWechat(String wxCode) {

        PanelUserManager userManager = mPanelManager.getPanelUserManager();

        userManager.bindWechat(wxCode).subscribe(new Observer<BooleanResult>() {

            public void onSubscribe(Disposable d) {
            }

            public void onNext(BooleanResult value) {
                XLog.dbg("bindWechat:" + PanelUserManager.gsonToString(value));
                // The dismiss event is sent on every reply, success or not, before the toast.
                // Success needs a non-null value whose isResult() is true; anything else shows
                // bind_wechat_failed.
                mPanelManager.getPanelUserManager().sendUserDismissEvent();
                if (value != null && value.isResult() == true) {
                    showTostOnUi(StringResIds.bind_wechat_success);
                } else {
                    showTostOnUi(StringResIds.bind_wechat_failed);
                }
            }

            // Errors are only logged, and the user sees no toast.
            public void onError(Throwable e) {
                XLog.error("bindWechat", e);
            }

            public void onComplete() {
            }
        });
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 1, which is none of ERR_OK, ERR_USER_CANCEL or
            // ERR_AUTH_DENIED, so it falls to the default failure toast.
            int wechatResultCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + wechatResultCode);

            switch (wechatResultCode) {
                case BaseResp.ErrCode.ERR_OK:
                    String wxCode = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code = " + wxCode);
                    // A null or empty code, or no panel manager, shows the failure toast without
                    // contacting the server.
                    if (wxCode == null || wxCode.isEmpty() || mPanelManager == null) {
                        showTost(StringResIds.failed_login_by_wechat);
                        break;
                    }

                    if (mPanelManager.getPanelUserManager() == null) {
                        showTost(StringResIds.failed_login_by_wechat);
                        return;
                    }

                    bindWechat(wxCode);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    showTost(StringResIds.cancel_login);
                    XLog.error("取消登录");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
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
     * Registers mReceiver as not exported, so it only gets broadcasts sent from within this app.
     * It uses the platform call on Android 13 and later and ContextCompat on older versions.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction("panelmanager.wechat.login.result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured as final so the QR listener's default branch can load the failure string.
        final Context appContext = getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.login_by_wechat, container, false);

        View backTv = mView.findViewById(IdRes.back);
        backTv.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        TextView scanText = mView.findViewById(IdRes.scan_text);
        scanText.setText(StringResIds.scan_text_info);
        TextView localWechatText = mView.findViewById(IdRes.local_wechat_text);
        localWechatText.setText(StringResIds.local_wechat_bind);

        View locallWechat = mView.findViewById(IdRes.local_wechat);
        locallWechat.setOnClickListener(v -> {

            if (mPanelManager == null) {
                return;
            }

            PanelUserManager userManager = mPanelManager.getPanelUserManager();
            if (userManager == null) {
                return;
            }
            // A false return means the request could not reach the WeChat app, reported as not
            // installed. On true, the outcome arrives later through mReceiver.
            boolean success = userManager.sendWechatLoginReq();
            if (!success) {
                showTostOnUi(StringResIds.wx_app_is_not_installed);
            }
        });

        ImageView qrImageView = mView.findViewById(IdRes.other_wechat_qr);

        // Without a panel manager or user manager, the view still works for back and local login,
        // but no QR code is requested.
        if (mPanelManager == null) {
            return mView;
        }

        PanelUserManager userManager = mPanelManager.getPanelUserManager();
        if (userManager == null) {
            return mView;
        }

        // QR route: onAuthGotQrcode decodes the image bytes and shows them, and onAuthFinish
        // handles the code once the QR has been scanned and confirmed.
        userManager.getWechatLoginQr(new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {

                // If decoding fails, BitmapFactory returns null and the image view is simply
                // cleared.
                if (bytes != null) {
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    qrImageView.setImageBitmap(qrBitmap);
                } else {
                    XLog.error("get wechat qr code error, bytes == null");
                }

            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String code) {
                XLog.dbg("@######## " + errCode + " , " + code);

                switch (errCode) {

                    // Only a successful auth leads to the server bind. Cancel and timeout share
                    // the cancel_login message.
                    case WechatAuth_Err_OK:
                        bindWechat(code);
                        break;

                    case WechatAuth_Err_Cancel:
                        showTostOnUi(StringResIds.cancel_login);
                        break;

                    case WechatAuth_Err_Timeout:
                        showTostOnUi(StringResIds.cancel_login);
                        break;

                    default:
                        // Any other code shows the failure text followed by ": " and errCode's
                        // string form.
                        showTostOnUi(appContext.getResources().getString(StringResIds.failed_login_by_wechat) + ": " +
                                errCode);

                }

            }
        });
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the bitmap's pixel memory once the view is gone. The field is then cleared so no
        // stale bitmap is reused by a later view.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Any exception from unregisterReceiver is ignored. This includes the
        // IllegalArgumentException the platform throws when the receiver is not registered on that
        // context.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

    }

}
