/*
 * Fills a RecyclerView with paid orders, one row per order, showing name, price, pay date and
 * order number. Each row has an invoice button whose label and enabled state follow the order's
 * invoice status. When it is tapped, the holder passes the adapter's type string, the order id and
 * the order to the registered listener. The adapter shows the list it was given as is, so later
 * changes to that list appear once the view is refreshed.
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

public  class OrderAdpater extends RecyclerView.Adapter<OrderAdpater.OrderViewHolder> {

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView priceView;
        public TextView orderSnView;
        public TextView packageNameView;
        public TextView paidDateView;
        public Button invoiceButton;

        /**
         * Set at bind time, so a recycled holder always reports the order it shows now.
         */
        public int orderId;
        public GetOrderListResult.ResultBean.ListBean order;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderSnView = itemView.findViewById(IdRes.order_sn);
            packageNameView = itemView.findViewById(IdRes.package_name);
            priceView = itemView.findViewById(IdRes.price);
            paidDateView = itemView.findViewById(IdRes.paid_date);
            invoiceButton = itemView.findViewById(IdRes.invoice_status);
            orderId = 0;

            // Taps on the whole row are not handled; only the invoice button reports.
            invoiceButton.setOnClickListener(v -> notifyItemClick(v));
        }

        private void notifyItemClick(View v) {
            if (mOnItemClickListener != null) {
                // The listener's position argument receives the order id, not the adapter
                // position.
                mOnItemClickListener.onItemClick(OrderAdpater.this.getType(), orderId,  order);
            }
        }
    }

    private Context mContext;
    private PanelManager mPanelmanager;
    private List<GetOrderListResult.ResultBean.ListBean> packages;


    /**
     * Stored only to be handed to the listener; nothing in this adapter changes its behaviour by
     * it.
     */
    private String type = "month";
    private OnItemClickListener mOnItemClickListener = null;

    //define interface
    public interface OnItemClickListener {
        void onItemClick(String type, int position,  GetOrderListResult.ResultBean.ListBean data);
    }


    public OrderAdpater(Context context, PanelManager panelManager, List<GetOrderListResult.ResultBean.ListBean> result) {
        // The empty list is replaced at once by the given one, so `result` must not be null or
        // item counting fails.
        packages = new ArrayList<GetOrderListResult.ResultBean.ListBean>();
        mPanelmanager = panelManager;
        mContext = context;
        this.packages = result;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get order item count = " + this.packages.size());
        return this.packages.size();
    }

    public String getType() {
        return type;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        // Guards against a position beyond the list; a null entry also leaves the holder unbound.
        if (position >= getItemCount()) {
            return;
        }

        GetOrderListResult.ResultBean.ListBean order = this.packages.get(position);
        if (order == null) {
            return;
        }

        holder.packageNameView.setText(order.getPackageName());
        String yuan = this.mContext.getResources().getString(StringResIds.yuan);
        // The payable amount is joined with the localized currency suffix, for example 30 becomes
        // 30 followed by that suffix.
        String amount = order.getPayableAmount() + yuan;
        holder.priceView.setText(amount);
        holder.orderId = order.getId();

        // Pay time must be a numeric string of epoch milliseconds, or parsing throws; it is shown
        // as year-month-day in the device's time zone.
        Date date = new Date(Long.parseLong(order.getPayTime()));
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        holder.paidDateView.setText(formatter.format(date));
        holder.orderSnView.setText(order.getOrderSn());
        holder.order = order;

        String invoiceStatus = order.getInvoiceStatus();
        // Only "unapplied" leaves the button enabled; "applying", and any other value including
        // null, disables it with the matching label.
        if ("unapplied".equals(invoiceStatus)) {
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(StringResIds.apply_invoice);
        } else if ("applying".equals(invoiceStatus)) {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(StringResIds.applying_invoice);
        } else {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(StringResIds.applied_invoice);
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, so RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(mContext).inflate(LayoutRes.order_info_item, parent, false);
        OrderViewHolder holder =  new OrderViewHolder(itemView);
        return holder;
    }
}
