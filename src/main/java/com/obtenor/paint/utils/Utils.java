/*
 * Static helpers shared across the app. The stream writers go through ByteBuffer. The readers
 * mirror them and keep reading until every requested byte has arrived, throwing IOException at end
 * of stream. Background work goes through run, which schedules the Consumer on an RxJava timer on
 * the chosen scheduler and logs a thrown exception instead of passing it to the caller. The
 * remaining helpers (geometry, hashing, files, colours, QR codes, media store) are independent of
 * each other, and several file helpers forward to FileUtils.
 */
package com.obtenor.paint.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import binary.DataReader;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/** Shared helpers: big-endian stream numbers, strings as int length + UTF-8, Gson, threads, geometry. */
public class Utils {
    /**
     * One shared instance serves every conversion. Gson instances can be used from several
     * threads.
     */
    private static final Gson GSON = new Gson();
    /**
     * This is RxJava's shared single scheduler, so a long task queued here also delays any other
     * code that uses Schedulers.single().
     */
    private static final Scheduler ONE_THREAD = Schedulers.single();

    // ---- numbers and strings in streams (big-endian) ----

    public static byte[] intToByteArray(int v) {
        // ByteBuffer defaults to big-endian, so 1 becomes {0, 0, 0, 1}.
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    public static byte[] floatToByte(float v) {
        return ByteBuffer.allocate(4).putFloat(v).array();
    }

    public static byte[] longToByteArray(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    public static int byteArrayToInt(byte[] b) {
        // Only the first four bytes are read, so a longer reusable buffer works. A buffer shorter
        // than four throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(b, 0, 4).getInt();
    }

    public static void writeToStream(int v, OutputStream out) throws IOException {
        out.write(intToByteArray(v));
    }

    public static void writeToStream(float v, OutputStream out) throws IOException {
        out.write(floatToByte(v));
    }

    public static void writeToStream(long v, OutputStream out) throws IOException {
        out.write(longToByteArray(v));
    }

    public static void writeToStream(byte[] b, OutputStream out) throws IOException {
        out.write(b);
    }

    public static void writeToStreamLittle(int v, OutputStream out) throws IOException {
        // Little-endian form: 1 is written as {1, 0, 0, 0}.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
    }

    public static void writeToStreamLittle(short v, OutputStream out) throws IOException {
        out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v).array());
    }

    /** Writes objects as a room message's object list does: the count, then each one's name and data. */
    public static void writeListObject(com.obtenor.paint.core.PanelManager pm, java.util.List<?> list, binary.ByteArrayOutput out) throws IOException {
        // Layout: a 4-byte count, then for each object a length-prefixed name followed by the
        // object's own binary data.
        out.write(intToByteArray(list.size()));
        for (Object o : list) {
            // Before version 4 the full Java class name is written. From version 4 on, a name from
            // PanelObjects is written: the drawable name for a Material, and for any other element
            // the action name after a cast to Action.
            writeOutputStreamString(out, pm.getVersion() < 4 ? o.getClass().getName() : o instanceof com.obtenor.paint.drawable.Material
                    ? com.obtenor.paint.core.PanelObjects.findDrawableName(((com.obtenor.paint.drawable.Material) o).getClass())
                    : com.obtenor.paint.core.PanelObjects.findActionName(((com.obtenor.paint.action.Action) o).getClass()));
            ((binary.BinaryObject) o).writeObject(out);
        }
    }

    /** Writes the string as int byte count + UTF-8 bytes; null is written as length 0. */
    public static void writeOutputStreamString(OutputStream out, String s) throws IOException {
        // Null and "" produce identical bytes, a zero length, so a reader gets "" back and never
        // null.
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        out.write(intToByteArray(b.length));
        out.write(b);
    }

    /**
     * Same layout as writeOutputStreamString, written at the file's current position.
     */
    public static void writeFileStreamString(RandomAccessFile raf, String s) throws IOException {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        raf.write(intToByteArray(b.length));
        raf.write(b);
    }

