/*
 * Loads a PDF through PDFBox, turning a wrong password into PdfPasswordException. It answers page
 * count, outline, links, page text and per-character boxes under this object's lock, which e_2
 * also takes while rendering. Link and character geometry is scaled from PDF points by
 * pixelsPerPoint. Link bounds and the character boxes from chars have their origin at the top
 * left.
 */
package z4;

import android.graphics.RectF;

import com.britefen.pdf.PdfiumCore;

import app.pdf.PdfPasswordException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the not-served native PDF binding (PDFium): an opened PDF document, backed by PDFBox.
 * Page sizes are in pixels at the density given to PdfiumCore. Calls on one document are serialised.
 */
public final class c_2 {
    final PDDocument doc;
    final PDFRenderer renderer;

    private c_2(PDDocument doc) {
        this.doc = doc;
        this.renderer = new PDFRenderer(doc);
    }

    /** Opens a PDF file; a missing or wrong password throws PdfPasswordException. */
    public static c_2 b(String path) throws IOException {
        return b(path, null);
    }

    public static c_2 b(String path, String password) throws IOException {
        try {
            return new c_2(Loader.loadPDF(new File(path), password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage(), e);
        }
    }

    /** Page count. */
    public synchronized int e() {
        return doc.getNumberOfPages();
    }

    /** Opens page i (0-based). */
    public e_2 j(int i) {
        return new e_2(this, i);
    }

    /** Closes a page opened by j. */
    public void k(e_2 page) {
    }

    /** Closes the document. */
    public synchronized void a() {
        try {
            doc.close();
        } catch (IOException ignored) {
        }
    }

    /** Pixels per PDF point (1/72 inch). */
    static float pixelsPerPoint() {
        return PdfiumCore.b.dpi() / 72f;
    }

    /** The outline (bookmarks), top level first. */
    public synchronized List<a_2> outline() {
        List<a_2> list = new ArrayList<>();
        PDOutlineNode root = doc.getDocumentCatalog().getDocumentOutline();
        if (root != null) {
            addChildren(root, list);
        }
        return list;
    }

    private void addChildren(PDOutlineNode node, List<a_2> out) {
        for (PDOutlineItem item : node.children()) {
            long page = -1;
            try {
                PDPage target = item.findDestinationPage(doc);
                if (target != null) {
                    page = doc.getPages().indexOf(target);
                }
            } catch (IOException ignored) {
            }
            a_2 entry = new a_2(item.getTitle(), page);
            addChildren(item, entry.children);
            out.add(entry);
        }
    }

    /** The links of page i, with bounds in page pixels (origin top left). */
    synchronized List<DocumentLink> links(int i) {
        List<DocumentLink> list = new ArrayList<>();
        try {
            PDPage page = doc.getPage(i);
            PDRectangle box = page.getCropBox();
            float s = pixelsPerPoint();
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                RectF bounds = new RectF((r.getLowerLeftX() - box.getLowerLeftX()) * s, (box.getUpperRightY() - r.getUpperRightY()) * s,
                        (r.getUpperRightX() - box.getLowerLeftX()) * s, (box.getUpperRightY() - r.getLowerLeftY()) * s);
                PDAction action = link.getAction();
                PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                int destPage = dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
                list.add(new DocumentLink(i, bounds, uri, destPage));
            }
        } catch (IOException ignored) {
        }
        return list;
    }

    /** The text of page i. */
    synchronized String text(int i) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(i + 1);
            stripper.setEndPage(i + 1);
            String text = stripper.getText(doc);
            // a page without text (a scan) has none, as PDFium answers
            return text.trim().isEmpty() ? "" : text;
        } catch (IOException e) {
            return "";
        }
    }

    /** The box of each character of text(i), in page pixels (origin top left); null for the breaks PDFBox adds. */
    synchronized RectF[] chars(int i) {
        StringWriter out = new StringWriter();
        List<RectF> boxes = new ArrayList<>();
        float s = pixelsPerPoint();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) throws IOException {
                while (boxes.size() < out.getBuffer().length()) {
                    boxes.add(null);
                }
                for (int k = 0; k < text.length() && !positions.isEmpty(); k++) {
                    TextPosition p = positions.get(Math.min(k * positions.size() / text.length(), positions.size() - 1));
                    boxes.add(new RectF(p.getXDirAdj() * s, (p.getYDirAdj() - p.getHeightDir()) * s,
                            (p.getXDirAdj() + p.getWidthDirAdj()) * s, p.getYDirAdj() * s));
                }
                super.writeString(text, positions);
            }
        };
        stripper.setStartPage(i + 1);
        stripper.setEndPage(i + 1);
        try {
            stripper.writeText(doc, out);
        } catch (IOException e) {
            return new RectF[0];
        }
        while (boxes.size() < out.getBuffer().length()) {
            boxes.add(null);
        }
        return boxes.toArray(new RectF[0]);
    }
}
