/*
 * Declares the seekable input that the binary streams read from. Subclasses supply read, seek,
 * position and length, and the remaining methods are built on those.
 */
package binary;

import java.io.Closeable;
import java.io.IOException;

/** A seekable big-endian input (numbers through Utils.readInputStream*). */
public abstract class DataReader implements Closeable {

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** Reads one byte, or -1 at the end. */
    public int read() throws IOException {
        byte[] b = new byte[1];
        // A read of zero or fewer bytes counts as the end; the mask maps the signed byte to
        // 0..255, so 0xFF reads as 255, not -1.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
    }

    public abstract void seek(long pos) throws IOException;

    public abstract long getPosition() throws IOException;

    public abstract long length() throws IOException;

    public String getPath() {
        return null;
    }

    public boolean isEmpty() throws IOException {
        return length() == 0;
    }

    @Override
    public void close() throws IOException {
    }
}