    public static void writeStringToStream(String s, String charset, OutputStream out) throws IOException {
        // Unlike writeOutputStreamString there is no length prefix. An unknown charset name throws
        // UnsupportedEncodingException.
        out.write(s.getBytes(charset));
    }

    private static void readFully(DataReader in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            // read may return fewer bytes than asked, so the loop continues until len bytes
            // arrived. A result of 0 or -1 ends it with an exception instead of spinning.
            int n = in.read(b, off, len - off);
            if (n <= 0) throw new IOException("end of stream");
            off += n;
        }
    }

    public static int readInputStreamInt(DataReader in, byte[] buffer) throws IOException {
        readFully(in, buffer, 4);
        return byteArrayToInt(buffer);
    }

    public static int readInputStreamInt(InputStream in, byte[] buffer) throws IOException {
        // DataInputStream does no buffering of its own, so wrapping in per call reads exactly four
        // bytes and nothing more.
        new java.io.DataInputStream(in).readFully(buffer, 0, 4);
        return byteArrayToInt(buffer);
    }

    public static float readInputStreamFloat(DataReader in, byte[] buffer) throws IOException {
        readFully(in, buffer, 4);
        // Big-endian IEEE 754, matching floatToByte.
        return ByteBuffer.wrap(buffer, 0, 4).getFloat();
    }

    public static long readInputStreamLong(DataReader in) throws IOException {
        byte[] b = new byte[8];
        readFully(in, b, 8);
        return ByteBuffer.wrap(b).getLong();
    }

    public static String readInputStreamString(DataReader in) throws IOException {
        int len = readInputStreamInt(in, new byte[4]);
        // A negative length from a corrupt stream throws before any array is allocated.
        if (len < 0) throw new IOException("bad string length " + len);
        byte[] b = new byte[len];
        readFully(in, b, len);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String readInputStreamString(DataReader in, byte[] buffer) throws IOException {
        // buffer is not used; the DataReader overload reads with its own arrays.
        return readInputStreamString(in);
    }

    public static String readInputStreamString(InputStream in) throws IOException {
        int len = readInputStreamInt(in, new byte[4]);
        if (len < 0) throw new IOException("bad string length " + len);
        byte[] b = new byte[len];
        // readFully throws EOFException when the stream ends before len bytes.
        new java.io.DataInputStream(in).readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void readRect(Rect rect, DataReader in) throws IOException {
        byte[] b = new byte[4];
        // The order left, top, right, bottom matches writeRect.
        rect.left = readInputStreamInt(in, b);
        rect.top = readInputStreamInt(in, b);
        rect.right = readInputStreamInt(in, b);
        rect.bottom = readInputStreamInt(in, b);
    }

    public static void writeRect(Rect rect, OutputStream out) throws IOException {
        writeToStream(rect.left, out);
        writeToStream(rect.top, out);
        writeToStream(rect.right, out);
        writeToStream(rect.bottom, out);
    }

    /** Length of a string counting each non-ASCII char as 2 (GB18030 width). */
    public static int strZhLength(String s) {
        int n = 0;
        // Example: "a中" gives 1 + 2 = 3. A character outside the BMP is two chars and counts 4.
        for (int i = 0; i < s.length(); i++) n += s.charAt(i) < 128 ? 1 : 2;
        return n;
    }

    // ---- Gson ----

    public static String gsonToString(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T stringToGson(String s, Class<T> c) {
        // Malformed JSON throws here. stringToGsonOrNull catches that case instead.
        return GSON.fromJson(s, c);
    }

    public static <T> T stringToGsonOrNull(String s, Class<T> c) {
        try {
            // Any failure, including a type mismatch, becomes null. The caller cannot tell that
            // apart from the JSON literal null.
            return GSON.fromJson(s, c);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- threads (RxJava 2) ----

    public static Disposable runInNewThread(Consumer<Object> c) {
        // A zero delay still goes through the timer, so c runs on a new thread and never on the
        // caller's.
        return runInNewThread(0, c);
    }

    public static Disposable runInNewThread(long delayMs, Consumer<Object> c) {
        return run(delayMs, Schedulers.newThread(), c);
    }

    public static Disposable runInUIThread(Consumer<Object> c) {
        return runInUIThread(0, c);
    }

    public static Disposable runInUIThread(long delayMs, Consumer<Object> c) {
        return run(delayMs, AndroidSchedulers.mainThread(), c);
    }

    public static Disposable runInOneUIThread(Consumer<Object> c) {
        // Even on the main thread the task is posted rather than run inline, so it runs after the
        // current work.
        return run(0, AndroidSchedulers.mainThread(), c);
    }

    public static Disposable runInIOThread(long delayMs, Consumer<Object> c) {
        return run(delayMs, Schedulers.io(), c);
    }

    public static Disposable runInComputationThread(Consumer<Object> c) {
        return runInComputationThread(0, c);
    }

    public static Disposable runInComputationThread(long delayMs, Consumer<Object> c) {
        return run(delayMs, Schedulers.computation(), c);
    }

    /** Runs on one shared background thread, in order. */
    public static Disposable runInOneThread(Consumer<Object> c) {
        return run(0, ONE_THREAD, c);
    }

    public static Disposable runInBackground(Consumer<Object> c) {
        return run(0, Schedulers.io(), c);
    }

    private static Disposable run(long delayMs, Scheduler on, Consumer<Object> c) {
        // The timer emits 0L once after delayMs on the given scheduler, and c receives that value.
        // An exception from c reaches the error consumer and is only logged. The returned
        // Disposable cancels a task that has not run yet.
        return Observable.timer(delayMs, TimeUnit.MILLISECONDS, on)
                .subscribe(t -> c.accept(t), e -> Log.e("Utils", "task failed", e));
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper and gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so code higher up still sees it. The sleep then ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // ---- geometry and numbers ----

    public static float dpiTopixel(Context context, float dp) {
        // density is 1.0 at 160 dpi. At density 2.0, 16 dp is 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpiTopixel(Context context, int dp) {
        // Adding 0.5 rounds non-negative values to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dpiTopixel(context, (float) dp) + 0.5f);
    }

    public static float pixelTodpi(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static boolean isAllEnglish(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char at 128 or above, accented Latin included, fails the check. An empty string
            // gives true.
            if (text.charAt(i) >= 128) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCharging(Context context) {
        // Passing a null receiver returns the last sticky battery broadcast without subscribing.
        // With none, status stays -1, which reads as not charging.
        android.content.Intent battery = context.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
        // A full battery still on the charger also counts as charging.
        return status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL;
    }

    public static double pointDistance(float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static double pointDistance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static double pointDistance(float dx, float dy) {
        return Math.hypot(dx, dy);
    }

    public static double pointDistance(PointF a, PointF b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    public static double pointDistanceC(PointF a, PointF b) {
        return pointDistance(a, b);
    }

    /** The width weight of c in an OCR line: 2 for a full-width (CJK) character, otherwise 1. */
    public static int getCharLength(char c, char previous) {
        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        // Anything above 0xFF counts 2 except the General Punctuation block. So "“" and "—" count
        // 1, while "中" and the full-width comma "，" count 2. previous is not used.
        return c > 0xFF && b != Character.UnicodeBlock.GENERAL_PUNCTUATION ? 2 : 1;
    }

    public static double pointDistanceN(app.note.FloatPoint a, app.note.FloatPoint b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }

    public static boolean isFloatEqual(float a, float b) {
        // Fixed tolerance. From magnitude 16 up the float spacing exceeds 1e-6, so there only
        // exactly equal values pass.
        return Math.abs(a - b) < 1e-6f;
    }

    public static boolean isZero(double v) {
        return Math.abs(v) < 1e-6;
    }

    public static boolean isInListRange(int index, List<?> list) {
        // A null list counts as out of range.
        return list != null && index >= 0 && index < list.size();
    }

    /** True when {@code now} is at least {@code days} days after {@code since}. */
    public static boolean afterDay(long since, long now, int days) {
        // The product is computed as long, so large day counts do not overflow int. Example: 3
        // days is 259200000 ms.
        return now - since >= days * 86400000L;
    }

    // ---- ids, hashes, diagnostics ----

    public static String getUUID(int length) {
        String s = getUUID32();
        // The source is 32 hex characters, so a longer request returns all 32.
        return length < s.length() ? s.substring(0, length) : s;
    }

    public static String getUUID6() {
        return getUUID(6);
    }

    /** SHA-1 of the app's signing certificate, in hex. */
    public static String getSHA1Signature(Context context) {
        try {
            android.content.pm.Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            // Only the first signing certificate is hashed, and any failure gives null.
            return hex(digest("SHA1", signatures[0].toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    /** The .ttf files under /system/fonts. */
    public static List<String> getSSystemFonts() {
        List<String> fonts = new java.util.ArrayList<>();
        File[] files = new File("/system/fonts").listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().toLowerCase(Locale.ROOT).endsWith(".ttf")) fonts.add(f.getAbsolutePath());
        return fonts;
    }

    /** Paths of the files under dir whose names end with suffix; recursive goes into subfolders. */
    public static List<String> listFiles(String dir, String suffix, boolean recursive) {
        File[] files = new File(dir).listFiles();
        // A missing or unlistable dir gives null, not an empty list. Failing subfolders are
        // skipped.
        if (files == null) return null;
        List<String> paths = new java.util.ArrayList<>();
        for (File f : files) {
            // When recursive is false a folder falls to the name check, so a folder whose name
            // ends with suffix is listed too.
            if (f.isDirectory() && recursive) {
                List<String> sub = listFiles(f.getAbsolutePath(), suffix, true);
                if (sub != null) paths.addAll(sub);
            } else if (f.getName().endsWith(suffix)) {
                paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }

    /** The points in clockwise order (y down) around their centre, starting from the one nearest the origin. */
    public static PointF[] clockwiseSortPoints(List<PointF> points) {
        float cx = 0, cy = 0;
        // Centroid of the points. An empty list leaves it at (0, 0) with no division, and an empty
        // array is returned.
        for (PointF p : points) { cx += p.x / points.size(); cy += p.y / points.size(); }
        final float x0 = cx, y0 = cy;
        // Sorting a copy leaves the caller's list in its original order.
        List<PointF> sorted = new java.util.ArrayList<>(points);
        // Since y grows downward, rising atan2 angles go clockwise on screen. Example: square
        // corners (0,0), (10,0), (10,10), (0,10) around (5,5) have angles -3π/4, -π/4, π/4 and
        // 3π/4, and sort into that order.
        sorted.sort((a, b) -> Double.compare(Math.atan2(a.y - y0, a.x - x0), Math.atan2(b.y - y0, b.x - x0)));
        int first = 0;
        for (int i = 1; i < sorted.size(); i++) {
            PointF p = sorted.get(i), q = sorted.get(first);
            // Nearness to (0, 0) is compared by squared distance, and among equal distances the
            // earliest point in sorted order is kept.
            if (p.x * p.x + p.y * p.y < q.x * q.x + q.y * q.y) first = i;
        }
        // Rotating keeps the clockwise order and only moves that point to the front. In the square
        // example (0,0) is already first.
        java.util.Collections.rotate(sorted, -first);
        return sorted.toArray(new PointF[0]);
    }

    public static String getUUID32() {
        // 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getMD5(String s) throws java.security.NoSuchAlgorithmException {
        // Lowercase hex of the UTF-8 bytes, 32 characters long.
        return hex(digest("MD5", s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getFileMD5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = new byte[65536];
            // The file is read 64 KiB at a time, stopping when read returns -1. Any error, a
            // missing file included, gives null.
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] digest(String alg, byte[] b) {
        try {
            return MessageDigest.getInstance(alg).digest(b);
        } catch (Exception e) {
            // MD5 and SHA-1 are required algorithms on every Java platform, so this wraps a
            // failure that should not happen in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // For a Byte, %02x formats the 8-bit value, so (byte) -1 becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public static void dumpStack() {
        dumpStack("", 10);
    }

    public static void dumpStack(String tag, int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The first three stack frames are skipped, and at most depth further frames are logged,
        // one Log.d line each.
        for (int i = 3; i < st.length && i < 3 + depth; i++) Log.d("paint", tag + " " + st[i]);
    }

    /** Logs the message with the caller's file and line. */
    public static void dumpLine(String msg) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        Log.d("paint", (st.length > 3 ? st[3] + ": " : "") + msg);
    }

    public static String getSystemProperty(String key, String def) {
        try {
            // android.os.SystemProperties is a hidden platform class, reached through reflection.
            // Any failure, from a missing class to a refused call, returns def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void setSystemProperty(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // Failures are logged and not thrown, so callers cannot tell whether the value was
            // set.
            c.getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            Log.e("paint", "setSystemProperty " + key, e);
        }
    }

    // ---- files ----

    public static String readFromFile(String path) throws IOException {
        try {
            // A missing or unreadable file gives null despite the throws clause.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeToFile(String path, String content) throws IOException {
        try {
            File f = new File(path);
            // Parent folders are created first. Files.write then creates the file or replaces its
            // contents.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeToFile(String path, String content, boolean append) throws IOException {
        if (!append) return writeToFile(path, content);
        try {
            // The append branch does not create parent folders, unlike the overwrite branch. A
            // missing folder makes it return false.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isImageFile(String path) {
        // Null is refused before the path is handed to StorageUtils.
        return path != null && app.diagnostics.StorageUtils.INSTANCE.isImageFile(path);
    }

    public static boolean copyFile(File from, File to) {
        return FileUtils.copyFile(from, to);
    }

    public static String getFileName(String path) {
        // Returns the name without its suffix: "a/b/c.ncc" gives "c".
        return FileUtils.getFileNameWithoutSuffix(path);
    }

    // ---- bitmaps and colours ----

    public static Bitmap getBitmapFromDrawable(Context context, int resId) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        if (d == null) return null;
        // Drawables without an intrinsic size report -1, as a ColorDrawable does, and get at least
        // 1 pixel per side.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return b;
    }

    public static int addColorSaturation(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is capped at 1: 0.7 plus 0.5 gives 1.0. Hue, value and alpha are kept.
        hsv[1] = Math.min(1f, hsv[1] + amount);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String s) {
        // matches tests the whole string. "13800138000" passes, while "12800138000" fails because
        // the second digit must be 3 to 9.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public static boolean isEmailFormat(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isZh(Context context) {
        // Only the language is compared, so any locale whose language is "zh" counts, whatever its
        // region.
        Locale locale = context.getResources().getConfiguration().locale;
        return "zh".equals(locale.getLanguage());
    }

    public static boolean isNetworkAvailed(ConnectivityManager manager) {
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null manager or no active network gives false.
        return info != null && info.isConnected();
    }

    /**
     * The hardware address of the named interface as "aa:bb:cc:dd:ee:ff", "" when it has none.
     */
    public static String getMacAdress(Context context, String interfaceName) throws SocketException {
        // An unknown interface name gives null, and the method returns "". context is not used.
        NetworkInterface ni = NetworkInterface.getByName(interfaceName);
        byte[] mac = ni == null ? null : ni.getHardwareAddress();
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Each byte becomes two lowercase hex digits: {0x0A, 0xFF} gives "0a:ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static boolean isValidMac(String mac) {
        // Six colon-separated hex pairs in either case. The all-zero address and
        // 02:00:00:00:00:00, which Android reports when the real address is hidden, are rejected.
        return mac != null && mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")
                && !mac.equals("00:00:00:00:00:00") && !mac.equals("02:00:00:00:00:00");
    }

    /**
     * A QR code of content; characterSet, errorCorrection ("L", "M", "Q", "H") and margin may be
     * null for ZXing's defaults. Null when content is empty or cannot be encoded.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String characterSet,
                                            String errorCorrection, String margin, int colorBlack, int colorWhite) {
        // Empty content or a non-positive size returns null before ZXing is called.
        if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            if (characterSet != null) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (errorCorrection != null) {
                // ZXing accepts the level as a string and converts it by name, so values other
                // than "L", "M", "Q" and "H" make encode throw, and null is returned.
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (margin != null) {
                // ZXing parses the margin string as an integer, in modules of quiet zone.
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are filled row by row: colorBlack where the matrix bit is set,
                    // colorWhite elsewhere.
                    pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The media store uri of an image file; the file is added to the store when it is not there yet. */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{filePath}, null)) {
            // The first row whose DATA column equals the absolute path supplies the _ID, appended
            // to the external images uri.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        }
        // Absent from the store and absent from disk gives null.
        if (!imageFile.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        // Only the file path is written. The provider fills in the other columns and returns the
        // new row's uri.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Scales an image into content and centres it: fittingMode 2 fills the content, any other fits it. */
    public static Matrix getMatrix(int imageWidth, int imageHeight, RectF content, int fittingMode) {
        Matrix matrix = new Matrix();
        // Example, a 200x100 image into a 100x100 content: the ratios are 0.5 and 1. Fit takes
        // 0.5, giving 100x50 with a top offset of 25. Fill takes 1, giving 200x100 with a left
        // offset of -50.
        float scale = content.width() / imageWidth;
        if (fittingMode == 2) {
            scale = Math.max(scale, content.height() / imageHeight);
        } else {
            scale = Math.min(scale, content.height() / imageHeight);
        }
        matrix.postScale(scale, scale);
        // The translation comes after the scale, so the offsets are in content coordinates and
        // centre the scaled image on both axes.
        matrix.postTranslate(content.left + (content.width() - imageWidth * scale) / 2, content.top + (content.height() - imageHeight * scale) / 2);
        return matrix;
    }

    /**
     * Black or white, whichever reads better on the given colour (a name on an avatar).
     */
    public static int getMainColor(Bitmap bitmap) {
        // the most frequent colour of a coarse (<= 32x32) sample, quantised to 4 bits per channel
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.min(32, bitmap.getWidth()), Math.min(32, bitmap.getHeight()), false);
        Map<Integer, Integer> counts = new HashMap<>();
        int best = Color.BLACK, bestCount = 0;
        for (int y = 0; y < small.getHeight(); y++) {
            for (int x = 0; x < small.getWidth(); x++) {
                // OR-ing 0x0F0F0F sets the low four bits of each channel, so near colours count
                // together: 0x123456 and 0x1A3B5C both become 0x1F3F5F.
                int c = small.getPixel(x, y) | 0x0F0F0F;
                // Pixels with alpha below 128 are ignored, so a fully transparent image returns
                // black.
                if (Color.alpha(c) < 128) continue;
                int n = counts.merge(c, 1, Integer::sum);
                // A colour must beat the current count to take over, so on a tie the colour that
                // reached the count first stays. The result always has full alpha.
                if (n > bestCount) { bestCount = n; best = c | 0xFF000000; }
            }
        }
        // The result is that most frequent quantised colour, not a choice between black and white.
        return best;
    }

    public static int getLColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // Rec. 601 luma, with above 150 counting as light. Yellow (255, 255, 0) scores about 226
        // and gets black, while pure red scores 76 and gets white.
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /** A colour a little apart from the given one (grid lines on a page): darker on light colours, lighter on dark. */
    public static int calculateContrastingColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness moves 0.2 toward the middle: V 0.9 becomes 0.7, and V 0.3 or exactly 0.5
        // becomes 0.5 or 0.7. Hue and saturation stay.
        hsv[2] = hsv[2] > 0.5f ? hsv[2] - 0.2f : hsv[2] + 0.2f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
