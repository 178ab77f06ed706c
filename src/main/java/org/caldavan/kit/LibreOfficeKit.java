package org.caldavan.kit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LibreOfficeKit {
    /** Copies in to out and closes both. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = i.read(buf)) > 0) o.write(buf, 0, n);
        }
    }
}
