package com.britefen.pdf;

/** Stand-in for the not-served native PDFium binding: holds the screen density pages are sized for. */
public final class PdfiumCore {
    public static final PdfiumCore b = new PdfiumCore();
    private volatile int dpi = 72;

    /** Sets the density (dots per inch) at which page sizes are reported. */
    public void c(int densityDpi) {
        if (densityDpi > 0) {
            dpi = densityDpi;
        }
    }

    public int dpi() {
        return dpi;
    }
}
