/*
 * Collects written bytes in memory; put appends them to the buffer and toByteArray copies them
 * out.
 */
package binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArrayOutput extends DataWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override
    protected void put(byte[] b, int off, int len) {
        out.write(b, off, len);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    @Override
    public int size() {
        return out.size();
    }

    public void reset() {
        // The buffer and the inherited written count are cleared together, so both start from zero
        // on reuse.
        out.reset();
        written = 0;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
