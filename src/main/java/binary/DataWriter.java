/*
 * Funnels every OutputStream write into the subclass's put and counts the bytes in written, which
 * size reports.
 */
package binary;

import java.io.IOException;
import java.io.OutputStream;

/** A counted output for the note's binary streams (numbers through Utils.writeToStream). */
public abstract class DataWriter extends OutputStream {
    protected long written;

    protected abstract void put(byte[] b, int off, int len) throws IOException;

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        put(b, off, len);
        // The count grows only after put returns, so bytes from a put that throws are not counted.
        written += len;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are written.
        write(new byte[]{(byte) b}, 0, 1);
    }

    /** Bytes written so far. */
    public int size() {
        return (int) written;
    }

    public OutputStream getOutputStream() {
        return this;
    }
}
