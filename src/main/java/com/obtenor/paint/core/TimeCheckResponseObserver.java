package com.obtenor.paint.core;

import app.note.VipChecker;

import com.obtenor.paint.utils.XLog;

import qa.g_2;

import ta.b_2;

import yd.e0_2;

public class TimeCheckResponseObserver implements g_2<e0_2> {

    public final TimeCheckObserver timeCheckObserver;

    public TimeCheckResponseObserver(TimeCheckObserver timeCheckObserver) {
        this.timeCheckObserver = timeCheckObserver;
    }

    @Override
    public void onSubscribe(b_2 d) {

    }

    @Override
    public void onNext(e0_2 response) {
        try {
            String Result = response.string();
            if (!VipChecker.refreshVip(timeCheckObserver.context, Result)) {
                if (PanelUserManager.getTimerSubscription(timeCheckObserver.manager) != null) {
                    PanelUserManager.getTimerSubscription(timeCheckObserver.manager).a();
                    PanelUserManager.setTimerSubscription(timeCheckObserver.manager, null);
                }
            }
        } catch (Exception exp) {
            XLog.error("time", exp);
        }
    }

    @Override
    public void onError(Throwable e) {
        PanelUserManager.incrementErrorCount(timeCheckObserver.manager);
        // after repeated failures restart the check with a longer delay
        if (PanelUserManager.getErrorCount(timeCheckObserver.manager) > 10) {
            if (PanelUserManager.getTimerSubscription(timeCheckObserver.manager) != null) {
                PanelUserManager.getTimerSubscription(timeCheckObserver.manager).a();
                PanelUserManager.setTimerSubscription(timeCheckObserver.manager, null);
                PanelUserManager.scheduleRefreshOf(timeCheckObserver.manager, timeCheckObserver.context);
            }
        }
    }

    @Override
    public void onComplete() {

    }
}
