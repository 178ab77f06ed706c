/*
 * Logs each applyInvoice result as JSON at debug level through PanelUserManager.gsonToString and
 * logs any failure as an error; it ignores subscription and completion.
 */
package com.obtenor.paint.core;

import com.obtenor.paint.gson.user.ApplyInvoiceResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class ApplyInvoiceObserver implements Observer<ApplyInvoiceResult> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(ApplyInvoiceResult invoiceResult) {
        XLog.dbg("apply invoice:" + PanelUserManager.gsonToString(invoiceResult));
    }

    @Override
    public void onError(Throwable e) {
        XLog.error("apply invoice", e);
    }

    @Override
    public void onComplete() {

    }
}
