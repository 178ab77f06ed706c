/*
 * Shows two horizontal lists of packages you can buy, monthly ones and timed ones, and turns a tap
 * on either list into an order that opens a payment screen. onCreateView wires each RecyclerView
 * to its own PackageAdapter, backed by a list the fragment owns. It then starts three requests
 * through PanelUserManager: the user's current package status, which is only logged, and the two
 * package lists, which parseResult copies into the backing lists before the matching adapter is
 * told to redraw. Results are observed on the main thread, and the three request subscriptions
 * share one CompositeDisposable that onDestroyView clears. The shared click listener places an
 * order for the tapped package and, on a success code, pushes a PayOrderFragment carrying the
 * package's name, id and type.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resids.IdRes;
import app.resids.LayoutRes;

import com.obtenor.paint.adpater.PackageAdapter;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Observer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import model.PackageInfo2;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PackageListFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private RecyclerView mTimeListView;
    private RecyclerView mMonthListView;
    /**
     * purchased, free, remainTime, endTime and maxMember are set from the user package status
     * response handled in onCreateView.
     */
    private boolean purchased = false;
    private boolean free;
    private long remainTime;
    private long endTime;
    private long maxMember;
    private PackageAdapter mTimeAdapter;
    private PackageAdapter mMonthAdapter;
    /**
     * Holds the subscriptions of the three requests started in onCreateView so onDestroyView can
     * cancel them together; clear() leaves the container usable, so a recreated view can add to it
     * again.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Backing lists handed to the adapters; parseResult clears and refills these same instances in
     * place before each adapter is notified.
     */
    private List<PackageInfo2> mMonthList = new ArrayList<>();
    private List<PackageInfo2> mTimeList = new ArrayList<>();

    /**
     * One listener serves both adapters, so the order request and the payment screen depend only
     * on the type and id the adapter passes in, not on which list was tapped.
     */
    private PackageAdapter.OnItemClickListener mOnItemClickListener = new PackageAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(String type, int id, PackageInfo2 packageInfo) {
            // The order result is observed on the main thread because onNext performs a fragment
            // transaction.
            mPanelUserManager.placeOrder(type, id).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<GetOrderResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(@NonNull GetOrderResult value) {
                    // A non-success code ends here with nothing logged and no payment screen
                    // opened.
                    if (!BaseResult.isSuccess(value.getCode())) {
                        return;
                    }
                    // The payment screen gets the tapped row's name plus the same type and id used
                    // for the order; it reads the type and id when it creates its view, to request
                    // WeChat pay info.
                    PayOrderFragment payOrderFragment = new PayOrderFragment();
                    payOrderFragment.setPanelManager(mPanelManager);
                    payOrderFragment.setPackageName(packageInfo.getName());
                    payOrderFragment.setPackageId(id);
                    payOrderFragment.setPackageType(type);
                    // getActivity() must be non-null here, so the fragment has to be attached when
                    // the order result arrives.
                    transformFragment(getActivity().getSupportFragmentManager(), payOrderFragment, 0, true);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // A failed order request is only logged; the list stays on screen with no
                    // message to the user.
                    XLog.error("palce order(" + type + "," + id + ")", e);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    };

    /**
     * Converts a month package response into display rows. On a success code it clears the target
     * list and appends one PackageInfo2 per result entry, copying name, description and id, with
     * the price turned into a string by concatenation. On a failure code it returns false and
     * leaves the list as it was.
     */
    private boolean parseResult(MonthPackageListResult value, List<PackageInfo2> monthList) {
        boolean success = BaseResult.isSuccess(value.getCode());
        if (!success) {
            return false;
        }

        List<MonthPackageListResult.ResultBean> result = value.getResult();
        // Clearing before the loop makes the list mirror only the latest successful response, so
        // an empty result empties the list instead of keeping the old rows.
        monthList.clear();
        for (MonthPackageListResult.ResultBean item : result) {
            PackageInfo2 packageInfo = new PackageInfo2();
            packageInfo.setName(item.getName());
            packageInfo.setDescribe(item.getDescribe());
            packageInfo.setPrice(item.getPrice() + "");
            packageInfo.setId(item.getId());
            monthList.add(packageInfo);
        }
        return true;
    }

    /**
     * Same conversion as the month overload, for timed packages; Java picks the overload from the
     * response type the caller passes.
     */
    private boolean parseResult(TimePackageListResult value, List<PackageInfo2> timeList) {
        boolean success = BaseResult.isSuccess(value.getCode());
        if (!success) {
            return false;
        }

        List<TimePackageListResult.ResultBean> result = value.getResult();
        timeList.clear();
        for (TimePackageListResult.ResultBean item : result) {
            PackageInfo2 packageInfo = new PackageInfo2();
            packageInfo.setName(item.getName());
            packageInfo.setDescribe(item.getDescribe());
            packageInfo.setPrice("" + item.getPrice());
            packageInfo.setId(item.getId());
            timeList.add(packageInfo);
        }
        return true;
    }

    /**
     * Returns null, so no view is shown, when the panel manager has no user manager. Otherwise it
     * inflates the layout, wires both lists and the back button, and starts the three requests.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The application context goes to the layout managers and adapters; getActivity() must be
        // non-null when this runs.
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null)
            return null;

        mView = (ViewGroup) inflater.inflate(LayoutRes.base_package_list, container, false);

        mMonthListView = mView.findViewById(IdRes.month_package);
        mTimeListView = mView.findViewById(IdRes.time_package);

        // Both lists scroll sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mMonthListView.setLayoutManager(linearLayoutManager);

        mMonthListView.setLayoutManager(linearLayoutManager);

        // A LinearLayoutManager can be attached to only one RecyclerView, so the time list needs
        // its own instance.
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(context);
        linearLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mTimeListView.setLayoutManager(linearLayoutManager1);

        // The adapters start with the still-empty lists; rows appear only after the requests below
        // fill them and notifyDataSetChanged runs.
        mMonthAdapter = new PackageAdapter(context, mPanelManager, mMonthList);
        // The type string set on each adapter is what tells the two adapters apart, since they
        // share one click listener.
        mMonthAdapter.setType("month");
        mMonthAdapter.setOnItemClickListener(mOnItemClickListener);
        mTimeAdapter = new PackageAdapter(context, mPanelManager, mTimeList);
        mTimeAdapter.setType("time");
        mTimeAdapter.setOnItemClickListener(mOnItemClickListener);
        mMonthListView.setAdapter(mMonthAdapter);
        mTimeListView.setAdapter(mTimeAdapter);


        // Fetches the user's current package status; onSubscribe adds the subscription to
        // mDisposables, so onDestroyView cancels it if the view goes away first.
        mPanelUserManager.getUserPackageInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(@NonNull UserPackageInfo value) {
                XLog.dbg("get user package: " + PanelUserManager.gsonToString(value));
                boolean success = BaseResult.isSuccess(value.getCode());
                // On a failure code the status fields keep their previous values.
                if (!success) {
                    XLog.error("error_get_package_info");
                    return;
                }
                UserPackageInfo.ResultBean result = value.getResult();
                free = result.isFree();
                remainTime = result.getRemainTime();
                endTime = result.getEndTime();
                maxMember = result.getMaximumMember();
                String curInfo = "";
                // The user counts as having no package only when both the timed remainder and the
                // end time are at most zero. For example, remainTime 30 with endTime 0 takes the
                // else branch: it reports a remainder of 30 and marks the monthly part as not
                // bought.
                if (result.getRemainTime() <= 0
                        && result.getEndTime() <= 0) {
                    curInfo = "未购买套餐";
                    purchased = false;
                } else {
                    curInfo = "计时套餐剩余时间:"
                            + result.getRemainTime()
                            + "分钟"
                            + (result.isFree() ? "(免费)" : "")
                            + "\n包时套餐到期时间: ";

                    if (result.getEndTime() <= 0) {
                        curInfo += "未购买";
                    } else {
                        // Any positive endTime that reaches here is read as epoch
                        // milliseconds. It is formatted as yyyy-MM-dd in the default time zone.
                        Date date = new Date(result.getEndTime());
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        curInfo += format.format(date)
                                + ", 最大方数:"
                                + result.getMaximumMember();
                    }
                }
                // The summary is only written to the debug log, not shown in the layout.
                XLog.dbg(curInfo);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                XLog.error("get user pacakge info", e);
            }

            @Override
            public void onComplete() {

            }
        });

        // The month and time requests run independently, so either list can fill first; each
        // observer refreshes only its own adapter.
        mPanelUserManager.getMonthPackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MonthPackageListResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(@NonNull MonthPackageListResult value) {
                XLog.dbg("get month packages: " + PanelUserManager.gsonToString(value));
                boolean success = BaseResult.isSuccess(value.getCode());
                // parseResult checks the code again; on failure the list and the adapter are left
                // as they were.
                if (!success) {
                    return;
                }
                parseResult(value, mMonthList);
                // notifyDataSetChanged redraws the whole list because parseResult replaced every
                // row.
                mMonthAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                XLog.error("get month packages", e);
            }

            @Override
            public void onComplete() {

            }
        });

        mPanelUserManager.getTimePackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TimePackageListResult>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(@NonNull TimePackageListResult value) {
                XLog.dbg("get time packages: " + PanelUserManager.gsonToString(value));
                boolean success = BaseResult.isSuccess(value.getCode());
                if (!success) {
                    return;
                }
                parseResult(value, mTimeList);
                mTimeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                XLog.error("get time packages", e);
            }

            @Override
            public void onComplete() {

            }
        });

        View back = mView.findViewById(IdRes.back);
        // Back pops the fragment back stack, returning to the screen that pushed this one.
        back.setOnClickListener((v) -> getActivity().getSupportFragmentManager().popBackStack());

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Cancels outstanding requests before the view is torn down, so their observers no longer
        // write into adapters of a destroyed view.
        mDisposables.clear();
        super.onDestroyView();
    }

    /**
     * Only logs; the request subscriptions were already cleared in onDestroyView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        XLog.dbg("package list detach");
    }
}
