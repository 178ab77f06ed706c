/*
 * Static helpers for a drawing panel: building, padding and scaling rectangles; hit tests of
 * points, segments and rectangles against polygons, regions and the band that joins two
 * rectangles; finding and picking materials on a page layer; converting between MotionEvent and
 * EventData lists; memory and timing logs; and building and broadcasting a touch-controller
 * command package. Many calculations go to native methods from the library loaded in the static
 * block, so none of them work until that load succeeds. The two-rectangle helpers share
 * exchangeRect, which reorders the caller's Rect objects in place, so callers can find their
 * arguments swapped afterwards. startTime and flagTime share the static startTime field and must
 * be called in that order.
 */
package com.obtenor.paint.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Debug;
import android.view.MotionEvent;

import app.paint.steel.PenPoint;

import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanelUtils {

    /**
     * Fewest vertices assertParams accepts, since two points cannot enclose an area.
     */
    private static final int POLYGON_MIN_SIZE = 3;
    /**
     * Intent action for every broadcast built by sendToUart.
     */
    private static final String TOUCH_CMD_ACTION = "touch.uart.cmd";

    /**
     * Gates startTime and flagTime; while false, both return without reading the clock or logging.
     */
    public static boolean SHOW_COMSUME = false;
    /**
     * Read by getA and getB, so it must be assigned before either runs.
     */
    public static Context context;
    public static boolean isChinese = true;
    public static boolean hasChinesDirectory;
    public static long startTime;
    public static boolean isEnglish = true;

    /**
     * Each of these flags compares Build.BRAND with one fixed string, once, when the class is
     * initialized; the comparison is case-sensitive.
     */
    public static boolean isOppoDevice = "OPPO".equals(Build.BRAND);
    public static boolean isVivoDevice = "vivo".equals(Build.BRAND);
    public static boolean isHonorDevice = "HONOR".equals(Build.BRAND);
    public static boolean isZTEDevice = "ZTE".equals(Build.BRAND);
    public static boolean isHuaweiDevice = "HUAWEI".equals(Build.BRAND);
    public static boolean isSamSungDevice = "samsung".equals(Build.BRAND);
    public static boolean isXiaomiDevice = "Xiaomi".equals(Build.BRAND);
    public static boolean isLenovoDevice = "Lenovo".equals(Build.BRAND);

    static {
        // Runs once, on first use of the class. Every native method declared here binds against
        // this library, and a failed load throws UnsatisfiedLinkError at that point.
        System.loadLibrary("panel");
    }

    public static native void init();

    public native static float[] f2f(float[] float2);

    public native static float[] f3f(float[] float2, int angle);

    /**
     * Centred on (x, y) with integer halving, so odd sizes lose one pixel: x=10, w=5 gives left 8
     * and right 12, a width of 4.
     */
    public static Rect newRect(int x, int y, int w, int h) {
        return new Rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    }

    /**
     * Uses (x, y) as the top-left corner, so the size is kept exactly.
     */
    public static Rect newRectWithStart(int x, int y, int w, int h) {
        return new Rect(x, y, x + w, y + h);
    }

    /**
     * Float halving keeps odd sizes exact: x=10, w=5 gives left 7.5 and right 12.5.
     */
    public static RectF newRectF(float x, float y, float w, float h) {
        return new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    }


    /**
     * Adds the Java heap currently reserved to the native heap bytes allocated, in MiB; 64 MiB of
     * Java heap and 32 MiB of native heap report 96.0.
     */
    public static float getTotalUseMemory(Context context) {
        return (Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize()) / (1024F * 1024F);
    }

    /**
     * The cast truncates, so a 255.9 MiB limit is returned as 255.
     */
    public static int maxMemory(Context context) {
        return (int) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
    }

    /**
     * Logs at debug level; the last line adds Java free memory to native free memory, so it is not
     * the complement of the total-use line.
     */
    public static void dumpBriefMemory(Context context) {
        float maxWidth = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float totalWidth = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        float freeWidth = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));

        XLog.dbg("maxMemory: %.2fMB", maxWidth);
        XLog.dbg("java totalMemory: %.2fMB", totalWidth);
        XLog.dbg("java freeMemory: %.2fMB", freeWidth);
        XLog.dbg("native allocated: %.2fMB", Debug.getNativeHeapAllocatedSize() / (1024F * 1024F));
        XLog.dbg("total use: %.2fMB", (Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize()) / (1024F * 1024F));
        XLog.dbg("total free: %.2fMB", (Runtime.getRuntime().freeMemory() + Debug.getNativeHeapFreeSize()) / (1024F * 1024F));
    }

    /**
     * Logs only the combined Java plus native use figure.
     */
    public static void dumpBriefMemory2(Context context) {
        float maxWidth = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float totalWidth = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        float freeWidth = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
        XLog.dbg("total use: %.2fMB", (Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize()) / (1024F * 1024F));
    }


    /**
     * Precondition for isPointInPolygon: throws IllegalArgumentException when the point or list is
     * null or has fewer than POLYGON_MIN_SIZE vertices.
     */
    private static void assertParams(PointF point, List<PointF> polygon) {
        if (point == null || polygon == null || polygon.size() < POLYGON_MIN_SIZE) {
            throw new IllegalArgumentException("参数不能为空，且多边形点数大于3");
        }
    }

    public static native boolean pointCompare(float x1, float y1, float x2, float y2, float width, float height);

    /**
     * Bounding box of the points. Lists that are null or hold fewer than three points return an
     * all-zero RectF. The box starts at the first point, not at the origin, so (0,0) is inside
     * only if the points reach it.
     */
    public static RectF openCVPointsToRect(List<org.opencv.core.Point> list) {
        RectF rect = new RectF();
        if (list != null && list.size() > 2) {
            org.opencv.core.Point firstPoint = list.get(0);
            rect.left = rect.right = (float) firstPoint.x;
            rect.top = rect.bottom = (float) firstPoint.y;
            for (org.opencv.core.Point point : list) {
                if (point.x < rect.left)
                    rect.left = (float) point.x;
                if (point.x > rect.right)
                    rect.right = (float) point.x;
                if (point.y > rect.bottom)
                    rect.bottom = (float) point.y;
                if (point.y < rect.top)
                    rect.top = (float) point.y;
            }
        }
        return rect;
    }

    /**
     * Same bounding-box rule as openCVPointsToRect, for PointF lists; fewer than three points
     * gives an all-zero RectF.
     */
    public static RectF pointsToRect(List<PointF> list) {
        RectF rect = new RectF();
        if (list != null && list.size() > 2) {
            PointF firstPoint = list.get(0);
            rect.left = rect.right = firstPoint.x;
            rect.top = rect.bottom = firstPoint.y;
            for (PointF point : list) {
                if (point.x < rect.left)
                    rect.left = point.x;
                if (point.x > rect.right)
                    rect.right = point.x;
                if (point.y > rect.bottom)
                    rect.bottom = point.y;
                if (point.y < rect.top)
                    rect.top = point.y;
            }
        }
        return rect;
    }

    /**
     * 射线法判断点诶否在多边形内部
     *
     * @param testPoint 点坐标
     * @param pointList 多边形坐标点列表(首尾不能闭合)
     * @return 点在多边形内部时为true
     */
    public static boolean isPointInPolygon(PointF testPoint, List<PointF> pointList) {
        assertParams(testPoint, pointList);

        // Counts polygon edges that cross the horizontal line through the test point to its left;
        // an odd count means inside. Square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the
        // left edge crosses, at x=0, so the count is 1 and the result is true.
        int nCross = 0;
        int nCount = pointList.size();

        for (int i = 0; i < nCount; i++) {
            //获取相邻两点
            double p1x, p1y, p2x, p2y;
            // The last vertex pairs with the first, closing the loop.
            if (i == nCount - 1) {
                p1x = pointList.get(i).x;
                p1y = pointList.get(i).y;
                p2x = pointList.get(0).x;
                p2y = pointList.get(0).y;
            } else {
                p1x = pointList.get(i).x;
                p1y = pointList.get(i).y;
                p2x = pointList.get(i + 1).x;
                p2y = pointList.get(i + 1).y;
            }
            //目标点与边两端点在y轴的大小关系
            if (testPoint.y >= p1y && testPoint.y < p2y || testPoint.y >= p2y && testPoint.y < p1y) {
                double delatY = p1y - p2y;
                if (Math.abs(delatY) > 0) {
                    // Linear interpolation of the edge's x at the test point's y; edge
                    // (0,0)-(10,10) at y=4 gives x=4.
                    double x = p1x - (p1x - p2x) * (p1y - testPoint.y) / (delatY);
                    // Only crossings strictly to the left count, so a point lying on a vertical
                    // edge can fall on either side.
                    if (x < testPoint.x)
                        nCross++;
                }
            }
        }

        //交点个数为偶数，在多边形外部（不考虑点在边界）
        if (nCross % 2 != 0)
            return true;
        else
            return false;
    }

    /**
     * Returns whatever Utils.getSHA1Signature gives for the static context.
     */
    public static String getA() {
        return Utils.getSHA1Signature(context);
    }

    public static native String getMac(String variant);

    public static native String ct(Object context, int locale);

    public static native String chs(Object context, int locale);

    /**
     * Calls chs only for its effect, discards the result and always returns an empty string.
     */
    public static String getB() {
        chs(context, 0);
        return "";
    }

    /**
     * Sums every byte except the last with byte wrap-around, i.e. modulo 256. The last slot is
     * skipped because nsTouchGenerateCmdPackage writes the checksum there, and it is still zero
     * when this runs.
     */
    private static byte getChecksum(byte[] data) {
        byte result = 0;
        for (int i = 0; i < data.length - 1; i++) {
            result += data[i];
        }
        return result;
    }

    /**
     * Compares lengths first, then byte by byte; a null array throws NullPointerException.
     */
    public static boolean compareBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length)
            return false;
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i])
                return false;
        }
        return true;
    }

    /**
     * Builds a package of len + 15 bytes: a fixed 5-byte header whose fifth byte is bodyLen, then
     * 9 fixed or argument bytes, the payload and a trailing checksum. With len=2, bodyLen is 11
     * and the package has 17 bytes: payload at indices 14 and 15, checksum at 16.
     */
    public static byte[] nsTouchGenerateCmdPackage(int ctype, int cmdIndex, byte[] data, int len) {
        // 长度字节之后、校验位之前的字节数
        int bodyLen = len + 9;
        // 5字节包头 + 内容 + 1字节校验位
        int cmdpackageSum = bodyLen + 6;

        byte[] cmdpackage = new byte[cmdpackageSum];
        cmdpackage[0] = (byte) 0xd7;
        cmdpackage[1] = (byte) 0xae;
        cmdpackage[2] = (byte) 0x01;
        cmdpackage[3] = (byte) 0x00;
        // The cast keeps only the low 8 bits, so a bodyLen above 255 wraps around.
        cmdpackage[4] = (byte) bodyLen;
        cmdpackage[5] = (byte) 0xcd;
        cmdpackage[6] = (byte) 0x01;
        cmdpackage[7] = (byte) 0x77;
        cmdpackage[8] = (byte) 0x01;
        cmdpackage[9] = (byte) 0xdd;
        // ctype, cmdIndex and len are truncated to one byte the same way.
        cmdpackage[10] = (byte) ctype;
        cmdpackage[11] = (byte) cmdIndex;
        cmdpackage[12] = (byte) 0xcc;
        cmdpackage[13] = (byte) len;
        // data must hold at least len bytes, or ArrayIndexOutOfBoundsException is thrown; any
        // bytes past len are ignored.
        for (int i = 0; i < len; i++) {
            cmdpackage[14 + i] = data[i];
        }
        // Written last, so the checksum covers every byte already placed, including the header.
        cmdpackage[cmdpackage.length - 1] = getChecksum(cmdpackage);
        return cmdpackage;
    }

    /**
     * The intent names no target component, so any receiver registered for TOUCH_CMD_ACTION gets
     * it; the "type" extra is always 5.
     */
    public static void sendToUart(Context context, byte[] bytes) {
        Intent intent = new Intent(TOUCH_CMD_ACTION);
        intent.putExtra("bytes", bytes);
        intent.putExtra("type", 5);
        context.sendBroadcast(intent);
    }

    public static void sendInEraseMode(Context context, boolean isErase) {
        // Sends command type 3, index 11, with a 2-byte payload: the erase flag first, then 0x03.
        // Afterwards it broadcasts one of two plain actions, chosen by the same flag.
        sendToUart(context, nsTouchGenerateCmdPackage(3, 11, new byte[]{isErase ? (byte) 0x01 : (byte) 0x00, (byte) 0x03}, 2));
        if (isErase) {
            context.sendBroadcast(new Intent("com.britefen.touch.in_mix"));
        } else {
            context.sendBroadcast(new Intent("com.britefen.touch.exit_mix"));
        }
    }

    /**
     * 判断两个矩形是否有交集
     *
     * @param r1
     * @param r2
     * @return
     */
    public static boolean isRectImpact(Rect r1, Rect r2) {
        boolean result = false;
        // Rect.intersects uses strict comparisons, so rectangles that only share an edge give
        // false.
        result = Rect.intersects(r1, r2)
                || r1.contains(r2)
                || r2.contains(r1);
        return result;
    }


    public static boolean isIn2Rect(int x, int y, Rect rect1, Rect rect2) {
        // Delegates to isBetween2Rect, which may swap the contents of rect1 and rect2.
        return isBetween2Rect(x, y, rect1, rect2);
    }

    public static boolean isRectFImpact(RectF r1, RectF r2) {
        boolean result = false;
        result = RectF.intersects(r1, r2)
                || r1.contains(r2)
                || r2.contains(r1);
        return result;
    }

    public static boolean isRectIntersectRegion(Rect rect, Region region) {
        // Tests only the four corners, so a region that crosses the rectangle's middle without
        // covering any corner gives false.
        return region.contains(rect.left, rect.top)
                || region.contains(rect.right, rect.top)
                || region.contains(rect.right, rect.bottom)
                || region.contains(rect.left, rect.bottom);
    }

    public static native float getPencilV(float timeInterval, float distance);

    public static boolean isLineIntersectRect(PenPoint p1, PenPoint p2, Rect r) {
        // The rectangle's left-top and right-bottom corners serve as the diagonal C-D that
        // isLineIntersectRectangle expects.
        return isLineIntersectRectangle(p1.x, p1.y, p2.x, p2.y, r.left, r.top, r.right, r.bottom);
    }

    public static void pointsToRect(int x1, int y1, int x2, int y2, int x3, int y3, Rect rect, int deltaRectWidth) {
        // Bounding box of three points, grown by deltaRectWidth on every side and written into
        // rect. (5,2),(1,8),(3,0) with delta 2 gives (-1,-2,7,10).
        if (x1 <= x2) {
            rect.left = x1;
            rect.right = x2;
        } else {
            rect.left = x2;
            rect.right = x1;
        }
        if (x3 <= rect.left)
            rect.left = x3;
        if (x3 >= rect.right)
            rect.right = x3;

        if (y1 <= y2) {
            rect.top = y1;
            rect.bottom = y2;
        } else {
            rect.top = y2;
            rect.bottom = y1;
        }
        if (y3 <= rect.top)
            rect.top = y3;
        if (y3 >= rect.bottom)
            rect.bottom = y3;

        // Every operand is already an int, so the float round trip leaves values unchanged.
        rect.set((int) (rect.left - (float) deltaRectWidth), (int) (rect.top - (float) deltaRectWidth),
                (int) (rect.right + (float) deltaRectWidth), (int) (rect.bottom + (float) deltaRectWidth));
    }

    public static native float getPenWidth(float timeInterval, float distance, float baseWidth);

    public static native float getPenV(float timeInterval, float distance);


    public static native float getBrushWidth(float timeInterval, float distance, float baseWidth);

    public static native float gs(float timeInterval, float distance);

    public static native float getPressureWidth(float pressure, float baseWidth);

    public static native float getBezierValue(float p0, float p1, float p2, float p3);

    public static native boolean isIntersectLine(float p1x, float p1y, float p2x, float p2y,
                                          float p3x, float p3y, float p4x, float p4y);

    public static native float gw(float timeInterval, float distance, float penWidth, float uwd);

    public static native boolean notacc(String brand, String model);


    public static native boolean check(String brand, String model);

    public static native boolean valid();

    public static native boolean valid2();

    public static native boolean isValid();


    public static Boolean isHuaweiPreload() {
        // Each preload check compares the channel property with one fixed value; an unset property
        // reads as "" and gives false.
        return "HUAWEI-PRELOAD".equals(getPreloadChannel());
    }

    public static Boolean isHonorPreload() {
        return "HONOR-PRELOAD".equals(getPreloadChannel());
    }

    public static Boolean isLenovoPreload() {
        return "LENOVO-PRELOAD".equals(getPreloadChannel());
    }

    public static String getPreloadChannel() {
        // Reads a system property through Utils, defaulting to an empty string.
        return Utils.getSystemProperty("ro.channel.com.obtenor.draw", "");
    }

    public static String getNoteDirCoverDataPath(String noteDir) {
        // Appends a fixed file name with a slash, so noteDir should not end in one.
        return noteDir + "/cover.json";
    }

    public static String getNoteDirCoverImage(String noteDir) {
        return noteDir + "/cover.png";
    }

    /**
     * Builds the list in a fixed order: user .ttf files from the note font folder, then the
     * entries "", "Default" and "System", then the system fonts from Utils. An absent or
     * unreadable folder skips only the first group.
     */
    public static List<String> getFonts() {
        List<String> files = new ArrayList<>();
        //Add user fonts
        String fontDir = PanelManager.NOTE_DIR + "/font";
        File file = new File(fontDir);
        if (file.exists()) {
            String[] nFiles = file.list();
            if (nFiles != null) {
                for (String nFile : nFiles) {
                    // The extension check ignores case; each entry is stored as "font/" followed
                    // by FileUtils.getFileName of the file.
                    if (nFile.toLowerCase().endsWith(".ttf"))
                        files.add("font/" + FileUtils.getFileName(nFile));
                }
            }
        }

        //Add None
        files.add("");

        //Add default
        files.add("Default");

        //Add System
        files.add("System");

        //Add system fonts
        files.addAll(Utils.getSSystemFonts());

        return files;
    }

    public static float getMatrixAngle(Matrix matrix) {
        // Reads the matrix values and returns atan2(MSKEW_X, MSCALE_X) in degrees, rounded to a
        // whole number. A rotation that puts 0 in MSCALE_X and -1 in MSKEW_X returns -90.
        float[] matrixParams = new float[9];
        matrix.getValues(matrixParams);
        float scaleX = matrixParams[MSCALE_X];
        float skewY = matrixParams[MSKEW_Y];
        float rScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
        return Math.round(Math.atan2(matrixParams[MSKEW_X], matrixParams[MSCALE_X]) * (180 / Math.PI));
    }

    public static void cleanBitmap(Bitmap bitmap) {
        // Null or recycled bitmaps are left alone; otherwise every pixel is cleared to fully
        // transparent.
        if (bitmap != null && !bitmap.isRecycled()) {
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    public static void cleanCanvas(Canvas canvas) {
        // Clears to transparent only inside the canvas's current clip.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    public static Bitmap screenshot(int width, int height) {
        Bitmap bitmap = null;
        try {
            // Looks up a hidden platform method by reflection. Any failure in lookup or invocation
            // is printed, and null is returned, so callers must handle null.
            Class<?> surfaceControl = Class.forName("android.view.SurfaceControl");
            bitmap = (Bitmap) surfaceControl.getDeclaredMethod("screenshot", int.class, int.class)
                    .invoke(null, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Orders the edges so left <= right and top <= bottom, then truncates toward zero. (10.7, 5,
     * 2.3, 8) becomes (2, 5, 10, 8).
     */
    public static Rect buildRect(float left, float top, float right, float bottom) {
        Rect rect = new Rect();
        float l,t,r,b;
        if(left-right>0){
            r=left;
            l=right;
        }else{
            l=left;
            r=right;
        }
        if(top-bottom>0){
            b=top;
            t=bottom;
        }else{
            t=top;
            b=bottom;
        }
        rect.set((int) l, (int) t, (int) r, (int) b);
        return rect;
    }

    /**
     * Integer version of the same edge ordering, with no rounding.
     */
    public static Rect buildRect(int left, int top, int right, int bottom) {
        Rect rect = new Rect();
        int l,t,r,b;
        if(left>right){
            r=left;
            l=right;
        }else{
            l=left;
            r=right;
        }
        if(top>bottom){
            b=top;
            t=bottom;
        }else{
            t=top;
            b=bottom;
        }
        rect.set(l, t, r, b);
        return rect;
    }

    /**
     * Indices into the 9-value array filled by Matrix.getValues, used by getMatrixAngle.
     */
    private static final int MSCALE_X = 0;
    private static final int MSKEW_Y = 3;
    private static final int MSKEW_X = 1;

    public static void startTime(String tag) {
        // Stores the start time shared with flagTime.
        if (SHOW_COMSUME) {
            startTime = System.currentTimeMillis();
            XLog.info(tag+" start time: " + startTime);

        }
    }

    public static void flagTime(String tag) {
        // Logs milliseconds since the last startTime call. If startTime never ran while
        // SHOW_COMSUME was true, the field is 0 and the figure is the whole epoch time.
        if (SHOW_COMSUME) {
            XLog.info("consume  "+tag+": " + (System.currentTimeMillis() - startTime));

        }
    }

    public static RectF rect2RectF(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Despite the name, grows all four sides by delta, in place, and returns the same object.
     */
    public static Rect rectAddTopBottom(Rect rect, int delta) {
        rect.set(rect.left - delta, rect.top - delta, rect.right + delta, rect.bottom + delta);
        return rect;
    }

    /**
     * Same effect as rectAddTopBottom: mutates and returns the argument.
     */
    public static Rect rectAddWidth(Rect rect, int width) {
        rect.left -= width;
        rect.top -= width;
        rect.right += width;
        rect.bottom += width;
        return rect;
    }

    /**
     * Reuses rect when one is given; the casts truncate toward zero, so -0.5 becomes 0.
     */
    public static Rect rectF2Rect(RectF rectF, Rect rect) {
        if (rect == null)
            rect = new Rect();
        rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        return rect;
    }

    public static Rect rectF2Rect(RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    /**
     * Mutates rectF in place, growing each side by width.
     */
    public static RectF rectFAddWidth(RectF rectF, int width) {
        rectF.left -= width;
        rectF.top -= width;
        rectF.right += width;
        rectF.bottom += width;
        return rectF;
    }

    /**
     * Scales about the origin, not the centre: (10,20,30,40) scaled by 0.5 becomes (5,10,15,20).
     */
    public static RectF rectFScale(RectF rectF, float scale) {
        rectF.left *= scale;
        rectF.right *= scale;
        rectF.bottom *= scale;
        rectF.top *= scale;
        return rectF;
    }

    public static Rect rectFtoRect(RectF rectF, Rect rect, int delta) {
        // Truncation happens before delta is applied: left 3.7 with delta 1 gives 2.
        rect.set((int) rectF.left - delta, (int) rectF.top - delta, (int) rectF.right + delta, (int) rectF.bottom + delta);
        return rect;
    }

    /**
     * Scales about the origin in place, truncating each edge toward zero.
     */
    public static Rect rectScale(Rect rect, float scale) {
        rect.left = (int) (rect.left * scale);
        rect.right = (int) (rect.right * scale);
        rect.bottom = (int) (rect.bottom * scale);
        rect.top = (int) (rect.top * scale);
        return rect;
    }

    /**
     * Writes into the supplied rectF, grown by delta on every side.
     */
    public static RectF rectToRectF(Rect rect, RectF rectF, float delta) {
        rectF.set(rect.left - delta, rect.top - delta, rect.right + delta, rect.bottom + delta);
        return rectF;
    }

    public static Rect rectX2(Rect rect) {
        // Works on a copy, so the argument is unchanged.
        Rect result = new Rect(rect);
        result.left *= 2;
        result.right *= 2;
        result.bottom *= 2;
        result.top *= 2;
        return result;
    }

    // 四个角、中心以及内部三等分点都在区域内才算包含
    public static boolean rectInRegion(Region region, Rect rect) {
        // Samples nine points: four corners, the centre and four inner points one third in. For
        // rect (0,0,30,30) the inner points are (10,10),(20,10),(20,20),(10,20) and the centre is
        // (15,15).
        int thirdWidth = rect.width() / 3;
        int thirdHeight = rect.height() / 3;
        int innerLeft = rect.left + thirdWidth;
        int innerRight = rect.right - thirdWidth;
        int innerTop = rect.top + thirdHeight;
        int innerBottom = rect.bottom - thirdHeight;
        return region.contains(rect.left, rect.top)
                && region.contains(rect.right, rect.top)
                && region.contains(rect.right, rect.bottom)
                && region.contains(rect.left, rect.bottom)
                && region.contains((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2)
                && region.contains(innerLeft, innerTop)
                && region.contains(innerRight, innerTop)
                && region.contains(innerRight, innerBottom)
                && region.contains(innerLeft, innerBottom);
    }

    public static boolean intersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
    {
        //快速排斥试验
        if((x1 > x2 ? x1 : x2) <(x3 < x4 ? x3 : x4 ))
            return false;

        if((y1 > y2 ? y1 : y2) <(y3 < y4 ? y3 : y4 ))
            return false;

        if((x3 > x4 ? x3 : x4) <(x1 < x2 ? x1 : x2 ))
            return false;

        if((y3 > y4 ? y3 : y4) <(y1 < y2 ? y1 : y2 ))
            return false;

        //跨立实验
        if((((x1 - x3) * (y4 - y3) - (y1 - y3) * (x4 - x3)) *
                ((x2 - x3) * (y4 - y3) - (y2 - y3) * (x4 - x3))) > 0)
            return false;

        if((((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) *
                ((x4 - x1) * (y2 - y1) - (y4 - y1) * (x2- x1))) > 0)
            return false;
        return true;
    }

    /**
     * 判断线段AB是否与线段CD相交
     * @param A 点A
     * @param B 点B
     * @param C 点C
     * @param D 点D
     * @return true相交  false不相交
     */
    public static boolean isIntersectLine(PointF A, PointF B, PointF C, PointF D) {
        // Unpacks the points into the native float overload.
        return isIntersectLine(A.x, A.y, B.x, B.y, C.x, C.y, D.x, D.y);
    }

    //叉积：判断点C与点D是否在直线AB的同侧
    public static boolean lineSide(float Ax, float Ay, float Bx, float By, float Cx, float Cy, float Dx, float Dy) {
        // Line through A and B written as m*x + n*y + P = 0, which both A and B satisfy;
        // substituting C and D gives signed distances times a common factor.
        float m, n, P, Q;
        m = By - Ay;
        n = Ax - Bx;
        P = Bx * Ay - Ax * By;

        Q = m * Cx + n * Cy + P;

        float QQ = m * Dx + n * Dy + P;

        //Q和QQ同号时，点C与点D在直线AB的同侧
        return Q * QQ > 0;
    }

    public static ArrayList<EraseMaterialAction.EventData> motionEventToEventData(MotionEvent event){
        // One EventData per pointer, with that pointer's id, position, pressure, size and touch
        // axes. Historical samples are not copied.
        ArrayList<EraseMaterialAction.EventData> data = new ArrayList<>();
        for (int i = 0,end = event.getPointerCount();i<end;i++){
            EraseMaterialAction.EventData eventData = new EraseMaterialAction.EventData();
            eventData.id = event.getPointerId(i);
            eventData.x = event.getX(i);
            eventData.y = event.getY(i);
            eventData.pressure = event.getPressure(i);
            eventData.size = event.getSize(i);
            eventData.touchMajor = event.getTouchMajor(i);
            eventData.touchMinor = event.getTouchMinor(i);
            // getAction keeps the pointer-index bits of pointer down/up actions, and every entry
            // gets the same action and event time.
            eventData.action = event.getAction();
            eventData.time = event.getEventTime();
            data.add(eventData);
        }
        return data;
    }

    public static MotionEvent eventDataToMotionEvent(List<Object> list,long downTime){
        // Rebuilds a MotionEvent from EventData entries, taking action and time from the first
        // entry. An empty list logs an error and returns null.
        int lens = list.size();
        if(lens>0){
            MotionEvent.PointerCoords[] ps = new MotionEvent.PointerCoords[lens];
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[lens];
            int action = 0;
            for (int i = 0 ;i<lens;i++){
                // Every element must be an EventData, or a ClassCastException is thrown.
                EraseMaterialAction.EventData item = (EraseMaterialAction.EventData) list.get(i);
                MotionEvent.PointerCoords p = new MotionEvent.PointerCoords();
                ps[i] = p;

                if(i==0){
                    action = item.action;
                    // The downTime argument is overwritten here, so the value passed in never
                    // reaches the event.
                    downTime = item.time;
                }

                p.x =(item.x);
                p.y =  (item.y);
                p.pressure =  (item.pressure);
                p.size =  item.size;
                p.touchMajor =  item.touchMajor;
                p.touchMinor =  item.touchMinor;
                MotionEvent.PointerProperties properties1 = new MotionEvent.PointerProperties();
                properties[i] = properties1;
                properties1.id = item.id;
                // Every pointer is restored as a finger, whatever tool first produced it.
                properties1.toolType = MotionEvent.TOOL_TYPE_FINGER;

            }
            // downTime doubles as the event time. Meta state, buttons, precision, device id, edge
            // flags and source are 0, and the flags value is PanelManager.EVENT_FLAG_NET.
            return MotionEvent.obtain(
                    downTime,
                    downTime,
                    action,
                    lens,
                    properties,
                    ps,
                    0,0,0,0,0,0,
                    0, PanelManager.EVENT_FLAG_NET);
        }else {
            XLog.error("Net Material Selected error size: "+list.size());
            return null;
        }

    }

    public static Material findMaterial(List<Object> list, int id) {
        // Skips elements that are not Material and returns the first one with a matching id, or
        // null.
        for (Object item : list) {
            if (item instanceof Material) {
                Material material = (Material) item;
                if (material.getId() == id)
                    return material;
            }
        }
        return null;
    }

    public static Material findMaterialById(List<Material> list, int id) {
        // Returns the first match by id, or null; null elements would throw.
        for (Material material : list) {
            if (material.getId() == id)
                return material;
        }
        return null;
    }

    public static Material findSelected(PanelManager pm, int pageIndex, Point absolute) {
        Material selector = null;

        // Returns null when the page index has no page or the current layer is hidden.
        Page page = pm.getPage(pageIndex);
        if (page == null)
            return selector;

        float[] pagePoint = new float[2];
        // Converts the screen point to page image coordinates through the page's matrix.
        pagePoint[0] = pm.toImagePosX(absolute.x, page.getMatrixFor(pm));
        pagePoint[1] = pm.toImagePosY(absolute.y, page.getMatrixFor(pm));
        Page.Layer layer = page.getCurrentLayer();
        if (!layer.show)
            return selector;
        // Iterates a snapshot, so changes to layer.materials during the loop do not affect it.
        List<Material> materials = new ArrayList<>(layer.materials);

        Material temp;
        // Walks from the last material, drawn on top, down to the first, skipping ones already
        // selected or refused by canBeSelected.
        for (int i = materials.size() - 1; i >= 0; i--) {
            temp = materials.get(i);
            if (temp.isSelected() || !pm.canBeSelected(temp, false))
                continue;

            if (temp.inMaterial(pagePoint[0], pagePoint[1])) {
                // A Pen or Polygon hit is kept, but the search goes on, so a later hit replaces
                // it. Any other hit ends the search. The result is the topmost hit that is neither
                // type, else the bottommost Pen or Polygon hit.
                if(temp instanceof Pen || temp instanceof Polygon){
                    selector = temp;
                }else {
                    selector = temp;
                    break;
                }
            }
        }

        return selector;
    }

    public static void exchangeRect(Rect rect,Rect rect1){
        // Swaps the two rectangles' contents through a copy; both caller objects are mutated.
        Rect rect2 = new Rect(rect1);
        rect1.set(rect);
        rect.set(rect2);
    }
    public static void drawBetweenRect(Canvas canvas, Rect rect, Rect rect1,Paint p) {
        // Copies the paint so the style change does not leak to the caller.
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // After this, rect is the left one; the caller's objects may have been swapped.
        if (rect.left > rect1.left)
            exchangeRect(rect,rect1);

        if (rect.left==rect1.left){
            if (rect.top>rect1.top)
                exchangeRect(rect,rect1);
            // Same left edge: fills a column from the upper rectangle's top to the lower's bottom,
            // using rect's left and right.
            canvas.drawRect(new Rect(rect.left,rect.top,rect.right,rect1.bottom),paint);
        }else if (rect.top==rect1.top) {
            canvas.drawRect(new Rect(rect.left, rect.top, rect1.right, rect1.bottom), paint);
        }else if (rect.top > rect1.top) {
            // rect is lower-left: a six-point outline joins its left and bottom edges to rect1's
            // top and right edges.
            Path path = new Path();
            path.moveTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.top);
            path.lineTo(rect1.left, rect1.top);
            path.lineTo(rect1.right, rect1.top);
            path.lineTo(rect1.right, rect1.bottom);
            path.lineTo(rect.right, rect.bottom);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // rect is upper-left: the outline runs from rect's top-left across to rect1's right
            // side and back along rect1's bottom.
            Path path = new Path();
            path.moveTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect1.right, rect1.top);
            path.lineTo(rect1.right, rect1.bottom);
            path.lineTo(rect1.left, rect1.bottom);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static boolean isBetween2Rect(int x, int y, Rect rect1, Rect rect2) {
        // Orders the rectangles like drawBetweenRect, mutating the caller's objects, then tests
        // the point against the matching band shape.
        if (rect1.left > rect2.left)
            exchangeRect(rect1, rect2);

        if (rect1.left == rect2.left) {
            if (rect1.top > rect2.top)
                exchangeRect(rect1, rect2);
            // Aligned cases use a plain bounds check with inclusive edges.
            if (rect1.left <= x && x <= rect1.right && rect1.top <= y && y <= rect2.bottom) {
                return true;
            }
        } else if (rect1.top == rect2.top) {
            if (rect1.left <= x && x <= rect2.right && rect1.top <= y && y <= rect2.bottom) {
                return true;
            }
        } else if (rect1.top > rect2.top) {

            // Points inside either rectangle pass at once; only the remaining points need the
            // polygon test.
            if (rect1.contains(x, y) || rect2.contains(x, y)) {
                return true;
            } else {
                Region region = new Region();
                Rect unionRect = new Rect();
                Path path = new Path();
                float[] a = {
                        rect1.left, rect1.top,
                        rect1.right, rect1.bottom,
                        rect2.left, rect2.top,
                        rect2.right, rect2.bottom,
                };
                // Passes the rectangles' coordinates and x to the native f3f and reads twelve
                // floats from the result as six path vertices.
                float[] ab = f3f(a, x);
                path.moveTo(ab[0], ab[1]);
                path.lineTo(ab[2], ab[3]);
                path.lineTo(ab[4], ab[5]);
                path.lineTo(ab[6], ab[7]);
                path.lineTo(ab[8], ab[9]);
                path.lineTo(ab[10], ab[11]);
                path.close();
                unionRect.union(rect1);
                unionRect.union(rect2);
                // Clips the path to the union of both rectangles, then tests the point.
                region.setPath(path,new Region(unionRect));
                return region.contains(x, y);
            }
        } else {
            if (rect1.contains(x, y) || rect2.contains(x, y)) {
                return true;
            } else {
                Region region = new Region();
                Rect unionRect = new Rect();
                Path path = new Path();
                float[] a = {
                        rect1.left, rect1.top,
                        rect1.right, rect1.bottom,
                        rect2.left, rect2.top,
                        rect2.right, rect2.bottom,
                };
                // Same as the branch above, but the vertices come from the native f2f.
                float[] ab = f2f(a);
                path.moveTo(ab[0], ab[1]);
                path.lineTo(ab[2], ab[3]);
                path.lineTo(ab[4], ab[5]);
                path.lineTo(ab[6], ab[7]);
                path.lineTo(ab[8], ab[9]);
                path.lineTo(ab[10], ab[11]);
                path.close();
                unionRect.union(rect1);
                unionRect.union(rect2);
                region.setPath(path,new Region(unionRect));
                return region.contains(x, y);
            }
        }
        // Reached when an aligned case's bounds check fails.
        return false;
    }

    public static boolean regionContainsRect(Region region, Rect rect){
        // Checks only the region's bounding box, so a non-rectangular region can report true for a
        // rectangle that reaches its gaps.
        if (region.getBounds().contains(rect))
            return true;
        return false;
    }

    public static Region rectToRegion(Rect rect1, Rect rect2) {
        // Builds the same band shapes as drawBetweenRect as a Region clipped to both rectangles'
        // union; rect1 and rect2 may be swapped in place.
        if (rect1.left > rect2.left)
            exchangeRect(rect1, rect2);
        Region region = new Region();
        Rect unionRect = new Rect();
        Path path = new Path();
        if (rect1.left == rect2.left) {
            if (rect1.top > rect2.top)
                exchangeRect(rect1, rect2);
            // Same left edge: a four-point outline from rect1's top edge down to rect2's
            // bottom-right corner.
            path.moveTo(rect1.left,rect1.top);
            path.lineTo(rect1.right,rect1.top);
            path.lineTo(rect2.right,rect2.bottom);
            path.lineTo(rect1.left,rect1.bottom);
            path.close();
        } else if (rect1.top == rect2.top) {
            path.moveTo(rect1.left,rect1.top);
            path.lineTo(rect2.right,rect2.top);
            path.lineTo(rect2.right,rect2.bottom);
            path.lineTo(rect1.left,rect1.bottom);
            path.close();
        } else if (rect1.top > rect2.top) {
            path.moveTo(rect1.left,rect1.bottom);
            path.lineTo(rect1.left,rect1.top);
            path.lineTo(rect2.left,rect2.top);
            path.lineTo(rect2.right,rect2.top);
            path.lineTo(rect2.right,rect2.bottom);
            path.lineTo(rect1.right,rect1.bottom);
            path.close();
        } else {
            path.moveTo(rect1.left,rect1.bottom);
            path.lineTo(rect1.left,rect1.top);
            path.lineTo(rect1.right,rect1.top);
            path.lineTo(rect2.right,rect2.top);
            path.lineTo(rect2.right,rect2.bottom);
            path.lineTo(rect2.left,rect2.bottom);
            path.close();
        }
        unionRect.union(rect1);
        unionRect.union(rect2);
        region.setPath(path,new Region(unionRect));
        return region;
    }

    public static native boolean isInTriangle(int a,int b,int c,int d,int e,
            int f,int g,int h);

    public static boolean isIntersectBetween2Rect(Rect rect, Rect rect1, Rect rect2) {
        // True when any corner of rect lies in the band; each call may swap rect1 and rect2 again.
        if (isBetween2Rect(rect.left, rect.top, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(rect.right, rect.top, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(rect.right, rect.bottom, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(rect.left, rect.bottom, rect1, rect2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIntersectBetween2Rect(int x, int y, int r, Rect rect1, Rect rect2) {
        // Same corner test for a square of half-side r centred on (x, y); r=0 tests one point four
        // times.
        if (isBetween2Rect(x - r, y - r, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(x + r, y - r, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(x + r, y + r, rect1, rect2)) {
            return true;
        } else if (isBetween2Rect(x - r, y + r, rect1, rect2)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Tests whether segment AB meets the axis-aligned rectangle whose opposite corners are C and
     * D.
     */
    public static boolean isLineIntersectRectangle(
            double ptA_x, double ptA_y, double ptB_x, double ptB_y,
            double ptC_x, double ptC_y, double ptD_x, double ptD_y)
    {
        // 直线AB须穿过矩形的某一条对角线
        {
            // lineC completes the equation of line AB; tmp0 and tmp1 are C and D substituted into
            // it.
            double lineC = ptA_x * ptB_y - ptB_x * ptA_y;
            double tmp0 = (ptA_y - ptB_y) * ptC_x + (ptB_x - ptA_x) * ptC_y + lineC;
            double tmp1 = (ptA_y - ptB_y) * ptD_x + (ptB_x - ptA_x) * ptD_y + lineC;

            // If neither diagonal, C-D nor the one through (C.x, D.y) and (D.x, C.y), has its ends
            // on opposite sides of or on line AB, the line misses the rectangle.
            if (!(tmp0 >= 0.0 && tmp1 <= 0.0) && !(tmp0 <= 0.0 && tmp1 >= 0.0))
            {
                double tmp2 = (ptA_y - ptB_y) * ptC_x + (ptB_x - ptA_x) * ptD_y + lineC;
                double tmp3 = (ptA_y - ptB_y) * ptD_x + (ptB_x - ptA_x) * ptC_y + lineC;
                if (!(tmp2 >= 0.0 && tmp3 <= 0.0) && !(tmp2 <= 0.0 && tmp3 >= 0.0))
                {
                    return false;
                }
            }
        }

        double maxX, minX;
        double maxY, minY;

        {
            // Normalizes C and D into min/max bounds, so either diagonal order works.
            if (ptC_x > ptD_x)
            {
                maxX = ptC_x;
                minX = ptD_x;
            }
            else
            {
                maxX = ptD_x;
                minX = ptC_x;
            }
            if (ptC_y < ptD_y)
            {
                maxY = ptD_y;
                minY = ptC_y;
            }
            else
            {
                maxY = ptC_y;
                minY = ptD_y;
            }
        }

        // The line crosses the rectangle, so the segment misses it only if both endpoints lie
        // beyond one side. A(0,0)-B(10,0) against (2,-1)-(4,1) passes every check and returns
        // true.
        if (ptA_x < minX && ptB_x < minX) {
            return false;
        } else if (ptA_x > maxX && ptB_x > maxX) {
            return false;
        } else if (ptA_y > maxY && ptB_y > maxY) {
            return false;
        } else if (ptA_y < minY && ptB_y < minY) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isText(Material m) {
        // True only for MultiText instances, including subclasses; null gives false.
        return (m instanceof MultiText);
    }

}
