/*
 * Fetches the user's orders and shows them in a horizontal list, or shows a message when there are
 * none or the request fails. One ArrayList is shared: the adapter is built around it, the reply is
 * appended to it, and notifyDataSetChanged makes the adapter redraw it. Tapping an order opens
 * ApplyInvoiceFragment with that order and the same panel manager, through transformFragment. The
 * back button pops the activity's fragment back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class GvOrderListFragment extends BaseFragment {

    private ViewGroup mView = null;

    private PanelManager       mPanelManager = null;
    private PanelUserManager   mPanelUserManager = null;

    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;
    /**
     * Created once with the fragment and passed to the adapter by reference, so it is changed in
     * place with clear and addAll rather than replaced; a new list object would not reach the
     * adapter.
     */
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();

    public GvOrderListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if(mPanelUserManager == null) {
            // No user manager means no request can be made, so the fragment has no view.
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.order_list, container, false);

        // Cleared on each view creation because the fragment and its list can outlive a view;
        // without this, returning to the screen would append the orders a second time.
        if(mOrderList != null) {
            mOrderList.clear();
        }

        mOrderListView = mView.findViewById(IdRes.order_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mOrderListView.setLayoutManager(layoutManager);
        mOrderAdpater = new OrderAdpater(context, mPanelManager, mOrderList);
        // The adapter passes the tapped order's data, which becomes the invoice screen's order
        // info; the new fragment is handed the same panel manager before it is shown.
        mOrderAdpater.setOnItemClickListener((itemView, position, itemData)->{
            ApplyInvoiceFragment fragment = new ApplyInvoiceFragment();
            fragment.setPanelManager(mPanelManager);
            fragment.setOrderInfo(itemData);
            transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
        });
        mOrderListView.setAdapter(mOrderAdpater);

        TextView infoView = mView.findViewById(IdRes.info);

        // Requests with argument 0; observeOn delivers the reply on the main thread, so onNext may
        // touch the views directly.
        mPanelUserManager.gvGetOrderInofs(0).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GetOrderListResult>() {
            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onNext(GetOrderListResult orderList) {
                XLog.dbg("get order list = " + PanelUserManager.gsonToString(orderList));
                if(BaseResult.isSuccess(orderList.getCode())) {
                    // Appended right after the clear above, so the list holds only this reply's
                    // orders; an empty reply leaves size 0 and takes the no-order branch.
                    mOrderList.addAll(orderList.getResult().getList());
                    XLog.dbg("order list = " + mOrderList.size());
                    Utils.runInUIThread((data)-> {
                        // Afterwards exactly one of the list and the info text is visible: the
                        // list when any order came back, otherwise the info text with the no-order
                        // message.
                        if(mOrderList.size() > 0) {
                            mOrderListView.setVisibility(View.VISIBLE);
                            infoView.setVisibility(View.GONE);
                            mOrderAdpater.notifyDataSetChanged();
                        }
                        else {
                            mOrderListView.setVisibility(View.GONE);
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setText(StringResIds.user_no_order);
                        }
                    });
                }
                else {
                    // On a failure code the server's message replaces the list.
                    mOrderListView.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(orderList.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A thrown error is only logged, so the list and info text keep whatever
                // visibility the layout gave them.
                XLog.error("get order list", e);
            }

            @Override
            public void onComplete() {

            }
        });

        mView.findViewById(IdRes.back).setOnClickListener((view)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        return mView;
    }

}
