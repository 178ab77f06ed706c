/*
 * First step of an invoice request. It collects the five invoice fields from edit boxes, checks
 * that none is empty, and passes them with the order number to a confirmation fragment.
 * UserSettingsFragment.isGoodView() decides which confirmation fragment opens; both get the same
 * values and are added to the back stack, so going back returns here. setOrderInfo must be called
 * before the user taps confirm, because the order number is read from that order.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.GetOrderListResult;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

public class ApplyInvoiceFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    /**
     * Copies of the edit box text; checkInfo writes them and the confirm handler reads them to
     * fill the confirmation fragment.
     */
    private String invoiceTitle = "";
    private String taxNumber = "";
    private String consignee = "";
    private String shippingAddress = "";
    private String shippingMobile = "";

    public EditText etInvoiceTitle = null;
    public EditText etTaxNumber = null;
    public EditText etConsignee = null;
    public EditText etShippingAddress = null;
    public EditText etShippingMobile = null;

    /**
     * Checks the fields from top to bottom and stops at the first empty one, so at most one hint
     * shows per tap. A field that holds only spaces passes, since isEmpty tests for length zero.
     */
    private boolean checkInfo() {
        invoiceTitle = etInvoiceTitle.getText().toString();
        if (invoiceTitle.isEmpty()) {
            showEmptyHint(StringResIds.invoice_title);
            return false;
        }
        taxNumber = etTaxNumber.getText().toString();
        if (taxNumber.isEmpty()) {
            showEmptyHint(StringResIds.tax_number);
            return false;
        }
        consignee = etConsignee.getText().toString();
        if (consignee.isEmpty()) {
            showEmptyHint(StringResIds.consignee);
            return false;
        }

        shippingAddress = etShippingAddress.getText().toString();
        if (shippingAddress.isEmpty()) {
            showEmptyHint(StringResIds.shipping_address);
            return false;
        }

        shippingMobile = etShippingMobile.getText().toString();
        if (shippingMobile.isEmpty()) {
            showEmptyHint(StringResIds.shipping_mobile);
            return false;
        }
        return true;
    }

    /**
     * The hint is the field's localized name, a space and the cannot-be-empty string, for example
     * the tax-number label followed by that text.
     */
    private void showEmptyHint(int titleResId) {
        Resources resources = getResources();
        String hint = resources.getString(titleResId);
        hint += " ";
        hint += resources.getString(StringResIds.cannot_be_empty);
        showTostOnUi(hint);
    }

    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return orderInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity().getApplicationContext();

        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // Returns no view when the panel manager has no user manager.
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(
                LayoutRes.apply_invoice, container, false);

        etInvoiceTitle = mView.findViewById(IdRes.invoice_title);
        etTaxNumber = mView.findViewById(IdRes.tax_number);
        etConsignee = mView.findViewById(IdRes.consignee);
        etShippingAddress = mView.findViewById(IdRes.shipping_address);
        etShippingMobile = mView.findViewById(IdRes.mobile);

        View back = mView.findViewById(IdRes.back);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        View confirm = mView.findViewById(IdRes.confirm);
        confirm.setOnClickListener(v -> {
            if (!checkInfo()) {
                return;
            }
            // Both branches copy the same values; only the class of the confirmation fragment
            // differs.
            if (UserSettingsFragment.isGoodView()) {
                GvApplyInvoiceConfirmFragment fragment = new GvApplyInvoiceConfirmFragment();
                fragment.setPanelManager(mPanelManager);
                fragment.invoiceTitle = invoiceTitle;
                fragment.taxNumber = taxNumber;
                fragment.consignee = consignee;
                fragment.shippingAddress = shippingAddress;
                fragment.shippingMobile = shippingMobile;
                // getOrderInfo() must be non-null here, so setOrderInfo has to run before the user
                // can confirm.
                fragment.orderSn = getOrderInfo().getOrderSn();
                // transformFragment replaces the shared content container with the confirmation
                // step and puts it on the back stack, so back on that screen returns to this form.
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            } else {
                ApplyInvoiceConfirmFragment fragment = new ApplyInvoiceConfirmFragment();
                fragment.setPanelManager(mPanelManager);
                fragment.invoiceTitle = invoiceTitle;
                fragment.taxNumber = taxNumber;
                fragment.consignee = consignee;
                fragment.shippingAddress = shippingAddress;
                fragment.shippingMobile = shippingMobile;
                fragment.orderSn = getOrderInfo().getOrderSn();
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            }
        });

        return mView;
    }

    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
        this.orderInfo = orderInfo;
    }
}
