/*
 * Fills a RecyclerView with purchasable packages, one row per package, showing name, description
 * and price. The whole row is clickable, and its holder passes the adapter's type string, the
 * package id and the package info to the registered listener. The holder's id and info fields are
 * refreshed at each bind, so recycled rows report the package they show. The list given to the
 * constructor is used directly, not copied.
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

import model.PackageInfo2;
import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    public class PackageViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView priceView;

        /**
         * Filled in on bind; a holder that is never bound reports id 0 and null info.
         */
        public int packageId;
        public PackageInfo2 packageInfo;

        public PackageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(IdRes.name);
            descriptionView = itemView.findViewById(IdRes.description);
            priceView = itemView.findViewById(IdRes.price);
            packageId = 0;
            itemView.setOnClickListener(v -> {
                notifyItemClick(v);
            });
        }

        private void notifyItemClick(View v) {
            if (mOnItemClickListener != null) {
                // The listener's position argument receives the package id, not the adapter
                // position.
                mOnItemClickListener.onItemClick(PackageAdapter.this.getType(), packageId, packageInfo);
            }
        }
    }

    private Context mContext;
    private PanelManager mPanelmanager;
    private List<PackageInfo2> packages;


    /**
     * Stored only to be passed to the listener; binding does not depend on it.
     */
    private String type = "month";
    private PackageAdapter.OnItemClickListener mOnItemClickListener = null;

    //define interface
    public interface OnItemClickListener {
        void onItemClick(String type, int position, PackageInfo2 info);
    }


    public PackageAdapter(Context context, PanelManager panelManager, List<PackageInfo2> result) {
        // Replaced at once by the given list, so `result` must be non-null.
        packages = new ArrayList<PackageInfo2>();
        mPanelmanager = panelManager;
        mContext = context;
        this.packages = result;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + this.packages.size());
        return this.packages.size();
    }

    public String getType() {
        return type;
    }

    public void setOnItemClickListener(PackageAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onBindViewHolder(PackageAdapter.PackageViewHolder holder, int position) {
        // Positions beyond the list and null entries leave the holder's views and fields as they
        // were.
        if (position >= getItemCount()) {
            return;
        }

        PackageInfo2 packageInfo = this.packages.get(position);
        if (packageInfo == null) {
            return;
        }

        holder.nameView.setText(packageInfo.getName());
        holder.descriptionView.setText(packageInfo.getDescription());
        String yuan = this.mContext.getResources().getString(StringResIds.yuan);
        // The price is converted to text and joined with the localized currency suffix.
        String price = "" + packageInfo.getPrice() + yuan;
        holder.priceView.setText(price);
        holder.packageId = packageInfo.getId();
        holder.packageInfo = packageInfo;
    }

    @Override
    public PackageAdapter.PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(LayoutRes.package_info_item, parent, false);
        PackageAdapter.PackageViewHolder holder =  new PackageAdapter.PackageViewHolder(itemView);
        return holder;
    }
}
