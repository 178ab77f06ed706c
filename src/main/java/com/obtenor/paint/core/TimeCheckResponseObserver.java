/*
 * Handles each server time reply for TimeCheckObserver: the body goes to VipChecker.refreshVip,
 * and a false answer stops the periodic check. Failures raise the manager's errorCount and, past
 * ten, replace the check with a slower one.
 */
package com.obtenor.paint.core;

import app.note.VipChecker;

import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

public class TimeCheckResponseObserver implements Observer<ResponseBody> {

    public final TimeCheckObserver timeCheckObserver;

    public TimeCheckResponseObserver(TimeCheckObserver timeCheckObserver) {
        this.timeCheckObserver = timeCheckObserver;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(ResponseBody response) {
        try {
            String Result = response.string();
            if (!VipChecker.refreshVip(timeCheckObserver.context, Result)) {
                if (PanelUserManager.getTimerSubscription(timeCheckObserver.manager) != null) {
                    PanelUserManager.getTimerSubscription(timeCheckObserver.manager).dispose();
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
            // Restarts only a running check. errorCount starts at 0, so the 11th failure restarts
            // with a period of 10000 + 11 * 1000 = 21000 ms. The count is never reset, so each
            // later failure restarts again 1 s slower.
            if (PanelUserManager.getTimerSubscription(timeCheckObserver.manager) != null) {
                PanelUserManager.getTimerSubscription(timeCheckObserver.manager).dispose();
                PanelUserManager.setTimerSubscription(timeCheckObserver.manager, null);
                PanelUserManager.scheduleRefreshOf(timeCheckObserver.manager, timeCheckObserver.context);
            }
        }
    }

    @Override
    public void onComplete() {

    }
}
