/*
 * Shows a WeChat payment for upgrading to pro and waits until the account reports pro status.
 * onCreateView requests pay data through PanelUserManager.payPro. When both the response code and
 * the result's own success flag pass, it stores the data, shows the price in yuan, draws the code
 * URL as a QR bitmap on a worker thread, and starts a one-second poll of checkPro. When checkPro
 * returns true, the poll stops, the panel manager is upgraded to pro and a pay-done event is sent.
 * The local pay button passes the stored partner and prepay ids to the WeChat app, and the bitmap
 * and the poll are released on destroy and detach.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PayProFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";
    /**
     * Stays null until a successful pay response; the local pay button does nothing while it is
     * null.
     */
    private PayProResult.ResultBean.DataBean wechatData = null;
    private ImageView mWechatQr = null;
    private Bitmap mWechatQrBitmap = null;
    /**
     * Subscription of the pro status poll; stopCheckStatus disposes it and clears it.
     */
    private Disposable mCheckStatusDisposable = null;


    /**
     * Disposes the poll only if it is still live and then clears the field, so repeated calls do
     * nothing.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (!mCheckStatusDisposable.isDisposed()) {
                mCheckStatusDisposable.dispose();
            }
            mCheckStatusDisposable = null;
        }
    }

    public int getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageType() {
        return packageType;
    }

    /**
     * Returns null without a user manager; this layout's only text view is the price, which also
     * carries error messages.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.pay_pro, container, false);
        // Checks getActivity() because the click can arrive after the fragment has left its
        // activity.
        mView.findViewById(IdRes.back).setOnClickListener((v) -> {
            if (getActivity() == null)
                return;
            getActivity().getSupportFragmentManager().popBackStack();
        });

        TextView priceView = mView.findViewById(IdRes.price);
        mWechatQr = mView.findViewById(IdRes.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());
        // payPro takes no package arguments; results are observed on the main thread so priceView
        // can be written directly.
        mPanelUserManager.payPro().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PayProResult>() {
            // A null result, or a result whose own success flag is false, counts as failure even
            // though the response code passed; the response message then takes the price's place.
            private void createQrCode(PayProResult value) {
                PayProResult.ResultBean result = value.getResult();
                if (result == null || !result.isSuccess()) {
                    XLog.dbg("pay pro by wechat:" + value.getMsg());
                    priceView.setText(value.getMsg());
                    return;
                }

                PayProResult.ResultBean.DataBean data = result.getData();
                wechatData = data;
                // With a price of 1990 the text becomes 19.9 followed by the currency string;
                // float division keeps the fraction, so 100 shows as 1.0.
                Resources res = context.getResources();
                // the price is given in hundredths of a yuan
                priceView.setText(
                        (float)data.getPrice() / 100
                                + res.getString(StringResIds.yuan));
                // The QR code is a fixed 100 by 100 pixels, built off the main thread and set on
                // the UI thread; any earlier bitmap is recycled first.
                Utils.runInNewThread((args) -> {
                    if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
                        mWechatQrBitmap.recycle();
                    }

                    mWechatQrBitmap = Utils.createQRCodeBitmap(data.getCodeUrl(),
                            100, 100,
                            null, null, "1", Color.BLACK, Color.WHITE);
                    Utils.runInUIThread((args2) ->
                            mWechatQr.setImageBitmap(mWechatQrBitmap));
                });

                // Ticks every second on a background thread, so checkPro is called directly there;
                // any exception it throws is logged and the poll continues.
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        mCheckStatusDisposable = disposable;
                    }

                    @Override
                    public void onNext(@NonNull Long value) {
                        // data is the local captured from the response; if it is null, the poll
                        // disposes itself on the first tick without calling checkPro.
                        if (data == null) {
                            if (mCheckStatusDisposable != null) {
                                mCheckStatusDisposable.dispose();
                            }
                            return;
                        }

                        try {
                            // On the first true result the poll stops, then upgradeToPro is called
                            // before the pay-done event is sent.
                            if (mPanelUserManager.checkPro()) {
                                stopCheckStatus();
                                mPanelManager.upgradeToPro();
                                mPanelUserManager.sendPayDoneEvent();
                            }
                        } catch (Exception e) {
                            XLog.error("get pro status", e);
                        }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // An error ends the interval stream; stopCheckStatus clears the stored
                        // disposable.
                        XLog.error("check pay status", e);
                        stopCheckStatus();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(@NonNull PayProResult value) {
                // On a failure code the response message replaces the price.
                if (BaseResult.isSuccess(value.getCode())) {
                    createQrCode(value);
                    return;
                }

                XLog.dbg("get pro info by wechat:" + PanelUserManager.gsonToString(value));
                priceView.setText(value.getMsg());
            }

            @Override
            public void onError(@NonNull Throwable e) {
                XLog.error("pay pro by wechat", e);
                // Request errors show a fixed server-error text in the price view.
                priceView.setText("服务器出错");
            }

            @Override
            public void onComplete() {

            }
        });

        // Does nothing until pay data has arrived; if sendWechatPay returns false, a toast reports
        // that the WeChat app is not installed.
        mView.findViewById(IdRes.pay_wechat_local).setOnClickListener((v) -> {
            if (wechatData == null)
                return;

            if (!PanelUserManager.sendWechatPay(
                    wechatData.getPartnerId(),
                    wechatData.getPrepayId())) {
                showTostOnUi(StringResIds.wx_app_is_not_installed);
            }
        });

        return mView;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Recycles the QR bitmap; the null and isRecycled checks let this and onDetach run in either
     * order.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
    }

    /**
     * Besides releasing the bitmap, stops the pro status poll so checkPro is no longer called
     * after the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
        stopCheckStatus();
    }

    public void setPackageType(String type) {
        this.packageType = type;
    }
}
