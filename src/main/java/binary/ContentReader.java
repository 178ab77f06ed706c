/*
 * Implements DataReader over a file. It either reads through a RandomAccessFile or, when cached,
 * serves read, seek and position from a byte array loaded once. The constructor sets exactly one
 * of file and data, and close clears both, after which cached reads throw.
 */
package binary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Reads a file, either from disk as it goes or, when {@code cached}, from its bytes read at once. */
public class ContentReader extends DataReader {
    private final String path;
    private RandomAccessFile file;
    private byte[] data;
    private int pos;

    public ContentReader(String path) throws IOException {
        this(path, false, false);
    }

    public ContentReader(String path, boolean cached, boolean unused) throws IOException {
        this.path = path;
        File f = new File(path);
        // A missing path or a directory fails here with FileNotFoundException before anything is
        // opened.
        if (!f.isFile()) throw new FileNotFoundException(path);
        if (cached) data = Files.readAllBytes(f.toPath());
        else file = new RandomAccessFile(f, "r");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (file != null) return file.read(b, off, len);
        if (data == null) throw new IOException("closed");
        // At the end a zero-length request returns 0 and any other returns -1, as InputStream
        // does.
        if (pos >= data.length) return len == 0 ? 0 : -1;
        // At most the remaining bytes are copied; with 10 left and len 64, n is 10 and the next
        // call returns -1.
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void seek(long p) throws IOException {
        if (file != null) file.seek(p);
        else pos = (int) p;
    }

    @Override
    public long getPosition() throws IOException {
        return file != null ? file.getFilePointer() : pos;
    }

    @Override
    public long length() throws IOException {
        return file != null ? file.length() : data == null ? 0 : data.length;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // An error while closing the file is swallowed, so both fields are still cleared.
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
        file = null;
        data = null;
    }
}
