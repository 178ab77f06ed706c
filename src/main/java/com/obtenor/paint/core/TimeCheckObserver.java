package com.obtenor.paint.core;

import android.content.Context;

import app.note.VipChecker;

import gb.a_2;

import qa.g_2;

import ta.b_2;

public class TimeCheckObserver implements g_2<Long> {
    public final PanelUserManager manager;
    public final Context context;

    public TimeCheckObserver(final PanelUserManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onSubscribe(b_2 d) {
        PanelUserManager.setTimerSubscription(manager, d);
    }

    @Override
    public void onNext(Long aLong) {
        if (VipChecker.isServerVip()) {
            if (PanelUserManager.getTimerSubscription(manager) != null) {
                PanelUserManager.getTimerSubscription(manager).a();
                PanelUserManager.setTimerSubscription(manager, null);
            }
            return;
        }
        PanelUserManager.userServiceOf(manager).time().u(a_2.b()).a(new TimeCheckResponseObserver(this));
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
