/*
 * Loads, saves and converts Android bitmaps. Every save path ends in saveBitmapToFile(bitmap,
 * path, format), which first creates missing parent folders through FileUtils and reports any
 * failure as false. The limited getBitmapFromFile reads only the image bounds, picks a sample
 * size, then decodes once. saveBitmapToCache and restoreBitmapFromCache share one raw layout: two
 * big-endian ints for width and height, then four bytes per pixel. restore refuses any file whose
 * length does not match that layout.
 */
package com.obtenor.paint.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {

    /** The colour's grey level, inverted (for dark-on-light PDF export); alpha is kept. */
    public static int toGreyAndInverse(int color) {
        // Rec. 601 luma weights. Pure red (255, 0, 0) gives 76.245, truncated to 76.
        int grey = (int) (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f);
        // The min guards against float rounding lifting the sum past 255. Red's grey of 76 becomes
        // v = 179.
        int v = 255 - Math.min(255, grey);
        return Color.argb(Color.alpha(color), v, v, v);
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        File f = new File(path);
        FileUtils.checkAndCreateParent(f);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value, while JPEG is written at 90. The
            // result of compress is returned as is.
            return bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
        // Delegates to the PNG path, which catches IOException itself, so nothing is actually
        // thrown here.
        return saveBitmapToPngFile(bitmap, path);
    }

    public static boolean saveBitmapToPngFile(Bitmap bitmap, String path) {
        return saveBitmapToFile(bitmap, path, Bitmap.CompressFormat.PNG);
    }

    public static boolean saveBitmapToJpegFile(Bitmap bitmap, String path) {
        return saveBitmapToFile(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes at a power-of-two sample so that the bitmap fits maxW x maxH (times scale when given). */
    public static Bitmap getBitmapFromFile(String path, int maxW, int maxH, Float scale) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // A missing file or non-image leaves the bounds non-positive, and null is returned without
        // a full decode.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        float s = scale == null ? 1f : scale;
        int sample = 1;
        while (o.outWidth / sample * s > maxW || o.outHeight / sample * s > maxH) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, d);
    }

    public static boolean canLoadToBitmap(String path) {
        if (path == null || !new File(path).isFile()) return false;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth > 0 && o.outHeight > 0;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes width, height and the raw ARGB_8888 pixels, for a fast reload. */
    public static boolean saveBitmapToCache(Bitmap bitmap, String path) throws IOException {
        File f = new File(path);
        FileUtils.checkAndCreateParent(f);
        // Bitmaps in other configs are copied to ARGB_8888 so the cache always holds four bytes
        // per pixel, which restore checks.
        Bitmap b = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(buf);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeInt(b.getWidth());
            out.writeInt(b.getHeight());
            // The bytes are in the order copyPixelsToBuffer produced, and restore hands them back
            // through copyPixelsFromBuffer unchanged.
            out.write(buf.array());
            return true;
        } catch (IOException e) {
            // A partly written file is removed, so no truncated cache stays behind.
            f.delete();
            return false;
        }
    }

    public static Bitmap restoreBitmapFromCache(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            int w = in.readInt(), h = in.readInt();
            // The 8 is the two header ints, and the long cast keeps w*h*4 from overflowing int.
            // Example: 100x50 needs exactly 8 + 20000 = 20008 bytes, and any other length returns
            // null.
            if (w <= 0 || h <= 0 || (long) w * h * 4 != f.length() - 8) return null;
            byte[] px = new byte[w * h * 4];
            in.readFully(px);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.copyPixelsFromBuffer(ByteBuffer.wrap(px));
            return b;
        } catch (IOException e) {
            return null;
        }
    }
}
