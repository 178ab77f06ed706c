/*
 * Shows the user's orders in a horizontal RecyclerView and lets a tapped order open
 * ApplyInvoiceFragment. Each onCreateView clears mOrderList, which the adapter shares, and
 * subscribes once to getOrderInofs(0) with results delivered on the main thread. A successful
 * result is appended to that list and the adapter is notified. A failed or empty result hides the
 * list and shows a message in the info view instead. The subscription's Disposable is kept so
 * onDestroyView can cancel a pending response.
 */
package com.obtenor.paint.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.adpater.OrderAdpater;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class OrderListFragment extends BaseFragment {
    private ViewGroup mView = null;
    /**
     * This private field hides the inherited mPanelManager. Code in this class reads only this
     * copy, which is filled from getPanelManager() in onCreateView.
     */
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();
    /**
     * Set in onSubscribe and cleared in onDestroyView.
     */
    private Disposable mOrderDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        // Returning null here leaves the fragment with no view at all.
        if (mPanelUserManager == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.order_list, container, false);

        // The list outlives the view. Without clearing it, returning from the back stack would
        // append the fetched orders a second time.
        if (mOrderList != null) {
            mOrderList.clear();
        }

        mOrderListView = mView.findViewById(IdRes.order_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mOrderListView.setLayoutManager(linearLayoutManager);
        // The adapter holds the same list instance, so the addAll below followed by
        // notifyDataSetChanged is enough to refresh it.
        mOrderAdpater = new OrderAdpater(context, mPanelManager, mOrderList);
        // The tapped order is handed to a new ApplyInvoiceFragment, which also gets this
        // fragment's PanelManager.
        mOrderAdpater.setOnItemClickListener((v, p, order) -> {
            ApplyInvoiceFragment invoiceFragment = new ApplyInvoiceFragment();
            invoiceFragment.setPanelManager(mPanelManager);
            invoiceFragment.setOrderInfo(order);
            transformFragment(getActivity().getSupportFragmentManager(), invoiceFragment, 0, true);
        });
        mOrderListView.setAdapter(mOrderAdpater);

        final TextView infoView = mView.findViewById(IdRes.info);

        // observeOn moves onNext and onError onto the main thread, so the callbacks below can
        // touch views.
        mPanelUserManager.getOrderInofs(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GetOrderListResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mOrderDisposable = d;
                    }

                    @Override
                    public void onNext(GetOrderListResult getOrderListResult) {
                        XLog.dbg("get order list = " + PanelUserManager.gsonToString(getOrderListResult));
                        // A non-success code hides the list and shows the server's message text in
                        // the info view.
                        if (!BaseResult.isSuccess(getOrderListResult.getCode())) {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(getOrderListResult.getMsg());
                            return;
                        }

                        mOrderList.addAll(getOrderListResult.getResult().getList());
                        XLog.dbg("order list = " + mOrderList.size());
                        // The visible view depends on the list size after the append. With 3
                        // orders the list is shown and the adapter refreshed, and with 0 the
                        // no-orders text is shown.
                        Utils.runInUIThread(x-> {
                            if (mOrderList.size() > 0) {
                                mOrderListView.setVisibility(View.VISIBLE);
                                infoView.setVisibility(View.GONE);
                                mOrderAdpater.notifyDataSetChanged();
                            } else {
                                mOrderListView.setVisibility(View.GONE);
                                infoView.setVisibility(View.VISIBLE);
                                infoView.setText(StringResIds.user_no_order);
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, so the views stay as they were inflated.
                        XLog.error("get order list", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        View btnBack = mView.findViewById(IdRes.back);
        btnBack.setOnClickListener((v)-> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Disposed before super.onDestroyView so a late response does not update views that belong
        // to the destroyed layout. Setting the field to null makes a repeat call a no-op.
        if (mOrderDisposable != null) {
            mOrderDisposable.dispose();
            mOrderDisposable = null;
        }
        super.onDestroyView();
    }
}
