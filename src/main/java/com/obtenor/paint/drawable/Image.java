/*
 * Represents an image element on a note page. It keeps the image's pixel size and a bitmap file
 * path, places itself through a base matrix, a move matrix and its own ShapeMatrix, answers hit
 * tests, draws itself to a Canvas or a PDF page, and reads and writes itself in a binary stream.
 * The stream holds either a path into the note's resource folder or the embedded image bytes.
 * Bitmaps are shared through a static cache: a bounded in-memory list of CacheEntry items keyed by
 * file path, backed by per-path cache files in a temp directory. Bitmaps dropped from that list
 * are queued for a background thread that recycles them. Drawing looks up the cache, may decode
 * large images on a background task during the first frames, and asks the panel to redraw when
 * that load finishes.
 */
package com.obtenor.paint.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.gson.NoteMaterialInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import java.awt.geom.AffineTransform;

import app.note.Document;
import app.note.ThumbnailExporter;
import app.note.PageRenderKt2;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * matrix() holds the base transform and getMoveMatrix() the current one. doTransform and transform
 * write the move matrix, and resetMoveMatrix copies it back into the base. Most geometry maps a
 * copy of bounds through the move matrix and then through the element's own ShapeMatrix.
 */
public class Image extends Material implements AdvanceMaterial {
    /**
     * Shared by every Image. Adds and removals synchronize on the list, and findCacheEntry scans a
     * copy taken under that lock. putToCache stops adding entries once the size reaches
     * maxCacheSize.
     */
    public static List<CacheEntry> cacheList = new ArrayList<>();
    /**
     * This is the value before initCache runs. initCache replaces it with a figure derived from
     * the heap limit and clamped to the range 8 to 30.
     */
    public static int maxCacheSize = 8;
    public static int decodeLimit = -49920;
    public static int maxPixelArea = 4096;
    /**
     * Passed by the file constructor as both the width and the height limit for
     * BitmapUtils.getBitmapFromFile.
     */
    public static int maxDecodeSize = 8192;
    /**
     * Set at the end of initCache, after which later calls to initCache return at once.
     */
    public static boolean initialized = false;
    public static boolean enableLoad = true;

    /**
     * Stays null until initCache creates a blank 48x27 ARGB bitmap. The file constructor falls
     * back to it when decoding the source fails.
     */
    public static Bitmap placeholderBitmap = null;

    /**
     * Runs once when the class is loaded, before any Image is built.
     */
    static
    {
        // A .nomedia file makes the Android media scanner skip the note directory, so note images
        // don't show up in galleries.
        File file = new File(PanelManager.NOTE_FILE_DIR + "/.nomedia");
        if (!file.exists())
        {
            file.getParentFile().mkdirs();
            // Failure to create the marker file is ignored; nothing else depends on it.
            try      { file.createNewFile(); }
            catch (IOException e) { }
        }
        // Temp cleanup runs on a new thread so class loading doesn't wait on disk I/O.
        // cleanupTempFiles also calls initCache.
        Utils.runInNewThread((ud) -> {
            cleanupTempFiles(ud);
        });
        placeholderBitmap = null;
    }



    /**
     * Holds bitmaps removed by removeFromCache until recycleLoop recycles them. Access
     * synchronizes on the list itself.
     */
    public static ArrayList<Bitmap> recycleQueue = new ArrayList<>();

    /**
     * removeFromCache releases one permit per queued bitmap, and recycleLoop takes one permit per
     * pass. The count therefore follows the number of queued items.
     */
    public static Semaphore recycleSignal = new Semaphore(0);
    /**
     * Checked and set while holding the recycleSignal lock in removeFromCache, so that method
     * starts the recycle loop thread once.
     */
    public static boolean recycleThreadStarted = false;

    /**
     * readLegacyData creates an empty file with this name in the image's folder when the image
     * can't be found or restored there.
     */
    public static String missingMarkerName = "missing";


    /**
     * When true, draw sets its force flag for any canvas at least 80% as wide as the panel's own
     * canvas.
     */
    public static boolean preloadOnLargeCanvas = true;


    /**
     * When true, readObject decodes embedded image bytes straight into cachedBitmap instead of
     * writing them to a temp file, and filePath is left unchanged.
     */
    public boolean inMemory =  false;


    /**
     * Filled by readObject in in-memory mode only; free recycles it.
     */
    public Bitmap cachedBitmap = null;


    /**
     * Always (0, 0, width, height) in bitmap pixels. Geometry methods copy it and map the copy, so
     * it never holds page or screen coordinates.
     */
    public Rect bounds = new Rect();


    /**
     * Pixel width; 0 means unknown, in which case getImageWidth falls back to a bitmap already in
     * the memory cache.
     */
    public int width  = 0;


    /**
     * Pixel height; 0 is treated as unknown in the same way as width.
     */
    public int height = 0;


    /**
     * Not serialized. readObject and both loading constructors create it, and draw recreates it
     * when it is null, for example after the no-argument constructor.
     */
    public transient Paint paint = null;

    /**
     * The view matrix of the draw call that started a background load. loadImageInBackground
     * clears it when the last pending load on the panel finishes.
     */
    public ShapeMatrix pendingMatrix = null;
    public boolean dirty = false;

    /**
     * Serves both as the location of the image file and as the key for the memory cache and the
     * .bc cache file.
     */
    public String filePath;


    /**
     * Written as 1 or 0 after the move matrix, and makes isLocked return true.
     */
    public boolean fitToPage = false;


    /**
     * When true, free leaves this path's cache entry and .bc file in place so another element can
     * keep using them.
     */
    public boolean keep = false;

    // -2 marks that a fit-to-page flag follows in the stream
    public int linkFlag = -2;

    /**
     * Set by the constructors so the image can be drawn before its file is saved or cached. draw
     * prefers it over the cache and never recycles it; replaceBitmap drops it.
     */
    public Bitmap pendingBitmap = null;

    /**
     * Counts draws made while drawing is not immediate. On the sixth such draw the element
     * switches to immediate mode and the count resets to 0.
     */
    public int drawCount = 0;
    /**
     * Makes the first deferred draw skip the cache lookup. The bitmap is then null, and the
     * large-versus-small choice below decides how it is loaded.
     */
    public boolean firstDraw = true;


    /**
     * An entry in the memory cache. findCacheEntry increments refCount on every hit, including
     * hits from getImageWidth and recycleIfUnused.
     */
    public static class CacheEntry {
        public int refCount = 0;
        public String path;
        public Bitmap bitmap;
        public CacheEntry(String p, Bitmap b) { path=p; bitmap=b; }
    }

    /**
     * When true, writeObjectFile stores the absolute filePath instead of the path relative to the
     * resource folder.
     */
    public boolean writeFullPath = false;

    /**
     * Unrotated images are hit-tested against the integer rect. Rotated images use a polygon test
     * on the four corners from getCornerPoints. Any exception counts as a miss.
     */
    public boolean inMaterial(float posX, float posY)
    {
        // The casts truncate toward zero, so a tap at 10.9 tests pixel 10 and one at -0.5 tests
        // pixel 0.
        int intPosX = (int) posX;
        int intPosY = (int) posY;
        if (getAngle() == 0)
            return rect().contains(intPosX, intPosY);

        try 
        {
            PointF p = new PointF(posX, posY);
            List<PointF> corners = getCornerPoints(new ShapeMatrix());
            return PanelUtils.isPointInPolygon(p, corners);
        }
        catch (Exception e) { }
        return false;
    }

    /**
     * With no rotation this is getActualRect. Otherwise it rotates the unrotated float rect about
     * its own center and returns the axis-aligned box around the result. For example, a 100x50
     * rect turned 90 degrees becomes a 50x100 box with the same center, and any angle that isn't a
     * multiple of 90 gives a box larger than the image.
     */
    public Rect rect()
    {
        if (getAngle() == 0)
            return getActualRect();

        RectF rectF = getActualRectF();
        Matrix m = new Matrix();
        m.postRotate(getAndroidRotationAngle(), rectF.centerX(), rectF.centerY());
        m.mapRect(rectF);
        return PanelUtils.rectF2Rect(rectF);
    }


