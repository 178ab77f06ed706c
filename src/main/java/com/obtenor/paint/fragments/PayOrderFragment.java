/*
 * Shows a WeChat payment for one package and waits for the order to be paid. The caller sets the
 * package type, id and name before the view is created. onCreateView then asks PanelUserManager
 * for WeChat pay info with that type and id. On success it stores the returned data, shows the
 * name and price, draws the code URL as a QR bitmap on a worker thread, and starts a one-second
 * poll of the order status. The poll stops through stopCheckStatus once the status result is
 * "success", and a pay-done event is then sent. The local pay button hands the stored partner and
 * prepay ids to the WeChat app, and the bitmap and the poll are released on destroy and detach.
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

import app.resids.DimenRes;
import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PayOrderFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * Defaults used when the setters are not called before onCreateView: type "month", id 0, empty
     * name.
     */
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";
    /**
     * Both stay null until a successful pay info response. wechatData feeds the QR code and the
     * local pay button, orderData supplies the order number for polling, and both the button and
     * the poll check for null.
     */
    private WXPlaceOrderResult.ResultBean.DataBean wechatData = null;
    private WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData = null;
    private ImageView mWechatQr = null;
    /**
     * Replaced on each successful response and recycled in onDestroy and onDetach.
     */
    private Bitmap mWechatQrBitmap = null;
    /**
     * Subscription of the order status poll; stopCheckStatus disposes it and resets it to null.
     */
    private Disposable mCheckStatusDisposable = null;


    /**
     * Disposes the poll only if it is still live and then clears the field, so a second call, or a
     * call before any poll started, does nothing.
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
     * Returns null when there is no user manager. The two text views are captured by the observer
     * below, which rewrites them when the pay info or an error arrives.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.pay_order, container, false);
        // Checks getActivity() because the click can arrive after the fragment has left its
        // activity.
        mView.findViewById(IdRes.back).setOnClickListener((v) -> {
            if (getActivity() == null)
                return;
            getActivity().getSupportFragmentManager().popBackStack();
        });

        TextView packageNameView = mView.findViewById(IdRes.package_name);
        TextView priceView = mView.findViewById(IdRes.price);
        mWechatQr = mView.findViewById(IdRes.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());


        // Uses the type and id set through the setters; results are observed on the main thread so
        // the text views can be written directly.
        mPanelUserManager.getPayInfoByWechat(getPackageType(), getPackageId())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WXPlaceOrderResult>() {
            // Called only for a success code. A null result is still treated as a failure: the
            // response message replaces the package name and the price is cleared.
            private void createQrCode(WXPlaceOrderResult value) {
                if (value.getResult() == null) {
                    XLog.dbg("get pay info by wechat:" + value.getMsg());
                    packageNameView.setText(value.getMsg());
                    priceView.setText("");
                    return;
                }

                Resources res = context.getResources();
                // Kept in fields so the local pay button and the status poll can use them later.
                wechatData = value.getResult().getData();
                orderData = wechatData.getOrderData();
                packageNameView.setText(getPackageName());
                // The price is shown as returned, followed by the currency string resource.
                priceView.setText(
                        value.getResult().getData().getPrice()
                        + res.getString(StringResIds.yuan));
                // The QR bitmap is built off the main thread at the dimension resource size, then
                // set on the ImageView on the UI thread; any previous bitmap is recycled first.
                Utils.runInNewThread((args) -> {
                    if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
                        mWechatQrBitmap.recycle();
                    }

                    mWechatQrBitmap = Utils.createQRCodeBitmap(wechatData.getCodeUrl(),
                            res.getDimensionPixelOffset(DimenRes.wechat_login_qr_width),
                            res.getDimensionPixelOffset(DimenRes.wechat_login_qr_height),
                            null, null, "1", Color.BLACK, Color.WHITE);
                    Utils.runInUIThread((args2) ->
                            mWechatQr.setImageBitmap(mWechatQrBitmap));
                });

                // Observable.interval emits on its own background scheduler, so the synchronous
                // getOrderStatus call runs off the main thread. Its IOException is caught on each
                // tick, so one failed request does not end the poll.
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io()).subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // onSubscribe runs before the first tick, so the disposable is stored
                        // before onNext can call stopCheckStatus.
                        mCheckStatusDisposable = disposable;
                    }

                    @Override
                    public void onNext(@NonNull Long value) {
                        // orderData is null only when the response carried no order data; the tick
                        // is then skipped.
                        if (orderData == null)
                            return;

                        try {
                            // Only the exact string "success" ends the poll; any other result
                            // leaves it running for the next tick.
                            if ("success".equals(mPanelUserManager.getOrderStatus(orderData.getOrderNo()).getResult())) {
                                stopCheckStatus();
                                // Sent after the poll is disposed, so later ticks cannot send it
                                // again.
                                mPanelUserManager.sendPayDoneEvent();
                            }
                        } catch (IOException e) {
                            XLog.error("get order status", e);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // An error ends the interval stream; stopCheckStatus also clears the
                        // stored disposable.
                        XLog.error("check order status", e);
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
            public void onNext(@NonNull WXPlaceOrderResult value) {
                // A failure code and a request error both replace the package name with the
                // failed-to-get string resource and clear the price.
                if (BaseResult.isSuccess(value.getCode())) {
                    createQrCode(value);
                    return;
                }
                XLog.dbg("get pay info by wechat:" + PanelUserManager.gsonToString(value));
                packageNameView.setText(StringResIds.failed_to_get_wechat_pay_info);
                priceView.setText("");
            }

            @Override
            public void onError(@NonNull Throwable e) {
                XLog.error("get pay info by wechat", e);
                packageNameView.setText(StringResIds.failed_to_get_wechat_pay_info);
                priceView.setText("");
            }

            @Override
            public void onComplete() {

            }
        });

        // Does nothing until pay info has arrived; if sendWechatPay returns false, a toast reports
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

    /**
     * The setters must run before the view is created, because onCreateView reads the type and id
     * once for the pay info request.
     */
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
     * Besides releasing the bitmap, stops the status poll so no order status requests continue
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
