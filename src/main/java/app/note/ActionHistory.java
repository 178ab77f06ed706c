/*
 * Keeps an ordered list of Action objects and a cursor, currentIndex, that counts how many of them
 * are applied. undo and redo only move the cursor, while addAction inserts at the cursor and drops
 * everything after it. save and restore keep one snapshot of the list and cursor for rolling back.
 * The binary form holds only a marker and fileVersion, not the actions.
 */
package app.note;

import binary.BinaryObject;
import binary.DataReader;
import binary.DataWriter;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 管理笔记中每一步的操作，支持 undo 和 redo。
 */
public class ActionHistory implements Serializable, BinaryObject
{
    /**
     * Count of applied actions and the insertion point; undo, redo and addAction keep it within
     * 0..size().
     */
    public int currentIndex;
    public int fileVersion;
    public List<Action> actions;
    public boolean dirty;
    /**
     * Snapshot list taken by save(); null means there is no snapshot.
     */
    public List<Action> savedActions;
    public int savedIndex;
    
    public ActionHistory() {
        this.currentIndex = 0;
        this.fileVersion = 0;
        this.actions = new ArrayList<Action>();
        this.dirty = false;
        this.savedActions = null;
        this.savedIndex = 0;
    }
    
    /**
     * Example: actions [a, b, c] with currentIndex 1 after two undos. Adding d gives [a, d, b, c]
     * and cursor 2, which differs from size 4, so the list is cut to [a, d] and the undone b and c
     * leave the history.
     */
    public void addAction(final Action action) {
        // Clamps a cursor past the end so the indexed add() does not throw.
        if (this.currentIndex >= this.actions.size()) {
            this.currentIndex = this.actions.size();
        }
        this.actions.add(this.currentIndex, action);
        ++this.currentIndex;
        if (this.currentIndex != this.actions.size()) {
            final ArrayList<Action> list = new ArrayList<Action>();
            for (int i = 0; i < this.currentIndex; ++i) {
                list.add(this.actions.get(i));
            }
            this.actions.clear();
            this.actions.addAll(list);
            this.currentIndex = this.actions.size();
        }
    }
    
    public boolean canRedo() {
        return this.currentIndex < this.actions.size();
    }
    
    public boolean canUndo() {
        return this.currentIndex > 0;
    }
    
    /**
     * Calls free() on each action before emptying the list; savedActions and savedIndex stay as
     * they were.
     */
    public void clear() {
        this.currentIndex = 0;
        final Iterator<Action> iterator = this.actions.iterator();
        while (iterator.hasNext()) {
            iterator.next().free();
        }
        this.actions.clear();
    }
    
    public void discardSaved() {
        if (this.savedActions != null) {
            this.savedActions = null;
        }
    }
    
    /**
     * Copies the list into a new ArrayList but shares the Action objects; dirty and the saved
     * snapshot are not carried over.
     */
    @Override
    public ActionHistory clone() {
        final ActionHistory actionHistory = new ActionHistory();
        actionHistory.currentIndex = this.currentIndex;
        actionHistory.actions = new ArrayList<Action>(this.actions);
        actionHistory.fileVersion = this.fileVersion;
        return actionHistory;
    }
    
    public Action getAction(final int n) {
        final List<Action> actions = this.actions;
        Action value = null;
        if (n >= 0) {
            if (n < actions.size()) {
                value = this.actions.get(n);
            }
        }
        return value;
    }
    
    public int size() {
        return this.actions.size();
    }
    
    /**
     * Returns the action at the cursor, which is the next one redo would apply, or null when all
     * actions are applied.
     */
    public Action current() {
        final int currentIndex = this.currentIndex;
        Action value = null;
        if (currentIndex >= 0) {
            if (currentIndex < this.actions.size()) {
                value = this.actions.get(currentIndex);
            }
        }
        return value;
    }
    
    public int getCurrentIndex() {
        return this.currentIndex;
    }
    
    /**
     * Returns the last applied action, the one undo would step back over, or null at the start.
     */
    public Action previous() {
        final int n = this.currentIndex - 1;
        Action value = null;
        if (n >= 0) {
            if (n < this.actions.size()) {
                value = this.actions.get(n);
            }
        }
        return value;
    }
    
    public boolean hasSaved() {
        return this.savedActions != null;
    }
    
    public boolean redo() {
        if (this.currentIndex < this.actions.size()) {
            ++this.currentIndex;
            return true;
        }
        return false;
    }
    
    /**
     * Puts back the list and cursor from save() and then drops the snapshot; with no snapshot it
     * changes nothing.
     */
    public void restore() {
        if (this.savedActions != null) {
            this.actions.clear();
            this.actions.addAll(this.savedActions);
            this.currentIndex = this.savedIndex;
        }
        this.savedActions = null;
    }
    
    /**
     * Copies the list of references, so later changes to actions do not change which actions the
     * snapshot holds.
     */
    public void save() {
        this.savedActions = new ArrayList<Action>(this.actions);
        this.savedIndex = this.currentIndex;
    }
    
    /**
     * Only indices below size() are accepted, so seek cannot move to the fully applied end; for
     * larger values it returns false and leaves the cursor where it was.
     */
    public boolean seek(final int currentIndex) {
        if (currentIndex >= this.actions.size()) {
            return false;
        }
        this.currentIndex = currentIndex;
        return true;
    }
    
    public boolean undo() {
        if (this.currentIndex > 0) {
            --this.currentIndex;
            return true;
        }
        return false;
    }
    
    /**
     * Reads a four-byte marker and reads fileVersion only when the marker is 2; otherwise
     * fileVersion keeps its value.
     */
    @Override
    public boolean readObject(final DataReader dataReader) throws IOException {
        final byte[] array = new byte[4];
        if (Utils.readInputStreamInt(dataReader, array) == 2) {
            this.fileVersion = Utils.readInputStreamInt(dataReader, array);
        }
        return true;
    }
    
    /**
     * Writes marker 2 and then fileVersion, the order readObject expects.
     */
    @Override
    public boolean writeObject(final DataWriter dataWriter) throws IOException {
        dataWriter.write(Utils.intToByteArray(2));
        dataWriter.write(Utils.intToByteArray(this.fileVersion));
        return true;
    }
}
