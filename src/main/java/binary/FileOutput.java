/*
 * Writes a DataWriter's bytes to a file through a 64 KiB buffer over a FileOutputStream. The raw
 * stream is kept so that sync can reach its file descriptor.
 */
package binary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutput extends DataWriter {
    private final FileOutputStream file;
    private final BufferedOutputStream out;

    public FileOutput(String path) throws IOException {
        this(new File(path));
    }

    public FileOutput(File f) throws IOException {
        // FileOutputStream truncates an existing file, so writing starts from empty.
        file = new FileOutputStream(f);
        out = new BufferedOutputStream(file, 65536);
    }

    @Override
    protected void put(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** Flushes and forces the bytes to the disk. */
    public void sync() throws IOException {
        // The buffer is flushed first; bytes still held in it would otherwise miss the descriptor
        // sync.
        out.flush();
        file.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        // Closing the buffered stream flushes it and closes the file stream beneath it.
        out.close();
    }
}
