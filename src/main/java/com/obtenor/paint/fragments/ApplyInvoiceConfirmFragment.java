/*
 * Confirmation step of an invoice request. It shows the invoice title, tax number, consignee,
 * shipping address and mobile that a caller placed in the public fields, then sends them with
 * orderSn when the user taps confirm. The request goes through PanelUserManager.applyInvoices, and
 * its outcome is reported by toast, with a dismiss event sent on success. The public fields and
 * the panel manager must be set before the view is created, because onCreateView reads them once
 * to build the summary text.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class ApplyInvoiceConfirmFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    /**
     * Builds one summary line as the localized title, a colon, a space and the value, for example
     * "Tax number: 123".
     */
    private String addInfo(int titleResId, String value) {
        return getResources().getString(titleResId) + ": " + value;
    }

    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    /**
     * The caller fills these before the fragment is shown; orderSn is the only order detail sent
     * with the request, not orderInfo.
     */
    public String invoiceTitle = "";
    public String taxNumber = "";
    public String consignee = "";
    public String shippingAddress = "";
    public String shippingMobile = "";
    public String orderSn = "";

    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return orderInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity().getApplicationContext();

        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // If there is no user manager, no view is inflated and null is returned.
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(
                LayoutRes.apply_invoice_confirm, container, false);
        TextView tvInvoiceInfo = mView.findViewById(IdRes.invoice_info);
        String confirmInvoiceInfo = getResources().getString(StringResIds.confirm_invoice_info);
        // Each field goes on its own line below the heading string.
        confirmInvoiceInfo += "\n";
        confirmInvoiceInfo += addInfo(StringResIds.invoice_title, invoiceTitle) + "\n";
        confirmInvoiceInfo += addInfo(StringResIds.tax_number, taxNumber) + "\n";
        confirmInvoiceInfo += addInfo(StringResIds.consignee, consignee) + "\n";
        confirmInvoiceInfo += addInfo(StringResIds.shipping_address, shippingAddress) + "\n";
        confirmInvoiceInfo += addInfo(StringResIds.shipping_mobile, shippingMobile) + "\n";
        tvInvoiceInfo.setText(confirmInvoiceInfo);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        View confirm = mView.findViewById(IdRes.confirm);
        confirm.setOnClickListener(v -> {
            // Each tap on confirm starts a separate request.
            mPanelUserManager.applyInvoices(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile,
                        orderSn)
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // showTostOnUi posts the toast to the UI thread and skips it if the
                            // fragment has no activity, so these callbacks can run on any thread.
                            XLog.error("apply invoice", e);
                            String text = getResources().getString(StringResIds.network_error);
                            showTostOnUi(text);
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(result));
                            // There are three outcomes. A success code with a true result shows
                            // the success toast and sends the dismiss event. A success code with a
                            // false result shows the server's message. Any other code shows the
                            // network error text.
                            if (BaseResult.isSuccess(result.getCode())) {
                                if (result.isResult()) {
                                    showTostOnUi(StringResIds.apply_invoice_success);
                                    mPanelUserManager.sendUserDismissEvent();
                                } else {
                                    String msg = result.getMsg();
                                    showTostOnUi(msg);
                                }
                            } else {
                                String text = getResources().getString(StringResIds.network_error);
                                showTostOnUi(text);
                            }
                        }
                    });
        });

        return mView;
    }

    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
        this.orderInfo = orderInfo;
    }
}
