/*
 * Activates the device with a serial number typed by the user, tied to the device's MAC address
 * and model. onCreateView first reads the MAC from the wired or wireless interface; if that throws
 * or the value is invalid, it shows a failure message and returns before the activate button is
 * wired. Otherwise the button stays disabled until the key field holds text, and a tap sends the
 * key, the MAC and Build.MODEL to buyBySn and maps the numeric reply to a toast. onDestroy and
 * onDetach recycle any stored QR bitmap, and onDetach also disposes any status-check subscription.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.net.SocketException;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class GvPayOrderFragment extends BaseFragment {
    private ViewGroup mView = null;

    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    /**
     * Set through the setters below; onCreateView does not read these fields.
     */
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";
    private String orderNo = "";

    private ImageView mWechatQr = null;
    /**
     * Recycled and cleared in onDestroy and onDetach; nothing in onCreateView assigns it.
     */
    private Bitmap mWechatQrBitmap = null;

    /**
     * Disposed and cleared by stopCheckStatus, which onDetach calls.
     */
    private Disposable mCheckStatusDisposable = null;

    public GvPayOrderFragment() {
    }

    /**
     * Puts the pay-info failure text in the package name view and blanks the price view.
     */
    private void showErro(TextView packageNameView, TextView priceView) {
        packageNameView.setText(StringResIds.failed_to_get_wechat_pay_info);
        priceView.setText("");
    }

    /**
     * Disposes only a live subscription, then drops the reference, so a second call finds null and
     * does nothing.
     */
    private void stopCheckStatus(){
        if(mCheckStatusDisposable != null){
            if(!mCheckStatusDisposable.isDisposed()){
                mCheckStatusDisposable.dispose();
            }
            mCheckStatusDisposable = null;
        }
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    /**
     * Mirrors the key field's text; the text watcher updates it after every edit.
     */
    private String sn = "";


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager no activation can be sent, so no view is created.
        if(mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.gv_pay_order, container, false);

        mView.findViewById(IdRes.back).setOnClickListener((view)->{
            if(getActivity() == null)
                return;

            getActivity().getSupportFragmentManager().popBackStack();
        });

        TextView packageNameView = mView.findViewById(IdRes.package_name);
        TextView priceView = mView.findViewById(IdRes.price);
        mWechatQr = mView.findViewById(IdRes.wechat_qr);
        String mac = "";
        try {
            // Reads the MAC of eth0 when PaintView.isAccelerate() is true, otherwise of wlan0; a
            // SocketException means the interface could not be read, so the failure text is shown
            // and the view returns with the button never wired.
            mac = Utils.getMacAdress(context, PaintView.isAccelerate() ? "eth0" : "wlan0");
        } catch (SocketException e) {
            packageNameView.setText(StringResIds.failed_to_get_mac);
            priceView.setText("");
            return mView;
        }

        XLog.dbg("mac: " + mac);
        // A MAC that is read but rejected by isValidMac is handled like the exception: the device
        // cannot be identified, so activation is not offered.
        if(!Utils.isValidMac(mac)) {
            packageNameView.setText(StringResIds.failed_to_get_mac);
            priceView.setText("");
            return mView;
        }

        // The listener below captures this copy, because mac is reassigned above and so is not
        // effectively final, which Java requires for captured locals.
        final String finalMac = mac;
        Button button = mView.findViewById(IdRes.active);
        EditText etKey = mView.findViewById(IdRes.et_key);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is read from the field at tap time rather than from sn; both hold the
                // same text after each edit.
                mPanelUserManager.buyBySn(etKey.getText().toString(), finalMac,Build.MODEL).subscribe(new Observer<LongResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(LongResult o) {
                        XLog.dbg("buy by sn: " + PanelUserManager.gsonToString(o));
                        if(BaseResult.isSuccess(o.getCode())) {
                            // The long result is narrowed to int and used as a status: 0 shows
                            // success and fires the dismiss event, 1 to 3 each pick a specific
                            // error toast, and any other value shows nothing.
                            int result = (int) o.getResult();
                            switch(result) {
                                case 0:
                                    showTostOnUi(StringResIds.gv_active_success);
                                    mPanelUserManager.sendUserDismissEvent();
                                    break;
                                case 1:
                                    showTostOnUi(StringResIds.gv_active_sn_or_mac_error);
                                    break;
                                case 2:
                                    showTostOnUi(StringResIds.gv_active_invalid_sn);
                                    break;
                                case 3:
                                    showTostOnUi(StringResIds.gv_active_alread_used);
                                    break;
                            }
                        }
                        else {
                            // A non-success code shows the generic activation error, while a
                            // thrown error in onError is only logged.
                            showTostOnUi(StringResIds.gv_active_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("buy by sn", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });

        // Starts disabled so an empty key cannot be sent; the watcher below enables the button
        // once text is entered.
        button.setEnabled(false);
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled exactly when the field is non-empty; a key of only spaces
                // counts as text.
                sn = s.toString();
                if(sn.isEmpty()) {
                    button.setEnabled(false);
                }
                else {
                    button.setEnabled(true);
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The isRecycled check and the null reset let both onDestroy and onDetach run this without
        // recycling the bitmap twice.
        if(mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
        // Only onDetach stops the status check; onDestroy leaves the subscription alone.
        stopCheckStatus();
    }
}
