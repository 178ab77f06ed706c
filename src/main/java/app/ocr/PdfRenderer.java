/*
 * Renders pages of an opened PDF Document into bitmaps for the note panel and writes notes out as
 * PDF files. On-screen drawing goes through drawPageRegion or drawPage, which choose between a
 * preview held in bitmapCache, a JPEG under PDF_CACHE_DIR, a tiled draw or a direct draw.
 * Thumbnails come from thumbnailCache or from files written by processRenderTask, which runs
 * either on the caller's thread or on one RenderThread fed by renderQueue and woken by
 * renderSignal. Static state is shared by all instances: loadingPaths keeps one render per cache
 * file, and the background thread waits on activeRenders. exportPdf picks one of three export
 * routes.
 */
package app.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.PdfCatalog;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import app.note.BackgroundRenderer2;
import app.note.Document;
import app.note.NotePathUtils;
import app.note.NoteSession;
import app.note.PageOperator;
import app.note.PageRenderer;
import app.outline.PdfOutlineWriter;


import z4.a_2;

/**
 * Instance fields belong to one panel's renderer, while the static fields below are shared by
 * every instance and every thread, so changing one static flag affects all open panels.
 */
public class PdfRenderer {
    /**
     * Initial pageWidth for each instance. setPageWidth caps later values at maxWidth, so this
     * 1400 only lasts until the first call, after which pageWidth is at most 900.
     */
    public static int defaultWidth;
    public static int maxWidth;
    /**
     * Long-side pixel size of thumbnails and part of their file names ('-450-' plus the document
     * page index). Files written under an earlier value are no longer found by hasCachedFile or
     * getCachedPageBitmap.
     */
    public static int thumbnailSize;
    /**
     * Cache file paths that processRenderTask is rendering now. It locks on this list and returns
     * at once when the path is already present, so a file isn't rendered twice at the same time.
     * It removes the path on each return path and on any Exception.
     */
    public static List<String> loadingPaths;
    /**
     * Document paths whose renders were judged slow. Once a path is listed, drawPageRegion treats
     * every later render of that document as slow and uses the part file or tiled drawing.
     */
    public static List<String> slowPaths;
    /**
     * Number of on-screen renders in progress, raised by renderPdfPage, drawPageRegion and the
     * increment helper. RenderThread sleeps while it is above zero before taking the next queued
     * task.
     */
    public static AtomicInteger activeRenders;
    /**
     * True while drawPageRegion draws tiles. After each tile, processRenderTask's tiled loop
     * sleeps in 5 ms steps until this is false again, so background thumbnails yield to the
     * screen.
     */
    public static boolean renderingParts;
    public static HashMap<String, Integer> pathToDocIndex;
    public static HashMap<Integer, Integer> docIndexToPage;
    /**
     * File name tried in the parent of the page's resource directory when processRenderTask finds
     * neither task.path nor that directory on disk.
     */
    public static String fallbackPdfName;
    /**
     * Read while materials are stamped: when it is set, savePdfPages turns page background colours
     * grey and inverted. savePdfFixedPages clears it for document and image pages and restores it
     * after each page, and exportPdf resets it to false when it finishes.
     */
    public static boolean savingPdf;
    /**
     * Document paths whose part-file render is already queued on Utils.runInOneThread.
     * drawPageRegion adds a path under this list's lock, and renderPreviewToFile removes it once
     * its render returns.
     */
    public static List<String> pendingRenderPaths;
    /**
     * Cleared for the whole of exportPageImagesToPdf. While true, renderBackgroundBitmap passes
     * each new bitmap to cacheBitmapAndRecycle; while false, drawPage schedules the background
     * bitmap's recycling itself.
     */
    public boolean recycleAllowed = true;
    public List<RenderRequest> queuedPages;
    public List<CacheEntry> bitmapCache;
    /**
     * Thumbnails keyed by their full cache file path ('<cache
     * dir>/<name>-<thumbnailSize>-<docIndex>'), limited by thumbnailCacheLimit and guarded by
     * locking on the list itself.
     */
    public List<CacheEntry> thumbnailCache;
    /**
     * Start at 5 thumbnails and 3 previews; setCacheLimit replaces both with values derived from
     * one argument.
     */
    public int thumbnailCacheLimit;
    public int bitmapCacheLimit;
    /**
     * Only used to build the file name that prefetchPageIfMissing checks before asking for a
     * thumbnail.
     */
    public int pageWidth;
    public Boolean busy;
    /**
     * Tasks waiting for RenderThread; additions and removals lock this list. enqueueRender
     * appends, and the thread takes a visible page first, otherwise the most recently added task.
     */
    public List<RenderTask> renderQueue;
    /**
     * Created and started by the first asynchronous enqueueRender; finalize sets it back to null.
     */
    public RenderThread renderThread;
    /**
     * Together with renderSignal this stops and wakes RenderThread. Each enqueue releases one
     * permit, and the thread takes one permit and then drains the whole queue. finalize sets this
     * flag and releases a permit, so a waiting thread leaves its loop.
     */
    public boolean released;
    public Semaphore renderSignal;
    /**
     * Document page index and path of the last renderPreviewBitmap call, also used as that
     * method's lock. A repeated call for the same page only returns an existing cached bitmap and
     * never renders.
     */
    public CacheKey lastRenderKey;
    /**
     * Milliseconds taken by the last drawPageRegion call that wasn't on the slow route; 0 means no
     * render has been timed yet for the current document. It is compared against 200 for the touch
     * and disk-cache decisions and against 600 for the slow route.
     */
    public long lastRenderTime;
    /**
     * Count of consecutive drawPageRegion calls that started after a render above 600 ms; the
     * first faster one resets it to 0.
     */
    public int slowRenderCount;
    /**
     * Upper bounds for preview width, as multiples of the panel width: zoomLimit for ordinary
     * pages and wideZoomLimit for pages taller than three widths. With a 1080 px panel they give
     * 2160 and 2484 px.
     */
    public float zoomLimit;
    public float wideZoomLimit;
    /**
     * A cached preview that reaches at least this fraction of the on-screen page width is drawn
     * instead of rendering again; 0.96 accepts a 960 px bitmap for a 1000 px wide page area.
     */
    public float fullWidthRatio;
    /**
     * Cap on preview size in pixels for pages that aren't tall; tall pages are only bounded by
     * wideZoomLimit.
     */
    public int maxBitmapSize;
    /**
     * Document drawn by the last drawPageRegion call. A different document resets lastRenderTime,
     * so timings from one PDF don't steer another.
     */
    public Document currentDocument;
    public PanelManager panel;

    /**
     * Time the class was loaded. deleteOldCache keeps TEMP_DIR entries modified at or after it.
     * Static initializers run in textual order, so this is set before the static block below
     * starts that cleanup.
     */
    private static final long LOAD_TIME = System.currentTimeMillis();

    static {
        // Starts deleteOldCache through Utils.runInNewThread as soon as the class loads, before
        // any instance exists.
        Utils.runInNewThread(3000, obj -> cleanCacheInBackground(obj));
        defaultWidth = 1400;
        maxWidth = 900;
        thumbnailSize = 450;
        loadingPaths = new ArrayList<>();
        slowPaths = new ArrayList<>();
        activeRenders = new AtomicInteger(0);
        renderingParts = false;
        pathToDocIndex = new HashMap<>();
        docIndexToPage = new HashMap<>();
        fallbackPdfName = "";
        savingPdf = false;
        pendingRenderPaths = new ArrayList<>();
    }

    /**
     * Binds the renderer to one PanelManager, from which pages, documents, screen size and
     * geometry are read. No thread starts here; RenderThread is created by the first asynchronous
     * enqueueRender.
     */
    public PdfRenderer(PanelManager panelManager) {
        this.queuedPages = new ArrayList<>();
        this.bitmapCache = new ArrayList<>();
        this.thumbnailCache = new ArrayList<>();
        this.thumbnailCacheLimit = 5;
        this.bitmapCacheLimit = 3;
        this.busy = Boolean.FALSE;
        this.renderQueue = new ArrayList<>();
        this.renderThread = null;
        this.released = false;
        this.renderSignal = new Semaphore(0);
        this.lastRenderKey = new CacheKey();
        this.lastRenderTime = 0L;
        this.slowRenderCount = 0;
        this.zoomLimit = 2.0f;
        this.wideZoomLimit = 2.3f;
        this.fullWidthRatio = 0.96f;
        this.maxBitmapSize = 4096;
        this.currentDocument = null;
        this.panel = panelManager;
        this.pageWidth = defaultWidth;
    }

    /**
     * Base of every disk cache name: PDF_CACHE_DIR plus the name from getBaseName. Callers pass
     * FileUtils.getFileName(path) and append '-M-<docIndex>' for previews, '-M-<docIndex>-a' for
     * part files or '-<size>-<docIndex>' for thumbnails, so the same PDF file name in two folders
     * shares cache files.
     */
    public static String cachePath(String str) {
        String baseName = getBaseName(str);
        return PanelManager.PDF_CACHE_DIR + "/" + baseName;
    }

