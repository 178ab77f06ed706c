package com.obtenor.paint.core;

import com.obtenor.paint.gson.user.ApplyInvoiceResult;
import com.obtenor.paint.utils.XLog;

import qa.g_2;

import ta.b_2;

public class ApplyInvoiceObserver implements g_2<ApplyInvoiceResult> {

    @Override
    public void onSubscribe(b_2 d) {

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
