/*
 * Sizes its window as a top-anchored strip, takes the PanelManager from the reading manager,
 * listens for account broadcasts and shows a fresh settings fragment. A rebuild asked for after
 * the fragment state is saved is deferred and done in onPostResume.
 */
package com.obtenor.paint.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelUserManager;
import com.obtenor.paint.fragments.UserSettingsFragment;

import app.resids.DimenRes;
import app.resids.IdRes;
import app.resids.LayoutRes;
import net.britefen.reader.MainActivity;

/**
 * Hosts the account screens: UserSettingsFragment and the fragments it opens into subject_content.
 * Login, register, logout and pay-done rebuild the settings page; cancel and dismiss close it.
 */
public class UserSettingsActivity extends FragmentActivity {

    /**
     * Read once in onCreate and handed to every new UserSettingsFragment.
     */
    private PanelManager mPanelManager = null;

    /**
     * Set when showSettings is asked for while fragment state is saved; onPostResume clears it and
     * runs the rebuild.
     */
    private boolean mSettingsPending = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the event extra reads as 0, which matches no case and is ignored.
            switch (intent.getIntExtra(PanelUserManager.USER_ACTION_EVENT_KEY, 0)) {
                case PanelUserManager.USER_EVENT_LOGIN:
                case PanelUserManager.USER_EVENT_REGISTER:
                case PanelUserManager.USER_EVENT_LOGOUT:
                case PanelUserManager.USER_EVENT_PAY_DONE:
                    showSettings();
                    break;
                case PanelUserManager.USER_EVENT_CANCEL:
                case PanelUserManager.USER_EVENT_DISMISS:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens are not restored: they need the PanelManager, which only showSettings hands on.
        super.onCreate(null);
        setContentView(LayoutRes.user_content_layout);
        // The window keeps its other attributes; only the width, vertical offset and gravity
        // change, pinning the panel to the top.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(DimenRes.user_settings_width);
        params.y = getResources().getDimensionPixelSize(DimenRes.user_settings_y);
        params.gravity = Gravity.TOP;
        getWindow().setAttributes(params);

        mPanelManager = MainActivity.Companion.getReadingManager().getEditorState().getPanelManager();
        IntentFilter filter = new IntentFilter(PanelUserManager.USER_ACTION_EVENT);
        // From API 33 a runtime receiver must state whether other apps may reach it; this one is
        // not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        showSettings();
    }

    /** Drops the screens opened from the settings page and shows a fresh one. */
    private void showSettings() {
        FragmentManager manager = getSupportFragmentManager();
        // After onSaveInstanceState a plain commit would throw, so the rebuild waits for the next
        // resume.
        if (manager.isStateSaved()) {
            mSettingsPending = true;
            return;
        }
        // Pops every back stack entry, including the first, so screens opened from the settings
        // page go too.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.setPanelManager(mPanelManager);
        // State loss is allowed because screens are never restored (onCreate passes null).
        manager.beginTransaction().replace(IdRes.subject_content, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mSettingsPending) {
            mSettingsPending = false;
            showSettings();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver stays live for the whole activity
        // lifetime.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