    /**
     * One of several lambda targets for Utils thread helpers; the obj argument is unused. Each
     * skips a bitmap that another path has already recycled, so the same bitmap may be scheduled
     * from more than one place.
     */
    public static void recycleQuietly(Bitmap bitmap, Object obj) throws Exception {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycleIfIdle(Bitmap bitmap, Object obj) throws Exception {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Called from renderPreviewBitmap on Utils.runInOneThread while the same bitmap is already
     * cached and returned. A recycled bitmap is not written, and any failure in the write or the
     * rename is swallowed.
     */
    public static void saveBitmapAtomically(Bitmap bitmap, String str, Object obj) throws Exception {
        try {
            if (!bitmap.isRecycled()) {
                // write to a temporary file first, then move it into place
                BitmapUtils.saveBitmapToFile(bitmap, str + "tmp", Bitmap.CompressFormat.JPEG);
                FileUtils.renameOrMoveFile(new File(str + "tmp"), new File(str));
            }
        } catch (Exception e) {
        }
    }

    public static void recycleNow(Bitmap bitmap, Object obj) throws Exception {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Holds the bitmap's monitor, the same lock cacheBitmapAndRecycle uses, so this recycle can't
     * run while the bitmap is being handed to PageBitmapCache.
     */
    public static void recycleSynchronized(Bitmap bitmap, Object obj) throws Exception {
        synchronized (bitmap) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Stores a finished background render in the PageBitmapCache built from path, page index,
     * matrix and panel size, which renderBackgroundBitmap checks first. The put holds the bitmap's
     * lock, and the recycling queued afterwards goes through recycleSynchronized, which takes the
     * same lock.
     */
    public static void cacheBitmapAndRecycle(Bitmap bitmap, PageBitmapCache pageBitmapCache, Object obj) throws Exception {
        synchronized (bitmap) {
            if (!bitmap.isRecycled()) {
                pageBitmapCache.put(bitmap, true);
            }
        }
        Utils.runInComputationThread(20000L, obj2 -> recycleSynchronized(bitmap, obj2));
    }

    /**
     * Body of the thread that getCachedPageBitmap starts when it may not block. The trailing false
     * makes renderToFile run processRenderTask synchronously on that thread instead of queueing
     * it.
     */
    private void renderPageInBackground(Document document, String str, Page page, String str2, int i, boolean z, Object obj)
            throws Exception {
        loadOrRenderBitmap(document, str, page, str2, i, z, false);
    }

    public static void recycleCachedBitmap(Bitmap bitmap, Object obj) throws Exception {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycleThumbnail(Bitmap bitmap, Object obj) throws Exception {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Runs on Utils.runInOneThread for drawPageRegion's slow route. It first makes sure the '-M-'
     * preview is in bitmapCache, rendering it synchronously at size/2 (2000 px on the long side
     * for the 4000 passed in). It then renders the part file at partSize, saves it as JPEG and
     * frees the bitmap.
     */
    private void renderPreviewToFile(String path, int pageIndex, int docIndex, Document document, Page page, float size,
            String partPath, int partSize, Object obj) throws Exception {
        if (getCachedBitmap(path, pageIndex) == null) {
            String key = FileUtils.getFileName(path) + "-M-" + docIndex;
            cacheBitmap(enqueueRender(document, path, page, docIndex, cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex, (int) (size / 2.0F), false, false, true), path,
                    page, key, docIndex);
        }
        Bitmap bitmap = enqueueRender(document, path, page, docIndex, partPath, partSize, false, false, true);
        // Cleared whether or not the render produced a bitmap, so a later drawPageRegion may queue
        // this path again if partPath still doesn't exist.
        pendingRenderPaths.remove(path);
        if (bitmap != null && !bitmap.isRecycled()) {
            BitmapUtils.saveBitmapToJpegFile(bitmap, partPath);
            bitmap.recycle();
        }
    }

    /**
     * Lambda target for the static initializer's cleanup; obj is unused.
     */
    public static void cleanCacheInBackground(Object obj) throws Exception {
        deleteOldCache();
    }

    /**
     * Paired with decrementRenderCount around work that RenderThread should wait for. An increment
     * without its decrement keeps the thread waiting up to its retry limit before every task.
     */
    public static void incrementRenderCount() {
        activeRenders.incrementAndGet();
    }

    /**
     * Concatenates the PDFs into str in list order by importing every page of each file. The
     * output starts with the size of the first file's first page, so list must hold at least one
     * readable PDF; exportPdf passes its batch part files here.
     */
    public static void mergePdfFiles(List<String> list, String str) throws IOException, DocumentException {
        int i = 0;
        com.lowagie.text.Document writer = new com.lowagie.text.Document(new PdfReader(list.get(0)).getPageSize(1));
        PdfCopy copy = new PdfCopy(writer, new FileOutputStream(str));
        writer.open();
        for (; i < list.size(); i++) {
            PdfReader pdfReader = new PdfReader(list.get(i), null);
            int size = pdfReader.getNumberOfPages();
            for (int i2 = 1; i2 <= size; i2++) {
                writer.newPage();
                copy.addPage(copy.getImportedPage(pdfReader, i2));
            }
        }
        writer.close();
    }

    /**
     * Static and synchronized, so opening documents is serialised on the class object across all
     * instances and threads.
     */
    public static synchronized Document openDocument(File file, String str) throws IOException {
        return Document.Companion.open(file, str);
    }

    /**
     * Copies each child's c() into title and b() into page, recursing into that child whenever its
     * d() is true, so the PdfCatalog tree follows the bookmark tree to any depth.
     */
    public static void addCatalogChildren(PdfCatalog catalog, a_2 bookmark) {
        for (a_2 child : bookmark.a()) {
            PdfCatalog childCatalog = new PdfCatalog();
            childCatalog.title = child.c();
            childCatalog.page = (int) child.b();
            if (child.d()) {
                addCatalogChildren(childCatalog, child);
            }
            catalog.kids.add(childCatalog);
        }
    }

    public static String getBaseName(String str) {
        return FileUtils.getFileNameWithoutSuffix(str);
    }

    /**
     * Builds the root PdfCatalog from the document's outline. The root itself gets no title or
     * page here and holds one kid per top-level entry, each filled the same way addCatalogChildren
     * fills children.
     */
    public static PdfCatalog buildCatalog(Document document) {
        PdfCatalog catalog = new PdfCatalog();
        for (a_2 bookmark : document.getOutline()) {
            PdfCatalog childCatalog = new PdfCatalog();
            childCatalog.title = bookmark.c();
            childCatalog.page = (int) bookmark.b();
            if (bookmark.d()) {
                addCatalogChildren(childCatalog, bookmark);
            }
            catalog.kids.add(childCatalog);
        }
        return catalog;
    }

    /**
     * Must follow each incrementRenderCount, or RenderThread keeps waiting on activeRenders.
     */
    public static void decrementRenderCount() {
        activeRenders.decrementAndGet();
    }

    /**
     * Draws one document page into a new bitmap of exactly width×height, stretching each axis
     * separately: a 600×800 page drawn into 300×300 gets x scale 0.5 and y scale 0.375. Returns
     * null for a null document, a non-positive size or any failure. Once the counter has been
     * raised, the finally block lowers it and hands the page back on every return.
     */
    public static Bitmap renderPdfPage(Document document, int index, int width, int height) {
        if (document == null || width <= 0 || height <= 0) {
            return null;
        }
        PageRenderer pageRenderer = null;
        activeRenders.addAndGet(1);
        try {
            try {
                pageRenderer = document.getCachedPage(index);
            } catch (Exception e) {
                XLog.error("renderPdf", e);
                return null;
            }
            // Page size as this class reads it throughout: getZoomLevel() as the width and
            // getTileCount() as the height.
            int pdfWidth = pageRenderer.getZoomLevel();
            int pdfHeight = pageRenderer.getTileCount();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            // Filled with NotePathUtils.noColor first, so areas that drawTile leaves untouched
            // keep that colour instead of the transparent default of a new ARGB bitmap.
            canvas.drawColor(NotePathUtils.noColor);
            Matrix matrix = new Matrix();
            matrix.preScale((float) width / pdfWidth, (float) height / pdfHeight);
            pageRenderer.drawTile(bitmap, null, matrix, true);
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            activeRenders.decrementAndGet();
            if (pageRenderer != null) {
                document.bindPage(pageRenderer);
            }
        }
    }

    /**
     * Exports a free-form note. A one-page PDF sized from the first valid page is written to
     * TEMP_DIR and reopened with PdfStamper into str. Each page in list is then stamped as vector
     * drawing, with further pages inserted at the first page's scale. Returns false for an empty
     * list or when no index in range is found; library errors propagate to exportPdf.
     */
    public static boolean savePdfPages(String str, PanelManager manager, List<Integer> list) throws IOException, DocumentException {
        if (list.isEmpty()) {
            return false;
        }
        long startTime = Utils.currentTime();
        int firstIndex = list.get(0).intValue();
        int pageCount = manager.pageCount();
        int i = 1;
        // Finds the first in-range page index. For list [-1, 5, 2] and 4 pages, -1 fails, 5 fails
        // and 2 is taken. The search also stops once i reaches pageCount.
        while (firstIndex < 0 || firstIndex >= pageCount) {
            firstIndex = list.get(i).intValue();
            if (++i >= pageCount) {
                break;
            }
        }
        if (firstIndex < 0 || firstIndex >= pageCount) {
            return false;
        }
        String tempPath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(6) + ".pdf";
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        File tempFile = new File(tempPath);
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
            tempFile.createNewFile();
        }
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(tempPath));
        Rect pageRect = manager.getPageRect(firstIndex);
        PanelUtils.rectAddWidth(pageRect, 20);
        // Stretches the rect so it starts at the origin and reaches at least A4: a small rect away
        // from the origin, such as (100, 50, 400, 600), becomes (0, 0, A4 width, A4 height).
        if (pageRect.right < NoteInfo.A4_Page.width) {
            pageRect.right = NoteInfo.A4_Page.width;
        }
        if (pageRect.left > 0) {
            pageRect.left = 0;
        }
        if (pageRect.bottom < NoteInfo.A4_Page.height) {
            pageRect.bottom = NoteInfo.A4_Page.height;
        }
        if (pageRect.top > 0) {
            pageRect.top = 0;
        }
        document.open();
        // Scale from note pixels to PDF points, normally 0.5. A side above 24800 shrinks it: a
        // 10000×30000 rect gives heightScale 24800/30000×0.5 ≈ 0.413 and a 4133×12400 page. If the
        // width were 50000 as well, widthScale would be 24800/50000×0.413 ≈ 0.205, and the smaller
        // value wins. Every inserted page reuses this scale.
        int maxSize = (int) 24800.0F;
        float widthScale = 0.5F;
        float heightScale;
        boolean limited;
        if (pageRect.height() > maxSize) {
            heightScale = (float) maxSize / pageRect.height() * 0.5F;
            limited = true;
        } else {
            heightScale = 0.5F;
            limited = false;
        }
        if (pageRect.width() > maxSize) {
            widthScale = (float) maxSize / pageRect.width() * heightScale;
            limited = true;
        }
        float scale = limited ? Math.min(heightScale, widthScale) : heightScale;
        document.setPageSize(new Rectangle(pageRect.width() * scale, pageRect.height() * scale));
        document.newPage();
        // Marks the blank page as having content so the writer keeps it; the stamper below needs
        // page 1 to exist in the temporary file.
        writer.setPageEmpty(false);
        document.close();
        Utils.sleep(10L);
        // The temporary file only serves as a frame: its first page takes page 1's drawing, and
        // insertPage adds every later page.
        PdfReader reader = new PdfReader(tempPath, null);
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(str));
        ShapeMatrix matrix = new ShapeMatrix();
        NoteInfo noteInfo = manager.getNoteInfo();
        float margin = -20;
        float translateY;
        int pageNumber = 0;
        // pageNumber is the 1-based position in list and is counted before the null check, so it
        // names the PDF page this entry is drawn on.
        for (Integer index : list) {
            int pageIndex = index;
            pageNumber++;
            Page page = manager.getPage(pageIndex);
            if (page == null) {
                continue;
            }
            page.setNoteInfo(noteInfo);
            // Remembers whether the page was already loaded, so only pages loaded here are
            // released after drawing and pages the panel holds stay loaded.
            boolean loaded = page.isLoaded();
            if (!page.isLoaded()) {
                page.loadPage(page.getFilePath());
            }
            // Same origin and A4 stretching as the first page, followed by rectAddWidth with 60
            // where the frame used 20; the inserted PDF page size is this rect times the shared
            // scale.
            Rect rect = manager.getPageRect(pageIndex);
            if (rect.right < NoteInfo.A4_Page.width) {
                rect.right = NoteInfo.A4_Page.width;
            }
            if (rect.left > 0) {
                rect.left = 0;
            }
            if (rect.bottom < NoteInfo.A4_Page.height) {
                rect.bottom = NoteInfo.A4_Page.height;
            }
            if (rect.top > 0) {
                rect.top = 0;
            }
            PanelUtils.rectAddWidth(rect, 60);
            if (pageNumber > 1) {
                stamper.insertPage(pageNumber, new Rectangle(rect.width() * scale, rect.height() * scale));
            }
            PdfContentByte content = stamper.getOverContent(pageNumber);
            Rectangle pageSize = reader.getPageSize(pageNumber);
            float height = pageSize.getHeight();
            float width = pageSize.getWidth();
            // pageScale maps this page's rect height to the PDF page height, so the drawing fills
            // the page vertically whatever scale the frame used.
            float pageScale = height / rect.height();
            int top = rect.top;
            // Pages whose content starts above the origin are shifted by their top: with top -300
            // and pageScale 0.4, translateY is -20 + (-120) = -140. Otherwise it stays at the -20
            // margin.
            if (top < 0) {
                translateY = -20 + top * pageScale;
            } else {
                translateY = margin;
            }
            int color = page.getBackgroundColor();
            // When savingPdf is set, the background goes through toGreyAndInverse, and any result
            // whose red channel exceeds 180 becomes -1, which as an Android colour int is opaque
            // white.
            if (savingPdf) {
                color = BitmapUtils.toGreyAndInverse(color);
                if (Color.red(color) > 180) {
                    color = -1;
                }
            }
            // The background fill covers the whole page before concatCTM, so the margin and
            // translateY shifts apply only to the background drawing and the materials that
            // follow.
            content.setRGBColorFill(Color.red(color), Color.green(color), Color.blue(color));
            content.rectangle(0.0F, 0.0F, width, height);
            content.fill();
            content.concatCTM(1, 0, 0, 1, margin, translateY);
            matrix.scaleX = pageScale;
            matrix.scaleY = pageScale;
            matrix.offsetX = rect.left * pageScale;
            // Drawing order sets the layering: the page background first, then each material on
            // top in getMaterials order.
            BackgroundRenderer2.Companion.drawBackground(manager, page, content, width, height, matrix);
            Iterator<Material> iterator = page.getMaterials().iterator();
            while (iterator.hasNext()) {
                iterator.next().drawToPdf(content, height, matrix, page);
            }
            if (!loaded) {
                page.release();
            }
        }
        // Writes the note's outline only when the catalog has a positive USN and its JSON file
        // exists; content that doesn't parse to a PdfCatalog is ignored.
        String pdfCatalog = noteInfo.getPdfCatalog();
        File catalogFile = new File(pdfCatalog);
        if (noteInfo.getCatalogUSN() > 0L && catalogFile.exists()) {
            Object parsed = Utils.stringToGson(Utils.readFromFile(pdfCatalog), PdfCatalog.class);
            if (parsed instanceof PdfCatalog) {
                PdfOutlineWriter.Companion.writeCatalog(manager, stamper, (PdfCatalog) parsed);
            }
        }
        // The stamper is closed before its reader, and then the frame file is deleted. An
        // exception before this point leaves the frame in TEMP_DIR, where deleteOldCache removes
        // it on a later start.
        stamper.setFullCompression();
        stamper.close();
        reader.close();
        File temp = new File(tempPath);
        if (temp.exists()) {
            temp.delete();
        }
        XLog.dbg("complete: " + (Utils.currentTime() - startTime));
        return true;
    }

    /**
     * Exports a note with fixed-size pages. First a frame PDF is built in TEMP_DIR: for a document
     * note whose PDF exists, source pages are imported for document pages and blank pages sized to
     * the note fill the rest. Otherwise every page is blank at half the note size. The frame is
     * then reopened with PdfStamper, widened for extended margins, and the note drawing is stamped
     * over each page.
     */
    public static boolean savePdfFixedPages(String str, PanelManager manager, List<Integer> list) throws IOException, DocumentException {
        if (list.isEmpty()) {
            return false;
        }
        long startTime = Utils.currentTime();
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        String tempPath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(6) + ".pdf";
        File tempFile = new File(tempPath);
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
            tempFile.createNewFile();
        }
        // Kept so that savingPdf, which is switched off for each document or image page below, can
        // be restored after every page.
        boolean previousSavingPdf = savingPdf;
        NoteInfo noteInfo = manager.getNoteInfo();
        String pdfPath = noteInfo.getPdfPath();
        int pageCount = manager.pageCount();
        if (manager.isDocumentNote() && new File(pdfPath).exists()) {
            PdfCopy copy = new PdfCopy(document, new FileOutputStream(tempPath));
            document.open();
            PdfReader sourceReader = new PdfReader(pdfPath, null);
            sourceReader.setModificationAllowedWithoutOwnerPassword(true);
            // scale between the source pdf and the note pages, taken from the first document page
            float pdfScale = -1.0F;
            // Derives pdfScale from the first document page only, preferring its crop box: a crop
            // height of 842 over a note page height of 1684 gives 0.5. The loop breaks after that
            // page even when both lookups failed.
            for (int i = 1; i <= pageCount; i++) {
                Page page = manager.getPage(i - 1);
                if (!page.isInfoLoaded()) {
                    page.loadFromDefaultPath();
                }
                if (!page.isDocumentPage()) {
                    continue;
                }
                int docPage = page.getDocIndex() + 1;
                try {
                    Rectangle cropBox = sourceReader.getBoxSize(docPage, "crop");
                    if (cropBox != null) {
                        pdfScale = cropBox.getHeight() / page.getInfo().height;
                    } else {
                        pdfScale = sourceReader.getPageSize(docPage).getHeight() / page.getInfo().height;
                    }
                } catch (Exception e) {
                    try {
                        pdfScale = sourceReader.getPageSize(docPage).getHeight() / page.getInfo().height;
                    } catch (Exception e2) {
                        pdfScale = -1.0F;
                    }
                }
                break;
            }
            // With no document page, or when both box lookups fail, the scale stays at 1.
            if (pdfScale < 0.0F) {
                pdfScale = 1.0F;
            }
            // Numbers every annotation dictionary in the source under the iTextAnnotId key, in
            // page order and then array order, starting at 1, before any page is imported.
            PdfName annotIdKey = new PdfName("iTextAnnotId");
            sourceReader.consolidateNamedDestinations();
            sourceReader.shuffleSubsetNames();
            int annotId = 0;
            for (int i = 1; i <= sourceReader.getNumberOfPages(); i++) {
                PdfDictionary pageDict = sourceReader.getPageNRelease(i);
                if (pageDict != null) {
                    PdfName annotsKey = PdfName.ANNOTS;
                    if (pageDict.contains(annotsKey)) {
                        PdfArray annots = pageDict.getAsArray(annotsKey);
                        if (annots != null) {
                            for (int j = 0; j < annots.size(); j++) {
                                PdfDictionary annot = annots.getAsDict(j);
                                if (annot != null) {
                                    annot.put(annotIdKey, new PdfNumber(++annotId));
                                }
                            }
                        }
                    }
                }
            }
            // Each list entry opens one output page. A document page imports source page docIndex
            // + 1, because the reader counts from 1. Any other page becomes a blank page of the
            // note size times pdfScale, so a 1200×1600 page at 0.5 gives 600×800.
            for (Integer index : list) {
                int pageIndex = index;
                document.newPage();
                Page page = manager.getPage(pageIndex);
                if (page == null) {
                    continue;
                }
                if (!page.isInfoLoaded()) {
                    page.loadFromDefaultPath();
                }
                PageInfo info = page.getInfo();
                if (page.isDocumentPage() && page.getDocIndex() >= 0) {
                    copy.addPage(copy.getImportedPage(sourceReader, page.getDocIndex() + 1));
                    continue;
                }
                copy.addPage(new Rectangle(info.width * pdfScale, info.height * pdfScale), 0);
            }
            // Carries the source PDF's bookmarks into the frame; when a catalog exists,
            // PdfOutlineWriter later writes the note's own outline.
            copy.setOutlines(SimpleBookmark.getBookmarkList(sourceReader));
            copy.setFullCompression();
            copy.close();
        } else {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(tempPath));
            document.open();
            for (Integer index : list) {
                int pageIndex = index;
                document.newPage();
                Page page = manager.getPage(pageIndex);
                if (page == null) {
                    continue;
                }
                if (!page.isInfoLoaded()) {
                    page.loadFromDefaultPath();
                }
                PageInfo info = page.getInfo();
                // setPageSize only applies to the next page, so newPage follows it, and
                // setPageEmpty(false) keeps that page although nothing is drawn on it. A 1200×1600
                // note page gives a 600×800 frame page.
                document.setPageSize(new Rectangle(info.width * 0.5F, info.height * 0.5F));
                document.newPage();
                writer.setPageEmpty(false);
            }
        }
        document.close();
        Utils.sleep(20L);
        // From here on both branches share the same frame, and pages are addressed by their
        // 1-based position in list.
        PdfReader reader = new PdfReader(tempPath, null);
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(str));
        reader.getNumberOfPages();
        // Extension amounts are fractions of the page width: with left 0.5 and right 0.25 the
        // total is 0.75, so a 600-wide box becomes 600 × 1.75 = 1050 wide.
        float extendLeft = noteInfo.getExtendLeft();
        float extendRight = noteInfo.getExtendRight();
        float extendTotal = extendLeft + extendRight;
        float cropLeft;
        float deltaWidth;
        if (noteInfo.hasExtend()) {
            int pageNumber = 0;
            cropLeft = 0.0F;
            deltaWidth = 0.0F;
            for (Integer index : list) {
                int pageIndex = index;
                pageNumber++;
                Page page = manager.getPage(pageIndex);
                if (page == null || !page.isDocumentPage()) {
                    continue;
                }
                // Rewrites the page's crop and media boxes to the widened width: the left edge is
                // kept, the crop bottom is set to 0, the right edge is multiplied by 1 +
                // extendTotal and the top is unchanged. A box that doesn't exist takes the other
                // box's new value. cropLeft and the media-minus-crop width difference are
                // remembered for positioning below.
                PdfDictionary pageDict = reader.getPageN(pageNumber);
                if (pageDict == null) {
                    continue;
                }
                PdfName cropKey = PdfName.CROPBOX;
                PdfArray cropBox = pageDict.getAsArray(cropKey);
                PdfName mediaKey = PdfName.MEDIABOX;
                PdfArray mediaBox = pageDict.getAsArray(mediaKey);
                float cropRight;
                if (cropBox != null) {
                    PdfArray newBox = new PdfArray();
                    PdfNumber left = cropBox.getAsNumber(0);
                    cropLeft = left.floatValue();
                    newBox.add(left);
                    newBox.add(new PdfNumber(0));
                    cropRight = cropBox.getAsNumber(2).floatValue();
                    newBox.add(new PdfNumber(cropRight * (extendTotal + 1.0F)));
                    newBox.add(new PdfNumber(cropBox.getAsNumber(3).floatValue() * 1.0F));
                    pageDict.put(cropKey, newBox);
                    if (mediaBox == null) {
                        pageDict.put(mediaKey, newBox);
                    }
                } else {
                    cropRight = -1.0F;
                }
                float mediaRight;
                if (mediaBox != null) {
                    PdfArray newBox = new PdfArray();
                    newBox.add(mediaBox.getAsNumber(0));
                    newBox.add(mediaBox.getAsNumber(1));
                    mediaRight = mediaBox.getAsNumber(2).floatValue();
                    if (cropRight < 0.0F) {
                        cropRight = mediaRight;
                    } else {
                        deltaWidth = mediaRight - cropRight;
                    }
                    newBox.add(new PdfNumber(mediaRight * (extendTotal + 1.0F)));
                    newBox.add(new PdfNumber(mediaBox.getAsNumber(3).floatValue() * 1.0F));
                    pageDict.put(mediaKey, newBox);
                    if (cropBox == null) {
                        pageDict.put(cropKey, newBox);
                    }
                } else {
                    mediaRight = -1.0F;
                }
                if (mediaRight < 0.0F) {
                    cropRight = mediaRight;
                }
                // A left extension moves the page's own content right by cropRight × extendLeft
                // through the under content: a cropRight of 600 with extendLeft 0.5 gives 'q 1 0 0
                // 1.0 300.0 0 cm' followed by another 'q'. Each annotation rect moves by the same
                // amount, so links stay over the content they cover.
                if (extendLeft > 0.0F) {
                    XLog.dbg("CropLeft: " + cropLeft);
                    float shift = cropRight * extendLeft;
                    float halfShift = shift / 2.0F;
                    stamper.getUnderContent(pageNumber).setLiteral(String.format(Locale.ROOT, "\nq 1 0 0 %.1f %.1f 0 cm\nq\n", Float.valueOf(1.0F),
                            Float.valueOf(shift)));
                    PdfArray annots = pageDict.getAsArray(PdfName.ANNOTS);
                    if (annots != null) {
                        int size = annots.size();
                        for (int j = 0; j < size; j++) {
                            PdfDictionary annot = annots.getAsDict(j);
                            PdfName rectKey = PdfName.RECT;
                            PdfArray annotRect = annot.getAsArray(rectKey);
                            annot.put(rectKey,
                                    new PdfArray(new float[]{annotRect.getAsNumber(0).floatValue() + shift, annotRect.getAsNumber(1).floatValue() + 0.0F,
                                    annotRect.getAsNumber(2).floatValue() + shift, annotRect.getAsNumber(3).floatValue() + 0.0F}));
                            // markUsed makes the stamper write the changed annotation dictionaries
                            // into the output.
                            stamper.markUsed(annot);
                        }
                    }
                } else {
                    Utils.isFloatEqual(cropRight, mediaRight);
                }
                // Starts the page's over content with two restore operators, so drawing stamped
                // afterwards leaves the graphics states opened in the under content.
                stamper.getOverContent(pageNumber).setLiteral("\nQ\nQ\n");
            }
        } else {
            cropLeft = 0.0F;
            deltaWidth = 0.0F;
        }
        ShapeMatrix matrix = new ShapeMatrix();
        List<PendingMaterial> pending = new ArrayList<>();
        XLog.dbg("save : " + list.size());
        int pageNumber = 0;
        for (Integer index : list) {
            int pageIndex = index;
            pageNumber++;
            XLog.dbg("p: " + pageIndex);
            PdfContentByte content = stamper.getOverContent(pageNumber);
            Rectangle pageSize = reader.getPageSize(pageNumber);
            Rectangle cropBox;
            Rectangle mediaBox;
            float deltaHeight;
            // Each box is read in its own try, so a failing crop lookup still leaves the media box
            // usable. deltaWidth and deltaHeight become the media size minus the crop size, or 0
            // when either box isn't available.
            if (reader.getPageNRelease(pageNumber) != null) {
                if (!noteInfo.hasExtend()) {
                    // Pages of a note without extension get the same leading restore operators in
                    // their over content that document pages received above.
                    content.setLiteral("\nQ\nQ\n");
                }
                cropBox = null;
                try {
                    cropBox = reader.getBoxSize(pageNumber, "crop");
                } catch (Exception e) {
                }
                mediaBox = null;
                try {
                    mediaBox = reader.getBoxSize(pageNumber, "media");
                } catch (Exception e) {
                }
                if (mediaBox != null && cropBox != null) {
                    deltaWidth = mediaBox.getWidth() - cropBox.getWidth();
                    deltaHeight = mediaBox.getHeight() - cropBox.getHeight();
                } else {
                    deltaHeight = 0.0F;
                    deltaWidth = 0.0F;
                }
            } else {
                cropBox = null;
                mediaBox = null;
                deltaHeight = 0.0F;
            }
            // The drawing size comes from the crop box, then the media box, then the reported page
            // size, and is 0×0 when none of them is available.
            if (cropBox == null) {
                cropBox = mediaBox;
            }
            float width;
            float height;
            if (cropBox != null) {
                width = cropBox.getWidth();
                height = cropBox.getHeight();
            } else if (pageSize != null) {
                width = pageSize.getWidth();
                height = pageSize.getHeight();
            } else {
                height = 0.0F;
                width = 0.0F;
            }
            Page page = manager.getPage(pageIndex);
            if (page == null) {
                continue;
            }
            page.setNoteInfo(noteInfo);
            boolean loaded = page.isLoaded();
            if (!page.isLoaded()) {
                page.loadPage(page.getFilePath());
            }
            PageInfo info = page.getInfo();
            // Maps note pixels to PDF points by height: a 792-point crop over a 1584-pixel note
            // page gives 0.5 for both axes.
            float scale = height / info.height;
            matrix.scaleX = scale;
            matrix.scaleY = scale;
            XLog.dbg("deltaWidth: " + deltaWidth + ", " + deltaHeight + ", " + cropLeft + ", " + mediaBox);
            float offsetX;
            // Horizontal origin for materials. With a left extension it moves back by one
            // extension width and adds cropLeft × scale: a 1050-wide page with extensions 0.5 and
            // 0.25 has a 600 unit, so the offset starts at -300, and when media and crop widths
            // differ it also subtracts half that difference. Without an extension but with
            // differing boxes, it is minus the crop box's left edge, for example -36 for a crop
            // starting at 36.
            if (page.isDocumentPage() && extendLeft > 0.0F) {
                float unitWidth = pageSize.getWidth() / (extendLeft + 1.0F + extendRight);
                offsetX = (mediaBox != null && !Utils.isZero(deltaWidth)
                        ? -unitWidth * extendLeft - (mediaBox.getWidth() - width) / 2.0F
                        : -unitWidth * extendLeft) + cropLeft * scale;
            } else if (page.isDocumentPage() && mediaBox != null && !Utils.isZero(deltaWidth)) {
                PdfDictionary pageDict = reader.getPageN(pageNumber);
                if (pageDict != null) {
                    PdfArray box = pageDict.getAsArray(PdfName.CROPBOX);
                    if (box.size() > 0) {
                        cropLeft = box.getAsNumber(0).floatValue();
                    }
                }
                offsetX = 0.0F - cropLeft;
            } else {
                offsetX = 0.0F;
            }
            matrix.offsetX = offsetX;
            // Pages whose media box is taller than their crop box are lifted by a quarter of the
            // difference: 842 against 792 lifts the drawing by 12.5 points.
            if (deltaHeight > 0.1) {
                content.concatCTM(1, 0, 0, 1, 0, deltaHeight / 4.0F);
            }
            // In fixed page mode, document pages get their extension strips filled with the page's
            // documentColor, and other pages get the note background. With info.width 1200, scale
            // 0.5 and extendLeft 0.5, the left strip is 300 wide, and a right strip starts at 1.5
            // × 1200 × 0.5 = 900 plus cropLeft.
            if (PanelManager.isFixedPageMode(noteInfo)) {
                if (page.isDocumentPage()) {
                    if (extendLeft > 0.0F || extendRight > 0.0F) {
                        content.saveState();
                        int documentColor = page.getInfo().documentColor;
                        content.setRGBColorFill(Color.red(documentColor), Color.green(documentColor), Color.blue(documentColor));
                        if (extendLeft > 0.0F) {
                            content.rectangle(0.0F, 0.0F, info.width * extendLeft * scale, height);
                        }
                        if (extendRight > 0.0F) {
                            float pageWidth = info.width;
                            content.rectangle((extendLeft + 1.0F) * pageWidth * scale + cropLeft, 0.0F,
                                    pageWidth * extendRight * scale, height);
                        }
                        content.fill();
                        content.restoreState();
                    }
                } else {
                    BackgroundRenderer2.Companion.drawBackground(manager, page, content, width, height, matrix);
                }
            }
            manager.isContinuous();
            boolean documentPage = page.isDocumentPage();
            // On document and image pages, material drawing sees savingPdf as false; the saved
            // value is put back at the end of each page.
            if (page.isDocumentPage() || page.isImagePage()) {
                savingPdf = false;
            }
            List<Material> bottomMarks = new ArrayList<>();
            float pageHeight = manager.getFixedPageHeight(page, 0) * scale;
            List<PendingMaterial> newPending = new ArrayList<>();
            List<PendingMaterial> finished = new ArrayList<>();
            // materials that overflow from earlier pages in continuous mode
            for (PendingMaterial item : pending) {
                ShapeMatrix itemMatrix = new ShapeMatrix(matrix);
                content.saveState();
                content.concatCTM(1, 0, 0, 1, 0, item.offset / scale);
                item.material.drawToPdf(content, height, itemMatrix, page);
                content.restoreState();
                // Each carried material is drawn lower by offset/scale, and its offset then grows
                // by pageHeight × scale. With pageHeight 400 and scale 0.5, a material with
                // bottomOffset 500 starts at offset 200 and is drawn here shifted by 400. Its
                // offset then reaches 400, and since 500 - 400 < 400 it is retired.
                float offset = item.offset += pageHeight * scale;
                if (item.bottomOffset - offset < pageHeight) {
                    finished.add(item);
                }
            }
            // Retired items are removed after the loop, because removing from pending while
            // iterating it would throw ConcurrentModificationException.
            for (PendingMaterial item : finished) {
                pending.remove(item);
            }
            // On document pages, marks flagged as bottom are held back and drawn after every other
            // material of the page; all materials, these included, still go through the
            // continuous-mode handling below.
            for (Material material : page.getMaterials()) {
                if (documentPage && material.isMark() && material.isBottom()) {
                    bottomMarks.add(material);
                } else {
                    material.drawToPdf(content, height, matrix, page);
                }
                Rect rect = material.rect();
                // In continuous mode, a material whose top lies above this page is also drawn onto
                // earlier pages' over content. Each pass moves one page further back and shifts
                // the drawing up by one more pageHeight, until getOverContent returns null.
                if (manager.isContinuous() && pageNumber > 1) {
                    int top = rect.top;
                    float shift = 0.0F;
                    int back = 1;
                    while (top < 0) {
                        PdfContentByte previous = stamper.getOverContent(pageNumber - back);
                        if (previous == null) {
                            break;
                        }
                        previous.saveState();
                        shift -= pageHeight;
                        previous.concatCTM(1, 0, 0, 1, 0, shift);
                        material.drawToPdf(previous, height, matrix, page);
                        previous.restoreState();
                        back++;
                    }
                }
                // A material reaching below this page is marked keep and carried forward. It joins
                // pending only after this page, so the carry loop above never draws it on the page
                // it came from.
                if (manager.isContinuous() && rect.bottom * scale > pageHeight) {
                    PendingMaterial item = new PendingMaterial();
                    material.setKeep(true);
                    item.material = material;
                    item.bottomOffset = rect.bottom * scale;
                    item.offset = pageHeight * scale;
                    item.pageIndex = pageIndex;
                    newPending.add(item);
                }
            }
            pending.addAll(newPending);
            for (Material material : bottomMarks) {
                material.drawToPdf(content, height, matrix, page);
            }
            savingPdf = previousSavingPdf;
            XLog.dbg("isLoaded: " + loaded + ", free: " + !loaded + ", doc: " + page.isDocumentPage());
            // Pages loaded only for the export are released at once and the collector is asked to
            // run. The collector is also asked at every sixth page index, to limit the memory held
            // during long exports.
            if (!loaded) {
                page.release();
                System.gc();
            }
            if (pageIndex % 6 == 0) {
                System.gc();
            }
        }
        // Same outline step as in savePdfPages.
        String pdfCatalog = noteInfo.getPdfCatalog();
        File catalogFile = new File(pdfCatalog);
        if (noteInfo.getCatalogUSN() > 0L && catalogFile.exists()) {
            Object parsed = Utils.stringToGson(Utils.readFromFile(pdfCatalog), PdfCatalog.class);
            if (parsed instanceof PdfCatalog) {
                PdfOutlineWriter.Companion.writeCatalog(manager, stamper, (PdfCatalog) parsed);
            }
        }
        stamper.setFullCompression();
        stamper.close();
        reader.close();
        XLog.dbg("complete: " + (Utils.currentTime() - startTime));
        System.gc();
        PanelUtils.dumpBriefMemory(manager.getContext());
        File temp = new File(tempPath);
        if (temp.exists()) {
            temp.delete();
        }
        return true;
    }

