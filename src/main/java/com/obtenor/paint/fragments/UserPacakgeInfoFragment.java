/*
 * Shows the user's package information in one text view. onCreateView requests getUserPackageInfo,
 * observes it on the main thread, and formats the remaining minutes, a free tag, the monthly
 * expiry date and the maximum meeting members into a single string. The Disposable saved in
 * onSubscribe is disposed in onDestroyView so a late result does not touch a destroyed view. No
 * view is created when there is no user manager.
 */
package com.obtenor.paint.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resids.IdRes;
import app.resids.LayoutRes;
import app.resids.StringResIds;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class UserPacakgeInfoFragment extends BaseFragment {

    private ViewGroup mView = null;
    /**
     * Set from getPanelManager() each time the view is created; within this class it is the field
     * that mPanelManager refers to.
     */
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * Kept from onSubscribe so onDestroyView can cancel a request still in flight.
     */
    private Disposable mPackageInfoDisposable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getActivity().getApplicationContext();

        mPanelManager = getPanelManager();

        mPanelUserManager = mPanelManager.getPanelUserManager();

        if (mPanelUserManager == null) {

            // Returning null means the fragment has no view, so no request is made.
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.user_package_info, container, false);

        TextView tvInfo = mView.findViewById(IdRes.info);

        mPanelUserManager.getUserPackageInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {

            @Override
            public void onSubscribe(Disposable d) {
                mPackageInfoDisposable = d;
            }

            @Override
            public void onNext(UserPackageInfo userPackageInfo) {

                XLog.dbg("get user package: " + PanelUserManager.gsonToString(userPackageInfo));

                Resources res = getResources();

                // The response code is checked before the result bean is read; a failing code
                // shows the error text instead.
                if (BaseResult.isSuccess(userPackageInfo.getCode())) {

                    UserPackageInfo.ResultBean resultBean = userPackageInfo.getResult();

                    String sTsInfo = "";

                    // Details are shown if either remaining time or an end time exists; for
                    // example, remain 0 with a valid end time still shows a "0 minutes" line.
                    if ((resultBean.getRemainTime() > 0) || (resultBean.getEndTime() > 0)) {

                        String sRemain = res.getString(StringResIds.time_package_remain);
                        String sRemainTip = res.getString(StringResIds.minute);

                        String sMonthPackage = res.getString(StringResIds.month_package_expiration_date);

                        // For example, remain 120 with the free flag and end time 0 gives the
                        // remain label, 120, the minute label and the free tag in parentheses,
                        // then a newline, the month-package label and the unpurchased text.
                        sTsInfo = sRemain + resultBean.getRemainTime() + sRemainTip;

                        if (resultBean.isFree()) {

                            sTsInfo += "(" + res.getString(StringResIds.free) + ")";

                        }

                        sTsInfo += "\n";

                        sTsInfo += sMonthPackage;

                        if (resultBean.getEndTime() <= 0) {

                            sTsInfo += res.getString(StringResIds.unpurchased);

                        } else {

                            // The end time is treated as milliseconds since the epoch and
                            // formatted as year-month-day in the device's default time zone.
                            Date date = new Date(resultBean.getEndTime());
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                            sTsInfo += formatter.format(date);

                            String merberCount = res.getString(StringResIds.max_meeting_member);

                            sTsInfo += (", " + merberCount + resultBean.getMaximumMember());

                        }

                    } else {

                        sTsInfo = res.getString(StringResIds.no_user_package);
                    }

                    tvInfo.setText(sTsInfo);

                } else {

                    // The int overload of setText looks up the string resource itself.
                    tvInfo.setText(StringResIds.error_get_package_info);

                }

            }

            @Override
            public void onError(Throwable e) {

                XLog.error("get user pacakge info", e);
                tvInfo.setText(StringResIds.error_get_package_info);

            }

            @Override
            public void onComplete() {
                // do nothing here

            }
        });

        mView.findViewById(IdRes.back).setOnClickListener((view) -> {

            getActivity().getSupportFragmentManager().popBackStack();

        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so the subscriber stops before the view is torn down; reset to
        // null so a second call does nothing.
        if (mPackageInfoDisposable != null) {
            mPackageInfoDisposable.dispose();
            mPackageInfoDisposable = null;
        }
        super.onDestroyView();
    }


}
