package org.caldavan.kit;

import android.app.Activity;
import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain stand-in for the LibreOfficeKit office plug-in, an engine that is not served: it is never
 * installed here, so office files are not converted. Its file copy does the real work.
 */
public final class LibreOfficeKit {

    private LibreOfficeKit() {
    }

    public static void initLibreOfficeKit(Activity activity) {
    }

    /** Whether a downloaded office plug-in file is present and valid. */
    public static boolean isPlugFileOk(Context context) {
        return false;
    }

    /** Whether the app carries an office plug-in of its own. */
    public static boolean hasBuiltinPlugFile(Context context) {
        return false;
    }

    /** Copies [in] to [out] and closes both. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        }
    }
}
