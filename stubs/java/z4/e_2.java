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

    @Override
    public int getTileIndex(int tileX, int tileY) {
        return -1;
    }

    @Override
    public int hitTestIndex(double x, double y, double offsetX, double offsetY, double scale, double rotation) {
        return -1;
    }

    @Override
    public RectF getBoundsForPage(int pageIndex, double width, double height) {
        return new RectF(0, 0, (float) width, (float) height);
    }

    @Override
    public RectF getTileBounds(int tileIndex, int tileX, int tileY) {
        return new RectF(0, 0, width, height);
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
