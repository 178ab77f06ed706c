/*
 * Holds the in-memory state of one open note: its info, pages, loaded pages, operation documents,
 * current page and pending highlight links. releaseAll tears this state down.
 */
package app.note;

import app.ocr.HighlightSet;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PdfCatalog;

import java.util.ArrayList;
import java.util.List;

public class NoteSession {
    public PdfCatalog pdfCatalog;
    public NoteInfo noteInfo = new NoteInfo();
    public List<Page> pages = new ArrayList();
    public List<Document> operations = new ArrayList();
    public List<Page> loadedPages = new ArrayList();
    public int currentPage;
    public String name = "";
    public String remark = "";
    public String noteUuid;
    public String notePath = "";
    public boolean modified = false;
    public boolean visible = true;
    public long lastModified = 0;
    public int version = 0;
    public List<HighlightSet.HighlightGroup> pendingLinks = new ArrayList<HighlightSet.HighlightGroup>();

    /**
     * Each page discards its changes and is detached from its note info before the lists are
     * cleared; only the first Document in operations is closed.
     */
    public void releaseAll() {
        for (Page page : this.pages) {
            page.discardChanges();
            page.setNoteInfo(null);
        }
        this.pages.clear();
        if (this.operations.size() > 0) {
            this.operations.get(0).close();
        }
        this.operations.clear();
        this.loadedPages.clear();
    }
}
