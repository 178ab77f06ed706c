/*
 * Wraps one c_2 document, taking its page count, pages, links and outline from it. getCachedPage
 * keeps one e_2 per index in a map under that map's lock, and close clears the map before closing
 * the c_2.
 */
package z4;

import app.note.Document;
import app.note.PageRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the not-served native PDF binding (PDFium): app.note.Document over a c_2 document. */
public final class DocumentImpl extends Document {
    private final c_2 pdf;
    private final String path;
    private final Map<Integer, e_2> cache = new HashMap<>();
    private volatile boolean loaded = true;

    private DocumentImpl(String path, c_2 pdf) {
        this.path = path;
        this.pdf = pdf;
    }

    public static Document open(String path, String password) throws IOException {
        return new DocumentImpl(path, c_2.b(path, password));
    }

    @Override
    public void close() {
        loaded = false;
        synchronized (cache) {
            cache.clear();
        }
        pdf.a();
    }

    @Override
    public int getPageCount() {
        return pdf.e();
    }

    @Override
    public PageRenderer getPage(int index) {
        return index < 0 || index >= getPageCount() ? null : pdf.j(index);
    }

    @Override
    public PageRenderer getCachedPage(int index) {
        synchronized (cache) {
            e_2 page = cache.get(index);
            if (page == null && index >= 0 && index < getPageCount()) {
                page = pdf.j(index);
                cache.put(index, page);
            }
            return page;
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public List<DocumentLink> getLinks() {
        List<DocumentLink> list = new ArrayList<>();
        for (int i = 0; i < getPageCount(); i++) {
            list.addAll(pdf.links(i));
        }
        return list;
    }

    /** Pages stay in the cache until the document closes. */
    @Override
    public void bindPage(PageRenderer page) {
    }

    @Override
    public void releaseAll() {
        synchronized (cache) {
            cache.clear();
        }
    }

    @Override
    public List<a_2> getOutline() {
        return pdf.outline();
    }
}
