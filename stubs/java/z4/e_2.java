package z4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import app.note.PageRenderer;
import link.TextLink;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the not-served native PDF binding (PDFium): one page of a c_2 document, rendered by PDFBox.
 * Sizes are in pixels at the density given to PdfiumCore.
 */
public final class e_2 extends PageRenderer {
    private final c_2 doc;
    private final int index;
    private final float scale;
    private final int width;
    private final int height;
    private RectF[] chars;
    private final List<RectF> rects = new ArrayList<>();

    e_2(c_2 doc, int index) {
        this.doc = doc;
        this.index = index;
        this.scale = c_2.pixelsPerPoint();
        synchronized (doc) {
            PDPage page = doc.doc.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = Math.round((turned ? box.getHeight() : box.getWidth()) * scale);
            height = Math.round((turned ? box.getWidth() : box.getHeight()) * scale);
        }
    }

    /** Width in pixels. */
    public int i() {
        return width;
    }

    /** Height in pixels. */
    public int d() {
        return height;
    }

    /**
     * Draws the page over the bitmap; matrix maps page pixels to bitmap pixels, clip (bitmap pixels, null for
     * the whole bitmap) limits the drawing. Flag 1 draws annotations too.
     */
    public void u(Bitmap bitmap, Rect clip, Matrix matrix, int flags) {
        Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (clip != null && !r.intersect(clip) || r.isEmpty()) {
            return;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        BufferedImage image = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // PDFBox clears the page with the background colour: transparent, so the page draws over the bitmap as PDFium does
        g.setBackground(new java.awt.Color(0, 0, 0, 0));
        g.translate(-r.left, -r.top);
        g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y],
                v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        try {
            synchronized (doc) {
                doc.renderer.setAnnotationsFilter(a -> (flags & 1) != 0);
                doc.renderer.renderPageToGraphics(index, g, scale);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, r.width(), r.height(), null, 0, r.width());
        Bitmap part = Bitmap.createBitmap(pixels, r.width(), r.height(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(part, r.left, r.top, null);
        part.recycle();
    }

    List<DocumentLink> links() {
        return doc.links(index);
    }

    @Override
    public int getPageType() {
        return 0;
    }

    @Override
    public int getZoomLevel() {
        return width;
    }

    private RectF[] chars() {
        if (chars == null) {
            chars = doc.chars(index);
        }
        return chars;
    }

    /** A box in page pixels as on the page drawn w x h. */
    private RectF scaled(RectF r, double w, double h) {
        return r == null ? new RectF() : new RectF((float) (r.left * w / width), (float) (r.top * h / height),
                (float) (r.right * w / width), (float) (r.bottom * h / height));
    }

    /** Counts the line boxes over count characters from start (as PDFium's CountRects); getTileBounds gives each. */
    @Override
    public int getTileIndex(int start, int count) {
        RectF[] c = chars();
        rects.clear();
        RectF line = null;
        for (int k = Math.max(start, 0); k < Math.min(start + count, c.length); k++) {
            RectF r = c[k];
            if (r == null) {
                continue;
            }
            if (line != null && r.top < line.bottom && r.bottom > line.top) {
                line.union(r);
            } else {
                line = new RectF(r);
                rects.add(line);
            }
        }
        return rects.size();
    }

    /** The character at (x, y) on the page drawn pageWidth x pageHeight, else the nearest within the tolerances; -1 if none. */
    @Override
    public int hitTestIndex(double pageWidth, double pageHeight, double x, double y, double xTolerance, double yTolerance) {
        RectF[] c = chars();
        double px = x * width / pageWidth;
        double py = y * height / pageHeight;
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int k = 0; k < c.length; k++) {
            RectF r = c[k];
            if (r == null) {
                continue;
            }
            double dx = Math.max(0, Math.max(r.left - px, px - r.right));
            double dy = Math.max(0, Math.max(r.top - py, py - r.bottom));
            if (dx <= xTolerance && dy <= yTolerance && dx + dy < nearest) {
                best = k;
                nearest = dx + dy;
            }
        }
        return best;
    }

    /** The box of character i on the page drawn w x h. */
    @Override
    public RectF getBoundsForPage(int i, double w, double h) {
        RectF[] c = chars();
        return scaled(i >= 0 && i < c.length ? c[i] : null, w, h);
    }

    /** Line box i of the last getTileIndex, on the page drawn w x h. */
    @Override
    public RectF getTileBounds(int i, int w, int h) {
        return scaled(i >= 0 && i < rects.size() ? rects.get(i) : null, w, h);
    }

    @Override
    public int getTileCount() {
        return height;
    }

    @Override
    public List<TextLink> getLayers() {
        List<TextLink> list = new ArrayList<>();
        for (DocumentLink link : links()) {
            list.add(new TextLink(link.bounds, link.uri, link.destPage));
        }
        return list;
    }

    @Override
    public String getDocumentId() {
        return doc.text(index);
    }

    @Override
    public void drawTile(Bitmap canvas, Rect tileRect, Matrix matrix, boolean isEink) {
        u(canvas, tileRect, matrix, isEink ? 1 : 0);
    }
}
