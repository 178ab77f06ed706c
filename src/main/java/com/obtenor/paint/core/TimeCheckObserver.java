/*
 * Handles ticks of the interval that PanelUserManager.scheduleQrRefresh starts, keeping the
 * interval's handle in the manager's timerSubscription. Each tick stops the interval when
 * VipChecker reports server VIP. Otherwise it requests the server time, whose reply
 * TimeCheckResponseObserver handles.
 */
package com.obtenor.paint.core;

import android.content.Context;

import app.note.VipChecker;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class TimeCheckObserver implements Observer<Long> {
    public final PanelUserManager manager;
    public final Context context;

    public TimeCheckObserver(final PanelUserManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        PanelUserManager.setTimerSubscription(manager, d);
    }

    @Override
    public void onNext(Long aLong) {
        // Disposing the stored handle ends the interval, and clearing it lets
        // TimeCheckResponseObserver skip its own stop and restart.
        if (VipChecker.isServerVip()) {
            if (PanelUserManager.getTimerSubscription(manager) != null) {
                PanelUserManager.getTimerSubscription(manager).dispose();
                PanelUserManager.setTimerSubscription(manager, null);
            }
            return;
        }
        PanelUserManager.userServiceOf(manager).time().subscribeOn(Schedulers.io()).subscribe(new TimeCheckResponseObserver(this));
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
