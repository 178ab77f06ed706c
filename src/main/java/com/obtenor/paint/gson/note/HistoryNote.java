/*
 * Keeps a recent list of note paths, read from and written to history.json under
 * PanelManager.NOTE_DIR. The add, remove and removeAt methods change only memory until
 * updateToFile runs. Entries are stored after passing through PanelManager.removeNoteDir.
 * getHistoryNotes maps them back through addNoteDir and keeps only files that exist.
 */
package com.obtenor.paint.gson.note;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryNote {
    public static final String filePath = PanelManager.NOTE_DIR + "/history.json";
    public static final int MAX_HISTORY = 20;

    private List<String> notes = new ArrayList<>();

    /**
     * Returns an empty history when the file is absent, when parsing yields anything else, or when
     * any exception is thrown (it is logged). Repeated entries on disk keep their first position,
     * so [a, b, a] becomes [a, b].
     */
    public static HistoryNote readFromFile() {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                Object object = Utils.stringToGson(Utils.readFromFile(filePath), HistoryNote.class);
                if (object != null && object instanceof HistoryNote) {
                    HistoryNote history = (HistoryNote) object;
                    List<String> notes = new ArrayList<>(history.notes);
                    history.notes.clear();
                    for (String note : notes) {
                        if (!history.notes.contains(note)) {
                            history.notes.add(note);
                        }
                    }
                    return history;
                }
            } catch (Exception e) {
                XLog.error("read history notes", e);
            }
        }
        return new HistoryNote();
    }

    public void add(int pageIndex, String notePath) {
        notePath = PanelManager.removeNoteDir(notePath);
        int oldIndex = notes.indexOf(notePath);
        if (oldIndex >= 0) {
            notes.remove(oldIndex);
        }
        // Only the oldest entry is dropped, and only when the list is already over MAX_HISTORY, so
        // the list can end at MAX_HISTORY + 1 entries.
        if (notes.size() > MAX_HISTORY) {
            notes.remove(0);
        }
        // Out-of-range indexes fall back to the front, including an index equal to size: with 5
        // entries, pageIndex 5 or 7 both insert at 0.
        pageIndex = (pageIndex < 0 || pageIndex >= notes.size()) ? 0 : pageIndex;
        notes.add(pageIndex, notePath);
    }

    public List<String> getHistoryNotes() {
        List<String> modelNotes = new ArrayList<>();
        if (!notes.isEmpty()) {
            // Iterates from the end so the latest append comes first. Missing files and duplicate
            // absolute paths are dropped, and the stored list is left untouched.
            for (int i = notes.size() - 1; i >= 0; i--) {
                String notePath = notes.get(i);
                notePath = PanelManager.addNoteDir(notePath);
                File file = new File(notePath);
                notePath = file.getAbsolutePath();
                if (file.exists() && !modelNotes.contains(notePath)) {
                    modelNotes.add(notePath);
                }
            }
        }
        return modelNotes;
    }

    /**
     * Returns the live list, so a caller's edits change this history directly.
     */
    public List<String> getNotes() {
        return notes;
    }

    public void remove(String notePath) {
        notePath = PanelManager.removeNoteDir(notePath);
        notes.remove(notePath);
    }

    public void removeAt(int position) {
        if (position >= 0 && position < notes.size()) {
            notes.remove(position);
        }
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public void updateToFile() {
        try {
            Utils.writeToFile(filePath, Utils.gsonToString(this));
        } catch (IOException e) {
            XLog.error("udpate history note", e);
        }
    }

    public void add(String notePath) {
        notePath = PanelManager.removeNoteDir(notePath);
        int oldIndex = notes.indexOf(notePath);
        if (oldIndex >= 0) {
            notes.remove(oldIndex);
        }
        if (notes.size() > MAX_HISTORY) {
            notes.remove(0);
        }
        notes.add(notePath);
    }
}
