/*
 * Builds the user settings screen, choosing a logged-out or logged-in layout from PanelUserManager
 * and wiring its buttons to open other fragments through transformFragment. onCreateView takes the
 * PanelManager already set on the fragment, then updateViews inflates one layout into mView and
 * attaches all listeners. Account calls run off the UI thread via Utils.runInNewThread, and any
 * view change they cause is posted back with Utils.runInUIThread. The only subscription kept is
 * the isBindWechat() check, whose Disposable is stored so onDestroyView can cancel it.
 */
package com.obtenor.paint.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import net.britefen.reader.R;

public class UserSettingsFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * Set in onSubscribe and disposed and cleared in onDestroyView; stays null when the user is
     * logged out or isGoodView() is true, because no subscription is made then.
     */
    private Disposable mBindWechatDisposable = null;

    public UserSettingsFragment() {

    }

    /**
     * Uses the activity's support FragmentManager, falling back to getFragmentManager() only while
     * no activity is attached.
     */
    public FragmentManager getSupportFragmentManager() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return getFragmentManager();
        }
        return activity.getSupportFragmentManager();
    }

    private void closeKeyboard() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // peekDecorView returns null before the window has a decor view; with no window token to
        // hide the keyboard from, nothing is done.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Reads isPro() on the calling thread, then applies it on the UI thread: hidden for pro users,
     * visible otherwise. The second argument is not used.
     */
    private void updateProVisibility(View view, Object o) throws Exception {
        boolean isPro = mPanelUserManager.isPro();
        Utils.runInUIThread(o2 -> {
            if (isPro) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Inflates exactly one of two layouts into mView depending on isLogin(), so every findViewById
     * below resolves against whichever layout was picked; the lookups guarded by null checks
     * (create, join, quit_meeting) allow for a view absent from the chosen layout.
     */
    private void updateViews(LayoutInflater inflater, ViewGroup container) {
        View upgradePro;

        if (!mPanelUserManager.isLogin()) {
            // Starts loading the QR login data early so the screen reached from login_in can show
            // it sooner; no callback is passed.
            mPanelUserManager.preloadWechatLoginQr(null);

            mView = (ViewGroup)inflater.inflate(R.layout.user_not_logged_in, container, false);

            upgradePro = mView.findViewById(R.id.upgrade_pro);
            upgradePro.setVisibility(View.GONE);

            mView.findViewById(R.id.login_in).setOnClickListener(v -> {
                BaseFragment fragment = new LoginSelectionFragment();
                fragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            });
            mView.findViewById(R.id.register).setOnClickListener(v -> {
                BaseFragment fragment = new RegisterSelectionFragment();
                fragment.setPanelManager(mPanelManager);
                transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
            });
        } else {
            mView = (ViewGroup)inflater.inflate(R.layout.user_logged_in, container, false);

            upgradePro = mView.findViewById(R.id.upgrade_pro);
            upgradePro.setVisibility(View.GONE);

            EditText user_name_view = mView.findViewById(R.id.user_name);
            // The displayed name falls back in order: user name, then mobile, then email; for
            // example, an empty user name with a mobile number set shows the mobile number.
            String user_name = mPanelUserManager.getUserName();
            if (user_name == null || user_name.isEmpty())
                user_name = mPanelUserManager.getMobile();
            if (user_name == null || user_name.isEmpty())
                user_name = mPanelUserManager.getEmail();

            user_name_view.setText(user_name);
            // The name is edited in place: a tap makes the field focusable and opens the keyboard,
            // and IME_ACTION_DONE makes it unfocusable again, which drops focus and triggers the
            // save in the focus listener below.
            user_name_view.setOnClickListener(v -> {
                user_name_view.setFocusable(true);
                user_name_view.setFocusableInTouchMode(true);
                user_name_view.requestFocus();
                showKeyboard(user_name_view);
            });

            user_name_view.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    user_name_view.setFocusable(false);
                    user_name_view.setFocusableInTouchMode(false);
                    closeKeyboard();
                }
                // Returning true consumes every editor action, not only DONE.
                return true;
            });

            user_name_view.setOnFocusChangeListener((v, hasFocus) -> {
                XLog.dbg("has focus: " + String.valueOf(hasFocus));
                if (!hasFocus) {
                    String newUserName = user_name_view.getText().toString();
                    // The update runs on a worker thread; if updateInfo reports failure, the field
                    // is reset on the UI thread to the name PanelUserManager still holds. The same
                    // text is passed as both arguments.
                    Utils.runInNewThread((o) -> {
                        if (!mPanelUserManager.updateInfo(newUserName, newUserName)) {
                            Utils.runInUIThread((Object o1) -> user_name_view.setText(mPanelUserManager.getUserName()));
                        }
                    });
                }
            });

            // Runs on a worker thread because logout() can throw IOException. The logout event is
            // sent only on a successful result, but clearAutoLogin runs either way; if logout()
            // throws, clearAutoLogin is skipped.
            mView.findViewById(R.id.logout).setOnClickListener(v -> Utils.runInNewThread((o) -> {
                try {
                    if (mPanelUserManager.logout().isSuccess()) {
                        mPanelUserManager.sendLogoutEvent();
                    }
                    mPanelUserManager.clearAutoLogin();
                    XLog.dbg("logout: " + String.valueOf(mPanelUserManager.isLogin()));
                } catch (IOException e) {
                    XLog.error("logout", e);
                }
            }));
            // Each of the three account buttons opens one of two fragment variants, chosen by
            // isGoodView() at click time.
            mView.findViewById(R.id.my_package).setOnClickListener(v -> {
                if (isGoodView()) {
                    BaseFragment fragment = new GvUserPacakgeInfoFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new UserPacakgeInfoFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });
            mView.findViewById(R.id.purchase_package).setOnClickListener(v -> {
                if (isGoodView()) {
                    BaseFragment fragment = new GvPayOrderFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new PackageListFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });
            mView.findViewById(R.id.my_orders).setOnClickListener(v -> {
                if (isGoodView()) {
                    BaseFragment fragment = new GvOrderListFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                } else {
                    BaseFragment fragment = new OrderListFragment();
                    fragment.setPanelManager(mPanelManager);
                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                }
            });

            // If the result says the account is not bound, the bind_wechat entry is made visible
            // on the UI thread and opens BindWechatFragment; a bound result or an error leaves it
            // unchanged. The callbacks reach mView, which is why the Disposable is kept.
            if (!isGoodView()) {
                mPanelUserManager.isBindWechat().subscribe(new Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mBindWechatDisposable = d;
                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        if (!booleanResult.isResult()) {
                            Utils.runInUIThread((o) -> {
                                View bind_wechat = mView.findViewById(R.id.bind_wechat);
                                bind_wechat.setVisibility(View.VISIBLE);
                                bind_wechat.setOnClickListener(v -> {
                                    BaseFragment fragment = new BindWechatFragment();
                                    fragment.setPanelManager(mPanelManager);
                                    transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                                });
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("isBindWechat", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            mView.findViewById(R.id.create).setOnClickListener(v -> {
                enterCreateMeeting();
            });
        }

        mView.findViewById(R.id.about_me).setOnClickListener(v -> {
            BaseFragment fragment = new AboutMeFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
        });

        // Meeting buttons follow isInRoom() at inflate time: inside a room only quit_meeting is
        // shown and create/join are hidden; outside, create and join are shown and quit_meeting is
        // hidden.
        if (mPanelManager.isInRoom()) {
            View quitMeeting = mView.findViewById(R.id.quit_meeting);
            quitMeeting.setVisibility(View.VISIBLE);
            quitMeeting.setOnClickListener(v -> {
                try {
                    // Passes an empty callback and sends the dismiss event right after, without
                    // waiting; exceptions from either call are caught and ignored.
                    mPanelManager.getPanelNetManager().leaveRoom(o -> {
                    });
                    mPanelUserManager.sendUserDismissEvent();
                } catch (Exception e) {
                }
            });

            View create = mView.findViewById(R.id.create);
            if (create != null)
                create.setVisibility(View.GONE);

            View join = mView.findViewById(R.id.join);
            if (join != null)
                join.setVisibility(View.GONE);
        } else {
            View join = mView.findViewById(R.id.join);
            if (join != null)
                join.setVisibility(View.VISIBLE);
            View create = mView.findViewById(R.id.create);
            if (create != null)
                create.setVisibility(View.VISIBLE);
            View quitMeeting = mView.findViewById(R.id.quit_meeting);
            if (quitMeeting != null)
                quitMeeting.setVisibility(View.GONE);

            // Unlike the guarded visibility calls above, this lookup is used without a null check,
            // so both layouts need a join view.
            mView.findViewById(R.id.join).setOnClickListener(v -> {
                enterJoinMeeting();
            });
        }

        upgradePro.setOnClickListener(v -> {
            BaseFragment fragment = new ProDetailFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
        });
    }

    /**
     * Returns null, showing no view, when the PanelManager has no PanelUserManager;
     * getPanelManager() must already be set, since its result is dereferenced at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();

        if (mPanelUserManager == null)
            return null;

        updateViews(inflater, container);

        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mBindWechatDisposable != null) {
            mBindWechatDisposable.dispose();
            mBindWechatDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Calling equals on the literal means a null customer gives false.
     */
    public static boolean isGoodView() {
        String customer = PanelManager.getCustomer();
        return "goodview".equals(customer);
    }

    private void enterJoinMeeting() {
        BaseFragment fragment = new JoinMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);

    }

    private void enterCreateMeeting() {
        BaseFragment fragment = new CreateMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
    }
}
