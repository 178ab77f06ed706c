// Stand-in for the Paddle-Lite OCR demo's asset helper (outside code, not served).
package com.baidu.paddle.lite.demo.ocr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Paddle-Lite OCR demo's asset helper. The model directory holds the label list (one
 * character a line), which the OCR engine stand-in reads beside its model files.
 */
public class PaddleUtils {
    public static String assetModelDirPath = "models/ocr";
    public static String assetlabelFilePath = "models/ocr/keys.txt";

    /** Copies the asset file or directory srcDir to dstDir, recursively. */
    public static void copyDirectoryFromAssets(Context appCtx, String srcDir, String dstDir) {
        if (srcDir.isEmpty() || dstDir.isEmpty()) {
            return;
        }
        try {
            String[] names = appCtx.getAssets().list(srcDir);
            if (names == null || names.length == 0) {
                copyFileFromAssets(appCtx, srcDir, dstDir);
                return;
            }
            new File(dstDir).mkdirs();
            for (String name : names) {
                copyDirectoryFromAssets(appCtx, srcDir + "/" + name, dstDir + "/" + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFileFromAssets(Context appCtx, String srcPath, String dstPath) {
        try (InputStream in = appCtx.getAssets().open(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