    /**
     * Maps a copy of bounds first through the move matrix, then through translate(offset) times
     * scale from the element's ShapeMatrix. Example: with bounds 0,0,200,100, an identity move
     * matrix, scale 0.5 and offset (10,20), the result is 10,20,110,70.
     */
    public RectF getActualRectF()
    {
        RectF rectF = new RectF();
        Matrix m0 = new Matrix();
        Matrix m1 = new Matrix();
        m0.postConcat(getMoveMatrix());
        m1.reset();
        ShapeMatrix shapeMatrix = getShapeMatrix();
        m1.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        m1.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        m0.postConcat(m1);

        PanelUtils.rectToRectF(new Rect(bounds), rectF, 0);
        m0.mapRect(rectF);
        return rectF;
    }


    /**
     * Sets up only the panel link. readObject fills in the remaining state.
     */
    public Image(PanelManager panelManager)
    {
        super(panelManager);
    }

    /**
     * A non-empty resource path selects the file-reference format; otherwise the image bytes are
     * embedded in the stream.
     */
    @Override
    public boolean writeObject(DataWriter dataWriter) throws IOException
    {
        if (!getResPath().isEmpty()) {
            return writeObjectFile(dataWriter);
        } else {
            return writeEmbedded(dataWriter);
        }
    }

    /**
     * Reads the layout that writeObjectFile writes after its marker 1: path, width, height, link
     * flag, move matrix, an optional fit flag and an optional note-link block. It then resolves
     * the stored path against the current resource folder.
     */
    public boolean readLegacyData(DataReader dataReader) throws IOException
    {
        byte[] bs = new byte[4];
        Datas datas = new Datas();
        // Three candidates are tried in turn. Example: if stored "a/image/x.png" doesn't exist,
        // the code tries res + "/a/image/x.png", then res + "/image/x.png" (the parent folder's
        // name plus the file name).
        filePath = Utils.readInputStreamString(dataReader);
        if (!new File(filePath).exists())
        {
            filePath = getResPath() + "/" + filePath;
            if (!new File(filePath).exists())
            {
                filePath = getResPath() + "/" + FileUtils.getFileName(FileUtils.getParentPath(filePath)) + "/" + FileUtils.getFileName(filePath);
            }
        }

        boolean found = new File(filePath).exists();
        // Restoring is attempted only when the resolved path lies canonically inside the resource
        // folder. A file of the same name in the resource temp directory is copied back; otherwise
        // a missing-marker file is left beside it.
        if (!found && isInsideResPath(filePath))
        {
            try {
                File resTempFile = new File(PanelManager.getResourceTempDirectory() + "/" + new File(filePath).getName());
                if (resTempFile.exists())
                {
                    FileUtils.copyFile(resTempFile, new File(filePath));
                    found = true;
                }
                if (!found)
                {
                    FileUtils.checkAndCreateParent(new File(filePath));
                    new File(FileUtils.getParentPath(filePath) + "/" + missingMarkerName).createNewFile();
                }
            } catch (Exception e) { XLog.errorCurrent(e); }
        }

        datas.width = Utils.readInputStreamInt(dataReader, bs);
        datas.height = Utils.readInputStreamInt(dataReader, bs);
        // A non-positive stored size is replaced by a bounds-only decode of the file header, which
        // allocates no pixels. If the file is absent, the values read from the stream stay as they
        // are.
        if (datas.width <= 0 || datas.height <= 0)
        {

            if (new File(filePath).exists())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                datas.width = options.outWidth;
                datas.height = options.outHeight;
            }
        }
        width = datas.width;
        height = datas.height;
        bounds.set(0, 0, width, height);

        // writeObjectFile writes linkFlag here, which is -2 by default, and then always writes the
        // fit flag after the move matrix. The flag is read back only when this value is -2.
        int reversed = Utils.readInputStreamInt(dataReader, bs);

