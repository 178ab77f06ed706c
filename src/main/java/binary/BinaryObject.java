package binary;

import java.io.IOException;

/** An object saved to and loaded from the note's binary streams. */
public interface BinaryObject {
    boolean readObject(DataReader in) throws IOException;

    boolean writeObject(DataWriter out) throws IOException;
}
