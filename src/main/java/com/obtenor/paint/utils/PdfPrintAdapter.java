/*
 * Feeds a list of bitmaps, one per page, to the Android print framework. onLayout runs a
 * background pass that honors cancellation and reports a photo-type document of pageCount pages.
 * At the start of that pass, on the main thread, it stores the new attributes in printAttributes.
 * PdfWriteTask reads that field when it builds its PDF, so a layout must come before each write.
 * onWrite hands drawing and output to PdfWriteTask, and onFinish recycles and clears every bitmap,
 * so the caller must not use them after the job ends.
 */
package com.obtenor.paint.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * Page count reported to the framework; PdfWriteTask reads bitmaps by index below it, so the
     * list needs at least this many entries.
     */
    public final int pageCount;
    public final String jobName;
    public final Activity activity;
    public final List<Bitmap> bitmaps;
    public PrintAttributes printAttributes;

    public PdfPrintAdapter(int pageCount, String jobName, Activity activity, List<Bitmap> bitmaps) {
        this.pageCount = pageCount;
        this.jobName = jobName;
        this.activity = activity;
        this.bitmaps = bitmaps;
    }

    /**
     * Merges the values of pageIndexes, read in key order, into runs of consecutive pages; values
     * 0,1,2,5 give ranges 0-2 and 5-5. A run whose first or last value is negative is dropped, and
     * an empty array yields an empty result.
     */
    public final PageRange[] buildPageRanges(SparseIntArray pageIndexes) {
        List<PageRange> pageRanges = new ArrayList<>();
        for (int i = 0, count = pageIndexes.size(); i < count; ++i) {
            final int first = pageIndexes.valueAt(i);
            int start = first, end = first;
            // Extends the run while the next value is exactly one above the current end; a gap or
            // a lower value starts a new run.
            while (i + 1 < count && pageIndexes.valueAt(i + 1) - end == 1) {
                start = end;
                end = pageIndexes.valueAt(i + 1);
                ++i;
            }
            if (first < 0 || end < 0) {
                continue;
            }
            pageRanges.add(new PageRange(first, end));
        }
        PageRange[] result = new PageRange[pageRanges.size()];
        pageRanges.toArray(result);
        return result;
    }

    /**
     * Inclusive on both ends, so range 2-4 contains pages 2, 3 and 4; an empty array contains
     * nothing.
     */
    public final boolean containsPage(PageRange[] pageRanges, int page) {
        for (int i = 0, count = pageRanges.length; i < count; ++i) {
            final PageRange pageRange = pageRanges[i];
            if (pageRange.getStart() <= page && pageRange.getEnd() >= page) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinish() {
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.get(i).recycle();
        }
        bitmaps.clear();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {
        // Runs on the thread pool rather than AsyncTask's default serial executor; result 2 means
        // success, 1 failure, and null cancellation.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            public void onPreExecute() {
                // A cancel from the framework cancels this task, which then ends in onCancelled
                // instead of onPostExecute.
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        cancel(true);
                    }
                });
                PdfPrintAdapter.this.printAttributes = newAttributes;
            }

            @Override
            public Integer doInBackground(Void... params) {
                try {
                    for (int i = 0; i < pageCount; i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        processPage();

                    }
                    return 2;
                } catch (Exception e) {
                    return 1;
                }
            }

            public final void processPage() throws Exception {
            }

            @Override
            public void onCancelled(Integer state) {
                callback.onLayoutCancelled();
            }

            @Override
            public void onPostExecute(Integer state) {
                switch (state) {
                    case 2:
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                                .setPageCount(pageCount)
                                .build();
                        // Tells the framework whether the layout changed since the last call,
                        // which decides whether content must be written again.
                        boolean changed = !newAttributes.equals(oldAttributes);
                        callback.onLayoutFinished(info, changed);
                        break;
                    case 1:
                        callback.onLayoutFailed(null);
                        break;
                    default:
                        break;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        new PdfWriteTask(this, cancellationSignal, pageRanges, destination, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
