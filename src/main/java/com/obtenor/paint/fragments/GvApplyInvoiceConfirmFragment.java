/*
 * Shows the invoice details held in the public string fields as a read-only summary, and on
 * confirm sends them with orderSn to the user manager's invoice request. Callers must set the
 * fields before the view is created, because onCreateView reads them once to build the text and
 * later changes do not refresh it. A success code with a true result shows a success toast and
 * fires the user dismiss event. A success code with a false result shows the server message, and
 * any other code or a stream error shows the network error text.
 */
package com.obtenor.paint.fragments;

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

public class GvApplyInvoiceConfirmFragment extends BaseFragment {

    private ViewGroup mView = null;

    private PanelManager       mPanelManager = null;
    private PanelUserManager   mPanelUserManager = null;

    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    public GvApplyInvoiceConfirmFragment() {
    }

    /**
     * Builds one summary line from the localized label, a colon and the value; a label "Tax
     * number" with value "123" gives "Tax number: 123", and an empty value leaves only the label
     * and colon.
     */
    private String addInfo(int resId, String strInfo) {
        return getResources().getString(resId) + ": " + strInfo;
    }

    /**
     * Only stored and returned here; the summary and the request below use the string fields and
     * orderSn instead.
     */
    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * Empty defaults mean an unset field shows as a bare label in the summary and is sent as an
     * empty string in the request.
     */
    public String invoiceTitle = "";
    public String taxNumber = "";
    public String consignee = "";
    public String shippingAddress = "";
    public String shippingMobile = "";
    public String orderSn = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager there is nothing to submit to, so no view is created.
        if(mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.apply_invoice_confirm, container, false);

        TextView invoiceInfo = mView.findViewById(IdRes.invoice_info);

        // A header line comes first, then one labeled line per field in fixed order, each ending
        // in a newline, so the text ends with a line break.
        String info = getResources().getString(StringResIds.confirm_invoice_info) + "\n";
        info += addInfo(StringResIds.invoice_title, invoiceTitle) + "\n";
        info += addInfo(StringResIds.tax_number, taxNumber) + "\n";
        info += addInfo(StringResIds.consignee, consignee) + "\n";
        info += addInfo(StringResIds.shipping_address, shippingAddress) + "\n";
        info += addInfo(StringResIds.shipping_mobile, shippingMobile) + "\n";
        invoiceInfo.setText(info);

        mView.findViewById(IdRes.back).setOnClickListener((view)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        mView.findViewById(IdRes.confirm).setOnClickListener((view)->{
            // A new request is subscribed on every tap of confirm, using the field values at that
            // moment.
            mPanelUserManager.gvApplyInvoices(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile, orderSn)
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(result));
                            // The outer code says the call was processed, and the boolean result
                            // says whether the invoice was accepted; only both together close the
                            // flow through the dismiss event.
                            if(BaseResult.isSuccess(result.getCode())) {
                                if(result.isResult()) {
                                    showTostOnUi(StringResIds.apply_invoice_success);
                                    mPanelUserManager.sendUserDismissEvent();
                                }
                                else {
                                    showTostOnUi(result.getMsg());
                                }
                            }
                            else {
                                // A non-success code gets the same network error text as a thrown
                                // error in onError.
                                showTostOnUi(getResources().getString(StringResIds.network_error));
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("apply invoice", e);
                            showTostOnUi(getResources().getString(StringResIds.network_error));
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });

        return mView;
    }
}