    /**
     * TEMP_DIR is emptied of what earlier runs left. The cache directory is trimmed to 52428800 (50 × 1024 ×
     * 1024), and the page operator temp directory loses entries older than 259200000. Any error is
     * ignored.
     */
    public static void deleteOldCache() {
        File cacheDir = new File(PanelManager.PDF_CACHE_DIR);
        XLog.dbg("delete pdf cache ################# ");
        try {
            // listFiles returns null when TEMP_DIR doesn't exist or can't be read, and this step
            // is then skipped.
            File[] files = new File(PanelManager.TEMP_DIR).listFiles();
            if (files != null) {
                for (File file : files) {
                    // What this run made since start-up (a note being saved through it) is not left behind.
                    if (file.lastModified() >= LOAD_TIME) continue;
                    if (file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            if (cacheDir.exists()) {
                FileUtils.checkDirSizeAndDelete(cacheDir, 52428800L);
            }
            File pdfTempDir = new File(PageOperator.Companion.getTempPath());
            if (pdfTempDir.exists()) {
                FileUtils.checkDirTimeAndDelete(pdfTempDir, 259200000L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when the source is missing or anything fails, including a null password.
     */
    public static boolean rewritePdfWithPassword(String str, String str2, String str3) {
        try {
            if (!new File(str).exists()) {
                return false;
            }
            // The password in str3 opens the source, and modification is allowed without the owner
            // password so every page can be imported. The code sets no encryption on the copy,
            // whose initial page size comes from the source's first page.
            PdfReader pdfReader = new PdfReader(str, str3.getBytes());
            pdfReader.setModificationAllowedWithoutOwnerPassword(true);
            com.lowagie.text.Document writer = new com.lowagie.text.Document(pdfReader.getPageSize(1));
            PdfCopy copy = new PdfCopy(writer, new FileOutputStream(str2));
            writer.open();
            int size = pdfReader.getNumberOfPages();
            for (int i = 1; i <= size; i++) {
                writer.newPage();
                copy.addPage(copy.getImportedPage(pdfReader, i));
            }
            writer.close();
        } catch (Exception e) {
            XLog.errorCurrent(e);
            return false;
        }
        return true;
    }

    /**
     * Returns a full-page preview for bitmapCache, or a 1×1 placeholder when the page is far from
     * the view during scrolling or the note has changed. The size follows the page's on-screen
     * width, clamped between half the view width and zoomLimit or wideZoomLimit times the view
     * width. A matching '-M-' JPEG is reused only after a slow last render; otherwise the page is
     * drawn fresh, cached and saved in the background.
     */
    public Bitmap renderPreviewBitmap(String path, int pageIndex, float minWidth) {
        NoteSession note = panel.getNote();
        Document document = panel.getDocument(pageIndex);
        if (document == null) {
            return null;
        }
        Page page = panel.getPage(pageIndex);
        if (page == null) {
            return null;
        }
        int docIndex = page.getInfo().docIndex;
        PageRenderer pageRenderer = document.getCachedPage(docIndex);
        if (pageRenderer == null) {
            return null;
        }
        synchronized (this.lastRenderKey) {
            CacheKey key = this.lastRenderKey;
            // Same page as the previous call: nothing is rendered. A cached bitmap is returned
            // only if it is wider than minWidth (any width when minWidth is negative); otherwise
            // null.
            if (key.docIndex == docIndex && path.equals(key.path)) {
                closePage(document, pageRenderer);
                Bitmap cachedBitmap = getCachedBitmap(path, pageIndex);
                if (cachedBitmap != null && (minWidth < 0.0F || cachedBitmap.getWidth() > minWidth)) {
                    return cachedBitmap;
                }
                return null;
            }
            key.docIndex = docIndex;
            key.path = path;
            // How many pages from the displayed page still count as near: 2, or 4 in double page
            // mode, times how many page lengths fit in the view. A 1000-pixel page in a 2000-pixel
            // view with vertical swiping gives 2 × 2 = 4; anything below 2 is raised to 2.
            int pageSpan = panel.isDoublePageMode() ? 4 : 2;
            RectF pageRectF = panel.getPageWidthWithExtend(page);
            panel.rectFToScreenPos(pageRectF, panel.getShapeMatrix());
            int visibleRange;
            if (panel.actualSwipeVertical()) {
                visibleRange = (int) (pageSpan * (panel.getHeight() / pageRectF.height()));
            } else {
                visibleRange = (int) (pageSpan * (panel.getWidth() / pageRectF.width()));
            }
            if (visibleRange < 2) {
                visibleRange = 2;
            }
            // skip pages far from the visible area while scrolling
            if (panel.isInMoveAnimation() && Math.abs(panel.getMaterialRender().getDisplayPageIndex() - pageIndex) > visibleRange) {
                closePage(document, pageRenderer);
                // drawPageRegion recognises a 1×1 result and returns without drawing, so this
                // placeholder never reaches the screen.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            // note was read when the method started; if the panel has switched notes since then,
            // the placeholder is returned as well.
            if (note != panel.getNote()) {
                closePage(document, pageRenderer);
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            int pageWidth = (int) page.getInfo().width;
            int pageHeight = (int) page.getInfo().height;
            float pageWidthF = pageWidth;
            float screenWidth = panel.toScreenWidth(pageWidthF);
            float pageHeightF = pageHeight;
            panel.toScreenWidth(pageHeightF);
            boolean tall;
            int targetSize;
            // The target size runs along the height for pages taller than three widths and along
            // the width otherwise. Worked example: a 1000×1400 page shown 800 px wide in a 1080 px
            // view starts at 800. It is raised to 800 × 1.3 = 1040 because the page's 1000 is
            // below that, and it stays above half the view (540) and under 2 × 1080. That gives
            // scale 1.04 and a 1040×1456 bitmap.
            if (pageHeight > pageWidth * 3) {
                tall = true;
                targetSize = pageHeight;
            } else {
                targetSize = (int) screenWidth;
                tall = false;
            }
            int viewWidth = panel.getWidth();
            if (screenWidth < viewWidth) {
                float enlarged = screenWidth * 1.3F;
                if ((tall ? pageHeightF : pageWidthF) < enlarged) {
                    targetSize = (int) enlarged;
                }
            }
            float viewWidthF = viewWidth;
            float halfWidth = 0.5F * viewWidthF;
            if (targetSize < halfWidth) {
                targetSize = (int) halfWidth;
            }
            boolean limited;
            if (tall) {
                // Tall pages are capped only by wideZoomLimit; maxBitmapSize applies to the other
                // branch. limited records that a cap was hit, which lets an exact-size file count
                // as large enough below.
                if (targetSize > viewWidthF * wideZoomLimit) {
                    targetSize = (int) (viewWidthF * wideZoomLimit);
                    limited = true;
                } else {
                    limited = false;
                }
            } else {
                if (targetSize > viewWidthF * zoomLimit) {
                    targetSize = (int) (viewWidthF * zoomLimit);
                    limited = true;
                } else {
                    limited = false;
                }
                if (targetSize > maxBitmapSize) {
                    targetSize = maxBitmapSize;
                    limited = true;
                }
            }
            String cacheFile = cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex;
            String cacheKey = FileUtils.getFileName(path) + "-M-" + docIndex;
            File file = new File(cacheFile);
            Utils.currentTime();
            // The disk copy is consulted only when the last on-screen render took over 200 ms;
            // otherwise the page is drawn again. inJustDecodeBounds reads only the image size, and
            // a file narrower than target - 5 is deleted so that it gets replaced.
            if (lastRenderTime > 200L && file.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cacheFile, options);
                    int outWidth = options.outWidth;
                    if (outWidth >= targetSize - 5 || limited && outWidth == targetSize) {
                        Utils.currentTime();
                        // An in-memory entry for this page wins over decoding the file again.
                        Bitmap cachedBitmap = getCachedBitmap(path, pageIndex);
                        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                            closePage(document, pageRenderer);
                            return cachedBitmap;
                        }
                        Bitmap fileBitmap = BitmapUtils.getBitmapFromFile(cacheFile);
                        cacheBitmap(fileBitmap, path, page, cacheKey, docIndex);
                        closePage(document, pageRenderer);
                        return fileBitmap;
                    }
                    file.delete();
                } catch (Exception e) {
                }
            }
            // Scaling reaches drawPageToBitmap through shapeMatrix, whose offsets stay 0, so the
            // whole page lands at the bitmap origin.
            float scale = tall ? targetSize / pageHeightF : targetSize / pageWidthF;
            new Matrix().postScale(scale, scale);
            int bitmapWidth = (int) (pageWidthF * scale);
            int bitmapHeight = (int) (pageHeightF * scale);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            ShapeMatrix shapeMatrix = new ShapeMatrix();
            shapeMatrix.scaleX = scale;
            shapeMatrix.scaleY = scale;
            Utils.currentTime();
            drawPageToBitmap(document, path, page, bitmap, bitmapWidth, bitmapHeight, shapeMatrix);
            String savePath = cacheFile;
            Utils.runInOneThread(obj -> saveBitmapAtomically(bitmap, savePath, obj));
            cacheBitmap(bitmap, path, page, cacheKey, docIndex);
            closePage(document, pageRenderer);
            return bitmap;
        }
    }

    public long getLastRenderTime() {
        return this.lastRenderTime;
    }

    /**
     * Height to use for a page whose long side is shorter than A4's long side. Both sides are
     * scaled up until the long sides match, so a page with half of A4's long side gets its height
     * doubled. Larger pages keep their size.
     */
    public final int scaledPageHeight(PageRenderer pageRenderer) {
        int width = pageRenderer.getZoomLevel();
        int height = pageRenderer.getTileCount();
        float longSide;
        if (height > width) {
            longSide = height;
        } else {
            longSide = width;
        }
        float a4Long = NoteInfo.A4_Page.width;
        if (NoteInfo.A4_Page.height > a4Long) {
            a4Long = NoteInfo.A4_Page.height;
        }
        return a4Long > longSide ? (int) (height * (a4Long / longSide)) : height;
    }

    /**
     * Renders a view-sized background bitmap of a page for the given matrix. A PageBitmapCache
     * keyed by path, page index, matrix and panel size is consulted first. Otherwise a new white
     * bitmap is filled by drawTile and, while recycleAllowed holds, handed to
     * cacheBitmapAndRecycle so the next identical request finds it.
     */
    public Bitmap renderBackgroundBitmap(Document document, String str, Page page, int width, int height,
            ShapeMatrix shapeMatrix) {
        if (document == null) {
            return null;
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return null;
        }
        int docIndex = num;
        System.currentTimeMillis();
        PageBitmapCache pageBitmapCache = new PageBitmapCache(str, page.getPageInfo().docIndex, shapeMatrix,
                panel.getWidth(), panel.getHeight());
        Bitmap bitmap = pageBitmapCache.get();
        if (bitmap != null) {
            return bitmap;
        }
        RenderRequest renderRequest = new RenderRequest();
        renderRequest.document = document;
        renderRequest.docIndex = page.getPageInfo().docIndex;
        renderRequest.matrix.set(shapeMatrix);
        PageRenderer pageRenderer;
        try {
            pageRenderer = openPage(document, docIndex);
        } catch (Exception e) {
            XLog.error("pdf " + page.getPageInfo().docIndex, e);
            return null;
        }
        if (pageRenderer == null) {
            return null;
        }
        int pdfWidth = pageRenderer.getZoomLevel();
        int pdfHeight = pageRenderer.getTileCount();
        int fixedPageWidth = (int) panel.getFixedPageWidth(document, page);
        int fixedPageHeight = (int) panel.getFixedPageHeight(document, page);
        Rect rect = new Rect(0, 0, fixedPageWidth, fixedPageHeight);
        panel.rectToScreenPos(rect);
        Matrix matrix = new Matrix();
        // setTranslate followed by preScale scales each point first and shifts it second. With a
        // fixed width of 1200 over a 600-wide PDF page and scaleX 0.5, x scales by 0.5 × 2 = 1,
        // and offsetX 100 then maps x 300 to 200.
        matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        matrix.preScale(shapeMatrix.scaleX * ((float) fixedPageWidth / pdfWidth),
                shapeMatrix.scaleY * ((float) fixedPageHeight / pdfHeight));
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if (renderRequest.bitmap == null) {
            try {
                // On OutOfMemoryError the collector is asked to run and the allocation is tried
                // once more; a second failure propagates to the caller.
                renderRequest.bitmap = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {
                System.gc();
                renderRequest.bitmap = Bitmap.createBitmap(width, height, config);
            }
        }
        // A bitmap of the wrong size, or one already recycled, is replaced; a live old one is
        // recycled on a computation thread rather than here.
        if (renderRequest.bitmap.getWidth() != width || renderRequest.bitmap.getHeight() != height
                || renderRequest.bitmap.isRecycled()) {
            if (!renderRequest.bitmap.isRecycled()) {
                Bitmap oldBitmap = renderRequest.bitmap;
                Utils.runInComputationThread(20000L, obj -> recycleNow(oldBitmap, obj));
            }
            try {
                renderRequest.bitmap = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {
                System.gc();
                renderRequest.bitmap = Bitmap.createBitmap(width, height, config);
            }
        }
        Bitmap target = renderRequest.bitmap;
        if (target != null && !target.isRecycled()) {
            Canvas canvas = new Canvas();
            canvas.setBitmap(renderRequest.bitmap);
            // Fills the bitmap white and detaches the canvas before drawTile writes into the
            // bitmap directly.
            canvas.drawColor(-1);
            canvas.setBitmap(null);
            if (renderRequest.bitmap.getHeight() < 500) {
                if (renderRequest.bitmap.isRecycled()) {
                    return null;
                }
                pageRenderer.drawTile(renderRequest.bitmap, null, matrix, true);
            } else {
                if (renderRequest.bitmap.isRecycled()) {
                    return null;
                }
                pageRenderer.drawTile(renderRequest.bitmap, null, matrix, true);
            }
            Bitmap rendered = renderRequest.bitmap;
            if (recycleAllowed) {
                Utils.runInComputationThread(obj -> cacheBitmapAndRecycle(rendered, pageBitmapCache, obj));
            }
            closePage(document, pageRenderer);
            return renderRequest.bitmap;
        }
        closePage(document, pageRenderer);
        return null;
    }

    /**
     * Asks for a thumbnail without blocking on a render. It tries the in-memory thumbnail, then
     * the disk file, and otherwise queues a render and returns null. Traced: z false caches a
     * found bitmap as a thumbnail, z2 true makes enqueueRender asynchronous, and z3 true keeps the
     * lookup on this thread.
     */
    public Bitmap getPageBitmap(Document document, String str, Page page) {
        return getCachedPageBitmap(document, str, page, false, true, true);
    }

    /**
     * Thumbnail lookup by '<cache dir>/<name>-<thumbnailSize>-<docIndex>'. z sets the task's
     * keepBitmap and, when true, keeps found bitmaps out of thumbnailCache. z2 queues the render
     * instead of running it. z3 false moves the whole lookup to a new thread and returns null at
     * once.
     */
    public Bitmap getCachedPageBitmap(Document document, String path, Page page, boolean z, boolean z2, boolean z3) {
        if (document == null) {
            return null;
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return null;
        }
        int docIndex = num;
        new File(path);
        String cacheFile = cachePath(FileUtils.getFileName(path)) + "-" + thumbnailSize + "-" + docIndex;
        new File(cacheFile);
        synchronized (this.thumbnailCache) {
            for (CacheEntry entry : this.thumbnailCache) {
                if (entry.matchesKey(cacheFile, docIndex)) {
                    Bitmap bitmap = entry.bitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return entry.bitmap;
                    }
                }
            }
        }
        if (z3) {
            return loadOrRenderBitmap(document, path, page, cacheFile, docIndex, z, z2);
        }
        Utils.currentTime();
        Utils.runInNewThread(obj -> renderPageInBackground(document, path, page, cacheFile, docIndex, z, obj));
        return null;
    }

    /**
     * Same A4 upscaling as scaledPageHeight, applied to the width; both use the same factor, so
     * the page's aspect ratio is kept.
     */
    public final int scaledPageWidth(PageRenderer pageRenderer) {
        int width = pageRenderer.getZoomLevel();
        int height = pageRenderer.getTileCount();
        float longSide;
        if (height > width) {
            longSide = height;
        } else {
            longSide = width;
        }
        float a4Long = NoteInfo.A4_Page.width;
        if (NoteInfo.A4_Page.height > a4Long) {
            a4Long = NoteInfo.A4_Page.height;
        }
        if (a4Long > longSide) {
            return (int) (width * (a4Long / longSide));
        }
        return width;
    }

    public float getPageHeight(Document document, int i, Page page) {
        return getFixedPageHeight2(document, page);
    }

    /**
     * Prefers the height stored in the page info. Otherwise it measures the document page and
     * stores the result back, so later calls skip the PDF. It falls back to the A4 height when the
     * result isn't positive, when there is no document, or when the measurement throws.
     */
    public float getFixedPageHeight2(Document document, Page page) {
        if (page != null && page.getPageInfo().height > 0.0f) {
            return page.getPageInfo().height;
        }
        if (document != null) {
            try {
                PageRenderer pageRenderer = document.getCachedPage(page.getDocIndex());
                int height = scaledPageHeight(pageRenderer);
                document.bindPage(pageRenderer);
                page.getPageInfo().height = height;
                return height <= 0 ? NoteInfo.A4_Page.height : height;
            } catch (Exception e) {
                XLog.error("getFixedPageHeight(" + page.getPageInfo().docIndex + ")", e);
            }
        }
        return NoteInfo.A4_Page.height;
    }

    public float getPageWidth(Document document, int i, Page page) {
        return getFixedPageWidth2(document, page);
    }

    /**
     * Same pattern for the width, with 0.5 as the threshold for a stored width and 1920 when the
     * page has no document index.
     */
    public float getFixedPageWidth2(Document document, Page page) {
        if (page != null && page.getPageInfo().width > 0.5) {
            return page.getPageInfo().width;
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return 1920.0f;
        }
        int docIndex = num;
        if (document != null) {
            try {
                PageRenderer pageRenderer = openPage(document, docIndex);
                int width = scaledPageWidth(pageRenderer);
                closePage(document, pageRenderer);
                page.getPageInfo().width = width;
                return width <= 0 ? NoteInfo.A4_Page.width : width;
            } catch (Exception e) {
                XLog.error("getFixedPageWidth(" + docIndex + ")", e);
            }
        }
        return NoteInfo.A4_Page.width;
    }

    /**
     * Scans a snapshot of bitmapCache without taking its lock, so concurrent cacheBitmap calls
     * can't disturb the iteration. Exceptions for single entries are ignored, and recycled bitmaps
     * are skipped.
     */
    public Bitmap getCachedBitmap(String path, int pageIndex) {
        Page page = this.panel.getPage(pageIndex);
        if (page == null) {
            return null;
        }
        Integer num = page.getInfo().docIndex;
        if (num == null) {
            return null;
        }
        int docIndex = num;
        String key = FileUtils.getFileName(path) + "-M-" + docIndex;
        List<CacheEntry> list = new ArrayList<>(this.bitmapCache);
        for (int i = 0; i < list.size(); i++) {
            try {
                CacheEntry cacheEntry = list.get(i);
                if (cacheEntry.matchesKey(key, docIndex)) {
                    Bitmap bitmap = cacheEntry.bitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return cacheEntry.bitmap;
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Only checks whether the thumbnail file for the page's document index exists on disk; nothing
     * is loaded.
     */
    public boolean hasCachedFile(String str, int pageIndex) {
        Page page = this.panel.getPage(pageIndex);
        if (page == null) {
            return false;
        }
        Integer num = page.getInfo().docIndex;
        if (num == null) {
            return false;
        }
        int docIndex = num;
        String file = cachePath(FileUtils.getFileName(str)) + "-" + thumbnailSize + "-" + docIndex;
        return new File(file).exists();
    }

    /**
     * Renders one task into task.bitmap and its cache file. It claims task.cachePath in
     * loadingPaths, opens the page from task.document or the panel, and returns early if the file
     * already exists. The bitmap is sized to targetWidth on the long side and filled white. It is
     * drawn, tiled when fullRender is set, only when task.path is the note's PDF, then saved and
     * released according to keepBitmap.
     */
    public final void processRenderTask(RenderTask task) {
        String cachePath = task.cachePath;
        synchronized (loadingPaths) {
            if (loadingPaths.contains(cachePath)) {
                return;
            }
            loadingPaths.add(cachePath);
        }
        Document givenDocument = task.document;
        boolean fromCaller = givenDocument != null;
        int docIndex = task.pageIndex;
        PageRenderer pageRenderer = null;
        Document document = null;
        try {
            try {
                if (givenDocument != null) {
                    document = givenDocument;
                } else {
                    document = panel.getDocument(docIndex);
                }
                pageRenderer = openPage(document, docIndex);
                task.page = pageRenderer;
                task.document = document;
            } catch (Exception e) {
                synchronized (loadingPaths) {
                    loadingPaths.remove(cachePath);
                }
                return;
            }
            if (new File(task.cachePath).exists()) {
                synchronized (loadingPaths) {
                    loadingPaths.remove(cachePath);
                }
                if (task.document != null && task.page != null) {
                    closePage(task.document, task.page);
                }
                return;
            }
            // Only when no document was available is one opened, from task.path, from the page's
            // resource directory or from fallbackPdfName next to it; a document opened here is
            // closed again at the end.
            boolean openedHere = task.document == null;
            if (task.document == null) {
                try {
                    File file = new File(task.path);
                    if (!file.exists()) {
                        file = new File(task.pageView.getResourceDir());
                        if (!file.exists()) {
                            file = new File(file.getParent() + "/" + fallbackPdfName);
                        }
                    }
                    task.document = openDocument(file, panel.getNoteInfo().getPdfPassword());
                    task.page = openPage(task.document, docIndex);
                    if (task.page == null) {
                        synchronized (loadingPaths) {
                            loadingPaths.remove(cachePath);
                        }
                        return;
                    }
                } catch (Exception e) {
                    XLog.error("open...." + fallbackPdfName, e);
                    synchronized (loadingPaths) {
                        loadingPaths.remove(cachePath);
                    }
                    return;
                }
            }
            Document loadedDocument = task.document;
            if (loadedDocument == null || !loadedDocument.isLoaded()) {
                synchronized (loadingPaths) {
                    loadingPaths.remove(cachePath);
                }
                if (loadedDocument != null && task.page != null) {
                    closePage(loadedDocument, task.page);
                }
                return;
            }
            int width = task.page.getZoomLevel();
            int height = task.page.getTileCount();
            int targetSize = task.targetWidth;
            Matrix matrix;
            // Scales so the long side equals targetWidth, up or down. With a target of 450, a
            // 600×800 page gets 0.5625 and becomes 337×450, and a 300×400 page gets 1.125 and the
            // same size. A page whose long side is exactly 450, with no longer side, is drawn
            // unscaled.
            if (width < targetSize && height < targetSize) {
                float scale = (float) targetSize / Math.max(width, height);
                matrix = new Matrix();
                matrix.postScale(scale, scale);
                width = (int) (width * scale);
                height = (int) (height * scale);
            } else if (width <= targetSize && height <= targetSize) {
                matrix = null;
            } else {
                float scale = (float) targetSize / Math.max(width, height);
                matrix = new Matrix();
                matrix.postScale(scale, scale);
                width = (int) (width * scale);
                height = (int) (height * scale);
            }
            task.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(task.bitmap).drawColor(-1);
            Bitmap bitmap = task.bitmap;
            PageRenderer taskPage = task.page;
            Document taskDocument = task.document;
            // Checked again after allocation because another thread may have written the file in
            // the meantime; the fresh bitmap is then discarded.
            if (new File(task.cachePath).exists()) {
                Bitmap existing = task.bitmap;
                if (existing != null && !existing.isRecycled()) {
                    task.bitmap.recycle();
                }
                if (taskPage != null) {
                    closePage(taskDocument, taskPage);
                }
                if (openedHere) {
                    taskDocument.close();
                }
                synchronized (loadingPaths) {
                    loadingPaths.remove(cachePath);
                }
                return;
            }
            Utils.currentTime();
            // Drawing happens only for the note's own PDF path; for any other path, the white
            // bitmap is what gets saved.
            boolean samePdf = task.path.equals(panel.getNoteInfo().getPdfPath());
            if (samePdf) {
                if (task.fullRender) {
                    // render in tiles so that on-screen rendering can interleave
                    Rect tile = new Rect();
                    Rect area = new Rect(0, 0, width, height);
                    int tileHeight = 50;
                    // Tile size follows the area: one tile under 50 px high, two under 150,
                    // otherwise eighths, with each side kept within 50..200. A 337×450 area gives
                    // 42 px wide tiles raised to 50 and 56 px rows. Tiles are drawn column by
                    // column, and the last row is cut at the bottom.
                    int divisor;
                    if (area.height() < 50) {
                        divisor = 1;
                    } else if (area.height() < 150) {
                        divisor = 2;
                    } else {
                        divisor = 8;
                    }
                    int tileWidth = area.width() / divisor;
                    int heightPart = area.height() / divisor;
                    if (tileWidth < 50) {
                        tileWidth = 50;
                    }
                    if (heightPart >= 50) {
                        tileHeight = heightPart;
                    }
                    if (tileWidth > 200) {
                        tileWidth = 200;
                    }
                    if (tileHeight > 200) {
                        tileHeight = 200;
                    }
                    int left = area.left;
                    while (left < area.right) {
                        int next = left + tileWidth;
                        int right = next <= area.right ? next : area.right;
                        int top = area.top;
                        while (top < area.bottom) {
                            tile.left = left;
                            tile.right = right;
                            tile.top = top;
                            top += tileHeight;
                            tile.bottom = top;
                            if (top > area.bottom) {
                                tile.bottom = area.bottom;
                            }
                            pageRenderer.drawTile(bitmap, tile, matrix, true);
                            // Waits for any on-screen tiling in drawPageRegion to finish before
                            // drawing the next background tile.
                            while (renderingParts) {
                                Utils.sleep(5L);
                            }
                        }
                        left = next;
                    }
                } else {
                    taskPage.drawTile(bitmap, null, matrix, true);
                }
            }
            // When the caller supplied the document, the screen is redrawn both before and after
            // saving.
            if (fromCaller) {
                panel.drawScreen();
            }
            try {
                BitmapUtils.saveBitmapToCache(bitmap, task.cachePath);
            } catch (IOException e) {
            }
            if (givenDocument != null) {
                panel.drawScreen();
            }
            // With keepBitmap set, only the file is kept and the bitmap is recycled here.
            // enqueueRender clears the flag for synchronous calls, so they get a usable bitmap
            // back.
            if (task.keepBitmap) {
                bitmap.recycle();
            }
            if (taskPage != null) {
                closePage(taskDocument, taskPage);
            }
            if (openedHere) {
                task.document.close();
            }
            synchronized (loadingPaths) {
                loadingPaths.remove(cachePath);
            }
        } catch (Exception e) {
            synchronized (loadingPaths) {
                loadingPaths.remove(cachePath);
            }
            if (document != null && pageRenderer != null) {
                closePage(document, pageRenderer);
            }
        }
    }

    /**
     * Fills the caller's bitmap white and draws the whole page into it with the same matrix as
     * renderBackgroundBitmap, then returns that bitmap. Returns null when the document, the bitmap
     * or the page index is null or the page can't be opened.
     */
    public Bitmap drawPageToBitmap(Document document, String str, Page page, Bitmap bitmap, int width, int height,
            ShapeMatrix shapeMatrix) {
        if (document != null && bitmap != null) {
            Integer num = page.getPageInfo().docIndex;
            if (num == null) {
                return null;
            }
            int docIndex = num;
            PageRenderer pageRenderer;
            try {
                pageRenderer = openPage(document, docIndex);
            } catch (Exception e) {
                XLog.error("pdf " + page.getPageInfo().docIndex, e);
                return null;
            }
            if (pageRenderer == null) {
                return null;
            }
            int pdfWidth = pageRenderer.getZoomLevel();
            int pdfHeight = pageRenderer.getTileCount();
            int fixedPageWidth = (int) this.panel.getFixedPageWidth(document, page);
            int fixedPageHeight = (int) this.panel.getFixedPageHeight(document, page);
            Rect rect = new Rect(0, 0, fixedPageWidth, fixedPageHeight);
            this.panel.rectToScreenPos(rect);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
            matrix.preScale(shapeMatrix.scaleX * ((float) fixedPageWidth / pdfWidth),
                    shapeMatrix.scaleY * ((float) fixedPageHeight / pdfHeight));
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(-1);
            canvas.setBitmap(null);
            pageRenderer.drawTile(bitmap, null, matrix, true);
            closePage(document, pageRenderer);
            return bitmap;
        }
        return null;
    }

    public void prefetchPage(Document document, String str, Page page) {
        prefetchPageIfMissing(document, str, page, true);
    }

    /**
     * Queues a thumbnail render when no '-<pageWidth>-<docIndex>' file exists. The lookup passes
     * keepBitmap true and asynchronous, so a render's result is kept only as a file. When z is
     * true, a returned bitmap that isn't held by thumbnailCache is recycled in the background.
     */
    public void prefetchPageIfMissing(Document document, String str, Page page, boolean z) {
        if (page == null || page.getPageInfo() == null) {
            return;
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return;
        }
        int docIndex = num;
        new File(str);
        String cacheFile = cachePath(FileUtils.getFileName(str)) + "-" + this.pageWidth + "-" + docIndex;
        if (new File(cacheFile).exists()) {
            return;
        }
        Bitmap bitmap = getCachedPageBitmap(document, str, page, true, true, true);
        if (z && bitmap != null && !isThumbnailCached(bitmap)) {
            Utils.runInComputationThread(10000L, obj -> recycleCachedBitmap(bitmap, obj));
        }
    }

    /**
     * Identity comparison: true only for the exact bitmap object held in thumbnailCache.
     */
    private boolean isThumbnailCached(Bitmap bitmap) {
        synchronized (this.thumbnailCache) {
            for (CacheEntry entry : this.thumbnailCache) {
                if (entry.bitmap == bitmap) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wakes a RenderThread blocked on renderSignal; it finishes its pass over the queue, sees
     * released and leaves its loop.
     */
    @Override
    public void finalize() throws Throwable {
        this.renderSignal.release();
        this.released = true;
        this.renderThread = null;
        super.finalize();
    }

    /**
     * A null page becomes a NullPointerException, so callers handle null and failing pages in one
     * catch block.
     */
    public PageRenderer openPage(Document document, int i) throws Exception {
        try {
            PageRenderer pageRenderer = document.getCachedPage(i);
            if (pageRenderer == null) {
                throw new NullPointerException("pdf page");
            }
            return pageRenderer;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Drops the last matching preview from bitmapCache, recycles its bitmap on a computation
     * thread and deletes its '-M-' file, so the next request renders a fresh preview. When no
     * entry matches, nothing happens, even if a file exists.
     */
    public void removeCachedBitmap(String path, int pageIndex) {
        Page page = panel.getPage(pageIndex);
        if (page == null) {
            return;
        }
        int docIndex = page.getInfo().docIndex;
        synchronized (this.bitmapCache) {
            CacheEntry found = null;
            String key = FileUtils.getFileName(path) + "-M-" + docIndex;
            for (CacheEntry entry : this.bitmapCache) {
                if (entry.matchesKey(key, docIndex)) {
                    found = entry;
                }
            }
            if (found != null) {
                this.bitmapCache.remove(found);
                Bitmap bitmap = found.bitmap;
                Utils.runInComputationThread(4000L, obj -> recycleThumbnail(bitmap, obj));
                String cacheFile = cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex;
                new File(cacheFile).delete();
            }
        }
    }

    /**
     * Draws the part of one PDF page that falls inside rect into the screen bitmap. In order it
     * tries a cached or freshly rendered preview, the slow route through a part file, tiled
     * drawing, and finally a direct drawTile. Returns false when nothing could be drawn (no
     * document or index, page failure, off screen, cancelled) and true otherwise, even after an
     * exception. The finally block records timing unless on the slow route, redraws the screen,
     * lowers activeRenders and hands the page back.
     */
    public boolean drawPageRegion(Bitmap bitmap, NoteInfo noteInfo, Page page, Document document, int pageIndex,
            int viewWidth, int viewHeight, Rect rect, ShapeMatrix shapeMatrix, PdfPageHandle pdfPageHandle) {
        if (this.currentDocument != document) {
            this.lastRenderTime = 0L;
        }
        this.currentDocument = document;
        boolean slow = false;
        if (document == null) {
            return false;
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return false;
        }
        int docIndex = num;
        long startTime = Utils.currentTime();
        PageRenderer pageRenderer = null;
        activeRenders.addAndGet(1);
        try {
            try {
                pageRenderer = openPage(document, docIndex);
            } catch (Exception e) {
                XLog.error("pdf " + page.getPageInfo().docIndex + " failed..");
                XLog.errorCurrent(e);
                return false;
            }
            if (pageRenderer == null) {
                XLog.dbg("pdf page null");
                return false;
            }
            int pdfWidth = pageRenderer.getZoomLevel();
            int pdfHeight = pageRenderer.getTileCount();
            int pageWidth = (int) this.panel.getFixedPageWidth(document, page);
            int pageHeight = (int) this.panel.getFixedPageHeight(document, page);
            Rect pageRect = new Rect(0, 0, pageWidth, pageHeight);
            this.panel.rectToScreenPos(pageRect, shapeMatrix);
            Rect viewRect = new Rect(0, 0, viewWidth, viewHeight);
            // The page rect is in screen coordinates here; a page lying wholly outside the view is
            // skipped before any drawing.
            if (!viewRect.contains(pageRect) && !Rect.intersects(viewRect, pageRect)) {
                XLog.dbg("not in screen");
                return false;
            }
            new RectF(pageRect);
            Matrix pdfMatrix = new Matrix();
            pdfMatrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
            pdfMatrix.preScale(shapeMatrix.scaleX * ((float) pageWidth / pdfWidth),
                    shapeMatrix.scaleY * ((float) pageHeight / pdfHeight));
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            String path = document.getPath();
            float fullWidth = pageRect.width();
            float fullHeight = pageRect.height();
            // Limits pageRect to the requested region; fullWidth and fullHeight keep the unclipped
            // size for the decisions below.
            if (rect != null) {
                if (pageRect.left < rect.left) {
                    pageRect.left = rect.left;
                }
                if (pageRect.top < rect.top) {
                    pageRect.top = rect.top;
                }
                if (pageRect.right > rect.right) {
                    pageRect.right = rect.right;
                }
                if (pageRect.bottom > rect.bottom) {
                    pageRect.bottom = rect.bottom;
                }
            }
            int screenWidth = this.panel.getWidth();
            int screenHeight = this.panel.getHeight();
            if (pdfPageHandle != null && pdfPageHandle.isCancelled()) {
                return false;
            }
            boolean landscape = pdfWidth > pdfHeight;
            boolean fullRender;
            // While the user is touching and the last render was untimed or slow, the preview
            // route is allowed. Otherwise the preview is skipped for pages shown at 1.5 times the
            // screen or more along their long direction: a portrait page 1800 px wide on a 1080 px
            // screen passes 1620 and is rendered directly.
            if (this.panel.isTouching() && (this.lastRenderTime <= 0L || this.lastRenderTime >= 200L)) {
                fullRender = false;
            } else {
                fullRender = pdfWidth < pdfHeight ? fullWidth >= screenWidth * 1.5F : fullHeight >= screenHeight * 1.5F;
            }
            String partPath = cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex + "-a";
            // after repeated slow renders, switch this document to the slow rendering path
            if (this.lastRenderTime > 600L && this.slowRenderCount >= 2
                    && (new File(partPath).exists() || fullWidth * fullHeight > screenWidth * screenHeight * 1.5F)) {
                slowPaths.add(path);
                slow = true;
                fullRender = true;
            }
            // Updated after the test above, so the switch needs two earlier slow measurements.
            // Calls following renders of 700, 800 and 900 ms see counts 0, 1 and 2, and only the
            // third call switches.
            if (this.lastRenderTime <= 600L) {
                this.slowRenderCount = 0;
            } else {
                this.slowRenderCount++;
            }
            String tag = "?";
            // Preview route, taken when not rendering fully and when the page's on-screen side
            // along its long direction is under 4000 px.
            if (!fullRender && (landscape && fullWidth < 4000.0F || !landscape && fullHeight < 4000.0F)) {
                Bitmap cachedBitmap = getCachedBitmap(path, pageIndex);
                boolean largeEnough;
                if (cachedBitmap != null) {
                    // A cached preview is good enough if it reaches the zoom limit for its shape
                    // minus 1 px, or if it covers 0.96 of the clipped width. On a 1080 px screen,
                    // a portrait preview needs 2483 px.
                    if (cachedBitmap.getWidth() < cachedBitmap.getHeight()) {
                        largeEnough = cachedBitmap.getWidth() >= screenWidth * this.wideZoomLimit - 1.0F;
                    } else {
                        largeEnough = cachedBitmap.getWidth() >= screenWidth * this.zoomLimit - 1.0F;
                    }
                } else {
                    largeEnough = false;
                }
                if (cachedBitmap != null && !cachedBitmap.isRecycled()
                        && (largeEnough || cachedBitmap.getWidth() >= pageRect.width() * this.fullWidthRatio)) {
                    int cachedWidth = cachedBitmap.getWidth();
                    cachedBitmap.getHeight();
                    // A portrait page narrower than the screen loses its preview when that preview
                    // is wider than the screen and over three times the clipped width, for example
                    // 2484 px against 300 px. The code then falls through to obtain a smaller one.
                    if (pdfWidth < pdfHeight && fullWidth < screenWidth && cachedWidth > screenWidth
                            && cachedWidth > pageRect.width() * 3.0F) {
                        XLog.dbg("REMOVE, " + cachedWidth + ", " + pageRect.width() + ", " + pdfWidth);
                        removeCachedBitmap(path, pageIndex);
                    } else {
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(bitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        canvas.drawBitmap(cachedBitmap, null, pageRect, paint);
                        return true;
                    }
                }
                Bitmap preview = getCachedBitmap(path, pageIndex);
                if (preview != null && !(preview.getWidth() < pageRect.width() * this.fullWidthRatio)) {
                    tag = new StringBuilder().append("?").append("?1").toString();
                } else {
                    tag = "?";
                    // The required width is the clipped width times wideZoomLimit. A 1×1
                    // placeholder means the page is being skipped, so true is returned without
                    // drawing.
                    preview = renderPreviewBitmap(path, pageIndex, pageRect.width() * this.wideZoomLimit);
                    if (preview != null && preview.getWidth() == 1 && preview.getHeight() == 1) {
                        XLog.dbg("just return");
                        return true;
                    }
                }
                if (preview != null && !preview.isRecycled()) {
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    canvas.drawBitmap(preview, null, pageRect, paint);
                    return true;
                }
            }
            // Clipped to the bitmap bounds and to the requested region, so tiles never draw
            // outside either.
            if (pageRect.left < 0) {
                pageRect.left = 0;
            }
            if (pageRect.top < 0) {
                pageRect.top = 0;
            }
            if (pageRect.right > bitmap.getWidth()) {
                pageRect.right = bitmap.getWidth();
            }
            if (pageRect.bottom > bitmap.getHeight()) {
                pageRect.bottom = bitmap.getHeight();
            }
            if (rect != null) {
                if (pageRect.left < rect.left) {
                    pageRect.left = rect.left;
                }
                if (pageRect.top < rect.top) {
                    pageRect.top = rect.top;
                }
                if (pageRect.right > rect.right) {
                    pageRect.right = rect.right;
                }
                if (pageRect.bottom > rect.bottom) {
                    pageRect.bottom = rect.bottom;
                }
            }
            startTime = Utils.currentTime();
            int pageType = pageRenderer.getPageType();
            long area = pageRect.width() * pageRect.height();
            long screenArea = screenWidth * screenHeight;
            String areaTag = tag + "?2";
            if (slowPaths.contains(path)) {
                slow = true;
            }
            // Slow route for regions larger than a third of the screen. It queues
            // renderPreviewToFile once per path, with a 4000 px preview source and a 5324 px part
            // file. When the '-a' part file exists, it draws from it with PartRenderer and returns
            // there if the handle hasn't rendered yet or the part covered over 90% of the page
            // width; otherwise tiles follow.
            if (slow && area > screenArea / 3L) {
                Math.max(this.panel.toScreenWidth(page.getInfo().width), this.panel.toScreenWidth(page.getInfo().height));
                String partTag = areaTag + "C";
                String partFile = cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex + "-a";
                if (!new File(partFile).exists()) {
                    Utils.currentTime();
                    try {
                        partTag = partTag + "D";
                        synchronized (pendingRenderPaths) {
                            if (!pendingRenderPaths.contains(path)) {
                                pendingRenderPaths.add(path);
                                Utils.runInOneThread(obj -> renderPreviewToFile(path, pageIndex, docIndex, document, page,
                                        4000.0F, partFile, 5324, obj));
                            }
                        }
                    } catch (Exception e) {
                        XLog.errorCurrent(e);
                    }
                }
                if (new File(partFile).exists()) {
                    long loadStart = Utils.currentTime();
                    new StringBuilder().append(partTag).append("E");
                    Rect loaded = PartRenderer.renderPart(this.panel, this.panel.getPage(pageIndex), partFile, pageRect,
                            shapeMatrix, bitmap);
                    XLog.dbg("load part: " + pageRect + " @ " + (Utils.currentTime() - loadStart) + "ms");
                    if (pdfPageHandle != null && !pdfPageHandle.isRendered() || loaded.width() > fullWidth * 0.9) {
                        return true;
                    }
                }
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.clipRect(pageRect);
            canvas.drawColor(NotePathUtils.noColor);
            // Tiled drawing for pages of type 0 or on the slow route. Tiles are a quarter of each
            // side (halves under 150 px high, a single tile under 50) and at least 20 px, so an
            // 800×1200 region is drawn as 200×300 tiles. renderingParts is raised so background
            // tiling pauses between its own tiles.
            if (pageType == 0 || slow) {
                XLog.dbg("render part: " + pageType);
                Rect tile = new Rect();
                int divisor = 4;
                if (pageRect.height() < 50) {
                    divisor = 1;
                } else if (pageRect.height() < 150) {
                    divisor = 2;
                }
                int tileWidth = pageRect.width() / divisor;
                int tileHeight = pageRect.height() / divisor;
                if (tileWidth < 20) {
                    tileWidth = 20;
                }
                if (tileHeight < 20) {
                    tileHeight = 20;
                }
                renderingParts = true;
                int left = pageRect.left;
                while (left < pageRect.right) {
                    int next = left + tileWidth;
                    int right = next <= pageRect.right ? next : pageRect.right;
                    int top = pageRect.top;
                    while (top < pageRect.bottom) {
                        tile.left = left;
                        tile.right = right;
                        tile.top = top;
                        top += tileHeight;
                        tile.bottom = top;
                        if (top > pageRect.bottom) {
                            tile.bottom = pageRect.bottom;
                        }
                        pageRenderer.drawTile(bitmap, tile, pdfMatrix, true);
                        // After each tile, a cancelled handle stops the draw: the bitmap is passed
                        // to PanelUtils.cleanCanvas and false is returned.
                        boolean offScreen = !viewRect.contains(pageRect) && !Rect.intersects(viewRect, pageRect);
                        if (offScreen || pdfPageHandle != null && pdfPageHandle.isCancelled()) {
                            Canvas cleanCanvas = new Canvas();
                            cleanCanvas.setBitmap(bitmap);
                            PanelUtils.cleanCanvas(cleanCanvas);
                            return false;
                        }
                    }
                    left = next;
                }
                // A tiled draw that takes over 400 ms, timed from just before tiling, adds the
                // path to slowPaths, so later regions of this document take the slow route.
                if (Utils.currentTime() - startTime > 400L) {
                    slowPaths.add(path);
                }
                return true;
            }
            // Direct route: the preview is first put in bitmapCache through a synchronous 2800 px
            // render (4000 × 0.7), then the clipped region is drawn straight from the page.
            Bitmap cachedBitmap = getCachedBitmap(path, pageIndex);
            if (cachedBitmap == null) {
                String key = FileUtils.getFileName(path) + "-M-" + docIndex;
                cacheBitmap(enqueueRender(document, path, page, docIndex, cachePath(FileUtils.getFileName(path)) + "-M-" + docIndex, (int) (4000.0F * 0.7), false, false, true),
                        path, page, key, docIndex);
            }
            pageRenderer.drawTile(bitmap, pageRect, pdfMatrix, false);
            return true;
        } catch (Exception e) {
            // rendering errors are ignored; the region is reported as handled
        } finally {
            // renderingParts is cleared on every exit, which unblocks background tiling even after
            // a cancel or an exception.
            renderingParts = false;
            if (!slow) {
                this.lastRenderTime = Utils.currentTime() - startTime;
            }
            this.panel.drawScreen();
            activeRenders.decrementAndGet();
            if (pageRenderer != null) {
                closePage(document, pageRenderer);
            }
        }
        return true;
    }

    /**
     * Loads str2 through BitmapUtils.restoreBitmapFromCache and, failing that, hands the page to
     * renderToFile at thumbnailSize. Bitmaps are added to thumbnailCache only when z is false;
     * with z2 true the render is queued and null usually comes back.
     */
    public final Bitmap loadOrRenderBitmap(Document document, String str, Page page, String str2, int i, boolean z,
            boolean z2) {
        new File(str2);
        try {
            Utils.currentTime();
            Bitmap bitmap = BitmapUtils.restoreBitmapFromCache(str2);
            if (bitmap != null) {
                if (!z) {
                    cacheThumbnail(bitmap, str, page, str2, i);
                }
                return bitmap;
            }
        } catch (Exception e) {
            XLog.error("get pdf bitmap from cache error: " + e.getLocalizedMessage());
        }
        Bitmap bitmap = renderToFile(document, str, page, i, str2, thumbnailSize, z, z2);
        if (!z && bitmap != null) {
            cacheThumbnail(bitmap, str, page, str2, i);
        }
        return bitmap;
    }

    /**
     * z false writes a vector PDF through savePdfPages or savePdfFixedPages. z true writes page
     * images in batches of 50 for fixed pages, or 20 when not in fixed page mode or when the first
     * page exceeds 4096 on either side. Long lists are exported as numbered part files and merged.
     * Only OutOfMemoryError is turned into false on that route; other exceptions reach the caller.
     */
    public boolean exportPdf(String str, List<Integer> list, boolean z) throws Exception {
        try {
            Image.preloadOnLargeCanvas = false;
            HighlightSet.exporting = true;
            int pageCount = this.panel.pageCount();
            if (list == null) {
                list = new ArrayList<>();
                for (int i = 0; i < pageCount; i++) {
                    list.add(Integer.valueOf(i));
                }
            }
            PanelManager.notePool.freeAll();
            if (!z) {
                try {
                    return !this.panel.isFixedPageMode() ? savePdfPages(str, this.panel, list)
                            : savePdfFixedPages(str, this.panel, list);
                } catch (Exception e) {
                    XLog.errorCurrent(e);
                    return false;
                } finally {
                    savingPdf = false;
                }
            }
            int batchSize = 50;
            if (this.panel.isFixedPageMode()) {
                int firstIndex = list.get(0).intValue();
                if (firstIndex >= 0 && firstIndex < this.panel.pageCount()) {
                    Page page = this.panel.getPage(firstIndex);
                    if (page.getInfo().width > 4096.0F || page.getInfo().height > 4096.0F) {
                        batchSize = 20;
                    }
                }
            } else {
                batchSize = 20;
            }
            XLog.dbg("save as pdf: " + list.size());
            int size = list.size();
            // Worked example: 120 fixed pages with a batch of 50 become parts 0, 1 and 2 holding
            // 50, 50 and 20 pages, merged into str in that order; a failing part returns false
            // before merging.
            if (size >= batchSize) {
                // export in batches and merge the parts afterwards
                String dir = PanelManager.NOTE_DIR + "/temp/pdfs/";
                new File(dir).mkdirs();
                String prefix = dir + "/" + Utils.currentTime();
                List<String> parts = new ArrayList<>();
                List<Integer> batch = new ArrayList<>();
                int i = 0;
                int partIndex = 0;
                while (i < size) {
                    String partPath = prefix + partIndex + ".pdf";
                    batch.clear();
                    for (int count = 0; count < batchSize && i < size; i++, count++) {
                        batch.add(list.get(i));
                    }
                    if (!exportPageImagesToPdf(partPath, batch)) {
                        XLog.error("save pdf: " + partPath + ", " + str);
                        return false;
                    }
                    partIndex++;
                    parts.add(partPath);
                }
                XLog.dbg("start merge");
                mergePdfFiles(parts, str);
                XLog.dbg("save pdf done");
                return true;
            }
            exportPageImagesToPdf(str, list);
        } catch (OutOfMemoryError e) {
            XLog.error("save all as pdf failed, ooe");
            XLog.errorCurrent(e);
            return false;
        } finally {
            HighlightSet.exporting = false;
            savingPdf = false;
            Image.preloadOnLargeCanvas = false;
        }
        return true;
    }

    /**
     * Adds a preview to bitmapCache for a page whose index the panel knows, replacing an entry
     * with the same key. The replaced entry is only removed here, while cacheThumbnail also
     * schedules recycleLater for it. Returns null on every path except when a second live entry
     * with the same key remains, which is returned instead of adding.
     */
    public final Bitmap cacheBitmap(Bitmap bitmap, String str, Page page, String key, int docIndex) {
        synchronized (this.bitmapCache) {
            int pageIndex = this.panel.pageIndexOf(page);
            if (pageIndex >= 0 && pageIndex < this.panel.pageCount()) {
                for (int i = 0; i < this.bitmapCache.size(); i++) {
                    if (this.bitmapCache.get(i).matchesKey(key, docIndex)) {
                        this.bitmapCache.remove(i);
                        break;
                    }
                }
                for (int i = 0; i < this.bitmapCache.size(); i++) {
                    CacheEntry entry = this.bitmapCache.get(i);
                    if (entry.matchesKey(key, docIndex)) {
                        Bitmap cached = entry.bitmap;
                        if (cached != null && !cached.isRecycled()) {
                            return entry.bitmap;
                        }
                    }
                }
                // When the cache is full, the entry with the lowest or highest page index goes,
                // whichever is farther from this page, with the lowest chosen on ties. With pages
                // 2, 5 and 9 cached, adding page 6 evicts 2 (4 > 3), and adding page 3 evicts 9 (6
                // > 1).
                if (this.bitmapCache.size() >= this.bitmapCacheLimit) {
                    int maxPage = -1;
                    int minPage = Integer.MAX_VALUE;
                    int minIndex = 0;
                    int maxIndex = 0;
                    for (int i = 0; i < this.bitmapCache.size(); i++) {
                        int entryPage = this.bitmapCache.get(i).pageIndex;
                        if (entryPage > maxPage) {
                            maxIndex = i;
                            maxPage = entryPage;
                        }
                        if (entryPage < minPage) {
                            minIndex = i;
                            minPage = entryPage;
                        }
                    }
                    // evict the entry farthest from the current page
                    int evict = minIndex;
                    if (Math.abs(pageIndex - maxPage) > Math.abs(pageIndex - minPage)) {
                        evict = maxIndex;
                    }
                    if (evict >= 0 && evict < this.bitmapCache.size()) {
                        this.bitmapCache.remove(evict).recycleLater();
                    }
                }
                this.bitmapCache.add(new CacheEntry(key, bitmap, docIndex, pageIndex));
                return null;
            }
            return null;
        }
    }

    /**
     * Same replacement and eviction rules as cacheBitmap, applied to thumbnailCache with
     * thumbnailCacheLimit.
     */
    public final Bitmap cacheThumbnail(Bitmap bitmap, String str, Page page, String key, int docIndex) {
        synchronized (this.thumbnailCache) {
            int pageIndex = this.panel.pageIndexOf(page);
            if (pageIndex >= 0 && pageIndex < this.panel.pageCount()) {
                for (int i = 0; i < this.thumbnailCache.size(); i++) {
                    CacheEntry entry = this.thumbnailCache.get(i);
                    if (entry.matchesKey(key, docIndex)) {
                        this.thumbnailCache.remove(entry);
                        entry.recycleLater();
                        break;
                    }
                }
                for (int i = 0; i < this.thumbnailCache.size(); i++) {
                    CacheEntry entry = this.thumbnailCache.get(i);
                    if (entry.matchesKey(key, docIndex)) {
                        Bitmap cached = entry.bitmap;
                        if (cached != null && !cached.isRecycled()) {
                            return entry.bitmap;
                        }
                    }
                }
                if (this.thumbnailCache.size() >= this.thumbnailCacheLimit) {
                    int maxPage = -1;
                    int minPage = Integer.MAX_VALUE;
                    int minIndex = 0;
                    int maxIndex = 0;
                    for (int i = 0; i < this.thumbnailCache.size(); i++) {
                        int entryPage = this.thumbnailCache.get(i).pageIndex;
                        if (entryPage > maxPage) {
                            maxIndex = i;
                            maxPage = entryPage;
                        }
                        if (entryPage < minPage) {
                            minIndex = i;
                            minPage = entryPage;
                        }
                    }
                    // evict the entry farthest from the current page
                    int evict = minIndex;
                    if (Math.abs(pageIndex - maxPage) > Math.abs(pageIndex - minPage)) {
                        evict = maxIndex;
                    }
                    if (evict >= 0 && evict < this.thumbnailCache.size()) {
                        this.thumbnailCache.remove(evict).recycleLater();
                    }
                }
                this.thumbnailCache.add(new CacheEntry(key, bitmap, docIndex, pageIndex));
                return null;
            }
            return null;
        }
    }

    /**
     * Writes pages as images. Infinite notes use the PDF library's Document, with one PNG per page
     * or per slice added as an image. Other notes draw bitmaps onto pages of Android's
     * PdfDocument, which is then written to str after the writer's stream is closed.
     * recycleAllowed is off throughout, and failing pages are logged and skipped.
     */
    public boolean exportPageImagesToPdf(String str, List<Integer> list) throws Exception {
        if (list == null || list.isEmpty()) {
            return false;
        }
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        FileOutputStream writerStream = new FileOutputStream(str);
        PdfWriter writer = PdfWriter.getInstance(document, writerStream);
        document.setMargins(0.0F, 0.0F, 0.0F, 0.0F);
        String tempDir = PanelManager.NOTE_DIR + "/temp/pdf/";
        new File(tempDir).mkdirs();
        new File(str).getParentFile().mkdirs();
        NoteInfo noteInfo = this.panel.getNoteInfo();
        float noteWidth = noteInfo.width;
        this.recycleAllowed = false;
        int pageCount = this.panel.pageCount();
        PdfDocument pdfDocument = null;
        Bitmap bitmap = null;
        for (Integer index : list) {
            int pageIndex = index;
            document.newPage();
            XLog.dbg("save image pdf " + pageIndex);
            if (pageIndex < 0 || pageIndex >= pageCount) {
                continue;
            }
            try {
                Page page = this.panel.getPage(pageIndex);
                if (page == null) {
                    continue;
                }
                if (!page.isLoaded()) {
                    page.loadPage(page.getFilePath());
                }
                int width;
                int height;
                boolean infinite;
                if (noteInfo.type == NoteInfo.NoteType.infinite) {
                    Rect pageRect = this.panel.getPageRect(pageIndex);
                    width = pageRect.width();
                    height = pageRect.height();
                    infinite = true;
                } else {
                    width = (int) this.panel.getFixedPageWidth(page, pageIndex);
                    height = (int) this.panel.getFixedPageHeight(page, pageIndex);
                    // Document pages in a note with extension are widened by both fractions of the
                    // base width: 1200 with 0.5 and 0.25 gives 600 + 1200 + 300 = 2100.
                    if (page.isDocumentPage() && this.panel.hasExtendWidth()) {
                        float baseWidth = width;
                        width = (int) (this.panel.getNoteInfo().getExtendLeft() * baseWidth + baseWidth
                                + baseWidth * this.panel.getNoteInfo().getExtendRight());
                    }
                    infinite = false;
                }
                NoteInfo.PageType type = page.getPageInfo().type;
                int scaledWidth;
                int scaledHeight;
                // Pixel size is 1.2 times the page size. Non-document pages subtract 0.1 before
                // truncating, so an exact 1200.0 becomes 1199 rather than 1200.
                if (type == NoteInfo.PageType.document || noteInfo.type == NoteInfo.NoteType.document) {
                    scaledWidth = (int) (width * 1.2F);
                    scaledHeight = (int) (height * 1.2F);
                } else {
                    scaledWidth = (int) (width * 1.2F - 0.1);
                    scaledHeight = (int) (height * 1.2F - 0.1);
                }
                // Holds the longer side to 13400 and keeps the aspect ratio: 20000×10000 becomes
                // 13400×6700.
                if (scaledWidth > 13400 || scaledHeight > 13400) {
                    if (scaledWidth > scaledHeight) {
                        scaledHeight = (int) (scaledHeight / ((float) scaledWidth / 13400));
                        scaledWidth = 13400;
                    } else {
                        scaledWidth = (int) (scaledWidth / ((float) scaledHeight / 13400));
                        scaledHeight = 13400;
                    }
                }
                Canvas canvas = new Canvas();
                if (infinite) {
                    // Infinite pages are cut into slices of A4 height times 3 (times 2 when the
                    // page is wider than two A4 widths), at most 13400 wide. A page 2.5 slices
                    // tall yields three PDF pages: two full slices and a half one.
                    int factor = 2;
                    Rect pageRect = this.panel.getPageRect(pageIndex);
                    if (pageRect.width() <= NoteInfo.A4_Page.width * 2) {
                        factor = 3;
                    }
                    int sliceHeight = NoteInfo.A4_Page.height * factor;
                    int sliceWidth = pageRect.width();
                    if (sliceWidth > 13400) {
                        sliceWidth = 13400;
                    }
                    if (pageRect.height() > sliceHeight) {
                        // tall pages are split into several pdf pages
                        float top = pageRect.top;
                        NoteInfo info = this.panel.getNoteInfo();
                        while (top < pageRect.bottom) {
                            int bottom = pageRect.bottom;
                            int partHeight;
                            if (bottom < sliceHeight + top) {
                                partHeight = (int) (bottom - top);
                            } else {
                                partHeight = sliceHeight;
                            }
                            bitmap = Bitmap.createBitmap(sliceWidth, partHeight, Bitmap.Config.ARGB_8888);
                            // setPageSize is called before newPage so the new page takes this
                            // slice's size; just before the image is added, the page size is reset
                            // to the exact slice height.
                            if (!document.isOpen()) {
                                document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, partHeight + 3));
                                document.open();
                            } else {
                                document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, partHeight + 3));
                            }
                            canvas.setBitmap(bitmap);
                            canvas.drawColor(-1);
                            Document pageDocument = this.panel.getDocument(pageIndex);
                            this.panel.getPagePreview(pageDocument, info, page, pageIndex, canvas, bitmap,
                                    bitmap.getWidth(), bitmap.getHeight(), pageRect.left, (int) top, sliceWidth,
                                    partHeight, new ShapeMatrix());
                            // Each slice gets its own PNG in tempDir, named by page index and top;
                            // the whole directory is deleted after the export.
                            String imagePath = tempDir + "/pdf[" + pageIndex + "]-" + top + ".png";
                            XLog.dbg("save to: " + imagePath + "[" + top + ", " + partHeight);
                            FileOutputStream stream = new FileOutputStream(imagePath);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream);
                            stream.flush();
                            stream.close();
                            com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(imagePath);
                            image.setAlignment(5);
                            document.newPage();
                            float partHeightF = partHeight;
                            document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, partHeightF));
                            document.add(image);
                            bitmap.recycle();
                            top += partHeightF;
                        }
                    } else {
                        bitmap = Bitmap.createBitmap(sliceWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                        if (!document.isOpen()) {
                            document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, scaledHeight + 1));
                            document.open();
                        } else {
                            document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, scaledHeight));
                        }
                        canvas.setBitmap(bitmap);
                        canvas.drawColor(-1);
                        this.panel.drawPageToCanvas(page, canvas, sliceWidth, scaledHeight);
                        String imagePath = tempDir + "/pdf" + pageIndex + ".png";
                        XLog.dbg("#save to: " + imagePath + "[" + scaledHeight);
                        FileOutputStream stream = new FileOutputStream(imagePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream);
                        stream.flush();
                        stream.close();
                        com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(imagePath);
                        XLog.dbg("# " + image.getWidth() + ", " + document.getPageSize().getWidth());
                        image.setAlignment(5);
                        document.newPage();
                        document.setPageSize(new Rectangle(0.0F, 0.0F, sliceWidth, scaledHeight));
                        document.add(image);
                        bitmap.recycle();
                    }
                } else {
                    if (pdfDocument == null) {
                        pdfDocument = new PdfDocument();
                    }
                    XLog.dbg("wh(%d, %d)", Integer.valueOf(scaledWidth), Integer.valueOf(scaledHeight));
                    // Pages smaller than 3000 px on both sides are enlarged 1.5 times, so
                    // 1440×2016 becomes 2160×3024.
                    if (scaledWidth < 3000 && scaledHeight < 3000) {
                        scaledWidth = (int) (scaledWidth * 1.5);
                        scaledHeight = (int) (scaledHeight * 1.5);
                    }
                    PdfDocument.Page pdfPage = pdfDocument.startPage(
                            new PdfDocument.PageInfo.Builder(scaledWidth, scaledHeight, pageIndex + 1).create());
                    Canvas pageCanvas = pdfPage.getCanvas();
                    Document pageDocument = this.panel.getDocument(pageIndex);
                    Bitmap pageBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                    Canvas bitmapCanvas = new Canvas();
                    bitmapCanvas.setBitmap(pageBitmap);
                    // PDF page mode uses getPdfPagePreview and other fixed page modes use
                    // getPagePreview; either may return a different bitmap, and that bitmap is the
                    // one drawn and recycled.
                    if (this.panel.isPdfPageMode(page)) {
                        pageBitmap = this.panel.getPdfPagePreview(pageDocument, noteInfo, page, pageIndex, bitmapCanvas,
                                pageBitmap, scaledWidth, scaledHeight);
                    } else if (PanelManager.isFixedPageMode(noteInfo)) {
                        pageBitmap = this.panel.getPagePreview(pageDocument, noteInfo, page, pageIndex, bitmapCanvas,
                                pageBitmap, scaledWidth, scaledHeight, 0, 0, scaledWidth, scaledHeight, null);
                    }
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    pageCanvas.drawBitmap(pageBitmap, 0.0F, 0.0F, paint);
                    pageBitmap.recycle();
                    pdfDocument.finishPage(pdfPage);
                }
                // Every exported page is released afterwards, even if the panel had it loaded
                // before.
                page.release();
            } catch (Exception e) {
                XLog.error("save pdf", e);
            }
        }
        // bitmap holds the last slice bitmap. The slice paths recycle it themselves, and this
        // check catches one still live.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.recycleAllowed = true;
        try {
            // If any PdfDocument page was made, the writer's stream is closed and str is rewritten
            // from the PdfDocument; otherwise the library document is closed normally.
            if (pdfDocument != null) {
                writerStream.close();
                try (FileOutputStream out = new FileOutputStream(new File(str))) {
                    pdfDocument.writeTo(out);
                }
                pdfDocument.close();
            } else {
                document.close();
                writer.close();
            }
        } catch (Exception e) {
            XLog.errorCurrent(e);
        }
        FileUtils.deleteDirectory(new File(tempDir));
        return true;
    }

    /**
     * Writes the page's thumbnail file synchronously when the PDF exists and the file doesn't.
     * enqueueRender's synchronous branch clears keepBitmap, so the rendered bitmap comes back, but
     * this method drops the reference.
     */
    public void cachePageToDisk(Document document, String path, Page page) {
        if (!page.isInfoLoaded()) {
            page.loadFromDefaultPath();
        }
        Integer num = page.getPageInfo().docIndex;
        if (num == null) {
            return;
        }
        int docIndex = num;
        if (!new File(path).exists()) {
            return;
        }
        String cacheFile = cachePath(FileUtils.getFileName(path)) + "-" + thumbnailSize + "-" + docIndex;
        if (!new File(cacheFile).exists()) {
            renderToFile(document, path, page, docIndex, cacheFile, thumbnailSize, true, false);
        }
    }

    /**
     * Recycles every cached bitmap but keeps the entries. Lookups skip recycled bitmaps, and later
     * additions replace or evict them.
     */
    public void clearBitmapCaches() {
        synchronized (this.thumbnailCache) {
            for (CacheEntry entry : this.thumbnailCache) {
                Bitmap bitmap = entry.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    entry.bitmap.recycle();
                }
            }
        }
        synchronized (this.bitmapCache) {
            for (CacheEntry entry : this.bitmapCache) {
                Bitmap bitmap = entry.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    entry.bitmap.recycle();
                }
            }
        }
    }

    /**
     * One argument sets both limits: 2 gives 5 previews and 6 thumbnails.
     */
    public void setCacheLimit(int i) {
        this.bitmapCacheLimit = i + 3;
        this.thumbnailCacheLimit = i + 4;
    }

    /**
     * Equivalent to min(width, maxWidth): 1400 becomes 900, and 600 stays 600.
     */
    public void setPageWidth(int width) {
        int limit = maxWidth;
        if (width > limit) {
            this.pageWidth = limit;
        } else {
            this.pageWidth = width;
        }
    }

    /**
     * Counterpart of openPage: returns the page to its document through bindPage.
     */
    public void closePage(Document document, PageRenderer pageRenderer) {
        document.bindPage(pageRenderer);
    }

    /**
     * Draws a page into canvas at the given matrix. The background canvas uses
     * renderBackgroundBitmap; any other canvas gets a fresh bitmap from drawPageToBitmap, which is
     * recycled straight after drawing. The drawing itself happens under the document's lock.
     */
    public void drawPage(Canvas canvas, NoteInfo noteInfo, Page page, Document document, int pageIndex, int width,
            int height, Rect rect, ShapeMatrix shapeMatrix) {
        if (document == null) {
            return;
        }
        System.currentTimeMillis();
        Bitmap bitmap;
        if (canvas == this.panel.getBackgroundCanvas()) {
            bitmap = renderBackgroundBitmap(document, noteInfo.getPdfPath(), page, width, height, shapeMatrix);
        } else {
            Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap = drawPageToBitmap(document, noteInfo.getPdfPath(), page, target, width, height, shapeMatrix);
        }
        Bitmap result = bitmap;
        synchronized (document) {
            if (result == null || result.isRecycled()) {
                return;
            }
            // Background pages with stateIndex above 1 aren't drawn. The bitmap is scheduled for
            // recycling only when recycleAllowed is off, because otherwise renderBackgroundBitmap
            // has already passed it to cacheBitmapAndRecycle.
            if (canvas == this.panel.getBackgroundCanvas() && page.stateIndex > 1) {
                if (!this.recycleAllowed) {
                    Utils.runInComputationThread(20000L, obj -> recycleIfIdle(result, obj));
                }
                return;
            }
            Paint paint = new Paint();
            // Anti-aliasing is used only for bitmaps over 600 px on a side.
            if (result.getWidth() > 600 || result.getHeight() > 600) {
                paint.setAntiAlias(true);
            }
            canvas.drawBitmap(result, 0.0F, 0.0F, paint);
        }
        // A background page at stateIndex 1 triggers a screen redraw once it has been drawn.
        if (page.stateIndex == 1 && canvas == this.panel.getBackgroundCanvas()) {
            this.panel.drawScreen();
        }
        if (canvas == this.panel.getBackgroundCanvas()) {
            if (!this.recycleAllowed) {
                Utils.runInComputationThread(20000L, obj -> recycleQuietly(result, obj));
            }
            return;
        }
        result.recycle();
    }

    /**
     * Same as enqueueRender, but without full tiled rendering.
     */
    public final Bitmap renderToFile(Document document, String str, Page page, int i, String str2, int i2, boolean z,
            boolean z2) {
        return enqueueRender(document, str, page, i, str2, i2, z, z2, false);
    }

    /**
     * Builds a RenderTask. Synchronous calls run processRenderTask here with keepBitmap forced off
     * and return its bitmap. Asynchronous calls return the bitmap of an already queued task with
     * the same page index, cache path, path and width, which is null until it has run. Otherwise
     * they queue the new task, start RenderThread on first use, release one permit and return
     * null.
     */
    public final Bitmap enqueueRender(Document document, String path, Page page, int docIndex, String cachePath,
            int targetWidth, boolean keepBitmap, boolean async, boolean fullRender) {
        RenderTask task = new RenderTask();
        task.document = document;
        task.pageIndex = docIndex;
        task.keepBitmap = keepBitmap;
        task.cachePath = cachePath;
        task.pageView = page;
        task.path = path;
        task.targetWidth = targetWidth;
        task.fullRender = fullRender;
        if (!async) {
            task.keepBitmap = false;
            processRenderTask(task);
            return task.bitmap;
        }
        synchronized (this.renderQueue) {
            for (RenderTask queued : this.renderQueue) {
                if (queued.pageIndex == docIndex && queued.cachePath.equals(cachePath) && queued.path.equals(path)
                        && queued.targetWidth == targetWidth) {
                    return queued.bitmap;
                }
            }
            this.renderQueue.add(task);
        }
        if (this.renderThread == null) {
            (this.renderThread = new RenderThread()).start();
        }
        this.renderSignal.release();
        return null;
    }

    /**
     * Work item shared by enqueueRender, RenderThread and processRenderTask. pageIndex holds the
     * document page index passed as docIndex, processRenderTask fills page and document, and
     * bitmap holds the result.
     */
    public class RenderTask {
        public Document document;
        public PageRenderer page;
        public Bitmap bitmap;
        public String path;
        public Page pageView;
        public int pageIndex;
        public String cachePath;
        public int targetWidth;
        public boolean keepBitmap;
        public boolean fullRender;
    }

    /**
     * Single background worker for asynchronous renders. After each wake-up it drains renderQueue,
     * waiting for on-screen renders before each task. It prefers a task whose pageIndex lies
     * between the first and last index iterateContinuousPages reports, and otherwise takes the
     * newest task. An interrupt only ends the current pass.
     */
    public class RenderThread extends Thread {
        public int firstVisible = 0;
        public int lastVisible = 0;

        public RenderThread() {
        }

        @Override
        public void run() {
            while (!PdfRenderer.this.released) {
                try {
                    PdfRenderer.this.renderSignal.acquire();
                    while (!PdfRenderer.this.renderQueue.isEmpty()) {
                        // wait for on-screen renders to finish, at most about 2 seconds
                        int retries = 200;
                        while (activeRenders.get() > 0) {
                            try {
                                Thread.sleep(10L);
                                if (--retries >= 0) {
                                    continue;
                                }
                            } catch (InterruptedException e) {
                                continue;
                            }
                            break;
                        }
                        RenderTask task = null;
                        synchronized (PdfRenderer.this.renderQueue) {
                            // firstVisible is set to -1 before each scan, so the callback records
                            // the first index it receives.
                            this.firstVisible = -1;
                            PdfRenderer.this.panel.iterateContinuousPages(PdfRenderer.this.panel.getCurrentPageIndex(),
                                    true, PdfRenderer.this.panel.getShapeMatrix(), false, false,
                                    new PanelManager.ContinuousPageRunner() {
                                @Override
                                public boolean run(Page page, ShapeMatrix shapeMatrix, int index) {
                                    if (RenderThread.this.firstVisible < 0) {
                                        RenderThread.this.firstVisible = index;
                                    }
                                    RenderThread.this.lastVisible = index;
                                    return false;
                                }
                            });
                            // prefer a queued page that is currently visible
                            for (int i = PdfRenderer.this.renderQueue.size() - 1; i >= 0; i--) {
                                RenderTask candidate = PdfRenderer.this.renderQueue.get(i);
                                if (candidate != null && candidate.document != null) {
                                    int index = candidate.pageIndex;
                                    if (index >= this.firstVisible && index <= this.lastVisible) {
                                        task = candidate;
                                        break;
                                    }
                                }
                            }
                            // When no visible task is found, the last one added is taken. The
                            // queue may have emptied since the isEmpty check, which ends this
                            // pass.
                            if (task == null) {
                                int size = PdfRenderer.this.renderQueue.size();
                                if (size < 1) {
                                    break;
                                }
                                task = PdfRenderer.this.renderQueue.remove(size - 1);
                            } else {
                                PdfRenderer.this.renderQueue.remove(task);
                            }
                        }
                        PdfRenderer.this.processRenderTask(task);
                        // A 5 ms pause between tasks leaves time for other threads.
                        Thread.sleep(5L);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Mutable key for renderPreviewBitmap. The single instance in lastRenderKey is both the
     * remembered value and the lock object, so replacing it would change the lock.
     */
    public static class CacheKey {
        public int docIndex = 0;
        public String path = "";
    }

    /**
     * One cached bitmap with its key, document page index and panel page index; pageIndex drives
     * the eviction distance.
     */
    public class CacheEntry {
        public String key;
        public Bitmap bitmap;
        public int docIndex;
        public int pageIndex;

        public CacheEntry(String key, Bitmap bitmap, int docIndex, int pageIndex) {
            this.key = key;
            this.bitmap = bitmap;
            this.docIndex = docIndex;
            this.pageIndex = pageIndex;
        }

        /**
         * Clears the key and recycles the bitmap on a computation thread; callers remove the entry
         * from its list first.
         */
        public void recycleLater() {
            this.key = "";
            Bitmap target = this.bitmap;
            Utils.runInComputationThread(12000L, obj -> {
                if (target != null && !target.isRecycled()) {
                    target.recycle();
                }
            });
        }

        /**
         * Matches only when this entry's key is non-null and equal to key, and the document page
         * index is the same.
         */
        public boolean matchesKey(String key, int docIndex) {
            String current = this.key;
            return current != null && docIndex == this.docIndex && current.equals(key) && docIndex == this.docIndex;
        }
    }

    public static class LinkerResult {
    }

    /**
     * Callback from the screen rebuild: isCancelled aborts drawPageRegion before and during
     * tiling, and isRendered decides whether drawing from a part file is enough.
     */
    public abstract static class PdfPageHandle {
        public PanelManager.RebuildScreenThread rebuildThread = null;

        public abstract boolean isCancelled();

        public abstract boolean isRendered();
    }

    public static class PlaceholderHolder {
    }

    /**
     * A material in continuous export that reaches below its own page: bottomOffset is its scaled
     * bottom, offset is how far the export has moved past it, and pageIndex is the page it came
     * from.
     */
    public static class PendingMaterial {
        public Material material = null;
        public int pageIndex = -1;
        public float bottomOffset = 0.0f;
        public float offset = 0.0f;
    }
}