        // The move matrix precedes the fit flag, matching the write order.
        setMoveMatrix(dataReader);
        if (reversed == -2)
        {
            setFitToPage(Utils.readInputStreamInt(dataReader, bs) == 1);
        }
        // The trailing note-link block is optional. Read errors, such as a stream that ends here,
        // are swallowed so the image still loads without link info.
        try {
            if (Utils.readInputStreamInt(dataReader, bs) == Material.noteLinkFlag())
            {
                try {
                    Object jsonObject = Utils.stringToGson(Utils.readInputStreamString(dataReader), NoteMaterialInfo.class);
                    if (jsonObject != null && jsonObject instanceof NoteMaterialInfo)
                        noteMaterialInfo = (NoteMaterialInfo) jsonObject;
                } catch (Exception e) { XLog.error(getName() + " no links info"); }
            }
        } catch (Exception e) { }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator keeps "/notes/a" from matching "/notes/ab/x.png". A null path or an I/O error
     * counts as outside.
     */
    private boolean isInsideResPath(String path)
    {
        String resPath = getResPath();
        if (resPath == null || path == null)
            return false;
        try {
            String base = new File(resPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The point chain is: move matrix, then the element's own scale and offset, then the view's
     * scale followed by subtracting the view offset. Example: an element-space x of 100 with view
     * scale 2 and view offset 50 maps to 150.
     */
    public Matrix buildMatrix(ShapeMatrix shapeMatrix)
    {
        float scaleX = shapeMatrix.scaleX;
        float scaleY = shapeMatrix.scaleY;
        Matrix m0 = new Matrix();
        Matrix m1 = new Matrix();
        m1.postConcat(getMoveMatrix());
        m0.reset();
        ShapeMatrix selfSm = getShapeMatrix();
        m0.setTranslate(selfSm.offsetX, selfSm.offsetY);
        m0.preScale(selfSm.scaleX, selfSm.scaleY);
        m1.postConcat(m0);
        m0.reset();
        m0.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        m0.preScale(scaleX, scaleY);
        m1.postConcat(m0);
        return m1;
    }

    /**
     * Builds the same chain as buildMatrix; draw and loadImageInBackground use this method.
     */
    public final Matrix getMatrix(ShapeMatrix shapeMatrix)
    {
        float scaleX = shapeMatrix.scaleX;
        float scaleY = shapeMatrix.scaleY;
        Matrix m0 = new Matrix();
        Matrix m1 = new Matrix();
        m1.postConcat(getMoveMatrix());
        m0.reset();
        ShapeMatrix selfSm = getShapeMatrix();
        m0.setTranslate(selfSm.offsetX, selfSm.offsetY);
        m0.preScale(selfSm.scaleX, selfSm.scaleY);
        m1.postConcat(m0);
        m0.reset();
        m0.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        m0.preScale(scaleX, scaleY);
        m1.postConcat(m0);
        return m1;
    }

    public List<PointF> getCornerPoints(ShapeMatrix shapeMatrix)
    {
        return getCornerPoints(shapeMatrix, 0);
    }

    /**
     * Maps bounds through buildMatrix and rotates each corner about the mapped rect's center by
     * the Android rotation angle. The corners are returned in polygon order: top-left, top-right,
     * bottom-right, bottom-left as they were before rotation.
     */
    public List<PointF> getCornerPoints(ShapeMatrix shapeMatrix, int i)
    {
        Matrix m1 = buildMatrix(shapeMatrix);
        Rect r1 = new Rect(bounds);
        RectF r2 = new RectF();
        PanelUtils.rectToRectF(r1, r2, 0);
        m1.mapRect(r2);
        Matrix rm = new Matrix();

        rm.postRotate(getAndroidRotationAngle(), r2.left + r2.width()/2, r2.top + r2.height()/2);

        float[] fs0 = new float[2], fs1 = new float[2], fs2 = new float[2], fs3 = new float[2];
        fs0[0] = r2.left;
        fs0[1] = r2.top;
        rm.mapPoints(fs0);
        fs1[0] = r2.right;
        fs1[1] = r2.bottom;
        rm.mapPoints(fs1);
        fs2[0] = r2.right;
        fs2[1] = r2.top;
        rm.mapPoints(fs2);
        fs3[0] = r2.left;
        fs3[1] = r2.bottom;
        rm.mapPoints(fs3);

        // The order walks the rectangle's edges, which the polygon test in inMaterial depends on;
        // listing diagonal corners next to each other would cross the outline.
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(fs0[0], fs0[1]));
        points.add(new PointF(fs2[0], fs2[1]));
        points.add(new PointF(fs1[0], fs1[1]));
        points.add(new PointF(fs3[0], fs3[1]));
        return points;
    }

    public boolean intersectRegion(Region region) {
        return false;
    }

    /**
     * Compares against the unrotated actual rect, whatever the angle.
     */
    @Override
    public boolean intersect(Rect rect) {
        return PanelUtils.isRectImpact(rect, getActualRect());
    }

    /**
     * Tests the segment (ox,oy)-(px,py) against each of the four edges and returns at the first
     * hit. A segment lying entirely inside the image crosses no edge and returns false. The
     * rotated branch builds the same corners as getCornerPoints.
     */
    public boolean isCross(float ox, float oy, float px, float py) {
        boolean hasIntersect = false;
        if (getAngle() == 0) {
            RectF own = getActualRectF();
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, own.left, own.top, own.left, own.bottom);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, own.left, own.top, own.right, own.top);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, own.right, own.top, own.right, own.bottom);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, own.left, own.bottom, own.right, own.bottom);
        } else {
            Matrix m1 = buildMatrix(new ShapeMatrix());
            Rect r1 = new Rect(bounds);
            RectF r2 = new RectF();
            PanelUtils.rectToRectF(r1, r2, 0);
            m1.mapRect(r2);
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(getAndroidRotationAngle(), r2.left + r2.width()/2, r2.top + r2.height()/2);
            RectF newRectF = new RectF();

            float[] fs0 = new float[2], fs1 = new float[2], fs2 = new float[2], fs3 = new float[2];
            fs0[0] = r2.left;
            fs0[1] = r2.top;
            rotateMatrix.mapPoints(fs0);
            fs1[0] = r2.right;
            fs1[1] = r2.bottom;
            rotateMatrix.mapPoints(fs1);
            fs2[0] = r2.right;
            fs2[1] = r2.top;
            rotateMatrix.mapPoints(fs2);
            fs3[0] = r2.left;
            fs3[1] = r2.bottom;
            rotateMatrix.mapPoints(fs3);

            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, fs0[0], fs0[1], fs3[0], fs3[1]);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, fs0[0], fs0[1], fs2[0], fs2[1]);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, fs2[0], fs2[1], fs1[0], fs1[1]);
            if (hasIntersect)
                return hasIntersect;
            hasIntersect = PanelUtils.isIntersectLine(ox, oy, px, py, fs3[0], fs3[1], fs1[0], fs1[1]);
        }
        return hasIntersect;
    }

    /**
     * The actual rect is first converted to screen coordinates, and the region must contain all of
     * it, not just overlap it.
     */
    public boolean isInRegion(PanelManager panelManager, Region region)
    {
        return PanelUtils.regionContainsRect(region, panelManager.rectToScreenPos(getActualRect()));
    }


    /**
     * Sizes the memory cache from the heap limit in MB as (limit - 130) / 10, clamped to 8..30.
     * Examples: 512 MB gives 38.2, clamped to 30; 256 MB gives 12; 128 MB gives a value below 8,
     * so 8.
     */
    public static void initCache()
    {
        if (initialized)
            return;

        placeholderBitmap = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);

        int approxCacheSize = (int) (((float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024)) - 130) / 10f);
        if (approxCacheSize < 8)
        {
            approxCacheSize = 8;
        }
        if (approxCacheSize > 30)
            approxCacheSize = 30;
        maxCacheSize = approxCacheSize;
        XLog.dbg("max image: " + maxCacheSize);
        // Empties getCacheDir on a new thread. That directory holds both the .bc cache files and
        // the temp files written by readObject and the bitmap constructor, so each process starts
        // with no disk cache.
        Utils.runInNewThread((ud) -> {
            clearTempCache(ud);
        });
        initialized = true;
    }

    /**
     * Deletes the direct entries of the cache directory when it exists and is readable and
     * writable. The parameter only fills the callback slot of Utils.runInNewThread.
     */
    public static void clearTempCache(Object o) throws Exception
    {
        File dir = new File(getCacheDir());
        if (dir.canRead() && dir.canWrite() && dir.exists())
        {
            File[] files = dir.listFiles();
            for (File f : files)
            {
                f.delete();
            }
        }
    }

    /**
     * Sizes the cache first, then prunes the resource temp directory by age and total size, and
     * finally deletes TEMP_IMAGE_DIR outright.
     */
    public static void cleanupTempFiles(Object o) throws Exception
    {
        initCache();
        File dir = new File(PanelManager.getResourceTempDirectory());
        // older than 5 days
        FileUtils.checkDirTimeAndDelete(dir, 432000000L);
        // larger than 70 MB
        FileUtils.checkDirSizeAndDelete(dir, 73400320L);
        FileUtils.deleteDirectory(new File(PanelManager.TEMP_IMAGE_DIR));
    }

    /**
     * Loads an image from a file. When a context path is given, the file is copied to a fresh
     * image path under it; the decoded size is capped at maxDecodeSize on each side; and the image
     * is scaled uniformly to fit maxWidth and maxHeight and placed at x, y, or at a default when a
     * coordinate is not positive.
     */
    public Image(PanelManager pm, String contextPath, String filePath, float x, float y, float maxWidth, float maxHeight)
    {
        super(pm);
        mManager = new WeakReference<>(pm);

        File srcFile = new File(filePath);
        setResPath(contextPath);
        // Returns before paint and filePath are set, leaving an empty element. draw later creates
        // the paint.
        if (!srcFile.exists()) return;
        if (getResPath() != null && !getResPath().isEmpty())
            this.filePath = newImagePath(getResPath());
        else
            this.filePath = filePath;

        Bitmap bitmap = null;
        try {
            // If decoding fails, the shared placeholder is used, and if that is still null, a
            // blank 100x100 bitmap, so the element keeps a usable size.
            bitmap = BitmapUtils.getBitmapFromFile(filePath, maxDecodeSize, maxDecodeSize, 1.0f);
            if (bitmap == null) {
                initCache();
                bitmap = placeholderBitmap;
            }
            if (bitmap == null)
                bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                // The copy happens only when the stored path differs from the source. If copying
                // throws, the decoded bitmap is saved instead, so the stored file holds the
                // decoded pixels rather than the original bytes.
                if (!this.filePath.equals(filePath)) {
                    File sourceFile = new File(filePath);
                    if (sourceFile.exists()) {
                        // Keeping the decoded bitmap lets draw show it at once without reading the
                        // new file.
                        pendingBitmap = bitmap;
                        try {
                            FileUtils.copyFile(sourceFile, new File(this.filePath));
                        }
                        catch (Exception e) { BitmapUtils.saveBitmapToFile(bitmap, this.filePath); }
                    }
                    else
                        BitmapUtils.saveBitmapToFile(bitmap, this.filePath);
                }
                // The bitmap is cached under the new stored path, and only when a context path was
                // given.
                if (contextPath != null && !contextPath.isEmpty())
                    putToMemoryCache(bitmap, this.filePath);
            }
            bounds.set(0, 0, width, height);
        } catch (IOException e) { XLog.error("save bitmap to tmp file"); }
        catch (OutOfMemoryError e) {
            bitmap = null;
            XLog.error("Create Image Failed: " + Utils.getStackTrace(e));
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        if (bitmap != null) {
            ShapeMatrix shapeMatrix = new ShapeMatrix();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Both axes end up with the smaller factor, so the aspect ratio is kept. Example: a
            // 2000x1000 bitmap with limits 800x800 gives scaleX 0.4 and scaleY 0.8; both become
            // 0.4, for a 800x400 result.
            if (maxWidth != 0 && maxWidth < bitmapWidth)
                shapeMatrix.scaleX = maxWidth / (float) bitmapWidth;
            if (maxHeight != 0 && maxHeight < bitmapHeight)
                shapeMatrix.scaleY = maxHeight / (float) bitmapHeight;
            if (shapeMatrix.scaleX < shapeMatrix.scaleY)
                shapeMatrix.scaleY = shapeMatrix.scaleX;
            else
                shapeMatrix.scaleX = shapeMatrix.scaleY;

            shapeMatrix.offsetX = x;
            shapeMatrix.offsetY = y;
            // In fixed-page mode, a non-positive coordinate centers the image on the current page
            // and then clamps it inside the panel, never below 0.
            if (pm.isFixedPageMode())
            {
                RectF clipRect = pm.getClipRect();
                if (x <= 0)
                {
                    float cx = PageRenderKt2.getCurrentPageCenterX(pm);
                    float w = pm.toScreenWidth(width);
                    // Example: page center x 540 and image screen width 400 give x = 340. With a
                    // panel 600 wide, 340 + 400 exceeds it, so x becomes 200.
                    x = cx - w / 2;
                    if (x < 0)
                        x = 0;
                    else if (x + w > pm.getWidth())
                    {
                        x = pm.getWidth() - w;
                        if (x < 0)
                            x = 0;
                    }
                }
                if (y <= 0)
                {
                    float cy = PageRenderKt2.getCurrentPageCenterY(pm);
                    float h = pm.toScreenWidth(height);
                    y = cy - h / 2;
                    if (y < 0)
                        y = 0;
                    else if (y + h > pm.getHeight())
                    {
                        y = pm.getHeight() - h;
                        if (y < 0)
                            y = 0;
                    }
                }
            }
            else
            {
                // Outside fixed-page mode the default position is (20, 20).
                if (x <= 0)
                    x = 20;
                if (y <= 0)
                    y = 20;
            }
            // On a pad the screen position is converted to image coordinates before it is stored;
            // otherwise the screen values are used as they are.
            if (PaintView.isPad())
            {
                if (pm.isFixedPageMode())
                {
                    shapeMatrix.offsetX = pm.toImagePosX(x);
                    shapeMatrix.offsetY = pm.toImagePosY(y);
                }
                else
                {
                    shapeMatrix.offsetX = pm.toImagePosX(x);
                    shapeMatrix.offsetY = pm.toImagePosY(y);
                }
            }
            else
            {
                shapeMatrix.offsetX = x;
                shapeMatrix.offsetY = y;
            }
            // The placement is applied to the move matrix here, and resetMoveMatrix below copies
            // it into the base matrix.
            doTransform(shapeMatrix);
        }

        resetMoveMatrix();
    }


    /**
     * Builds an image from an in-memory bitmap, such as a pasted one. It limits the size to three
     * quarters of the panel, or of the current page in fixed-page mode, and saves the bitmap to
     * disk on a new thread.
     */
    public Image(PanelManager manager, final String contextPath, Bitmap image, float x, float y)
    {
        super(manager);
        mManager = new WeakReference<>(manager);
        setResPath(contextPath);
        paint = new Paint();
        paint.setAntiAlias(true);
        if (image != null)
        {
            width = image.getWidth();
            height = image.getHeight();
            bounds.set(0, 0, image.getWidth(), image.getHeight());
            ShapeMatrix shapeMatrix = new ShapeMatrix();
            shapeMatrix.offsetX = x;
            shapeMatrix.offsetY = y;
            int bitmapWidth = image.getWidth();
            int bitmapHeight = image.getHeight();
            float maxWidth = manager.getWidth() / 4 * 3;
            float maxHeight = manager.getHeight() / 4 * 3;
            if (manager.isFixedPageMode())
            {
                Document document = manager.getCurrentDocument();
                maxWidth = (manager.getFixedPageWidth(document, manager.getCurrentPage()) / 4.0f) * 3;
                maxHeight = (manager.getFixedPageHeight(document, manager.getCurrentPage()) / 4.0f) * 3;
            }
            if (maxWidth != 0 && maxWidth < bitmapWidth)
                shapeMatrix.scaleX = maxWidth / (float)bitmapWidth;
            if (maxHeight != 0 && maxHeight < bitmapHeight)
                shapeMatrix.scaleY = maxHeight / (float)bitmapHeight;
            if (shapeMatrix.scaleX < shapeMatrix.scaleY)
                shapeMatrix.scaleY = shapeMatrix.scaleX;
            else
                shapeMatrix.scaleX = shapeMatrix.scaleY;


            // Positions are converted or defaulted only on a pad; elsewhere offsetX and offsetY
            // keep the raw x and y, even when they are not positive.
            if (PaintView.isPad())
            {
                if (manager.isFixedPageMode())
                {
                    RectF clipRect = manager.getClipRect();

                    if (x <= 0)
                    {
                        float cx = PageRenderKt2.getCurrentPageCenterX(manager);
                        float w = manager.toScreenWidth(width);
                        x = cx - w / 2;
                        if (x < 0)
                            x = 0;
                        else if (x + w > manager.getWidth())
                        {
                            x = manager.getWidth() - w;
                            if (x < 0)
                                x = 0;
                        }
                    }
                    if (y <= 0)
                    {
                        float cy = PageRenderKt2.getCurrentPageCenterY(manager);
                        float h = manager.toScreenWidth(height);
                        y = cy - h / 2;
                        if (y < 0)
                            y = 0;
                        else if (y + h > manager.getHeight())
                        {
                            y = manager.getHeight() - h;
                            if (y < 0)
                                y = 0;
                        }
                    }
                    shapeMatrix.offsetX = manager.toImagePosX(x);
                    shapeMatrix.offsetY = manager.toImagePosY(y);
                }
                else
                {
                    shapeMatrix.offsetX = manager.toImagePosX(x);
                    shapeMatrix.offsetY = manager.toImagePosY(y);
                }
            }
            doTransform(shapeMatrix);
            resetMoveMatrix();

            // Without a resource path the file goes under getCacheDir with a timestamp name.
            // initCache empties that directory when the next process starts.
            if (getResPath() != null && !getResPath().isEmpty())
                filePath = newImagePath(getResPath());
            else
                filePath = getCacheDir() + System.currentTimeMillis();
            // pendingBitmap lets draw show the image while the background save is still running.
            pendingBitmap = image;
            Utils.runInNewThread((ud) -> saveBitmapAsync(image, ud));
        }
    }

    /**
     * Reads filePath when the task runs, so a path change made before then redirects the write. An
     * IOException is logged, and the bitmap is then not cached.
     */
    private void saveBitmapAsync(Bitmap image, Object o) throws Exception
    {
        try {
            BitmapUtils.saveBitmapToFile(image, filePath);
            putToMemoryCache(image, filePath);
        } catch (IOException e) { XLog.error("save bitmap to tmp file"); }
    }

    /**
     * Leaves the panel link, paint and path unset; readObject is expected to fill them.
     */
    public Image() {}

    /**
     * Applies scale, then translation, then rotation about the rotate rect's center, or the
     * current rect() when none is set, to matrix(), and stores the result as the move matrix.
     */
    @Override
    public void doTransform(ShapeMatrix toShapeMatrix)
    {
        Matrix matrix = matrix();
        matrix.postScale(toShapeMatrix.scaleX, toShapeMatrix.scaleY);
        matrix.postTranslate(toShapeMatrix.offsetX, toShapeMatrix.offsetY);
        Rect rotateRect = toShapeMatrix.getRotateRect();
        // rect() here is measured with the move matrix as it stood before this call.
        if (rotateRect == null)
            rotateRect = new Rect(rect());
        matrix.postRotate(toShapeMatrix.angle, rotateRect.centerX(), rotateRect.centerY());
        getMoveMatrix().set(matrix);
    }

    /**
     * Builds a delta (translate times scale, then rotation) and sets the move matrix to the base
     * matrix followed by that delta. Each call starts from matrix(), so repeated calls with
     * growing values do not compound.
     */
    public void transform(ShapeMatrix toShapeMatrix)
    {
        Matrix transformMatrix = new Matrix(matrix());
        transformMatrix.setTranslate(toShapeMatrix.offsetX, toShapeMatrix.offsetY);
        transformMatrix.preScale(toShapeMatrix.scaleX, toShapeMatrix.scaleY);
        Rect rotateRect = toShapeMatrix.getRotateRect();
        if (rotateRect == null)
            rotateRect = new Rect(rect());
        transformMatrix.postRotate(toShapeMatrix.angle, rotateRect.centerX(), rotateRect.centerY());

        Matrix moveMatrix = getMoveMatrix();
        moveMatrix.set(matrix());
        moveMatrix.postConcat(transformMatrix);
    }

    public void transform(Matrix matrix)
    {

    }

    /**
     * Undoes in reverse order: rotation first, then translation, then scale. Example: x = 10
     * scaled by 2 and shifted by 5 is 25; subtracting 5 gives 20, and dividing by 2 gives 10.
     */
    public void undoTransform(ShapeMatrix toShapeMatrix)
    {
        Matrix moveMatrix = matrix();
        Rect rotateRect = toShapeMatrix.getRotateRect();
        if (rotateRect == null)
            rotateRect = new Rect(rect());
        moveMatrix.postRotate(-toShapeMatrix.angle, rotateRect.centerX(), rotateRect.centerY());
        moveMatrix.postTranslate(-toShapeMatrix.offsetX, -toShapeMatrix.offsetY);
        moveMatrix.postScale(1 / toShapeMatrix.scaleX, 1 / toShapeMatrix.scaleY);
        getMoveMatrix().set(moveMatrix);
    }

    public boolean isImageType()
    {
        return true;
    }

    public void setFitToPage(boolean fitToPage)
    {
        this.fitToPage = fitToPage;
    }

    @Override
    public boolean isFitToPage()
    {
        return fitToPage;
    }

    public boolean isRotatable()
    {
        return true;
    }

    /**
     * Makes the current move matrix the new base, so the next transform() is measured from here.
     */
    public void resetMoveMatrix()
    {
        Matrix moveMatrix = getMoveMatrix();

        Matrix matrix = matrix();
        matrix.set(moveMatrix);
    }

    /**
     * Keeping the base equal to the loaded matrix means the first transform() after loading starts
     * from the stored position.
     */
    @Override
    public void setMoveMatrix(DataReader dataReader) throws IOException
    {
        super.setMoveMatrix(dataReader);
        matrix().set(getMoveMatrix());
    }

    public void setKeep(boolean keep)
    {
        this.keep = keep;
    }

    public boolean isKeep()
    {
        return keep;
    }

    // an image fitted to the page is the page's content: not selectable or erasable
    @Override
    public boolean isLocked()
    {
        return fitToPage;
    }

    public boolean isSupportNoteLink() {
        return true;
    }

    public boolean isColorable() {
        return false;
    }

    /**
     * Does not decode anything; it reads only a bitmap already in the memory cache, and a lookup
     * hit also raises the entry's refCount.
     */
    public int getImageWidth()
    {
        if (width != 0)
            return width;
        Bitmap bitmap = getCachedBitmap(filePath);
        if (bitmap != null && !bitmap.isRecycled())
            return bitmap.getWidth();
        return 0;
    }

    public int getImageHeight()
    {
        if (height != 0)
            return height;
        Bitmap bitmap = getCachedBitmap(filePath);
        if (bitmap != null && !bitmap.isRecycled())
            return bitmap.getHeight();
        return 0;
    }

    /**
     * Integer version of getActualRectF; rotation is not applied.
     */
    public Rect getActualRect()
    {
        Rect rect = new Rect();
        return PanelUtils.rectFtoRect(getActualRectF(), rect, 2);
    }


    public String getFilePath()
    {
        return filePath;
    }


    public void setWriteFullPath(boolean writeFullPath)
    {
        this.writeFullPath = writeFullPath;
    }


    /**
     * Writes the base material, the marker 1 that readObject routes to readLegacyData, then the
     * path, width, height, linkFlag, move matrix, fit flag and note-link block. First it makes
     * sure the image file exists at its stored path under the resource folder.
     */
    public boolean writeObjectFile(DataWriter dataWriter) throws IOException
    {
        super.writeObject(dataWriter);

        Utils.writeToStream(1, dataWriter);
        Datas datas = new Datas();
        // A path already under the resource folder is kept; any other path is given a fresh image
        // path there.
        if (filePath != null && filePath.startsWith(getResPath()))
            datas.path = filePath;
        else
            datas.path = newImagePath(getResPath());
        datas.matrices = getShapeMatrixs();
        File file = new File(datas.path);
        file.getParentFile().mkdirs();
        // When the target is missing, a decodable source file is moved, or copied if it lies in
        // the template directory so the template stays intact.
        if (!file.exists())
        {
            boolean withFile = false;
            if (filePath != null)
            {

                File oldFile = new File(filePath);
                if (oldFile.exists() && BitmapUtils.canLoadToBitmap(filePath))
                {

                    if (! filePath.startsWith(PanelManager.TEMPLATE_DIR))
                    {
                        withFile = FileUtils.renameOrMoveFile(oldFile, new File(datas.path));
                    }
                    else
                    {
                        try {
                            FileUtils.copyFile(oldFile, new File(datas.path));
                            withFile = true;
                        } catch (Exception e) {}
                    }
                }
            }
            // If no file could be moved or copied, the bitmap is re-encoded as PNG from the cache
            // or from a fresh decode, and recycled afterwards when no cache entry holds it.
            if (!withFile)
            {

                Bitmap bitmap = loadBitmap(getFilePath());
                if (bitmap == null || bitmap.isRecycled())
                    bitmap = BitmapUtils.getBitmapFromFile(getFilePath());
                if (bitmap != null && !bitmap.isRecycled())
                {
                    datas.width = bitmap.getWidth();
                    datas.height = bitmap.getHeight();
                    BitmapUtils.saveBitmapToPngFile(bitmap, datas.path);
                    recycleIfUnused(bitmap, getFilePath());
                }
            }
            else
            {
                // The stored fields are used when both are positive; otherwise only the new file's
                // header is decoded.
                if (width > 0 && height > 0)
                {
                    datas.width = width;
                    datas.height = height;
                }
                else
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(datas.path, options);
                    datas.width = options.outWidth;
                    datas.height = options.outHeight;
                }
            }
            // Re-keys any cache entry to the new path so the cached bitmap stays reachable after
            // the move.
            if (filePath != null)
            {
                initCache();
                CacheEntry ce = findCacheEntry(filePath);
                if (ce != null)
                    ce.path = datas.path;
            }
        }

        // From here on the element refers to the file under the resource folder.
        filePath = datas.path;

        String relativePath = getRelativePath();

        if (!writeFullPath)
            Utils.writeOutputStreamString(dataWriter, relativePath);
        else
            Utils.writeOutputStreamString(dataWriter, filePath);
        // When no file work was needed or no bitmap could be loaded, these are 0, and
        // readLegacyData then reads the size from the file header.
        dataWriter.write(Utils.intToByteArray(datas.width));
        dataWriter.write(Utils.intToByteArray(datas.height));

        dataWriter.write(Utils.intToByteArray(linkFlag));

        saveMoveMatrix(dataWriter);

        dataWriter.write(Utils.intToByteArray(isFitToPage() ? 1 : 0));

        boolean haveInfo = noteMaterialInfo != null;
        // 0 marks that no link block follows; readLegacyData compares this value with
        // noteLinkFlag.
        Utils.writeToStream(haveInfo ? Material.noteLinkFlag() : 0, dataWriter);
        if (haveInfo)
        {
            Utils.writeOutputStreamString(dataWriter, Utils.gsonToString(noteMaterialInfo));
        }
        return true;
    }

    /**
     * Copies the image file into the stream after a length prefix taken from available(). If
     * filePath is missing it tries a newly generated temp path. Returns false when no file was
     * written or an error occurred, and the caller then encodes the bitmap itself.
     */
    public final boolean writeImageBytes(DataWriter dataWriter)
    {
        try {
            File imageFile = new File(filePath);
            if (!imageFile.exists())
                imageFile = new File(generateTempPath());
            byte[] buf = new byte[8096];
            if (imageFile.exists())
            {
                FileInputStream fis = new FileInputStream(imageFile);
                Utils.writeToStream(fis.available(), dataWriter);
                // Copies in 8096-byte chunks until available() reports nothing left.
                while (fis.available() > 0)
                {
                    int readBytes = fis.read(buf);
                    if (readBytes > 0)
                        dataWriter.write(buf, 0, readBytes);
                }
                fis.close();
                return true;
            }
        } catch (Exception e) { XLog.error("writeImageFile", e); }
        return false;
    }


    /**
     * Strips the resource folder prefix. Example: resource "/n/note1/" and file
     * "/n/note1/image/image_ab.png" give "image/image_ab.png". The folder is normalized to exactly
     * one trailing slash first.
     */
    public final String getRelativePath()
    {
        String note = getResPath();
        note = FileUtils.removeLastSeparator(note);
        if (!note.endsWith("/"))
            note = note + "/";
        String relativePath = getFilePath().replace(note, "");
        if (relativePath.startsWith("/"))
            relativePath = relativePath.substring(1);
        return relativePath;
    }


    /**
     * Writes the base material, a byte length with the image bytes (or 0), width and height only
     * when positive, then -1 and the move matrix. readObject reads back this exact order.
     */
    public boolean writeEmbedded(DataWriter dataWriter) throws IOException
    {
        super.writeObject(dataWriter);
        System.currentTimeMillis();
        Datas datas = new Datas();
        datas.path = filePath;
        datas.matrices = getShapeMatrixs();

        Bitmap bitmap = loadBitmap(getFilePath());
        if (bitmap == null || bitmap.isRecycled())
            bitmap = BitmapUtils.getBitmapFromFile(getFilePath());
        if (bitmap != null && !bitmap.isRecycled())
        {
            datas.width = bitmap.getWidth();
            datas.height = bitmap.getHeight();
            // The original file bytes are preferred over re-encoding; a PNG at quality 100 is
            // written only if copying the file fails.
            if (!writeImageBytes(dataWriter))
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                try {
                    dataWriter.write(Utils.intToByteArray(bos.size()));
                    bos.writeTo(dataWriter.getOutputStream());
                } catch (Exception e) { dataWriter.write(0); }
            }
            recycleIfUnused(bitmap, getFilePath());
        }
        else
            dataWriter.write(Utils.intToByteArray(0));

        // Width and height are written only when positive, matching readObject, which reads the
        // size only after a positive length.
        if (datas.width > 0)
        {
            dataWriter.write(Utils.intToByteArray(datas.width));
            dataWriter.write(Utils.intToByteArray(datas.height));
        }
        // A matrix count of -1 tells readObject to read a single move matrix instead of a list of
        // ShapeMatrix records.
        dataWriter.write(Utils.intToByteArray(-1));

        saveMoveMatrix(dataWriter);
        return true;
    }

    /**
     * After the base data, the first int selects the format: 0 means no image data, 1 the
     * file-reference format, and any other positive value the byte length of embedded image data;
     * negative values read no image data. A matrix count follows: values of -1 or below, or above
     * 5, read one move matrix, while 0 to 5 read that many ShapeMatrix records.
     */
    public boolean readObject(DataReader dataReader) throws IOException
    {
        super.readObject(dataReader);
        byte[] bs = new byte[4];
        Datas datas = new Datas();
        int length = Utils.readInputStreamInt(dataReader, bs);

        switch (length)
        {
            case 0:
                break;
            case 1:
                return readLegacyData(dataReader);
            default:
                if (length > 0) {
                    OutputStream oos = null;
                    // Embedded bytes are written to a new temp file under getCacheDir, and
                    // filePath is pointed at it.
                    if (!inMemory) {
                        String path = generateTempPath();
                        filePath = path;
                        File file = new File(path);
                        if (file.exists())
                            file.delete();
                        try {
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        } catch (Exception ignored) {
                        }
                        oos = new FileOutputStream(path);
                    } else
                        oos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Reads at most 8192 bytes per pass until the length is used up, stopping
                    // early at end of stream. Example: a length of 20000 reads 8192, 8192, then
                    // 3616.
                    while (length > 0) {
                        int readBytes = dataReader.read(buf, 0, length > buf.length ? buf.length : length);
                        if (readBytes > 0) {
                            length -= readBytes;
                            oos.write(buf, 0, readBytes);
                        } else
                            break;
                    }
                    if (!inMemory) {
                        oos.flush();
                        oos.close();
                    }

                    datas.width = Utils.readInputStreamInt(dataReader, bs);
                    datas.height = Utils.readInputStreamInt(dataReader, bs);

                    width = datas.width;
                    height = datas.height;
                    bounds.set(0, 0, width, height);

                    if (inMemory) {
                        cachedBitmap = BitmapFactory.decodeByteArray(
                                ((ByteArrayOutputStream) oos).toByteArray(), 0, ((ByteArrayOutputStream) oos).size());
                        oos.close();
                    }
                }
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        int matrixCount = Utils.readInputStreamInt(dataReader, bs);
        if (matrixCount <= -1 || matrixCount > 5) {
            setMoveMatrix(dataReader);

        } else {
            List<ShapeMatrix> matrixs = getShapeMatrixs();
            for (int i = 0; i < matrixCount; i++) {
                ShapeMatrix sm = new ShapeMatrix();
                try {
                    // A record that fails to read ends the list; the records read so far are kept.
                    sm.readObject(dataReader);
                } catch (Exception e) {
                    break;
                }
                matrixs.add(sm);
            }
            // The base matrix is synchronized from the move matrix after the list is read.
            resetMoveMatrix();
        }
        return true;
    }

    /**
     * Picks the panel manager whose canvas is being drawn on, then chooses a bitmap. pendingBitmap
     * comes first, then the cache (skipped on the first deferred draw), then either a background
     * load for large images or a direct decode. The bitmap is drawn through the matrix chain plus
     * rotation, and is recycled afterwards when nothing else holds it.
     */
    public void draw(Canvas canvas, ShapeMatrix currentMatrix) {
        Utils.currentTime();
        PanelManager pm = getPanelManager();
        if (pm == null)
            return;
        // When drawing into the other panel's canvas, that panel's conversions are used.
        if (pm.getCanvas() != canvas)
        {
            PanelManager om = pm.getOtherPanelManager();
            if (om != null && om.getCanvas() == canvas)
                pm = om;
        }

        Bitmap bitmap = null;
        if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
            bitmap = pendingBitmap;
        } else {
            boolean forceCache = false;
            if (preloadOnLargeCanvas) {
                Canvas panelCanvas = pm.getCanvas();
                // Example: with a panel canvas 1000 wide, a target canvas 800 or more wide sets
                // the flag.
                if (panelCanvas != null && canvas.getWidth() >= panelCanvas.getWidth() * 0.8) {
                    forceCache = true;
                }
            }
            bitmap = (!isDrawImmediate() && firstDraw) ? null : loadBitmapCached(filePath, isDrawImmediate() ? true : false, forceCache);
        }
        firstDraw = false;

        if (!isDrawImmediate()) {
            // The sixth deferred draw switches to immediate mode; drawing any bitmap below also
            // switches it on.
            if (++drawCount > 5) {
                setDrawImmediate(true);
                drawCount = 0;
            }
        }

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        if ((bitmap == null || bitmap.isRecycled()) && !isDrawImmediate()) {
            // Images larger than 400 pixels on either side load through loadImageInBackground,
            // which decrements the panel's counter. Smaller ones are decoded here and cached.
            if (width > 400 || height > 400) {
                pendingMatrix = currentMatrix;
                pm.backgroundLoadingImageCount++;
                final PanelManager manager = pm;
                Utils.runInOneUIThread((ud) -> loadImageInBackground(manager, currentMatrix, ud));
                return;
            } else {
                bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null)
                    putToMemoryCache(bitmap, filePath);
            }
        }

        // In immediate mode the decode is not cached, so the recycle step at the end frees it
        // after drawing.
        if ((bitmap == null || bitmap.isRecycled()) && isDrawImmediate()) {
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix matrix = getMatrix(currentMatrix);
            Rect rect = rect();
            // The rect is converted to screen coordinates so the rotation pivots on the image's
            // on-screen center.
            pm.rectToScreenPos(rect, currentMatrix);
            if (!Utils.isZero(getAndroidRotationAngle())) {
                matrix.postRotate(getAndroidRotationAngle(), (int) (rect.left + rect.width() / 2), (int) (rect.top + rect.height() / 2));
            }
            if (!bitmap.isRecycled())
            {
                boolean selected = isSelected();
                if (selected) {
                    // The main color is computed once per element and reused on later selected
                    // draws.
                    if (!colorCached) {
                        colorCached = true;
                        selectedColor = Utils.getMainColor(bitmap);
                    }
                    setSelectedPaint(pm.getContext(), paint, selectedColor, true);
                } else {
                    paint.clearShadowLayer();
                }
                setDrawImmediate(true);
                // recycleBitmap and recycleIfUnused lock the bitmap before recycling it, so they
                // can't recycle it between the check and the draw call.
                synchronized (bitmap) {
                    if (!bitmap.isRecycled())
                        canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
        }

        // Only a bitmap that no cache entry holds is recycled, and only when no pendingBitmap is
        // in use.
        if ((pendingBitmap == null || pendingBitmap.isRecycled())
                && bitmap != null)
            recycleIfUnused(bitmap, filePath);
    }

    /**
     * Guards the one-time color extraction in draw; selectedColor holds its result.
     */
    public boolean colorCached = false;
    public int selectedColor = -1;

    /**
     * Adds the image to a PDF page. Save and restore wrap the offset transform so it doesn't carry
     * over to later content. PDF y grows upward, so the image bottom is placed at pageHeight minus
     * top minus height; for example, 800 - 100 - 200 = 500 at scale 1.
     */
    @Override
    public void drawToPdf(PdfContentByte pdfContent, float pageHeight, ShapeMatrix matrix, Page page)
    {
        try {
            pdfContent.saveState();
            RectF actualRectF = getActualRectF();
            new RectF(actualRectF);
            float scaleX = matrix.scaleX;
            float scaleY = matrix.scaleY;
            AffineTransform offsetTransform = new AffineTransform();
            offsetTransform.translate(-matrix.offsetX, -matrix.offsetY);
            pdfContent.transform(offsetTransform);
            actualRectF.left *= scaleX;
            actualRectF.right *= scaleX;
            actualRectF.top *= scaleY;
            actualRectF.bottom *= scaleY;
            String path = getFilePath();
            float[] values = new float[9];
            // Index 1 is the Android Matrix MSKEW_X entry. A non-zero value routes the image
            // through a temporary PNG export, which is deleted after the image is added.
            getMoveMatrix().getValues(values);
            float skewX = values[1];
            String tempPath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(5) + ".png";
            // skewed images are rendered to a temporary file first
            if (!Utils.isZero(skewX)) {
                try {
                    ThumbnailExporter.Companion.exportToPng(getPanelManager(), Collections.singletonList(this), tempPath);
                    path = tempPath;
                } catch (Exception e) {}
            }
            com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(path);
            Rect rect = rect();
            pdfImage.setAbsolutePosition(rect.left * scaleX, pageHeight - rect.top * scaleY - rect.height() * scaleY);
            // The percentages map image pixels onto the target size; for example, a 300-wide
            // target for a 600-pixel image gives 50%.
            pdfImage.scalePercent(actualRectF.width() / pdfImage.getWidth() * 100.0F, actualRectF.height() / pdfImage.getHeight() * 100.0F);
            if (!Utils.isZero(getAngle())) {
                // The angle is negated because Android rotates clockwise on a y-down canvas while
                // PDF rotates counterclockwise on a y-up page.
                pdfImage.setRotationDegrees(-getAndroidRotationAngle());
            }
            pdfContent.addImage(pdfImage);
            if (new File(tempPath).exists()) {
                new File(tempPath).delete();
            }
        } catch (Exception e) {
            XLog.errorCurrent(e);
        } finally {
            pdfContent.restoreState();
        }
    }

    /**
     * Decodes the full image, caches it and switches the element to immediate drawing, then lowers
     * the panel's pending-load count. While other loads are still pending it grows the panel's
     * dirty rect. When the last load finishes it redraws, or only repaints the screen during a
     * move animation or a touch.
     */
    private void loadImageInBackground(PanelManager pm, ShapeMatrix currentMatrix, Object o) throws Exception
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sampleSize = 1;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        opts.inMutable = true;
        Bitmap newBitmap = BitmapFactory.decodeFile(filePath, opts);

        // If the memory cache is full, this only writes the .bc file. recycleIfUnused at the end
        // then frees the bitmap, and the next draw restores it from disk.
        putToMemoryCache(newBitmap, filePath);
        setDrawImmediate(true);

        pm.backgroundLoadingImageCount--;

        if (pm.backgroundLoadingImageCount > 0)
        {
            Rect rect = rect();
            if (pm.backgroundLoadingImageRect.isEmpty())
                pm.backgroundLoadingImageRect.set(rect);
            else
                pm.backgroundLoadingImageRect.union(rect);

            if (!pm.getMaterialRender().isRendering()
                    && !pm.isInMoveAnimation()
                    && !pm.isTouching()) {

                pm.rectToScreenPos(rect, pendingMatrix);
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    Matrix matrix = getMatrix(currentMatrix);
                    rect = rect();
                    pm.rectToScreenPos(rect, currentMatrix);
                    matrix.postRotate(getAndroidRotationAngle(), (int) (rect.left + rect.width() / 2), (int) (rect.top + rect.height() / 2));
                }
            }
        }
        else
        {
            // Clearing here means pendingMatrix is null once no background loads remain.
            pendingMatrix = null;
            if (pm.isInMoveAnimation() || pm.isTouching()) {
                pm.drawScreen();
            } else {
                if (pm.isFixedPageMode())
                    Utils.runInUIThread((ud) -> redrawLater(pm, ud));
                else
                    pm.reDraw();
                // The accumulated rect is cleared only on the full-redraw path; during a move
                // animation or a touch it keeps growing.
                pm.backgroundLoadingImageRect.setEmpty();
            }
        }
        recycleIfUnused(newBitmap, filePath);
    }

    /**
     * Checks the panel state again when it runs, because a move animation or a touch may have
     * started after the task was queued.
     */
    public static void redrawLater(PanelManager pm, Object o) throws Exception
    {
        if (!pm.isInMoveAnimation()
                && !pm.isTouching())
            pm.reDraw();
    }

    /**
     * Runs forever on its own thread, recycling the oldest queued bitmap for each permit. When the
     * queue holds at most one bitmap it first waits 3 seconds, so a lone bitmap is recycled no
     * sooner than that after its permit.
     */
    public static void recycleLoop(Object o) throws Exception
    {
        Bitmap bitmap = null;
        while (true) {
            recycleSignal.acquire();
            if (recycleQueue.size() <= 1)
                Utils.sleep(3000);
            synchronized (recycleQueue) {
                if (recycleQueue.isEmpty()) {
                    continue;
                }
                bitmap = recycleQueue.get(0);
                recycleQueue.remove(0);
            }
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    public static final String getCacheDir() { return PanelManager.NOTE_DIR + "/tmpimage/"; }


    /**
     * The cache file name is the MD5 of the source path plus ".bc". Bitmaps over 37,500,000 pixels
     * are not written; for example, 8000x5000 is 40,000,000 and is skipped.
     */
    public static void saveToCache(Bitmap bitmap, String filePath) {
        try {
            String file = getCacheDir() + Utils.getMD5(filePath) + ".bc";
            if (bitmap != null && bitmap.getWidth() * bitmap.getHeight() > 1250 * 30000) {
                return;
            }
            BitmapUtils.saveBitmapToCache(bitmap, file);
        } catch (NoSuchAlgorithmException | IOException e) { XLog.error("save bitmap to cache", e); }
    }


    /**
     * Uses the same MD5 file name as saveToCache; errors are logged and give null.
     */
    public static Bitmap restoreFromCache(String filePath) {
        try {
            String file = getCacheDir() + Utils.getMD5(filePath) + ".bc";
            return BitmapUtils.restoreBitmapFromCache(file);
        } catch (NoSuchAlgorithmException | IOException e) { XLog.error("restore bitmap ", e); }
        return null;
    }

    public static void setDecodeLimit(int limit) {
        decodeLimit = limit;
    }

    /**
     * Always allows falling back to decoding the source file.
     */
    public static Bitmap loadBitmap(String filePath) {
        return loadBitmapCached(filePath, true, true);
    }

    /**
     * Looks in memory, then the .bc file, then, when flag is true, the source file, and caches
     * whatever it finds in memory. A memory hit can hold a recycled bitmap, so callers test
     * isRecycled.
     */
    public static Bitmap loadBitmapCached(String filePath, Boolean flag, Boolean flag2) {
        Utils.currentTime();
        initCache();
        if (filePath == null) {
            return null;
        }
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null && entry.bitmap != null) {
            return entry.bitmap;
        }
        Bitmap bitmap = restoreFromCache(filePath);

        if (bitmap != null) {
            putToMemoryCache(bitmap, filePath);
        } else if (flag) {
            bitmap = BitmapUtils.getBitmapFromFile(filePath);
            if (bitmap != null)
                putToMemoryCache(bitmap, filePath);
        }
        return bitmap;
    }

    /**
     * Checks memory only and never decodes; an entry whose bitmap was detached returns null.
     */
    public static Bitmap getCachedBitmap(String filePath) {
        initCache();
        if (filePath == null) {
            return null;
        }
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null)
            return entry.bitmap;
        return null;
    }

    /**
     * Deletes the .bc file, removes the entry from the list and queues its bitmap for recycleLoop,
     * starting that thread on first use. Returns true for any non-null path, whether or not an
     * entry existed.
     */
    public static boolean removeFromCache(String filePath)
    {
        initCache();
        if (filePath == null) {
            return false;
        }
        CacheEntry entry = findCacheEntry(filePath);
        try {
            String file = getCacheDir() + Utils.getMD5(filePath) + ".bc";
            File cacheFile = new File(file);
            if (cacheFile.exists())
                cacheFile.delete();
        } catch (NoSuchAlgorithmException e) { }

        Bitmap oldBitmap = null;
        if (entry != null) {
            // The bitmap is detached under the list lock, so a lookup that already holds the entry
            // sees null instead of a bitmap about to be recycled.
            synchronized (cacheList) {
                if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                    oldBitmap = entry.bitmap;
                    entry.bitmap = null;
                }
                cacheList.remove(entry);
            }
            if (oldBitmap != null && !oldBitmap.isRecycled())
            {
                synchronized (recycleQueue) {
                    recycleQueue.add(oldBitmap);
                }
                // The permit is released after the bitmap is queued, so recycleLoop never wakes to
                // an empty queue because of this call.
                recycleSignal.release();
                synchronized (recycleSignal) {
                    if (!recycleThreadStarted) {
                        recycleThreadStarted = true;
                        Utils.runInNewThread((ud) -> recycleLoop(ud));
                    }
                }
            }
        }
        return true;
    }

    public static void putToMemoryCache(Bitmap bitmap, String filePath) {
        putToCache(bitmap, filePath, false);
    }

    /**
     * For an existing entry, a new non-null bitmap replaces the old one, and the old one is
     * recycled on the I/O thread. A new path is added to memory only while the list is below
     * maxCacheSize. Example: with a limit of 8 and 8 entries, a ninth path goes only to its .bc
     * file, and is skipped entirely when that file already exists and compress is false.
     */
    public static void putToCache(Bitmap bitmap, String filePath, boolean compress) {
        initCache();
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null) {
            if (bitmap != null && entry.bitmap != null && !entry.bitmap.isRecycled())
            {
                Bitmap toRecycle = entry.bitmap;
                Utils.runInIOThread(1000, (ud) -> recycleBitmap(toRecycle, ud));
            }
            if (bitmap != null)
                entry.bitmap = bitmap;
        } else {
            if (cacheList.size() >= maxCacheSize) {
                if (!compress) {
                    try {
                        String file = getCacheDir() + Utils.getMD5(filePath) + ".bc";
                        if (new File(file).exists())
                            return;
                    } catch (NoSuchAlgorithmException e) { }
                }
                saveToCache(bitmap, filePath);
            } else {
                synchronized (cacheList) {
                    cacheList.add(new CacheEntry(filePath, bitmap));
                }

                saveToCache(bitmap, filePath);
            }
        }
    }

    /**
     * Takes the same bitmap lock as draw so a bitmap is not recycled while it is being drawn.
     */
    public static void recycleBitmap(Bitmap bitmap, Object ud) throws Exception
    {
        if (!bitmap.isRecycled())
        {
            synchronized (bitmap) { bitmap.recycle(); }
        }
    }

    /**
     * Builds savePath/image/image_ followed by a random id from Utils.getUUID(12) and ".png".
     */
    public static String newImagePath(String savePath) {
        return savePath + "/image/image_" + Utils.getUUID(12) + ".png";
    }

    /**
     * Scans a copy taken under the lock, so concurrent adds and removes can't disturb the loop.
     * The first entry whose path equals filePath wins, and every hit increments its refCount.
     */
    public static CacheEntry findCacheEntry(String filePath) {
        if (filePath != null && cacheList != null)
        {
            List<CacheEntry> snapshot;
            synchronized (cacheList) {
                snapshot = new ArrayList<>(cacheList);
            }
            for (CacheEntry entry : snapshot)
            {
                if (entry != null && filePath.equals(entry.path))
                {
                    entry.refCount++;
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Frees the bitmap only when no cache entry exists for the path. A cached path keeps its
     * bitmap for other elements.
     */
    public static void recycleIfUnused(Bitmap bitmap, String filePath)
    {
        CacheEntry entry = findCacheEntry(filePath);
        if (entry == null)
        {
            if (bitmap != null && !bitmap.isRecycled())
            {
                synchronized (bitmap) { bitmap.recycle(); }
            }
        }
    }

    /**
     * Recycles the cached bitmap but leaves the entry in the list, so later lookups return a
     * recycled bitmap that callers must check.
     */
    public static void recycleCached(String filePath)
    {
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null && entry.bitmap != null && !entry.bitmap.isRecycled())
            entry.bitmap.recycle();
    }

    /**
     * Points the element at a new image file. A file in the same folder as the current one is used
     * in place; any other file is copied to a fresh image path under the resource folder. The old
     * path's cache entry is dropped, the size is reset and pendingBitmap is released so the next
     * draw loads the new file. Returns false, leaving the element unchanged, when the file is
     * missing, can't be decoded or can't be copied.
     */
    public boolean replaceBitmap(String path)
    {
        File file = new File(path);
        if (!file.exists())
            return false;
        Bitmap bitmap = BitmapUtils.getBitmapFromFile(path);
        if (bitmap != null)
        {
            File oldFile = new File(filePath);
            if (oldFile.exists() && file.getParent().equals(oldFile.getParent()))
            {
                filePath = path;
            }
            else
            {
                String newFilePath = newImagePath(getResPath());
                try {
                    FileUtils.copyFile(file, new File(newFilePath));
                    filePath = newFilePath;
                } catch (Exception e1) { XLog.error("convertBitmap", e1); return false; }
            }
            removeFromCache(oldFile.getAbsolutePath());
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            bounds.set(0, 0, width, height);
            if (pendingBitmap != null && !pendingBitmap.isRecycled())
                pendingBitmap.recycle();
            pendingBitmap = null;
            return true;
        }
        return false;
    }

    /**
     * Builds getCacheDir + "im_" + the element id + "_" + five characters taken from a
     * 32-character UUID.
     */
    public final String generateTempPath()
    {
        return getCacheDir() + "im_" + getId() + "_" + Utils.getUUID32().substring(3, 8);
    }


    /**
     * Copies the image file to a fresh image path under toPath and switches the resource path and
     * filePath to it. The old file stays, and cache entries keyed by the old path are not touched.
     * Returns false when the file is missing or the copy fails.
     */
    @Override
    public boolean moveResPath(String toPath)
    {
        File f = new File(filePath);
        if (f.exists())
        {
            try {
                String newPath = newImagePath(toPath);
                File newFile = new File(newPath);
                newFile.getParentFile().mkdirs();
                FileUtils.copyFile(f, newFile);
                setResPath(toPath);
                filePath = newPath;
                return true;
            }
            catch (Exception e) { }
        }
        return false;
    }

    /**
     * Releases the in-memory decode and, unless keep is set, this path's cache entry and .bc file.
     */
    @Override
    public void free() {
        super.free();
        if (cachedBitmap != null && !cachedBitmap.isRecycled())
            cachedBitmap.recycle();
        if (!keep)
        {
            removeFromCache(filePath);
        }
    }

    /**
     * Scratch holder for the size, path and matrices while an element is being read or written.
     */
    public static class Datas implements Serializable {
        public int width;
        public int height;
        public String path = null;
        public byte[] bytes = null;
        public ArrayList<ShapeMatrix> matrices = new ArrayList<ShapeMatrix>();

        public Datas() {
        }
    }
}
