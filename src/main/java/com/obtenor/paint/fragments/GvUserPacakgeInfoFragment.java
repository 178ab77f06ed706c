/*
 * Looks up the package tied to this device's MAC address and shows it as text: no package, time
 * remaining without a purchase, or start and expiration dates. The MAC comes from eth0 or wlan0,
 * depending on PaintView.isAccelerate(); if reading it throws, the failure text is shown and no
 * request is made. The reply is delivered on the main thread, so onNext and onError write to the
 * text view directly. The back button pops the activity's fragment back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class GvUserPacakgeInfoFragment extends BaseFragment {
    private ViewGroup mView = null;

    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    public GvUserPacakgeInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager no lookup can be made, so no view is created.
        if(mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.user_package_info, container, false);

        TextView info = mView.findViewById(IdRes.info);

        // Stays empty only if the read throws, and that path returns before the request is made.
        String mac = "";
        try {
            mac = Utils.getMacAdress(context, PaintView.isAccelerate() ? "eth0" : "wlan0");
        } catch (SocketException e) {
            info.setText(StringResIds.failed_to_get_mac);
            return mView;
        }

        mPanelUserManager.gvGetUserPackageInfo(mac).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {
            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onNext(UserPackageInfo userPackageInfo) {
                XLog.dbg("get mac package: " + PanelUserManager.gsonToString(userPackageInfo));
                Resources resources = getResources();
                if(BaseResult.isSuccess(userPackageInfo.getCode())) {
                    UserPackageInfo.ResultBean detail = userPackageInfo.getResult();
                    int remainTime = detail.getRemainTime();
                    String packageInfo = "";
                    // No package is shown only when both values are at or below 0; for example,
                    // remainTime 0 with endTime 0 gives the no-package text, while remainTime 10
                    // with endTime 0 reaches the unpurchased line.
                    if(remainTime <= 0 && detail.getEndTime() <= 0) {
                        packageInfo = resources.getString(StringResIds.no_user_package);
                    }
                    else {
                        // Every case with a package starts with the free-period line, followed
                        // either by the unpurchased line or by the two dates.
                        packageInfo = resources.getString(StringResIds.gv_free_3_month) + "\n";
                        // An end time of 0 or below (none) with time remaining shows the
                        // unpurchased line.
                        if(detail.getEndTime() <= 0) {
                            packageInfo += resources.getString(StringResIds.unpurchased);
                        }
                        else {
                            // The times are taken by Date as milliseconds since the epoch and
                            // formatted as year-month-day in the device's default time zone; a new
                            // formatter is built for each reply.
                            Date endDate = new Date(detail.getEndTime());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            String strEndTime = format.format(endDate);
                            Date startDate = new Date(detail.getStartTime());
                            String strStartTime = format.format(startDate);
                            // The start date is listed before the expiration date, even though the
                            // end date is formatted first.
                            packageInfo += resources.getString(StringResIds.gv_start_date) + " " + strStartTime + "\n";
                            packageInfo += resources.getString(StringResIds.gv_expiration_date) + " " + strEndTime;
                        }

                    }

                    info.setText(packageInfo);
                }
                else {
                    // A failure code and a thrown error both end with the same package-info error
                    // text.
                    info.setText(StringResIds.error_get_package_info);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get user pacakge info", e);
                info.setText(StringResIds.error_get_package_info);
            }

            @Override
            public void onComplete() { }
        });

        mView.findViewById(IdRes.back).setOnClickListener((view)->{
            getActivity().getSupportFragmentManager().popBackStack();
        });


        return mView;
    }
}
