/*
 * Shows one PDF page at a time. loadPage renders the chosen page of mFilePath with the platform
 * PdfRenderer into a white bitmap DEFAULT_WIDTH wide, and draw paints it through the shape matrix,
 * then that page's pens. mPens holds one pen list per page. A page change only sets loadOffice, so
 * rendering can wait for the next draw. Saving stores the path, the page index and each pen by
 * class name, and reading re-creates the pens reflectively.
 */
package org.caldavan.paint.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF document on the board: one page shown at a time, rendered DEFAULT_WIDTH wide, with the
 * pens written on each page. Saved with its file path, the shown page and every page's pens.
 */
public class PdfMaterial extends OfficeMaterial {
    /**
     * Zero-based shown page; setPageIndex stores any value, and loadPage clamps it.
     */
    public int pageIndex;
    /**
     * After readObject this is the number of saved pen lists until the next load replaces it with
     * the document's count.
     */
    public int pageCount;

    public PdfMaterial(PanelManager panelManager) {
        super(panelManager);
    }

    @Override
    public void addPen(Pen pen) {
        addPen(getPageIndex(), pen);
    }

    /** The page is rendered now, or on the next draw when putInQueue. */
    @Override
    public void setPageIndex(int index, boolean putInQueue) {
        pageIndex = index;
        // The flag is set in both cases and loadPage clears it, so with putInQueue the next
        // drawWithoutPens renders the page.
        loadOffice = true;
        if (!putInQueue) loadPage();
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix sm) {
        drawWithoutPens(canvas, sm);
        // A page without a pen list, for example before the first load, draws only the bitmap.
        if (pageIndex >= 0 && pageIndex < mPens.size()) {
            for (Pen p : mPens.get(pageIndex)) {
                p.draw(canvas, sm);
            }
        }
    }

    @Override
    public void drawWithoutPens(Canvas canvas, ShapeMatrix sm) {
        if (loadOffice) loadPage();
        Bitmap b = getBitmap() != null ? getBitmap() : tmpBitmap;
        if (b != null) canvas.drawBitmap(b, getMatrix(sm), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** Renders the shown page of mFilePath; the page count comes from the document. */
    public synchronized void loadPage() {
        // Cleared first, so a missing file or a failed render is not retried on every draw.
        loadOffice = false;
        if (mFilePath == null || !new File(mFilePath).canRead()) return;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(mFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            // mPens is padded below so each page has a pen list and indexing by page stays in
            // range.
            pageCount = renderer.getPageCount();
            while (mPens.size() < pageCount) mPens.add(new ArrayList<>());
            // Clamped high first, then low: index 7 in a five-page file becomes 4, and an empty
            // file ends at 0 and opens no page.
            if (pageIndex >= pageCount) pageIndex = pageCount - 1;
            if (pageIndex < 0) pageIndex = 0;
            if (pageCount > 0) {
                try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                    // A page half as wide as DEFAULT_WIDTH gets scale 2, so its height doubles too
                    // and the aspect ratio holds.
                    float scale = DEFAULT_WIDTH / (float) page.getWidth();
                    // The height is truncated and kept at least 1, since a bitmap cannot have zero
                    // height.
                    Bitmap b = Bitmap.createBitmap(DEFAULT_WIDTH, Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    // Rendering draws over the existing pixels, so transparent page areas show
                    // this white.
                    b.eraseColor(Color.WHITE);
                    page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmap = b;
                    width = b.getWidth();
                    height = b.getHeight();
                    initDone = true;
                }
            }
        } catch (Exception e) {
            XLog.error("office page render failed: " + e);
        }
    }

    @Override
    public boolean readObject(DataReader reader) throws IOException {
        // Fields are read in exactly the order writeObject writes them.
        super.readObject(reader);
        byte[] buffer = new byte[4];
        mFilePath = Utils.readInputStreamString(reader);
        pageIndex = Utils.readInputStreamInt(reader, buffer);
        pageCount = Utils.readInputStreamInt(reader, buffer);
        mPens.clear();
        PanelManager pm = getPanelManager();
        for (int i = 0; i < pageCount; i++) {
            List<Pen> pens = new ArrayList<>();
            int n = Utils.readInputStreamInt(reader, buffer);
            for (int j = 0; j < n; j++) {
                String name = Utils.readInputStreamString(reader);
                try {
                    // Each pen class needs a constructor taking a PanelManager; a missing class or
                    // constructor becomes an IOException naming the class.
                    Pen pen = (Pen) Class.forName(name).getDeclaredConstructor(PanelManager.class).newInstance(pm);
                    pen.readObject(reader);
                    pens.add(pen);
                } catch (ReflectiveOperationException e) {
                    throw new IOException("office pen " + name, e);
                }
            }
            mPens.add(pens);
        }
        loadOffice = true;
        return true;
    }

    @Override
    public boolean writeObject(DataWriter writer) throws IOException {
        super.writeObject(writer);
        Utils.writeOutputStreamString(writer, mFilePath == null ? "" : mFilePath);
        writer.write(Utils.intToByteArray(pageIndex));
        // The stored count is the number of pen lists, which readObject then reads back as
        // pageCount.
        writer.write(Utils.intToByteArray(mPens.size()));
        for (List<Pen> pens : mPens) {
            writer.write(Utils.intToByteArray(pens.size()));
            for (Pen pen : pens) {
                Utils.writeOutputStreamString(writer, pen.getClass().getName());
                pen.writeObject(writer);
            }
        }
        return true;
    }
}
