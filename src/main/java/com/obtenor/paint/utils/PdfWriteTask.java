/*
 * Renders the selected pages of a PdfPrintAdapter into a PDF and writes it to the framework's file
 * descriptor. Drawing happens in onPreExecute on the main thread and writing in doInBackground.
 * The result callback and closing the document follow in onCancelled or onPostExecute. pageIndexes
 * records which source pages were drawn, so the written ranges can be reported back.
 */
package com.obtenor.paint.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;

import java.io.FileOutputStream;
import java.io.IOException;

public class PdfWriteTask extends AsyncTask<Void, Void, Integer> {
    private final ParcelFileDescriptor descriptor;
    private final PdfPrintAdapter adapter;
    public final PrintedPdfDocument pdfDocument;
    private final CancellationSignal cancellationSignal;
    private final PrintDocumentAdapter.WriteResultCallback callback;
    private final PageRange[] pageRanges;
    public final SparseIntArray pageIndexes = new SparseIntArray();

    public PdfWriteTask(PdfPrintAdapter adapter, CancellationSignal cancellationSignal, PageRange[] pageRanges,
                        ParcelFileDescriptor descriptor, PrintDocumentAdapter.WriteResultCallback callback) {
        this.adapter = adapter;
        this.cancellationSignal = cancellationSignal;
        this.pageRanges = pageRanges;
        this.descriptor = descriptor;
        this.callback = callback;
        // Page size and margins come from the attributes the adapter saved during onLayout.
        this.pdfDocument = new PrintedPdfDocument(adapter.activity, adapter.printAttributes);
    }

    @Override
    public void onPreExecute() {
        cancellationSignal.setOnCancelListener(new PdfWriteCancelListener(this));
        for (int i = 0; i < adapter.pageCount; i++) {
            if (isCancelled()) {
                return;
            }
            if (adapter.containsPage(pageRanges, i)) {
                // Maps write order to source page; for ranges 2-3 of five pages it holds 0→2 and
                // 1→3, which buildPageRanges turns back into 2-3.
                final int writtenPageIndex = pageIndexes.size();
                pageIndexes.append(writtenPageIndex, i);
                // The source index is the PDF page number, and the bitmap is drawn with a matrix
                // built from its size and the page's content rectangle.
                PdfDocument.Page page = pdfDocument.startPage(i);
                RectF content = new RectF(page.getInfo().getContentRect());
                Bitmap bitmap = adapter.bitmaps.get(i);
                Matrix matrix = Utils.getMatrix(bitmap.getWidth(), bitmap.getHeight(),
                        content, 1);
                page.getCanvas().drawBitmap(bitmap, matrix, null);
                pdfDocument.finishPage(page);
            }
        }
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            pdfDocument.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
            // 2 and 1 are the same success and failure codes the adapter's layout task uses.
            return 2;
        } catch (IOException e) {
            return 1;
        }
    }

    @Override
    public void onCancelled(Integer state) {
        callback.onWriteCancelled();
        pdfDocument.close();
    }

    @Override
    public void onPostExecute(Integer state) {
        switch (state) {
            case 2:
                PageRange[] ranges = adapter.buildPageRanges(pageIndexes);
                callback.onWriteFinished(ranges);
                break;
            case 1:
                callback.onWriteFailed(null);
                break;
        }
        // Closed after either outcome; any other state reports nothing to the callback.
        pdfDocument.close();
    }
}
