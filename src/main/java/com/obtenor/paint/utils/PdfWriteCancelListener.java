/*
 * Cancels the given PdfWriteTask, interrupting its thread if running, when the print framework's
 * cancellation signal fires.
 */
package com.obtenor.paint.utils;

import android.os.CancellationSignal;

public class PdfWriteCancelListener implements CancellationSignal.OnCancelListener {
    private final PdfWriteTask task;

    public PdfWriteCancelListener(PdfWriteTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}
