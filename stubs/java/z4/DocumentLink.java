package z4;

import android.graphics.RectF;

/** Stand-in for the not-served native PDF binding: a link on a page, in page pixels. */
public final class DocumentLink {
    public final int pageIndex;
    public final RectF bounds;
    /** URI, or null for a link inside the document. */
    public final String uri;
    /** Target page index, or -1. */
    public final int destPage;

    public DocumentLink(int pageIndex, RectF bounds, String uri, int destPage) {
        this.pageIndex = pageIndex;
        this.bounds = bounds;
        this.uri = uri;
        this.destPage = destPage;
    }
}
