/*
 * Wraps an ActionHistory with a version number and serializes both: a four-byte version, then the
 * history's own marker and fileVersion. readObject reads the fields in the same order that
 * writeObject writes them.
 */
package app.note;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.List;

public class VersionedActionStore implements BinaryObject
{
    public ActionHistory history;
    public int version;
    
    public VersionedActionStore() {
        this.version = 1;
        this.history = new ActionHistory();
    }
    
    public void clear() {
        this.history.clear();
    }
    
    /**
     * Clones the history too, so the copy has its own list and cursor while sharing the Action
     * objects.
     */
    @Override
    public VersionedActionStore clone() {
        final VersionedActionStore versionedActionStore = new VersionedActionStore();
        versionedActionStore.history = this.history.clone();
        versionedActionStore.version = this.version;
        return versionedActionStore;
    }
    
    public ActionHistory getHistory() {
        return this.history;
    }
    
    public List<Action> getActions() {
        return this.history.actions;
    }
    
    public boolean isEmpty() {
        return this.history.actions.isEmpty();
    }
    
    @Override
    public boolean readObject(final DataReader dataReader) throws IOException {
        // The version is read first to match writeObject, before the history's fields.
        this.version = Utils.readInputStreamInt(dataReader, new byte[4]);
        return this.history.readObject(dataReader);
    }
    
    @Override
    public boolean writeObject(final DataWriter dataWriter) throws IOException {
        dataWriter.write(Utils.intToByteArray(this.version));
        return this.history.writeObject(dataWriter);
    }
}
